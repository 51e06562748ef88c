/*
 * Bridges slow motion event detection to a native library through four NativeNode commands: init
 * with the preview size, per-frame processing, a result request and release. mInitialized gates
 * every command. Frames are dropped, and result requests are answered with an empty array, until
 * initEventDetection succeeds. Release runs once per successful init. Results arrive
 * asynchronously through the native callback registered in onInitialized, which forwards them to
 * the NodeCallback. The public and frame methods are synchronized on the node, so init, release
 * and frame processing do not overlap.
 */
package com.samsung.android.camera.core2.node.eventDetection.samsung.v1;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Map;

public class SecEventDetectionNode extends EventDetectionNodeBase {
    private static final CLog.Tag SEC_EVENT_DETECTION_V1_TAG = new CLog.Tag("V1/" + SecEventDetectionNode.class.getSimpleName());
    /**
     * Each command pairs a numeric code with its argument types and result type. INIT and
     * PROCESS_BG return an int status, and the code below treats only 0 as success.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_INIT = new NativeNode.Command<Integer>(100, Size.class) {
    };
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS_BG = new NativeNode.Command<Integer>(102, byte[].class, ExtraPreviewInfo.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_REQUEST_DETECTION_RESULT = new NativeNode.Command<Void>(103) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE = new NativeNode.Command<Void>(104) {
    };

    /**
     * Guarded by this node's monitor. It is true only between a successful INIT call and the next
     * release.
     */
    private boolean mInitialized;
    private final Size mPreviewSize;
    private final NodeCallback mNodeCallback;

    /**
     * A null event array from native code is replaced by an empty one, so the NodeCallback never
     * receives null.
     */
    private final NativeNode.NativeCallback mEventDetectionDataNativeCallback = new NativeNode.NativeCallback<SlowMotionEvent[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(SlowMotionEvent[] events, Void arg2, Void arg3) {
            mNodeCallback.onEventDetectionResult(events == null ? new SlowMotionEvent[0] : events);
        }
    };

    public SecEventDetectionNode(EventDetectionInitParam eventDetectionInitParam, NodeCallback callback) {
        // The param is dereferenced here, so a null init param fails with a NullPointerException
        // before the checks below run.
        super(1800100, SEC_EVENT_DETECTION_V1_TAG, true, eventDetectionInitParam.mPreviewSize);
        CLog.v(SEC_EVENT_DETECTION_V1_TAG, "SecEventDetectionNode - previewSize: %s, callback: %s",
                eventDetectionInitParam.mPreviewSize, callback);
        // A null preview size or callback is rejected at construction, so the later methods use
        // both without checks.
        ConditionChecker.checkNotNull(eventDetectionInitParam.mPreviewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = eventDetectionInitParam.mPreviewSize;
        mNodeCallback = callback;
    }

    @Override
    public synchronized void initEventDetection() {
        CLog.v(SEC_EVENT_DETECTION_V1_TAG, "initEventDetection");
        // A repeat call after a success is a no-op, so the library is not initialized twice.
        if (mInitialized) {
            return;
        }

        try {
            int result = nativeCall(NATIVE_COMMAND_INIT, mPreviewSize);
            // A nonzero status leaves mInitialized false, so a later call can retry the init.
            if (result != 0) {
                CLog.e(SEC_EVENT_DETECTION_V1_TAG, "initEventDetection is failed : NATIVE_COMMAND_INIT(%d)", result);
                return;
            }
        } catch (InvalidOperationException e) {
            CLog.e(SEC_EVENT_DETECTION_V1_TAG, "initEventDetection is failed : " + e);
            return;
        }

        mInitialized = true;
    }

    @Override
    public synchronized void releaseEventDetection() {
        CLog.v(SEC_EVENT_DETECTION_V1_TAG, "releaseEventDetection");
        if (!mInitialized) {
            return;
        }

        try {
            nativeCall(NATIVE_COMMAND_RELEASE);
        } catch (InvalidOperationException e) {
            CLog.e(SEC_EVENT_DETECTION_V1_TAG, "releaseEventDetection is failed : " + e);
        }

        // Cleared even when the native release throws, so no second release is attempted and a new
        // init is needed.
        mInitialized = false;
    }

    @Override
    public synchronized void requestEventDetectionResult() {
        CLog.v(SEC_EVENT_DETECTION_V1_TAG, "requestEventDetectionResult");
        if (!mInitialized) {
            CLog.e(SEC_EVENT_DETECTION_V1_TAG, "requestEventDetectionResult is failed : library is not initialized");
            // Answers the callback synchronously with an empty array, so the caller still gets a
            // reply.
            mNodeCallback.onEventDetectionResult(new SlowMotionEvent[0]);
            return;
        }

        // Nothing is returned here; the events arrive later through
        // mEventDetectionDataNativeCallback.
        nativeCall(NATIVE_COMMAND_REQUEST_DETECTION_RESULT);
    }

    @Override
    protected synchronized void processBackgroundPreviewInternal(byte[] bytes, ImageInfo imageInfo, ExtraBundle extraInfo) {
        if (!mInitialized) {
            return;
        }

        try {
            // The timestamp is divided by 1000, so 33000000 becomes 33000. It is passed with the
            // row stride and height slice of the frame.
            ExtraPreviewInfo info = new ExtraPreviewInfo(imageInfo.getTimestamp() / 1000L, imageInfo.getStrideInfo().getRowStride(), imageInfo.getStrideInfo().getHeightSlice());
            CLog.v(SEC_EVENT_DETECTION_V1_TAG, "processBackgroundPreviewInternal: PreviewSize(%s), ExtraPreviewInfo(%s)",
                    mPreviewSize.toString(), info.toString());
            int result = nativeCall(NATIVE_COMMAND_PROCESS_BG, bytes, info);
            if (result != 0) {
                CLog.w(SEC_EVENT_DETECTION_V1_TAG, "processBackgroundPreviewInternal is failed : NATIVE_COMMAND_PROCESS_BG(%d)", result);
            }
        } catch (Exception e) {
            CLog.w(SEC_EVENT_DETECTION_V1_TAG, "processBackgroundPreviewInternal is failed : " + e);
        }
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initOptions) {
        CLog.v(SEC_EVENT_DETECTION_V1_TAG, "onInitialized");
        // Registers the result callback before delegating to the base initialization.
        setNativeCallback(mEventDetectionDataNativeCallback);
        super.onInitialized(initOptions);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Base deinitialization runs first, then releaseEventDetection. If the library was never
        // initialized, that release returns at once.
        super.onDeinitialized();
        CLog.v(SEC_EVENT_DETECTION_V1_TAG, "onDeinitialized");
        releaseEventDetection();
    }
}
