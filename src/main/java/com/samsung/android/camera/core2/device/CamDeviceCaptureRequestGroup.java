/*
 * Turns a list of output targets, each asking for some number of requests, into a group of
 * CaptureRequests. createCaptureRequestGroup makes one builder slot for each request, up to the
 * largest target count, and assigns each target's surface to slots under a dispersion or
 * concentration policy. Each slot uses the builder map of the highest usage among its targets,
 * looks up a framework builder by device id and the physical ids of its surfaces, adds the
 * surfaces, stamps the build number and builds. The surfaces are then removed from that shared
 * builder, so the next slot starts from the builder's earlier target set.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.util.Pair;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class CamDeviceCaptureRequestGroup {
    /**
     * The usage values are ordered so that a higher one wins when a slot picks its builder map:
     * preview 0 is below record 1, which is below picture 2.
     */
    final static int USAGE_PREVIEW = 0;
    final static int USAGE_RECORD = 1;
    final static int USAGE_PICTURE = 2;
    final static int POLICY_DISPERSION = 0;
    final static int POLICY_CONCENTRATION = 1;
    private static final CLog.Tag TAG = new CLog.Tag(CamDeviceCaptureRequestGroup.class.getSimpleName());
    private final List<CaptureRequestBuilder> mCaptureRequestBuilderList;
    private final List<CaptureRequest> mCaptureRequestList;
    /**
     * Looked up once when the class loads. If the lookup fails this stays null, and a high-speed
     * build then fails in the generic catch with InvalidOperationException.
     */
    private static Method METHOD_SET_PART_OF_CHS_REQUEST_LIST;

    static {
        try {
            METHOD_SET_PART_OF_CHS_REQUEST_LIST = CaptureRequest.Builder.class.getDeclaredMethod("setPartOfCHSRequestList", boolean.class);
            METHOD_SET_PART_OF_CHS_REQUEST_LIST.setAccessible(true);
        } catch (NoSuchMethodException e) {
            CLog.e(TAG, "METHOD invoke is failed : " + e);
        }
    }

    private CamDeviceCaptureRequestGroup(List<CaptureRequest> captureRequest, List<CaptureRequestBuilder> captureRequestBuilderList) {
        mCaptureRequestList = captureRequest;
        mCaptureRequestBuilderList = captureRequestBuilderList;
    }

    static CamDeviceCaptureRequestGroup createCaptureRequestGroup(List<CaptureRequestTarget> requestTargetList, int policy, long requestBuildNumber, boolean isHighSpeedRequests) {
        ConditionChecker.checkNotEmpty(requestTargetList, "requestTargetList");

        // The slot count is the largest target count, so targets asking for 4 and 2 requests give
        // 4 slots. A null target throws before any slot is made.
        int requestCount = 0;
        for (CaptureRequestTarget requestTarget : requestTargetList) {
            if (requestTarget != null) {
                requestCount = Math.max(requestCount, requestTarget.mRequestCount);
            } else {
                throw new IllegalArgumentException("createCaptureRequestGroup fail - requestTarget in requestTargetList is null");
            }
        }

        List<CaptureRequestBuilder> builderList = new ArrayList<>(requestCount);
        for (int index = 0; index < requestCount; ++index) {
            builderList.add(new CaptureRequestBuilder(index));
        }

        switch (policy) {
            case POLICY_DISPERSION:
                // spread each target's requests evenly over the builders
                for (CaptureRequestTarget requestTarget : requestTargetList) {
                    // A target asking for 0 requests adds nothing, and this check also keeps the
                    // division below from dividing by zero.
                    if (requestTarget.mRequestCount > 0) {
                        // With integer division, 4 slots and a count of 2 give an interval of 2,
                        // so the target goes to slots 0 and 2. A count of 3 gives an interval of
                        // 1, so it goes to slots 0, 1 and 2. The last index, (count-1)*interval,
                        // is always below the slot count.
                        int interval = requestCount / requestTarget.mRequestCount;
                        for (int i = 0, index = 0; i < requestTarget.mRequestCount; ++i, index += interval) {
                            builderList.get(index).putRequestTarget(requestTarget);
                        }
                    }
                }
                break;
            case POLICY_CONCENTRATION:
                // Each target fills slots 0 to count-1. With counts 4 and 2, slots 0 and 1 hold
                // both surfaces and slots 2 and 3 hold only the first.
                for (CaptureRequestTarget requestTarget : requestTargetList) {
                    for (int index = 0; index < requestTarget.mRequestCount; ++index) {
                        builderList.get(index).putRequestTarget(requestTarget);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException(String.format(Locale.UK,
                        "createCaptureRequestGroup fail - policy(%d) is not supported", policy));
        }

        // Under either policy the target with the largest count fills every slot, so no slot is
        // left without a target. If every count is 0 there are no slots and the group is empty. A
        // failure while building any slot propagates, and no group is returned.
        List<CaptureRequest> list = new ArrayList<>();
        for (CaptureRequestBuilder captureRequestBuilder : builderList) {
            list.add(captureRequestBuilder.buildCaptureRequest(requestBuildNumber, isHighSpeedRequests));
        }

        return new CamDeviceCaptureRequestGroup(list, builderList);
    }

    List<CaptureRequestBuilder> getCaptureRequestBuilderList() {
        return mCaptureRequestBuilderList;
    }

    List<CaptureRequest> getCaptureRequestList() {
        return mCaptureRequestList;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(String.format(Locale.UK, "%s - ", getClass().getSimpleName()));

        if (mCaptureRequestBuilderList.isEmpty()) {
            stringBuilder.append("empty");
        } else {
            for (CaptureRequestBuilder captureRequestBuilder : mCaptureRequestBuilderList) {
                stringBuilder.append(String.format(Locale.UK, "[%s] ", captureRequestBuilder));
            }
            // Removes the trailing space left by the last bracketed entry.
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        }

        return stringBuilder.toString();
    }

    /**
     * One output surface with its usage, the number of requests it wants, and a map from a (device
     * id, physical id set) key to a framework builder.
     */
    static class CaptureRequestTarget {
        private final int mUsage;
        private final Surface mTarget;
        private final int mRequestCount;
        private final Map<Pair<String, Set<String>>, CaptureRequest.Builder> mBuilderMap;
        private CamDevice mCamDevice;

        CaptureRequestTarget(CamDevice device, Map<Pair<String, Set<String>>, CaptureRequest.Builder> builderMap, int usage, Surface target, int requestCount) {
            mCamDevice = device;
            mBuilderMap = builderMap;
            mUsage = usage;
            mTarget = target;
            mRequestCount = requestCount;
        }
    }

    /**
     * One request slot: the surfaces assigned to it, plus the builder map and device taken from
     * those targets.
     */
    static class CaptureRequestBuilder {
        private final Set<Surface> mTargetSet = new HashSet<>();
        private final int mIndex;
        private int mBuilderUsage;
        private Map<Pair<String, Set<String>>, CaptureRequest.Builder> mBuilderMap;
        private CamDevice mCamDevice;

        /**
         * A slot starts at preview usage with no map, so the first target always sets the map
         * through the null check in putRequestTarget.
         */
        private CaptureRequestBuilder(int index) {
            mIndex = index;
            mBuilderUsage = USAGE_PREVIEW;
        }

        private CaptureRequest buildCaptureRequest(long requestBuildNumber, boolean isHighSpeedRequests) {
            if (mBuilderMap == null) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "buildCaptureRequest fail - index %d, builderMap(usage %d) is null", mIndex, mBuilderUsage));
            }

            if (mTargetSet.isEmpty()) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "buildCaptureRequest fail - index %d, targetSet is empty", mIndex));
            }

            List<Pair<OutputConfiguration, String>> outputConfigurationList = mCamDevice.getOutputConfigurationList();

            // The sorted set with a numeric comparator gives the same key for the same ids
            // whatever order the hash set returns the surfaces in. Surfaces with no physical id
            // are skipped, and an empty set is passed as null in the lookup key.
            Set<String> physicalIdSet = new TreeSet<>(new StringUtils.NumComparator());
            mTargetSet.forEach(surface -> {
                String physicalId = CamDeviceUtils.getPhysicalId(outputConfigurationList, surface);
                if (physicalId != null) {
                    physicalIdSet.add(physicalId);
                }
            });

            CaptureRequest.Builder captureRequestBuilder = SemCaptureRequest.findBuilder(mBuilderMap,
                    new Pair<>(mCamDevice.getId(), physicalIdSet.isEmpty() ? null : physicalIdSet));

            if (captureRequestBuilder == null) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "buildCaptureRequest fail - index %d, builder(usage %d) is null", mIndex, mBuilderUsage));
            }

            // The surfaces are on the shared builder only for this build: they come off after
            // build(), and they also come off before throwing when the high-speed flag cannot be
            // set.
            mTargetSet.forEach(captureRequestBuilder::addTarget);

            if (isHighSpeedRequests) {
                try {
                    METHOD_SET_PART_OF_CHS_REQUEST_LIST.invoke(captureRequestBuilder, true);
                } catch (InvocationTargetException e) {
                    mTargetSet.forEach(captureRequestBuilder::removeTarget);
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                            mIndex, e.getTargetException()));
                } catch (Exception e) {
                    mTargetSet.forEach(captureRequestBuilder::removeTarget);
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                            mIndex, e));
                }
            }

            SemCaptureRequest.set(mBuilderMap, mCamDevice.getId(), SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, requestBuildNumber);

            CaptureRequest captureRequest = captureRequestBuilder.build();
            mTargetSet.forEach(captureRequestBuilder::removeTarget);

            // The high-speed flag is cleared again so the shared builder is not left marked for
            // later requests. The surfaces are already removed at this point, so a failure here
            // only throws.
            if (isHighSpeedRequests) {
                try {
                    METHOD_SET_PART_OF_CHS_REQUEST_LIST.invoke(captureRequestBuilder, false);
                } catch (InvocationTargetException e) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                            mIndex, e.getTargetException()));
                } catch (Exception e) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "buildCaptureRequest fail - index %d, can't set chs flag for highSpeed request list : %s",
                            mIndex, e));
                }
            }

            return captureRequest;
        }

        int getBuilderUsage() {
            return mBuilderUsage;
        }

        int getIndex() {
            return mIndex;
        }

        int getTargetCount() {
            return mTargetSet.size();
        }

        Set<Surface> getTargets() {
            // A read-only view, so callers cannot change the slot's targets.
            return Collections.unmodifiableSet(mTargetSet);
        }


        private void putRequestTarget(CaptureRequestTarget requestTarget) {
            // The slot keeps the map of the highest usage seen. For example, a preview target
            // followed by a picture target switches to the picture map, while a record target
            // after that keeps the picture map. Equal usage keeps the first map. The device,
            // however, always comes from the latest target.
            if (mBuilderUsage < requestTarget.mUsage || mBuilderMap == null) {
                mBuilderUsage = requestTarget.mUsage;
                mBuilderMap = requestTarget.mBuilderMap;
            }
            mCamDevice = requestTarget.mCamDevice;

            // A set, so the same surface assigned twice to one slot is added to the request only
            // once.
            mTargetSet.add(requestTarget.mTarget);
        }


        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - index %d, builderUsage %d, targetCount %d",
                    getClass().getSimpleName(), mIndex, mBuilderUsage, mTargetSet.size());
        }
    }
}
