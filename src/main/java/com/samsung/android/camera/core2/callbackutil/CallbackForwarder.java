/*
 * Re-delivers events from a set of camera callback interfaces to a real listener on the thread of
 * a chosen Android Handler. The generic base class holds the wrapped target, the Handler and a
 * token object for each instance. Each nested forwarder implements one callback interface. In each
 * method it posts a lambda that calls the same method on the target with the same arguments.
 * Callers get a forwarder from a static newInstance factory, which returns null when no target is
 * given. Calls return at once and the target runs later, in posting order for one Handler; in this
 * file only the panorama forwarder tags its posts with the token, so only its queued events can be
 * withdrawn.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.HandGestureInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Generic base for every forwarder in this file. Callback_T is the listener interface that a
 * subclass both wraps and implements, so a subclass instance can be passed to code that expects
 * Callback_T while delivery moves to mHandler's thread. The constructor is protected and each
 * nested subclass hides its own behind newInstance, so code outside a forwarder can only build one
 * through those factories.
 */
public class CallbackForwarder<Callback_T> {
    /**
     * Listener that receives each event in the end. It is set once and is checked for null in the
     * constructor. Subclass methods call into it only from inside a Runnable run by mHandler,
     * never directly on the thread that reported the event.
     */
    protected final Callback_T mTarget;
    /**
     * Handler whose Looper thread runs every forwarded call. Posts to one Handler run in the order
     * they were posted, so if the reporter calls onShutter and then onPictureTaken, the target
     * sees them in that order too. A slow target holds back every later event queued on the same
     * Looper, including events from other forwarders that share this Handler.
     */
    protected final Handler mHandler;

    /**
     * A marker object for each forwarder, used as the token for tagged posts. It is a fresh,
     * non-null Object per instance, so removing by this token affects only this forwarder's tagged
     * posts, even when several forwarders share one Handler. A null token would make the Handler
     * removal clear every queued callback and message regardless of who posted them.
     */
    protected final Object mForwardToken = new Object();

    /**
     * Both arguments go through ConditionChecker before they are stored. When this is reached
     * through a newInstance factory, the target is already known to be non-null, so only the
     * handler argument can still fail the check.
     */
    protected CallbackForwarder(Callback_T target, Handler handler) {
        ConditionChecker.checkNotNull(target, "target");
        ConditionChecker.checkNotNull(handler, "handler");

        mTarget = target;
        mHandler = handler;
    }

    /**
     * Removes from mHandler's queue each Runnable posted with mForwardToken that has not started
     * yet. In this file only PanoramaCallbackForwarder posts with the token; the plain post calls
     * of every other forwarder carry none, so their queued events are left in place. A call
     * already running on the Looper is not interrupted, and events forwarded after this returns
     * are queued and delivered as usual.
     */
    public void cancelForwardedCallbacksWithToken() {
        mHandler.removeCallbacksAndMessages(mForwardToken);
    }

    /**
     * Forwards the ST picture callback: errors, sequence completion, shutter, processed and
     * unprocessed picture data, an error-coded picture result and take completion. Each of its
     * seven methods posts one Runnable and returns, so the reporting thread does not wait for the
     * listener. The listener sees these events in the same order they were reported here.
     */
    public static class STPictureCallbackForwarder extends CallbackForwarder<MakerInterface.STPictureCallback>
            implements MakerInterface.STPictureCallback {

        /**
         * Private, so newInstance is the only way to build one, which keeps the null-target rule
         * in a single place for each class; the nested forwarders below follow the same pattern.
         */
        private STPictureCallbackForwarder(MakerInterface.STPictureCallback target, Handler handler) {
            super(target, handler);
        }

        /**
         * Returns null instead of a wrapper when target is null, so a caller can pass an optional
         * listener straight through and test the result before registering it. A non-null target
         * with a null handler still reaches the base constructor's check. Every factory in this
         * file uses this same ternary.
         */
        public static STPictureCallbackForwarder newInstance(MakerInterface.STPictureCallback target, Handler handler) {
            return target != null ? new STPictureCallbackForwarder(target, handler) : null;
        }

        /**
         * The lambda captures reason and camDevice, and the listener runs later on mHandler's
         * thread. Any exception the listener throws comes up on that thread, not in the caller of
         * onError.
         */
        @Override
        public void onError(final int reason, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(reason, camDevice));
        }

        @Override
        public void onPictureSequenceCompleted(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureSequenceCompleted(sequenceId, camDevice));
        }

        /**
         * The ByteBuffer is captured by reference inside the lambda and nothing here copies it.
         * The bytes, position and limit the listener sees are those present when the Runnable
         * runs, not when this method was called, so whoever owns the buffer has to leave it
         * untouched until then.
         */
        @Override
        public void onPictureTaken(final ByteBuffer data, final PictureDataInfo pdi, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureTaken(data, pdi, camDevice));
        }

        @Override
        public void onPictureTakeCompleted(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureTakeCompleted(camDevice));
        }

        @Override
        public void onPictureTakenWithError(int errorCode, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureTakenWithError(errorCode, camDevice));
        }

        /**
         * timeStamp is a boxed Long and is passed on without unboxing, so a null value reaches the
         * listener as it is instead of failing here.
         */
        @Override
        public void onShutter(final Long timeStamp, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onShutter(timeStamp, camDevice));
        }

        /**
         * Same buffer rule as onPictureTaken: the unprocessed data is shared with the listener,
         * not duplicated.
         */
        @Override
        public void onUnProcessedPictureTaken(final ByteBuffer data, final PictureDataInfo pdi, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onUnProcessedPictureTaken(data, pdi, camDevice));
        }
    }

    /**
     * Moves zoom-lock state changes, made up of a timestamp and an Integer state, onto the handler
     * thread. Both boxed values are forwarded exactly as given.
     */
    public static class ZoomLockStateCallbackForwarder extends CallbackForwarder<MakerInterface.ZoomLockStateCallback>
            implements MakerInterface.ZoomLockStateCallback {

        private ZoomLockStateCallbackForwarder(MakerInterface.ZoomLockStateCallback target, Handler handler) {
            super(target, handler);
        }

        public static ZoomLockStateCallbackForwarder newInstance(MakerInterface.ZoomLockStateCallback target, Handler handler) {
            return target != null ? new ZoomLockStateCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onZoomLockStateChanged(final Long timeStamp, final Integer zoomLockState, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onZoomLockStateChanged(timeStamp, zoomLockState, camDevice));
        }
    }

    /**
     * Carries touch auto-exposure state changes across threads. The Integer state is not
     * interpreted or range-checked here; it is relayed with its timestamp and device.
     */
    public static class TouchAeStateCallbackForwarder extends CallbackForwarder<MakerInterface.TouchAeStateCallback>
            implements MakerInterface.TouchAeStateCallback {

        private TouchAeStateCallbackForwarder(MakerInterface.TouchAeStateCallback target, Handler handler) {
            super(target, handler);
        }

        public static TouchAeStateCallbackForwarder newInstance(MakerInterface.TouchAeStateCallback target, Handler handler) {
            return target != null ? new TouchAeStateCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onTouchAeStateChanged(final Long timeStamp, final Integer touchAeState, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onTouchAeStateChanged(timeStamp, touchAeState, camDevice));
        }
    }

    /**
     * Delivers two thumbnail stages, draft and final, each with a ByteBuffer and a DataInfo. They
     * are posted in call order, so a draft reported before the final thumbnail also reaches the
     * listener first. Each buffer is shared by reference until its posted call has run.
     */
    public static class ThumbnailCallbackForwarder extends CallbackForwarder<MakerInterface.ThumbnailCallback>
            implements MakerInterface.ThumbnailCallback {

        private ThumbnailCallbackForwarder(MakerInterface.ThumbnailCallback target, Handler handler) {
            super(target, handler);
        }

        public static ThumbnailCallbackForwarder newInstance(MakerInterface.ThumbnailCallback target, Handler handler) {
            return target != null ? new ThumbnailCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onDraftThumbnailTaken(ByteBuffer buffer, MakerInterface.ThumbnailCallback.DataInfo dataInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDraftThumbnailTaken(buffer, dataInfo, camDevice));
        }

        @Override
        public void onThumbnailTaken(ByteBuffer buffer, MakerInterface.ThumbnailCallback.DataInfo dataInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onThumbnailTaken(buffer, dataInfo, camDevice));
        }
    }


    /**
     * Relays still-capture progress updates. Updates reported in quick succession are each queued
     * separately and none is merged or skipped, so the listener sees every intermediate state, for
     * example three updates reported back to back give three listener calls.
     */
    public static class StillCaptureProgressCallbackForwarder extends CallbackForwarder<MakerInterface.StillCaptureProgressCallback>
            implements MakerInterface.StillCaptureProgressCallback {

        private StillCaptureProgressCallbackForwarder(MakerInterface.StillCaptureProgressCallback target, Handler handler) {
            super(target, handler);
        }

        public static StillCaptureProgressCallbackForwarder newInstance(MakerInterface.StillCaptureProgressCallback target, Handler handler) {
            return target != null ? new StillCaptureProgressCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onStillCaptureProgressChanged(Long timeStamp, Integer state, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onStillCaptureProgressChanged(timeStamp, state, camDevice));
        }
    }

    /**
     * Forwards light-detection events. The int parameter named Event is passed as received, with
     * no check on its value.
     */
    public static class StarEffectEventCallbackForwarder extends CallbackForwarder<MakerInterface.StarEffectEventCallback>
            implements MakerInterface.StarEffectEventCallback {

        private StarEffectEventCallbackForwarder(MakerInterface.StarEffectEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static StarEffectEventCallbackForwarder newInstance(MakerInterface.StarEffectEventCallback target, Handler handler) {
            return target != null ? new StarEffectEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onLightDetected(int Event, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLightDetected(Event, camDevice));
        }

    }

    /**
     * Forwards single-bokeh errors and info updates. The Rect[] passed to onSingleBokehInfoChanged
     * is shared with the listener, not copied, so changes made to those Rect objects before the
     * Runnable runs are visible to it.
     */
    public static class SingleBokehEventCallbackForwarder extends CallbackForwarder<MakerInterface.SingleBokehEventCallback>
            implements MakerInterface.SingleBokehEventCallback {

        private SingleBokehEventCallbackForwarder(MakerInterface.SingleBokehEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static SingleBokehEventCallbackForwarder newInstance(MakerInterface.SingleBokehEventCallback target, Handler handler) {
            return target != null ? new SingleBokehEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(error, camDevice));
        }

        @Override
        public void onSingleBokehInfoChanged(int info, Rect[] face, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSingleBokehInfoChanged(info, face, camDevice));
        }

    }

    /**
     * Relays scene detection results: a boxed timestamp, a primitive sceneId and a long[] of
     * details. The array reference crosses threads as it is, and a null or empty array is
     * forwarded without any check.
     */
    public static class SceneDetectionInfoCallbackForwarder extends CallbackForwarder<MakerInterface.SceneDetectionInfoCallback>
            implements MakerInterface.SceneDetectionInfoCallback {
        private SceneDetectionInfoCallbackForwarder(MakerInterface.SceneDetectionInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static SceneDetectionInfoCallbackForwarder newInstance(MakerInterface.SceneDetectionInfoCallback target, Handler handler) {
            return target != null ? new SceneDetectionInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onSceneDetectionInfo(final Long timeStamp, final int sceneId, final long[] sceneInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSceneDetectionInfo(timeStamp, sceneId, sceneInfo, camDevice));
        }
    }

    /**
     * Unlike the scene info forwarder above, this one receives its timestamps as a long[] next to
     * the event id. The array is handed over by reference, and its length is not compared against
     * anything here.
     */
    public static class SceneDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.SceneDetectionEventCallback>
            implements MakerInterface.SceneDetectionEventCallback {

        private SceneDetectionEventCallbackForwarder(MakerInterface.SceneDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static SceneDetectionEventCallbackForwarder newInstance(MakerInterface.SceneDetectionEventCallback target,
                                                                       Handler handler) {
            return target != null ? new SceneDetectionEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onSceneDetectionEvent(final int sceneEventId, final long[] timeStamp, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSceneDetectionEvent(sceneEventId, timeStamp, camDevice));
        }
    }

    /**
     * Relays software face detection results as the platform Face[] type. An empty array reaches
     * the listener the same way as a full one.
     */
    public static class SwFaceDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.SwFaceDetectionEventCallback>
            implements MakerInterface.SwFaceDetectionEventCallback {

        private SwFaceDetectionEventCallbackForwarder(MakerInterface.SwFaceDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static SwFaceDetectionEventCallbackForwarder newInstance(MakerInterface.SwFaceDetectionEventCallback target, Handler handler) {
            return target != null ? new SwFaceDetectionEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onSwFaceDetection(Face[] faces, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSwFaceDetection(faces, camDevice));
        }
    }

    /**
     * Forwards super slow motion info changes with their timestamp; the info object itself is
     * passed through unchanged.
     */
    public static class SuperSlowMotionInfoCallbackForwarder extends CallbackForwarder<MakerInterface.SuperSlowMotionInfoCallback>
            implements MakerInterface.SuperSlowMotionInfoCallback {
        private SuperSlowMotionInfoCallbackForwarder(MakerInterface.SuperSlowMotionInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static SuperSlowMotionInfoCallbackForwarder newInstance(MakerInterface.SuperSlowMotionInfoCallback target, Handler handler) {
            return target != null ? new SuperSlowMotionInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onSuperSlowMotionInfoChanged(final Long timeStamp, final SuperSlowMotionInfo info, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSuperSlowMotionInfoChanged(timeStamp, info, camDevice));
        }
    }

    /**
     * Relays the maker-level lifecycle events: connect failure, connected, disconnected and ready.
     * The MakerInterface instance is given to the listener along with the device, so one listener
     * can serve several makers. Because the events are queued, the listener handles each one after
     * this method has already returned to the reporter.
     */
    public static class StateCallbackForwarder extends CallbackForwarder<MakerInterface.StateCallback>
            implements MakerInterface.StateCallback {

        private StateCallbackForwarder(MakerInterface.StateCallback target, Handler handler) {
            super(target, handler);
        }

        public static StateCallbackForwarder newInstance(MakerInterface.StateCallback target, Handler handler) {
            return target != null ? new StateCallbackForwarder(target, handler) : null;
        }

        /**
         * A connect failure and a later successful connect are queued in report order on the same
         * Handler, so the listener cannot see them swapped.
         */
        @Override
        public void onCamDeviceConnectFailed(final MakerInterface maker, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCamDeviceConnectFailed(maker, camDevice));
        }

        @Override
        public void onCamDeviceConnected(final MakerInterface maker, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCamDeviceConnected(maker, camDevice));
        }

        @Override
        public void onCamDeviceDisconnected(final MakerInterface maker, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCamDeviceDisconnected(maker, camDevice));
        }

        @Override
        public void onCamDeviceReady(final MakerInterface maker, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCamDeviceReady(maker, camDevice));
        }
    }

    /**
     * Forwards smart-scan results: a capture flag and a float[] of values. The flag is a primitive
     * and is fixed when the method is called, but the array is shared by reference.
     */
    public static class SmartScanEventCallbackForwarder extends CallbackForwarder<MakerInterface.SmartScanEventCallback>
            implements MakerInterface.SmartScanEventCallback {

        private SmartScanEventCallbackForwarder(MakerInterface.SmartScanEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static SmartScanEventCallbackForwarder newInstance(MakerInterface.SmartScanEventCallback target, Handler handler) {
            return target != null ? new SmartScanEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onSmartScanResult(boolean isCapture, float[] result, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSmartScanResult(isCapture, result, camDevice));
        }
    }

    /**
     * Relays event detection results as a SlowMotionEvent[]. The array and its elements are the
     * reporter's own objects, passed through without a copy.
     */
    public static class SlowMotionEventDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.SlowMotionEventDetectionEventCallback>
            implements MakerInterface.SlowMotionEventDetectionEventCallback {

        private SlowMotionEventDetectionEventCallbackForwarder(MakerInterface.SlowMotionEventDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static SlowMotionEventDetectionEventCallbackForwarder newInstance(MakerInterface.SlowMotionEventDetectionEventCallback
                                                                                         target, Handler handler) {
            return target != null ? new SlowMotionEventDetectionEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onEventDetectionResult(SlowMotionEvent[] eventResult, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onEventDetectionResult(eventResult, camDevice));
        }
    }

    /**
     * Carries sensor sensitivity changes. The boxed timestamp and Integer value travel unchanged
     * to the handler thread.
     */
    public static class SensorSensitivityCallbackForwarder extends CallbackForwarder<MakerInterface.SensorSensitivityCallback>
            implements MakerInterface.SensorSensitivityCallback {

        private SensorSensitivityCallbackForwarder(MakerInterface.SensorSensitivityCallback target, Handler handler) {
            super(target, handler);
        }

        public static SensorSensitivityCallbackForwarder newInstance(MakerInterface.SensorSensitivityCallback target, Handler handler) {
            return target != null ? new SensorSensitivityCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onSensorSensitivityChanged(final Long timeStamp, final Integer sensorSensitivity, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onSensorSensitivityChanged(timeStamp, sensorSensitivity, camDevice));
        }
    }

    /**
     * Relays recording motion-speed mode info with its timestamp. This method's device parameter
     * is not declared final, but it is effectively final, so the lambda can still capture it.
     */
    public static class RecordingMotionSpeedModeInfoCallbackForwarder extends CallbackForwarder<MakerInterface.RecordingMotionSpeedModeInfoCallback>
            implements MakerInterface.RecordingMotionSpeedModeInfoCallback {
        private RecordingMotionSpeedModeInfoCallbackForwarder(MakerInterface.RecordingMotionSpeedModeInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static RecordingMotionSpeedModeInfoCallbackForwarder newInstance(MakerInterface.RecordingMotionSpeedModeInfoCallback target, Handler handler) {
            return target != null ? new RecordingMotionSpeedModeInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onRecordingMotionSpeedModeInfoChanged(final Long timeStamp, final RecordingMotionSpeedModeInfo recordingMotionSpeedModeInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onRecordingMotionSpeedModeInfoChanged(timeStamp, recordingMotionSpeedModeInfo, camDevice));
        }
    }

    /**
     * Relays the three outcomes a recording request can have here, applied, error and removed,
     * each identified by sequenceId. Matching an outcome to its request is left to the listener
     * through that id.
     */
    public static class RecordStateCallbackForwarder extends CallbackForwarder<MakerInterface.RecordStateCallback>
            implements MakerInterface.RecordStateCallback {

        private RecordStateCallbackForwarder(MakerInterface.RecordStateCallback target, Handler handler) {
            super(target, handler);
        }

        public static RecordStateCallbackForwarder newInstance(MakerInterface.RecordStateCallback target, Handler handler) {
            return target != null ? new RecordStateCallbackForwarder(target, handler) : null;
        }

        /**
         * sequenceId is a primitive int copied into the lambda at call time, so a request reported
         * as 7 is delivered as 7 even if the listener runs much later.
         */
        @Override
        public void onRecordRequestApplied(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onRecordRequestApplied(sequenceId, camDevice));
        }

        @Override
        public void onRecordRequestError(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onRecordRequestError(sequenceId, camDevice));
        }

        @Override
        public void onRecordRequestRemoved(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onRecordRequestRemoved(sequenceId, camDevice));
        }
    }

    /**
     * Single-method forwarder for raw picture data. The ByteBuffer and PictureDataInfo are shared
     * with the listener in the same way as in the other picture forwarders.
     */
    public static class RawPictureCallbackForwarder extends CallbackForwarder<MakerInterface.RawPictureCallback>
            implements MakerInterface.RawPictureCallback {

        private RawPictureCallbackForwarder(MakerInterface.RawPictureCallback target, Handler handler) {
            super(target, handler);
        }

        public static RawPictureCallbackForwarder newInstance(MakerInterface.RawPictureCallback target, Handler handler) {
            return target != null ? new RawPictureCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onPictureTaken(final ByteBuffer data, final PictureDataInfo pdi, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureTaken(data, pdi, camDevice));
        }
    }

    /**
     * Forwards QR detection results and errors. A result consists of the decoded String, an int[]
     * of result data and a cropped Bitmap. The Bitmap is passed by reference, so its producer has
     * to keep it usable until the listener has handled it on the handler thread.
     */
    public static class QRCodeDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.QRCodeDetectionEventCallback>
            implements MakerInterface.QRCodeDetectionEventCallback {

        private QRCodeDetectionEventCallbackForwarder(MakerInterface.QRCodeDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static QRCodeDetectionEventCallbackForwarder newInstance(MakerInterface.QRCodeDetectionEventCallback target, Handler handler) {
            return target != null ? new QRCodeDetectionEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onError(final int errorCode, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(errorCode, camDevice));
        }

        @Override
        public void onQRCodeDetected(String result, int[] resultData, Bitmap cropImg, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onQRCodeDetected(result, resultData, cropImg, camDevice));
        }
    }

    /**
     * Counterpart of the record state forwarder for preview requests: applied, error and removed,
     * each identified by sequenceId.
     */
    public static class PreviewStateCallbackForwarder extends CallbackForwarder<MakerInterface.PreviewStateCallback>
            implements MakerInterface.PreviewStateCallback {

        private PreviewStateCallbackForwarder(MakerInterface.PreviewStateCallback target, Handler handler) {
            super(target, handler);
        }

        public static PreviewStateCallbackForwarder newInstance(MakerInterface.PreviewStateCallback target, Handler handler) {
            return target != null ? new PreviewStateCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onPreviewRequestApplied(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPreviewRequestApplied(sequenceId, camDevice));
        }

        @Override
        public void onPreviewRequestError(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPreviewRequestError(sequenceId, camDevice));
        }

        @Override
        public void onPreviewRequestRemoved(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPreviewRequestRemoved(sequenceId, camDevice));
        }
    }

    /**
     * Relays a preview snapshot made up of a ByteBuffer and its Size, or an error that carries
     * only the device.
     */
    public static class PreviewSnapShotCallbackForwarder extends CallbackForwarder<MakerInterface.PreviewSnapShotCallback>
            implements MakerInterface.PreviewSnapShotCallback {

        private PreviewSnapShotCallbackForwarder(MakerInterface.PreviewSnapShotCallback target, Handler handler) {
            super(target, handler);
        }

        public static PreviewSnapShotCallbackForwarder newInstance(MakerInterface.PreviewSnapShotCallback target, Handler handler) {
            return target != null ? new PreviewSnapShotCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onError(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(camDevice));
        }

        @Override
        public void onPreviewSnapShotTaken(final ByteBuffer pictureData, final Size size, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPreviewSnapShotTaken(pictureData, size, camDevice));
        }
    }

    /**
     * Forwards preview frames. Every frame becomes its own queued Runnable, so if the handler
     * thread falls behind, frames accumulate in the queue rather than being dropped. Each queued
     * frame keeps its buffer referenced until it runs.
     */
    public static class PreviewCallbackForwarder extends CallbackForwarder<MakerInterface.PreviewCallback>
            implements MakerInterface.PreviewCallback {

        private PreviewCallbackForwarder(MakerInterface.PreviewCallback target, Handler handler) {
            super(target, handler);
        }

        public static PreviewCallbackForwarder newInstance(MakerInterface.PreviewCallback target, Handler handler) {
            return target != null ? new PreviewCallbackForwarder(target, handler) : null;
        }

        /**
         * byteBuffer and dataInfo are not declared final but are effectively final, which lets the
         * lambda capture them.
         */
        @Override
        public void onPreviewFrame(ByteBuffer byteBuffer, MakerInterface.PreviewCallback.DataInfo dataInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPreviewFrame(byteBuffer, dataInfo, camDevice));
        }
    }

    /**
     * Relays post-processor status, active and ready, with only the device as payload.
     */
    public static class PostProcessorCallbackForwarder extends CallbackForwarder<MakerInterface.PostProcessorStatusCallback>
            implements MakerInterface.PostProcessorStatusCallback {

        private PostProcessorCallbackForwarder(MakerInterface.PostProcessorStatusCallback target, Handler handler) {
            super(target, handler);
        }

        public static PostProcessorCallbackForwarder newInstance(MakerInterface.PostProcessorStatusCallback target, Handler handler) {
            return target != null ? new PostProcessorCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onPostProcessorActive(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessorActive(camDevice));
        }

        @Override
        public void onPostProcessorReady(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessorReady(camDevice));
        }
    }

    /**
     * The largest forwarder in the file, with eleven methods covering shutter, normal and
     * in-progress picture data, frame collection counts, progress, post-processing results and
     * errors. All of them post to the same Handler, so their relative order is kept. For example,
     * onShutter, then three onProcessingFrameCollected calls, then onPictureTaken reach the
     * listener in exactly that sequence.
     */
    public static class PictureCallbackForwarder extends CallbackForwarder<MakerInterface.PictureCallback>
            implements MakerInterface.PictureCallback {

        private PictureCallbackForwarder(MakerInterface.PictureCallback target, Handler handler) {
            super(target, handler);
        }

        public static PictureCallbackForwarder newInstance(MakerInterface.PictureCallback target, Handler handler) {
            return target != null ? new PictureCallbackForwarder(target, handler) : null;
        }

        /**
         * The draft result comes with both a Uri and a File; neither is checked here, and both are
         * forwarded as given.
         */
        @Override
        public void onDraftPostProcessingPictureTaken(final Uri uri, File pictureFile, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDraftPostProcessingPictureTaken(uri, pictureFile, camDevice));
        }

        @Override
        public void onError(final int reason, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(reason, camDevice));
        }

        @Override
        public void onPictureTaken(final ByteBuffer data, final PictureDataInfo pdi, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPictureTaken(data, pdi, camDevice));
        }

        @Override
        public void onPostProcessingError(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessingError(camDevice));
        }

        @Override
        public void onPostProcessingFrameCollectionCompleted(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessingFrameCollectionCompleted(camDevice));
        }

        @Override
        public void onPostProcessingFrameCollectionStopped(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessingFrameCollectionStopped(camDevice));
        }

        /**
         * The final post-processing result carries only a File, unlike the draft, which also
         * carries a Uri.
         */
        @Override
        public void onPostProcessingPictureTaken(final File pictureFile, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPostProcessingPictureTaken(pictureFile, camDevice));
        }

        /**
         * frameCount is a primitive int fixed at call time. Counts reported as 1, 2 and 3 reach
         * the listener as 1, 2 and 3, even if all three Runnables run after the third report.
         */
        @Override
        public void onProcessingFrameCollected(final int frameCount, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onProcessingFrameCollected(frameCount, camDevice));
        }

        @Override
        public void onProcessingPictureTaken(final ByteBuffer data, final PictureDataInfo pdi, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onProcessingPictureTaken(data, pdi, camDevice));
        }

        /**
         * progress is forwarded with no range check; any int the reporter passes reaches the
         * listener.
         */
        @Override
        public void onProgress(final int progress, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onProgress(progress, camDevice));
        }

        @Override
        public void onShutter(final Long timeStamp, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onShutter(timeStamp, camDevice));
        }
    }


    /**
     * The only forwarder in the file that tags its posts. Each of its ten methods calls
     * postDelayed with mForwardToken and a zero delay, which queues the Runnable like a plain post
     * but marks it so that cancelForwardedCallbacksWithToken can withdraw it. For example, if
     * onProgressStitching(40), onProgressStitching(80) and onCaptureResult are queued and cancel
     * runs before the Looper reaches them, the listener receives none of the three. Untagged
     * callbacks from other forwarders on the same Handler still run.
     */
    public static class PanoramaCallbackForwarder extends CallbackForwarder<MakerInterface.PanoramaEventCallback>
            implements MakerInterface.PanoramaEventCallback {

        private PanoramaCallbackForwarder(MakerInterface.PanoramaEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static PanoramaCallbackForwarder newInstance(MakerInterface.PanoramaEventCallback target, Handler handler) {
            return target != null ? new PanoramaCallbackForwarder(target, handler) : null;
        }

        /**
         * A zero delay schedules the Runnable for the current uptime, so it is not held back; the
         * token is what makes this call removable.
         */
        @Override
        public void onCaptureResult(Uri resultUri, CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onCaptureResult(resultUri, camDevice), mForwardToken, 0L);
        }

        @Override
        public void onCaptured(CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onCaptured(camDevice), mForwardToken, 0L);
        }

        @Override
        public void onCapturedMaxFrames(CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onCapturedMaxFrames(camDevice), mForwardToken, 0L);
        }

        @Override
        public void onDirectionChanged(int direction, CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onDirectionChanged(direction, camDevice), mForwardToken, 0L);
        }

        /**
         * Errors use the same tagged post, so cancelling also withdraws an error that is still
         * queued, not only progress and data events.
         */
        @Override
        public void onError(int errorCode, CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onError(errorCode, camDevice), mForwardToken, 0L);
        }

        /**
         * The byte[] is shared with the listener. When a queued call is cancelled, its Runnable is
         * removed from the queue together with the reference it held to the array.
         */
        @Override
        public void onLivePreviewData(byte[] data, CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onLivePreviewData(data, camDevice), mForwardToken, 0L);
        }

        @Override
        public void onMoveSlowly(CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onMoveSlowly(camDevice), mForwardToken, 0L);
        }

        @Override
        public void onProgressStitching(int percentage, CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onProgressStitching(percentage, camDevice), mForwardToken, 0L);
        }

        /**
         * left and right are primitive ints copied into the lambda when the method is called, so
         * values reported later cannot change an event that is already queued.
         */
        @Override
        public void onRectChanged(int left, int right, CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onRectChanged(left, right, camDevice), mForwardToken, 0L);
        }

        @Override
        public void onUIImageData(byte[] data, CamDevice camDevice) {
            mHandler.postDelayed(() -> mTarget.onUIImageData(data, camDevice), mForwardToken, 0L);
        }
    }

    /**
     * Forwards a palm region as a single Rect with its timestamp; the Rect object itself is
     * shared, not copied.
     */
    public static class PalmDetectionEventCallbackForwarder extends CallbackForwarder<MakerInterface.PalmDetectionEventCallback>
            implements MakerInterface.PalmDetectionEventCallback {

        private PalmDetectionEventCallbackForwarder(MakerInterface.PalmDetectionEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static PalmDetectionEventCallbackForwarder newInstance(MakerInterface.PalmDetectionEventCallback target, Handler handler) {
            return target != null ? new PalmDetectionEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onPalmDetection(Long timestamp, Rect palmInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onPalmDetection(timestamp, palmInfo, camDevice));
        }

    }

    /**
     * Relays object tracking info changes with a boxed timestamp; the info object is passed to the
     * listener as it is.
     */
    public static class ObjectTrackingInfoCallbackForwarder extends CallbackForwarder<MakerInterface.ObjectTrackingInfoCallback>
            implements MakerInterface.ObjectTrackingInfoCallback {
        private ObjectTrackingInfoCallbackForwarder(MakerInterface.ObjectTrackingInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static ObjectTrackingInfoCallbackForwarder newInstance(MakerInterface.ObjectTrackingInfoCallback target, Handler handler) {
            return target != null ? new ObjectTrackingInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onObjectTrackingInfoChanged(final Long timeStamp, final ObjectTrackingInfo objectTrackingInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onObjectTrackingInfoChanged(timeStamp, objectTrackingInfo, camDevice));
        }
    }

    /**
     * Relays multi-view info changes. Neither the timestamp nor the info object is inspected on
     * the way through.
     */
    public static class MultiViewInfoCallbackForwarder extends CallbackForwarder<MakerInterface.MultiViewInfoCallback>
            implements MakerInterface.MultiViewInfoCallback {
        private MultiViewInfoCallbackForwarder(MakerInterface.MultiViewInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static MultiViewInfoCallbackForwarder newInstance(MakerInterface.MultiViewInfoCallback target, Handler handler) {
            return target != null ? new MultiViewInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onMultiViewInfoChanged(Long timeStamp, MultiViewInfo multiViewInfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onMultiViewInfoChanged(timeStamp, multiViewInfo, camDevice));
        }
    }

    /**
     * Carries live HDR state changes as a timestamp and an Integer state, both forwarded
     * unchanged.
     */
    public static class LiveHdrStateCallbackForwarder extends CallbackForwarder<MakerInterface.LiveHdrStateCallback>
            implements MakerInterface.LiveHdrStateCallback {

        private LiveHdrStateCallbackForwarder(MakerInterface.LiveHdrStateCallback target, Handler handler) {
            super(target, handler);
        }

        public static LiveHdrStateCallbackForwarder newInstance(MakerInterface.LiveHdrStateCallback target, Handler handler) {
            return target != null ? new LiveHdrStateCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onLiveHdrStateChanged(final Long timeStamp, final Integer liveHdrState, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLiveHdrStateChanged(timeStamp, liveHdrState, camDevice));
        }
    }

    /**
     * Carries light condition changes. As with the other state forwarders, nothing is filtered, so
     * repeated identical values each produce a listener call.
     */
    public static class LightConditionCallbackForwarder extends CallbackForwarder<MakerInterface.LightConditionCallback>
            implements MakerInterface.LightConditionCallback {

        private LightConditionCallbackForwarder(MakerInterface.LightConditionCallback target, Handler handler) {
            super(target, handler);
        }

        public static LightConditionCallbackForwarder newInstance(MakerInterface.LightConditionCallback target, Handler handler) {
            return target != null ? new LightConditionCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onLightConditionChanged(final Long timeStamp, final Integer lightCondition, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLightConditionChanged(timeStamp, lightCondition, camDevice));
        }
    }

    /**
     * Unlike most state forwarders here, this one carries no timestamp: only the Integer
     * suggestion and the device are passed on.
     */
    public static class LensSuggestionCallbackForwarder extends CallbackForwarder<MakerInterface.LensSuggestionCallback>
            implements MakerInterface.LensSuggestionCallback {

        private LensSuggestionCallbackForwarder(MakerInterface.LensSuggestionCallback target, Handler handler) {
            super(target, handler);
        }

        public static LensSuggestionCallbackForwarder newInstance(MakerInterface.LensSuggestionCallback target, Handler handler) {
            return target != null ? new LensSuggestionCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onLensSuggestionChanged(final Integer suggestion, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLensSuggestionChanged(suggestion, camDevice));
        }
    }

    /**
     * Relays lens info changes together with their timestamp.
     */
    public static class LensInfoCallbackForwarder extends CallbackForwarder<MakerInterface.LensInfoCallback>
            implements MakerInterface.LensInfoCallback {
        private LensInfoCallbackForwarder(MakerInterface.LensInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static LensInfoCallbackForwarder newInstance(MakerInterface.LensInfoCallback target, Handler handler) {
            return target != null ? new LensInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onLensInfoChanged(final Long timeStamp, final LensInfo lensInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLensInfoChanged(timeStamp, lensInfo, camDevice));
        }
    }

    /**
     * The lens-dirty flag is a boxed Boolean, so besides true and false, a null value can pass
     * through to the listener, since it is not unboxed here.
     */
    public static class LensDirtyDetectCallbackForwarder extends CallbackForwarder<MakerInterface.LensDirtyDetectCallback>
            implements MakerInterface.LensDirtyDetectCallback {

        private LensDirtyDetectCallbackForwarder(MakerInterface.LensDirtyDetectCallback target, Handler handler) {
            super(target, handler);
        }

        public static LensDirtyDetectCallbackForwarder newInstance(MakerInterface.LensDirtyDetectCallback target, Handler handler) {
            return target != null ? new LensDirtyDetectCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onLensDirtyDetectChanged(final Long timeStamp, final Boolean lensDirtyDetect, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onLensDirtyDetectChanged(timeStamp, lensDirtyDetect, camDevice));
        }
    }

    /**
     * Forwards intelligent guide events as a primitive int that is fixed at call time.
     */
    public static class IntelligentGuideEventCallbackForwarder extends CallbackForwarder<MakerInterface.IntelligentGuideEventCallback>
            implements MakerInterface.IntelligentGuideEventCallback {
        private IntelligentGuideEventCallbackForwarder(MakerInterface.IntelligentGuideEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static IntelligentGuideEventCallbackForwarder newInstance(MakerInterface.IntelligentGuideEventCallback target, Handler handler) {
            return target != null ? new IntelligentGuideEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onIntelligentEvent(int event, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onIntelligentEvent(event, camDevice));
        }

    }

    /**
     * The List of HandGestureInfo is handed over as the same List object. If its producer adds or
     * removes entries before the Runnable runs, the listener sees the changed list.
     */
    public static class HandGestureDetectionInfoCallbackForwarder extends CallbackForwarder<MakerInterface.HandGestureDetectionInfoCallback>
            implements MakerInterface.HandGestureDetectionInfoCallback {

        private HandGestureDetectionInfoCallbackForwarder(MakerInterface.HandGestureDetectionInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static HandGestureDetectionInfoCallbackForwarder newInstance(MakerInterface.HandGestureDetectionInfoCallback target, Handler handler) {
            return target != null ? new HandGestureDetectionInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onHandGestureDetected(Integer handGestureMode, List<HandGestureInfo> hgInfoList, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onHandGestureDetected(handGestureMode, hgInfoList, camDevice));
        }
    }

    /**
     * Forwards a food detection result region as an int[]. Its length and contents are not checked
     * here.
     */
    public static class FoodEventCallbackForwarder extends CallbackForwarder<MakerInterface.FoodEventCallback>
            implements MakerInterface.FoodEventCallback {
        private FoodEventCallbackForwarder(MakerInterface.FoodEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static FoodEventCallbackForwarder newInstance(MakerInterface.FoodEventCallback target, Handler handler) {
            return target != null ? new FoodEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onFoodResultRegion(int[] detectResult, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onFoodResultRegion(detectResult, camDevice));
        }
    }

    /**
     * Relays facial attribute results and errors. dataFrameNumber is a primitive long fixed at
     * call time, while resultData is a byte[] shared by reference.
     */
    public static class FacialAttributeEventCallbackForwarder extends CallbackForwarder<MakerInterface.FacialAttributeEventCallback>
            implements MakerInterface.FacialAttributeEventCallback {
        private FacialAttributeEventCallbackForwarder(MakerInterface.FacialAttributeEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static FacialAttributeEventCallbackForwarder newInstance(MakerInterface.FacialAttributeEventCallback target, Handler handler) {
            return target != null ? new FacialAttributeEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(error, camDevice));
        }

        @Override
        public void onFacialAttributeResult(long dataFrameNumber, byte[] resultData, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onFacialAttributeResult(dataFrameNumber, resultData, camDevice));
        }
    }

    /**
     * Relays face detection info with its timestamp; the info object passes through unchanged.
     */
    public static class FaceDetectionInfoCallbackForwarder extends CallbackForwarder<MakerInterface.FaceDetectionInfoCallback>
            implements MakerInterface.FaceDetectionInfoCallback {
        private FaceDetectionInfoCallbackForwarder(MakerInterface.FaceDetectionInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static FaceDetectionInfoCallbackForwarder newInstance(MakerInterface.FaceDetectionInfoCallback target, Handler handler) {
            return target != null ? new FaceDetectionInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onFaceDetection(final Long timeStamp, final FaceDetectionInfo faceDetectionInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onFaceDetection(timeStamp, faceDetectionInfo, camDevice));
        }
    }

    /**
     * Relays image bytes together with two Rect[] arrays for human and face regions. All three
     * arrays are passed by reference, and their lengths are not compared here.
     */
    public static class HumanTrackingEventCallbackForwarder extends CallbackForwarder<MakerInterface.HumanTrackingEventCallback>
            implements MakerInterface.HumanTrackingEventCallback {

        private HumanTrackingEventCallbackForwarder(MakerInterface.HumanTrackingEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static HumanTrackingEventCallbackForwarder newInstance(MakerInterface.HumanTrackingEventCallback target, Handler handler) {
            return target != null ? new HumanTrackingEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onHumanTrackingData(byte[] jpegData, Rect[] humanRect, Rect[] faceRect, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onHumanTrackingData(jpegData, humanRect, faceRect, camDevice));
        }
    }

    /**
     * Relays face recognition feature data as an array, or an error code. The array elements are
     * the reporter's own objects.
     */
    public static class FaceRecognitionEventCallbackForwarder extends CallbackForwarder<MakerInterface.FaceRecognitionEventCallback>
            implements MakerInterface.FaceRecognitionEventCallback {
        private FaceRecognitionEventCallbackForwarder(MakerInterface.FaceRecognitionEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static FaceRecognitionEventCallbackForwarder newInstance(MakerInterface.FaceRecognitionEventCallback target, Handler handler) {
            return target != null ? new FaceRecognitionEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onError(int error, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(error, camDevice));
        }

        @Override
        public void onExtractFeatureData(FaceRecognitionFeatureData[] faceEventInfoList, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onExtractFeatureData(faceEventInfoList, camDevice));
        }
    }

    /**
     * Forwards face landmark result bytes. The byte[] is shared with the listener, and an empty
     * array is forwarded like any other.
     */
    public static class FaceLandmarkEventCallbackForwarder extends CallbackForwarder<MakerInterface.FaceLandmarkEventCallback>
            implements MakerInterface.FaceLandmarkEventCallback {
        private FaceLandmarkEventCallbackForwarder(MakerInterface.FaceLandmarkEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static FaceLandmarkEventCallbackForwarder newInstance(MakerInterface.FaceLandmarkEventCallback target, Handler handler) {
            return target != null ? new FaceLandmarkEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onFaceLandmarkData(byte[] resultData, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onFaceLandmarkData(resultData, camDevice));
        }
    }

    /**
     * Forwards face alignment result bytes in the same way as the landmark forwarder, as a byte[]
     * shared by reference.
     */
    public static class FaceAlignmentEventCallbackForwarder extends CallbackForwarder<MakerInterface.FaceAlignmentEventCallback>
            implements MakerInterface.FaceAlignmentEventCallback {
        private FaceAlignmentEventCallbackForwarder(MakerInterface.FaceAlignmentEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static FaceAlignmentEventCallbackForwarder newInstance(MakerInterface.FaceAlignmentEventCallback target, Handler handler) {
            return target != null ? new FaceAlignmentEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onFaceAlignmentData(byte[] resultData, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onFaceAlignmentData(resultData, camDevice));
        }
    }

    /**
     * Both the timestamp and the exposure time are boxed Long values, forwarded without unboxing.
     */
    public static class ExposureTimeCallbackForwarder extends CallbackForwarder<MakerInterface.ExposureTimeCallback>
            implements MakerInterface.ExposureTimeCallback {

        private ExposureTimeCallbackForwarder(MakerInterface.ExposureTimeCallback target, Handler handler) {
            super(target, handler);
        }

        public static ExposureTimeCallbackForwarder newInstance(MakerInterface.ExposureTimeCallback target, Handler handler) {
            return target != null ? new ExposureTimeCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onExposureTimeChanged(final Long timeStamp, final Long exposureTime, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onExposureTimeChanged(timeStamp, exposureTime, camDevice));
        }
    }

    /**
     * Relays event finder results: a timestamp, an Integer mode and a byte[] result. Only the
     * array is a mutable object shared across threads.
     */
    public static class EventFinderResultCallbackForwarder extends CallbackForwarder<MakerInterface.EventFinderResultCallback>
            implements MakerInterface.EventFinderResultCallback {

        private EventFinderResultCallbackForwarder(MakerInterface.EventFinderResultCallback target, Handler handler) {
            super(target, handler);
        }

        public static EventFinderResultCallbackForwarder newInstance(MakerInterface.EventFinderResultCallback target, Handler handler) {
            return target != null ? new EventFinderResultCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onEventFinderResult(final Long timeStamp, final Integer eventFinderMode, final byte[] result,
                                        final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onEventFinderResult(timeStamp, eventFinderMode, result, camDevice));
        }
    }

    /**
     * Carries EV compensation value changes, made up of a timestamp and an Integer value, to the
     * handler thread.
     */
    public static class EvCompensationValueCallbackForwarder extends CallbackForwarder<MakerInterface.EvCompensationValueCallback>
            implements MakerInterface.EvCompensationValueCallback {

        private EvCompensationValueCallbackForwarder(MakerInterface.EvCompensationValueCallback target, Handler handler) {
            super(target, handler);
        }

        public static EvCompensationValueCallbackForwarder newInstance(MakerInterface.EvCompensationValueCallback target, Handler handler) {
            return target != null ? new EvCompensationValueCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onEvCompensationValueChanged(final Long timeStamp, final Integer evCompensationValue, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onEvCompensationValueChanged(timeStamp, evCompensationValue, camDevice));
        }
    }

    /**
     * Relays dynamic shot info changes with their timestamp.
     */
    public static class DynamicShotInfoCallbackForwarder extends CallbackForwarder<MakerInterface.DynamicShotInfoCallback> implements MakerInterface.DynamicShotInfoCallback {
        private DynamicShotInfoCallbackForwarder(MakerInterface.DynamicShotInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static DynamicShotInfoCallbackForwarder newInstance(MakerInterface.DynamicShotInfoCallback target, Handler handler) {
            return target != null ? new DynamicShotInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onDynamicShotInfoChanged(final Long timeStamp, final DynamicShotInfo dynamicShotInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDynamicShotInfoChanged(timeStamp, dynamicShotInfo, camDevice));
        }
    }

    /**
     * The Integer named dsdf is relayed unchanged together with its timestamp and device.
     */
    public static class DynamicShotCaptureDurationCallbackForwarder extends CallbackForwarder<MakerInterface.DynamicShotCaptureDurationCallback> implements MakerInterface.DynamicShotCaptureDurationCallback {
        private DynamicShotCaptureDurationCallbackForwarder(MakerInterface.DynamicShotCaptureDurationCallback target, Handler handler) {
            super(target, handler);
        }

        public static DynamicShotCaptureDurationCallbackForwarder newInstance(MakerInterface.DynamicShotCaptureDurationCallback target, Handler handler) {
            return target != null ? new DynamicShotCaptureDurationCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onDynamicShotCaptureDurationChanged(final Long timeStamp, final Integer dsdf, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDynamicShotCaptureDurationChanged(timeStamp, dsdf, camDevice));
        }
    }

    /**
     * Relays DOF multi info changes with their timestamp; the info object is passed through.
     */
    public static class DofMultiInfoCallbackForwarder extends CallbackForwarder<MakerInterface.DofMultiInfoCallback>
            implements MakerInterface.DofMultiInfoCallback {
        private DofMultiInfoCallbackForwarder(MakerInterface.DofMultiInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static DofMultiInfoCallbackForwarder newInstance(MakerInterface.DofMultiInfoCallback target, Handler handler) {
            return target != null ? new DofMultiInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onDofMultiInfoChanged(final Long timeStamp, final DofMultiInfo info, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDofMultiInfoChanged(timeStamp, info, camDevice));
        }
    }

    /**
     * Carries depth value changes as a boxed Integer next to the timestamp.
     */
    public static class DepthInfoCallbackForwarder extends CallbackForwarder<MakerInterface.DepthInfoCallback>
            implements MakerInterface.DepthInfoCallback {

        private DepthInfoCallbackForwarder(MakerInterface.DepthInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static DepthInfoCallbackForwarder newInstance(MakerInterface.DepthInfoCallback target, Handler handler) {
            return target != null ? new DepthInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onDepthInfoChanged(final Long timeStamp, final Integer depthValue, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onDepthInfoChanged(timeStamp, depthValue, camDevice));
        }
    }

    /**
     * Relays composition guide events. There is no timestamp; only the info object and the device
     * are passed on.
     */
    public static class CompositionGuideCallbackForwarder extends CallbackForwarder<MakerInterface.CompositionGuideEventCallback>
            implements MakerInterface.CompositionGuideEventCallback {
        private CompositionGuideCallbackForwarder(MakerInterface.CompositionGuideEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static CompositionGuideCallbackForwarder newInstance(MakerInterface.CompositionGuideEventCallback target, Handler handler) {
            return target != null ? new CompositionGuideCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onCompositionGuideEvent(CompositionGuideInfo guideinfo, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCompositionGuideEvent(guideinfo,camDevice));
        }
    }

    /**
     * Carries color temperature changes. colorTemperature is not declared final but is effectively
     * final, so the lambda can capture it.
     */
    public static class ColorTemperatureCallbackForwarder extends CallbackForwarder<MakerInterface.ColorTemperatureCallback>
            implements MakerInterface.ColorTemperatureCallback {

        private ColorTemperatureCallbackForwarder(MakerInterface.ColorTemperatureCallback target, Handler handler) {
            super(target, handler);
        }

        public static ColorTemperatureCallbackForwarder newInstance(MakerInterface.ColorTemperatureCallback target, Handler handler) {
            return target != null ? new ColorTemperatureCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onColorTemperatureChanged(final Long timeStamp, Integer colorTemperature, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onColorTemperatureChanged(timeStamp, colorTemperature, camDevice));
        }
    }

    /**
     * Relays debug info as a byte[] shared by reference, together with its timestamp.
     */
    public static class CameraRunningDebugInfoCallbackForwarder extends CallbackForwarder<MakerInterface.CameraRunningDebugInfoCallback>
            implements MakerInterface.CameraRunningDebugInfoCallback {

        private CameraRunningDebugInfoCallbackForwarder(MakerInterface.CameraRunningDebugInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static CameraRunningDebugInfoCallbackForwarder newInstance(MakerInterface.CameraRunningDebugInfoCallback target, Handler handler) {
            return target != null ? new CameraRunningDebugInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onCameraRunningDebugInfoChanged(final Long timeStamp, final byte[] cameraRunningDebugInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCameraRunningDebugInfoChanged(timeStamp, cameraRunningDebugInfo, camDevice));
        }
    }

    /**
     * The only forwarder here built on CamDevice.StateCallback rather than a MakerInterface
     * callback. It relays device opened, closed, disconnected and error events.
     */
    public static class CamDeviceStateCallbackForwarder extends CallbackForwarder<CamDevice.StateCallback>
            implements CamDevice.StateCallback {

        private CamDeviceStateCallbackForwarder(CamDevice.StateCallback target, Handler handler) {
            super(target, handler);
        }

        public static CamDeviceStateCallbackForwarder newInstance(CamDevice.StateCallback target, Handler handler) {
            return target != null ? new CamDeviceStateCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onCameraDeviceClosed(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCameraDeviceClosed(camDevice));
        }

        @Override
        public void onCameraDeviceDisconnected(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCameraDeviceDisconnected(camDevice));
        }

        /**
         * This method keeps the interface's argument order, device first and error code second,
         * unlike the MakerInterface error callbacks, which put the code first.
         */
        @Override
        public void onCameraDeviceError(final CamDevice camDevice, final int error) {
            mHandler.post(() -> mTarget.onCameraDeviceError(camDevice, error));
        }

        @Override
        public void onCameraDeviceOpened(final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCameraDeviceOpened(camDevice));
        }
    }

    /**
     * Carries burst shot FPS changes, a boxed Integer with its timestamp, to the handler thread.
     */
    public static class BurstShotFpsCallbackForwarder extends CallbackForwarder<MakerInterface.BurstShotFpsCallback>
            implements MakerInterface.BurstShotFpsCallback {

        private BurstShotFpsCallbackForwarder(MakerInterface.BurstShotFpsCallback target, Handler handler) {
            super(target, handler);
        }

        public static BurstShotFpsCallbackForwarder newInstance(MakerInterface.BurstShotFpsCallback target, Handler handler) {
            return target != null ? new BurstShotFpsCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onBurstShotFpsChanged(final Long timeStamp, final Integer burstShotFps, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBurstShotFpsChanged(timeStamp, burstShotFps, camDevice));
        }
    }

    /**
     * Burst start, the data for each frame and completion are queued in report order. If they are
     * reported as start, frames, completion, the listener sees onBurstPictureStarted, then each
     * onBurstPictureTaken, then onBurstPictureCompleted.
     */
    public static class BurstPictureCallbackForwarder extends CallbackForwarder<MakerInterface.BurstPictureCallback>
            implements MakerInterface.BurstPictureCallback {

        private BurstPictureCallbackForwarder(MakerInterface.BurstPictureCallback target, Handler handler) {
            super(target, handler);
        }

        public static BurstPictureCallbackForwarder newInstance(MakerInterface.BurstPictureCallback target, Handler handler) {
            return target != null ? new BurstPictureCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onBurstPictureCompleted(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBurstPictureCompleted(sequenceId, camDevice));
        }

        @Override
        public void onBurstPictureStarted(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBurstPictureStarted(sequenceId, camDevice));
        }

        /**
         * Each burst frame's ByteBuffer stays referenced by its queued Runnable until the listener
         * has run, so many queued frames hold many buffers at the same time.
         */
        @Override
        public void onBurstPictureTaken(final ByteBuffer data, final PictureDataInfo pdi, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBurstPictureTaken(data, pdi, camDevice));
        }
    }

    /**
     * Carries brightness value changes as a timestamp and an Integer, both forwarded unchanged.
     */
    public static class BrightnessValueCallbackForwarder extends CallbackForwarder<MakerInterface.BrightnessValueCallback>
            implements MakerInterface.BrightnessValueCallback {

        private BrightnessValueCallbackForwarder(MakerInterface.BrightnessValueCallback target, Handler handler) {
            super(target, handler);
        }

        public static BrightnessValueCallbackForwarder newInstance(MakerInterface.BrightnessValueCallback target,
                                                                   Handler handler) {
            return target != null ? new BrightnessValueCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onBrightnessValueChanged(final Long timeStamp, final Integer brightnessValue, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBrightnessValueChanged(timeStamp, brightnessValue, camDevice));
        }
    }

    /**
     * Relays bokeh info changes with their timestamp.
     */
    public static class BokehInfoCallbackForwarder extends CallbackForwarder<MakerInterface.BokehInfoCallback>
            implements MakerInterface.BokehInfoCallback {
        private BokehInfoCallbackForwarder(MakerInterface.BokehInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static BokehInfoCallbackForwarder newInstance(MakerInterface.BokehInfoCallback target, Handler handler) {
            return target != null ? new BokehInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onBokehInfoChanged(final Long timeStamp, final BokehInfo bokehInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onBokehInfoChanged(timeStamp, bokehInfo, camDevice));
        }
    }

    /**
     * Relays relight transform data as an array whose elements are passed through without copying.
     */
    public static class BeautyEventCallbackForwarder extends CallbackForwarder<MakerInterface.BeautyEventCallback>
            implements MakerInterface.BeautyEventCallback {

        private BeautyEventCallbackForwarder(MakerInterface.BeautyEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static BeautyEventCallbackForwarder newInstance(MakerInterface.BeautyEventCallback target, Handler handler) {
            return target != null ? new BeautyEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onRelightData(RelightTransformData[] relightData, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onRelightData(relightData, camDevice));
        }
    }

    /**
     * Relays animated burst start and completion, progress, result and errors. Its onCaptureResult
     * also carries a Size, unlike the panorama version. All five of its methods use plain post, so
     * cancelForwardedCallbacksWithToken does not remove them.
     */
    public static class AgifEventCallbackForwarder extends CallbackForwarder<MakerInterface.AgifEventCallback>
            implements MakerInterface.AgifEventCallback {

        private AgifEventCallbackForwarder(MakerInterface.AgifEventCallback target, Handler handler) {
            super(target, handler);
        }

        public static AgifEventCallbackForwarder newInstance(MakerInterface.AgifEventCallback target, Handler handler) {
            return target != null ? new AgifEventCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onAgifBurstPictureCompleted(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onAgifBurstPictureCompleted(sequenceId, camDevice));
        }

        @Override
        public void onAgifBurstPictureStarted(final int sequenceId, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onAgifBurstPictureStarted(sequenceId, camDevice));
        }

        @Override
        public void onCaptureResult(Uri resultUri, Size resultSize, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onCaptureResult(resultUri, resultSize, camDevice));
        }

        @Override
        public void onError(int errorCode, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onError(errorCode, camDevice));
        }

        @Override
        public void onProgress(int progress, CamDevice camDevice) {
            mHandler.post(() -> mTarget.onProgress(progress, camDevice));
        }
    }

    /**
     * Relays autofocus info changes with their timestamp.
     */
    public static class AfInfoCallbackForwarder extends CallbackForwarder<MakerInterface.AfInfoCallback>
            implements MakerInterface.AfInfoCallback {
        private AfInfoCallbackForwarder(MakerInterface.AfInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static AfInfoCallbackForwarder newInstance(MakerInterface.AfInfoCallback target, Handler handler) {
            return target != null ? new AfInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onAfInfoChanged(final Long timeStamp, final AfInfo afInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onAfInfoChanged(timeStamp, afInfo, camDevice));
        }
    }

    /**
     * Relays auto-exposure info changes with their timestamp.
     */
    public static class AeInfoCallbackForwarder extends CallbackForwarder<MakerInterface.AeInfoCallback>
            implements MakerInterface.AeInfoCallback {
        private AeInfoCallbackForwarder(MakerInterface.AeInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static AeInfoCallbackForwarder newInstance(MakerInterface.AeInfoCallback target, Handler handler) {
            return target != null ? new AeInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onAeInfoChanged(final Long timeStamp, final AeInfo aeInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onAeInfoChanged(timeStamp, aeInfo, camDevice));
        }
    }

    /**
     * Carries adaptive lens mode info with no timestamp; only the info object and the device are
     * relayed.
     */
    public static class AdaptiveLensModeInfoCallbackForwarder extends CallbackForwarder<MakerInterface.AdaptiveLensModeInfoCallback>
            implements MakerInterface.AdaptiveLensModeInfoCallback {

        private AdaptiveLensModeInfoCallbackForwarder(MakerInterface.AdaptiveLensModeInfoCallback target, Handler handler) {
            super(target, handler);
        }

        public static AdaptiveLensModeInfoCallbackForwarder newInstance(MakerInterface.AdaptiveLensModeInfoCallback target, Handler handler) {
            return target != null ? new AdaptiveLensModeInfoCallbackForwarder(target, handler) : null;
        }

        @Override
        public void onAdaptiveLensModeInfoChanged(final AdaptiveLensModeInfo adaptiveLensModeInfo, final CamDevice camDevice) {
            mHandler.post(() -> mTarget.onAdaptiveLensModeInfoChanged(adaptiveLensModeInfo, camDevice));
        }

    }
}
