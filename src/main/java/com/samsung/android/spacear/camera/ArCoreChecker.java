/*
 * Wraps two ARCore availability calls as static helpers that reduce each outcome to a boolean and
 * log the rest instead of throwing. checkArCoreApk only reads the current state, while
 * requestInstall may start ARCore's install flow from the given activity.
 */
package com.samsung.android.spacear.camera;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

class ArCoreChecker {
    private static final String TAG = "ARCoreChecker";

    private ArCoreChecker() {
    }

    /**
     * Returns true only for SUPPORTED_INSTALLED. Every other state gives false, including an old
     * ARCore, a missing ARCore and the transient UNKNOWN_CHECKING, so a caller cannot tell "not
     * yet known" from "unavailable".
     */
    static boolean checkArCoreApk(Context context) {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        switch (availability) {
            case SUPPORTED_INSTALLED:
                Log.d(TAG, "ArCore apk is installed.");
                return true;
            case SUPPORTED_APK_TOO_OLD:
                Log.d(TAG, "ArCore apk is too old.");
                break;
            case SUPPORTED_NOT_INSTALLED:
                Log.d(TAG, "ArCore apk is not installed.");
                break;
            case UNKNOWN_CHECKING:
                Log.e(TAG, "ArCoreApk checkAvailability - UNKNOWN_CHECKING");
                break;
            case UNKNOWN_ERROR:
                Log.e(TAG, "ArCoreApk checkAvailability - UNKNOWN_ERROR");
                break;
            case UNKNOWN_TIMED_OUT:
                Log.e(TAG, "ArCoreApk checkAvailability - UNKNOWN_TIMED_OUT");
                break;
            default:
                break;
        }
        return false;
    }

    static boolean requestInstall(Activity activity) {
        boolean isPresent = false;
        try {
            // The true argument marks the request as user-initiated. INSTALL_REQUESTED leaves
            // isPresent false because ARCore then shows its own install flow, so a caller has to
            // ask again after the activity resumes.
            ArCoreApk.InstallStatus installStatus = ArCoreApk.getInstance().requestInstall(activity, true);
            switch (installStatus) {
                case INSTALL_REQUESTED:
                    break;
                case INSTALLED:
                    isPresent = true;
                    break;
            }
        } catch (UnavailableUserDeclinedInstallationException e) {
            Log.w(TAG, "requestInstall - ArCore is not installed. User declined installation.");
        } catch (UnavailableDeviceNotCompatibleException e) {
            Log.w(TAG, "requestInstall - This device does not support ARCore");
        } catch (RuntimeException e) {
            Log.w(TAG, "requestInstall - Fail to install the ARCore apk : ", e);
        }
        return isPresent;
    }
}
