/*
 * Declares what a camera client can do with one connected CamDevice. It can connect and disconnect
 * the device, set and read public CaptureRequest values and private MakerPrivateKey values, and
 * apply settings. It can also run repeating preview, record and burst requests, start still, raw,
 * stitching and post-processed captures, and register listeners. Each listener setter takes a
 * nested callback interface plus a Handler, and each callback method is handed the CamDevice the
 * event concerns. Every method with a default body throws UnsupportedOperationException, so only
 * implementations that override it offer that feature, while the abstract methods form the part
 * every implementation must provide. Two static helpers start and stop the picture post-processing
 * service through the PictureProcessorManager singleton, and the nested classes are plain holders
 * for values passed to the callbacks.
 */
package com.samsung.android.camera.core2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.HandGestureInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.StringUtils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Constants declared in this interface are implicitly public static final, and nested interfaces
 * and classes are implicitly public static, so callers reach them as MakerInterface.Name without
 * any instance.
 */
public interface MakerInterface {

    /**
     * Static, so it can be called before any implementation exists; it works on the object
     * returned by PictureProcessorManager.getInstance(), which means its effect lives outside any
     * one maker and is undone by unbindMakerService rather than by disconnectCamDevice.
     */
    static void bindMakerService(Context context) {
        // The context goes through ConditionChecker with the label "context" ahead of the manager
        // call, so a rejected context stops the method before initializePPP runs.
        ConditionChecker.checkNotNull(context, "context");
        PictureProcessorManager.getInstance().initializePPP(context);
    }

    /**
     * Takes no argument and calls deinitializePPP on the same getInstance() object, so it does not
     * depend on which context was passed to bindMakerService.
     */
    static void unbindMakerService() {
        PictureProcessorManager.getInstance().deinitializePPP();
    }

    /**
     * The StateCallback given here is the receiver for the connected, connect-failed, ready and
     * disconnected notifications, each of which carries this maker and the device. The Handler
     * follows the callback in the same order used by every listener setter in this interface.
     * CamAccessException is a checked exception, so callers must catch or declare it.
     */
    void connectCamDevice(CamDevice camDevice, DeviceConfiguration configuration, StateCallback stateCallback, Handler handler) throws CamAccessException;

    /**
     * Declares no checked exception, unlike connectCamDevice, so callers need no try block around
     * a disconnect.
     */
    void disconnectCamDevice();

    /**
     * Returns the framework CaptureResult type, so values are read with CaptureResult.Key lookups;
     * nothing in this declaration promises a non-null result, so a caller asking before any
     * repeating result exists must handle that case itself.
     */
    CaptureResult getLatestRepeatingCaptureResult();

    void dumpLatestRepeatingCaptureResult();

    <T> void setTrigger(CaptureRequest.Key<T> captureRequestKey, T triggerValue) throws CamAccessException;

    /**
     * Unlike the generic setTrigger, the value is a bare int, so the compiler cannot tie it to a
     * particular CaptureRequest key or check its range.
     */
    void setAfTrigger(int afTrigger) throws CamAccessException;

    /**
     * The default body throws UnsupportedOperationException, which is unchecked, so a variant that
     * does not override this fails at run time rather than at compile time, and a catch of the
     * declared CamAccessException will not intercept it; every default method in this interface
     * follows the same rule.
     */
    default void setAfAndAePreCaptureTrigger(int afTrigger, int aePreCaptureTrigger) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setAfAndAePreCaptureTrigger");
    }

    /**
     * Same single-int shape as setAfTrigger, but AF triggering is abstract while this has a
     * throwing default, so only the AF form is guaranteed on every implementation.
     */
    default void setAePreCaptureTrigger(int aePreCaptureTrigger) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setAePreCaptureTrigger");
    }

    <T> void setPublicSetting(CaptureRequest.Key<T> captureRequestKey, T value);

    <T> T getPublicSetting(CaptureRequest.Key<T> captureRequestKey);

    <T> void setPrivateSetting(MakerPrivateKey<T> privateKey, T value);

    <T> T getPrivateSetting(MakerPrivateKey<T> privateKey);

    /**
     * Pairs with getMainPreviewSurface below; this declaration says nothing about replacing an
     * earlier surface, so that behavior belongs to each implementation.
     */
    void addMainPreviewSurface(Surface surface) throws CamAccessException;

    Surface getMainPreviewSurface();

    /**
     * The int space this returns has two named values declared further down, MAKER_TYPE_PHOTO as 1
     * and MAKER_TYPE_VIDEO as 2.
     */
    int getMakerType();

    int getNumberOfPostProcessorSequenceStacked();

    /**
     * Returns an int and declares CamAccessException; applyUnabortableSettings below has the
     * identical signature, so the two differ only in what the implementation does.
     */
    int applySettings() throws CamAccessException;

    int applyUnabortableSettings() throws CamAccessException;

    /**
     * Returns an int and declares no checked exception; getAvailableMakerPrivateCommands lists the
     * MakerPrivateCommand values an implementation exposes.
     */
    int setPrivateCommand(MakerPrivateCommand privateCommand);

    /**
     * Optional like the other throwing defaults, yet it returns an int and declares
     * CamAccessException, so an override may both report a status and fail with the checked
     * exception; the sub-preview setter below has the same shape.
     */
    default int setMainPreviewCallback(PreviewCallback previewCallback, Handler handler) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setMainPreviewCallback");
    }

    default int setSubPreviewCallback(PreviewCallback previewCallback, Handler handler) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSubPreviewCallback");
    }

    /**
     * stopRepeating is void while restartPreviewRepeating and startPreviewRepeating return an int;
     * all three are abstract and declare CamAccessException.
     */
    void stopRepeating() throws CamAccessException;

    int restartPreviewRepeating() throws CamAccessException;

    int startPreviewRepeating() throws CamAccessException;

    /**
     * PictureCallback carries shutter, progress, image, post-processing and error events; this
     * setter is optional, so an implementation without still capture can leave it throwing.
     */
    default void setPictureCallback(PictureCallback pictureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPictureCallback");
    }

    /**
     * Abstract, so every implementation must accept a DynamicShotInfoCallback even though
     * takePicture(DynamicShotInfo) and the burst starters that take a DynamicShotInfo are all
     * optional.
     */
    void setDynamicShotInfoCallback(DynamicShotInfoCallback dynamicShotInfoCallback, Handler handler);

    default void setThumbnailCallback(ThumbnailCallback thumbnailCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setThumbnailCallback");
    }

    default void setBurstPictureCallback(BurstPictureCallback burstPictureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBurstPictureCallback");
    }

    default void setRawPictureCallback(RawPictureCallback rawPictureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setRawPictureCallback");
    }

    default void setSTPictureCallback(STPictureCallback stPictureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSTPictureCallback");
    }

    default void setPostProcessorStatusCallback(PostProcessorStatusCallback postProcessorStatusCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPostProcessorStatusCallback");
    }

    /**
     * Abstract, matching the abstract takePreviewSnapShot, so preview snapshots belong to every
     * implementation's contract unlike the other picture listeners.
     */
    void setPreviewSnapShotCallback(PreviewSnapShotCallback previewSnapShotCallback, Handler handler);

    default void setFaceLandmarkEventCallback(FaceLandmarkEventCallback faceLandmarkEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFaceLandmarkEventCallback");
    }

    default void setFaceAlignmentEventCallback(FaceAlignmentEventCallback faceAlignmentEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFaceAlignmentEventCallback");
    }

    default void setFaceRecognitionEventCallback(FaceRecognitionEventCallback faceRecognitionEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFaceRecognitionEventCallback");
    }

    default void setHumanTrackingEventCallback(HumanTrackingEventCallback humanTrackingEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setHumanTrackingEventCallback");
    }

    /**
     * Event-finder results and preview request state are abstract listeners, so every
     * implementation must accept them.
     */
    void setEventFinderResultCallback(EventFinderResultCallback eventFinderResultCallback, Handler handler);

    /**
     * PreviewStateCallback is required here, while the similar RecordStateCallback setter further
     * down is optional.
     */
    void setPreviewStateCallback(PreviewStateCallback previewStateCallback, Handler handler);

    default void setFoodEventCallback(FoodEventCallback foodEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFoodEventCallback");
    }

    default void setDofMultiInfoCallback(DofMultiInfoCallback dofMultiInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setDofMultiInfoCallback");
    }

    default void setStillCaptureProgressCallback(StillCaptureProgressCallback stillCaptureProgressCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setStillCaptureProgressCallback");
    }

    default void setHandGestureDetectionInfoCallback(HandGestureDetectionInfoCallback handGestureDetectionInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setHandGestureDetectionInfoCallback");
    }

    default void setPalmDetectionEventCallback(PalmDetectionEventCallback palmDetectionEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPalmDetectionEventCallback");
    }

    default void setBeautyEventCallback(BeautyEventCallback beautyEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBeautyEventCallback");
    }

    default void setFacialAttributeEventCallback(FacialAttributeEventCallback facialAttributeEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setFacialAttributeEventCallback");
    }

    default void setSmartScanEventCallback(SmartScanEventCallback smartScanEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSmartScanEventCallback");
    }

    /**
     * Scene detection is split: this info setter is abstract while the event setter below has a
     * throwing default, so only the info stream is guaranteed.
     */
    void setSceneDetectionInfoCallback(SceneDetectionInfoCallback sceneDetectionInfoCallback, Handler handler);

    default void setSceneDetectionEventCallback(SceneDetectionEventCallback sceneDetectionEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSceneDetectionEventCallback");
    }

    /**
     * Abstract, whereas setSwFaceDetectionEventCallback further down is optional; the two deliver
     * faces through different callback types.
     */
    void setFaceDetectionInfoCallback(FaceDetectionInfoCallback faceDetectionInfoCallback, Handler handler);

    /**
     * Debug info arrives as a raw byte array through CameraRunningDebugInfoCallback; the setter is
     * abstract.
     */
    void setCameraRunningDebugInfoCallback(CameraRunningDebugInfoCallback cameraRunningDebugInfoCallback, Handler handler);

    default void setSlowMotionEventDetectionEventCallback(SlowMotionEventDetectionEventCallback slowMotionEventDetectionEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSlowMotionEventDetectionEventCallback");
    }

    default void setIntelligentGuideEventCallback(IntelligentGuideEventCallback intelligentGuideEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setIntelligentGuideEventCallback");
    }

    /**
     * Lens dirt, AF, AE and brightness listeners are all abstract, so any implementation must
     * accept them.
     */
    void setLensDirtyDetectCallback(LensDirtyDetectCallback lensDirtyDetectCallback, Handler handler);

    /**
     * AfInfoCallback delivers an AfInfo holder, a mutable object with setters and reset, alongside
     * a timestamp.
     */
    void setAfInfoCallback(AfInfoCallback afInfoCallback, Handler handler);

    void setAeInfoCallback(AeInfoCallback aeInfoCallback, Handler handler);

    void setBrightnessValueCallback(BrightnessValueCallback brightnessValueCallback, Handler handler);

    /**
     * Super slow motion info is optional, unlike the adaptive lens, live HDR and exposure time
     * listeners around it.
     */
    default void setSuperSlowMotionInfoCallback(SuperSlowMotionInfoCallback superSlowMotionInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSuperSlowMotionInfoCallback");
    }

    void setAdaptiveLensModeInfoCallback(AdaptiveLensModeInfoCallback adaptiveLensModeInfoCallback, Handler handler);

    void setLiveHdrStateCallback(LiveHdrStateCallback liveHdrStateCallback, Handler handler);

    default void setStarEffectEventCallback(StarEffectEventCallback starEffectEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setStarEffectEventCallback");
    }

    void setExposureTimeCallback(ExposureTimeCallback exposureTimeCallback, Handler handler);

    default void setPanoramaEventCallback(PanoramaEventCallback panoramaEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setPanoramaEventCallback");
    }

    /**
     * Deprecated together with OutFocusEventCallback, so any call draws a compiler deprecation
     * warning; an implementation that does not override it still throws.
     */
    @Deprecated
    default void setOutFocusEventCallback(OutFocusEventCallback outFocusEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setOutFocusEventCallback");
    }

    default void setSwFaceDetectionEventCallback(SwFaceDetectionEventCallback swFaceDetectionEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSwFaceDetectionEventCallback");
    }

    default void setQRCodeDetectionEventCallback(QRCodeDetectionEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setQRCodeDetectionEventCallback");
    }

    default void setSingleBokehEventCallback(SingleBokehEventCallback callback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSingleBokehEventCallback");
    }

    /**
     * Sensor sensitivity and touch AE state listeners are abstract; each callback delivers a boxed
     * Integer with a timestamp.
     */
    void setSensorSensitivityCallback(SensorSensitivityCallback sensorSensitivityCallback, Handler handler);

    void setTouchAeStateCallback(TouchAeStateCallback touchAeStateCallback, Handler handler);

    default void setCompositionGuideEventCallback(CompositionGuideEventCallback compositionGuideEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setCompositionGuideEventCallback");
    }

    void setLensInfoCallback(LensInfoCallback lensInfoCallback, Handler handler);

    void setLensSuggestionCallback(LensSuggestionCallback lensSuggestionCallback, Handler handler);

    default void setEvCompensationValueCallback(EvCompensationValueCallback evCompensationValueCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setEvCompensationValueCallback");
    }

    /**
     * Object tracking, zoom lock, light condition and depth listeners are abstract, while the
     * neighbouring multi-view and color temperature setters are optional.
     */
    void setObjectTrackingInfoCallback(ObjectTrackingInfoCallback objectTrackingInfoCallback, Handler handler);

    void setZoomLockStateCallback(ZoomLockStateCallback zoomLockStateCallback, Handler handler);

    void setLightConditionCallback(LightConditionCallback lightConditionCallback, Handler handler);

    void setDepthInfoCallback(DepthInfoCallback depthInfoCallback, Handler handler);

    default void setMultiViewInfoCallback(MultiViewInfoCallback multiViewInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setMultiViewInfoCallback");
    }

    default void setColorTemperatureCallback(ColorTemperatureCallback colorTemperatureCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setColorTemperatureCallback");
    }

    default void setBurstShotFpsCallback(BurstShotFpsCallback burstShotFpsCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBurstShotFpsCallback");
    }

    /**
     * Abstract, though the burst fps listener just above is optional.
     */
    void setDynamicShotCaptureDurationCallback(DynamicShotCaptureDurationCallback dynamicShotCaptureDurationCallback, Handler handler);

    default void setAgifEventCallback(AgifEventCallback agifEventCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setAgifEventCallback");
    }

    default void setBokehInfoCallback(BokehInfoCallback bokehInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setBokehInfoCallback");
    }

    default void setRecordingMotionSpeedModeInfoCallback(RecordingMotionSpeedModeInfoCallback recordingMotionSpeedModeInfoCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setRecordingMotionSpeedModeInfoCallback ");
    }

    /**
     * Optional, while the matching PreviewStateCallback setter is abstract, so request-state
     * reporting for recording is not guaranteed.
     */
    default void setRecordStateCallback(RecordStateCallback recordStateCallback, Handler handler) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support setRecordStateCallback");
    }

    /**
     * Three parallel optional getters return the first, second and third PicCbImgSizeConfig; each
     * throws when not overridden.
     */
    default PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getFirstPicCbImgSizeConfig");
    }

    default PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getSecondPicCbImgSizeConfig");
    }

    default PicCbImgSizeConfig getThirdPicCbImgSizeConfig() {
        throw new UnsupportedOperationException("MakerInterface variants cannot support getThirdPicCbImgSizeConfig");
    }

    /**
     * Recording is optional here, whereas startPreviewRepeating is abstract, so a photo-only
     * implementation can leave this throwing.
     */
    default int startRecordRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startRecordRepeating");
    }

    /**
     * Each burst starter takes a DynamicShotInfo and fps values and returns an int, and each has
     * its own argument-free stop method below.
     */
    default int startBurstPictureRepeating(DynamicShotInfo dsInfo, int burstFps) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startBurstPictureRepeating");
    }

    /**
     * Overloaded on File and Uri for the second argument, so a call passing a literal null there
     * does not compile without a cast, because both overloads would match.
     */
    default int startAgifBurstPictureRepeating(DynamicShotInfo dsInfo, File tempFile, int burstFps) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startAgifBurstPictureRepeating");
    }

    default int startAgifBurstPictureRepeating(DynamicShotInfo dsInfo, Uri uri, int burstFps) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startAgifBurstPictureRepeating");
    }

    default int startBurstPicRecordRepeating(DynamicShotInfo dsInfo, int dsFps, int captureFps) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support startBurstPicRecordRepeating");
    }

    default int stopBurstPictureRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopBurstPictureRepeating");
    }

    default int stopAgifBurstPictureRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopAgifBurstPictureRepeating");
    }

    default int stopBurstPicRecordRepeating() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopBurstPicRecordRepeating");
    }

    /**
     * Overloaded on DynamicShotInfo and File; takePicture(null) is ambiguous at compile time and
     * needs a cast to pick one.
     */
    default void takePicture(DynamicShotInfo dsInfo) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePicture");
    }

    default void takePicture(File file) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePicture with resultFile");
    }

    default void takeProcessingPicture(DynamicShotInfo dsInfo) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeProcessingPicture");
    }

    /**
     * Needs both a DynamicShotInfo and an output File and returns nothing, so its results can only
     * reach the caller through a registered listener.
     */
    default void takePostProcessingPicture(DynamicShotInfo dsInfo, File file) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePostProcessingPicture");
    }

    /**
     * File and Uri overloads again make a bare null argument ambiguous; both return an int.
     */
    default int takeStitchingPicture(File file) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeStitchingPicture with resultFile");
    }

    default int takeStitchingPicture(Uri uri) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeStitchingPicture with resultFile");
    }

    /**
     * Takes the output File plus two plain ints, extraInfo and captureMode; the declaration places
     * no bounds on either.
     */
    default void takeSTPicture(DynamicShotInfo dsInfo, File result, int extraInfo, int captureMode) throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeSTPicture");
    }

    default void takeRawPicture() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeRawPicture");
    }

    /**
     * Abstract and without a checked exception, unlike the other capture calls, so it cannot
     * report access failure through CamAccessException.
     */
    void takePreviewSnapShot();

    /**
     * cancelTakePicture and stopTakePicture are separate optional operations, each declaring
     * CamAccessException.
     */
    default void cancelTakePicture() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support cancelTakePicture");
    }

    default void stopTakePicture() throws CamAccessException {
        throw new UnsupportedOperationException("MakerInterface variants cannot support stopTakePicture");
    }

    /**
     * Lists the private commands an implementation handles, for use with setPrivateCommand.
     */
    List<MakerPrivateCommand> getAvailableMakerPrivateCommands();

    /**
     * The wildcard element type lets one list hold keys of different value types, since each
     * MakerPrivateKey carries its own T.
     */
    List<MakerPrivateKey<?>> getAvailableMakerPrivateKeys();

    /**
     * Every method receives both the maker and the device, so one StateCallback instance can serve
     * several connectCamDevice calls and still tell them apart.
     */
    interface StateCallback {
        void onCamDeviceConnected(MakerInterface makerInterface, CamDevice camDevice);

        void onCamDeviceConnectFailed(MakerInterface makerInterface, CamDevice camDevice);

        void onCamDeviceReady(MakerInterface makerInterface, CamDevice camDevice);

        void onCamDeviceDisconnected(MakerInterface makerInterface, CamDevice camDevice);
    }

    /**
     * SOURCE retention means the compiler discards this annotation, so it has no run-time effect;
     * its empty body lists no values, so it only marks ints meant to hold a maker type.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MakerType {
    }

    /**
     * PHOTO is 1 and VIDEO is 2; neither is 0, so an uninitialized int field does not match
     * either.
     */
    int MAKER_TYPE_PHOTO = 1;
    int MAKER_TYPE_VIDEO = 2;

    /**
     * Frame bytes come as a ByteBuffer together with a DataInfo describing size, timestamp and
     * format.
     */
    interface PreviewCallback {
        void onPreviewFrame(ByteBuffer byteBuffer, DataInfo dataInfo, CamDevice camDevice);

        /**
         * All three fields are final and there are no setters, so the references are fixed after
         * construction, although the Size object itself is shared.
         */
        class DataInfo {
            private final Size mSize;
            /**
             * A boxed Long, so a null timestamp can be stored; serialize unboxes it and then
             * throws NullPointerException.
             */
            private final Long mTimeStamp;
            private final int mFormat;

            /**
             * format is an Integer unboxed into the int field, so passing null throws
             * NullPointerException inside this constructor.
             */
            public DataInfo(Size size, Long timeStamp, Integer format) {
                this.mSize = size;
                this.mTimeStamp = timeStamp;
                this.mFormat = format;
            }

            public Size getSize() {
                return mSize;
            }

            public Long getTimeStamp() {
                return mTimeStamp;
            }

            /** Packs timestamp, format, width and height into 20 little-endian bytes. */
            public byte[] serialize() {
                // Offsets are 0-7 timestamp, 8-11 format, 12-15 width and 16-19 height, which is
                // exactly 8+4+4+4 = 20 bytes; little-endian puts the low byte first, so a width of
                // 1920 (0x780) is stored as 0x80, 0x07, 0x00, 0x00 at offsets 12 to 15.
                ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
                // The indexed put leaves the position untouched; mTimeStamp is unboxed here, so
                // this is the line that fails on a null timestamp.
                byteBuffer.putLong(0, mTimeStamp);
                byteBuffer.putInt(8, mFormat);
                // mSize must be non-null, otherwise getWidth throws NullPointerException before
                // any further bytes are written.
                byteBuffer.putInt(12, mSize.getWidth());
                byteBuffer.putInt(16, mSize.getHeight());
                byteBuffer.rewind();
                // array() returns the whole backing array that allocate created, independent of
                // position, so all 20 bytes are returned.
                return byteBuffer.array();
            }
        }
    }

    /**
     * Reports the outcome of individual preview requests by their int request id: applied, error
     * or removed.
     */
    interface PreviewStateCallback {
        void onPreviewRequestApplied(int requestId, CamDevice camDevice);

        void onPreviewRequestError(int requestId, CamDevice camDevice);

        void onPreviewRequestRemoved(int requestId, CamDevice camDevice);
    }

    interface PictureCallback {
        /**
         * Marker with SOURCE retention used on the onError parameter; it adds no run-time check on
         * the int.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface ErrorReason {
        }

        /**
         * The two named reasons for onError are 0 and 1; nothing here rejects other ints.
         */
        int ERROR_REASON_ERROR = 0;
        int ERROR_REASON_FLUSHED = 1;

        void onProgress(int progress, CamDevice camDevice);

        void onShutter(Long timestamp, CamDevice camDevice);

        void onPictureTaken(ByteBuffer pictureBuffer, PictureDataInfo dataInfo, CamDevice camDevice);

        void onProcessingFrameCollected(int frameCount, CamDevice camDevice);

        void onProcessingPictureTaken(ByteBuffer pictureBuffer, PictureDataInfo dataInfo, CamDevice camDevice);

        /**
         * The only PictureCallback method that receives both a Uri and a File for its result.
         */
        void onDraftPostProcessingPictureTaken(Uri resultUri, File resultFile, CamDevice camDevice);

        void onPostProcessingPictureTaken(File resultFile, CamDevice camDevice);

        void onPostProcessingFrameCollectionCompleted(CamDevice camDevice);

        void onPostProcessingFrameCollectionStopped(CamDevice camDevice);

        void onPostProcessingError(CamDevice camDevice);

        void onError(@ErrorReason int errorReason, CamDevice camDevice);
    }

    interface DynamicShotInfoCallback {
        /**
         * Named value 0 for a dynamic shot mode; it is the only mode constant declared here.
         */
        int DYNAMIC_SHOT_MODE_SINGLE = 0;

        void onDynamicShotInfoChanged(Long timestamp, DynamicShotInfo dynamicShotInfo, CamDevice camDevice);
    }

    interface RawPictureCallback {
        void onPictureTaken(ByteBuffer pictureBuffer, PictureDataInfo dataInfo, CamDevice camDevice);
    }

    /**
     * Started reports an fps int, completed reports a captured count, and each image arrives in
     * between through onBurstPictureTaken with its PictureDataInfo.
     */
    interface BurstPictureCallback {
        void onBurstPictureStarted(int actualBurstShotFps, CamDevice camDevice);

        void onBurstPictureCompleted(int capturedCount, CamDevice camDevice);

        void onBurstPictureTaken(ByteBuffer imageByteBuffer, PictureDataInfo dataInfo, CamDevice camDevice);
    }

    /**
     * Adds a result Uri and Size, progress and an error int on top of the same started and
     * completed pair that BurstPictureCallback uses.
     */
    interface AgifEventCallback {
        void onAgifBurstPictureStarted(int actualBurstShotFps, CamDevice camDevice);

        void onAgifBurstPictureCompleted(int capturedCount, CamDevice camDevice);

        void onCaptureResult(Uri resultUri, Size resultSize, CamDevice camDevice);

        void onProgress(int progress, CamDevice camDevice);

        void onError(int errorReason, CamDevice camDevice);
    }

    /**
     * The snapshot arrives as a ByteBuffer with only a Size, with no format field unlike
     * PreviewCallback.DataInfo.
     */
    interface PreviewSnapShotCallback {
        void onPreviewSnapShotTaken(ByteBuffer byteBuffer, Size size, CamDevice camDevice);

        void onError(CamDevice camDevice);
    }

    /**
     * Landmark and alignment results arrive as raw byte arrays whose layout this interface does
     * not define.
     */
    interface FaceLandmarkEventCallback {
        void onFaceLandmarkData(byte[] landmarkData, CamDevice camDevice);
    }

    interface FaceAlignmentEventCallback {
        void onFaceAlignmentData(byte[] alignmentData, CamDevice camDevice);
    }

    /**
     * Feature records and the int error type come through separate methods.
     */
    interface FaceRecognitionEventCallback {
        void onExtractFeatureData(FaceRecognitionFeatureData[] faceRecognitionFeatureData, CamDevice camDevice);

        void onError(int errorType, CamDevice camDevice);
    }

    /**
     * Two Rect arrays are passed separately alongside the raw output bytes.
     */
    interface HumanTrackingEventCallback {
        void onHumanTrackingData(byte[] outputData, Rect[] humanRectArray, Rect[] personRectArray, CamDevice camDevice);
    }

    /**
     * The best-frame reference is passed as a byte array rather than as a Uri object.
     */
    interface EventFinderResultCallback {
        void onEventFinderResult(Long eventTimestamp, Integer outputData, byte[] eventBestFrameUri, CamDevice camDevice);
    }

    interface ThumbnailCallback {
        void onThumbnailTaken(ByteBuffer resultBuffer, DataInfo dataInfo, CamDevice camDevice);

        void onDraftThumbnailTaken(ByteBuffer resultBuffer, DataInfo dataInfo, CamDevice camDevice);

        /**
         * Fields are not final but there are no setters, so values are fixed once constructed.
         */
        class DataInfo {
            @Retention(RetentionPolicy.SOURCE)
            public @interface ThumbnailImgFormat {
            }

            private int mFormat;
            private Size mSize;

            /**
             * The parameters reuse the field names, so the this. qualifier is required; without it
             * each assignment would write a parameter to itself and leave the fields at 0 and
             * null.
             */
            public DataInfo(@ThumbnailImgFormat int mFormat, Size mSize) {
                this.mFormat = mFormat;
                this.mSize = mSize;
            }

            public int getFormat() {
                return mFormat;
            }

            public Size getSize() {
                return mSize;
            }
        }
    }

    interface PostProcessorStatusCallback {
        void onPostProcessorReady(CamDevice camDevice);

        void onPostProcessorActive(CamDevice camDevice);
    }

    interface SensorSensitivityCallback {
        void onSensorSensitivityChanged(Long timestamp, Integer sensorSensitivity, CamDevice camDevice);
    }

    /**
     * Separates onPictureSequenceCompleted, which carries an index, from onPictureTakeCompleted,
     * and has two error methods: one tied to a picture and one general.
     */
    interface STPictureCallback {
        void onShutter(Long timestamp, CamDevice camDevice);

        void onPictureTaken(ByteBuffer pictureBuffer, PictureDataInfo dataInfo, CamDevice camDevice);

        void onPictureSequenceCompleted(int index, CamDevice camDevice);

        void onPictureTakeCompleted(CamDevice camDevice);

        void onUnProcessedPictureTaken(ByteBuffer pictureBuffer, PictureDataInfo dataInfo, CamDevice camDevice);

        void onPictureTakenWithError(int errCode, CamDevice camDevice);

        void onError(int errCode, CamDevice camDevice);
    }

    interface DofMultiInfoCallback {
        void onDofMultiInfoChanged(Long timestamp, DofMultiInfo dofMultiInfo, CamDevice camDevice);

        /**
         * Wraps an AF state and two int arrays; the INFO_INDEX constants address dofMultiInfo and
         * the DATA_INDEX constants address dofMultiData.
         */
        @SuppressWarnings({"UnusedDeclaration"})
        class DofMultiInfo {
            // Positions 0 to 2 of dofMultiInfo; USAGE at 2 is the slot
            // isDofMultiInfoCallbackRequired reads.
            public static final int DOF_MULTI_INFO_INDEX_COLUMN = 0;
            public static final int DOF_MULTI_INFO_INDEX_ROW = 1;
            public static final int DOF_MULTI_INFO_INDEX_USAGE = 2;

            // Positions 0 to 3 of dofMultiData, so reading FOCUSED needs an array of at least four
            // entries.
            public static final int DOF_MULTI_DATA_INDEX_MODE = 0;
            public static final int DOF_MULTI_DATA_INDEX_GOAL_POS = 1;
            public static final int DOF_MULTI_DATA_INDEX_RELIABILITY = 2;
            public static final int DOF_MULTI_DATA_INDEX_FOCUSED = 3;

            // Both arrays are stored by reference without copying, so later writes by the creator
            // show through the getters.
            public DofMultiInfo(Integer afState, int[] dofMultiInfo, int[] dofMultiData) {
                this.mAfState = afState;
                this.mDofMultiInfo = dofMultiInfo;
                this.mDofMultiData = dofMultiData;
            }

            // True only when all three hold: the array is non-null, the AF mode is continuous
            // picture or continuous video, and dofMultiInfo[2] equals 1. The null test comes
            // first, so short-circuiting avoids a NullPointerException, but a non-null array
            // shorter than three throws ArrayIndexOutOfBoundsException. Example: continuous video
            // with {5, 4, 1} gives true, with {5, 4, 0} gives false, and a null afMode gives false
            // because Objects.equals(null, constant) is false.
            public static boolean isDofMultiInfoCallbackRequired(Integer afMode, int[] dofMultiInfo) {
                return dofMultiInfo != null && (Objects.equals(afMode, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) || Objects.equals(afMode, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) && 1 == dofMultiInfo[DofMultiInfo.DOF_MULTI_INFO_INDEX_USAGE];
            }

            public Integer getAfState() {
                return mAfState;
            }

            public int[] getDofMultiData() {
                return mDofMultiData;
            }

            public int[] getDofMultiInfo() {
                return mDofMultiInfo;
            }

            // Fields are declared after the methods, which Java allows; they are not final, yet no
            // setters exist, so they change only through the constructor.
            private Integer mAfState;
            private int[] mDofMultiInfo;
            private int[] mDofMultiData;
        }
    }

    interface StillCaptureProgressCallback {
        void onStillCaptureProgressChanged(Long timestamp, Integer stillCaptureProgress, CamDevice camDevice);
    }

    /**
     * The count is passed separately from the list, and this interface does not require the two to
     * agree.
     */
    interface HandGestureDetectionInfoCallback {
        void onHandGestureDetected(Integer handGestureCount, List<HandGestureInfo> handGestureInfoList, CamDevice camDevice);
    }

    /**
     * The detection type is a boxed Long, and the output region is a single Rect.
     */
    interface PalmDetectionEventCallback {
        void onPalmDetection(Long palmDetectionType, Rect palmDetectionOutputData, CamDevice camDevice);
    }

    interface BeautyEventCallback {
        void onRelightData(RelightTransformData[] relightDataList, CamDevice camDevice);
    }

    interface FoodEventCallback {
        void onFoodResultRegion(int[] foodResultRegion, CamDevice camDevice);
    }

    /**
     * A primitive long result is passed alongside a byte array, and errors go through their own
     * method.
     */
    interface FacialAttributeEventCallback {
        void onFacialAttributeResult(long resultData, byte[] faceAttributeResult, CamDevice camDevice);

        void onError(int errorType, CamDevice camDevice);
    }

    /**
     * A primitive boolean result comes with a float array of scores whose length is not fixed
     * here.
     */
    interface SmartScanEventCallback {
        void onSmartScanResult(boolean detectionResult, float[] score, CamDevice camDevice);
    }

    interface SceneDetectionInfoCallback {
        void onSceneDetectionInfo(Long timestamp, int camScene, long[] sceneDetectionInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface SceneDetectionInfoSceneIndex {
        }
    }

    /**
     * The SCENE_DETECTION_INFO_INDEX constants below give positions 0 to 6 in sceneDetectionInfo,
     * so reading the ROI height needs at least seven elements.
     */
    interface SceneDetectionEventCallback {
        void onSceneDetectionEvent(@SceneDetectionEventSceneIndex int camScene, long[] sceneDetectionInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface SceneDetectionEventSceneIndex {
        }

        int SCENE_DETECTION_INFO_INDEX_TIMESTAMP = 0;
        int SCENE_DETECTION_INFO_INDEX_SCENE_INDEX = 1;
        int SCENE_DETECTION_INFO_INDEX_CONFIDENCE_SCORE = 2;
        /**
         * The ROI is stored as left, top, width and height longs rather than as a Rect, so the
         * right edge is left plus width; for example, left 100 and width 50 give a right edge of
         * 150.
         */
        int SCENE_DETECTION_INFO_INDEX_ROI_LEFT = 3;
        int SCENE_DETECTION_INFO_INDEX_ROI_TOP = 4;
        int SCENE_DETECTION_INFO_INDEX_ROI_WIDTH = 5;
        int SCENE_DETECTION_INFO_INDEX_ROI_HEIGHT = 6;
    }

    interface FaceDetectionInfoCallback {
        void onFaceDetection(Long timestamp, FaceDetectionInfo faceDetectionInfo, CamDevice camDevice);

        /**
         * Pairs the framework Face array with a crop region, both held by reference as passed in.
         */
        class FaceDetectionInfo {
            private Face[] mFaces;
            private Rect mCropRegion;

            public FaceDetectionInfo(Face[] faces, Rect cropRegion) {
                this.mFaces = faces;
                this.mCropRegion = cropRegion;
            }

            public Face[] getFaces() {
                return mFaces;
            }

            public Rect getCropRegion() {
                return mCropRegion;
            }
        }
    }

    interface CameraRunningDebugInfoCallback {
        void onCameraRunningDebugInfoChanged(Long timestamp, byte[] cameraRunningDebugInfo, CamDevice camDevice);
    }

    interface SlowMotionEventDetectionEventCallback {
        void onEventDetectionResult(SlowMotionEvent[] slowMotionEvents, CamDevice camDevice);
    }

    interface AfInfoCallback {
        void onAfInfoChanged(Long timestamp, AfInfo afInfo, CamDevice camDevice);

        /**
         * Three SOURCE-retention markers for Integer values in the AF mode, state and trigger
         * spaces; none lists values or adds a run-time check.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface AfMode {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AfState {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AfTrigger {
        }

        /**
         * Mutable holder that is either filled by the four-argument constructor or built empty and
         * set field by field; a null field means that value was not supplied.
         */
        class AfInfo {
            private Integer mAfMode;
            private Integer mAfState;
            private Integer mAfTrigger;
            private MeteringRectangle[] mAfRegions;

            /**
             * Leaves all four fields null, the same state reset() produces.
             */
            public AfInfo() {
            }

            /**
             * The regions array is stored by reference, not copied.
             */
            public AfInfo(@AfMode Integer afMode, @AfState Integer afState, @AfTrigger Integer afTrigger, MeteringRectangle[] afRegions) {
                this.mAfMode = afMode;
                this.mAfState = afState;
                this.mAfTrigger = afTrigger;
                this.mAfRegions = afRegions;
            }

            public @AfMode Integer getAfMode() {
                return mAfMode;
            }

            public MeteringRectangle[] getAfRegions() {
                return mAfRegions;
            }

            public @AfState Integer getAfState() {
                return mAfState;
            }

            public @AfTrigger Integer getAfTrigger() {
                return mAfTrigger;
            }

            public void setAfMode(@AfMode Integer afMode) {
                this.mAfMode = afMode;
            }

            public void setAfState(@AfState Integer afState) {
                this.mAfState = afState;
            }

            public void setAfTrigger(@AfTrigger Integer afTrigger) {
                this.mAfTrigger = afTrigger;
            }

            public void setAfRegions(MeteringRectangle[] afRegions) {
                this.mAfRegions = afRegions;
            }

            /**
             * Returns every field to null so one instance can be refilled for a later result
             * without carrying stale values.
             */
            public void reset() {
                this.mAfMode = null;
                this.mAfState = null;
                this.mAfTrigger = null;
                this.mAfRegions = null;
            }

            @Override
            public String toString() {
                // Locale.UK fixes the output regardless of device locale; %d prints "null" for a
                // null Integer and Arrays.deepToString returns "null" for a null array, so an
                // empty AfInfo prints AfMode(null), AfState(null), AfTrigger(null),
                // AfRegions(null).
                return String.format(Locale.UK, "AfMode(%d), AfState(%d), AfTrigger(%d), AfRegions(%s)", mAfMode, mAfState, mAfTrigger, Arrays.deepToString(mAfRegions));
            }
        }
    }

    interface AeInfoCallback {
        void onAeInfoChanged(Long timestamp, AeInfo aeInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface AeMode {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AeState {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AeExtraMode {
        }

        /**
         * Same holder pattern as AfInfo, but with an extra-mode Integer in place of a trigger; the
         * constructor takes the regions third and the extra mode fourth.
         */
        class AeInfo {
            private Integer mAeMode;
            private Integer mAeState;
            private MeteringRectangle[] mAeRegions;
            private Integer mAeExtraMode;

            public AeInfo() {
            }

            public AeInfo(@AeMode Integer aeMode, @AeState Integer aeState, MeteringRectangle[] aeRegions, @AeExtraMode Integer aeExtraMode) {
                this.mAeMode = aeMode;
                this.mAeState = aeState;
                this.mAeRegions = aeRegions;
                this.mAeExtraMode = aeExtraMode;
            }

            public @AeMode Integer getAeMode() {
                return mAeMode;
            }

            public @AeState Integer getAeState() {
                return mAeState;
            }

            public MeteringRectangle[] getAeRegions() {
                return mAeRegions;
            }

            public @AeExtraMode Integer getAeExtraMode() {
                return mAeExtraMode;
            }

            public void setAeMode(@AeMode Integer aeMode) {
                this.mAeMode = aeMode;
            }

            public void setAeState(@AeState Integer aeState) {
                this.mAeState = aeState;
            }

            public void setAeRegions(MeteringRectangle[] aeRegions) {
                this.mAeRegions = aeRegions;
            }

            public void setAeExtraMode(@AeExtraMode Integer aeExtraMode) {
                this.mAeExtraMode = aeExtraMode;
            }

            /**
             * Clears all four fields to null, matching the no-argument constructor.
             */
            public void reset() {
                this.mAeMode = null;
                this.mAeState = null;
                this.mAeRegions = null;
                this.mAeExtraMode = null;
            }

            @Override
            public String toString() {
                // The argument order differs from the field order: with mode 1, state 2, no
                // regions and extra mode 0, it prints AeMode(1), AeState(2), AeRegions(null),
                // AeExtraMode(0).
                return String.format(Locale.UK, "AeMode(%d), AeState(%d), AeRegions(%s), AeExtraMode(%d)", mAeMode, mAeState, Arrays.deepToString(mAeRegions), mAeExtraMode);
            }
        }
    }

    interface BrightnessValueCallback {
        void onBrightnessValueChanged(Long timestamp, Integer brightnessValueExif, CamDevice camDevice);
    }

    interface SuperSlowMotionInfoCallback {
        void onSuperSlowMotionInfoChanged(Long timestamp, SuperSlowMotionInfo superSlowMotionInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface SuperSlowMotionMode {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface SuperSlowMotionState {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface SuperSlowMotionTrigger {
        }

        /**
         * Three nullable Integers using the same constructor, setter and reset pattern as AfInfo,
         * with no array field.
         */
        class SuperSlowMotionInfo {
            private Integer mSuperSlowMotionMode;
            private Integer mSuperSlowMotionState;
            private Integer mSuperSlowMotionTrigger;

            public SuperSlowMotionInfo() {
            }

            public SuperSlowMotionInfo(@SuperSlowMotionMode Integer superSlowMotionMode, @SuperSlowMotionState Integer superSlowMotionState, @SuperSlowMotionTrigger Integer superSlowMotionTrigger) {
                this.mSuperSlowMotionMode = superSlowMotionMode;
                this.mSuperSlowMotionState = superSlowMotionState;
                this.mSuperSlowMotionTrigger = superSlowMotionTrigger;
            }

            public @SuperSlowMotionMode Integer getSuperSlowMotionMode() {
                return mSuperSlowMotionMode;
            }

            public @SuperSlowMotionState Integer getSuperSlowMotionState() {
                return mSuperSlowMotionState;
            }

            public @SuperSlowMotionTrigger Integer getSuperSlowMotionTrigger() {
                return mSuperSlowMotionTrigger;
            }

            public void setSuperSlowMotionMode(@SuperSlowMotionMode Integer superSlowMotionMode) {
                this.mSuperSlowMotionMode = superSlowMotionMode;
            }

            public void setSuperSlowMotionState(@SuperSlowMotionState Integer superSlowMotionState) {
                this.mSuperSlowMotionState = superSlowMotionState;
            }

            public void setSuperSlowMotionTrigger(@SuperSlowMotionTrigger Integer superSlowMotionTrigger) {
                this.mSuperSlowMotionTrigger = superSlowMotionTrigger;
            }

            public void reset() {
                this.mSuperSlowMotionMode = null;
                this.mSuperSlowMotionState = null;
                this.mSuperSlowMotionTrigger = null;
            }

            @Override
            public String toString() {
                // With all fields null after reset it prints SuperSlowMotionMode(null),
                // SuperSlowMotionState(null), SuperSlowMotionTrigger(null), because %d formats a
                // null argument as "null".
                return String.format(Locale.UK, "SuperSlowMotionMode(%d), SuperSlowMotionState(%d), SuperSlowMotionTrigger(%d)", mSuperSlowMotionMode, mSuperSlowMotionState, mSuperSlowMotionTrigger);
            }
        }
    }

    interface AdaptiveLensModeInfoCallback {
        void onAdaptiveLensModeInfoChanged(AdaptiveLensModeInfo adaptiveLensModeInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface AdaptiveLensCondition {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AdaptiveLensModeState {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface AdaptiveLensMode {
        }

        /**
         * Condition, state and mode are held as nullable Integers, each marked with its own SOURCE
         * annotation.
         */
        class AdaptiveLensModeInfo {
            private Integer mAdaptiveLensCondition;
            private Integer mAdaptiveLensModeState;
            private Integer mAdaptiveLensMode;

            public AdaptiveLensModeInfo() {
            }

            public AdaptiveLensModeInfo(@AdaptiveLensCondition Integer adaptiveLensCondition, @AdaptiveLensModeState Integer adaptiveLensModeState, @AdaptiveLensMode Integer adaptiveLensMode) {
                this.mAdaptiveLensCondition = adaptiveLensCondition;
                this.mAdaptiveLensModeState = adaptiveLensModeState;
                this.mAdaptiveLensMode = adaptiveLensMode;
            }

            public @AdaptiveLensCondition Integer getAdaptiveLensCondition() {
                return mAdaptiveLensCondition;
            }

            public @AdaptiveLensModeState Integer getAdaptiveLensModeState() {
                return mAdaptiveLensModeState;
            }

            public @AdaptiveLensMode Integer getAdaptiveLensMode() {
                return mAdaptiveLensMode;
            }

            public void setAdaptiveLensCondition(@AdaptiveLensCondition Integer adaptiveLensCondition) {
                this.mAdaptiveLensCondition = adaptiveLensCondition;
            }

            public void setAdaptiveLensModeState(@AdaptiveLensModeState Integer adaptiveLensModeState) {
                this.mAdaptiveLensModeState = adaptiveLensModeState;
            }

            public void setAdaptiveLensMode(@AdaptiveLensMode Integer adaptiveLensMode) {
                this.mAdaptiveLensMode = adaptiveLensMode;
            }

            /**
             * Resets all three fields to null, the same state the empty constructor leaves.
             */
            public void reset() {
                this.mAdaptiveLensCondition = null;
                this.mAdaptiveLensModeState = null;
                this.mAdaptiveLensMode = null;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "AdaptiveLensCondition(%d), AdaptiveLensModeState(%d), AdaptiveLensMode(%d)", mAdaptiveLensCondition, mAdaptiveLensModeState, mAdaptiveLensMode);
            }
        }
    }

    interface IntelligentGuideEventCallback {
        void onIntelligentEvent(int intelligentEvent, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface IntelligentGuideEventIndex {
        }
    }

    interface LensDirtyDetectCallback {
        /**
         * The Boolean is boxed, so a receiver must allow for null before unboxing it in a
         * condition.
         */
        void onLensDirtyDetectChanged(Long timestamp, Boolean lensDirtyExif, CamDevice camDevice);
    }

    interface LiveHdrStateCallback {
        void onLiveHdrStateChanged(Long timestamp, Integer liveHdrState, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface LiveHdrStates {
        }
    }

    interface StarEffectEventCallback {
        void onLightDetected(int starEffectType, CamDevice camDevice);
    }

    interface ExposureTimeCallback {
        void onExposureTimeChanged(Long timestamp, Long exposureTimeExif, CamDevice camDevice);
    }

    /**
     * Ten methods cover preview image bytes, stitching progress, the result Uri, direction and
     * rect changes, errors, capture events and a separate UI image stream.
     */
    interface PanoramaEventCallback {
        void onLivePreviewData(byte[] image, CamDevice camDevice);

        void onProgressStitching(int progress, CamDevice camDevice);

        void onCaptureResult(Uri resultUri, CamDevice camDevice);

        void onDirectionChanged(int panTiltResult, CamDevice camDevice);

        void onError(int errorReason, CamDevice camDevice);

        void onCaptured(CamDevice camDevice);

        /**
         * Takes the same panTiltResult int as onDirectionChanged and adds an offset.
         */
        void onRectChanged(int panTiltResult, int panTiltOffset, CamDevice camDevice);

        void onMoveSlowly(CamDevice camDevice);

        void onUIImageData(byte[] image, CamDevice camDevice);

        void onCapturedMaxFrames(CamDevice camDevice);
    }

    /**
     * Deprecated, so implementing or referencing it draws a compiler warning, as does the
     * setOutFocusEventCallback setter above.
     */
    @Deprecated
    interface OutFocusEventCallback {
        void onCaptureProgress(int progress, int total, CamDevice camDevice);

        void onError(int errorReason, CamDevice camDevice);

        void onOutFocusCaptureResult(File resultFile, int result, CamDevice camDevice);

        void onProgress(int progress, CamDevice camDevice);

        void onShutter(Long timestamp, CamDevice camDevice);
    }

    interface SwFaceDetectionEventCallback {
        void onSwFaceDetection(Face[] faces, CamDevice camDevice);
    }

    /**
     * A detection delivers the message string, an int array of points and a Bitmap together, and
     * failures come through the separate int-reason method.
     */
    interface QRCodeDetectionEventCallback {
        void onQRCodeDetected(String qrCodeMessage, int[] qrCodePoints, Bitmap qrCodeBitmap, CamDevice camDevice);

        void onError(int errorReason, CamDevice camDevice);
    }

    interface SingleBokehEventCallback {
        /**
         * Focused areas arrive here as Rect objects, whereas BokehInfo uses MeteringRectangle for
         * the same kind of data.
         */
        void onSingleBokehInfoChanged(int bokehState, Rect[] bokehFocusedRects, CamDevice camDevice);

        void onError(int errorReason, CamDevice camDevice);
    }

    interface TouchAeStateCallback {
        void onTouchAeStateChanged(Long timestamp, Integer touchAeState, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface TouchAeState {
        }
    }

    interface CompositionGuideEventCallback {
        void onCompositionGuideEvent(CompositionGuideInfo guideInfo, CamDevice camDevice);

        /**
         * Public mutable fields with no accessors. The STATUS numbering skips 2, 3, 15, 17 and 21,
         * so the values are not a dense range and should be compared by name rather than used as
         * array indices.
         */
        class CompositionGuideInfo {
            public static final int STATUS_NOT_STABLE_SENSOR_AND_BV = 1;
            public static final int STATUS_TARGET_FOUND = 4;
            public static final int STATUS_TARGET_REACHED = 5;
            public static final int STATUS_MOVEMENT_REACHED = 6;
            public static final int STATUS_ROTATION_REACHED = 7;
            public static final int STATUS_TARGET_LOST = 8;
            public static final int STATUS_NO_TARGET_FOUND = 9;
            public static final int STATUS_NEED_RESET = 10;
            public static final int STATUS_CHECK_STABLE_TO_RESET_KEEP_HOLDING = 11;
            public static final int STATUS_CHECK_STABLE_TO_RESET_AUTO_TAKING = 12;
            public static final int STATUS_START_PROCESSING_NEXT_FRAME = 13;
            public static final int STATUS_NOT_STABLE_AF = 14;
            public static final int STATUS_TARGET_REACHED_AF_FOCUSED = 16;
            public static final int STATUS_TARGET_TRACKING = 18;
            public static final int STATUS_CHECK_STABLE_TO_RESET_NO_SUGGESTION = 19;
            public static final int STATUS_IN_PROCESSING = 20;
            public static final int STATUS_CHECK_STOP_MOVING_TO_RESET = 22;

            /**
             * The constructor copies these four values directly; the no-argument constructor
             * leaves the floats at 0.0f and status at 0, which matches none of the STATUS
             * constants.
             */
            public float moveX;
            public float moveY;
            public float angle;
            public int status;

            public CompositionGuideInfo() {
            }

            public CompositionGuideInfo(float moveX, float moveY, float angle, int status) {
                this.moveX = moveX;
                this.moveY = moveY;
                this.angle = angle;
                this.status = status;
            }
        }
    }

    interface LensInfoCallback {
        void onLensInfoChanged(Long timestamp, LensInfo lensInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface LensState {
        }

        /**
         * Mixes Float and Integer fields, all nullable, using the same setter and reset pattern as
         * the AF and AE holders.
         */
        class LensInfo {
            private Float mLensAperture;
            private Integer mLensCurrentPosition;
            private Float mLensFocusDistance;
            private Integer mLensState;

            public LensInfo() {
            }

            public LensInfo(Float lensAperture, Integer lensCurrentPosition, Float lensFocusDistance, @LensState Integer lensState) {
                this.mLensAperture = lensAperture;
                this.mLensCurrentPosition = lensCurrentPosition;
                this.mLensFocusDistance = lensFocusDistance;
                this.mLensState = lensState;
            }

            public Float getLensAperture() {
                return mLensAperture;
            }

            public Integer getLensCurrentPosition() {
                return mLensCurrentPosition;
            }

            public Float getLensFocusDistance() {
                return mLensFocusDistance;
            }

            public @LensState Integer getLensState() {
                return mLensState;
            }

            public void setLensAperture(Float lensAperture) {
                this.mLensAperture = lensAperture;
            }

            public void setLensCurrentPosition(Integer lensCurrentPosition) {
                this.mLensCurrentPosition = lensCurrentPosition;
            }

            public void setLensFocusDistance(Float lensFocusDistance) {
                this.mLensFocusDistance = lensFocusDistance;
            }

            public void setLensState(@LensState Integer lensState) {
                this.mLensState = lensState;
            }

            public void reset() {
                this.mLensAperture = null;
                this.mLensCurrentPosition = null;
                this.mLensFocusDistance = null;
                this.mLensState = null;
            }

            @Override
            public String toString() {
                // %f prints six decimals, so an aperture of 1.8f shows as 1.800000; %f and %d
                // given a null argument print "null" rather than throwing.
                return String.format(Locale.UK, "LensAperture(%f) LensCurrentPosition(%d) LensFocusDistance(%f) LensState(%d)", mLensAperture, mLensCurrentPosition, mLensFocusDistance, mLensState);
            }
        }
    }

    interface RecordingMotionSpeedModeInfoCallback {
        void onRecordingMotionSpeedModeInfoChanged(Long timestamp, RecordingMotionSpeedModeInfo recordingMotionSpeedModeInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface RecordingMotionSpeedMode {
        }

        /**
         * The current and suggested modes share one marker annotation and are both nullable
         * Integers.
         */
        class RecordingMotionSpeedModeInfo {
            private Integer mRecordingMotionSpeedMode;
            private Integer mRecordingSuggestedMotionSpeedMode;

            public RecordingMotionSpeedModeInfo() {
            }

            public RecordingMotionSpeedModeInfo(@RecordingMotionSpeedMode Integer recordingMotionSpeedMode, @RecordingMotionSpeedMode Integer recordingSuggestedMotionSpeedMode) {
                this.mRecordingMotionSpeedMode = recordingMotionSpeedMode;
                this.mRecordingSuggestedMotionSpeedMode = recordingSuggestedMotionSpeedMode;
            }

            public @RecordingMotionSpeedMode Integer getRecordingMotionSpeedMode() {
                return mRecordingMotionSpeedMode;
            }

            public @RecordingMotionSpeedMode Integer getRecordingSuggestedMotionSpeedMode() {
                return mRecordingSuggestedMotionSpeedMode;
            }

            public void setRecordingMotionSpeedMode(@RecordingMotionSpeedMode Integer recordingMotionSpeedMode) {
                this.mRecordingMotionSpeedMode = recordingMotionSpeedMode;
            }

            public void setRecordingSuggestedMotionSpeedMode(@RecordingMotionSpeedMode Integer recordingSuggestedMotionSpeedMode) {
                this.mRecordingSuggestedMotionSpeedMode = recordingSuggestedMotionSpeedMode;
            }

            /**
             * Clears both modes to null.
             */
            public void reset() {
                this.mRecordingMotionSpeedMode = null;
                this.mRecordingSuggestedMotionSpeedMode = null;
            }

            @Override
            public String toString() {
                return String.format(Locale.UK, "RecordingMotionSpeedMode(%d), RecordingSuggestedMotionSpeedMode(%d)", mRecordingMotionSpeedMode, mRecordingSuggestedMotionSpeedMode);
            }
        }
    }

    /**
     * Mirrors PreviewStateCallback method for method, but for record requests identified by int
     * ids.
     */
    interface RecordStateCallback {
        void onRecordRequestApplied(int requestId, CamDevice camDevice);

        void onRecordRequestError(int requestId, CamDevice camDevice);

        void onRecordRequestRemoved(int requestId, CamDevice camDevice);
    }

    /**
     * Carries no timestamp, only the boxed suggestion and the device.
     */
    interface LensSuggestionCallback {
        void onLensSuggestionChanged(Integer lensSuggestion, CamDevice camDevice);
    }

    interface LightConditionCallback {
        void onLightConditionChanged(Long timestamp, Integer lightCondition, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface lightCondition {
        }
    }

    interface ColorTemperatureCallback {
        void onColorTemperatureChanged(Long timestamp, Integer colorTemperature, CamDevice camDevice);
    }

    interface ObjectTrackingInfoCallback {
        void onObjectTrackingInfoChanged(Long timestamp, ObjectTrackingInfo objectTrackingInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface ObjectTrackingState {
        }

        /**
         * Five fields with getters only, so the object cannot be changed after construction; the
         * arrays and the Rect are kept by reference.
         */
        @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
        class ObjectTrackingInfo {
            private Integer mAfState;
            private MeteringRectangle[] mAfRegions;
            private MeteringRectangle[] mObjectTrackingRegions;
            private Integer mObjectTrackingState;
            private Rect mCropRegion;

            public ObjectTrackingInfo(Integer afState, MeteringRectangle[] afRegions, MeteringRectangle[] objectTrackingRegions, Integer objectTrackingState, Rect cropRegion) {
                mAfState = afState;
                mAfRegions = afRegions;
                mObjectTrackingRegions = objectTrackingRegions;
                mObjectTrackingState = objectTrackingState;
                mCropRegion = cropRegion;
            }

            // Deprecated accessor; the AF state and tracking-region getters stay undeprecated.
            @Deprecated
            public MeteringRectangle[] getAfRegions() {
                return mAfRegions;
            }

            public Integer getAfState() {
                return mAfState;
            }

            public MeteringRectangle[] getObjectTrackingRegions() {
                return mObjectTrackingRegions;
            }

            public Integer getObjectTrackingState() {
                return mObjectTrackingState;
            }

            public Rect getCropRegion() {
                return mCropRegion;
            }
        }
    }

    interface EvCompensationValueCallback {
        void onEvCompensationValueChanged(Long timestamp, Integer evCompensationValue, CamDevice camDevice);
    }

    interface DepthInfoCallback {
        void onDepthInfoChanged(Long timestamp, Integer depthInfo, CamDevice camDevice);
    }

    interface MultiViewInfoCallback {
        void onMultiViewInfoChanged(Long timestamp, MultiViewInfo multiViewInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface MultiViewCropRoiStates {
        }

        /**
         * Each index is the previous one plus one, so they run from 0 to 8: ULTRA_WIDE 0, WIDE 1,
         * TELE 2, ROI1 3, ROI1_UI 4, ROI2 5, ROI2_UI 6, ROI3 7, ROI3_UI 8. Inserting a constant in
         * the middle of the chain shifts every later value.
         */
        int MULTIVIEW_CROP_ROI_INDEX_ULTRA_WIDE = 0;
        int MULTIVIEW_CROP_ROI_INDEX_WIDE = MULTIVIEW_CROP_ROI_INDEX_ULTRA_WIDE + 1;
        int MULTIVIEW_CROP_ROI_INDEX_TELE = MULTIVIEW_CROP_ROI_INDEX_WIDE + 1;
        int MULTIVIEW_CROP_ROI_INDEX_ROI1 = MULTIVIEW_CROP_ROI_INDEX_TELE + 1;
        int MULTIVIEW_CROP_ROI_INDEX_ROI1_UI = MULTIVIEW_CROP_ROI_INDEX_ROI1 + 1;
        int MULTIVIEW_CROP_ROI_INDEX_ROI2 = MULTIVIEW_CROP_ROI_INDEX_ROI1_UI + 1;
        int MULTIVIEW_CROP_ROI_INDEX_ROI2_UI = MULTIVIEW_CROP_ROI_INDEX_ROI2 + 1;
        int MULTIVIEW_CROP_ROI_INDEX_ROI3 = MULTIVIEW_CROP_ROI_INDEX_ROI2_UI + 1;
        int MULTIVIEW_CROP_ROI_INDEX_ROI3_UI = MULTIVIEW_CROP_ROI_INDEX_ROI3 + 1;

        /**
         * Holds the rect array by reference; reading ROI3_UI requires at least nine entries.
         */
        class MultiViewInfo {
            private MeteringRectangle[] mMultiViewCropRoiRects;

            public MultiViewInfo(MeteringRectangle[] multiViewCropRoiRects) {
                mMultiViewCropRoiRects = multiViewCropRoiRects;
            }

            public MeteringRectangle[] getMultiViewCropRoiRects() {
                return mMultiViewCropRoiRects;
            }
        }
    }

    interface BurstShotFpsCallback {
        void onBurstShotFpsChanged(Long timestamp, Integer burstShotFps, CamDevice camDevice);
    }

    interface DynamicShotCaptureDurationCallback {
        void onDynamicShotCaptureDurationChanged(Long timestamp, Integer dynamicShotCaptureDuration, CamDevice camDevice);
    }

    interface BokehInfoCallback {
        void onBokehInfoChanged(Long timestamp, BokehInfo bokehInfo, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface BokehState {
        }

        /**
         * Optional state plus focused rects and a crop region, with setters and reset like the
         * other holders.
         */
        @SuppressWarnings({"UnusedDeclaration"})
        class BokehInfo {
            private Integer mBokehState;
            private MeteringRectangle[] mBokehFocusedRects;
            private Rect mBokehCropRegion;

            public BokehInfo() {
            }

            public BokehInfo(Integer bokehState, MeteringRectangle[] bokehFocusedRects, Rect bokehCropRegion) {
                this.mBokehState = bokehState;
                this.mBokehFocusedRects = bokehFocusedRects;
                this.mBokehCropRegion = bokehCropRegion;
            }

            public @BokehState Integer getBokehState() {
                return mBokehState;
            }

            public MeteringRectangle[] getBokehFocusedRects() {
                return mBokehFocusedRects;
            }

            public Rect getBokehCropRegion() {
                return mBokehCropRegion;
            }

            public void setBokehState(@BokehState Integer bokehState) {
                this.mBokehState = bokehState;
            }

            public void setBokehFocusedRects(MeteringRectangle[] bokehFocusedRects) {
                this.mBokehFocusedRects = bokehFocusedRects;
            }

            public void setBokehCropRegion(Rect bokehCropRegion) {
                this.mBokehCropRegion = bokehCropRegion;
            }

            // Sets all three fields back to null, the state the empty constructor gives.
            public void reset() {
                this.mBokehState = null;
                this.mBokehFocusedRects = null;
                this.mBokehCropRegion = null;
            }

            @Override
            public String toString() {
                // The rect array goes through StringUtils.deepToString, and the crop region uses
                // %s, which prints "null" for a null Rect; Locale.UK keeps the %d output fixed.
                return String.format(Locale.UK, "BokehState(%d), BokehFocusedRects(%s), BokehCropRegion(%s)", mBokehState, StringUtils.deepToString(mBokehFocusedRects), mBokehCropRegion);
            }
        }
    }

    interface ZoomLockStateCallback {
        /**
         * The state is a boxed Integer paired with a timestamp; the ZoomLockStates marker below is
         * SOURCE-only.
         */
        void onZoomLockStateChanged(Long timestamp, Integer zoomLockState, CamDevice camDevice);

        @Retention(RetentionPolicy.SOURCE)
        @interface ZoomLockStates {
        }
    }
}
