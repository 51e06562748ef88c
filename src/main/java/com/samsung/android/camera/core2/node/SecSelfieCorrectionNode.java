/*
 * Applies face undistortion in place to NV21 or YUV_420_888 pictures. processPicture copies the
 * input into a byte array sized from the stride-aware NV21 length and runs SelfieCorrectionEngine
 * on it. The engine gets the orientation, field of view, crop region and detected faces from the
 * capture result, and the array is then written back. The engine is initialized for one picture
 * size and re-initialized whenever the size or buffer length changes; onDeinitialized releases it,
 * so the next picture initializes it again. Other formats pass through unchanged.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.sec.android.hq.vsw.selfiecorrection.solution.SelfieCorrectionEngine;

import java.util.Map;
import java.util.Optional;

/**
 * Node to give a effect at take picture
 */
public class SecSelfieCorrectionNode extends Node {

    public SecSelfieCorrectionNode(CamCapability camCapability, NodeCallback callback, Context context) {
        super(310, SEC_SELFIE_CORRECTION_TAG, false);
        mCamCapability = camCapability;
        mContext = context;
    }

    public void reconfigure(CamCapability camCapability) {
        mCamCapability = camCapability;
    }

    private static final CLog.Tag SEC_SELFIE_CORRECTION_TAG = new CLog.Tag(SecSelfieCorrectionNode.class.getSimpleName());

    /**
     * Callback for this node
     */
    public interface NodeCallback {
        void onError(int errorCode);
    }

    /**
     * True while the native engine holds an initialization that must be released before another
     * InitNative.
     */
    private boolean mInit;
    private Size mPictureSize;
    private int mBufferLength;
    private CamCapability mCamCapability;
    /**
     * Working copy of the picture, reused across pictures with the same size and length.
     */
    private byte[] mPictureBuffer;
    private Context mContext;

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer inputBuffer, ExtraBundle extraBundle) {
        CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture E");

        int pictureFormat = inputBuffer.getImageInfo().getFormat();
        Size imageSize = inputBuffer.getImageInfo().getSize();
        Integer rotation = SemCaptureResult.get(inputBuffer.getImageInfo().getCaptureResult(), CaptureResult.JPEG_ORIENTATION);
        if (rotation == null) {
            rotation = 0;
        }
        // Maps JPEG orientation to the engine's code: 0 to 1, 90 to 0, 180 to 3 and 270 to 2; any
        // other value keeps 1.
        int captureOrientation = 1;
        switch (rotation) {
            case 0:
                break;
            case 90:
                captureOrientation = 0;
                break;
            case 180:
                captureOrientation = 3;
                break;
            case 270:
                captureOrientation = 2;
                break;
        }

        CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture - captureOrientation : " + captureOrientation
                + ", size : " + imageSize
                + ",stride : " + inputBuffer.getImageInfo().getStrideInfo().getRowStride()
                + ", height slice : " + inputBuffer.getImageInfo().getStrideInfo().getHeightSlice());

        // The length includes stride and slice padding, so the same resolution with a different
        // layout still forces reallocation.
        int length = ImageUtils.getNV21BufferSize(imageSize, inputBuffer.getImageInfo().getStrideInfo());
        // Runs before the format check, so even unsupported formats re-initialize the engine when
        // the size changes.
        if (mPictureSize == null || !(mPictureSize.equals(imageSize)) || length != mBufferLength || mPictureBuffer == null) {
            CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture - allocate : " + length);

            mPictureSize = imageSize;
            mBufferLength = length;
            mPictureBuffer = new byte[length];

            // Releasing first keeps only one native initialization alive.
            if (mInit) {
                SelfieCorrectionEngine.ReleaseNative();
            }

            SelfieCorrectionEngine.InitNative(mPictureSize.getWidth(), mPictureSize.getHeight());
            SelfieCorrectionEngine.setContext(mContext);
            mInit = true;
        }

        if (pictureFormat == ImageFormat.NV21 || pictureFormat == ImageFormat.YUV_420_888) {
            float fov = 0;
            TotalCaptureResult result = inputBuffer.getImageInfo().getCaptureResult();
            // sensorStreamType stays null when sensor crop is not available and is passed as null
            // to getSensorInfoActiveArraySize below.
            Integer sensorStreamType = mCamCapability.getSamsungFeatureSensorCropAvailable() ?
                    SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE) : null;

            String cameraId = SemCaptureResult.get(result, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
            // The field of view is looked up for the running physical camera and truncated to int
            // for the engine.
            fov = mCamCapability.getSamsungLensInfoFoV(cameraId);

            inputBuffer.get(mPictureBuffer);
            inputBuffer.rewind(); //copy inputBuffer data to mPictureBuffer

            CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture -  cameraId : " + cameraId + ", fov : " + fov);

            // The vendor crop region is preferred; the standard SCALER_CROP_REGION is the fallback
            // when it is absent.
            Rect scalerCropRegion = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION))
                    .orElse(SemCaptureResult.get(result, CaptureResult.SCALER_CROP_REGION));

            SelfieCorrectionEngine.RunFaceUndistortionWithPadding(mPictureBuffer, mCamCapability.getSamsung23LogicalMultiCameraDualCalibration(), mPictureSize.getWidth(), mPictureSize.getHeight(),
                    inputBuffer.getImageInfo().getStrideInfo().getRowStride(), inputBuffer.getImageInfo().getStrideInfo().getHeightSlice(),
                    captureOrientation, mCamCapability.getSensorInfoActiveArraySize(sensorStreamType),
                    scalerCropRegion, SemCaptureResult.get(result, CaptureResult.STATISTICS_FACES), (int) fov);
            // Writes the corrected pixels back into the input, which is also the returned output;
            // the rewinds leave positions at 0 for the next reader.
            inputBuffer.put(mPictureBuffer);
            inputBuffer.rewind();  //copy mPictureBuffer data to inputBuffer
        } else {
            CLog.e(SEC_SELFIE_CORRECTION_TAG, "processPicture fail - unsupported format = " + pictureFormat);
        }

        CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture X");
        return inputBuffer;
    }

    @Override
    protected synchronized void onDeinitialized() {
        super.onDeinitialized();

        // Clearing mInit and mPictureSize makes the next processPicture re-initialize the engine
        // and reallocate the working buffer.
        if (mInit) {
            SelfieCorrectionEngine.ReleaseNative();
            mInit = false;
        }

        if (mPictureBuffer != null) {
            mPictureBuffer = null;
        }
        mPictureSize = null;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        super.onInitialized(initParams);
    }
}
