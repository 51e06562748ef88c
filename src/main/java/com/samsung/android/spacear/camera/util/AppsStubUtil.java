/*
 * Asks an update stub server whether a newer build of a package exists. checkAppUpdate builds a
 * query of device, carrier, region and install details, sends one request with 30-second connect
 * and read timeouts, and parses the XML reply into a map keyed by the names in TAG_LIST. The
 * country code it sends comes from shared preferences. getCountryCodeFromSA asks for that code to
 * be refreshed by starting SAConnectionService when the cached value is missing, marked failed or
 * a day old. Network and parse errors go to the caller, and the blocking network call must run off
 * the main thread.
 */
package com.samsung.android.spacear.camera.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SemSystemProperties;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.spacear.common.SAConnectionService;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.samsung.android.spacear.common.util.DeviceIdServiceHelper;
import com.samsung.android.spacear.common.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *  A part of software update module with Samsung Apps
 */
public class AppsStubUtil {
    private static final String TAG = "CAM/AppsStubUtil";
    /**
     * The store's stub server; the setting spacear.stub.server points it elsewhere (tests: a stand-in on this machine).
     */
    private static final String STUB_SERVER_SETTING = "spacear.stub.server";
    /**
     * Both endpoints share one host, which checkAppUpdate replaces with the spacear.stub.server
     * system property when that property is set.
     */
    private static final String UPDATE_CHECK_URL = "https://vas.samsungapps.com/stub/stubUpdateCheck.as";
    private static final String GET_DOWNLOAD_URL_URL = "https://vas.samsungapps.com/stub/stubDownload.as";
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT_VALUE = 30 * 1000; // 30 sec
    /**
     * Tags used by GalaxySt.
     */
    /* default(response tag) */
    public static final String[] TAG_LIST = {
            "appId", "resultCode", "resultMsg", "versionCode", "versionName",
            "contentSize", "downloadURI", "deltaDownloadURI", "deltaContentSize",
            "signature", "gSignatureDownloadURL", "productId" };
    /* request */
    public static final String TAG_APP_ID = "appId";
    /**
     * Query parameter names for the update request; the private getters below supply their values.
     */
    public static final String TAG_DEVICE_ID = "deviceId";
    public static final String TAG_CALLER_ID = "callerId";
    public static final String TAG_MCC = "mcc";
    public static final String TAG_MNC = "mnc";
    public static final String TAG_CC = "cc";
    // CSC Code - returned by "ro.csc.sales_code"
    public static final String TAG_CSC = "csc";
    public static final String TAG_ABITYPE = "abiType";
    public static final String TAG_SDKVER = "sdkVer";
    public static final String TAG_EXTUK = "extuk";
    public static final String TAG_SYSTEMID = "systemId";
    public static final String TAG_PD = "pd";
    /* response */
    public static final String TAG_RESULT_CODE = "resultCode";
    /**
     * Response tags that parseResponse collects; they also appear in TAG_LIST.
     */
    public static final String TAG_RESULT_MSG = "resultMsg";
    public static final String TAG_VERSION_NAME = "versionName";
    public static final String TAG_VERSION_CODE = "versionCode";

    /**
     * The pd query parameter is 1 while this file exists. The path is built once, when the class
     * loads.
     */
    private static final String TARGET_PATH_PD_TEST =
            Environment.getExternalStorageDirectory().getPath() + File.separator + "go_to_andromeda.test";

    /**
     * The system property replaces only the host prefix, so the path stays the same. Every
     * parameter is appended, even when its value is empty, and appendQueryParameter
     * percent-encodes each value.
     */
    public static Map<String, String> checkAppUpdate(Context context, String packageName) throws IOException, XmlPullParserException {
        Uri.Builder builder = Uri.parse(UPDATE_CHECK_URL.replace("https://vas.samsungapps.com",
                System.getProperty(STUB_SERVER_SETTING, "https://vas.samsungapps.com"))).buildUpon();
        builder.appendQueryParameter(TAG_APP_ID, packageName)
                .appendQueryParameter(TAG_CALLER_ID, packageName)
                .appendQueryParameter(TAG_VERSION_CODE, getVersionCode(context, packageName))
                .appendQueryParameter(TAG_DEVICE_ID, getDeviceId())
                .appendQueryParameter(TAG_MCC, Util.getMcc(context))
                .appendQueryParameter(TAG_MNC, Util.getMnc(context))
                .appendQueryParameter(TAG_CC, getCc(context))
                .appendQueryParameter(TAG_CSC, getCsc())
                .appendQueryParameter(TAG_SDKVER, getSdkVer())
                .appendQueryParameter(TAG_SYSTEMID, getSystemId())
                .appendQueryParameter(TAG_ABITYPE, getAbiType())
                .appendQueryParameter(TAG_EXTUK, getSecondaryUniqueId(context))
                .appendQueryParameter(TAG_PD, getPd());

        HttpURLConnection conn = null;
        try {
            URL url = new URL(builder.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT_VALUE);
            conn.setReadTimeout(CONNECTION_TIMEOUT_VALUE);
            conn.connect();
            // try-with-resources closes the stream before finally disconnects. An HTTP error
            // status makes getInputStream throw IOException, which reaches the caller.
            try (InputStream is = conn.getInputStream()) {
                return parseResponse(is);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * With no account of the sign-in type, it resets the cached code to NONE, so the first call
     * after a sign-in requests a new one. With an account, it starts SAConnectionService when the
     * code is NONE or FAIL, or was saved 86,400,000 ms (24 hours) ago or more.
     */
    public static void getCountryCodeFromSA(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.osp.app.signin");
        Log.d(TAG, "getCountryCodeFromSA, accounts size : " + accounts.length);
        String saCountryCode = SharedPreferencesHelper.loadPreferences(context,
                "pref_key_samsung_account_cc", "NONE");
        long ccSeTime = SharedPreferencesHelper.loadPreferences(context,
                "pref_key_samsung_account_cc_time", 0L);
        if (accounts.length > 0) {
            if ("FAIL".equals(saCountryCode)) {
                Log.d(TAG, "do requestCc because cached result is FAIL");
                context.startService(new Intent(context, SAConnectionService.class));
            } else if ("NONE".equals(saCountryCode)) {
                Log.d(TAG, "do requestCc because cached result is NONE");
                context.startService(new Intent(context, SAConnectionService.class));
            } else if (System.currentTimeMillis() - ccSeTime >= 86400000L) {
                Log.d(TAG, "do requestCc because cached result is 24 hours over");
                context.startService(new Intent(context, SAConnectionService.class));
            } else {
                Log.d(TAG, "requestCc do not execute");
            }
        } else {
            SharedPreferencesHelper.savePreferences(context, "pref_key_samsung_account_cc", "NONE");
        }
    }

    /**
     * Returns the installed versionCode as text, or an empty string when the package is not found,
     * so the request still carries the parameter.
     */
    public static String getVersionCode(Context context, String packageName) {
        String versionCode;
        try {
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionCode error");
            versionCode = "";
        }
        return versionCode;
    }

    /**
     * Reads the cached account country code that getCountryCodeFromSA manages, or NONE when
     * nothing is stored.
     */
    static String getCc(Context context) {
        return SharedPreferencesHelper.loadPreferences(context, "pref_key_samsung_account_cc", "NONE");
    }

    /**
     * Reports the widest ABI the device supports: 64 if any 64-bit ABI is listed, otherwise 32,
     * and ex if both lists are empty. Before API 21 it reports no.
     */
    private static String getAbiType() {
        String abiType;
        if (Build.VERSION.SDK_INT < 21) {
            abiType = "no";
        } else if (Build.SUPPORTED_64_BIT_ABIS.length > 0) {
            abiType = "64";
        } else if (Build.SUPPORTED_32_BIT_ABIS.length > 0) {
            abiType = "32";
        } else {
            abiType = "ex";
        }
        return abiType;
    }

    /**
     * Falls back to NONE when the sales-code property is unset or empty.
     */
    private static String getCsc() {
        String csc = SemSystemProperties.get("ro.csc.sales_code");
        if (csc == null || csc.isEmpty()) {
            csc = "NONE";
        }
        return csc;
    }

    /**
     * Sends the model name with the first match of the prefix removed; replaceFirst treats the
     * prefix as a regular expression.
     */
    private static String getDeviceId() {
        String modelName = Build.MODEL;
        String prefix_model = "SAMSUNG-";
        return modelName.replaceFirst(prefix_model, "");
    }

    private static String getEncImei(Context context) {
        String temp = Util.getMnc(context);
        if (TextUtils.isEmpty(temp)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    temp = Build.MODEL + Build.getSerial();
                } catch (SecurityException e) {
                    Log.d(TAG, "READ_PHONE_STATE permission is needed but does not have");
                }
            } else {
                temp = Build.MODEL + Build.SERIAL;
            }
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(temp.getBytes(StandardCharsets.ISO_8859_1), 0, temp.length());

            byte[] byteData = digest.digest();

            return Base64.encodeToString(byteData, Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.e(TAG, "getEncImei ex");
            return "";
        }
    }

    private static String getPd() {
        return isPdEnabled() ? "1" : "0";
    }

    private static String getSdkVer() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * When isChina matches and the device runs API 29 or later, the OAID is preferred. A null or
     * empty OAID, or an interrupt while fetching it, falls through to ANDROID_ID.
     */
    private static String getSecondaryUniqueId(Context context) {
        String uk = null;
        if (isChina(context) && Build.VERSION.SDK_INT >= 29) {
            // Try to get OAID
            try {
                uk = DeviceIdServiceHelper.getOAID(context);
                if (uk != null && uk.length() > 0) {
                    return uk;
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Failed to get OAID", e);
            }
        }
        // Get ANDROID_ID if OAID can't be got
        uk = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return uk;
    }

    /**
     * Estimates boot time as wall-clock time minus time since boot, in milliseconds. For example,
     * now 1,000,000 with 250,000 ms since boot gives 750,000.
     */
    private static String getSystemId() {
        String value = String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
        return value;
    }

    /**
     * Compares the carrier MCC with 460 and 461; a null MCC gives false.
     */
    private static boolean isChina(Context context) {
        String mcc = Util.getMcc(context);
        return "460".equals(mcc) || "461".equals(mcc);
    }

    /**
     * The file is checked on every request, so creating or deleting it changes the next query
     * without a restart.
     */
    private static boolean isPdEnabled() {
        return new File(TARGET_PATH_PD_TEST).exists();
    }

    /**
     * Walks the XML events and stores the text that directly follows any start tag named in
     * TAG_LIST. Nesting is ignored, a tag seen twice keeps its last value, and an empty element
     * such as <resultMsg/> is left out.
     */
    private static Map<String, String> parseResponse(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = factory.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration or use its
        // default.
        xmlPullParser.setInput(is, null);

        String name = null;
        Map<String, String> resultMap = new HashMap<>();

        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                name = xmlPullParser.getName();
                for (String tagName : TAG_LIST) {
                    if (tagName.equals(name)) {
                        // Advancing here consumes the text event, so the loop's next() below
                        // resumes after it.
                        if (xmlPullParser.next() == XmlPullParser.TEXT) {
                            Log.i(TAG, "[Result] " + name + " : " + xmlPullParser.getText());
                            resultMap.put(name, xmlPullParser.getText());
                        }
                        break;
                    }
                }

            }
            eventType = xmlPullParser.next();
        }
        return resultMap;
    }
}
