/*
 * Runs a camera video session with two recorder surfaces and delivers still pictures as
 * uncompressed YUV frames. It can take single pictures, or pictures interleaved into a repeating
 * record burst. The constructor wires CamDevice picture and burst callbacks so they forward
 * results to the ST picture callback held by mMakerCallbackManager. Each request method checks
 * that the session is CONNECTED, builds CamDeviceRequestOptions or request counts, and hands them
 * to mCamDevice. CamDeviceException is rethrown as InvalidOperationException. Most public entry
 * points are synchronized on the maker, so request building and submission do not interleave
 * between threads.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Range;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class STVideoMaker extends VideoMakerBase {

    /**
     * Logging tag for this class; getMakerTag also returns it to the base class.
     */
    private static final CLog.Tag ST_VIDEO_TAG = new CLog.Tag(STVideoMaker.class.getSimpleName());

    protected STVideoMaker(Handler handler, Context context) {
        super(handler, context);

        // Both uncompressed picture streams use YUV_420_888, matching the FIRST_UN_COMP and
        // SECOND_UN_COMP picture requests built below.
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle,
                    CamCapability capability, boolean hasThumbnailImage) {
                // Stays 0 when the capability lacks still-capture analysis, or when the capture
                // result has no value for the key, so both cases take the success path.
                int still_capture_analysis = 0;
                if (capability.getSamsungFeatureStillCaptureAnalysisAvailable()) {
                    still_capture_analysis = Optional.ofNullable(SemCaptureResult.get(
                            pictureData.getImageInfo().getCaptureResult(),
                            SemCaptureResult.CONTROL_STILL_CAPTURE_ANALYSIS)).orElse(0);
                }

                // A zero analysis value sends the unprocessed picture and then the completion
                // notice. Any nonzero value is passed on as the error code instead, and no picture
                // data is forwarded.
                if (still_capture_analysis == 0) {
                    CallbackHelper.STPictureCallbackHelper.onUnProcessedPictureTaken(
                            ST_VIDEO_TAG, mMakerCallbackManager.getSTPictureCallback(), pictureData, extraBundle,
                            mCamDevice);
                    CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_VIDEO_TAG,
                            mMakerCallbackManager.getSTPictureCallback(), mCamDevice);
                } else {
                    CallbackHelper.STPictureCallbackHelper.onPictureTakenWithError(
                            ST_VIDEO_TAG, mMakerCallbackManager.getSTPictureCallback(), still_capture_analysis,
                            mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timestamp) {
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_VIDEO_TAG,
                        mMakerCallbackManager.getSTPictureCallback(), timestamp, mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CallbackHelper.STPictureCallbackHelper.onPictureSequenceCompleted(ST_VIDEO_TAG,
                        mMakerCallbackManager.getSTPictureCallback(), sequenceId, frameNumber, mCamDevice);
            }

            @Override
            public void onError(CaptureFailure failure) {
                CallbackHelper.STPictureCallbackHelper.onError(ST_VIDEO_TAG,
                        mMakerCallbackManager.getSTPictureCallback(), failure.getReason(), mCamDevice);
            }

        };


        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstPictureTaken(ImageBuffer imageBuffer, CamCapability capability,
                    boolean hasThumbnailImage) {
                // Burst frames carry no ExtraBundle of their own, so a fresh one is obtained for
                // each frame. No per-frame completion notice is sent here.
                CallbackHelper.STPictureCallbackHelper.onUnProcessedPictureTaken(ST_VIDEO_TAG,
                        mMakerCallbackManager.getSTPictureCallback(), imageBuffer, ExtraBundle.obtain(), mCamDevice);
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                // Burst request application has no timestamp to report, so the shutter notice
                // passes null.
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_VIDEO_TAG, mMakerCallbackManager.getSTPictureCallback(), null, mCamDevice);
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                // Removal gives only a sequence id, so -1L stands in the frame-number position.
                CallbackHelper.STPictureCallbackHelper.onPictureSequenceCompleted(ST_VIDEO_TAG, mMakerCallbackManager.getSTPictureCallback(), sequenceId, -1L, mCamDevice);
            }

            @Override
            public void onBurstRequestError(CaptureFailure captureFailure) {
                // Burst request errors are only logged and never reach the ST picture callback.
                CLog.e(ST_VIDEO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", captureFailure.getSequenceId());
            }
        };
    }


    @Override
    protected void prepareRecorderSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        setFirstRecorderSurface(deviceConfiguration.getFirstRecorderSurface());
        // OR-ing adds the record flag while keeping any option bits already set on the first
        // surface; the second surface gets the sub-stream flag the same way.
        mFirstRecordSurfaceOption = mFirstRecordSurfaceOption | CamDevice.STREAM_OPTION_RECORD;
        setSecondRecorderSurface(deviceConfiguration.getSecondRecorderSurface());
        mSecondRecordSurfaceOption = mSecondRecordSurfaceOption | CamDevice.STREAM_OPTION_SUB;
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(ST_VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        CamCapability capability = mCamDevice.getCamCapability();

        // Falls back to the logical camera id when no physical camera is running. Integer.parseInt
        // throws NumberFormatException if the id is not numeric.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(capability.getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();

        // All dynamic-shot keys, the preview decision and the capture physical id are added only
        // when the capability reports dynamic-shot support. Device info additionally needs its own
        // capability flag.
        if (capability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (capability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            // Whether a preview target joins the capture request is decided from the dynamic-shot
            // extra info rather than being fixed.
            builder.setPreview(
                    PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo())
            );
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        // Every single shot requests only the first uncompressed stream, whatever the dynamic-shot
        // settings are.
        builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected <T> void setPrivateSettingInternal(MakerPrivateKey<T> key, T value) {
        // Private settings are not applied by this maker; the call only logs and returns.
        CLog.e(ST_VIDEO_TAG, "setPrivateSettingInternal is not available.");
    }

    @Override
    public synchronized int startBurstPicRecordRepeating(DynamicShotInfo dynamicShotInfo,
            int firstPicFps, int secondPicFps) throws CamAccessException {
        CLog.i(ST_VIDEO_TAG, "startBurstPicRecordRepeating dynamicShotInfo %s firstPicFps %d secondPicFps %d",
                dynamicShotInfo, firstPicFps, secondPicFps);

        // This rejects only the case where both rates are zero or negative. A pair such as (10,
        // -5) passes here but fails the non-negative check two lines down.
        if (firstPicFps <= 0 && secondPicFps <= 0) {
            throw new InvalidOperationException("startBurstPicRecordRepeating fail - "
                    + "either firstPicFps or secondPicFps must be a positive value.");
        }
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNonnegative(firstPicFps, "firstPicFps");
        ConditionChecker.checkNonnegative(secondPicFps, "secondPicFps");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // Unlike startRecordRepeating, a missing AE fps range is an error here rather than
        // defaulting to 30.
        Range<Integer> aeTargetFpsRange = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);

        if (aeTargetFpsRange == null) {
            throw new InvalidOperationException("startBurstPicRecordRepeating fail - "
                    + "aeTargetFpsRange is null");
        }

        int maxAeTargetFps = aeTargetFpsRange.getUpper();

        // Each nonzero rate must divide the AE upper bound evenly. With a 30 fps bound, rates of
        // 10 and 15 pass, but 4 fails because 30 % 4 is 2.
        if ((firstPicFps != 0 && (maxAeTargetFps % firstPicFps) != 0) ||
                (secondPicFps != 0 && (maxAeTargetFps % secondPicFps) != 0)) {
            throw new InvalidOperationException("startBurstPicRecordRepeating fail - "
                    + "firstPicFps and secondPicFps must be divisors of maxAeTargetFps");
        }

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        builder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        // Burst requests carry capture hint 4, while the picture and record builders from
        // createMakerRequestBuilder carry 3.
        builder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 4);

        // Worked example with max 30, first 10, second 15: gcd(10,15)=5, lcmFps=gcd(30,5)=5, and
        // repeatingCount=lcm(30,lcm(10,15)=30)/5=6. This gives six requests per cycle and five
        // cycles per second at 30 fps.
        int firstLcmFps = CalculationUtils.gcd(firstPicFps, secondPicFps);
        int lcmFps = CalculationUtils.gcd(maxAeTargetFps, firstLcmFps);
        int repeatingCount = CalculationUtils.lcm(maxAeTargetFps,
                firstPicFps == 0 ? secondPicFps :
                        secondPicFps == 0 ? firstPicFps :
                                CalculationUtils.lcm(firstPicFps, secondPicFps)) / lcmFps;
        List<CamDeviceRequestOptions> requestOptionsList = new ArrayList<>();

        // Builds one request per frame of the cycle, each always with preview.
        for(int i = 0; i < repeatingCount; i ++) {
            builder.setPreview(true);
            // The step between first-stream pictures is repeatingCount/(firstPicFps/lcmFps). In
            // the example that is 6/2=3, so frames 0 and 3 get a picture, which is 10 per second.
            if(firstPicFps > 0 && i % (repeatingCount / (firstPicFps / lcmFps)) == 0) {
                builder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);
            }
            // For the second stream the example gives 6/3=2, so frames 0, 2 and 4 get a picture,
            // which is 15 per second. Frame 0 requests both streams.
            if(secondPicFps > 0 && i % (repeatingCount / (secondPicFps / lcmFps)) == 0) {
                builder.setPicture(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP, true);
            }
            requestOptionsList.add(builder.build());
            // Clears the stream selections after each build. Preview is set again at the top of
            // each pass, and a picture flag from one frame does not leak into the next.
            builder.clearStreamOption();
        }

        try {
            // The whole cycle list is handed over at once, and the value CamDevice returns is
            // passed straight back to the caller.
            return mCamDevice.startBurstPicRecordRepeating(requestOptionsList, getCamDeviceRecordStateCallback());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startBurstPicRecordRepeating fail", e);
        }
    }

    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(ST_VIDEO_TAG, "startRecordRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Recording waits for the record surface pre-allocation before starting, and the preview
        // buffer forwarder is prepared before repeating begins.
        waitRecordSurfacePreAlloc();
        preparePreviewBufferCallbackForwarder();

        // Falls back to a fixed 30 fps range when no AE target range has been set.
        Range<Integer> aeTargetFpsRange = Optional.ofNullable(getPublicSetting(
                MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        // Request counts for each surface are derived from the upper fps bound, then read back one
        // mode at a time to fill CamDeviceRequestCnt.
        mRepeatingModeManager.calculateRepeatingCount(aeTargetFpsRange.getUpper());

        try {
            return mCamDevice.startRecordRepeating(
                    CamDeviceRequestCnt.create()
                            .setFirstRecordRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.FIRST_RECORD_SURFACE))
                            .setSecondRecordRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.SECOND_RECORD_SURFACE))
                            .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                            .setPreviewExtraRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.PREVIEW_EXTRA_SURFACE))
                            .build(), getCamDeviceRecordStateCallback()
            );
        } catch (CamDeviceException e) {
            CLog.e(ST_VIDEO_TAG, "startRecordRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    @Override
    public int stopBurstPicRecordRepeating() throws CamAccessException {
        CLog.v(TAG, "stopBurstPicRecordRepeating");
        // Only a connected session can stop the burst. The stop goes straight to CamDevice, and
        // its result is returned unchanged.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        try {
            return mCamDevice.stopBurstPicRecordRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopBurstPicRecordRepeating fail", e);
        }
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // Without a device, no builders are created and the method returns quietly after logging.
        if (mCamDevice == null) {
            CLog.e(ST_VIDEO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
            return;
        }
        createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
        createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 4, null);
        createRequestBuilder(mCamDevice, mRecordRequestBuilderMap, 3, null);

        // Only the picture and record builder maps get capture hint 3; the preview builders are
        // left without it.
        SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(),
                SemCaptureRequest.CONTROL_CAPTURE_HINT, 3);
        SemCaptureRequest.set(mRecordRequestBuilderMap, mCamDevice.getId(),
                SemCaptureRequest.CONTROL_CAPTURE_HINT, 3);
    }

    @Override
    public int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback, Handler handler) {
        // Main preview callbacks are never supported by this maker; every call throws.
        throw new UnsupportedOperationException("STVideoMaker does not support setMainPreviewCallback");
    }

    @Override
    protected int getMakerIndex() {
        // Objects.equals tolerates a null lens facing. A null device or any non-front facing falls
        // through to the rear index.
        if (mCamDevice != null && Objects.equals(mCamDevice.getCamCapability().getLensFacing(), CameraCharacteristics.LENS_FACING_FRONT)) {
            return MAKER_INDEX_ST_FRONT;
        }
        return MAKER_INDEX_ST_REAR;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ST_VIDEO_TAG;
    }
}
