/*
 * Runs native lens-distortion correction on still pictures while the node is activated.
 * setActivate starts and stops the native engine and tracks this in mInit. processPicture only
 * works while mInit is true: it sends the capture's faces, active array and crop region to the
 * native side, then sends the picture with its size, stride and zoom ratio. On success it sets the
 * lowest processed-option bit in the bundle. Every method that touches mInit is synchronized, and
 * processPicture returns the same input buffer object on every path.
 */
package com.samsung.android.camera.core2.node.ultraLensDistortion.samsung.v1;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.Map;
import java.util.Optional;

public class UltraLensDistortionNode extends UltraLensDistortionNodeBase {
    private static final CLog.Tag SEC_ULTRA_LENS_DISTORTION_V1_TAG = new CLog.Tag(UltraLensDistortionNode.class.getSimpleName());
    /**
     * Each command pairs a numeric code with the classes of its arguments, and those classes match
     * the arguments passed at its nativeCall below. For example, the face-info command takes
     * Face[], Rect and Rect.
     */
    private static final Command<Void> NATIVE_COMMAND_INIT = new Command<Void>(1) {
    };
    private static final Command<Void> NATIVE_COMMAND_DEINIT = new Command<Void>(2) {
    };
    private static final Command<Boolean> NATIVE_COMMAND_PROCESS = new Command<Boolean>(3, DirectBuffer.class, UltraLensDistortionParam.class) {
    };
    private static final Command<Void> NATIVE_COMMAND_FACE_INFO = new Command<Void>(4, Face[].class, Rect.class, Rect.class) {
    };
    /**
     * True between a native init and the next native deinit. Checking it keeps init and deinit
     * from being sent twice in a row.
     */
    private boolean mInit;
    /**
     * Replaced by reconfigure and by any capability carried in a picture's bundle. The value from
     * the most recent of these is used.
     */
    private CamCapability mCapability;


    public UltraLensDistortionNode(CamCapability camCapability, NodeCallback callback) {
        super(2600100, SEC_ULTRA_LENS_DISTORTION_V1_TAG, true);
        mCapability = camCapability;
    }

    @Override
    public void reconfigure(CamCapability camCapability) {
        mCapability = camCapability;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer inputPicture, ExtraBundle extraBundle) {
        CLog.i(SEC_ULTRA_LENS_DISTORTION_V1_TAG,"processPicture E");
        // When the native engine is not initialized, the picture passes through unchanged and only
        // a warning is logged.
        if(mInit) {
            TotalCaptureResult captureResult = inputPicture.getImageInfo().getCaptureResult();
            Float zoomRatio = SemCaptureResult.get(captureResult,SemCaptureResult.SCALER_ZOOM_RATIO);

            // A capability in the bundle overrides the stored one and stays in place for later
            // pictures.
            if (extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY) != null) {
                mCapability = extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY);
            }

            // Without a zoom ratio in the result, no native command is sent and the bundle is left
            // unchanged.
            if (zoomRatio != null) {
                Face[] face = SemCaptureResult.get(captureResult,CaptureResult.STATISTICS_FACES);
                // The stream type is only read when sensor crop is available. Otherwise null is
                // passed when looking up the active array size.
                Integer stype = mCapability.getSamsungFeatureSensorCropAvailable() ?
                        SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE) : null;
                // The vendor crop region wins over the standard one. If both are absent, null goes
                // to the native side.
                Rect cropRect = Optional.ofNullable(SemCaptureResult.get(captureResult,
                        SemCaptureResult.SCALER_CROP_REGION))
                        .orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));
                // Face info is sent before the process command, so the native side has this
                // frame's faces and geometry when it runs.
                nativeCall(NATIVE_COMMAND_FACE_INFO, face, mCapability.getSensorInfoActiveArraySize(stype),cropRect);

                UltraLensDistortionParam UltraLensDistortionParam = new UltraLensDistortionParam();
                UltraLensDistortionParam.pictureSize = inputPicture.getImageInfo().getSize();
                UltraLensDistortionParam.strideInfo = inputPicture.getImageInfo().getStrideInfo();
                UltraLensDistortionParam.zoomRatio = zoomRatio;

                // On success, bit 0 is OR-ed into any existing option. For example, 0b100 becomes
                // 0b101, and an absent option becomes 0b1.
                if(nativeCall(NATIVE_COMMAND_PROCESS, inputPicture, UltraLensDistortionParam)) {
                    Integer processedOption = extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION);
                    extraBundle.put(ExtraBundle.INFO_PROCESSED_OPTION, processedOption != null ? processedOption | 0b1 : 0b1);
                }
            }
        } else {
            CLog.w(SEC_ULTRA_LENS_DISTORTION_V1_TAG,"processPicture - need Initialize");
        }
        CLog.i(SEC_ULTRA_LENS_DISTORTION_V1_TAG,"processPicture X");
        return inputPicture;
    }

    @Override
    protected synchronized void onDeinitialized() {
        super.onDeinitialized();

        // The native engine is released here only if setActivate(false) has not already done it.
        if(mInit) {
            nativeCall(NATIVE_COMMAND_DEINIT);
            mInit = false;
        }
    }

    @Override
    protected synchronized void onInitialized(Map<Command<?>, Object[]> initializeParams) {
        super.onInitialized(initializeParams);

    }

    @Override
    public synchronized void setActivate(boolean activate) {
        super.setActivate(activate);
        // Activating twice sends init once, and deactivating twice sends deinit once, because
        // mInit is checked first.
        if (activate) {
            if(!mInit) {
                nativeCall(NATIVE_COMMAND_INIT);
                mInit = true;
            }
        } else {
            if(mInit) {
                nativeCall(NATIVE_COMMAND_DEINIT);
                mInit = false;
            }
        }
    }
}
