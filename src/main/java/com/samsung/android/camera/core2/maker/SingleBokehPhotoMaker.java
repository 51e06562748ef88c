/*
 * Builds single-bokeh photos by running preview frames through a bokeh node chain and a background
 * palm-detection chain, then routing each captured picture either through a node graph or through
 * a processing sequence. Node callbacks keep the latest preview bokeh state, faces, landmarks and
 * color in the mLatest* fields. Each take method copies those values into capture-time fields, and
 * the picture callbacks attach them to the picture's ExtraBundle or sequence. For a YUV picture
 * whose capture state is 0, the graph is: pre-JPEG encoder, then bokeh node, then result JPEG
 * encoder, then the SEF node, then the app. mPreviewProcessLock and mPictureProcessLock guard
 * every use of the nodes, so initializeMaker must build them before callbacks can process frames,
 * and releaseMaker tears them down under the same locks.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.os.Handler;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.palm.DmcPalmNode;
import com.samsung.android.camera.core2.node.palm.PalmNodeMeta;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeMeta;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.StreamConfigUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Fixes the callback image formats and installs the preview, multi-picture and single-picture
 * callbacks in the constructor. The nodes those callbacks use are created later, in
 * initializeMaker.
 */
class SingleBokehPhotoMaker extends ProcessingPhotoMakerBase {

    /**
     * Tag used for every log line and every CallbackHelper call in this maker, and also returned
     * by getMakerTag.
     */
    private static final CLog.Tag SINGLE_BOKEH_PHOTO_TAG =
            new CLog.Tag(SingleBokehPhotoMaker.class.getSimpleName());

    /**
     * Compressed picture size chosen for the current capture from the active comp pic type. The
     * single-picture path compares it with the frame's valid region to choose a route, and
     * mOutPortPictureCallback stamps it onto the delivered image.
     */
    private Size mResultCaptureSize;

    /**
     * Capture-time landmark arrays, copied by reference from mLatestLandmarkX/Y in each take
     * method. A later preview update therefore replaces the mLatest fields without changing what
     * the capture in flight attaches.
     */
    private int[][] mLandmarkX;
    private int[][] mLandmarkY;
    /**
     * Most recent landmark arrays reported by the bokeh node through onPreviewLandmark during
     * preview.
     */
    private int[][] mLatestLandmarkX;
    private int[][] mLatestLandmarkY;
    /**
     * Most recent preview color buffer and its format code from onPreviewColor. They are copied
     * into mPreviewColor and mPreviewColorFormat when a capture starts.
     */
    private byte[] mLatestPreviewColor;
    private int mLatestPreviewColorFormat;
    /**
     * Most recent software-detected faces from onSwFaceDetection; the take methods copy them into
     * mPreviewFaces.
     */
    private Face[] mLatestPreviewFaces;
    private Face[] mPreviewFaces;
    /**
     * Capture-time preview color and format. They are attached to a picture only when the buffer
     * is non-null, and the format key is set only together with the color.
     */
    private byte[] mPreviewColor;
    private int mPreviewColorFormat;

    /**
     * First encoder in the picture graph. It only receives a picture when the capture bokeh state
     * is 0, and its output port is connected to the bokeh node's input.
     */
    private JpegNodeBase mPreJpegNode;
    /**
     * Final encoder. It is fed either by the bokeh node or directly by the picture callback, and
     * its output goes to mOutPortJpegCallback.
     */
    private JpegNodeBase mResultJpegNode;
    /**
     * Palm detector that runs in the background preview chain. The private-setting maps also read
     * and change its mode and interval.
     */
    private DmcPalmNode mDmcPalmNode;
    /**
     * Receives the encoded result only when the picture's preview status is 0; its output goes to
     * mOutPortPictureCallback.
     */
    private SefNode mSefNode;
    /**
     * Written by onSingleBokehInfoChanged and read by the take methods on other threads. The
     * volatile keyword makes those reads see the newest state. The value -1 means no state has
     * been reported, so a capture taken before any report never takes the state-0 route.
     */
    private volatile int mLatestPreviewBokehState;
    /**
     * Bokeh state frozen when a capture starts. The value 0 selects the full route, with
     * keep-origin and crop flags, through the pre-JPEG and SEF nodes.
     */
    private volatile int mCaptureBokehState;
    /**
     * One node instance shared by the preview chain and the picture graph. onPreviewResult and the
     * private-setting maps configure it directly.
     */
    private SingleBokehNodeBase  mSingleBokehNode;
    /**
     * Temporary file created under the app files directory in initializeMaker. releaseMaker clears
     * the field only if deleting the file succeeds.
     */
    private ImageFile mTempSef;
    /**
     * Chain holding the bokeh node on its preview port. Its output for each frame is what
     * producePreviewFrame publishes.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Runs the palm-detection chain on each preview frame off the preview path. It is created in
     * initializeMaker and released in releaseMaker.
     */
    private MakerUtils.BackgroundNodeChainExecutor mSingleBokehBgNodeChainExecutor;
    /**
     * Focused rectangles from the last bokeh info report. They are compared with each new report
     * so that unchanged reports do not reach the app again.
     */
    private Rect[] mLatestFocusedRects;

    public SingleBokehPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        mPreviewUpdateByHal = false;
        // Starts at -1 rather than 0 so that an early capture is not mistaken for state 0.
        mLatestPreviewBokehState = -1;

        // Preview frames are handled only while lockIfFlagEnabled succeeds; otherwise the frame is
        // skipped, including the app callback. The palm chain gets the image first, then the bokeh
        // chain's processed frame is produced, then the extra preview and the app callback run.
        // Holding the lock keeps releaseMaker, which takes the same lock, from freeing the nodes
        // mid-frame.
        mCamDeviceMainPreviewCallback = (image, camSpec) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mSingleBokehBgNodeChainExecutor.execute(image, new ExtraBundle());
                    producePreviewFrame(mPreviewNodeChain.process(image));
                    produceExtraPreviewFrame(image);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(
                            SINGLE_BOKEH_PHOTO_TAG, mMainPreviewCallback, image, mCamDevice);
                } finally {
                    // Unlocking in finally keeps the lock balanced even if a node throws while
                    // processing the frame.
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Handles the frames of a multi-request processing capture by turning each frame into a
        // request on the current ProcessRequest.Sequence, which PictureProcessorManager then
        // processes.
        mCamDeviceMultiPictureCallback = new CamDevice.MultiPictureCallback() {
            @Override
            public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability,
                                       boolean hasThumbnailImage, int requestIndex, int requestListSize) {
                CLog.i(SINGLE_BOKEH_PHOTO_TAG, "%s - pictureData %s, hasThumbnailImage %b, " +
                                "requestIndex %d, requestListSize %d",
                        "MultiPictureCallback onPictureTaken", pictureData, hasThumbnailImage, requestIndex, requestListSize);

                ImageInfo pictureInfo = pictureData.getImageInfo();

                ProcessRequest.Sequence sequence;
                synchronized (mCurrentPictureProcessLock) {
                    // A frame whose sequence id differs from the one being processed belongs to a
                    // stale capture. It is reported as an error and dropped, and the sequence is
                    // read under the same lock that guards the id.
                    if (pictureInfo.getCaptureResult().getSequenceId() != mCurrentPictureSequenceId) {
                        CLog.e(SINGLE_BOKEH_PHOTO_TAG,
                                "MultiPictureCallback onPictureTaken fail - sequenceId is not equal with current sequence");
                        CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                        return;
                    }
                    sequence = mCurrentPictureProcessSequence;
                }

                // A null or already failed sequence is dropped silently because its error has been
                // raised before. A sequence that is already done still reports an error to the
                // app.
                if (sequence == null || sequence.isError()) {
                    CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken fail - %s, ignore callback",
                            (sequence == null ? "sequence is null" : "sequence got error"));
                    return;
                } else if (sequence.isDone()) {
                    CLog.e(SINGLE_BOKEH_PHOTO_TAG,
                            "MultiPictureCallback onPictureTaken fail - already sequence is done");
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    return;
                }
                int format = pictureInfo.getFormat();
                switch (format) {
                    case ImageFormat.YUV_420_888:
                    // RAW frames share the YUV route, so they also get the preview metadata and a
                    // RESOURCE_IMAGE request.
                    case ImageFormat.RAW_SENSOR:
                        Rect activeRect = SemCaptureResult.get(pictureInfo.getCaptureResult(), SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                        // When the vendor valid-region key is missing, the whole picture is
                        // treated as valid, so no crop flag is set.
                        if (activeRect == null) {
                            CLog.i(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onPictureTaken: " +
                                    "Valid Image Region is null or invalid. so, it made by input picture size.");
                            activeRect = new Rect(
                                    0, 0,
                                    pictureInfo.getSize().getWidth(),
                                    pictureInfo.getSize().getHeight());
                        }
                        CLog.i(SINGLE_BOKEH_PHOTO_TAG,
                                "MultiPictureCallback onPictureTaken: Picture Size=%s, Valid Image Region=%s",
                                pictureInfo.getSize(), activeRect);
                        // If ImageUtils.isInvalidRect rejects the region, the picture size is
                        // used. Otherwise the region size is used: for example, a 4000x3000
                        // picture with region (0,0,4000,2250) gives 4000x2250, which differs from
                        // the picture size and triggers the crop flag in state 0.
                        final Size activeSize = ImageUtils.isInvalidRect(activeRect) ? pictureInfo.getSize()
                                : new Size(activeRect.width(), activeRect.height());

                        // The float cast avoids integer division. For example, requestIndex 2 of
                        // requestListSize 4 gives 0.5 * 100 = 50, while int division would always
                        // give 0 until the last frame.
                        int progress = (int) (((float) requestIndex / requestListSize) * 100);
                        CallbackHelper.PictureCallbackHelper.onProcessingFrameCollected(SINGLE_BOKEH_PHOTO_TAG,
                                mPictureCallback, progress, mCamDevice);

                        // If picture processing is disabled, for example after release, an error
                        // request is still pushed through the processor so the sequence ends, and
                        // the app gets an error only when errorRequest yields a request.
                        if (!mPictureProcessLock.lockIfFlagEnabled()) {
                            CLog.e(SINGLE_BOKEH_PHOTO_TAG,
                                    "MultiPictureCallback onPictureTaken fail - pictureProcess is not enabled");
                            Optional.ofNullable(sequence.errorRequest(
                                    0,
                                    String.format(Locale.UK,
                                            "%s : maker was disconnected but getting image(format %d) from onPictureTaken",
                                            getMakerTag(), pictureInfo.getFormat())))
                                    .ifPresent(request -> {
                                        PictureProcessorManager.getInstance().process(request);
                                        CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                    });
                            return;
                        }

                        try {
                            // Only state 0 asks the encoder to keep the origin image, and only
                            // then is a crop requested, when the valid region is smaller than the
                            // picture. The int is boxed, so Objects.equals compares Integer
                            // values.
                            if (Objects.equals(mCaptureBokehState, 0)) {
                                sequence.set(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, true);
                                if (!Objects.equals(activeSize, pictureInfo.getSize())) {
                                    sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, true);
                                }
                            }

                            // The preview status is always recorded. Faces, color and preview size
                            // are added only when non-null, and landmarks only when both X and Y
                            // exist, so downstream readers must handle absent keys.
                            sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS, mCaptureBokehState);
                            Optional.ofNullable(mPreviewFaces)
                                    .ifPresent(previewFaces -> sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES, previewFaces));
                            Optional.ofNullable(mLandmarkX)
                                    .ifPresent(landmarkX -> Optional.ofNullable(mLandmarkY)
                                            .ifPresent(landmarkY -> {
                                                sequence.set(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X, landmarkX);
                                                sequence.set(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y, landmarkY);
                                            }));
                            Optional.ofNullable(mPreviewColor)
                                    .ifPresent(previewColor -> {
                                        sequence.set(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_COLOR, previewColor);
                                        sequence.set(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_COLOR_FORMAT, mPreviewColorFormat);
                                    });
                            Optional.ofNullable(mMainPreviewCbSize)
                                    .ifPresent(previewSize -> sequence.set(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE, previewSize));

                            // The sequence turns the frame and the accumulated metadata into the
                            // next resource request. A null result means the sequence cannot
                            // accept the frame.
                            ProcessRequest request = sequence.nextRequest(
                                    ProcessRequest.Usage.RESOURCE_IMAGE, pictureData, camCapability);
                            if (request != null) {
                                PictureProcessorManager.getInstance().process(request);
                            } else {
                                CLog.e(TAG, "MultiPictureCallback onPictureTaken - nextRequest is null");
                                // When the sequence is already in error, its error was reported
                                // before, so the app is not notified twice.
                                if (!sequence.isError()) {
                                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                }
                            }
                        } finally {
                            mPictureProcessLock.unlock();
                        }
                        break;
                    // JPEG frames are passed to the sequence as a draft image, without the bokeh
                    // metadata, under the same picture-lock rules as YUV.
                    case ImageFormat.JPEG:
                        if (!mPictureProcessLock.lockIfFlagEnabled()) {
                            CLog.e(SINGLE_BOKEH_PHOTO_TAG,
                                    "MultiPictureCallback onPictureTaken fail - pictureProcess is not enabled");
                            Optional.ofNullable(sequence.errorRequest(
                                    0,
                                    String.format(Locale.UK,
                                            "%s : maker was disconnected but getting image(format %d) from onPictureTaken",
                                            getMakerTag(), pictureInfo.getFormat())))
                                    .ifPresent(request -> {
                                        PictureProcessorManager.getInstance().process(request);
                                        CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                    });
                            return;
                        }

                        try {
                            PictureProcessorManager.getInstance().process(sequence.nextRequest(
                                    ProcessRequest.Usage.DRAFT_IMAGE, pictureData, camCapability));
                        } finally {
                            mPictureProcessLock.unlock();
                        }
                        break;
                    // Frames in any other format are logged and dropped, without an error callback
                    // or a sequence update.
                    default:
                        CLog.w(SINGLE_BOKEH_PHOTO_TAG, "unsupported format(" + pictureInfo.getFormat() + ").");
                        break;
                }
            }

            @Override
            public void onPictureDepth(ImageBuffer depthData, CamCapability camCapability) {
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(SINGLE_BOKEH_PHOTO_TAG,
                        "MultiPictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onError(CaptureFailure failure, int requestIndex, int requestListSize) {
                CLog.e(SINGLE_BOKEH_PHOTO_TAG,
                        "MultiPictureCallback onError - reason %d", failure.getReason());

                ProcessRequest.Sequence sequence;
                synchronized (mCurrentPictureProcessLock) {
                    if (failure.getSequenceId() != mCurrentPictureSequenceId) {
                        CLog.e(SINGLE_BOKEH_PHOTO_TAG,
                                "MultiPictureCallback onError - sequenceId is not equal with current sequence");
                        return;
                    }
                    sequence = mCurrentPictureProcessSequence;
                }

                // A missing sequence means no processing capture is active, so the failure cannot
                // be tied to one and is only logged.
                if (sequence == null) {
                    CLog.e(SINGLE_BOKEH_PHOTO_TAG, "MultiPictureCallback onError - sequence is null, ignore callback");
                    return;
                }

                Optional.ofNullable(sequence.errorRequest(
                        failure.getReason(),
                        String.format(Locale.UK,
                                "%s : getting onError sequenceId %d, frameNumber %d, requestIndex %d/%d, reason %d",
                                getMakerTag(), failure.getSequenceId(), failure.getFrameNumber(),
                                requestIndex, requestListSize, failure.getReason())))
                        .ifPresent(request -> {
                            PictureProcessorManager.getInstance().process(request);
                            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
                        });
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }
        };

        // Handles the single capture started by takePicture. It routes the YUV frame into the node
        // graph built in initializeMaker instead of a processing sequence.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

                // Without the picture lock the nodes may be released, so the frame is not touched
                // and the app gets an error.
                if (!mPictureProcessLock.lockIfFlagEnabled()) {
                    CLog.e(SINGLE_BOKEH_PHOTO_TAG,
                            "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    return;
                }

                try {
                    final ImageInfo imageInfo = pictureData.getImageInfo();

                    // Same valid-region fallback as in the multi-picture path. activeSize decides
                    // between the crop flag and the direct-to-encoder route below.
                    Rect activeRect = SemCaptureResult.get(imageInfo.getCaptureResult(), SemCaptureResult.SCALER_VALID_IMAGE_REGION);
                    if (activeRect == null) {
                        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken: Valid Image Region is null or invalid. so, it made by input picture size.");
                        activeRect = new Rect(
                                0,
                                0,
                                imageInfo.getSize().getWidth(),
                                imageInfo.getSize().getHeight());
                    }
                    CLog.i(SINGLE_BOKEH_PHOTO_TAG,
                            "PictureCallback onPictureTaken: Picture Size=%s, Valid Image Region=%s",
                            imageInfo.getSize(), activeRect);
                    final Size activeSize = ImageUtils.isInvalidRect(activeRect) ? imageInfo.getSize()
                            : new Size(activeRect.width(), activeRect.height());

                    if (imageInfo.getFormat() == ImageFormat.YUV_420_888) {
                        // Both encoders are configured from this frame's capability and image info
                        // before any node receives it, with the result encoder flagged true and
                        // the pre encoder false.
                        mResultJpegNode.setCompressConfiguration(new JpegNodeBase.CompressConfiguration(camCapability, imageInfo, true));
                        mPreJpegNode.setCompressConfiguration(new JpegNodeBase.CompressConfiguration(camCapability, imageInfo, false));
                        // State 0 takes the full route. The metadata bundle is filled and the
                        // frame goes to the pre-JPEG node, then to the bokeh node, the result
                        // encoder, mOutPortJpegCallback, the SEF node and finally
                        // mOutPortPictureCallback.
                        if (Objects.equals(mCaptureBokehState, 0)) {

                            if (!Objects.equals(activeSize, imageInfo.getSize())) {
                                extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, true);
                            }
                            extraBundle.put(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, true);
                            // Putting status 0 in the bundle is what later makes
                            // mOutPortJpegCallback send the encoded result to the SEF node instead
                            // of straight to the app.
                            extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS, mCaptureBokehState);
                            Optional.ofNullable(mPreviewFaces)
                                    .ifPresent(previewFaces -> extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_FACES, previewFaces));
                            Optional.ofNullable(mLandmarkX)
                                    .ifPresent(landmarkX -> Optional.ofNullable(mLandmarkY)
                                            .ifPresent(landmarkY -> {
                                                extraBundle.put(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X, landmarkX);
                                                extraBundle.put(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y, landmarkY);
                                            }));
                            Optional.ofNullable(mPreviewColor)
                                    .ifPresent(previewColor -> {
                                        extraBundle.put(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_COLOR, previewColor);
                                        extraBundle.put(ExtraBundle.SINGLE_BOKEH_DATA_PREVIEW_COLOR_FORMAT, mPreviewColorFormat);
                                    });
                            Optional.ofNullable(mMainPreviewCbSize)
                                    .ifPresent(previewSize -> extraBundle.put(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_SIZE, previewSize));
                            Node.set(mPreJpegNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                        } else {
                            // Other states skip the pre-JPEG encode. A frame whose valid size
                            // already equals mResultCaptureSize goes straight to the result
                            // encoder, and any other goes through the bokeh node, whose output
                            // feeds the same encoder.
                            if (Objects.equals(activeSize, mResultCaptureSize)) {
                                Node.set(mResultJpegNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                            } else {
                                Node.set(mSingleBokehNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                            }
                        }
                    } else {
                        // Non-YUV frames are only logged here, and the app receives no error
                        // callback for them.
                        CLog.e(SINGLE_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat"
                                + imageInfo.getFormat());
                    }
                } finally {
                    mPictureProcessLock.unlock();
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(SINGLE_BOKEH_PHOTO_TAG,
                        "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onError(CaptureFailure singleBokehFailure) {
                CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, singleBokehFailure.getReason(), mCamDevice);
            }
        };
    }

    /**
     * Freezes the preview metadata, then waits up to 3 seconds for the latest repeating result to
     * read the flip mode. It picks the result size, prepares the bokeh node and only then lets the
     * base class start the capture. On timeout the app gets an error and no capture is issued.
     */
    @Override
    public synchronized void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        mCaptureBokehState = mLatestPreviewBokehState;
        mPreviewFaces = mLatestPreviewFaces;
        mLandmarkX = mLatestLandmarkX;
        mLandmarkY = mLatestLandmarkY;
        mPreviewColor = mLatestPreviewColor;
        mPreviewColorFormat = mLatestPreviewColorFormat;

        CaptureResult result;
        try {
            result = mLatestRepeatingCaptureResult.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
            return;
        }

        int flipMode = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE)).orElse(0);
        // Any set bit in the low two bits turns on flip saving. For example, flip mode 2 gives
        // true, while 4 or a missing key (read as 0) gives false.
        mSingleBokehNode.setSaveAsFlipProperty((flipMode & 3) != 0);

        // The size follows the comp pic type: THIRD uses the third config, SECOND the second, and
        // anything else the first.
        mResultCaptureSize = PictureDataInfo.PicType.THIRD.equals(getPicType(PictureDataInfo.PicFormat.COMP)) ? mThirdCompPicCbImgSizeConfig.getSize() :
                PictureDataInfo.PicType.SECOND.equals(getPicType(PictureDataInfo.PicFormat.COMP)) ? mSecondCompPicCbImgSizeConfig.getSize() :
                        mFirstCompPicCbImgSizeConfig.getSize();

        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takeProcessingPicture: CaptureBokehState=%d, ResultPictureSize=%s",
                mCaptureBokehState, mResultCaptureSize);
        // The bokeh node learns the target size and frozen state before
        // super.takeProcessingPicture issues the requests whose frames it will handle.
        mSingleBokehNode.prepareTakePicture(mResultCaptureSize, mCaptureBokehState);

        super.takeProcessingPicture(dynamicShotInfo);
    }

    /**
     * Takes the same metadata snapshot and result size as the other take methods, but skips the
     * flip-mode query and prepareTakePicture before handing off to the base class.
     */
    @Override
    public synchronized void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo,
                                                       File resultFile) throws CamAccessException {
        mCaptureBokehState = mLatestPreviewBokehState;

        mResultCaptureSize = PictureDataInfo.PicType.THIRD.equals(getPicType(PictureDataInfo.PicFormat.COMP)) ? mThirdCompPicCbImgSizeConfig.getSize() :
                PictureDataInfo.PicType.SECOND.equals(getPicType(PictureDataInfo.PicFormat.COMP)) ? mSecondCompPicCbImgSizeConfig.getSize() :
                        mFirstCompPicCbImgSizeConfig.getSize();

        mPreviewFaces = mLatestPreviewFaces;
        mLandmarkX = mLatestLandmarkX;
        mLandmarkY = mLatestLandmarkY;
        mPreviewColor = mLatestPreviewColor;
        mPreviewColorFormat = mLatestPreviewColorFormat;

        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takePostProcessingPicture: CaptureBokehState=%d, ResultPictureSize=%s",
                mCaptureBokehState, mResultCaptureSize);

        super.takePostProcessingPicture(dynamicShotInfo, resultFile);
    }

    /**
     * The uncompressed stream uses the compressed size config, so the YUV frame and the JPEG share
     * one size. The raw stream's size is null when no raw config was set.
     */
    @Override
    protected SessionConfig.PicCbConfigCollector createFirstPicCbConfig() {
        return new SessionConfig.PicCbConfigCollector(new SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat,
                mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(),mFirstUnCompPicCbOption),
                new SessionConfig.ImageCbConfig(mFirstRawPicCbImageFormat,
                        mFirstRawPicCbImgSizeConfig != null ? mFirstRawPicCbImgSizeConfig.getSize() : null,
                        mFirstRawPicCbOption));
    }

    /**
     * Clears the raw config first, so a camera without the bokeh night feature ends with format 0
     * and a null size. With the feature, the config is chosen from the distinct super-night raw
     * stream configs.
     */
    @Override
    protected void prepareRawPicCbConfig(CamCapability camCapability,
                                         DeviceConfiguration sessionConfig) {
        mFirstRawPicCbImgSizeConfig = null;
        mFirstRawPicCbImageFormat = 0;

        if (camCapability.getSamsungFeatureBokehNightAvailable()) {
            setRawPicCbConfig(camCapability, StreamConfigUtils.getDistinctRawStreamConfigs(
                    camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs()));
        }
    }

    /**
     * Single-shot capture. The session must be CONNECTED, and the capture physical id comes from
     * the running physical id or the camera id. Integer.parseInt throws NumberFormatException if
     * that id is not numeric. After reading the flip mode, it builds the request options, freezes
     * the metadata, prepares the bokeh node and sends the request.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        mCapturePhysicalId = Integer.parseInt(Optional
                .ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        CaptureResult result;
        try {
            // The same 3-second wait as takeProcessingPicture; on timeout the app gets an error
            // and takePicture returns before building any request.
            result = mLatestRepeatingCaptureResult.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            CLog.e(SINGLE_BOKEH_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
            return;
        }

        int flipMode = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_FLIP_MODE)).orElse(0);
        mSingleBokehNode.setSaveAsFlipProperty((flipMode & 3) != 0);

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camSpec = mCamDevice.getCamCapability();
        // Dynamic-shot hint, extra info and physical id are sent only when the capability reports
        // dynamic-shot support, and device info only when that feature is also present. The extra
        // info also decides whether the request targets preview.
        if (camSpec.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());
            if (camSpec.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            final boolean supportRequestPreview = PublicMetadata.getDsExtraInfoNeedPreviewTarget(
                    dynamicShotInfo.getDsExtraInfo());
            builder.setPreview(supportRequestPreview);
        }
        // Requests the uncompressed picture of the active pic type, which is why
        // mCamDevicePictureCallback only processes YUV frames.
        builder.setPictureRequestOption(
                getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);


        // The snapshot is taken after the result wait, so it reflects the bokeh state just before
        // the request is sent.
        mCaptureBokehState = mLatestPreviewBokehState;

        mResultCaptureSize = PictureDataInfo.PicType.THIRD.equals(getPicType(PictureDataInfo.PicFormat.COMP)) ? mThirdCompPicCbImgSizeConfig.getSize() :
                PictureDataInfo.PicType.SECOND.equals(getPicType(PictureDataInfo.PicFormat.COMP)) ? mSecondCompPicCbImgSizeConfig.getSize() :
                        mFirstCompPicCbImgSizeConfig.getSize();

        mPreviewFaces = mLatestPreviewFaces;
        mLandmarkX = mLatestLandmarkX;
        mLandmarkY = mLatestLandmarkY;
        mPreviewColor = mLatestPreviewColor;
        mPreviewColorFormat = mLatestPreviewColorFormat;

        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "takePicture: CaptureBokehState=%d, ResultPictureSize=%s",
                mCaptureBokehState, mResultCaptureSize);
        mSingleBokehNode.prepareTakePicture(mResultCaptureSize, mCaptureBokehState);

        try {
            // A device failure is rethrown as InvalidOperationException with the original
            // exception as its cause.
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * Passes the AF regions and hardware faces of each preview result to the bokeh node, together
     * with the crop region and the active array they are expressed in. The node null checks cover
     * results that arrive before initializeMaker or after releaseMaker.
     */
    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camSpec) {
        // With sensor crop support, the active array is looked up for the result's sensor stream
        // type; otherwise a null stream type is passed.
        Rect sensorActiveArraySize = camSpec.getSensorInfoActiveArraySize(
                camSpec.getSamsungFeatureSensorCropAvailable() ?
                        SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE) : null);
        // The vendor crop region is preferred, and the standard CaptureResult crop region is used
        // when the vendor key is absent.
        Rect scalerCropRegion = Optional.ofNullable(SemCaptureResult.get(result, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(result, android.hardware.camera2.CaptureResult.SCALER_CROP_REGION));

        MeteringRectangle[] afRegion = SemCaptureResult.get(result, android.hardware.camera2.CaptureResult.CONTROL_AF_REGIONS);
        if (afRegion != null) {
            if(mSingleBokehNode != null)
                mSingleBokehNode.setAfRegion(afRegion, scalerCropRegion, sensorActiveArraySize);
        }

        Face[] faces = SemCaptureResult.get(result, android.hardware.camera2.CaptureResult.STATISTICS_FACES);
        if (faces != null) {
            if(mSingleBokehNode != null)
                mSingleBokehNode.setPreviewHwFaceInfo(faces, sensorActiveArraySize, scalerCropRegion);
        }
    }

    /**
     * Built once on first use by extending the base map. Each Callable reads the node's value when
     * it is called, so the bokeh and palm nodes must exist at that time.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Callable<Object>> getPrivateSettingExecutionMapToGet() {
        if (mPrivateSettingExecutionMapToGet == null) {
            mPrivateSettingExecutionMapToGet = super.getPrivateSettingExecutionMapToGet();

            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL, (Callable<Object>) ()
                    -> mSingleBokehNode.getEyeEnlargementLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL, (Callable<Object>) ()
                    -> mSingleBokehNode.getFaceColorLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, (Callable<Object>) ()
                    -> mSingleBokehNode.getBokehFaceRetouchLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE, (Callable<Object>) ()
                    -> mSingleBokehNode.getSelfieToneMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL, (Callable<Object>) ()
                    -> mSingleBokehNode.getSlimFaceLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.DEVICE_ORIENTATION, (Callable<Object>) ()
                    -> mSingleBokehNode.getDeviceOrientation());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, (Callable<Object>) ()
                    -> mDmcPalmNode.isActivated());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, (Callable<Object>) ()
                    -> mSingleBokehNode.getFaceDetectionEnable());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, (Callable<Object>) ()
                    -> mDmcPalmNode.getInterval());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.PALM_DETECTION_MODE, (Callable<Object>) ()
                    -> mDmcPalmNode.getMode());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SET_SENSOR_LANDSCAPE, (Callable<Object>) ()
                    -> mSingleBokehNode.getSensorCameraLandscape());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SINGLE_BOKEH_RELIGHT_LEVEL, (Callable<Object>) ()
                    -> mSingleBokehNode.getRelightLevel());
            mPrivateSettingExecutionMapToGet.put(MakerPrivateKey.SINGLE_BOKEH_SPECIAL_EFFECT_INFO, (Callable<Object>) ()
                    -> mSingleBokehNode.getSpecialEffectType());
        }
        return mPrivateSettingExecutionMapToGet;
    }

    /**
     * Built once on top of the base map. Each Consumer casts its argument, so a value of the wrong
     * type throws ClassCastException. PALM_DETECTION_MODE has no entry here and is applied only
     * through the repeating-key map.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, Consumer<Object>> getPrivateSettingExecutionMapToSet() {
        if (mPrivateSettingExecutionMapToSet == null) {
            mPrivateSettingExecutionMapToSet = super.getPrivateSettingExecutionMapToSet();

            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL, (Consumer<Object>) o
                    -> mSingleBokehNode.setEyeEnlargementLevel((Integer) o));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL, (Consumer<Object>) o
                    -> mSingleBokehNode.setFaceColorLevel((Integer) o));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL, (Consumer<Object>) o
                    -> mSingleBokehNode.setBokehFaceRetouchLevel((Integer) o));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE, (Consumer<Object>) o
                    -> mSingleBokehNode.setSelfieToneMode((Integer) o));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL, (Consumer<Object>) o
                    -> mSingleBokehNode.setSlimFaceLevel((Integer) o));
            // Orientation goes through setDeviceOrientation so that the bokeh and palm nodes
            // always receive the same value.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.DEVICE_ORIENTATION, (Consumer<Object>) o
                    -> setDeviceOrientation((Integer) o));
            // The boolean is turned into a palm mode: true selects MODE_ACTIVE and false MODE_OFF.
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_PALM_DETECTION, (Consumer<Object>) o
                    -> mDmcPalmNode.setMode(((Boolean) o) ? PalmNodeMeta.MODE_ACTIVE : PalmNodeMeta.MODE_OFF));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, (Consumer<Object>) o
                    -> mSingleBokehNode.setFaceDetectionEnable((Boolean) o));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.PALM_DETECTION_INTERVAL, (Consumer<Object>) o
                    -> mDmcPalmNode.setInterval((Long) o));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SET_SENSOR_LANDSCAPE, (Consumer<Object>) o
                    -> mSingleBokehNode.setSensorCameraLandscape((Boolean) o));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SINGLE_BOKEH_SPECIAL_EFFECT_INFO, (Consumer<Object>) o
                    -> mSingleBokehNode.setSpecialEffectInfo((Pair) o));
            mPrivateSettingExecutionMapToSet.put(MakerPrivateKey.SINGLE_BOKEH_RELIGHT_LEVEL, (Consumer<Object>) o
                    -> mSingleBokehNode.setRelightLevel((Integer) o));
        }
        return mPrivateSettingExecutionMapToSet;
    }

    /**
     * Built once on top of the base map. The two detection switches toggle their repeating keys,
     * and PALM_DETECTION_MODE first sets the palm node's mode, then passes setMode's return value
     * as the repeating-key argument.
     */
    @Override
    protected HashMap<MakerPrivateKey<?>, MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>> getApplyRepeatingKeyExecutionMap() {
        if (mApplyRepeatingKeyExecutionMap == null) {
            mApplyRepeatingKeyExecutionMap = super.getApplyRepeatingKeyExecutionMap();

            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_PALM_DETECTION, (MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>) value
                    -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.ENABLE_SW_FACE_DETECTION, (MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>) value
                    -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (Boolean) value));
            mApplyRepeatingKeyExecutionMap.put(MakerPrivateKey.PALM_DETECTION_MODE, (MakerBase.ApplyRepeatingKeyExecutor<Object, Integer>) value
                    -> applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, mDmcPalmNode.setMode((Integer) value)));
        }

        return mApplyRepeatingKeyExecutionMap;
    }

    /**
     * Keeps the bokeh and palm nodes on one orientation; both nodes must already exist.
     */
    private void setDeviceOrientation(int orientation) {
        mSingleBokehNode.setDeviceOrientation(orientation);
        mDmcPalmNode.setDeviceOrientation(orientation);
    }

    /**
     * Receives the result encoder's JPEG. Pictures tagged with preview status 0 continue to the
     * SEF node, and all others go straight to the app's picture callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mOutPortJpegCallback =
            (data, extraBundle) -> {
                CLog.v(SINGLE_BOKEH_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + data);

                if (Objects.equals(extraBundle.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS), 0)) {
                    Node.set(mSefNode.INPUTPORT_PICTURE, data, extraBundle);
                    return;
                }

                CallbackHelper.PictureCallbackHelper.onPictureTaken(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, data, extraBundle, mCamDevice);
            };

    /**
     * Receives the SEF node output and relabels it as a JPEG of mResultCaptureSize before
     * delivery. The label therefore depends on the size set by the most recent take method.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mOutPortPictureCallback =
            (data, extraBundle) -> {
                CLog.v(SINGLE_BOKEH_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + data);

                data.getImageInfo().setFormat(ImageFormat.JPEG);
                data.getImageInfo().setSize(mResultCaptureSize);

                CallbackHelper.PictureCallbackHelper.onPictureTaken(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, data, extraBundle, mCamDevice);
            };

    /**
     * The pre-JPEG encode is an intermediate step, so only its errors reach the app; its progress
     * and thumbnails are dropped.
     */
    private final JpegNodeBase.NodeCallback mPreJpegNodeCallback =
            new JpegNodeBase.NodeCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onError(int error) {
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }

                @Override
                public void onThumbnail(DirectBuffer thumbnail, int format, Size size) {

                }
            };

    /**
     * The result encoder is the only one whose progress and thumbnail reach the app.
     */
    private final JpegNodeBase.NodeCallback mResultJpegNodeCallback =
            new JpegNodeBase.NodeCallback() {
                // Integer division maps encoder progress 0..100 to 90..100. For example, 50 gives
                // 95, 100 gives 100, and anything from 0 to 9 gives 90.
                @Override
                public void onProgress(int progress) {
                    // the final encode covers the last 10% of the overall progress
                    CallbackHelper.PictureCallbackHelper.onProgress(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 90 + (progress / 10), mCamDevice);
                }

                @Override
                public void onError(int error) {
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }

                // Wraps the thumbnail buffer with a timestamp of 0, no capture result, and stride
                // info equal to the thumbnail's width and height.
                @Override
                public void onThumbnail(DirectBuffer directBuffer, int format, Size size) {
                    CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(SINGLE_BOKEH_PHOTO_TAG, mThumbnailCallback,
                            ImageBuffer.wrap(
                                    directBuffer,
                                    new ImageInfo(
                                            size,
                                            format,
                                            0L,
                                            null,
                                            new ImageInfo.StrideInfo(
                                                    size, size.getWidth(), size.getHeight()))
                            ), mCamDevice);
                }
            };

    /**
     * Forwards palm rectangles only while a device is attached and a palm callback is registered.
     * The device field is read once into a local so the check and the call use the same value.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long elapsedRealtimeNS, Rect rect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getPalmDetectionEventCallback())
                        .ifPresent(callback -> callback.onPalmDetection(elapsedRealtimeNS, rect, camDevice));
            }
        }
    };

    /**
     * Any SEF failure becomes a generic picture error with reason 0.
     */
    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    /**
     * Receives the bokeh node's events. It updates the mLatest* fields that the take methods
     * freeze and forwards the relevant events to the app callbacks.
     */
    private final SingleBokehNodeBase.NodeCallback mSingleBokehNodeCallback = new SingleBokehNodeBase.NodeCallback() {
        @Override
        public void onError(int errorType) {
            // Unknown and capture errors fail the picture. A no-face error is only reported
            // through the single-bokeh event callback, and any other error type is ignored.
            switch (errorType) {
                case SingleBokehNodeMeta.ERROR_UNKNOWN:
                case SingleBokehNodeMeta.ERROR_CAPTURE:
                    CallbackHelper.PictureCallbackHelper.onError(SINGLE_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    break;
                case SingleBokehNodeMeta.ERROR_NO_FACE:
                    MakerInterface.SingleBokehEventCallback callback = mMakerCallbackManager.getSingleBokehEventCallback();
                    CamDevice camDevice = mCamDevice;
                    if (callback != null && camDevice != null)
                        callback.onError(errorType, camDevice);
                    break;
            }
        }

        @Override
        public void onSingleBokehInfoChanged(int infoChange, Rect[] rect) {
            Optional.ofNullable(mMakerCallbackManager.getSingleBokehEventCallback())
                    .ifPresent(callback -> {
                        CamDevice camDevice = mCamDevice;
                        if (camDevice != null && (!Objects.equals(mLatestPreviewBokehState, infoChange)
                                || !Arrays.equals(mLatestFocusedRects, rect))) {
                            callback.onSingleBokehInfoChanged(infoChange, rect, camDevice);
                            if (!Objects.equals(mLatestPreviewBokehState, infoChange)) {
                                CLog.i(SINGLE_BOKEH_PHOTO_TAG, "onSingleBokehInfoChanged %d, camDevice %s",
                                        infoChange, camDevice);
                            }
                        }
                    });
            // These fields are stored after the comparison above, so each report is compared with
            // the previous one rather than with itself.
            mLatestFocusedRects = rect;
            mLatestPreviewBokehState = infoChange;

        }

        // Only stores the arrays; they are attached to a picture when a take method copies them
        // into mLandmarkX and mLandmarkY.
        @Override
        public void onPreviewLandmark(int[][] landmarkX, int[][] landmarkY) {
            mLatestLandmarkX = landmarkX;
            mLatestLandmarkY = landmarkY;
        }

        // Only stores the buffer and format; the next take method freezes them.
        @Override
        public void onPreviewColor(byte[] previewColor, int previewColorFormat) {
            mLatestPreviewColor = previewColor;
            mLatestPreviewColorFormat = previewColorFormat;
        }

        // Stores the faces for the next capture snapshot, and also forwards them to the software
        // face-detection callback when a device is attached.
        @Override
        public void onSwFaceDetection(Face[] faces) {
            mLatestPreviewFaces = faces;
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mMakerCallbackManager.getSwFaceDetectionEventCallback())
                        .ifPresent(callback -> callback.onSwFaceDetection(faces, camDevice));
            }
        }

        // SEF data from the bokeh node is not used by this maker.
        @Override
        public void onSefData(List<byte[]> sefData) {
        }

    };

    /**
     * Adds the single-bokeh mode bit to the base class's dynamic-shot extra info with a bitwise
     * OR, so the base bits are kept.
     */
    @Override
    protected int getDsExtraInfo(CaptureResult result) {
        return super.getDsExtraInfo(result) | PublicMetadata.CONTROL_DS_EXTRA_INFO_MODE_SINGLE_BOKEH;
    }

    /**
     * Holds the preview lock for the whole setup and the picture lock while building the picture
     * graph, so neither callback can run against half-built nodes. After the base initialization,
     * it creates the temp file, the bokeh node, both encoders and the SEF node, then wires them.
     * It finishes with the preview chain and the background palm chain.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                // The temp file is created under the app files directory and wrapped with a null
                // second argument.
                mTempSef = ImageFile.wrap(
                        FileUtils.createFile(new File(mContext.getFilesDir(), "single_bokeh_temp.jpg")),
                        null);

                // The bokeh node is sized from the preview callback size and the preview depth
                // size, and it receives the camera capability.
                mSingleBokehNode = NodeFactory.create(SingleBokehNodeBase.class,
                        new SingleBokehNodeBase.SingleBokehInitParam(
                                mMainPreviewCbSize, mPreviewDepthCbImageSize, 2, camCapability),
                        mSingleBokehNodeCallback);
                try {
                    mSingleBokehNode.initialize(true, true);
                }catch (IllegalStateException e) {
                    // initialization failure of the bokeh node is ignored
                }

                mPreJpegNode = NodeFactory.create(JpegNodeBase.class,
                        mPreJpegNodeCallback);
                mPreJpegNode.initialize(true, true);

                mResultJpegNode = NodeFactory.create(JpegNodeBase.class,
                        mResultJpegNodeCallback);
                mResultJpegNode.initialize(true, true);

                mSefNode = new SefNode(mSefNodeCallback);
                mSefNode.initialize(true);

                // Wires the picture graph: the pre encoder feeds the bokeh node, which feeds the
                // result encoder. The result encoder and SEF outputs end in the two callbacks
                // defined above.
                Node.connectPort(mPreJpegNode.OUTPUTPORT_PICTURE, mSingleBokehNode.INPUTPORT_PICTURE);
                Node.connectPort(mSingleBokehNode.OUTPUTPORT_PICTURE, mResultJpegNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mResultJpegNode.OUTPUTPORT_PICTURE, mOutPortJpegCallback);
                Node.setOutputPortDataCallback(mSefNode.OUTPUTPORT_PICTURE, mOutPortPictureCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // The preview chain holds only the bokeh node, so mPreviewNodeChain.process returns
            // the bokeh node's preview output.
            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
            });
            mPreviewNodeChain.addNode(mSingleBokehNode, SingleBokehNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // Turns on the live-beauty repeating key and preview frame production, so the preview
            // callback's producePreviewFrame call publishes the processed frames.
            mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true);
            enableProducePreviewFrame(true);

            // The palm node is built from the preview size, lens facing and sensor orientation, so
            // it must be rebuilt if the preview size changes.
            mDmcPalmNode = new DmcPalmNode(
                    mMainPreviewCbSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mPalmNodeCallback);

            NodeChain<ImageBuffer, Void> bgNodeChain = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(
                            2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });

            bgNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor receives each raw preview frame from the preview callback and runs the
            // palm chain on it.
            mSingleBokehBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(bgNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Runs the base release first, then frees the picture nodes under both locks so no callback is
     * using them. It then releases the preview and background chains and resets the bokeh
     * tracking. The palm node is only dropped here, not released.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(SINGLE_BOKEH_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mPreJpegNode != null) {
                    mPreJpegNode.release();
                    mPreJpegNode = null;
                }
                if (mResultJpegNode != null) {
                    mResultJpegNode.release();
                    mResultJpegNode = null;
                }
                if (mSefNode != null) {
                    mSefNode.release();
                    mSefNode = null;
                }
                if (mSingleBokehNode != null) {
                    mSingleBokehNode.release();
                    mSingleBokehNode = null;
                }
                // The field is cleared only when the delete succeeds, so a failed delete leaves
                // the ImageFile referenced.
                if (mTempSef != null && mTempSef.delete()) {
                    mTempSef = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mSingleBokehBgNodeChainExecutor != null) {
                mSingleBokehBgNodeChainExecutor.release();
                mSingleBokehBgNodeChainExecutor = null;
            }
            mDmcPalmNode = null;
            // Resetting the rects and the state to -1 makes the first bokeh report after the next
            // initializeMaker count as a change and reach the app.
            mLatestFocusedRects = null;
            mLatestPreviewBokehState = -1;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    /**
     * The tag is also used in error-request messages built from getMakerTag.
     */
    @Override
    protected CLog.Tag getMakerTag() {
        return SINGLE_BOKEH_PHOTO_TAG;
    }

    /**
     * Identifies this maker as the single-bokeh maker through the MAKER_INDEX_SINGLE_BOKEH
     * constant.
     */
    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SINGLE_BOKEH;
    }
}
