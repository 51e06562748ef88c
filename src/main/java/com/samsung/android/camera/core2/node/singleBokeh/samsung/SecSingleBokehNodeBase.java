/*
 * Runs a native single-camera bokeh library as a pipeline node. It keeps beauty and effect
 * settings in fields and forwards each one to the library through numbered commands. It registers
 * native callbacks that relay faces, preview status, landmarks and errors to the NodeCallback, and
 * that collect byte arrays into mSefData under fixed keys. Depth frames are copied into
 * mDepthBuffer and used by the preview call. sendNextNode then hands on a copy of the result
 * buffer together with the collected data. onInitialized registers the callbacks and runs INIT
 * before calling super; onDeinitialized releases the buffers and zeroes the beauty levels.
 */
package com.samsung.android.camera.core2.node.singleBokeh.samsung;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class SecSingleBokehNodeBase extends SingleBokehNodeBase {
    /**
     * sendNextNode produces output only once mSefData holds at least this many entries. For
     * example, keys 0 and 2 from the callback with id 4 plus key 3 from the one with id 5 make
     * three entries and trigger the handoff.
     */
    protected static final int SEF_MAX_SIZE = 3;

    /**
     * Each command pairs a numeric id with the argument classes its call passes, in this order.
     * setDeviceOrientation sends the raw degree first and the object orientation derived from it
     * second.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_ORIENTATION =
            new NativeNode.Command<Void>(1000, Integer.class /*org*/, Integer.class/*obj*/) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SW_FACE_DETECTION_MODE =
            new NativeNode.Command<Void>(10, Boolean.class) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_PREVIEW_SKIN_SOFTEN_LEVEL =
            new NativeNode.Command<Void>(20, Integer.class) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_PICTURE_SKIN_SOFTEN_LEVEL =
            new NativeNode.Command<Void>(21, Integer.class) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SKIN_BRIGHT_LEVEL =
            new NativeNode.Command<Void>(22, Integer.class) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_EYE_ENLARGEMENT_LEVEL =
            new NativeNode.Command<Void>(23, Integer.class) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SLIM_FACE_LEVEL =
            new NativeNode.Command<Void>(24, Integer.class) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_FACE_COLOR_LEVEL =
            new NativeNode.Command<Void>(25, Integer.class) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SELFIE_TONE_MODE =
            new NativeNode.Command<Void>(26, Integer.class) {
            };

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_FRONT_SAVE_AS_FLIP =
            new NativeNode.Command<Void>(32, Boolean.class) {
            };
    /**
     * Carries the effect type and its level, in that order, as setSpecialEffectInfo passes them.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_BOKEH_EFFECT_INFO =
            new NativeNode.Command<Void>(40, Integer.class /*type*/, Integer.class /*level*/) {
            };
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SENSOR_CAMERA_LANDSCAPE =
            new NativeNode.Command<Void>(41, Boolean.class) {
            };

    /**
     * Returns whether the library started; a false result makes both onInitialized and reconfigure
     * throw InvalidOperationException.
     */
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(
            100, Size.class /*preview*/, Integer.class /*lensFacing*/) {
    };

    /**
     * processPreview passes the preview Image's native context, mDepthBuffer (which may be null
     * here) and the Image's stride info.
     */
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_BOKEH = new NativeNode.Command<Boolean>(
                    101, Long.class /*input*/, DirectBuffer.class /*depth*/, ImageInfo.StrideInfo.class /*strideInfo*/) {
    };
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE = new NativeNode.Command<Boolean>(
            102, DirectBuffer.class, DirectBuffer.class, SingleBokehNodeBase.SingleBokehCaptureParam.class) {
    };
    /**
     * Sent by prepareTakePicture through nativeCall2, with the capture size and the caller's
     * state.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_PROCESS_BOKEH_PREPARE_CAPTURE = new NativeNode.Command<Void>(
            103, Size.class /*captureSize*/, Integer.class /*state*/) {
    };
    /**
     * setAfRegion sends it with a rect that is null when no metering rectangles were given.
     */
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_PREVIEW_FOCUED_RECT = new NativeNode.Command<Boolean>(
            104, Rect.class /*rect*/) {
    };

    protected final NodeCallback mNodeCallback;

    /**
     * Keyed slots filled only by native callbacks: 0 is metadata, 2 is depth, 3 is sw depth, 4 is
     * hw depth and 5 is matting. A repeated callback overwrites its slot. reconfigure,
     * sendNextNode and onDeinitialized clear the map.
     */
    protected final Map<Integer, byte[]> mSefData = new HashMap<>();
    /**
     * sendNextNode copies this buffer into a new ImageBuffer. onDeinitialized releases it and sets
     * it to null under mPictureLock.
     */
    protected DirectBuffer mResultBuffer;
    protected ImageInfo mResultImageInfo;
    protected Size mOutputPictureSize;
    /**
     * processDepthMap writes into this buffer and processPreview reads from it; each rewinds it,
     * so every use starts at position 0. reconfigure and onDeinitialized release it and set it to
     * null.
     */
    protected DirectBuffer mDepthBuffer;

    protected boolean mFaceDetectionEnable;
    protected boolean mIsSensorCameraLandscape;

    protected int mSelfieToneMode;
    protected int mBokehFaceRetouchLevel;
    protected int mBokehPreviewSkinSoftLevel;
    protected int mBokehPictureSkinSoftLevel;
    protected int mBokehSkinBrightLevel;
    protected int mBokehSlimFaceLevel;
    protected int mBokehEyeEnlargeLevel;
    protected int mBokehFaceColorLevel;

    protected int mDeviceOrientation;
    protected boolean mFrontSaveAsFlipProperty;

    protected int mLensFacing;
    protected int mSensorOrientation;

    protected Size mPreviewSize;
    protected CamCapability mCamCapability;
    protected int mSefProcessId;

    /**
     * onDeinitialized holds this lock while it tears down the result buffer, the image info, the
     * collected data and the beauty levels.
     */
    protected final Object mPictureLock = new Object();

    /**
     * Stays Integer.MIN_VALUE until setSpecialEffectInfo stores an effect type;
     * getSpecialEffectType returns this value.
     */
    protected int mSpecialType = Integer.MIN_VALUE;

    /**
     * Both arguments are null-checked before use. The lens facing and sensor orientation come from
     * the capability, so initParam.camCapability must also be non-null.
     */
    public SecSingleBokehNodeBase(int nodeId, CLog.Tag tag, SingleBokehInitParam initParam, NodeCallback callback) {
        super(nodeId, tag, true);

        ConditionChecker.checkNotNull(initParam, "singleBokehInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = initParam.previewSize;
        mSefProcessId = initParam.sefProcessId;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mSensorOrientation = initParam.camCapability.getSensorOrientation();
        mNodeCallback = callback;
    }

    @Override
    public synchronized void reconfigure(SingleBokehInitParam initParam) {
        CLog.i(getNodeTag(), "reconfigure - %s", initParam);

        if (mDepthBuffer != null) {
            mDepthBuffer.release();
            mDepthBuffer = null;
        }
        mPreviewSize = initParam.previewSize;
        mSefProcessId = initParam.sefProcessId;
        mSensorOrientation = initParam.camCapability.getSensorOrientation();
        mResultImageInfo = new ImageInfo();
        mSefData.clear();

        if (isInitialized() && !Objects.equals(mLensFacing, initParam.camCapability.getLensFacing())) {
            if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, initParam.camCapability.getLensFacing())) {
                throw new InvalidOperationException("onInitialized fail - init lib fail");
            }
        }

        mLensFacing = initParam.camCapability.getLensFacing();
    }

    @Override
    public int getBokehFaceRetouchLevel() {
        return mBokehFaceRetouchLevel;
    }

    @Override
    public void setBokehFaceRetouchLevel(int level) {
        CLog.i(getNodeTag(), "setBokehFaceRetouchLevel " + level);
        mBokehFaceRetouchLevel = level;

        setPreviewSkinSoftenLevel(mBokehFaceRetouchLevel);
        setPictureSkinSoftenLevel(mBokehFaceRetouchLevel);
        setSkinBrightLevel(mBokehFaceRetouchLevel);
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int degree) {
        CLog.i(getNodeTag(), "setDeviceOrientation " + degree);
        mDeviceOrientation = degree;
        tryNativeCall(NATIVE_COMMAND_ORIENTATION, mDeviceOrientation, ImageUtils.getObjectOrientation(degree, mLensFacing, mSensorOrientation));
    }

    @Override
    public int getEyeEnlargementLevel() {
        return mBokehEyeEnlargeLevel;
    }

    @Override
    public void setEyeEnlargementLevel(int level) {
        CLog.i(getNodeTag(), "setEyeEnlargementLevel " + level);
        mBokehEyeEnlargeLevel = level;
        tryNativeCall(NATIVE_COMMAND_EYE_ENLARGEMENT_LEVEL, mBokehEyeEnlargeLevel);
    }

    @Override
    public int getFaceColorLevel() {
        return mBokehFaceColorLevel;
    }

    @Override
    public void setFaceColorLevel(int level) {
        CLog.i(getNodeTag(), "setFaceColorLevel " + level);
        mBokehFaceColorLevel = level;
        tryNativeCall(NATIVE_COMMAND_FACE_COLOR_LEVEL, mBokehFaceColorLevel);
    }

    @Override
    public boolean getFaceDetectionEnable() {
        return mFaceDetectionEnable;
    }

    @Override
    public void setFaceDetectionEnable(boolean enable) {
        CLog.i(getNodeTag(), "setFaceDetectionEnable " + enable);
        mFaceDetectionEnable = enable;
        tryNativeCall(NATIVE_COMMAND_SW_FACE_DETECTION_MODE, mFaceDetectionEnable);
    }

    @Override
    public void setAfRegion(MeteringRectangle[] meteringRects, Rect cropRegion, Rect activeArraySize) {
        if (mPreviewSize == null) return;

        Rect afRect = null;
        if (meteringRects != null && meteringRects.length > 0) {
            afRect = meteringRects[0].getRect();
        }

        CalculationUtils.convertRectActiveArrayBaseToImageBase(afRect, mPreviewSize, activeArraySize, cropRegion);
        tryNativeCall(NATIVE_COMMAND_PROCESS_PREVIEW_FOCUED_RECT, afRect);
    }

    @Override
    public int getPictureSkinSoftenLevel() {
        return mBokehPictureSkinSoftLevel;
    }

    @Override
    public void setPictureSkinSoftenLevel(int level) {
        CLog.i(getNodeTag(), "setPictureSkinSoftenLevel " + level);
        mBokehPictureSkinSoftLevel = level;
        tryNativeCall2(NATIVE_COMMAND_PICTURE_SKIN_SOFTEN_LEVEL, mBokehPictureSkinSoftLevel);
    }

    @Override
    public int getPreviewSkinSoftenLevel() {
        return mBokehPreviewSkinSoftLevel;
    }

    @Override
    public void setPreviewSkinSoftenLevel(int level) {
        CLog.i(getNodeTag(), "setSkinSoftenLevel " + level);
        mBokehPreviewSkinSoftLevel = level;
        tryNativeCall(NATIVE_COMMAND_PREVIEW_SKIN_SOFTEN_LEVEL, mBokehPreviewSkinSoftLevel);
    }

    @Override
    public int getSkinBrightLevel() {
        return mBokehSkinBrightLevel;
    }

    @Override
    public void setSkinBrightLevel(int level) {
        CLog.i(getNodeTag(), "setSkinBrightLevel " + level);
        mBokehSkinBrightLevel = level;
        tryNativeCall(NATIVE_COMMAND_SKIN_BRIGHT_LEVEL, mBokehSkinBrightLevel);
    }

    @Override
    public int getSlimFaceLevel() {
        return mBokehSlimFaceLevel;
    }

    @Override
    public void setSlimFaceLevel(int level) {
        CLog.i(getNodeTag(), "setSlimFaceLevel " + level);
        mBokehSlimFaceLevel = level;
        tryNativeCall(NATIVE_COMMAND_SLIM_FACE_LEVEL, mBokehSlimFaceLevel);
    }

    @Override
    public int getSelfieToneMode() {
        return mSelfieToneMode;
    }

    @Override
    public void setSelfieToneMode(int mode) {
        CLog.i(getNodeTag(), "setSelfieToneMode " + mode);
        mSelfieToneMode = mode;
        tryNativeCall(NATIVE_COMMAND_SELFIE_TONE_MODE, mSelfieToneMode);
    }

    @Override
    public void setSpecialEffectInfo(Pair<Integer, Integer> effect) {
        CLog.i(getNodeTag(), "setSpecialEffectInfo type: %d, level: %d", effect.first, effect.second);
        mSpecialType = effect.first;
        tryNativeCall(NATIVE_COMMAND_BOKEH_EFFECT_INFO, effect.first, effect.second);
    }

    @Override
    public boolean getSensorCameraLandscape() {
        return mIsSensorCameraLandscape;
    }

    @Override
    public void setSensorCameraLandscape(boolean enable) {
        CLog.i(getNodeTag(), "mSensorCameraLandscape " + enable);
        mIsSensorCameraLandscape = enable;
        tryNativeCall(NATIVE_COMMAND_SENSOR_CAMERA_LANDSCAPE, mIsSensorCameraLandscape);
    }

    @Override
    public int getSpecialEffectType() {
        return mSpecialType;
    }

    @Override
    public boolean getSaveAsFlipProperty() {
        return mFrontSaveAsFlipProperty;
    }

    @Override
    public void setSaveAsFlipProperty(boolean enabled) {
        CLog.i(getNodeTag(), "setSaveAsFlipProperty " + enabled);
        mFrontSaveAsFlipProperty = enabled;
        tryNativeCall(NATIVE_COMMAND_FRONT_SAVE_AS_FLIP, mFrontSaveAsFlipProperty);
    }

    @Override
    public void prepareTakePicture(Size captureSize, Integer state) {
        mOutputPictureSize = captureSize;
        nativeCall2(NATIVE_COMMAND_PROCESS_BOKEH_PREPARE_CAPTURE, mOutputPictureSize, state);
    }

    /**
     * Face events (id 1) are passed on with a null array replaced by an empty one, so
     * onSwFaceDetection always receives an array.
     */
    protected final NativeNode.NativeCallback mSingleBokehFaceNativeCallback = new NativeNode.NativeCallback<Face[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Face[] faces, Void obj2, Void nil) {
            if (faces == null) {
                mNodeCallback.onSwFaceDetection(new Face[0]);
            } else {
                mNodeCallback.onSwFaceDetection(faces);
            }
        }
    };

    /**
     * Error events (id 3) forward the native code unchanged to onError.
     */
    protected final NativeNode.NativeCallback mSingleBokehErrorNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(3) {
        @Override
        public void onPostEventFromNative(Integer error, Void obj2, Void nil) {
            mNodeCallback.onError(error);
        }
    };

    /**
     * Metadata and depth arrive together (id 4) and fill keys 0 and 2. On their own they make two
     * entries, one short of SEF_MAX_SIZE.
     */
    protected final NativeNode.NativeCallback mSingleBokehSefDataNativeCallback = new NativeNode.NativeCallback<byte[], byte[], Void>(4) {
        @Override
        public void onPostEventFromNative(byte[] metadata, byte[] depth, Void nil) {
            CLog.i(getNodeTag(), "set SefData - metadata,depth");

            mSefData.put(0, metadata);
            mSefData.put(2, depth);
        }

    };

    /**
     * Software depth (id 5) goes to key 3.
     */
    protected final NativeNode.NativeCallback mSingleBokehSefSwDepthDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(5) {
        @Override
        public void onPostEventFromNative(byte[] swDepth, Void obj2, Void nil) {
            CLog.i(getNodeTag(), "set SefData - sw depth");
            mSefData.put(3, swDepth);
        }
    };

    /**
     * Hardware depth (id 6) goes to key 4.
     */
    protected final NativeNode.NativeCallback mSingleBokehSefHwDepthDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(6) {
        @Override
        public void onPostEventFromNative(byte[] hwDepth, Void obj2, Void nil) {
            CLog.i(getNodeTag(), "set SefData - hw depth");
            mSefData.put(4, hwDepth);
        }
    };

    /**
     * Preview status (id 7) forwards the state and the rects to onSingleBokehInfoChanged.
     */
    protected final NativeNode.NativeCallback mSingleBokehPreviewStatusNativeCallback = new NativeNode.NativeCallback<Integer, Rect[], Void>(7) {
        @Override
        public void onPostEventFromNative(Integer state, Rect[] deviceObjects, Void nil) {
            mNodeCallback.onSingleBokehInfoChanged(state, deviceObjects);
        }
    };

    /**
     * Landmarks (id 8) arrive as separate X and Y coordinate arrays and are forwarded as they are.
     */
    protected final NativeNode.NativeCallback mSingleBokehPreviewLandMarkNativeCallback = new NativeNode.NativeCallback<int[][], int[][], Void>(8) {
        @Override
        public void onPostEventFromNative(int[][] faceLandmarkX, int[][] faceLandmarkY, Void nil) {
            mNodeCallback.onPreviewLandmark(faceLandmarkX, faceLandmarkY);
        }
    };

    /**
     * Matting data (id 9) goes to key 5.
     */
    protected final NativeNode.NativeCallback mSingleBokehSefMattingDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(9) {
        @Override
        public void onPostEventFromNative(byte[] matting, Void obj2, Void nil) {
            CLog.i(getNodeTag(), "set SefData - matting buffer");

            mSefData.put(5, matting);
        }
    };

    /**
     * Returns null until enough data has been collected. Otherwise the process id and a copy of
     * mSefData go into extraBundle, when one is given. The copy is needed because the map is
     * cleared right after. The result is then copied into a newly allocated ImageBuffer of the
     * same capacity described by mResultImageInfo, and both buffers are rewound. The returned
     * buffer reads from the start and mResultBuffer is ready for the next copy.
     */
    protected ImageBuffer sendNextNode(ImageBuffer picture, ExtraBundle extraBundle) {
        if (mSefData.size() >= SEF_MAX_SIZE) {
            CLog.i(getNodeTag(), "sendNextNode: sef data size %d", mSefData.size());

            if (extraBundle != null) {
                extraBundle.put(ExtraBundle.SEF_CONTROL_PROCESS, new Pair<>(mSefProcessId, new HashMap<>(mSefData)));
            }

            mSefData.clear();

            ImageBuffer bokeh = ImageBuffer.allocate(mResultBuffer.capacity(), mResultImageInfo);
            bokeh.put(mResultBuffer);
            bokeh.rewind();
            mResultBuffer.rewind();

            return bokeh;
        }

        return null;
    }

    @Override
    public synchronized ImageBuffer processDepthMap(ImageBuffer input, ExtraBundle extraBundle) {
        try {
            if (mDepthBuffer != null) {
                mDepthBuffer.rewind();
                input.get(mDepthBuffer);
            }
            return input;
        } catch (Exception e) {
            CLog.e(getNodeTag(), "processDepthMap fail - " + e);
            return null;
        }
    }

    @Override
    public synchronized Image processPreview(Image input, ExtraBundle extraBundle) {
        try {
            nativeCall(NATIVE_COMMAND_PROCESS_BOKEH, NativeUtils.getNativeContext(input), mDepthBuffer, new ImageInfo.StrideInfo(input));
            if (mDepthBuffer != null) {
                mDepthBuffer.rewind();
            }
            return input;
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPreview fail - " + e);
            return null;
        }
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initCommands) {
        setNativeCallback(mSingleBokehFaceNativeCallback);
        setNativeCallback(mSingleBokehSefDataNativeCallback);
        setNativeCallback(mSingleBokehSefSwDepthDataNativeCallback);
        setNativeCallback(mSingleBokehSefHwDepthDataNativeCallback);
        setNativeCallback(mSingleBokehPreviewStatusNativeCallback);
        setNativeCallback(mSingleBokehPreviewLandMarkNativeCallback);
        setNativeCallback(mSingleBokehSefMattingDataNativeCallback);
        setNativeCallback(mSingleBokehErrorNativeCallback);

        mResultImageInfo = new ImageInfo();
        if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }

        super.onInitialized(initCommands);
    }

    @Override
    protected synchronized void onDeinitialized() {
        if (mDepthBuffer != null) {
            mDepthBuffer.release();
            mDepthBuffer = null;
        }

        synchronized (mPictureLock) {
            if (mResultBuffer != null) {
                mResultBuffer.release();
                mResultBuffer = null;
            }
            mResultImageInfo = null;
            mSefData.clear();

            mBokehFaceRetouchLevel = 0;
            mBokehPreviewSkinSoftLevel = 0;
            mBokehPictureSkinSoftLevel = 0;
            mBokehSkinBrightLevel = 0;
            mBokehSlimFaceLevel = 0;
            mBokehEyeEnlargeLevel = 0;
            mBokehFaceColorLevel = 0;
            mSelfieToneMode = 0;
        }
    }

    /**
     * A null array is logged and ignored, and an empty one does nothing. Each face is passed to
     * CalculationUtils.convertFaceNormalizeArrayBaseToImageBase with the width and height of size,
     * so size must be non-null whenever faces is.
     */
    protected void convertDataImageBaseToNormalizeArrayBase(Face[] faces, Size size) {
        if (faces == null) {
            CLog.w(getNodeTag(), "convertDataImageBaseToNormalizeArrayBase: faces is null");
            return;
        }

        for (Face face : faces) {
            CalculationUtils.convertFaceNormalizeArrayBaseToImageBase(face, size.getWidth(), size.getHeight());
        }
    }
}
