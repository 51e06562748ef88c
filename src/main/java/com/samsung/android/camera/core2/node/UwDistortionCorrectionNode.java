/*
 * Applies ultra-wide distortion correction to captured pictures through the static
 * UWDistortionCorrectionEngine. onInitialized starts the engine once, and onDeinitialized releases
 * it and drops the working arrays, with mInit recording which of the two ran last. processPicture
 * copies the image into a reused input array and feeds the engine the frame geometry, the faces
 * and the crop region taken from the capture result. It then writes the corrected bytes back into
 * the same image and sets bit 0 of the processed-option flags. All three methods hold this node's
 * lock, so a picture is never processed while this node starts or releases the engine.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.sec.android.vsw.uwdistortioncorrection.solution.UWDistortionCorrectionEngine;

import java.util.Map;
import java.util.Optional;

public class UwDistortionCorrectionNode extends Node {
    private static final CLog.Tag UW_DISTORTION_CORRECTION_TAG = new CLog.Tag(UwDistortionCorrectionNode.class.getSimpleName());

    private final Context mContext;
    /**
     * True only between onInitialized and onDeinitialized; while it is false, processPicture
     * passes images through untouched.
     */
    private boolean mInit;
    private byte[] mBuffer;
    private byte[] mOutBuffer;
    private CamCapability mCapability;

    public interface NodeCallback {
        void onError(int error);
    }

    public UwDistortionCorrectionNode(CamCapability capability,
                             Context context, NodeCallback callback) {
        super(2600100, UW_DISTORTION_CORRECTION_TAG, false);
        mContext = context;
        mCapability = capability;
    }

    /**
     * Only the stored capability changes; a capability carried in a picture's bundle still
     * overrides it.
     */
    public void reconfigure(CamCapability capability) {
        // do nothing but just setting cam capability.
        mCapability = capability;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer image, ExtraBundle ex) {
        CLog.i(UW_DISTORTION_CORRECTION_TAG, "processPicture E");
        Size size = image.getImageInfo().getSize();
        final ImageInfo.StrideInfo strideInto = image.getImageInfo().getStrideInfo();

        // Without initialization, size or stride data the engine cannot be configured, so the
        // image is returned unchanged and no processed flag is set.
        if (!mInit || size == null || strideInto == null) {
            CLog.w(UW_DISTORTION_CORRECTION_TAG, "processPicture - need Initialize");
            CLog.i(UW_DISTORTION_CORRECTION_TAG, "processPicture X");
            return image;
        }

        TotalCaptureResult result = image.getImageInfo().getCaptureResult();

        // A bundle capability replaces the stored one and remains in use for later pictures too.
        if (ex.get(ExtraBundle.INFO_CAMCAPABILITY) != null) {
            mCapability = ex.get(ExtraBundle.INFO_CAMCAPABILITY);
        }

        // Both arrays are reused across pictures and are reallocated only when the capacity
        // changes; for example, a 12,000,000-byte image after an 8,000,000-byte one gets new
        // arrays of 12,000,000 bytes.
        if (mBuffer == null || mBuffer.length != image.capacity()) {
            mBuffer = new byte[image.capacity()];
        }

        if (mOutBuffer == null || mOutBuffer.length != image.capacity()) {
            mOutBuffer = new byte[image.capacity()];
        }

        image.get(mBuffer);
        // Rewinding after the read lets the later put write from the start of the image.
        image.rewind();

        Face[] faces = SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES);
        Integer sensorStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
        Rect sensorInfoActiveArraySize = mCapability.getSensorInfoActiveArraySize(sensorStreamType);
        // The vendor crop region wins when present, and the standard key is the fallback.
        Rect scalerCropRegion = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));
        float zoomRatio = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_ZOOM_RATIO))
                .orElse(0F);
        Integer orientation = 0;
        String cid = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        float fov = mCapability.getSamsungLensInfoFoV(cid);

        CLog.i(UW_DISTORTION_CORRECTION_TAG, "processPicture - cameraId : " + cid +", zoomRatio : " + zoomRatio + ", fov : " + fov +
                ", activeArraySize : " + sensorInfoActiveArraySize);
        // The field of view is truncated to an int here, so 120.7 becomes 120.
        UWDistortionCorrectionEngine.setImgInfo(strideInto.getRowStride(), strideInto.getHeightSlice(), size.getWidth(), size.getHeight(),
                sensorInfoActiveArraySize.width(), sensorInfoActiveArraySize.height(), (int)fov, zoomRatio);
        // When the capture result has no faces array, null is passed with a count of 0.
        UWDistortionCorrectionEngine.setFaceInfo(faces, faces != null ? faces.length : 0, sensorInfoActiveArraySize, scalerCropRegion, 60);

        UWDistortionCorrectionEngine.DistortionCorrection(mBuffer, mOutBuffer, mCapability.getSamsung23LogicalMultiCameraDualCalibration(), orientation);

        image.put(mOutBuffer);
        // This rewind leaves the corrected image positioned at its start for the next consumer.
        image.rewind();

        int option = Optional.ofNullable(ex.get(ExtraBundle.INFO_PROCESSED_OPTION)).orElse(0);
        // ORing in bit 0 keeps any bits set earlier; for example, an existing option of 4 becomes
        // 5.
        ex.put(ExtraBundle.INFO_PROCESSED_OPTION, option | 1);

        CLog.i(UW_DISTORTION_CORRECTION_TAG, "processPicture X");
        return image;
    }

    @Override
    synchronized protected void onDeinitialized() {
        super.onDeinitialized();
        // The guard keeps release from running twice or before init; the nulled arrays are
        // allocated again by the next processPicture.
        if (mInit) {
            UWDistortionCorrectionEngine.release();
            mInit = false;
        }

        mBuffer = null;
        mOutBuffer = null;
    }

    @Override
    synchronized protected void onInitialized(Map<NativeNode.Command<?>, Object[]> setParameters) {
        // The guard skips a second engine init if this runs again before deinitialization; the
        // base class initializes only after the engine is ready.
        if (!mInit){
            // Initialize UW distortion correction engine
            UWDistortionCorrectionEngine.init(mContext);
            mInit = true;
        }
        super.onInitialized(setParameters);
    }

}
