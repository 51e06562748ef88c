package com.samsung.android.camera.feature;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The class loads features list file
 */
public class FeatureLoader {

    private static final String TAG = "FeatureLoader";
    private static final String FEATURE_XML_DIR = "/system/cameradata";
    private static final String XML_PREFIX = "aremoji-feature";

    /**
     * Keyed by the first attribute value of each tag whose name ends with "local". The value is
     * that tag's other attributes by name. A later tag with the same key replaces the earlier one.
     */
    private static HashMap<String, HashMap<String, String>> mFeatureList
            = new HashMap<String, HashMap<String, String>>();

    /**
     * Kept for RuntimeFeature's static initialization. It stays null if loadFeature was never
     * called or was given null.
     */
    private static Context mContext;

    private FeatureLoader() {
    }

    /**
     * Loads feature information
     * @param context context
     */
    public static void loadFeature(Context context) {
        // A null context is only logged and is still stored, so the failure shows up later when
        // RuntimeFeature dereferences it.
        if (context == null) {
            Log.e(TAG, "loadFeature : context is null");
        }
        mContext = context;

        try {
            // Cleared before anything else, so a reload that finds no file leaves every getter on
            // its default.
            mFeatureList.clear();

            String[] files = new File(FEATURE_XML_DIR).list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return (name.startsWith(XML_PREFIX));
                }
            });

            // File.list returns null when the directory is missing or unreadable.
            if (files == null || files.length <= 0) {
                return;
            }

            // Only the first match is loaded. File.list has no defined order, so with several
            // matching files the chosen one is not fixed.
            String path = FEATURE_XML_DIR + '/' + files[0];
            Log.d(TAG, "path = " + path);

            File file = new File(path);
            if (!file.exists() || file.length() <= 0) {
                return;
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns the local name without any prefix.
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();

            try (FileInputStream fis = new FileInputStream(file)) {
                // A null encoding lets the parser take it from the XML declaration.
                xpp.setInput(fis, null);

                int event = xpp.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                        case XmlPullParser.END_TAG:
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (xpp.getName().endsWith("local")) {
                                HashMap<String, String> attributes = new HashMap<String, String>();

                                // The key is the first attribute's value, whatever that attribute
                                // is called.
                                String name = xpp.getAttributeValue(0);
                                // Starts at 1 so the key attribute is left out of the stored map.
                                // The getters read the "value" attribute.
                                for (int i = 1; i < xpp.getAttributeCount(); i++) {
                                    attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                                }
                                Log.d(TAG, "LoadFeatureFile FeatureName : " + name);
                                Log.d(TAG, "LoadFeatureFile FeatureValue: " + attributes.get("value"));
                                mFeatureList.put(name, attributes);
                            }
                            break;
                    }
                    // An IOException here is logged and ends the loop.
                    try {
                        event = xpp.next();
                    } catch (IOException e) {
                        Log.w(TAG, e.toString());
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "loadFeature : " + e.toString());
            }
        } catch (XmlPullParserException e) {
            // Ends loading, and entries already put stay in the map.
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Gets the application context.
     * @return application context
     */
    static Context getApplicationContext() {
        return mContext;
    }

    /**
     * Gets the boolean type camera feature.
     * @param name name of feature
     * @param defaultValue default value
     * @return boolean value of the feature
     */
    static boolean getCameraFeature(String name, boolean defaultValue) {
        // Boolean.parseBoolean never throws. A present feature whose value is missing or not
        // "true" (any case) gives false, not the default; "yes" gives false.
        try {
            if (mFeatureList.get(name) != null) {
                Log.d(TAG, "getCameraFeature [" + name + "] = " + Boolean.parseBoolean(mFeatureList.get(name).get("value")));
                return Boolean.parseBoolean(mFeatureList.get(name).get("value"));
            }
            Log.d(TAG, "getCameraFeature, " + name + " is not defined. it use default value : "
                    + defaultValue);
        } catch (Exception e) {
            // to avoid crash
        }
        return defaultValue;
    }

    /**
     * Gets the int type camera feature.
     * @param name name of feature
     * @param defaultValue default value
     * @return int value of the feature
     */
    static int getCameraFeature(String name, int defaultValue) {
        // A missing or non-integer value throws inside the try and yields the default. For
        // example, "3.5" returns defaultValue.
        try {
            if (mFeatureList.get(name) != null) {
                Log.d(TAG, "getCameraFeature [" + name + "] = " + Integer.parseInt(mFeatureList.get(name).get("value")));
                return Integer.parseInt(mFeatureList.get(name).get("value"));
            }
            Log.d(TAG, "getCameraFeature, " + name + " is not defined. it use default value : "
                    + defaultValue);
        } catch (Exception e) {
            // to avoid crash
        }
        return defaultValue;
    }

    /**
     * Gets the Float type camera feature.
     * @param name name of feature
     * @param defaultValue default value
     * @return Float value of the feature
     */
    static Float getCameraFeature(String name, Float defaultValue) {
        // As with the int getter, a missing or unparsable value falls back to defaultValue.
        try {
            if (mFeatureList.get(name) != null) {
                Log.d(TAG, "getCameraFeature [" + name + "] = " + Float.parseFloat(mFeatureList.get(name).get("value")));
                return Float.parseFloat(mFeatureList.get(name).get("value"));
            }
            Log.d(TAG, "getCameraFeature, " + name + " is not defined. it use default value : "
                    + defaultValue);
        } catch (Exception e) {
            // to avoid crash
        }
        return defaultValue;
    }

    /**
     * Gets the Double type camera feature.
     * @param name name of feature
     * @param defaultValue default value
     * @return Double value of the feature
     */
    static Double getCameraFeature(String name, Double defaultValue) {
        try {
            if (mFeatureList.get(name) != null) {
                Log.d(TAG, "getCameraFeature [" + name + "] = " + Double.parseDouble(mFeatureList.get(name).get("value")));
                return Double.parseDouble(mFeatureList.get(name).get("value"));
            }
            Log.d(TAG, "getCameraFeature, " + name + " is not defined. it use default value : "
                    + defaultValue);
        } catch (Exception e) {
            // to avoid crash
        }
        return defaultValue;
    }

    /**
     * Gets the Long type camera feature.
     * @param name name of feature
     * @param defaultValue default value
     * @return Long value of the feature
     */
    static Long getCameraFeature(String name, Long defaultValue) {
        try {
            if (mFeatureList.get(name) != null) {
                Log.d(TAG, "getCameraFeature [" + name + "] = " + Long.parseLong(mFeatureList.get(name).get("value")));
                return Long.parseLong(mFeatureList.get(name).get("value"));
            }
            Log.d(TAG, "getCameraFeature, " + name + " is not defined. it use default value : "
                    + defaultValue);
        } catch (Exception e) {
            // to avoid crash
        }
        return defaultValue;
    }

    /**
     * Gets the String type camera feature.
     * @param name name of feature
     * @param defaultValue default value
     * @return String value of the feature
     */
    static String getCameraFeature(String name, String defaultValue) {
        // A feature present without a "value" attribute returns null rather than defaultValue.
        try {
            if (mFeatureList.get(name) != null) {
                Log.d(TAG, "getCameraFeature [" + name + "] = " + mFeatureList.get(name).get("value"));
                return mFeatureList.get(name).get("value");
            }
            Log.d(TAG, "getCameraFeature, " + name + " is not defined. it use default value : "
                    + defaultValue);
        } catch (Exception e) {
            // to avoid crash
        }
        return defaultValue;
    }

    /**
     * Gets the map type camera feature.
     * @param name name of feature
     * @param defaultList default map
     * @return attribute map of the feature
     */
    static Map<String, String> getCameraFeature(String name, Map<String, String> defaultList) {
        // Returns the stored map itself, so changes made by the caller change later lookups. A
        // missing name with a null defaultList throws on toString, is caught, and returns null.
        try {
            if (mFeatureList.get(name) != null) {
                Log.d(TAG, "getCameraFeature [" + name + "] = " + mFeatureList.get(name).toString());
                return mFeatureList.get(name);
            }
            Log.d(TAG, "getCameraFeature, " + name + " is not defined. it use default value : "
                    + defaultList.toString());
        } catch (Exception e) {
            // to avoid crash
        }
        return defaultList;
    }

}
