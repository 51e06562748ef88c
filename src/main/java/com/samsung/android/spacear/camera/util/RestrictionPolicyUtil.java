/*
 * Looks up device-policy restrictions and the system strings that describe them. The is*Restricted
 * methods each query a policy content URI for one named flag through isRestrictedByPolicy. They
 * report true only when that flag reads "false", and report false when the context is null, the
 * query fails, or no cursor comes back. The get*StringId methods return system string resource ids
 * from the "android" package.
 */
package com.samsung.android.spacear.camera.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class RestrictionPolicyUtil {
    private static final String TAG = "RestrictionPolicyUtil";

    private RestrictionPolicyUtil() {
    }

    public static int getAudioRecordRestrictedStringId() {
        // getIdentifier returns 0 when the name is not defined on the device, so callers should
        // check for 0 before using the id.
        return Resources.getSystem().getIdentifier("restriction_audio_record", "string", "android");
    }

    public static int getCameraRestrictedStringId() {
        return Resources.getSystem().getIdentifier("camera_restrict", "string", "android");
    }

    public static int getMicrophoneRestrictedStringId() {
        return Resources.getSystem().getIdentifier("microphone_restrict", "string", "android");
    }

    public static int getSdCardWriteRestrictedStringId() {
        return Resources.getSystem().getIdentifier("restriction_SDCard_Move", "string", "android");
    }

    public static int getVideoRecordingRestrictedStringId() {
        return Resources.getSystem().getIdentifier("restriction_video_record", "string", "android");
    }

    public static boolean isAudioRecordRestricted(Context context) {
        return isRestrictedByPolicy(context, "content://com.sec.knox.provider/RestrictionPolicy1", "isAudioRecordAllowed");
    }

    public static boolean isCameraRestricted(Context context) {
        return isRestrictedByPolicy(context, "content://com.sec.knox.provider/RestrictionPolicy1", "isCameraEnabled");
    }

    public static boolean isMicroPhoneRestricted(Context context) {
        return isRestrictedByPolicy(context, "content://com.sec.knox.provider/RestrictionPolicy2", "isMicrophoneEnabled");
    }

    public static boolean isSdCardWriteRestricted(Context context) {
        return isRestrictedByPolicy(context, "content://com.sec.knox.provider/RestrictionPolicy4", "isSDCardWriteAllowed");
    }

    public static boolean isVideoRecordRestricted(Context context) {
        return isRestrictedByPolicy(context, "content://com.sec.knox.provider/RestrictionPolicy4", "isVideoRecordAllowed");
    }

    /**
     * Passes the policy name as the selection with "false" as its argument, then reads the column
     * with that name from the first row. An empty cursor, a missing column or a null value makes
     * getString or equals throw, which is caught and treated as not restricted.
     */
    private static boolean isRestrictedByPolicy(Context context, String providerStr, String policyStr) {
        Uri provideraUri = Uri.parse(providerStr);
        if (context == null) {
            return false;
        }
        try (Cursor cursor = context.getContentResolver().query(provideraUri, null, policyStr, new String[]{"false"}, null)) {
            if (cursor != null) {
                cursor.moveToFirst();
                // Only the exact string "false" counts as restricted; any other value, such as
                // "true", falls through to false.
                if (cursor.getString(cursor.getColumnIndex(policyStr)).equals("false")) {
                    return true;
                }
            }
        } catch (RuntimeException error) {
            Log.e(TAG, "isRestrictedByPolicy cursor failed : " + error.toString());
        }
        return false;
    }
}
