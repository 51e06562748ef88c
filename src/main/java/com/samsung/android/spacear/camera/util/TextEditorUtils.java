/*
 * Helpers for a text editor screen: picking a Typeface from an integer font type, measuring the
 * window, detecting emoji and querying keyboard state. Each asset font is built as a primary face
 * plus a Noto fallback family at weight 22. If building it throws, the system "sec-roboto-light"
 * face is returned instead. Emoji detection compiles one alternation regex from EmoticonList on
 * first use and caches it in a static field. Window height drops the caption bar when this app's
 * first running task is in freeform mode.
 */
package com.samsung.android.spacear.camera.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.samsung.android.spacear.common.TextConstant;

import java.io.IOException;
import java.util.regex.Pattern;

public class TextEditorUtils {

    private static final String TAG = TextEditorUtils.class.getSimpleName();
    /**
     * Weight given to every Font built for the custom-fallback faces.
     */
    private static int FONT_WEIGHT = 22;
    /**
     * Stays null until the first hasEmojiString call builds it through getEmojiPattern.
     */
    private static Pattern EMOJI_PATTERN = null;

    public static Typeface getTextFont(Context context, int typeface) {
        Log.d(TAG, "getTextFont type : " + typeface);
        // The six TextConstant types are tested in order; any other value gets the Roboto Light
        // face.
        if (typeface == TextConstant.TextType.TYPEFACE_ROBOTO_BOLD) {
            return getRobotoBold(context);
        }
        if (typeface == TextConstant.TextType.TYPEFACE_ROBOTO_BLACK) {
            return getRobotoBlack(context);
        }
        if (typeface == TextConstant.TextType.TYPEFACE_SANCHEZ) {
            return getSanchezRegular(context);
        }
        if (typeface == TextConstant.TextType.TYPEFACE_AKHAND_SOFT_EXTRA_BOLD) {
            return getAkhandSoftExtraBold(context);
        }
        if (typeface == TextConstant.TextType.TYPEFACE_SANSITA_BOLD_ITALIC) {
            return getSansitaBoldItalic(context);
        }
        if (typeface == TextConstant.TextType.TYPEFACE_NOTO_SANS_BOLD) {
            return getNotoSansBold(context);
        }
        return getRobotoLightFont();
    }

    public static int getWindowDefaultHeight(Context context) {
        DisplayMetrics m = new DisplayMetrics();
        // The context must be an Activity, or the cast throws ClassCastException.
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(m);
        int defaultHeight = m.heightPixels;
        if (isFreeForm(context)) {
            // Example: a 2000 px display height with a 96 px caption bar gives 1904.
            return defaultHeight - getCaptionBarHeight(activity);
        }
        return defaultHeight;
    }

    public static int getWindowDefaultWidth(Context context) {
        DisplayMetrics m = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(m);
        return m.widthPixels;
    }

    public static boolean hasEmojiString(CharSequence source) {
        try {
            // find() matches an emoji anywhere in the text. Any exception, including a pattern
            // that fails to compile, gives false.
            return getEmojiPattern().matcher(source).find();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isBitMaskEnabled(int state, int flag) {
        // True when any bit of flag is set in state, e.g. state 0b0110 with flag 0b0100 gives
        // true, and with flag 0b1001 gives false.
        return (state & flag) != 0;
    }

    public static boolean isKeyboardOpened(Context context) {
        // "input_method" is the InputMethodManager service name; a missing service reads as
        // keyboard closed.
        InputMethodManager im = (InputMethodManager) context.getSystemService("input_method");
        if (im != null) {
            return im.semIsInputMethodShown();
        }
        return false;
    }

    public static boolean isMobileKeyboardAvailable(Context mContext) {
        // Only the configuration value 1 counts as available.
        return mContext.getResources().getConfiguration().semMobileKeyboardCovered == 1;
    }

    private static Typeface getAkhandSoftExtraBold(Context context) {
        Typeface tf;
        try {
            // The fallback family supplies glyphs that the primary AkhandSoft face lacks; only
            // IOException switches to Roboto Light.
            tf = new Typeface.CustomFallbackBuilder(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/AkhandSoft-Extrabold.otf").setWeight(FONT_WEIGHT).build()).build()).addCustomFallback(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/NotoSans-ExtraCondensedBold.ttf").setWeight(FONT_WEIGHT).build()).build()).build();
        } catch (IOException e) {
            Log.e(TAG, "getAkhandSoftExtraBold " + e.toString());
            tf = getRobotoLightFont();
        }
        return tf;
    }

    private static int getCaptionBarHeight(Activity activity) {
        // The framework "caption" id is looked up at runtime. A missing view gives 0, and so does
        // a view not yet laid out, since its height is then 0.
        View captionBarView = activity.findViewById(activity.getResources().getIdentifier("caption", "id", "android"));
        if (captionBarView != null) {
            return captionBarView.getHeight();
        }
        return 0;
    }

    private static Typeface getCutiveMono() {
        try {
            // Loads from a fixed system font path; any failure returns Roboto Light.
            return Typeface.createFromFile("/system/fonts/CutiveMono.ttf");
        } catch (Exception e) {
            Log.e(TAG, "getCutiveMono " + e.toString());
            return getRobotoLightFont();
        }
    }

    private static Pattern getEmojiPattern() {
        if (EMOJI_PATTERN == null) {
            // Built once and reused; a build that throws leaves the field null, so the next call
            // tries again.
            EMOJI_PATTERN = getPattern();
        }
        return EMOJI_PATTERN;
    }

    private static Typeface getNotoSansBold(Context context) {
        Typeface tf;
        try {
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSans-Bold.ttf");
        } catch (Exception e) {
            Log.e(TAG, "getNotoSansBold " + e.toString());
            tf = getRobotoLightFont();
        }
        return tf;
    }

    private static Pattern getPattern() {
        // Builds "(a|b|c)" from every code point string in every row of the list.
        String[][] list = EmoticonList.getEmoticonList();
        StringBuilder builder = new StringBuilder();
        builder.append('(');
        for (String[] codePoints : list) {
            for (String s : codePoints) {
                // Pattern.quote makes each emoji match literally rather than as regex syntax.
                builder.append(Pattern.quote(unicodeToUTF16(s)));
                builder.append('|');
            }
        }
        // Replaces the trailing '|' with ')'. An empty list leaves only "(", which becomes ")" and
        // fails to compile.
        builder.replace(builder.length() - 1, builder.length(), ")");
        return Pattern.compile(builder.toString());
    }

    private static Typeface getRobotoBlack(Context context) {
        Typeface tf;
        try {
            tf = new Typeface.CustomFallbackBuilder(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/Roboto-Black.ttf").setWeight(FONT_WEIGHT).build()).build()).addCustomFallback(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/NotoSans-Black.ttf.ttf").setWeight(FONT_WEIGHT).build()).build()).build();
            return tf;
        } catch (IOException e) {
            Log.e(TAG, "getRobotoBlack " + e.toString());
            tf = getRobotoLightFont();
            return tf;
        }
    }

    private static Typeface getRobotoBold(Context context) {
        Typeface tf;
        try {
            // Roboto Bold is the primary face; NotoSans Bold covers characters it lacks.
            tf = new Typeface.CustomFallbackBuilder(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/Roboto-Bold.ttf").setWeight(FONT_WEIGHT).build()).build()).addCustomFallback(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/NotoSans-Bold.ttf").setWeight(FONT_WEIGHT).build()).build()).build();
            return tf;
        } catch (IOException e) {
            Log.e(TAG, "getRobotoBold " + e.toString());
            tf = getRobotoLightFont();
            return tf;
        }
    }

    private static Typeface getRobotoLightFont() {
        Log.d(TAG, "getRobotoLightFont()");
        return Typeface.create("sec-roboto-light", Typeface.NORMAL);
    }

    private static Typeface getRobotoMedium() {
        try {
            return Typeface.createFromFile("/system/fonts/Roboto-Medium.ttf");
        } catch (Exception e) {
            Log.e(TAG, "getRobotoMedium " + e.toString());
            return getRobotoLightFont();
        }
    }

    private static Typeface getRobotoThin() {
        try {
            return Typeface.createFromFile("/system/fonts/Roboto-Thin.ttf");
        } catch (Exception e) {
            Log.e(TAG, "getRobotoThin " + e.toString());
            return getRobotoLightFont();
        }
    }

    private static Typeface getSanchezRegular(Context context) {
        Typeface tf;
        try {
            tf = new Typeface.CustomFallbackBuilder(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/Sanchez-Regular.ttf").setWeight(FONT_WEIGHT).build()).build()).addCustomFallback(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/NotoSerif-Regular.ttf").setWeight(FONT_WEIGHT).build()).build()).build();
            return tf;
        } catch (IOException e) {
            Log.e(TAG, "getSanchezRegular " + e.toString());
            tf = getRobotoLightFont();
            return tf;
        }
    }

    private static Typeface getSansitaBoldItalic(Context context) {
        Typeface tf;
        try {
            tf = new Typeface.CustomFallbackBuilder(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/Sansita-BoldItalic.ttf").setWeight(FONT_WEIGHT).build()).build()).addCustomFallback(new FontFamily.Builder(new Font.Builder(context.getAssets(), "fonts/NotoSerif-BoldItalic.ttf").setWeight(FONT_WEIGHT).build()).build()).build();
            return tf;
        } catch (IOException e) {
            Log.e(TAG, "getSansitaBoldItalic " + e.toString());
            tf = getRobotoLightFont();
            return tf;
        }
    }

    private static boolean isFreeForm(Context context) {
        ActivityManager.RunningTaskInfo f = null;
        // Only the first task belonging to this package is checked
        for (ActivityManager.RunningTaskInfo info : ((ActivityManager) context.getSystemService("activity")).getRunningTasks(50)) {
            if (info.topActivity.getPackageName().equals(context.getPackageName())) {
                f = info;
                if (f != null && f.semIsFreeform()) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // Converts a "0x..." code point string into its UTF-16 representation
    private static String unicodeToUTF16(String s) {
        // Integer.decode reads the "0x" prefix as hex.
        int emoji16 = Integer.decode(s).intValue();
        String ret = "";
        // Four or fewer hex digits mean a single UTF-16 unit, e.g. "0x263A" becomes one char.
        if (s.length() - 2 <= 4) {
            return ret + ((char) emoji16);
        }
        // The low ten bits (mask 0x3FF) go into the trailing surrogate 0xDC00 | bits.
        int lowTenBits = emoji16 & 1023;
        int trailingSurrogate = Integer.decode("0x" + Integer.toHexString(56320 | lowTenBits)).intValue();
        // Plane bits 16-20 (mask 0x1F0000) minus one go to bits 6-9, and bits 10-15 (mask 0xFC00)
        // fill bits 0-5. The result is OR'd with 0xD800. Example: 0x1F600 gives plane 1 to 0,
        // middle bits 0x3D, so the leading surrogate is 0xD83D, and the low bits 0x200 give the
        // trailing surrogate 0xDE00.
        int leadingSurrogateBits = ((((emoji16 & 2031616) >> 16) - 1) << 6) | ((emoji16 & 64512) >> 10);
        // The leading surrogate comes first, then trailingSurrogate.
        return ret + ((char) Integer.decode("0x" + Integer.toHexString(55296 | leadingSurrogateBits)).intValue()) + ((char) trailingSurrogate);
    }
}
