/*
 * Static helpers for an Android camera/AR app that read device and system state (screen size and
 * ratio, rotation, navigation and status bar heights, network, accessibility, user and package
 * state), pick camera sizes, handle files, and mute or restore sounds and vibration. Every member
 * is static and the class cannot be instantiated, so the two mutable fields act as process-wide
 * state. The system-sound pair shares a mute flag, so disableSystemSound must run before
 * enableSystemSound for the restore to respect the earlier state. The real-screen pixel getters
 * feed both the preview-size choice and the device-ratio classification. The file-name and
 * directory helpers feed the unique-name and image-writing methods.
 */
package com.samsung.android.spacear.common.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.display.SemWifiDisplayStatus;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SemSystemProperties;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.VibrationEffect;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.samsung.android.app.SemMultiWindowManager;
import com.samsung.android.camera.feature.Feature;
import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.common.Constants;
import com.samsung.android.spacear.common.SharedPreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members, and the private constructor below blocks instantiation.
 */
public class Util {

    // Debug flag
    public static final boolean DEBUG = Debug.semIsProductDev();

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "Util";

    // Variables
    private static Object mVibratorInstance = null;
    /**
     * Written by disableSystemSound and read by enableSystemSound: true means the system stream
     * was already muted before this class muted it, so it must not be unmuted later.
     */
    private static boolean mIsSystemSoundMute = false;
    /**
     * Codes returned by getDeviceRatioType, ordered from the narrowest to the widest screen; only
     * the 16x9 code is tested by a public method.
     */
    private static final int DEVICE_RATIO_16x9 = 0;
    private static final int DEVICE_RATIO_18DOT5x9 = 1;
    private static final int DEVICE_RATIO_19x9 = 2;
    private static final int DEVICE_RATIO_20x9 = 3;

    // Padding added on each side of a measured string
    private static float DEFAULT_PADDING = 1.0f;

    // SEM
    private static final int ONE_UI_VERSION_SEP_VERSION_GAP = 90000;
    /**
     * API level 27; getStickerCenterVersion reads a package versionCode at or below this level and
     * manifest meta-data above it.
     */
    private static final int BUILD_VERSION_CODES_O_MR1 = 27;

    // Aspect Ratio
    public static final double ASPECT_RATIO_TOLERANCE = 0.09;
    /**
     * Thresholds used by getDeviceRatioType, as long side over short side: 18.5/9 ≈ 2.0556, 19/9 ≈
     * 2.1111, 20/9 ≈ 2.2222.
     */
    private static double ASPECT_RATIO_18DOT5_9 = 18.5 / 9;
    private static double ASPECT_RATIO_19_9 = (double) 19 / 9;
    private static double ASPECT_RATIO_20_9 = (double) 20 / 9;

    // Routing Types
    public static final int ROUTE_TYPE_REMOTE_DISPLAY = 0x0004;

    // My Emoji
    private static final long LOW_STORAGE_THRESHOLD_FOR_CREATE_MY_EMOJI = 100 * 1024 * 1024;

    /**
     * Private so the class is used only through its static methods.
     */
    private Util() {
    }

    /**
     * Reads four bytes as a little-endian int, lowest byte first; for example bytes
     * 0x01,0x02,0x00,0x00 at the offset give 0x0201 = 513. A top byte of 0x80 or more shifts into
     * the sign bit and gives a negative result, and fewer than four bytes after the offset throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int byteArrayToInt(byte[] byteArray, int offset)
            throws ArrayIndexOutOfBoundsException {
        int returnValue = 0;
        for (int i = 0; i < 4; ++i) {
            int shift = i * 8;
            int next = byteArray[i + offset];
            // Turns the sign-extended byte back into 0..255; the mask on the next line alone would
            // give the same result.
            if (next < 0) {
                next = next + 256;
            }
            returnValue += (next & 0x000000FF) << shift;
        }
        return returnValue;
    }

    /**
     * Comparator-style result that treats ratios within ASPECT_RATIO_TOLERANCE (0.09) as equal,
     * e.g. 1.78 vs 1.85 returns 0 while 1.78 vs 2.0 returns a negative value.
     */
    public static int compareAspectRatio(float lhs, float rhs) {
        if (Math.abs(lhs - rhs) < Util.ASPECT_RATIO_TOLERANCE) {
            return 0;
        }
        return Float.compare(lhs, rhs);
    }

    /**
     * Reads the whole file into memory in 1 KB chunks and wraps the collected bytes in a heap
     * ByteBuffer positioned at 0.
     */
    public static ByteBuffer convertFileToByteBuffer(File file) {
        byte[] data = new byte[1024];
        int nRead;

        try (FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            while ((nRead = fis.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return ByteBuffer.wrap(buffer.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "imageFileToByteArray - IOException occurred : " + e.getMessage());
            // An IOException is logged and surfaced as an unchecked RuntimeException, so callers
            // see no checked exception and no null.
            throw new RuntimeException();
        }
    }

    /**
     * Returns false both when the file is missing and when deletion fails; the two cases are not
     * told apart.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (!file.delete()) {
            Log.e(TAG, "deleteFile: failed to delete file!");
            return false;
        }
        return true;
    }

    public static void disableAlertSound(Context context, boolean disable) {
        Log.d(TAG, "disableAlertSound : " + disable);

        // Mutes or unmutes the notification stream with flag 0, so no volume UI or sound is shown;
        // a SecurityException from the audio service is only logged.
        final int adjustValue = disable ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            try {
                audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, adjustValue, 0);
            } catch (SecurityException e) {
                Log.e(TAG, "disableAlertSound - SecurityException: " + e.getMessage());
            }
        }
    }

    public static void disableSystemSound(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Records the prior mute state before muting, so enableSystemSound can leave a stream the
        // user had muted untouched.
        mIsSystemSoundMute = audioManager.isStreamMute(AudioManager.STREAM_SYSTEM);

        if (!mIsSystemSoundMute) {
            try {
                audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
            } catch (SecurityException e) {
                Log.d(TAG, "disableSystemSound - SecurityException: " + e.getMessage());
            }
        }
    }

    /**
     * Reaches the vendor vibration-mute call by reflection on the framework classes; the
     * SystemVibrator instance is created once and cached in mVibratorInstance for later calls. Any
     * reflection or invocation failure is logged and leaves the vibration state unchanged.
     */
    public static void disableVibrator(boolean disable) {

        Log.d(TAG, "disableVibrator : " + disable);

        try {
            Class<?> classFwVibrator = Class.forName("android.os.Vibrator");
            Class<?> classFwSystemVibrator = Class.forName("android.os.SystemVibrator");

            if (mVibratorInstance == null) {
                mVibratorInstance = classFwSystemVibrator.newInstance();
            }

            Method setVibrationMuteMethod = classFwVibrator.getMethod("semSetVibrationMute", VibrationEffect.SemMagnitudeType.class, boolean.class);

            setVibrationMuteMethod.invoke(mVibratorInstance, VibrationEffect.SemMagnitudeType.TYPE_NOTIFICATION, disable);
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException
                | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
            Log.e(TAG, "failed to disable vibrator");
        }
    }

    /**
     * Uses Double.compare rather than ==, so NaN equals NaN while 0.0 and -0.0 count as different.
     */
    public static boolean doubleEquals(double d1, double d2) {
        return Double.compare(d1, d2) == 0;
    }

    public static void enableSystemSound(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Unmutes only when the stream was not already muted before disableSystemSound ran; if
        // that method never ran the flag is false and an unmute is tried anyway.
        if (!mIsSystemSoundMute) {
            // If device is in silent or vibrate mode, don't unmute system sound.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                try {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                } catch (SecurityException e) {
                    Log.e(TAG, "enableSystemSound - SecurityException: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Picks, among sizes whose width/height ratio is within 0.03 of the picture's, the one whose
     * width is closest to the picture width. For a 4000x3000 picture (1.333), sizes 256x144
     * (1.78), 512x384 and 320x240 give: 256x144 skipped, gaps 3488 and 3680, so 512x384 wins.
     */
    public static Size findThumbnailSize(List<Size> sizes, Size pictureSize) {
        if (sizes == null) {
            return null;
        }

        double pictureRatio = (double) pictureSize.getWidth() / pictureSize.getHeight();
        // Starting gap; a candidate must differ in width by less than this to be recorded.
        int minWidthGap = 100000;
        int minWidthGapIndex = 0;

        for (Size size : sizes) {
            double sizeRatio = (double) size.getWidth() / (double) size.getHeight();
            // Skips entries with zero height, whose ratio is infinite or NaN.
            if (Double.isNaN(sizeRatio) || Double.isInfinite(sizeRatio)) {
                continue;
            }
            if (Math.abs(sizeRatio - pictureRatio) > 0.03) {
                continue;
            }
            int sizeWidthGap = Math.abs(size.getWidth() - pictureSize.getWidth());
            if (minWidthGap > sizeWidthGap) {
                minWidthGap = sizeWidthGap;
                // indexOf returns the first equal entry, so duplicate sizes resolve to the
                // earliest one.
                minWidthGapIndex = sizes.indexOf(size);
            }
        }

        // With no matching candidate the index stays 0 and the first list entry is returned; an
        // empty list makes this get throw IndexOutOfBoundsException.
        Size newSize = sizes.get(minWidthGapIndex);
        Log.v(TAG, "findThumbnailSize: " + newSize.toString());
        return newSize;
    }

    /**
     * @param width  width
     * @param height height
     * @return long side / short side
     */
    public static double getAspectRatio(int width, int height) {
        // Orientation-independent: 1080x2340 and 2340x1080 both give about 2.1667. A zero side
        // gives Infinity, and both zero give NaN.
        return (double) Math.max(width, height) / Math.min(width, height);
    }

    public static String getCSC() {
        // Empty string when the property is not set.
        return SemSystemProperties.get("ro.csc.sales_code", "");
    }

    /**
     * Copies the cursor's current row only; the caller must have positioned the cursor. NULL
     * columns hit the default branch and are left out, integers go in as Integer via getInt, reals
     * as Float, and a null cursor gives an empty ContentValues.
     */
    public static ContentValues getContentValuesFromCursor(Cursor c) {
        ContentValues result = new ContentValues();

        if (c != null) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        result.put(c.getColumnName(i), c.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        result.put(c.getColumnName(i), c.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        result.put(c.getColumnName(i), c.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        result.put(c.getColumnName(i), c.getBlob(i));
                        break;
                    default:
                        break;
                }
            }
        }

        return result;
    }

    public static long getCurrentTimeInMillis() {
        Calendar cal = new GregorianCalendar();
        return cal.getTimeInMillis();
    }

    // for getting device name
    public static String getDeviceId() {
        // Starts from Build.MODEL; for one specific model string the name is taken from
        // getModelCMCC when that file yields text, otherwise the first occurrence of the literal
        // prefix is removed wherever it appears, not only at the start.
        String deviceName = Build.MODEL;

        if ("OMAP_SS".equals(deviceName)) {
            String model = getModelCMCC();
            if (model != null) {
                deviceName = model;
            }
        } else {
            deviceName = deviceName.replaceFirst("SAMSUNG-", "");
        }

        return deviceName;
    }

    public static String getDirectoryPath(Context context, Uri destUri) {

        File file = null;

        // Media-store content URIs are resolved through their DATA column to a file path; any
        // other URI is treated as a path directly.
        if (ContentResolver.SCHEME_CONTENT.equals(destUri.getScheme())
                && MediaStore.AUTHORITY.equals(destUri.getAuthority())) {

            String[] columns = {MediaStore.Images.ImageColumns.DATA};

            try (Cursor cursor = context.getContentResolver()
                    .query(destUri, columns, null, null, null);) {
                // A null cursor or an empty result leaves file null, which returns null below.
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    String filePath = cursor.getString(columnIndex);
                    file = new File(filePath);
                }
            }
        } else {
            file = new File(destUri.getPath());
        }

        if (file == null) {
            Log.e(TAG, "getDirectoryPath : failed to get directory path");
            return null;
        }

        // Returns the parent directory of the resolved file, not the file path itself.
        return file.getParent();
    }

    public static int getDisplayRotation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Returns the suffix including the dot, from the last dot, e.g. "a.b.jpg" gives ".jpg". A name
     * without a dot comes back whole, not as an empty string.
     */
    public static String getFileExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index != -1) {
            return fileName.substring(index);
        }
        return fileName;
    }

    /**
     * Cuts at the last dot, so "a.b.jpg" gives "a.b"; a name without a dot comes back unchanged.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index != -1) {
            return fileName.substring(0, index);
        }
        return fileName;
    }

    /**
     * Returns the margin fraction for each side of a centered list: the list takes width (a
     * fraction of the screen) and the rest is split in two. Examples: 600x420 dp gives 0.9, so
     * 0.05; 600x400 dp keeps 1.0, so 0; 1000 dp wide gives 0.125; 1920 dp or wider gives 0.25.
     */
    public static float getFlexibleSpacingList(Context context) {
        float width = 1.0f;
        Configuration config = context.getResources().getConfiguration();

        if (config.screenWidthDp >= 589) {
            if (config.screenWidthDp >= 960) {
                if (config.screenWidthDp < 1920) {
                    width = 0.75f;
                } else {
                    width = 0.5f;
                }
            } else {
                if (config.screenHeightDp >= 411) {
                    width = 0.9f;
                }
            }
        }
        return (1.0f - width) / 2.0f;
    }

    /**
     * The mobile country code is the first three characters of the network operator string, e.g.
     * "45006" gives "450"; null when the operator is unknown or shorter than three characters.
     */
    public static String getMcc(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = telephonyManager.getNetworkOperator();
        Log.v(TAG, "getMcc - networkOperator : " + networkOperator);

        if (networkOperator == null || networkOperator.length() < 3) {
            return null;
        }

        if (networkOperator.length() == 3) {
            return networkOperator;
        }

        return networkOperator.substring(0, 3);
    }

    /**
     * The network code is everything after the first three characters, e.g. "45006" gives "06";
     * exactly three characters give an empty string, and shorter or null input gives null.
     */
    public static String getMnc(Context context) {
        String mnc = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = telephonyManager.getNetworkOperator();
        Log.v(TAG, "getMnc - networkOperator : " + networkOperator);

        if (networkOperator != null && networkOperator.length() >= 3) {
            try {
                mnc = networkOperator.substring(3);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "getMnc - IndexOutOfBoundsException : " + e);
            }
        }

        return mnc;
    }

    public static int getNavigationBarHeight(Context context) {

        if (context == null) {
            Log.e(TAG, "Application context is null. Navigation bar height will be 0");
            return 0;
        }

        int navigationBarHeight = 0;

        // Hardware-key devices keep 0; with a software bar, gesture mode contributes height only
        // while its hint is shown, otherwise the regular bar dimension is used.
        if (Util.isSoftwareNavigationBar()) {

            ContentResolver contentResolver = context.getContentResolver();

            if (Util.isGestureMode(contentResolver)) {
                if (Util.isGestureHintMode(contentResolver)) {
                    int resourceId = context.getResources().getIdentifier("navigation_bar_height_for_gesture_hint", "dimen", "android");
                    // getIdentifier returns 0 when the framework has no such dimension, so the
                    // height stays 0.
                    if (resourceId > 0) {
                        navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                    }
                }
            } else {
                int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                }
            }
        }

        Log.d(TAG, "navigationBarHeight = " + navigationBarHeight);
        return navigationBarHeight;
    }

    /**
     * Subtracts the 90000 gap from the platform integer, e.g. 100500 would give 10500; without
     * either vendor system feature the fixed 10000 is returned.
     */
    public static int getOneUIVersion(Context context) {
        if (isSemAvailable(context)) {
            return Build.VERSION.SEM_PLATFORM_INT - ONE_UI_VERSION_SEP_VERSION_GAP;
        }
        return 10000;
    }

    public static Size getOptimalPreviewSize(Context context, List<Size> sizes, double targetRatio) {

        if (sizes == null) {
            return null;
        }

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // x receives the screen height and y the width, so the min below is the short side of the
        // real screen whatever the rotation.
        Point displaySize = new Point();
        displaySize.x = getScreenHeightPixels(context);
        displaySize.y = getScreenWidthPixels(context);

        int targetHeight = Math.min(displaySize.y, displaySize.x);
        if (targetHeight <= 0) {
            targetHeight = displaySize.y;
        }

        // Among sizes within ASPECT_RATIO_TOLERANCE of targetRatio, keeps the height closest to
        // the short side; ties keep the earlier entry. For a 1080x2340 screen and target 16/9,
        // 1920x1080 (gap 0) beats 1280x720 (gap 360).
        for (Size size : sizes) {
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > ASPECT_RATIO_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - targetHeight);
            }
        }

        // Fallback ignoring ratio: the height closest to the short side wins. An empty list leaves
        // the result null.
        if (optimalSize == null) {
            Log.w(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Returns the installed versionCode as a string, or null when the package is not found.
     */
    public static String getPackageVersion(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Can not find package info " + packageName);
        }
        return null;
    }

    /**
     * Scales by separate x and y factors with filtering, e.g. a 100x50 bitmap with 0.5 and 2 gives
     * 50x100; a null bitmap returns null.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Typeface getRobotoMedium() {
        return Typeface.create("sec-roboto-light", Typeface.BOLD);
    }

    /**
     * Uses getRealSize, which includes system decorations and follows the current rotation, so
     * height and width swap when the device turns; 0 without a window manager.
     */
    public static int getScreenHeightPixels(Context context) {
        Display display;
        Point p = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        display = wm.getDefaultDisplay();
        display.getRealSize(p);
        return p.y;
    }

    public static int getScreenWidthPixels(Context context) {
        Display display;
        Point p = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 0;
        }
        display = wm.getDefaultDisplay();
        display.getRealSize(p);
        return p.x;
    }

    public static String getSdkVersion() {
        return SemSystemProperties.get("ro.build.version.sdk");
    }

    public static int getSdkVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    public static int getStatusBarHeight(Context context) {

        if (context == null) {
            Log.e(TAG, "Application contect is null. Navigation bar height will be 0");
            return 0;
        }

        // Looks the status-bar dimension up by name in the framework package.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int sbh = context.getResources().getDimensionPixelSize(resourceId);

        Log.d(TAG, "statusBarHeight = " + sbh);
        return sbh;
    }

    public static String getStickerCenterVersion(Context context) {
        // At or below API 27 the package versionCode is reported; above it an integer manifest
        // meta-data entry is, and Bundle.getInt gives 0 when that key is absent, so "0" is
        // returned. Null means the package or its meta-data is missing.
        if (Build.VERSION.SDK_INT <= BUILD_VERSION_CODES_O_MR1) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo stickerCenterPackageInfo = pm.getPackageInfo("com.samsung.android.stickercenter", 0);
                return String.valueOf(stickerCenterPackageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Can not find sticker center package info");
            }
        } else {
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo("com.samsung.android.stickercenter",
                                PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    return String.valueOf(appInfo.metaData.getInt("com.samsung.android.stickercenter.provider.version"));
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Can not find sticker center package info");
            }
        }
        return null;
    }

    /**
     * Loads the string from another installed app's resources, so resId must be an id from that
     * package; null when the package or the id is missing.
     */
    public static String getStringForApplication(Context context, String applicationPackageName, int resId) {
        String resultMsg = null;

        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(applicationPackageName);
            resultMsg = res.getString(resId);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getStringForApplication - packageName : " + applicationPackageName + ", NameNotFoundException : " + e);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "getStringForApplication - packageName : " + applicationPackageName + ", NotFoundException : " + e);
        }

        return resultMsg;
    }

    /**
     * Measures the text at the given size, rounds up, and adds DEFAULT_PADDING on both sides: a
     * measured 41.3 px gives 42 + 2 = 44.
     */
    public static float getStringWidth(String text, float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        return (float) (Math.ceil(paint.measureText(text)) + (DEFAULT_PADDING * 2));
    }

    /**
     * Timer ids 1, 2 and 3 insert 2, 5 and 10 into the timer phrase; any other id, including 0,
     * reads as the off label.
     */
    public static String getTimerStringForTTS(Context context, int timerId) {
        String timerContentDescription;

        switch (timerId) {
            case 1:
                timerContentDescription = context.getString(R.string.tts_timer_text, 2);
                break;
            case 2:
                timerContentDescription = context.getString(R.string.tts_timer_text, 5);
                break;
            case 3:
                timerContentDescription = context.getString(R.string.tts_timer_text, 10);
                break;
            default:
                timerContentDescription = context.getResources().getString(R.string.OPTION_OFF);
                break;
        }

        return timerContentDescription;
    }

    /**
     * Builds year.month.day with the zero-based Calendar month raised by one and left unpadded
     * while the day is padded to two digits, so the fifth day of the third month ends in ".3.05".
     */
    public static String getTodayDate() {
        return new StringBuilder().append(Calendar.getInstance().get(Calendar.YEAR))
                .append(".").append(Calendar.getInstance().get(Calendar.MONTH) + 1)
                .append(".").append(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 10 ?
                        "0" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) : Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).toString();
    }

    public static boolean is16By9DeviceRatio(Context context) {
        // True only when getDeviceRatioType finds no wider class.
        return getDeviceRatioType(context) == DEVICE_RATIO_16x9;
    }

    public static boolean isAFWMode(Context context) {

        // User 0 is never treated as this mode; other users are tested by container type.
        if (Util.isOwner()) {
            return false;
        }

        SemPersonaManager personaManager = (SemPersonaManager) context.getSystemService("persona");
        int personaId = personaManager.getCurrentContainerType();

        return 3 == personaId;
    }

    /**
     * Needs strictly more than 100 MiB (104857600 bytes) of available space on external storage;
     * e.g. 4096-byte blocks with 25600 available is exactly the threshold and returns false.
     */
    public static boolean isAvailableStorageForCreateMyEmoji() {
        String path = Environment.getExternalStorageDirectory().toString();
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSizeLong();
        // Despite its name this holds the available block count, not the total.
        long totalBlocks = stat.getAvailableBlocksLong();

        if (((blockSize * totalBlocks) - LOW_STORAGE_THRESHOLD_FOR_CREATE_MY_EMOJI) <= 0) {
            return false;
        }
        return true;
    }

    public static boolean isChinaSimInserted(Context context) {
        String mcc = Util.getMcc(context);

        // A missing MCC counts as not matching.
        return (mcc != null && mcc.equals("460"));
    }

    public static boolean isDesktopMode(Context context) {
        return context.getResources().getConfiguration().semDesktopModeEnabled == 1;
    }

    public static boolean isDeviceLandscape(Activity activity) {
        final int rotation = Util.getDisplayRotation(activity);
        // Rotation is relative to the display's natural orientation, so this reports a quarter
        // turn from it.
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    public static boolean isGestureHintMode(ContentResolver contentResolver) {
        // Unset defaults to 1, so the hint counts as shown unless the setting says otherwise.
        return (Settings.Global.getInt(contentResolver,
                "navigation_bar_gesture_hint", 1) == 1);
    }

    public static boolean isGestureMode(ContentResolver contentResolver) {
        return (Settings.Global.getInt(contentResolver, "navigation_bar_gesture_while_hidden", 0) == 1);
    }

    public static boolean isGoogleCastConnected(Context context) {
        // Requires the selected remote-display route to support that type, have no device address,
        // report status code 6, and either drive a presentation display or describe itself as
        // audio.
        MediaRouter.RouteInfo route = ((MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE))
                .getSelectedRoute(ROUTE_TYPE_REMOTE_DISPLAY);

        return ((route.getSupportedTypes() & ROUTE_TYPE_REMOTE_DISPLAY) != 0
                && route.semGetDeviceAddress() == null && route.semGetStatusCode() == 6
                && (route.getPresentationDisplay() != null
                || (route.getDescription() != null && route.getDescription()
                .toString().contains("Audio"))));
    }

    public static boolean isHdmiConnected(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        // Only presentation-category displays are scanned, and a match needs a name starting with
        // "HDMI".
        for (Display display: presentationDisplays) {
            if (display.getName().startsWith("HDMI")) {
                Log.v(TAG, "HDMI Cable connected");
                return true;
            }
        }

        return false;
    }

    public static boolean isHideNotchEnabled(Context context) {
        int value  = Settings.Secure.getInt(context.getContentResolver(), "display_cutout_hide_notch", 0);
        return value != 0;
    }

    public static boolean isKNOXMode() {
        return SemPersonaManager.isKnoxId(UserHandle.semGetMyUserId());
    }

    public static boolean isLDUModel() {
        // Unlike getCSC this reads without a default; only the three listed sales codes return
        // true.
        String salesCode = SemSystemProperties.get("ro.csc.sales_code");
        Log.d(TAG, "salesCode  = " + salesCode);

        if ("PAP".equals(salesCode) || "FOP".equals(salesCode) || "LDU".equals(salesCode)) {
            return true;
        }
        return false;
    }

    public static boolean isLandscapeModeSupported(Context context) {
        // Requires the platform level from Constants and then either the tablet feature or display
        // device type 0.
        return (Build.VERSION.SEM_INT >= Constants.SEP_2802
                && (Feature.DEVICE_TABLET || context.getResources().getConfiguration().semDisplayDeviceType == 0));
    }

    public static boolean isLayoutDirectionRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isLearnHowLinkNotSupportedCountryAndLanguage() {
        // The country code is upper-cased and compared with full country names, and the language
        // must match for the same country.
        String countryCode = SemSystemProperties.getCountryCode().toUpperCase(Locale.getDefault());
        String language = Locale.getDefault().getLanguage();

        return ((("HONG KONG".equals(countryCode) && (language.equals("zh") || language.equals("zh-HK")))
                || ("SAUDI ARABIA".equals(countryCode) && (language.equals("ar") || language.equals("ar-SA")))
                || ("UAE".equals(countryCode) && (language.equals("ar") || language.equals("ar-AE")))));
    }

    public static boolean isLocaleRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isMediaScannerScanning(Context context) {
        boolean result = false;
        String[] columns = { MediaStore.MEDIA_SCANNER_VOLUME };

        try (Cursor cursor = context.getContentResolver().query(MediaStore.getMediaScannerUri(),
                columns, null, null, null)) {

            // Only a single-row result naming the internal or external volume counts as scanning;
            // no row or any other value gives false.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                String scannerVolume = cursor.getString(0);
                result = "external".equals(scannerVolume) || "internal".equals(scannerVolume);
            }
        }

        Log.v(TAG, "MediaScanning..." + result);

        return result;
    }

    public static boolean isMobileDataEnabled(Context context) {
        try {
            // The getInt overload without a default throws SettingNotFoundException when unset,
            // which is reported as disabled.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.MOBILE_DATA) > 0;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "isMobileDataEnabled : " + e.toString());
        }
        return false;
    }

    public static boolean isMultiWindowSplitScreen() {
        SemMultiWindowManager manager = new SemMultiWindowManager();
        return manager.getMode() == 2;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Legacy per-type lookups for four transports, true on the first one connected; all absent
        // or disconnected give false.
        NetworkInfo mobile = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo bluetooth = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
        NetworkInfo wimax = connectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        if (mobile != null && mobile.isConnected()) {
            return true;
        } else if (wifi != null && wifi.isConnected()) {
            return true;
        } else if (bluetooth != null && bluetooth.isConnected()) {
            return true;
        } else if (wimax != null && wimax.isConnected()) {
            return true;
        }

        return false;
    }

    public static boolean isNetworkLocationOptInByGoogleServices(Context context) {

        String state = null;

        // Reads one name/value row from the partner settings provider; a failed query, including a
        // null cursor, is caught as a RuntimeException and leaves state null.
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.google.settings/partner"),
                new String[]{"value"},
                "name=?",
                new String[]{"network_location_opt_in"},
                null)
        ) {
            if (cursor.moveToNext()) {
                state = cursor.getString(0);
            }

        } catch (RuntimeException e) {
            Log.e(TAG, "isNetworkLocationOptInByGoogleServices failed: " + e.toString());
        }

        // Only a value that parses as a positive integer opts in; null, zero, negative or
        // non-numeric values give false.
        if (state != null) {
            try {
                if (Integer.parseInt(state) > 0) {
                    return true;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "isNetworkLocationOptInByGoogleServices failed: " + e.toString());
            }
        }

        return false;
    }

    public static boolean isNetworkPermissionEnabled(Context context) {
        boolean isNetworkPermissionEnabled = false;

        // True everywhere unless the country feature flag is set, in which case the stored
        // preference (default false) decides.
        if (!Feature.COUNTRY_CHINA
                || SharedPreferencesHelper.loadPreferences(context, "pref_network_permission_enabled", false)) {
            isNetworkPermissionEnabled = true;
        }

        Log.d(TAG, "isNetworkPermissionEnabled : " + isNetworkPermissionEnabled);

        return isNetworkPermissionEnabled;
    }

    public static boolean isOneHandMode(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "any_screen_running", 0) != 0;
    }

    public static boolean isOwner() {
        // User id 0 is the primary user; other profiles and secondary users return false.
        return UserHandle.semGetMyUserId() == 0;
    }

    /**
     * Same check as isPkgExist but asks for meta-data and logs nothing.
     */
    public static boolean isPackageExisted(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean isPkgEnabled(Context context, String pkgName) {
        try {
            // Only the two disabled states count as disabled; default, enabled and other states
            // return true.
            int state = context.getPackageManager().getApplicationEnabledSetting(pkgName);
            if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED == state
                    || PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER == state) {
                Log.v(TAG, pkgName + " is disabled");
                return false;
            } else {
                Log.v(TAG, pkgName + " is enabled");
                return true;
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, pkgName + " is not installed");

            return false;
        }
    }

    public static boolean isPkgExist(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not find " + pkgName);
            return false;
        }

        return true;
    }

    public static boolean isSamsungManagerVersionSupported(Context context) {
        boolean isSupported = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo samSungManagerPackageInfo = packageManager.getPackageInfo("com.samsung.android.voc", 0);
            if (samSungManagerPackageInfo.versionCode >= 170001000) {
                isSupported = true;
            }
        } catch (PackageManager.NameNotFoundException e) {/*unused*/}

        return isSupported;
    }

    public static boolean isSamsungTalkBackEnabled(Context context) {

        boolean isTalkbackOn = false;

        if (context == null) {
            return false;
        }

        String serviceList = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (serviceList != null) {
            // Case-insensitive regular-expression match for either of two screen-reader service
            // names anywhere in the enabled-services list.
            if (serviceList.matches("(?i).*com.samsung.android.app.talkback.TalkBackService.*")
                    || serviceList.matches("(?i).*com.google.android.marvin.talkback.TalkBackService.*")) {
                isTalkbackOn = true;
            }
        }

        return isTalkbackOn;
    }

    public static boolean isScreenReaderActive(final Context context) {

        final int TALKBACK_LEVEL_OFF = 0;
        final int TALKBACK_LEVEL_ON = 1;

        // The enabled-services setting is a colon-separated list of flattened component names.
        final TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        int talkBackLevel = TALKBACK_LEVEL_OFF;

        if (context == null) {
            return false;
        }

        final String settingValue = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (settingValue == null) {
            return false;
        }

        colonSplitter.setString(settingValue);

        while (colonSplitter.hasNext()) {
            final String componentNameString = colonSplitter.next();
            final ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);

            if (enabledService == null) {
                continue;
            }

            // A service counts only if its package is one of the two screen-reader packages and
            // the full flattened service name also appears in the setting; the first hit ends the
            // scan.
            if (("com.google.android.marvin.talkback".equals(enabledService.getPackageName()) && settingValue.contains("com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService"))
                    || ("com.samsung.android.app.talkback".equals(enabledService.getPackageName()) && settingValue.contains("com.samsung.android.app.talkback/com.samsung.android.app.talkback.TalkBackService"))) {
                talkBackLevel = TALKBACK_LEVEL_ON;
                break;
            }
        }

        return (TALKBACK_LEVEL_OFF != talkBackLevel);
    }

    public static boolean isSecureKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardManager == null) {
            return false;
        }

        // True only when the lock screen is showing and protected by a secure credential.
        return keyguardManager.isKeyguardLocked() && keyguardManager.isKeyguardSecure();
    }

    public static boolean isSemLocationManagerSupported(Context context) {
        // The feature must be present and report level 3 or higher.
        return (context.getPackageManager().hasSystemFeature("com.sec.feature.slocation")
                && (context.getPackageManager().semGetSystemFeatureLevel("com.sec.feature.slocation") >= 3));
    }

    public static boolean isShopDemo(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "shopdemo", 0) == 1;
    }

    public static boolean isSoftwareNavigationBar() {
        // Reads the framework boolean by name from system resources, not from the app's.
        int resourceId = Resources.getSystem().getIdentifier("config_showNavigationBar", "bool", "android");
        return Resources.getSystem().getBoolean(resourceId);
    }

    public static boolean isSubDisplay(Context context) {
        // Requires the platform level from Constants and display device type 5.
        return Build.VERSION.SEM_INT >= Constants.SEP_2802
                && context.getResources().getConfiguration().semDisplayDeviceType == 5;
    }

    public static boolean isTalkBackServiceActive(Context context) {

        if (context == null) {
            return false;
        }

        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enabledServices = null;

        if (accessibilityManager != null) {
            // Any enabled service that gives spoken feedback counts, not only a specific screen
            // reader.
            enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        } else {
            return false;
        }

        return !enabledServices.isEmpty();
    }

    public static boolean isUltraPowerSavingMode(Context context) {
        int value  = Settings.System.getInt(context.getContentResolver(), "ultra_powersaving_mode", 0);
        return value != 0;
    }

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null) {
                return wifiNetworkInfo.isConnected();
            }
        }
        return false;
    }

    public static boolean isWifiDisplayConnected(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        SemWifiDisplayStatus status = displayManager.semGetWifiDisplayStatus();

        if (status == null) {
            return false;
        }

        // 2: active display state connected
        return displayManager.semGetWifiDisplayStatus().getActiveDisplayState() == 2;
    }

    public static boolean isWifiOnly(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Judges the active network only: it must carry Wi-Fi and not also cellular; no active
        // network gives null capabilities and false.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities == null) {
            return false;
        }

        boolean wifiOnly;

        wifiOnly = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

        boolean cellularOnly = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);

        return (wifiOnly && !cellularOnly);
    }

    /**
     * Change of base: logN(8, 2) is about 3. Base 1 divides by zero and gives Infinity or NaN.
     */
    public static double logN(double x, double base) {
        return Math.log(x) / Math.log(base);
    }

    /**
     * True only when this call creates the directory; a null path, an existing directory or a
     * failed mkdirs all return false.
     */
    public static boolean makeDirectory(String path) {
        if (path == null) {
            return false;
        }
        File directory = new File(path);
        if (directory.exists()) {
            return false;
        }
        return directory.mkdirs();
    }

    public static void openGalaxyAppsDeepLink(Context context) {
        Intent marketIntent = new Intent();
        // Deep link into the vendor app store's detail page for this app's own package; NEW_TASK
        // is needed because the context may not be an activity.
        marketIntent.setData(Uri.parse("samsungapps://ProductDetail/" + context.getPackageName() + "/?source="));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.startActivity(marketIntent);

    }

    /**
     * Tries desiredFileName, then base(0)ext, base(1)ext and so on until the name is free in path,
     * each built from the original name: with "img.jpg" and "img(0).jpg" taken, "img(1).jpg" is
     * returned. A name without a dot gets no extension, e.g. "img(0)".
     */
    public static String regenerateFileNameIfExists(String path, String desiredFileName) {

        String resultFileName = desiredFileName;

        int n = 0;

        String filePath = path + "/" + resultFileName;
        File file = new File(filePath);
        while (true) {
            if (file.exists()) {
                resultFileName = getFileNameWithoutExtension(desiredFileName)
                        + "(" + n + ")" + (desiredFileName.lastIndexOf('.') != -1
                        ? getFileExtension(desiredFileName) : "");
                filePath = path + "/" + resultFileName;
                Log.d(TAG, "New file name created : " + resultFileName);
                file = new File(filePath);
            } else {
                break;
            }
            ++n;
        }

        return resultFileName;
    }

    /**
     * Rounds to the nearest multiple of 90 and wraps 360 to 0: 44 gives 0, 45 gives 90, 330 gives
     * 0. Integer division truncates toward zero, so -50 gives 0.
     */
    public static int roundOrientation(int degree) {
        return (((degree + 45) / 90 * 90) % 360);
    }

    public static boolean saveCapturedBitmap(Bitmap bitmap, String path) {
        boolean result = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Writes a JPEG at quality 100; the IOException caught below comes from opening the
            // stream, such as a missing directory.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            result = true;

        } catch (IOException e) {
            Log.e(TAG, "Error while saving bitmap: " + e.getMessage());
        } finally {
            try {
                // The stream is closed whether or not writing succeeded; a close failure is logged
                // and does not change the result.
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error while closing file stream");
            }
        }

        return result;
    }

    public static int toInt(Boolean bool) {
        // Auto-unboxing means a null Boolean throws NullPointerException.
        return bool ? 1 : 0;
    }

    public static void writeImageDataToRequestedUri(Context context, Uri uri, byte[] image) {

        // Creates the target's parent directory first; makeDirectory also returns false when the
        // directory already exists, so this log does not stop the write.
        if (!makeDirectory(getDirectoryPath(context, uri))) {
            Log.e(TAG, "startAttachActivity : failed to make directory");
        }

        try (OutputStream os = context.getContentResolver().openOutputStream(uri);) {
            // A null image or a null stream writes nothing, and an IOException while opening or
            // writing is only logged.
            if (image != null && os != null) {
                os.write(image);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write image : " + e.toString());
        }
    }

    // private methods
    private static int getDeviceRatioType(Context context) {

        // Classifies the real screen by long side over short side plus ASPECT_RATIO_TOLERANCE,
        // checked from the widest class down. 1080x2340: 2.1667 + 0.09 = 2.2567 > 2.2222 gives
        // 20x9; 1440x2960: 2.1456 gives 19x9; 1080x1920: 1.8678 gives 16x9.
        float screenWidth;
        float screenHeight;

        if (getScreenWidthPixels(context) > getScreenHeightPixels(context)) {
            screenWidth = getScreenWidthPixels(context);
            screenHeight = getScreenHeightPixels(context);
        } else {
            screenWidth = getScreenHeightPixels(context);
            screenHeight = getScreenWidthPixels(context);
        }

        double ratio = (screenWidth / screenHeight) + ASPECT_RATIO_TOLERANCE;

        // Thresholds are cast to float while ratio stays double, so the comparison uses the
        // float-rounded threshold.
        if (ratio > (float) ASPECT_RATIO_20_9) {
            return DEVICE_RATIO_20x9;
        }

        if (ratio > (float) ASPECT_RATIO_19_9) {
            return DEVICE_RATIO_19x9;
        }

        if (ratio > (float) ASPECT_RATIO_18DOT5_9) {
            return DEVICE_RATIO_18DOT5x9;
        }

        return DEVICE_RATIO_16x9;
    }

    /**
     * Reads at most 128 bytes in one read from a system file and decodes them with the platform
     * default charset; null when the file is missing, unreadable or empty.
     */
    private static String getModelCMCC() {
        String model = null;
        File file = new File("/system/version");
        if (file.isFile()) {
            byte[] temp = new byte[128];
            int length = 0;
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "getModelCMCC - FileNotFoundException : " + e);
            }

            if (inputStream != null) {
                try {
                    length = inputStream.read(temp);
                    if (length > 0) {
                        model = new String(temp, 0, length, Charset.defaultCharset());
                    }
                } catch (IOException e) {
                    Log.e(TAG, "getModelCMCC - IOException_1 : " + e);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "getModelCMCC - IOException_2 : " + e);
                    }
                }
            }
        }
        return model;
    }

    // Check OneUI is available
    private static boolean isSemAvailable(Context context) {
        // Needs a non-null context and either of the two vendor system features.
        return (context != null && (context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile")
                || context.getPackageManager().hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")));
    }

    /**
     * Maps only the three pure rotation tags; normal, undefined and flipped or transposed
     * orientations all return 0.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public static boolean toBoolean(int bool) {
        // Any non-zero value, negative included, is true.
        return bool != 0;
    }
}
