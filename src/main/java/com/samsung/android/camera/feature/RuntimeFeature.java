package com.samsung.android.camera.feature;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SemSystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.feature.SemCscFeature;
import com.samsung.android.feature.SemFloatingFeature;

import java.util.Locale;

/**
 * Class detecting runtime feature support (For instance: feature flags)
 */
class RuntimeFeature {
    /**
     * Static fields initialize in textual order. If the loader's context is null, initialization
     * throws and this class cannot be used afterwards.
     */
    static final SemFloatingFeature mFloatingFeature = SemFloatingFeature.getInstance();
    static final SemCscFeature mCscFeature = SemCscFeature.getInstance();
    static final PackageManager mPkgManager =
                        FeatureLoader.getApplicationContext().getPackageManager();
    static final Configuration mConfig =
                        FeatureLoader.getApplicationContext().getResources().getConfiguration();

    /**
     * Whether this is tablet device or not.
     */
    static final boolean DEVICE_TABLET =
          mPkgManager.hasSystemFeature("com.samsung.feature.device_category_tablet");

    private static final String PEN_3D = "3D";
    private static final String PEN_PATTERN = "PATTERN";
    private static final String PEN_NEON = "NEON";
    private static final String PEN_REGULAR = "REGULAR";
    private static final String PEN_HIGHLIGHTER = "HIGHLIGHTER";
    private static final String PEN_GLASS = "GLASS";
    private static final String PEN_GLASS_LITE = "GLASS_LITE";
    private static final String PEN_STAMP = "STAMP";

    /**
     * Each flag reads the floating feature string again; the list is not cached.
     */
    static final boolean SUPPORT_PEN_3D = isPenTypeSupported(PEN_3D);
    static final boolean SUPPORT_PEN_PATTERN = isPenTypeSupported(PEN_PATTERN);
    static final boolean SUPPORT_PEN_NEON = isPenTypeSupported(PEN_NEON);
    static final boolean SUPPORT_PEN_REGULAR = isPenTypeSupported(PEN_REGULAR);
    static final boolean SUPPORT_PEN_HIGHLIGHTER = isPenTypeSupported(PEN_HIGHLIGHTER);
    /**
     * True when either GLASS or GLASS_LITE appears in the list.
     */
    static final boolean SUPPORT_PEN_GLASS = isPenTypeSupported(PEN_GLASS) || isPenTypeSupported(PEN_GLASS_LITE);
    static final boolean SUPPORT_PEN_GLASS_LITE = isPenTypeSupported(PEN_GLASS_LITE);
    static final boolean SUPPORT_PEN_STAMP = isPenTypeSupported(PEN_STAMP);
    /**
     * Whether the flexible display is supported or not.
     */
    static final boolean SUPPORT_FLEXIBLE_DISPLAY =
                                FeatureLoader.getCameraFeature("SUPPORT_FLEXIBLE_DISPLAY", false);

    private static String mCountryCode;
    private static String mSalesCode;

    private RuntimeFeature() {
    }

    /**
     * Whether the country is China or not.
     * @return {@code true} if the country is China, {@code false} otherwise
     */
    static boolean isChina() {
        return "CHINA".equals(getCountryCode());
    }

    /**
     * Whether the country is Japan or not.
     * @return {@code true} if the country is Japan, {@code false} otherwise
     */
    static boolean isJapan() {
        // Accepts both the full name and the two-letter code.
        return "JAPAN".equals(getCountryCode()) || "JP".equals(getCountryCode());
    }

    /**
     * Whether the country is Korea or not.
     * @return {@code true} if the country is Korea, {@code false} otherwise
     */
    static boolean isKorea() {
        return "KOREA".equals(getCountryCode());
    }

    /**
     * Whether the sales code is 'VZW' or not.
     * @return {@code true} if the sales code is 'VZW', {@code false} otherwise
     */
    static boolean isVZW() {
        return "VZW".equals(getSalesCode());
    }

    /**
     * The country code of this device, in upper case.
     *
     * @return the country code of this device
     * @see android.os.SemSystemProperties#getCountryCode()
     */
    private static String getCountryCode() {
        if (mCountryCode == null) {
            // Computed once, then cached; upper-cased using the root locale.
            mCountryCode = SemSystemProperties.getCountryCode().toUpperCase(Locale.ROOT);
        }
        return mCountryCode;
    }

    /**
     * The sales code of this device, in upper case.
     *
     * @return The sales code of this device
     * @see android.os.SemSystemProperties#getSalesCode()
     */
    private static String getSalesCode() {
        if (mSalesCode == null) {
            mSalesCode = SemSystemProperties.getSalesCode().toUpperCase(Locale.getDefault());
        }
        return mSalesCode;
    }

    /**
     * Whether the pen type is in the configured pen type list; every type is supported when the list is empty.
     */
    private static boolean isPenTypeSupported(String penType) {
        String supportPenTypeList;
        // An empty or absent list means every pen type is supported.
        boolean penTypeSupport = true;
        supportPenTypeList = mFloatingFeature.getString(
                "SEC_FLOATING_FEATURE_CAMERA_CONFIG_ARDOODLE_PEN_TYPE");

        if (!TextUtils.isEmpty(supportPenTypeList)) {
            String uppercaseList = supportPenTypeList.toUpperCase(Locale.ROOT);
            // This is a substring match, not a match on list items. A list of "GLASS_LITE" also
            // makes "GLASS" count as supported.
            penTypeSupport = uppercaseList.contains(penType);
            Log.d(ContentValues.TAG, "PenType : " + penType + " Support : " + penTypeSupport);
        }
        return penTypeSupport;
    }
}
