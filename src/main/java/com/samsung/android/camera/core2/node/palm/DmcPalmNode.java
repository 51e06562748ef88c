/*
 * Runs palm detection in native code on background preview frames and hands each detected palm
 * rectangle, with its frame timestamp, to the NodeCallback given at construction. setMode drives
 * the lifecycle: MODE_OFF deinitializes, MODE_IDLE keeps the node but stops frame processing, and
 * MODE_ACTIVE initializes the node if it is not yet ACTIVATED. Initialization registers the native
 * rectangle callback and then sends the preview size. Each frame goes to native code with its
 * stride info and timestamp. Orientation changes are turned into an object rotation and sent
 * separately.
 */
package com.samsung.android.camera.core2.node.palm;

import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.BackgroundPreviewNodeBase;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;

public class DmcPalmNode extends BackgroundPreviewNodeBase<DirectBuffer> {
    private static final CLog.Tag DMC_PALM_TAG = new CLog.Tag(DmcPalmNode.class.getSimpleName());

    /**
     * Native command ids 1 to 3 with their argument types; the type argument is what nativeCall
     * yields, which is why only the process command returns a Boolean.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Void>(1, Size.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_ORIENTATION =
            new NativeNode.Command<Void>(2, Integer.class) {};
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_PALM =
            new NativeNode.Command<Boolean>(3, DirectBuffer.class,
                                 ImageInfo.StrideInfo.class, Long.class) {};

    /**
     * Volatile so that a mode written by setMode is seen by whichever thread calls
     * needProcessBackgroundPreview.
     */
    private volatile int mMode = PalmNodeMeta.MODE_OFF;
    /**
     * Integer.MIN_VALUE until setDeviceOrientation is first called.
     */
    private int mDeviceOrientation = Integer.MIN_VALUE;
    /**
     * Passed as the second argument to initialize when MODE_ACTIVE is set; only the five-argument
     * constructor changes it from false.
     */
    private boolean mIsInitializationAsync = false;

    public interface NodeCallback {
        void onPalmRect(Long timestamp, Rect rect);
    }
    private int mLensFacing;
    private int mSensorOrientation;
    private final NodeCallback mNodeCallback;

    /**
     * The log line runs before the null checks, so a null previewSize or callback is still logged
     * before the check rejects it.
     */
    public DmcPalmNode(Size previewSize, int lensFacing, int sensorOrientation, NodeCallback callback) {
        super(120, DMC_PALM_TAG, true, previewSize, 0L, DirectBuffer.class);

        CLog.v(DMC_PALM_TAG, "DmcPalmNode - previewSize: %s, callback: %s", previewSize, callback);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
        mNodeCallback = callback;
    }

    public DmcPalmNode(Size previewSize, int lensFacing, int sensorOrientation, NodeCallback callback, boolean isInoAsync) {
        this(previewSize, lensFacing, sensorOrientation, callback);
        mIsInitializationAsync = isInoAsync;
    }

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * The raw degrees are stored for getDeviceOrientation, but native code receives the rotation
     * that ImageUtils derives from degrees, lens facing and sensor orientation.
     */
    public void setDeviceOrientation(int degrees) {
        CLog.v(DMC_PALM_TAG, "setDeviceOrientation " + degrees);
        mDeviceOrientation = degrees;
        int rotation = ImageUtils.getObjectOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation);
        tryNativeCall(NATIVE_COMMAND_ORIENTATION, rotation);
    }

    /**
     * @see PalmNodeMeta
     **/
    public int getMode() {
        return mMode;
    }

    /**
     * @see PalmNodeMeta
     **/
    public boolean setMode(int detectionMode) {
        // The return value is true only for MODE_ACTIVE. mMode is written before the switch, so an
        // unrecognized value is stored before the exception is thrown.
        boolean needProcessBackgroundPreview = false;
        CLog.i(DMC_PALM_TAG, "PALM_DETECTION_MODE: " + detectionMode);
        mMode = detectionMode;
        switch (detectionMode) {
            case PalmNodeMeta.MODE_OFF:
                deinitialize();
                break;
            case PalmNodeMeta.MODE_IDLE:
                break;
            case PalmNodeMeta.MODE_ACTIVE:
                needProcessBackgroundPreview = true;
                // Skips initialize when the node is already ACTIVATED, so setting MODE_ACTIVE
                // twice does not initialize twice.
                if (mState != Node.State.ACTIVATED) {
                    initialize(true, mIsInitializationAsync);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unrecognized palm detection mode: " + detectionMode);
        }

        return needProcessBackgroundPreview;
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // Both conditions must hold; for example, in MODE_IDLE this returns false even when the
        // base class would process frames.
        return super.needProcessBackgroundPreview() && mMode == PalmNodeMeta.MODE_ACTIVE;
    }

    @Override
    protected void processBackgroundPreviewInternal(DirectBuffer imageBuffer, ImageInfo previewInfo, ExtraBundle extraBundle) {
        ImageInfo.StrideInfo strideInfo = previewInfo.getStrideInfo();
        try {
            CLog.v(DMC_PALM_TAG, "processBackgroundPreviewInternal - PreviewSize(%s), StrideInfo(%s)",
                   mPreviewSize.toString(), strideInfo.toString());

            // The timestamp sent here is the same Long type that the native callback later reports
            // beside each Rect.
            Boolean result = nativeCall(NATIVE_COMMAND_PROCESS_PALM, imageBuffer, strideInfo, previewInfo.getTimestamp());
            // A false result or an InvalidOperationException is only logged, so a failed frame
            // does not stop later frames.
            if (!result) {
                CLog.e(DMC_PALM_TAG, "processBackgroundPreviewInternal fail - process palm fail");
            }
        } catch (InvalidOperationException e) {
            CLog.e(DMC_PALM_TAG, "processBackgroundPreviewInternal fail - " + e);
        }
    }

    /**
     * Native callback id 1; forwards the timestamp and Rect unchanged, and the third argument is
     * unused.
     */
    private final NativeNode.NativeCallback mPalmRectDataNativeCallback = new NativeNode.NativeCallback<Long, Rect, Void>(1) {
        @Override
        public void onPostEventFromNative(Long timestamp, Rect rect,  Void v) {
            mNodeCallback.onPalmRect(timestamp, rect);
        }
    };

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParam) {
        // The callback is registered before the init command is sent, and super.onInitialized runs
        // only after both.
        setNativeCallback(mPalmRectDataNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mPreviewSize);
        super.onInitialized(initParam);
    }
}
