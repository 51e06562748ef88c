/*
 * Splits an integer version code into major, minor and patch fields by decimal position, and
 * decides whether an update is needed. A standard code lies from 100000000 to 2099999999, so major
 * is 1 to 20, minor is one digit and patch is two digits. Example: 312345678 gives 3.1.23, and its
 * lowest five digits are not read.
 */
package com.samsung.android.spacear.common;

import android.util.Log;

/**
 * This class helps to deal with versionCode
 */
public class StandardVersionHelper {
    private static final String TAG = StandardVersionHelper.class.getSimpleName();

    /**
     * Dividing by 10^7 after taking the remainder by 10^8 isolates the single minor digit.
     */
    private static final int VERSION_CODE_MINOR_MULTIPLIER = 10000000;
    private static final int VERSION_CODE_MAJOR_MULTIPLIER = 100000000;
    /**
     * Patch sits above this 10^5 place, so the lowest five digits belong to no field.
     */
    public static final int VERSION_CODE_PATCH_MULTIPLIER = 100000;

    public static int getMajor(int versionCode) {
        if (!isStandardVersionCode(versionCode)) {
            // Every getter throws for a code outside the standard range, so callers check
            // isStandardVersionCode first, as isUpdateRequired does.
            throw new IllegalArgumentException(versionCode + " is not a standard version code");
        }

        return (versionCode / VERSION_CODE_MAJOR_MULTIPLIER);
    }

    public static int getMinor(int versionCode) {
        if (!isStandardVersionCode(versionCode)) {
            throw new IllegalArgumentException(versionCode + " is not a standard version code");
        }

        // Standard version only allow 10 minor versions(from x.0.x to x.9.x)
        return ((versionCode % VERSION_CODE_MAJOR_MULTIPLIER) / VERSION_CODE_MINOR_MULTIPLIER);
    }

    public static int getPatch(int versionCode) {
        if (!isStandardVersionCode(versionCode)) {
            throw new IllegalArgumentException(versionCode + " is not a standard version code");
        }

        // Standard version allow 100 patch level versions(from x.x.00 to x.x.99).
        return ((versionCode % VERSION_CODE_MINOR_MULTIPLIER) / VERSION_CODE_PATCH_MULTIPLIER);
    }

    /**
     * Check whether current app version is latest version.
     *
     * @param current The current versionCode
     * @param latest  The latest versionCode
     * @return @true if update is required, otherwise @false
     */
    public static boolean isUpdateRequired(int current, int latest) {
        // If either code is non-standard, comparison falls through to the plain numeric check at
        // the end.
        if (isStandardVersionCode(current) && isStandardVersionCode(latest)) {
            if (current > latest) {
                Log.w(TAG, "Current Version > Latest Version. current=" + current + ", latest=" + latest);
                return false;

            } else if (current == latest) {
                Log.d(TAG, "Current Version == Latest Version: up-to-date. current=" + current + ", latest=" + latest);
                return false;

            } else {
                // Reached only when current < latest, so majors and then minors decide.
                int curMajor = getMajor(current);
                int latestMajor = getMajor(latest);
                if (curMajor < latestMajor) {
                    Log.d(TAG, "Current Major Version < Latest Major Version: Major version update required."
                            + " current=" + current + ", latest=" + latest);
                    return true;
                }

                if (curMajor > latestMajor) {
                    Log.e(TAG, "Current Major Version > Latest Major Version. current=" + current
                            + ", latest=" + latest);
                    return false;
                }

                int curMinor = getMinor(current);
                int latestMinor = getMinor(latest);
                if (curMinor < latestMinor) {
                    Log.d(TAG, "Current Minor Version < Latest Minor Version: Minor version update required."
                            + " current=" + current + ", latest=" + latest);
                    return true;
                }

                // Patch is never compared: with equal major and minor, 312000000 against 312500000
                // (patch 20 against 25) returns false.
                if (curMinor > latestMinor) {
                    Log.e(TAG, "Current Minor Version > Latest Minor Version. current=" + current
                            + ", latest=" + latest);
                }
                return false;
            }
        }
        // Fallback for non-standard codes: any smaller number counts as needing an update.
        return (current < latest);
    }

    public static boolean isStandardVersionCode(int versionCode) {
        // The lower bound makes major at least 1, and the upper bound caps it at 20.
        return (VERSION_CODE_MAJOR_MULTIPLIER <= versionCode && versionCode <= 2099999999);
    }
}
