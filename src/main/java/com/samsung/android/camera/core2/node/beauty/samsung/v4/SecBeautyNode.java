/*
 * Drives a native beauty and face-reshape library as a camera processing node. Setters cache each
 * level or flag in inherited fields and forward it through one of three property commands, which
 * take a property id from the enums at the bottom and a value. Preview frames are processed in
 * place through the image's native context. Captured pictures first push flip, ISO and
 * dynamic-shot metadata from the capture result, then run a still or video capture command. Native
 * callbacks registered in onInitialized deliver face data and preview results, and keep debug
 * bytes that the next processPicture attaches to the image and clears.
 */
package com.samsung.android.camera.core2.node.beauty.samsung.v4;

import android.graphics.Point;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.beauty.samsung.SecBeautyNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SecBeautyNode extends SecBeautyNodeBase {
    /**
     * The log tag is the simple class name with a "V4/" prefix, which keeps these logs apart from
     * other beauty node versions.
     */
    private static final CLog.Tag SEC_BEAUTY_V4_TAG = new CLog.Tag("V4/" + SecBeautyNode.class.getSimpleName());

    /**
     * The three property commands each take a property id and an Integer value. The constructor
     * adds them to mPropertyTypeCommands.
     */
    private static final Command<Void> NATIVE_COMMAND_BEAUTY_PROPERTY = new Command<Void>(0, Integer.class,
            Integer.class) {
    };
    private static final Command<Void> NATIVE_COMMAND_RESHAPE_PROPERTY = new Command<Void>(1, Integer.class,
            Integer.class) {
    };
    private static final Command<Void> NATIVE_COMMAND_CAMERA_PROPERTY = new Command<Void>(2, Integer.class,
            Integer.class) {
    };
    /**
     * Takes a single Boolean and is sent only from setFaceDetectionEnable, when the flag changes.
     */
    private static final Command<Void> NATIVE_COMMAND_SW_FACE_DETECTION_MODE = new Command<Void>(10, Boolean.class) {
    };
    private static final Command<Void> NATIVE_COMMAND_PRO_LIGHTING_TYPE = new Command<Void>(11, Integer.class) {
    };
    /**
     * Sent in onInitialized before either init command, carrying the beauty-lite feature flag. Its
     * result is not checked.
     */
    private static final Command<Void> NATIVE_COMMAND_PREPARE_INIT = new Command<Void>(99, Boolean.class) {
    };
    /**
     * Commands typed Boolean return a success flag that callers check. Still init takes preview
     * size, lens facing and the beauty-face config value.
     */
    private static final Command<Boolean> NATIVE_COMMAND_INIT = new Command<Boolean>(100, Size.class, Integer.class,
            Integer.class) {
    };
    /**
     * Preview processing takes the native context pointer of an android.media.Image as a Long,
     * plus its stride layout.
     */
    private static final Command<Boolean> NATIVE_COMMAND_PROCESS_BEAUTY = new Command<Boolean>(101, Long.class,
            ImageInfo.StrideInfo.class) {
    };
    /**
     * Picture processing is invoked through nativeCall2 with the ImageBuffer passed in the
     * DirectBuffer slot, followed by the image size and strides.
     */
    private static final Command<Boolean> NATIVE_COMMAND_PROCESS_BEAUTY_FOR_CAPTURE = new Command<Boolean>(102,
            DirectBuffer.class, Size.class, ImageInfo.StrideInfo.class) {
    };
    private static final Command<Boolean> NATIVE_COMMAND_RECONFIGURE = new Command<Boolean>(103, Size.class,
            Integer.class) {
    };
    /**
     * Video init takes only preview size and lens facing, with no face-detection config argument,
     * unlike the still init command.
     */
    private static final Command<Boolean> NATIVE_COMMAND_INIT_FOR_VIDEO = new Command<Boolean>(104, Size.class,
            Integer.class) {
    };
    private static final Command<Boolean> NATIVE_COMMAND_PROCESS_CAPTURE_VIDEO = new Command<Boolean>(105,
            DirectBuffer.class, Size.class, ImageInfo.StrideInfo.class) {
    };

    /**
     * Event 1 from native carries detected faces. A null array is replaced by an empty one, so the
     * node callback never receives null.
     */
    private final NativeCallback mBeautyFaceDataNativeCallback = new NativeCallback<Face[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Face[] faces, Void arg2, Void arg3) {
            if (faces != null) {
                mNodeCallback.onSwFaceDetection(faces);
            } else {
                mNodeCallback.onSwFaceDetection(new Face[0]);
            }
        }
    };

    /**
     * Event 2 from native stores the latest debug bytes, replacing anything not yet consumed.
     * processPicture attaches them to the picture and then clears them.
     */
    private final NativeCallback mBeautyDebugInfoNativeCallback = new NativeCallback<byte[], Void, Void>(2) {
        @Override
        public void onPostEventFromNative(byte[] debugInfo, Void arg2, Void arg3) {
            mDebugInfo = debugInfo;
        }
    };

    /**
     * Event 3 from native is forwarded only when the first argument is 1. Objects.equals keeps a
     * null first argument from throwing during unboxing.
     */
    private final NativeCallback mBeautyPreviewResultNativeCallback = new NativeCallback<Integer, Integer, Void>(3) {
        @Override
        public void onPostEventFromNative(Integer arg1, Integer arg2, Void arg3) {
            if (Objects.equals(arg1, Integer.valueOf(1))) {
                mNodeCallback.onPreviewProcessResult(arg1, arg2);
            }
        }
    };

    /**
     * Passes the beauty parameters and callback to the base class, then registers the three
     * property-type commands.
     */
    public SecBeautyNode(BeautyNodeBase.BeautyInitParam beautyInitParam, BeautyNodeBase.NodeCallback nodeCallback) {
        super(100_400, SEC_BEAUTY_V4_TAG, beautyInitParam, nodeCallback, true);
        CLog.i(SEC_BEAUTY_V4_TAG, "created - %s", beautyInitParam);

        mPropertyTypeCommands.add(NATIVE_COMMAND_BEAUTY_PROPERTY);
        mPropertyTypeCommands.add(NATIVE_COMMAND_RESHAPE_PROPERTY);
        mPropertyTypeCommands.add(NATIVE_COMMAND_CAMERA_PROPERTY);
    }

    @Override
    public void reconfigure(BeautyNodeBase.BeautyInitParam beautyInitParam) {
        CLog.i(SEC_BEAUTY_V4_TAG, "reconfigure - %s", beautyInitParam);
        super.reconfigure(beautyInitParam);
        // The native reconfigure runs after super.reconfigure, so it receives the preview size and
        // lens facing from the new parameters. A native failure is raised as
        // InvalidOperationException rather than ignored.
        if (!nativeCall(NATIVE_COMMAND_RECONFIGURE, mPreviewSize, mLensFacing)) {
            throw new InvalidOperationException("reconfigure fail");
        }
    }

    @Override
    public void setBeautyFaceRetouchLevel(int level) {
        // Unchanged values are skipped, so no native call is made. Because deinitialize resets
        // this cache to 0, a later call with 0 is also skipped.
        if (mBeautyFaceRetouchLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setBeautyFaceRetouchLevel " + level);
            mBeautyFaceRetouchLevel = level;
            // Retouch drives both soften and brighten with the same level. Brighten control is set
            // to 0 between them; setSkinBrightLevel sets the same control to 1 before its own
            // brighten value.
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                    BeautyProperty.BEAUTY_SOFTEN.getId(), level);
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                    BeautyProperty.BEAUTY_BRIGHTEN_CONTROL.getId(), 0);
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                    BeautyProperty.BEAUTY_BRIGHTEN.getId(), level);
        }
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        mDeviceOrientation = orientation;
        // Sent on every call without a change check. The device orientation is converted using the
        // lens facing and sensor orientation, so those must already be set.
        tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY,
                CameraProperty.CAMERA_ORIENTATION.getId(),
                ImageUtils.getObjectOrientation(orientation, mLensFacing, mSensorOrientation));
    }

    @Override
    public void setEyeEnlargementLevel(int level) {
        if (mBeautyEyeEnlargeLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setEyeEnlargementLevel " + level);
            mBeautyEyeEnlargeLevel = level;
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                    BeautyProperty.BEAUTY_EYE.getId(), level);
        }
    }

    @Override
    public void setFaceColorLevel(int level) {
        if (mBeautyFaceColorLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setFaceColorLevel " + level);
            mBeautyFaceColorLevel = level;
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                    BeautyProperty.BEAUTY_FACECOLOR.getId(), level);
        }
    }

    @Override
    public void setSmartBeautyLevel(int level) {
        if (mSmartBeautyLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setSmartBeautyLevel " + level);
            mSmartBeautyLevel = level;
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                    BeautyProperty.BEAUTY_AUTOMATIC_LEVEL.getId(), level);
        }
    }

    @Override
    public void setSmartBeautyEnable(boolean enable) {
        mEnableSmartBeauty = enable;
        // There is no change check, so each call reaches native. Booleans are sent as 1 or 0.
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                BeautyProperty.BEAUTY_AUTOMATIC_ENABLE.getId(), enable ? 1 : 0);
    }

    @Override
    public void setBeautyBypass(boolean beautyFilterBypass) {
        mBeautyBypass = beautyFilterBypass;
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                BeautyProperty.BEAUTY_BYPASS.getId(), beautyFilterBypass ? 1 : 0);
    }

    @Override
    public void setBeautyEffectIgnore(boolean ignore) {
        CLog.i(SEC_BEAUTY_V4_TAG, "setBeautyEffectIgnore " + ignore);
        mBeautyEffectIgnore = ignore;
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                BeautyProperty.BEAUTY_OFF.getId(), ignore ? 1 : 0);
    }

    @Override
    public void setFaceDetectionEnable(boolean enable) {
        // The cached flag resets to false in deinitialize, so enabling detection again after
        // reinit sends the command.
        if (mFaceDetectionEnable != enable) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setFaceDetectionEnable " + enable);
            mFaceDetectionEnable = enable;
            tryNativeCall(NATIVE_COMMAND_SW_FACE_DETECTION_MODE, enable);
        }
    }

    @Override
    public void setBeautyStrEnable(boolean enable) {
        CLog.i(SEC_BEAUTY_V4_TAG, "setBeautyStrEnable " + enable);
        mBeautyStrEnable = enable;
        tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY,
                CameraProperty.CAMERA_STR_ENABLE.getId(), enable ? 1 : 0);
    }

    @Override
    public void setIsoProperty(int isoProperty) {
        // Change-guarded, so processPicture sending the same ISO for consecutive captures costs no
        // native call.
        if (mIsoProperty != isoProperty) {
            mIsoProperty = isoProperty;
            tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY,
                    CameraProperty.CAMERA_ISO.getId(), isoProperty);
        }
    }

    @Override
    public void setProlightingType(int type) {
        if (mProLightingType != type) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setProlightingType " + type);
            mProLightingType = type;
            tryNativeCall(NATIVE_COMMAND_PRO_LIGHTING_TYPE, type);
        }
    }

    @Override
    public void setSkinBrightLevel(int level) {
        CLog.i(SEC_BEAUTY_V4_TAG, "setSkinBrightLevel " + level);
        mBeautySkinBrightLevel = level;
        // Brighten control is set to 1 before the brighten level, and the level is sent even if
        // unchanged. Example: level 5 sends (10, 1) and then (1, 5) as property id and value.
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                BeautyProperty.BEAUTY_BRIGHTEN_CONTROL.getId(), 1);
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                BeautyProperty.BEAUTY_BRIGHTEN.getId(), level);
    }

    @Override
    public void setBeautySmoothnessLevel(int level) {
        CLog.i(SEC_BEAUTY_V4_TAG, "setBeautySmoothnessLevel " + level);
        mBeautySmoothnessLevel = level;
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                BeautyProperty.BEAUTY_SOFTEN.getId(), level);
    }

    @Override
    public void setSlimFaceLevel(int level) {
        if (mBeautySlimFaceLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setSlimFaceLevel " + level);
            mBeautySlimFaceLevel = level;
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                    BeautyProperty.BEAUTY_SLIMFACE.getId(), level);
        }
    }

    @Override
    public void setSaveAsFlipProperty(boolean flip) {
        CLog.i(SEC_BEAUTY_V4_TAG, "setSaveAsFlipProperty " + flip);
        mFrontSaveAsFlipProperty = flip;
        tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY,
                CameraProperty.CAMERA_FRONT_SAVE_AS_FLIP.getId(), flip ? 1 : 0);
    }

    @Override
    public void setSelfieToneMode(int mode) {
        // The property value is read from the field just assigned, which equals mode.
        if (mSelfieToneMode != mode) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setSelfieToneMode " + mode);
            mSelfieToneMode = mode;
            tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY,
                    CameraProperty.CAMERA_SELFIE_TONE_MODE.getId(), mSelfieToneMode);
        }
    }

    /**
     * Relight is not supported here. The three relight setters do nothing, and the matching
     * getters below return fixed defaults.
     */
    @Override
    public void setRelightEnabled(boolean enable) {
        // NOT SUPPORT
    }

    @Override
    public void setRelightLevel(int level) {
        // NOT SUPPORT
    }

    @Override
    public void setRelightDirection(Point position) {
        // NOT SUPPORT
    }

    @Override
    public void setReshapeEyeLevel(int level) {
        if (mBeautyReshapeEyeLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeEyeLevel " + level);
            mBeautyReshapeEyeLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY,
                    ReshapeProperty.RESHAPE_EYE_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeCheekLevel(int level) {
        if (mBeautyReshapeCheekLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeCheekLevel " + level);
            mBeautyReshapeCheekLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY,
                    ReshapeProperty.RESHAPE_CHEEK_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeNoseLevel(int level) {
        if (mBeautyReshapeNoseLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeNoseLevel " + level);
            mBeautyReshapeNoseLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY,
                    ReshapeProperty.RESHAPE_NOSE_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeLipLevel(int level) {
        if (mBeautyReshapeLipLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeLipLevel " + level);
            mBeautyReshapeLipLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY,
                    ReshapeProperty.RESHAPE_LIP_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeChinLevel(int level) {
        if (mBeautyReshapeChinLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeChinLevel " + level);
            mBeautyReshapeChinLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY,
                    ReshapeProperty.RESHAPE_CHIN_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeAutoSupport(int autoSupport) {
        CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeAutoSupport " + autoSupport);
        mBeautyReshapeAutoSupport = autoSupport;
        // Unlike the reshape level setters, this one has no change check.
        tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY,
                ReshapeProperty.RESHAPE_AUTO_SUPPORT.getId(), autoSupport);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer imageBuffer, ExtraBundle extras) {
        CLog.i(SEC_BEAUTY_V4_TAG, "processPicture E");
        // When no picture beauty is needed, any pending debug info is still attached and cleared.
        // The same buffer is returned unprocessed.
        if (!needPictureBeauty()) {
            CLog.i(SEC_BEAUTY_V4_TAG, "processPicture - needPictureBeauty is false");
            imageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            mDebugInfo = null;
            CLog.i(SEC_BEAUTY_V4_TAG, "processPicture X");
            return imageBuffer;
        }

        try {
            TotalCaptureResult captureResult = imageBuffer.getImageInfo()
                    .getCaptureResult();

            // A missing flip-mode entry defaults to 0, which means no flip. Example: 2 gives 2 & 3
            // = 2, so flip is set; 4 gives 4 & 3 = 0, so it is cleared.
            int scalerFlipMode = Optional.ofNullable(SemCaptureResult.get(
                    captureResult, SemCaptureResult.SCALER_FLIP_MODE)).orElse(0);
            CLog.d(SEC_BEAUTY_V4_TAG, "[processPicture] SemCaptureResult.SCALER_FLIP_MODE value="
                    + scalerFlipMode);
            // Either flip bit set means the front picture is saved as flipped
            setSaveAsFlipProperty((scalerFlipMode & 3) != 0);

            // Only the first element of the WDR sensitivity array is used as the ISO property.
            // Nothing is sent when the key is absent.
            Optional.ofNullable(SemCaptureResult.get(
                    captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY)).ifPresent(sensitivity -> {
                CLog.d(SEC_BEAUTY_V4_TAG,
                        "[processPicture] SemCaptureResult.SENSOR_WDR_SENSITIVITY value="
                                + StringUtils.deepToString(sensitivity));
                setIsoProperty(sensitivity[0]);
            });

            // When present, the hint goes to native on every capture. There is no cached value,
            // unlike ISO.
            Optional.ofNullable(SemCaptureResult.get(captureResult,
                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).ifPresent(dynamicShotHint -> {
                CLog.d(SEC_BEAUTY_V4_TAG,
                        "[processPicture] SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT value="
                                + dynamicShotHint);
                tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY,
                        CameraProperty.CAMERA_CONTROL_DYNAMIC_SHOT_HINT.getId(), dynamicShotHint);
            });

            Integer previewBrighten = extras.get(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN);

            ImageInfo.StrideInfo strideInfo = imageBuffer.getImageInfo().getStrideInfo();

            // Still mode sends the preview-brighten value from the extras before running the still
            // capture command. Video mode skips it and uses the video capture command. In both, a
            // false result reports onError and returns null.
            if (!mVideoMode) {
                nativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                        BeautyProperty.BEAUTY_PREV_BRIGHTEN.getId(), previewBrighten);

                if (!nativeCall2(NATIVE_COMMAND_PROCESS_BEAUTY_FOR_CAPTURE, imageBuffer,
                        imageBuffer.getImageInfo().getSize(), strideInfo)) {
                    CLog.e(SEC_BEAUTY_V4_TAG, "processPicture X: failed to process beauty for capture");
                    mNodeCallback.onError();
                    return null;
                }
            } else {
                if (!nativeCall2(NATIVE_COMMAND_PROCESS_CAPTURE_VIDEO, imageBuffer,
                        imageBuffer.getImageInfo().getSize(), strideInfo)) {
                    CLog.e(SEC_BEAUTY_V4_TAG, "processPicture X: failed to process beauty for capture");
                    mNodeCallback.onError();
                    return null;
                }
            }
        } catch (InvalidOperationException e) {
            CLog.e(SEC_BEAUTY_V4_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError();
            return null;
        }

        // Debug info is attached only after processing succeeds. It can be null if native posted
        // none since the last picture.
        imageBuffer.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
        mDebugInfo = null;
        CLog.i(SEC_BEAUTY_V4_TAG, "processPicture X");

        return imageBuffer;
    }

    @Override
    public Image processPreview(Image image, ExtraBundle extras) {
        // Frames that need no beauty pass through unchanged. On failure this returns null without
        // calling onError, unlike processPicture.
        if (needPreviewBeauty()) {
            try {
                // Strides are read from the image itself, so plane layout reaches native alongside
                // the raw context pointer.
                ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(image);

                if (!nativeCall(NATIVE_COMMAND_PROCESS_BEAUTY,
                        NativeUtils.getNativeContext(image), strideInfo)) {
                    CLog.e(SEC_BEAUTY_V4_TAG, "processPreview fail - process beauty fail");
                    return null;
                }
            } catch (InvalidOperationException e) {
                CLog.e(SEC_BEAUTY_V4_TAG, "processPreview fail - " + e);
                return null;
            }
        }
        return image;
    }

    @Override
    protected void onInitialized(Map<Command<?>, Object[]> commandMap) {
        CLog.i(SEC_BEAUTY_V4_TAG, "onInitialized");
        // The callbacks are registered before the library is initialized, so events posted during
        // init have a receiver.
        setNativeCallback(mBeautyFaceDataNativeCallback);
        setNativeCallback(mBeautyDebugInfoNativeCallback);
        setNativeCallback(mBeautyPreviewResultNativeCallback);

        // The beauty-lite flag is sent in prepare-init and must precede either init command.
        boolean supportBeautyLite = FloatingFeatureUtils
                .getFeatureBoolean("SEC_FLOATING_FEATURE_SAIV_SUPPORT_BEAUTY_LITE");
        nativeCall(NATIVE_COMMAND_PREPARE_INIT, supportBeautyLite);

        // Init failure throws, which stops super.onInitialized from running.
        if (mVideoMode) {
            if (!nativeCall(NATIVE_COMMAND_INIT_FOR_VIDEO, mPreviewSize, mLensFacing)) {
                throw new InvalidOperationException("onInitialized fail - init lib fail");
            }
        } else {
            int beautyFaceDet = FloatingFeatureUtils
                    .getFeatureInt("SEC_FLOATING_FEATURE_SAIV_CONFIG_BEAUTY_FACE");
            // In still mode, the beauty-face config value is read only here and passed as the
            // third init argument.
            if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing, beautyFaceDet)) {
                throw new InvalidOperationException("onInitialized fail - init lib fail");
            }
        }

        // In both of these shooting modes, a fixed mode-config value is sent once after init
        // succeeds.
        if ((mShootingMode == PublicMetadata.CONTROL_SHOOTING_MODE_ST_REAR)
                || (mShootingMode == PublicMetadata.CONTROL_SHOOTING_MODE_ST_FRONT)) {
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY,
                    BeautyProperty.BEAUTY_MODE_CONFIG.getId(), 0x6A);
        }

        // The base initialization runs last, after the native library is up and any mode config
        // has been applied.
        super.onInitialized(commandMap);
    }

    @Override
    public void deinitialize() {
        // Clearing debug info keeps stale bytes from a previous session off the next picture.
        mDebugInfo = null;
        // These are the caches used by the change-guarded setters. Resetting them to 0 makes the
        // next non-zero value reach native after reinit, but a 0 is skipped as unchanged.
        // Orientation, flip, bypass and skin-bright fields have no guard and are not reset.
        mBeautyEyeEnlargeLevel = 0;
        mBeautyFaceColorLevel = 0;
        mBeautyFaceRetouchLevel = 0;
        mBeautyReshapeCheekLevel = 0;
        mBeautyReshapeChinLevel = 0;
        mBeautyReshapeEyeLevel = 0;
        mBeautyReshapeLipLevel = 0;
        mBeautyReshapeNoseLevel = 0;
        mBeautySlimFaceLevel = 0;
        mFaceDetectionEnable = false;
        mIsoProperty = 0;
        mProLightingType = 0;
        mSelfieToneMode = 0;
        mSmartBeautyLevel = 0;
        super.deinitialize();
    }

    /**
     * Relight is not supported, so this reports disabled, level 0, and a null direction below.
     */
    @Override
    public boolean getRelightEnabled() {
        // NOT SUPPORT
        return false;
    }

    @Override
    public int getRelightLevel() {
        // NOT SUPPORT
        return 0;
    }

    @Override
    public Point getRelightDirection() {
        // NOT SUPPORT
        return null;
    }

    /**
     * Each id is sent as the first Integer of the camera property command. Only some constants are
     * used in this class.
     */
    private enum CameraProperty {
        CAMERA_LLS(0),
        CAMERA_SCENEBV(1),
        CAMERA_FRONT_SAVE_AS_FLIP(2),
        CAMERA_STR_ENABLE(3),
        CAMERA_FRONT(4),
        CAMERA_ISO(5),
        CAMERA_ORIENTATION(6),
        CAMERA_SELFIE_TONE_MODE(7),
        CAMERA_CONTROL_DYNAMIC_SHOT_HINT(8);

        CameraProperty(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        private int mId;
    }

    /**
     * Ids 0 to 5 are sent as the first argument of the reshape property command. Each has a
     * matching setter above.
     */
    private enum ReshapeProperty {
        RESHAPE_EYE_LEVEL(0),
        RESHAPE_CHEEK_LEVEL(1),
        RESHAPE_NOSE_LEVEL(2),
        RESHAPE_LIP_LEVEL(3),
        RESHAPE_CHIN_LEVEL(4),
        RESHAPE_AUTO_SUPPORT(5);

        ReshapeProperty(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        private int mId;

    }

    /**
     * Ids are sent through the beauty property command. BEAUTY_MODE_CONFIG at 100 stands apart
     * from the 0 to 10 run and is used only in onInitialized.
     */
    private enum BeautyProperty {
        BEAUTY_SOFTEN(0),
        BEAUTY_BRIGHTEN(1),
        BEAUTY_EYE(2),
        BEAUTY_SLIMFACE(3),
        BEAUTY_FACECOLOR(4),
        BEAUTY_AUTOMATIC_LEVEL(5),
        BEAUTY_AUTOMATIC_ENABLE(6),
        BEAUTY_BYPASS(7),
        BEAUTY_OFF(8),
        BEAUTY_PREV_BRIGHTEN(9),
        BEAUTY_BRIGHTEN_CONTROL(10),

        BEAUTY_MODE_CONFIG(100);

        BeautyProperty(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * This id is final, while the ids in the other two enums are plain fields. None of them is
         * reassigned after construction.
         */
        private final int mId;
    }
}
