/*
 * Runs a two-camera bokeh capture through a native library. Initialization registers the native
 * callbacks and sends the camera id and calibration data. Then processPicture takes each YUV frame
 * of a capture and forwards that frame's metadata and image. The main camera's first frame also
 * sends one-time scene data and is copied into a reusable direct buffer, and sub frames are copied
 * into another. Once the last expected YUV input is set, processBokehCapture runs the native
 * bokeh, and sendNextNode emits the main and sub copies on the picture port and returns the
 * blurred result. Native callbacks fill a shared SEF map and debug arrays, which sendNextNode and
 * processBokehCapture hand on and clear once per capture.
 */
package com.samsung.android.camera.core2.node.dualBokeh.samsung.v1;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.ExtraCaptureInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.MemoryUtils;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class provides samsung bokeh process.
 *
 */
public class SecDualBokehNode extends DualBokehNodeBase {
    /**
     * Log tag for every log call in this class except the unsupported-format error in
     * processPicture, which uses getNodeTag() instead.
     */
    private static final CLog.Tag SEC_DUAL_BOKEH_V1_TAG = new CLog.Tag("V1/" + SecDualBokehNode.class.getSimpleName());

    /*****************************************************************************************************************
     * Native interface Constants
     *****************************************************************************************************************
     */

    private static final Command<Boolean> NATIVE_COMMAND_INIT = new Command<Boolean>(100) {};
    /**
     * Each command pairs a native id with the argument types that nativeCall or tryNativeCall must
     * receive, in this order. The type parameter is the result type, so Boolean commands report
     * success and Void commands give back nothing that this class reads.
     */
    private static final Command<Void> NATIVE_COMMAND_ORIENTATION = new Command<Void>(101, Integer.class) {};
    /**
     * Takes the frame, its size and whether it is the main frame. processPicture treats a false
     * result as a failure, reports error 2 and returns null.
     */
    private static final Command<Boolean> NATIVE_COMMAND_SET_BUFFER_INFO = new Command<Boolean>(
            102, DirectBuffer.class, Size.class, Boolean.class) {};
    /**
     * Sent for every frame, main or sub, with the values that setCaptureMetadataInfo gathers and
     * the main-frame flag.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_CAPTURE_METADATA_INFO = new Command<Void>(
            103, ExtraCaptureInfo.class, Boolean.class) {};
    /**
     * Takes the raw face list together with the active array and crop rectangles. setFaceInfo does
     * not convert the face bounds, unlike setFocusInfo.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_FACE_INFO =
            new Command<Void>(104, Face[].class, Rect.class, Rect.class) {};
    /**
     * Takes a focus rectangle already converted to image coordinates by setFocusInfo, plus the
     * picture size used for that conversion.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_FOCUS_INFO = new Command<Void>(
            105, Rect.class, Size.class) {};
    /**
     * The native side writes its output into the first buffer, reading the main copy from the
     * second, at the given output size. Its Boolean result decides whether sendNextNode forwards
     * the main and sub copies.
     */
    private static final Command<Boolean> NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE = new Command<Boolean>(
            106, DirectBuffer.class, DirectBuffer.class, Size.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_PICTURE_SKIN_SOFTEN_LEVEL = new Command<Void>(
            107, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_PICTURE_FACE_COLOR_LEVEL = new Command<Void>(
            108, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_PICTURE_BLUR_LEVEL = new Command<Void>(
            109, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_PICTURE_EFFECT_TYPE = new Command<Void>(
            110, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_PICTURE_EFFECT_LEVEL = new Command<Void>(
            111, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_BOKEH_STATE = new Command<Void>(
            112, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_FLIP_MODE = new Command<Void>(
            113, Integer.class) {};
    /**
     * Takes the LocaltmInitParam that setLocalTmInfo fills; it is sent only on the first main
     * frame and only when the dynamic shot extra info asks for LTM.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_LOCAL_TM_INFO = new Command<Void>(
    114, LocaltmNodeBase.LocaltmInitParam.class) {};
    /**
     * Takes the shot mode id, the expected main frame count and the expected sub frame count, all
     * as derived in setShotMode.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_SHOT_MODE = new Command<Void>(
            115, Integer.class, Integer.class, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_CAMERA_ID = new Command<Void>(
            116, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_CALIBRATION_DATA = new Command<Void>(
            117, DirectBuffer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_SENSOR_STREAM_TYPE = new Command<Void>(
            118, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_AF_MODE = new Command<Void>(
            119, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_TOF_CALIBRATION_DATA = new Command<Void>(
            120, DirectBuffer.class) {};
    /**
     * The depth map and the confidence map below each carry their own size and timestamp. Each is
     * sent at most once per capture, guarded by mSkipDepth and mSkipConfidenceMap.
     */
    private static final Command<Boolean> NATIVE_COMMAND_SET_TOF_DATA = new Command<Boolean>(
            121, DirectBuffer.class, Size.class, Long.class) {};
    private static final Command<Boolean> NATIVE_COMMAND_SET_CONFIDENCE_DATA = new Command<Boolean>(
            122, DirectBuffer.class, Size.class, Long.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_BUFFER_TIMESTAMP = new Command<Void>(
            123, Long.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_MAIN_PICTURE_SIZE = new Command<Void>(
            124, Size.class) {};
    /**
     * Preview info, the over-heat level and memory info are sent only when mMinorVersion is at
     * least 1.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_PREVIEW_INFO = new Command<Void>(
            125, DirectBuffer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_RELIGHT_LEVEL = new Command<Void>(
            126, Integer.class) {};
    /**
     * Accepts null, which processPicture passes when the bundle carries no night result.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_NIGHT_RESULT_INFO = new Command<Void>(
            127, byte[].class) {};
    /**
     * Used only in night shot mode, right before the bokeh process, with the retained sub copy and
     * its stride.
     */
    private static final Command<Void> NATIVE_COMMAND_SET_SUB_IMAGE_BUFFER =
            new Command<Void>(128, DirectBuffer.class, Size.class, ImageInfo.StrideInfo.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_OVER_HEAT_LEVEL =
            new Command<Void>(129, Integer.class) {};
    private static final Command<Void> NATIVE_COMMAND_SET_MEMORY_INFO =
            new Command<Void>(130, Long.class, Long.class) {};

    /*****************************************************************************************************************
     * Parameter Constants
     *****************************************************************************************************************
     */

    // DualBokeh parameter
    private static final long DEFAULT_SENSOR_WDR_EXPOSURE_TIME = 9999999L;

    /**
     * Minor part of this node's version info. It gates the over-heat, memory and preview-info
     * commands, which are skipped when it is 0.
     */
    private int mMinorVersion;

    /*****************************************************************************************************************
     * Member Variables
     *****************************************************************************************************************
     */

    // callback
    private final NodeCallback mNodeCallback;

    // bokeh process
    private int mBokehSkinSoftLevel;
    /**
     * The bokeh levels here and next to it hold the values last passed to the native library.
     * setBokehExtraInfo refreshes them from every frame's metadata, and onDeinitialized sets them
     * back to 0.
     */
    private int mBokehFaceColorLevel;
    private int mBokehBlurLevel;
    private int mBokehRelightLevel;
    private int mBokehEffectType;
    private int mBokehEffectLevel;
    /**
     * Last orientation passed through setDeviceOrientation. Unlike the bokeh levels,
     * onDeinitialized does not reset it.
     */
    private int mDeviceOrientation;
    /**
     * Native bokeh output, sized from the result capture size without stride. It is reused across
     * captures while its capacity still matches that size.
     */
    private DirectBuffer mBokehResultBuffer;
    /**
     * NV21 copy of the first main frame of a capture. processBokehCapture passes it to the native
     * bokeh and sendNextNode forwards it; it is reused while its capacity still fits the frame.
     */
    private DirectBuffer mMainResultBuffer;
    private boolean mIsBokehRelightSupport;
    private boolean mIsBokehEffectSupport;
    private Size mMainPictureSize;
    /**
     * ImageInfo copied from the first main frame. sendNextNode sets it to the main size for the
     * quickview, then to the output size and new stride info for the bokeh result.
     */
    private ImageInfo mPictureImageInfo;
    /**
     * Main frames seen in the current capture. The value 1 triggers the one-time setup in
     * processPicture. sendNextNode, reconfigure, onInitialized and onDeinitialized reset it to 0.
     */
    private int mMainFrameCount;
    /**
     * Native metadata keyed by slot: 0 to 2 hold the default metadata, 3 depth, 4 confidence, 5
     * core info and 6 the AI mask. sendNextNode copies the map into the result bundle and clears
     * it, and reconfigure also clears it.
     */
    private final Map<Integer, byte[]> mSefData = new ConcurrentHashMap<Integer, byte[]>();
    /**
     * Debug arrays delivered by native callbacks. processBokehCapture attaches each one to the
     * picture info once and then sets it back to null.
     */
    private byte[] mLtmDebugInfo = null;
    private byte[] mBokehDebugInfo = null;
    /**
     * Calibration blob read from the capability. onInitialized sends it to the native side, and
     * reconfigure sends it again when the camera id changes.
     */
    private byte[] mDualCalibration;
    private int mCameraId;
    private String mMainPhysicalId;
    /**
     * Depth calibration for the main physical camera. It is sent only when it is non-null and
     * mAvailableTofData is true.
     */
    private byte[] mTofCalibration;
    /**
     * True when the capability lists at least one DEPTH16 size for the main physical camera. Only
     * the constructor sets it.
     */
    private boolean mAvailableTofData;
    /**
     * True only when the capability lists more than one flip mode. A single listed mode counts as
     * no flip support.
     */
    private boolean mAvailableFlipMode;
    private CamCapability mCamCapability;
    /**
     * Per-capture guards that keep depth and confidence data to one native call each. sendNextNode
     * clears them for the next capture.
     */
    private boolean mSkipDepth;
    private boolean mSkipConfidenceMap;
    /**
     * Size, copied ImageInfo and NV21 copy of the latest sub frame. Every sub frame overwrites
     * them, so processBokehCapture and sendNextNode see the most recent one.
     */
    private Size mSubPictureSize;
    private ImageInfo mSubPictureImageInfo;
    private DirectBuffer mSubResultBuffer;
    /**
     * Used by setMemoryInfo to read available memory and the low-memory threshold.
     */
    private final ActivityManager mActivityManager;

    // native callback
    private final NativeCallback mDualBokehProgressNativeCallback = new NativeCallback<Integer, Void, Void>(
            1) {
        @Override
        public void onPostEventFromNative(Integer arg1, Void arg2, Void arg3) {

        }
    };

    /**
     * Passes native error codes to the node callback unchanged.
     */
    private final NativeCallback mDualBokehErrorNativeCallback = new NativeCallback<Integer, Void, Void>(
            2) {
        @Override
        public void onPostEventFromNative(Integer errorCode, Void arg2, Void arg3) {
            if (mNodeCallback != null) {
                mNodeCallback.onError(errorCode);
            }
        }
    };

    /**
     * Stores three arrays from one native event under SEF slots 0, 1 and 2, replacing any values
     * stored earlier in the same capture.
     */
    private final NativeCallback mDualBokehDefaultMetaDataNativeCallback = new NativeCallback<byte[], byte[], byte[]>(
            3) {
        @Override
        public void onPostEventFromNative(byte[] dofMetaData, byte[] depthMap,
                byte[] extraData) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "set SefData: dofMetadata, depthMap, extraData");
            if (mSefData != null) {
                mSefData.put(0, dofMetaData);
                mSefData.put(1, depthMap);
                mSefData.put(2, extraData);
            }
        }
    };

    /**
     * A null depth payload is skipped, because a ConcurrentHashMap rejects null values. Slot 3
     * then keeps whatever it held before.
     */
    private final NativeCallback mDualBokehTofMetaDataNativeCallback = new NativeCallback<byte[], Void, Void>(
            4) {
        @Override
        public void onPostEventFromNative(byte[] tofData, Void arg2, Void arg3) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "set SefData: tof data");
            if (mSefData != null) {
                if (tofData != null) {
                    CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehTofMetaDataNativeCallback: " +
                            "tof data size=" + tofData.length);
                    mSefData.put(3, tofData);
                }
            }
        }
    };

    /**
     * Stores confidence data in SEF slot 4 and skips a null payload, as the depth callback does.
     */
    private final NativeCallback mDualBokehConfidenceMetaDataNativeCallback = new NativeCallback<byte[], Void, Void>(
            5) {
        @Override
        public void onPostEventFromNative(byte[] confidenceData, Void arg2, Void arg3) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "set confidence data");
            if (mSefData != null) {
                if (confidenceData != null) {
                    CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehConfidenceMetaDataNativeCallback: " +
                            "confidence data size=" +  confidenceData.length);
                    mSefData.put(4, confidenceData);
                }
            }
        }
    };

    /**
     * Keeps the latest local tm debug array, or clears it when the payload is null.
     * processBokehCapture later attaches it to the picture info.
     */
    private final NativeCallback mDualBokehLocalTmDebugDataNativeCallback = new NativeCallback<byte[], Void, Void>(
            6) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg2, Void arg3) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "get local tm debug data");
            if (debugInfo != null) {
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehLocalTmDebugDataNativeCallback: " +
                        "debugInfo size=" +  debugInfo.length);
                mLtmDebugInfo = debugInfo;
            } else {
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehLocalTmDebugDataNativeCallback: " +
                        "debugInfo is null.");
                mLtmDebugInfo = null;
            }
        }
    };

    /**
     * Stores core info in SEF slot 5 and skips a null payload.
     */
    private final NativeCallback mDualBokehCoreInfoMetaDataNativeCallback = new NativeCallback<byte[], Void, Void>(
            7) {
        @Override
        public void onPostEventFromNative(byte[] coreInfo, Void arg2, Void arg3) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "set core info data");
            if (mSefData != null) {
                if (coreInfo != null) {
                    CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehCoreInfoMetaDataNativeCallback: " +
                            "coreInfo size=" +  coreInfo.length);
                    mSefData.put(5, coreInfo);
                }
            }
        }
    };

    /**
     * Keeps the latest bokeh debug array, or clears it when the payload is null. It is consumed
     * the same way as the local tm debug data.
     */
    private final NativeCallback mDualBokehBokehDebugDataNativeCallback = new NativeCallback<byte[], Void, Void>(
            8) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg2, Void arg3) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "get bokeh debug data");
            if (debugInfo != null) {
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehBokehDebugDataNativeCallback: " +
                        "debugInfo size=" +  debugInfo.length);
                mBokehDebugInfo = debugInfo;
            } else {
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehBokehDebugDataNativeCallback: " +
                        "debugInfo is null.");
                mBokehDebugInfo = null;
            }
        }
    };

    /**
     * Stores the AI mask in SEF slot 6 and skips a null payload.
     */
    private final NativeCallback mDualBokehAIMaskMapDataNativeCallback = new NativeCallback<byte[], Void, Void>(
            9) {
        @Override
        public void onPostEventFromNative(byte[] aiMask, Void arg2, Void arg3) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "set AI mask map data");
            if (mSefData != null) {
                if (aiMask != null) {
                    CLog.i(SEC_DUAL_BOKEH_V1_TAG, "DualBokehAIMaskMapDataNativeCallback: " +
                            "AI mask map size=" +  aiMask.length);
                    mSefData.put(6, aiMask);
                }
            }
        }
    };

    /**
     * Constructor
     *
     * @param dualBokehInitParam Parameter Class for DualBokehNode initialization
     * @param callback           Callback for DualBokehNode
     */
    public SecDualBokehNode(DualBokehInitParam dualBokehInitParam, NodeCallback callback) {
        super(2300100, SEC_DUAL_BOKEH_V1_TAG, true);

        // The version info is logged here, and its minor part is kept in mMinorVersion to gate the
        // newer commands.
        NodeFeature.NodeVersionInfo versionInfo = NodeFeature.getNodeVersionInfo(this.getClass());
        CLog.v(SEC_DUAL_BOKEH_V1_TAG, "SecDualBokehNode(v%d.%d) - dualBokehInitParam %s, callback %s",
                versionInfo.majorVersion, versionInfo.minorVersion, dualBokehInitParam, callback);

        // Both arguments are checked before any field is read from them.
        ConditionChecker.checkNotNull(dualBokehInitParam, "dualBokehInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        // The calibration blobs are only stored at this point. onInitialized sends them after the
        // native library has been initialized.
        mDualCalibration = dualBokehInitParam.camCapability.getSamsungLogicalMultiCameraDualCalibration();
        mMainPhysicalId = dualBokehInitParam.camCapability.getSamsungLogicalMultiCameraMainPhysicalId();
        mIsBokehRelightSupport = dualBokehInitParam.camCapability.getSamsungFeatureBokehRelightAvailable();
        mIsBokehEffectSupport = dualBokehInitParam.camCapability.getSamsungFeatureBokehSpecialEffectAvailable();
        // Depth calibration and the available depth sizes are looked up by mMainPhysicalId, so
        // that id must be read first, as it is two lines above.
        mTofCalibration = dualBokehInitParam.camCapability.getSamsungDepthCalibration(mMainPhysicalId);
        mAvailableTofData = dualBokehInitParam.camCapability
                .getSamsungDepthAvailableDepthSizes(mMainPhysicalId,ImageFormat.DEPTH16).size() > 0;
        mNodeCallback = callback;
        // Integer.parseInt throws NumberFormatException when the capability's camera id is not a
        // decimal number. The parsed value is compared in reconfigure to detect a camera change.
        mCameraId = Integer.parseInt(dualBokehInitParam.camCapability.getCameraId());
        mAvailableFlipMode =
                dualBokehInitParam.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = dualBokehInitParam.camCapability;
        mSkipDepth = false;
        mSkipConfidenceMap = false;
        mMinorVersion = versionInfo.minorVersion;
        mActivityManager = (ActivityManager) dualBokehInitParam.context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Refreshes the capability-derived flags and drops SEF data left from any unfinished capture.
     * The native camera id and both calibration blobs are sent again only when the numeric camera
     * id changes.
     */
    @Override
    public synchronized void reconfigure(Object initParam) {
        super.reconfigure(initParam);

        DualBokehInitParam param = (DualBokehInitParam) initParam;
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "reconfigure - %s", param);

        mMainPhysicalId = param.camCapability.getSamsungLogicalMultiCameraMainPhysicalId();
        mIsBokehRelightSupport = param.camCapability.getSamsungFeatureBokehRelightAvailable();
        mIsBokehEffectSupport = param.camCapability.getSamsungFeatureBokehSpecialEffectAvailable();
        mAvailableFlipMode =
                param.camCapability.getSamsungScalerFlipAvailableModes().length > 1;
        mCamCapability = param.camCapability;
        mSefData.clear();

        // For example, reconfiguring from camera id "2" to "2" resends nothing, while a change
        // from "0" to "2" resends the id and both calibrations.
        int cameraId = Integer.parseInt(param.camCapability.getCameraId());
        if (mCameraId != cameraId) {
            mCameraId = cameraId;
            setCameraId(mCameraId);

            mDualCalibration = param.camCapability.getSamsungLogicalMultiCameraDualCalibration();
            if (mDualCalibration != null) {
                // The array is copied into a direct ByteBuffer and wrapped as a DirectBuffer, the
                // argument type the calibration command declares.
                ByteBuffer calibrateBuffer = ByteBuffer.allocateDirect(mDualCalibration.length);
                calibrateBuffer.put(mDualCalibration);
                DirectBuffer dualCalibration = DirectBuffer.wrap(calibrateBuffer, false);
                nativeCall(NATIVE_COMMAND_SET_CALIBRATION_DATA, dualCalibration);
            } else {
                CLog.e(SEC_DUAL_BOKEH_V1_TAG, "mDualCalibration is null on reconfigure");
            }

            mTofCalibration = param.camCapability.getSamsungDepthCalibration(mMainPhysicalId);
            // mAvailableTofData still comes from the constructor's capability, because reconfigure
            // does not recompute it.
            if (mTofCalibration != null && mAvailableTofData) {
                ByteBuffer calibrateBuffer = ByteBuffer.allocateDirect(mTofCalibration.length);
                calibrateBuffer.put(mTofCalibration);
                DirectBuffer tofCalibration = DirectBuffer.wrap(calibrateBuffer, false);
                nativeCall(NATIVE_COMMAND_SET_TOF_CALIBRATION_DATA, tofCalibration);
            } else {
                CLog.w(SEC_DUAL_BOKEH_V1_TAG, "mTofCalibration fail on reconfigure, mAvailableTofData : "
                        + mAvailableTofData + ", mTofCalibration : "
                        + (mTofCalibration == null ? "null" : mTofCalibration.length));
            }
        }

        // Starts the next capture's main-frame count from zero, so its first main frame runs the
        // one-time setup again.
        mMainFrameCount = 0;

    }

    /**
     * @return DeviceOrientation
     */
    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * sets DeviceOrientation
     *
     * @param deviceOrientation DeviceOrientation to set
     */
    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        // Stored first, then forwarded with tryNativeCall, as every public setter here does. The
        // capture path uses nativeCall instead.
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setDeviceOrientation " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;
        tryNativeCall(NATIVE_COMMAND_ORIENTATION, deviceOrientation);
    }

    /**
     * @return Face Color Level
     */
    @Override
    public int getFaceColorLevel() {
        return mBokehFaceColorLevel;
    }

    /**
     * @param level set Face Color Level
     */
    @Override
    public void setFaceColorLevel(int level) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setFaceColorLevel " + level);
        // setBokehExtraInfo calls this for every frame, with the beauty skin color from the
        // capture result or 0.
        mBokehFaceColorLevel = level;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_FACE_COLOR_LEVEL, level);
    }

    /**
     * @return Skin Soft Level
     */
    @Override
    public int getSkinSoftenLevel() {
        return mBokehSkinSoftLevel;
    }

    /**
     * sets Skin Soft Level
     *
     * @param level Skin Soft Level to set
     */
    @Override
    public void setSkinSoftenLevel(int level) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setPictureSkinSoftenLevel " + level);
        // Driven per frame by the beauty face retouch level, which defaults to 0 when the result
        // lacks it.
        mBokehSkinSoftLevel = level;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_SKIN_SOFTEN_LEVEL, level);
    }

    @Override
    public int getBokehBlurLevel() {
        return mBokehBlurLevel;
    }

    @Override
    public void setBokehBlurLevel(int level) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setBokehBlurLevel " + level);
        // Capture metadata drives this only when special effects are not supported. With effects,
        // the blur level stays at its last value.
        mBokehBlurLevel = level;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_BLUR_LEVEL, level);
    }

    /**
     * @return Bokeh Relight Level
     */
    @Override
    public int getBokehRelightLevel() {
        return mBokehRelightLevel;
    }

    /**
     * @param level set Bokeh Relight Level
     */
    @Override
    public void setBokehRelightLevel(int level) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setBokehRelightLevel " + level);
        // Capture metadata drives this only when the capability reports relight support.
        mBokehRelightLevel = level;
        tryNativeCall(NATIVE_COMMAND_SET_RELIGHT_LEVEL, level);
    }

    /**
     * @return Bokeh Effect Type
     */
    @Override
    public int getBokehEffectType() {
        return mBokehEffectType;
    }

    /**
     * sets Bokeh Effect Type
     *
     * @param type Bokeh Effect Type to set
     */
    @Override
    public void setBokehEffectType(int type) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setBokehEffectType " + type);
        // Type and level come from the first two entries of the special-effect info, or are both 0
        // when that array is missing or too short.
        mBokehEffectType = type;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_EFFECT_TYPE, type);
    }

    /**
     * @return Bokeh Effect Level
     */
    @Override
    public int getBokehEffectLevel() {
        return mBokehEffectLevel;
    }

    /**
     * sets Bokeh Effect Level
     *
     * @param level Bokeh Effect Level to set
     */
    @Override
    public void setBokehEffectLevel(int level) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setBokehEffectLevel " + level);
        mBokehEffectLevel = level;
        tryNativeCall(NATIVE_COMMAND_SET_PICTURE_EFFECT_LEVEL, level);
    }

    /**
     * sets bokeh state
     *
     * @param state bokeh state
     */
    @Override
    public void setBokehState(int state) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setBokehState " + state);
        // Not stored. processPicture calls this for each sub frame, with the bokeh state from that
        // frame's result or 0.
        tryNativeCall(NATIVE_COMMAND_SET_BOKEH_STATE, state);
    }

    /**
     * sets FlipMode
     *
     * @param flipMode FlipMode to set
     */
    @Override
    public void setFlipMode(int flipMode) {
        // Not stored. It is called per frame only when mAvailableFlipMode is true.
        tryNativeCall(NATIVE_COMMAND_SET_FLIP_MODE, flipMode);
    }

    /**
     * sets Camera ID
     *
     * @param cameraId Camera ID to set
     */
    @Override
    public void setCameraId(int cameraId) {
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setCameraId " + cameraId);
        // Not stored here. onInitialized and reconfigure pass mCameraId, which they keep
        // themselves.
        tryNativeCall(NATIVE_COMMAND_SET_CAMERA_ID, cameraId);
    }

    /**
     * processes picture
     *
     * @param picture     picture image buffer of YUV format (Master/Slave, Wide/Tele etc)
     * @param resultMeta  captured picture extra data
     * @return DualBokeh result buffer
     */
    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle resultMeta) {
        // Called once per YUV frame of a capture. It returns null until the frame that reaches the
        // maximum YUV input count, which returns the bokeh result. Failures report error 1 for a
        // missing size, or 2 for a rejected buffer or an InvalidOperationException, and return
        // null.
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture E - picture %s", picture);

        ImageBuffer dualBokehResult = null;
        boolean isMainPhysicalId;

        // img capture info
        ImageInfo info = picture.getImageInfo();
        TotalCaptureResult captureResult = info.getCaptureResult();
        Size pictureSize = info.getSize();

        // Checked before anything is sent to the native side, so a frame without a size leaves all
        // per-capture state unchanged.
        if (pictureSize == null) {
            CLog.e(SEC_DUAL_BOKEH_V1_TAG, "processPicture X: failed because pictureSize is null");
            mNodeCallback.onError(1);
            return null;
        }
        // Depth and confidence data are sent before the format check, and only the first bundle
        // carrying each one in a capture is used.
        setTofAndConfidenceData(resultMeta);
        ImageInfo.StrideInfo strideInfo = info.getStrideInfo();

        Integer sensorStreamType = null;
        // The sensor stream type is read only when sensor crop is available. Otherwise null is
        // passed to the active array lookup and no stream type command is sent.
        if (mCamCapability.getSamsungFeatureSensorCropAvailable()) {
            sensorStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
        }
        Rect activeArraySize = mCamCapability.getSensorInfoActiveArraySize(sensorStreamType);

        // processing
        if (info.getFormat() != ImageFormat.YUV_420_888) {
            // A frame that is not YUV_420_888 is only logged. It falls through to return null
            // without calling onError.
            CLog.e(getNodeTag(), "PictureCallbackHelper onPictureTaken - unsupported pictureFormat %d", info.getFormat());
        } else {
            try {
                // The bundle's main-id flag wins when present. Without it, the frame is main only
                // when its physical id equals mMainPhysicalId; for example, with main id "0" and
                // frame id "2" it is a sub frame.
                isMainPhysicalId = Optional.ofNullable(resultMeta.get(ExtraBundle.MULTI_PICTURE_INFO_MAIN_PHYSICAL_ID))
                        .orElse(mMainPhysicalId != null && mMainPhysicalId.equals(picture.getImageInfo().getPhysicalId()));

                CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture - isMainPhysicalId : "
                                + isMainPhysicalId +", getCurrentYuvCount : " + getCurrentYuvCount()
                                + " , getMaxYuvInputCount : " + getMaxYuvInputCount());

                if (isMainPhysicalId) {
                    mMainFrameCount++;
                }

                // Sent for every frame, so the native side gets exposure and zoom data from both
                // cameras.
                setCaptureMetadataInfo(isMainPhysicalId, activeArraySize, strideInfo, captureResult);

                // Shot mode is sent with the first YUV input of the capture, whichever camera it
                // came from.
                if (getCurrentYuvCount() == 1) {
                    setShotMode(captureResult);
                }

                // Only the first main frame of a capture sends scene setup and copies the main
                // image. Later main frames skip this block and, being main, also skip the sub
                // branch below.
                if (isMainPhysicalId && mMainFrameCount == 1) {
                    setOverHeatLevel(captureResult);
                    setMemoryInfo();
                    setPreviewInfo(captureResult);
                    setAfMode(captureResult);
                    setMainResultBufferAndSize(picture, captureResult);
                    setFaceInfo(captureResult, activeArraySize);
                    setFocusInfo(pictureSize, activeArraySize, captureResult);
                    // set night result info
                    byte[] nightResultInfo = null;
                    // When the bundle has no night result, null is sent so the native side
                    // receives the command on every first main frame.
                    if (resultMeta.get(ExtraBundle.NIGHT_INFO_PROCESS_RESULT) != null) {
                        nightResultInfo =
                                resultMeta.get(ExtraBundle.NIGHT_INFO_PROCESS_RESULT);
                    }
                    nativeCall(NATIVE_COMMAND_SET_NIGHT_RESULT_INFO, nightResultInfo);

                    // set local tm info
                    int dsExtraInfo = Optional.ofNullable(SemCaptureResult
                            .get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                            .orElse(0);
                    // The dynamic shot extra info defaults to 0 when missing, and local tm info is
                    // sent only when PublicMetadata says that value needs LTM.
                    if (PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo)) {
                        setLocalTmInfo(pictureSize, activeArraySize, captureResult);
                    }
                } else if (!isMainPhysicalId) {
                    // Every sub frame is copied, and each copy overwrites the previous one.
                    setSubResultBuffer(picture);
                    // set sub bokeh state
                    int bokehState = Optional.ofNullable(SemCaptureResult
                            .get(captureResult, SemCaptureResult.CONTROL_BOKEH_STATE))
                            .orElse(0);
                    setBokehState(bokehState);
                }

                // Per-frame levels, flip mode and timestamp go out before the frame itself is
                // handed over below.
                setBokehExtraInfo(picture, resultMeta, sensorStreamType, captureResult);

                // set DualBokeh buffer and processing
                if (nativeCall(NATIVE_COMMAND_SET_BUFFER_INFO, picture, pictureSize,
                        isMainPhysicalId).booleanValue()) {
                    // The bokeh runs only once the YUV count reaches the maximum input count.
                    // Earlier frames return null after their buffer is accepted.
                    if (isMaxYuvInputCount()) {
                        dualBokehResult = processBokehCapture(resultMeta, captureResult);
                    }
                } else {
                    CLog.e(SEC_DUAL_BOKEH_V1_TAG,
                            "processPicture X: failed to set buffer");
                    mNodeCallback.onError(2);
                    return null;
                }
            } catch (InvalidOperationException e) {
                // An InvalidOperationException from any step above is reported as error 2, and
                // null is returned.
                CLog.e(SEC_DUAL_BOKEH_V1_TAG, "processPicture X: fail - " + e);
                mNodeCallback.onError(2);
                return null;
            }
        }
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture X");
        return dualBokehResult;
    }

    /**
     * The first frame in a capture whose bundle carries a depth or confidence buffer sends it and
     * sets the matching skip flag. Later frames with the same data are ignored until sendNextNode
     * clears the flags.
     */
    private void setTofAndConfidenceData(ExtraBundle resultMeta) {
        Optional.ofNullable(resultMeta.get(ExtraBundle.MULTI_PICTURE_DATA_TOF_DEPTH)).ifPresent(tofImageBuffer -> {
            if (!mSkipDepth) {
                nativeCall(NATIVE_COMMAND_SET_TOF_DATA, tofImageBuffer, tofImageBuffer.getImageInfo().getSize(), tofImageBuffer.getImageInfo().getTimestamp());
                mSkipDepth = true;
            }
        });
        Optional.ofNullable(resultMeta.get(ExtraBundle.MULTI_PICTURE_DATA_CONFIDENCE)).ifPresent(confidenceMapBuffer -> {
            if (!mSkipConfidenceMap) {
                nativeCall(NATIVE_COMMAND_SET_CONFIDENCE_DATA, confidenceMapBuffer, confidenceMapBuffer.getImageInfo().getSize(), confidenceMapBuffer.getImageInfo().getTimestamp());
                mSkipConfidenceMap = true;
            }
        });
    }

    private void setOverHeatLevel(TotalCaptureResult captureResult) {
        if(mMinorVersion >= 1) {
            // Defaults to 0 when the result lacks the over-heat hint, and is logged in hex, e.g.
            // 0x2 for 2.
            int overHeatLevel = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_OVER_HEAT_HINT)).orElse(0);
            CLog.v(SEC_DUAL_BOKEH_V1_TAG, "processPicture: overHeatLevel = 0x%X", overHeatLevel);
            nativeCall(NATIVE_COMMAND_SET_OVER_HEAT_LEVEL, overHeatLevel);
        }
    }

    private void setMemoryInfo() {
        if(mMinorVersion >= 1) {
            // Sends available memory and the low-memory threshold as two longs, in that order.
            final ActivityManager.MemoryInfo memoryInfo = MemoryUtils.getMemoryInfo(mActivityManager);
            CLog.v(SEC_DUAL_BOKEH_V1_TAG, "processPicture: memoryInfo = {available %d, threshold %d}",
                    memoryInfo.availMem, memoryInfo.threshold);
            nativeCall(NATIVE_COMMAND_SET_MEMORY_INFO, memoryInfo.availMem, memoryInfo.threshold);
        }
    }

    private void setPreviewInfo(TotalCaptureResult captureResult) {
        if (mMinorVersion >= 1) {
            byte[] previewInfo = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BOKEH_DUAL_PREVIEW_INFO);
            // A missing preview-info array is logged and skipped, without raising an error.
            // Otherwise it is copied into direct memory like the calibration blobs.
            if (previewInfo != null) {
                ByteBuffer previewInfoBuffer = ByteBuffer.allocateDirect(previewInfo.length);
                previewInfoBuffer.put(previewInfo);
                DirectBuffer previewInfoDirectBuffer = DirectBuffer.wrap(previewInfoBuffer, false);
                nativeCall(NATIVE_COMMAND_SET_PREVIEW_INFO, previewInfoDirectBuffer);
            } else {
                CLog.e(SEC_DUAL_BOKEH_V1_TAG, "processPicture - Preview info is null.");
            }
        }
    }

    private void setAfMode(TotalCaptureResult captureResult) {
        // The standard AF mode key is read through the same SemCaptureResult accessor. A null
        // value sends nothing.
        Integer afMode = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_MODE);
        if (afMode != null) {
            CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture - af mode is " + afMode);
            nativeCall(NATIVE_COMMAND_SET_AF_MODE, afMode);
        } else {
            CLog.e(SEC_DUAL_BOKEH_V1_TAG, "processPicture - af mode is null");
        }
    }

    /**
     * Derives the shot mode and the expected frame counts from the dynamic shot hint, which
     * defaults to 0 when missing.
     */
    private void setShotMode(TotalCaptureResult captureResult) {
        int dynamicShotInfo =
                Optional.ofNullable(SemCaptureResult
                        .get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);

        int dsMode = PublicMetadata.getDsMode(dynamicShotInfo);
        boolean isNightMode = PublicMetadata.isDualBokehNightDsMode(dsMode);

        // Night mode fixes one main frame and takes the sub count from the hint; any other mode
        // fixes one sub frame. For example, a night hint carrying sub count 3 sends main 1 and sub
        // 3.
        int mainFrameCount = isNightMode
                ? 1
                : PublicMetadata.getDsPicMainCount(dynamicShotInfo);
        int subFrameCount = isNightMode
                ? PublicMetadata.getDsPicSubCount(dynamicShotInfo)
                : 1;

        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture - dsMode(0x%X)"
                        + ", main cnt : %d, sub cnt : %d"
                , dsMode, mainFrameCount, subFrameCount);
        nativeCall(NATIVE_COMMAND_SET_SHOT_MODE, dsMode, mainFrameCount, subFrameCount);
    }

    /**
     * Copies the main frame into mMainResultBuffer as NV21, sized by getNV21BufferSize with the
     * frame's stride. It also keeps copies of the frame's size and ImageInfo for
     * processBokehCapture and sendNextNode.
     */
    private void setMainResultBufferAndSize(ImageBuffer picture, TotalCaptureResult captureResult) {
        ImageInfo info = picture.getImageInfo();
        TotalCaptureResult totalCaptureResult = info.getCaptureResult();
        Size pictureSize = info.getSize();
        ImageInfo.StrideInfo strideInfo = info.getStrideInfo();
        int pictureAllocateSize = ImageUtils.getNV21BufferSize(pictureSize, strideInfo);

        mMainPictureSize = new Size(pictureSize.getWidth(), pictureSize.getHeight());
        // The ImageInfo is copied, so later changes to size, stride and debug info do not touch
        // the incoming frame's info.
        mPictureImageInfo = new ImageInfo(picture.getImageInfo());
        mPictureImageInfo.setCaptureResult(totalCaptureResult);

        // The buffer is reallocated only when the required size differs, and the old one is
        // released first. An unchanged size reuses the same buffer across captures.
        if (mMainResultBuffer == null || mMainResultBuffer.capacity() != pictureAllocateSize) {
            Optional.ofNullable(mMainResultBuffer).ifPresent(DirectBuffer::release);
            mMainResultBuffer = DirectBuffer.allocate(pictureAllocateSize);
        }
        // Rewinding before the copy makes it start at offset 0, and rewinding after leaves the
        // buffer ready for the native call.
        mMainResultBuffer.rewind();
        picture.get(mMainResultBuffer);
        mMainResultBuffer.rewind();

        nativeCall(NATIVE_COMMAND_SET_MAIN_PICTURE_SIZE, mMainPictureSize);
    }

    /**
     * Same copy as setMainResultBufferAndSize, but for the sub frame and without a native size
     * command.
     */
    private void setSubResultBuffer(ImageBuffer picture) {
        ImageInfo info = picture.getImageInfo();
        TotalCaptureResult totalCaptureResult = info.getCaptureResult();
        Size pictureSize = info.getSize();
        ImageInfo.StrideInfo strideInfo = info.getStrideInfo();
        int pictureAllocateSize = ImageUtils.getNV21BufferSize(pictureSize, strideInfo);

        mSubPictureSize = new Size(pictureSize.getWidth(), pictureSize.getHeight());
        mSubPictureImageInfo = new ImageInfo(picture.getImageInfo());
        mSubPictureImageInfo.setCaptureResult(totalCaptureResult);

        if (mSubResultBuffer == null || mSubResultBuffer.capacity() != pictureAllocateSize) {
            Optional.ofNullable(mSubResultBuffer).ifPresent(DirectBuffer::release);
            mSubResultBuffer = DirectBuffer.allocate(pictureAllocateSize);
        }
        mSubResultBuffer.rewind();
        picture.get(mSubResultBuffer);
        mSubResultBuffer.rewind();
    }

    private void setBokehExtraInfo(ImageBuffer picture,
            ExtraBundle resultMeta, Integer sensorStreamType, TotalCaptureResult captureResult) {
        // The stream type is sent only when processPicture read one, which requires sensor crop
        // support.
        Optional.ofNullable(sensorStreamType).ifPresent(type -> nativeCall(NATIVE_COMMAND_SET_SENSOR_STREAM_TYPE, type));

        // set Bokeh Process Data
        if (mIsBokehRelightSupport) {
            // Marks the result bundle as relight-capable before the relight level is sent.
            resultMeta.put(ExtraBundle.DUAL_BOKEH_INFO_RELIGHT_SUPPORTED, true);
            int bokehRelightLevel =
                    Optional.ofNullable(SemCaptureResult
                            .get(captureResult, SemCaptureResult.CONTROL_BOKEH_RELIGHT_LEVEL))
                            .orElse(0);
            setBokehRelightLevel(bokehRelightLevel);
        }
        if (mIsBokehEffectSupport) {
            int[] bokehEffectInfo =
                    SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BOKEH_SPECIAL_EFFECT_INFO);
            // Example: effect info {3, 50} sends type 3 and level 50, while a null or one-entry
            // array sends 0 for both.
            if (bokehEffectInfo == null || bokehEffectInfo.length < 2) {
                setBokehEffectType(0);
                setBokehEffectLevel(0);
            } else {
                setBokehEffectType(bokehEffectInfo[0]);
                setBokehEffectLevel(bokehEffectInfo[1]);
            }
        } else {
            // Used only without effect support, with the blur strength from the result or 0.
            int bokehBlurStrength =
                    Optional.ofNullable(SemCaptureResult
                            .get(captureResult, SemCaptureResult.CONTROL_BOKEH_BLUR_STRENGTH))
                            .orElse(0);
            setBokehBlurLevel(bokehBlurStrength);
        }
        if (mAvailableFlipMode) {
            int flipMode = Optional.ofNullable(SemCaptureResult
                    .get(captureResult, SemCaptureResult.SCALER_FLIP_MODE)).orElse(0);
            setFlipMode(flipMode);
        }
        // Beauty retouch and skin color are sent for every frame, each defaulting to 0.
        int beautyFaceRetouchLevel =
                Optional.ofNullable(SemCaptureResult
                        .get(captureResult, SemCaptureResult.CONTROL_BEAUTY_FACE_RETOUCH_LEVEL))
                        .orElse(0);
        setSkinSoftenLevel(beautyFaceRetouchLevel);
        int beautyFaceSkinColor = Optional.ofNullable(SemCaptureResult
                .get(captureResult, SemCaptureResult.CONTROL_BEAUTY_FACE_SKIN_COLOR)).orElse(0);
        setFaceColorLevel(beautyFaceSkinColor);

        // Common
        nativeCall(NATIVE_COMMAND_SET_BUFFER_TIMESTAMP, picture.getImageInfo().getTimestamp());
    }

    // Set Capture Meta Data
    private void setCaptureMetadataInfo(boolean isMainPhysicalId, Rect activeArraySize, ImageInfo.StrideInfo strideInfo, TotalCaptureResult captureResult) {
        // Builds an ExtraCaptureInfo from this frame's result, substituting fixed defaults for any
        // missing key, and sends it for main and sub frames alike.
        ExtraCaptureInfo info = new ExtraCaptureInfo();
        info.brightnessValue = Optional.ofNullable(SemCaptureResult
                .get(captureResult, SemCaptureResult.CONTROL_BRIGHTNESS_VALUE)).orElse(0);
        // Missing sensitivity and exposure values fall back to two-entry arrays, matching the
        // two-value form of those keys.
        info.iso = Optional
                .ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY))
                .orElse(new int[] {99, 99});
        info.shutterSpeed = Optional
                .ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_EXPOSURE_TIME))
                .orElse(new long[] {DEFAULT_SENSOR_WDR_EXPOSURE_TIME, DEFAULT_SENSOR_WDR_EXPOSURE_TIME});
        info.drcGain = Optional
                .ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
        // A missing gyro state becomes -1, not 0.
        info.sensorGyroState = Optional
                .ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_GYRO_STATE)).orElse(-1);
        // Row stride and height slice come from the frame's own stride info, so padded rows are
        // described to the native side.
        info.rowStride = strideInfo.getRowStride();
        info.heightSlice = strideInfo.getHeightSlice();
        // The vendor crop key is preferred and the standard crop key is the fallback. The argument
        // to orElse is read even when the vendor key is present.
        Rect cropRegion = Optional
                .ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));

        Float zoomRatio = SemCaptureResult.get(captureResult ,SemCaptureResult.SCALER_ZOOM_RATIO);
        // A reported zoom ratio in [0.5, 1.0) is used directly. Otherwise the ratio is active
        // width over crop width, e.g. 4000 / 2000 = 2.0, and if there is no crop either, zoomRatio
        // is not set here.
        if (zoomRatio != null && zoomRatio < 1.0f && zoomRatio >= 0.5f) {
            info.zoomRatio = zoomRatio;
        } else if (cropRegion != null) {
            info.zoomRatio = (float) activeArraySize.width() / cropRegion.width();
        }
        info.ev = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);
        // Lens focus distance defaults to 1.0f and EV to 0 when the result lacks them.
        info.lensFocusDistance = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.LENS_FOCUS_DISTANCE)).orElse(1.0f);
        CLog.v(SEC_DUAL_BOKEH_V1_TAG, "processPicture: " + info);
        nativeCall(NATIVE_COMMAND_SET_CAPTURE_METADATA_INFO, info, isMainPhysicalId);
    }

    /**
     * Runs the native bokeh once all inputs are set, attaches debug info to the picture info, and
     * returns what sendNextNode produces.
     */
    private ImageBuffer processBokehCapture(ExtraBundle resultMeta, TotalCaptureResult captureResult) {
        ImageBuffer dualBokehResult;
        Boolean isBokehSuccess;

        // Normally the first main frame has already filled this buffer. If it is null, a buffer is
        // allocated from the stored main size and stride.
        if (mMainResultBuffer == null) {
            ImageInfo.StrideInfo strideInfo = mPictureImageInfo.getStrideInfo();
            mMainResultBuffer =
                    DirectBuffer
                            .allocate(ImageUtils.getNV21BufferSize(mMainPictureSize, strideInfo));
        }

        // Set Capture Buffer
        Size pictureSize = Optional
                .ofNullable(resultMeta.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE))
                .orElse(mMainPictureSize);

        // The output buffer is sized without stride for the result capture size, which falls back
        // to the main picture size, and is reallocated only when that size changes.
        if (mBokehResultBuffer == null ||
                mBokehResultBuffer.capacity() != ImageUtils.getNV21BufferSize(pictureSize)) {
            Optional.ofNullable(mBokehResultBuffer).ifPresent(DirectBuffer::release);
            mBokehResultBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(pictureSize));
        }
        // Both buffers are rewound so the native call reads and writes from offset 0.
        mBokehResultBuffer.rewind();
        mMainResultBuffer.rewind();

        int dynamicShotInfo =
                Optional.ofNullable(SemCaptureResult
                        .get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);
        int dsMode = PublicMetadata.getDsMode(dynamicShotInfo);
        // In night shot mode the latest sub copy is passed as an extra input before processing.
        if (PublicMetadata.isDualBokehNightDsMode(dsMode)) {
            nativeCall(NATIVE_COMMAND_SET_SUB_IMAGE_BUFFER, mSubResultBuffer, mSubPictureSize, mSubPictureImageInfo.getStrideInfo());
        }

        // Process Bokeh
        isBokehSuccess = nativeCall(NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE,
                mBokehResultBuffer, mMainResultBuffer, pictureSize).booleanValue();
        // A failed bokeh is only logged here; the Boolean result goes on to sendNextNode.
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "processPicture - Capture bokeh effect was %s",
                isBokehSuccess ? "applied." : "not applied.");

        // Save BokehDebugInfo to ImageInfo
        mPictureImageInfo.setExtraDebugInfoApp4(mBokehDebugInfo);
        // Each debug array is attached once and then cleared, so the next capture only gets debug
        // data that a new callback delivers.
        mBokehDebugInfo = null;

        // Save LtmDebugInfo to ImageInfo
        mPictureImageInfo.setExtraDebugInfoApp4(mLtmDebugInfo);
        mLtmDebugInfo = null;

        // Send result images to the next node
        dualBokehResult = sendNextNode(resultMeta, isBokehSuccess);

        return dualBokehResult;
    }

    private ImageBuffer sendNextNode(ExtraBundle resultMeta, boolean isBokehSuccess) {
        // Hands the SEF data on, resets per-capture state, forwards the main and sub copies when
        // the bokeh succeeded, and returns a copy of the bokeh output.
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "sendNextNode");

        ImageBuffer dualBokehResult = null;
        // pass sef data
        resultMeta.put(ExtraBundle.SEF_CONTROL_PROCESS,
                Pair.create(3, new ConcurrentHashMap<>(mSefData)));
        // resultMeta got a new map built from mSefData, so clearing the field does not empty the
        // data already handed on.
        mSefData.clear();
        // Resetting these flags lets the next capture send depth, confidence and the
        // first-main-frame setup again.
        mSkipDepth = false;
        mSkipConfidenceMap = false;
        mMainFrameCount = 0;

        // pass main and sub images
        if (mMainResultBuffer != null && isBokehSuccess) {
            // The main copy carries its own bundle with an empty SEF entry and save data type 1;
            // the sub copy below uses type 2.
            ExtraBundle bundle = new ExtraBundle();
            bundle.put(ExtraBundle.SEF_CONTROL_PROCESS,
                Pair.create(3, null));
            bundle.put(ExtraBundle.SEF_INFO_SAVE_DATA_TYPE, 1);

            // The size is set to the main picture size before the quickview is built, because the
            // same info is switched to the output size further down.
            mPictureImageInfo.setSize(mMainPictureSize);

            mMainResultBuffer.rewind();
            // A new ImageBuffer is filled from the retained buffer, which is then rewound so it
            // stays ready for reuse.
            ImageBuffer quickviewImage = ImageBuffer
                    .allocate(mMainResultBuffer.capacity(), mPictureImageInfo);
            quickviewImage.put(mMainResultBuffer);
            quickviewImage.rewind();
            mMainResultBuffer.rewind();

            // Pushed on the picture output port before the bokeh result is returned to the caller.
            Node.set(OUTPUTPORT_PICTURE, quickviewImage, bundle);
        }
        if (mSubResultBuffer != null && isBokehSuccess) {
            ExtraBundle bundle = new ExtraBundle();
            bundle.put(ExtraBundle.SEF_CONTROL_PROCESS,
                    Pair.create(3, null));
            bundle.put(ExtraBundle.SEF_INFO_SAVE_DATA_TYPE, 2);

            mSubPictureImageInfo.setSize(mSubPictureSize);

            mSubResultBuffer.rewind();
            ImageBuffer quickviewImage = ImageBuffer.allocate(mSubResultBuffer.capacity(),
                    mSubPictureImageInfo);
            quickviewImage.put(mSubResultBuffer);
            quickviewImage.rewind();
            mSubResultBuffer.rewind();

            Node.set(OUTPUTPORT_PICTURE, quickviewImage, bundle);
        }
        // The bokeh output is copied out and returned whether or not the native process reported
        // success.
        if (mBokehResultBuffer != null) {
            Size pictureSize = Optional
                    .ofNullable(resultMeta.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE))
                    .orElse(mMainPictureSize);
            mBokehResultBuffer.rewind();
            mPictureImageInfo.setSize(pictureSize);
            // The stride info is rebuilt from the output size alone, matching the way the bokeh
            // buffer was sized without stride.
            mPictureImageInfo.setStrideInfo(new ImageInfo.StrideInfo(pictureSize, pictureSize.getWidth(),
                    pictureSize.getHeight()));

            dualBokehResult = ImageBuffer
                    .allocate(mBokehResultBuffer.capacity(), mPictureImageInfo);
            dualBokehResult.put(mBokehResultBuffer);
            dualBokehResult.rewind();
            mBokehResultBuffer.rewind();

        }
        return dualBokehResult;
    }

    private void setFaceInfo(TotalCaptureResult captureResult, Rect activeArraySize) {
        // Sends the raw faces with the active array and crop rectangles. A null face list is sent
        // as null after nothing is logged.
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setFaceInfo");
        Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
        Rect cropRegion = Optional.ofNullable(SemCaptureResult
                .get(captureResult, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));

        if (faces != null) {
            int index = 0;
            for (Face face : faces) {
                Rect rect = face.getBounds();
                // A fixed locale keeps the logged numbers in the same digits on any device.
                CLog.i(SEC_DUAL_BOKEH_V1_TAG, String.format(Locale.UK,
                        "Face[%d] rect [%d, %d, %d, %d]", index++, rect.left, rect.top, rect.right,
                        rect.bottom));
            }
        }

        nativeCall(NATIVE_COMMAND_SET_FACE_INFO, faces, activeArraySize, cropRegion);
    }

    private void setFocusInfo(Size pictureSize, Rect activeArraySize, TotalCaptureResult captureResult) {
        // Converts the first AF region into image coordinates and sends it with the picture size.
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setFocusInfo");
        MeteringRectangle[] focusRegions = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_REGIONS);
        Rect cropRegion = Optional.ofNullable(SemCaptureResult
                .get(captureResult, SemCaptureResult.SCALER_CROP_REGION))
                .orElse(SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION));

        Rect focusRect = new Rect();

        // Example: a region at x 100, y 200, width 50, height 60 becomes the rectangle [100, 200,
        // 150, 260] before conversion. Without regions an empty rectangle is converted.
        if (focusRegions != null) {
            focusRect.left = focusRegions[0].getX();
            focusRect.top = focusRegions[0].getY();
            focusRect.right = focusRegions[0].getX() + focusRegions[0].getWidth();
            focusRect.bottom = focusRegions[0].getY() + focusRegions[0].getHeight();
        }

        // Converts the rectangle in place from active-array coordinates to picture coordinates,
        // using the crop region.
        CalculationUtils.convertRectActiveArrayBaseToImageBase(focusRect, pictureSize,
                activeArraySize, cropRegion);
        nativeCall(NATIVE_COMMAND_SET_FOCUS_INFO, focusRect, pictureSize);
    }

    private void setLocalTmInfo(Size pictureSize, Rect activeArraySize, TotalCaptureResult captureResult) {
        // Fills a LocaltmInitParam from the capture result, substituting 0 for missing numeric
        // keys, and sends it in one command.
        CLog.i(SEC_DUAL_BOKEH_V1_TAG, "setLocalTmInfo");
        LocaltmNodeBase.LocaltmInitParam param = new LocaltmNodeBase.LocaltmInitParam();

        param.faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
        param.runType = Optional.ofNullable(SemCaptureResult
                .get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);
        // The scene index is taken from the second entry only when the array has at least two
        // entries; otherwise the field is left unset.
        Optional.ofNullable(
                SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_SCENE_DETECTION_INFO))
                .filter(sceneInfo -> sceneInfo.length > 1)
                .ifPresent(sceneInfo -> param.sceneIndex = sceneInfo[1]);
        param.drcRatio = Optional.ofNullable(SemCaptureResult
                .get(captureResult, SemCaptureResult.SENSOR_DRC_RATIO)).orElse(0);
        param.gain = Optional.ofNullable(SemCaptureResult
                .get(captureResult, SemCaptureResult.SENSOR_CAPTURE_TOTAL_GAIN)).orElse(0);
        String runningPhysicalId =
                SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        CLog.i(SEC_DUAL_BOKEH_V1_TAG,
                "processPicture: runningPhysicalId=%s", runningPhysicalId);
        // The running physical id from the result is preferred, and the logical camera id is the
        // fallback.
        param.cameraType =
                Optional.ofNullable(runningPhysicalId).orElse(mCamCapability.getCameraId());

        // Zoom is active width over crop width, e.g. 4000 / 3000 ≈ 1.33, and 0f when no crop
        // region exists.
        param.zoomRatio =
                Optional.ofNullable(
                        Optional.ofNullable(SemCaptureResult
                                .get(captureResult, SemCaptureResult.SCALER_CROP_REGION))
                                .orElse(SemCaptureResult
                                        .get(captureResult, CaptureResult.SCALER_CROP_REGION)))
                        .map(cropRegion -> (float) activeArraySize.width() / cropRegion.width())
                        .orElse(0f);
        param.ev = Optional.ofNullable(SemCaptureResult
                .get(captureResult, SemCaptureResult.SENSOR_CAPTURE_EV)).orElse(0);
        nativeCall(NATIVE_COMMAND_SET_LOCAL_TM_INFO, param);
    }

    @Override
    public void setPreviewResultMeta(byte[] previewResult) {

    }

    @Override
    protected void onInitialized(Map<Command<?>, Object[]> initParams) {
        // The callbacks are registered before the init command is sent.
        setNativeCallback(mDualBokehProgressNativeCallback);
        setNativeCallback(mDualBokehErrorNativeCallback);
        setNativeCallback(mDualBokehDefaultMetaDataNativeCallback);
        setNativeCallback(mDualBokehTofMetaDataNativeCallback);
        setNativeCallback(mDualBokehConfidenceMetaDataNativeCallback);
        setNativeCallback(mDualBokehLocalTmDebugDataNativeCallback);
        setNativeCallback(mDualBokehCoreInfoMetaDataNativeCallback);
        setNativeCallback(mDualBokehBokehDebugDataNativeCallback);
        setNativeCallback(mDualBokehAIMaskMapDataNativeCallback);

        // Init failure throws, so the camera id and calibration below are sent only after the
        // library has accepted init.
        boolean result = nativeCall(NATIVE_COMMAND_INIT).booleanValue();
        if (!result) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }

        setCameraId(mCameraId);

        // The calibration sent here is the one read in the constructor, or the one refreshed by
        // reconfigure.
        if (mDualCalibration != null) {
            ByteBuffer calibrateBuffer = ByteBuffer.allocateDirect(mDualCalibration.length);
            calibrateBuffer.put(mDualCalibration);
            DirectBuffer dualCalibration = DirectBuffer.wrap(calibrateBuffer, false);
            nativeCall(NATIVE_COMMAND_SET_CALIBRATION_DATA, dualCalibration);
        } else {
            CLog.e(SEC_DUAL_BOKEH_V1_TAG, "mDualCalibration is null on onInitialized");
        }

        // Depth calibration is sent only when depth sizes exist for the main camera. Otherwise the
        // reason is logged as an error and initialization continues.
        if (mTofCalibration != null && mAvailableTofData) {
            ByteBuffer calibrateBuffer = ByteBuffer.allocateDirect(mTofCalibration.length);
            calibrateBuffer.put(mTofCalibration);
            DirectBuffer tofCalibration = DirectBuffer.wrap(calibrateBuffer, false);
            nativeCall(NATIVE_COMMAND_SET_TOF_CALIBRATION_DATA, tofCalibration);
        } else {
            CLog.e(SEC_DUAL_BOKEH_V1_TAG, "mTofCalibration is fail on onInitialized, mAvailableTofData : "
                    + mAvailableTofData + ", mTofCalibration : "
                    + (mTofCalibration == null ? "null" : mTofCalibration.length));
        }

        // The frame counter is reset before the base initialization runs last.
        mMainFrameCount = 0;
        super.onInitialized(initParams);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Release Bokeh Buffer
        if (mBokehResultBuffer != null) {
            // Each direct buffer is released and nulled, so the next capture allocates fresh
            // buffers.
            mBokehResultBuffer.release();
            mBokehResultBuffer = null;
        }
        if (mMainResultBuffer != null) {
            mMainResultBuffer.release();
            mMainResultBuffer = null;
        }
        if (mSubResultBuffer != null) {
            mSubResultBuffer.release();
            mSubResultBuffer = null;
        }
        // SEF data, the frame count and the bokeh levels are cleared. Orientation, the skip flags
        // and the stored sizes keep their values.
        mSefData.clear();
        mMainFrameCount = 0;
        mBokehBlurLevel = 0;
        mBokehRelightLevel = 0;
        mBokehEffectType = 0;
        mBokehEffectLevel = 0;
        mBokehSkinSoftLevel = 0;
        mBokehFaceColorLevel = 0;
    }

    @Override
    public void release() {
        // The base release runs first, and the calibration arrays are dropped afterwards.
        super.release();
        mDualCalibration = null;
        mTofCalibration = null;
    }
}
