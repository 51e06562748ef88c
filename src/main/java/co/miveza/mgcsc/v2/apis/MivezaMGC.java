/*
 * Turns camera preview frames into composition guidance. Each frame, with its Camera2 autofocus,
 * exposure, brightness and face data, is analysed on a dedicated MgcThread worker. Once focus,
 * motion and brightness have settled, the worker chooses a target point in a shared 300x300 space.
 * It tries a face rule first, then object detection (with line detection running in parallel on a
 * second handler thread), then smart-crop scoring. It then follows that point frame by frame with
 * an object or face tracker and reports a MovementSuggestion status, move offsets turned to the
 * display orientation, and a shutter countdown. Public methods post work to the worker and act on
 * processingThread.getMgc() rather than this instance; some return the latest worker result at
 * once, others block until the posted job finishes.
 */
package co.miveza.mgcsc.v2.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.widget.TextView;

import co.miveza.mgcsc.apis.MivezaMGCInterface;
import co.miveza.mgcsc.base.DebugCanvasViewInterface;
import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.entities.Direction;
import co.miveza.mgcsc.entities.FaceDetected;
import co.miveza.mgcsc.entities.FaceItem;
import co.miveza.mgcsc.entities.HeadPose;
import co.miveza.mgcsc.entities.ImageParam;
import co.miveza.mgcsc.entities.MovementSuggestion;
import co.miveza.mgcsc.entities.MovementSuggestionDebug;
import co.miveza.mgcsc.entities.ObjectResult;
import co.miveza.mgcsc.entities.PixelBuffer;
import co.miveza.mgcsc.entities.SuggestionItem;
import co.miveza.mgcsc.entities.SuggestionState;
import co.miveza.mgcsc.utils.LineDetectResult;
import co.miveza.mgcsc.v2.MgcThread;
import co.miveza.mgcsc.v2.VersionInfo;
import co.miveza.mgcsc.v2.crop.CompositionAdvisor;
import co.miveza.mgcsc.v2.crop.CropCalculator;
import co.miveza.mgcsc.v2.crop.FaceTracker;
import co.miveza.mgcsc.v2.crop.ImageStabilizer;
import co.miveza.mgcsc.v2.crop.ObjectDetectionCore;
import co.miveza.mgcsc.v2.crop.ObjectTracker;
import co.miveza.mgcsc.v2.crop.OrientationMonitor;
import co.miveza.mgcsc.v2.crop.SceneSimilarityProcessor;
import co.miveza.mgcsc.v2.crop.SmartCropper;
import co.miveza.mgcsc.v2.crop.YuvConverter;
import co.miveza.mgcsc.v2.log.Logger;
import co.miveza.mgcsc.v2.params.TuningParams;
import co.miveza.mgcsc.v2.util.BitmapUtils;
import co.miveza.mgcsc.v2.util.CvAnalyzer;
import co.miveza.mgcsc.v2.util.SettingsLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class MivezaMGC implements MivezaMGCInterface {

    /**
     * Default for afCheckFrames: how many of the latest autofocus samples in the ring buffer must
     * all be focused before getAfStable reports true; setAFCheckFrames clamps it to
     * 1..MAX_AF_CHECK_FRAMES.
     */
    public static final int AF_CHECK_FRAMES = 3;
    /**
     * Default keepBvTimeStart in milliseconds: how long the frame-to-frame brightness change must
     * stay below bvThresStart before getStartBVStable reports true.
     */
    public static final int BRIGHTNESS_VALUE_KEEP = 10000;
    /**
     * Default keepBvTimeReset in milliseconds, the length of the low-change period
     * getResetBVStable needs during a stable-to-reset wait.
     */
    public static final int BRIGHTNESS_VALUE_KEEP_RESET = 60;
    /**
     * Default bvThresStart: frame-to-frame brightness differences below this count as steady when
     * deciding whether analysis may start.
     */
    public static final int BRIGHTNESS_VALUE_THRESHOLD = 10;
    /**
     * Default bvThresReset: brightness differences below this count as steady while a
     * stable-to-reset wait is running.
     */
    public static final int BRIGHTNESS_VALUE_THRESHOLD_RESET = 30;
    /**
     * Default cropSizeThresh handed to CropCalculator.rankCrops; findCompositionTarget overwrites
     * the field with 0.3 whenever fixed-ratio mode is on.
     */
    public static final float CROP_SIZE_THRES = 0.4f;
    /**
     * Engine mode used when the parameter file gives none: CPU detection, both model files
     * required, and the only mode in which repeatability matching and the stop-moving check before
     * analysis run.
     */
    private static final int DEFAULT_ENGINE_MODE = 2;
    /**
     * Default diverseScoreDiffThresh for rankCrops; setDiverseScoreDiffThresh clamps its absolute
     * value to 0..3.
     */
    public static final float DIVERSE_SCORE_DIFFTHRES = 0f;
    /**
     * When true, findCompositionTarget runs object detection before smart crop, so an object rule
     * can win outright and smart crop only falls back to its result.
     */
    private static final boolean DO_OBJECT_DETECTION_FIRST = true;
    /**
     * Default top margin passed to the face and object rules in CompositionAdvisor.
     */
    public static final float FACE_TO_EDGE_THRES_BOTTOM = 0.25f;
    public static final float FACE_TO_EDGE_THRES_TOP = 0.1f;
    /**
     * Default holdingMS: once the target distance stops changing, the motion monitor's time since
     * its last strong reading must exceed this before the keep-holding stable check starts.
     */
    public static final int KEEP_HOLDING_MS = 10000;
    public static final int KEEP_STABLE_TIME = 50;
    public static final int KEEP_STABLE_TIME_RESET = 60;
    /**
     * Size of the autofocus ring buffer and the upper bound setAFCheckFrames allows for
     * afCheckFrames.
     */
    private static final int MAX_AF_CHECK_FRAMES = 300;
    /**
     * Value trackingLostFrames is reloaded with on each tracker start; because the check
     * post-decrements, 0 means the very first frame without the target already yields NEED_RESET.
     */
    private static final int MAX_TRACK_LOST_FRAMES = 0;
    /**
     * Default closeDistance in 300-space units: a tracked point within this of the from point
     * counts as reached; setCheckMarkDistance takes a fraction and multiplies it by 300.
     */
    public static final float MOVING_MATCH_DISTACNE = 8;
    /**
     * Default closeOutDistance, the wider reach radius applied when the previous status was
     * already a reached one, so the result does not flicker at the edge of the smaller radius.
     */
    public static final float MOVING_MATCH_DISTACNE_OUT = 15;
    /**
     * Name of the HandlerThread whose handler doObjectDetection uses to run line detection beside
     * object detection.
     */
    private static final String MIVEZA_LINE_DET_THREAD = "MIVEZA_LINE_DET_THREAD";
    /**
     * poInit looks for a live MgcThread with this name and reuses it before creating a new one.
     */
    private static final String MIVEZA_MGC_THREAD = "MIVEZA_MGC_THREAD";
    public static final boolean REPEATABILITY_ENABLED = true;
    /**
     * Default distanceThreshold, and the base of rotationResetThreshold (100 / 300, about 0.333);
     * both are multiplied by 300 when compared, giving 30000 and 100 units of distance growth.
     */
    public static final float RESET_DISTANCE_THRES = 100;
    /**
     * Default driftThresh passed to CompositionAdvisor.rotationSuggestion; setRotationThreshold
     * clamps its absolute value to 0..1.
     */
    public static final float ROTATION_DRIFT_THRES = 0.15f;
    /**
     * Default scThreshold: a best smart crop scoring at least this becomes the target. The clamp
     * ends 0 and 20 also switch off the face rule, and 0 switches off object detection.
     */
    public static final float SC_THRESHOLD = 9f;
    /**
     * Default scThresholdLow: a best crop scoring below this gives an explicit noSuggestion;
     * scores between this and scThreshold fall back to the object-detection result.
     */
    public static final float SC_THRESHOLD_LOW = 5f;
    /**
     * Default shutterTimer in milliseconds, the countdown that starts on the second consecutive
     * reached status and ends in an auto-taking stable check.
     */
    public static final int SHUTTER_TIMER = 20000;
    /**
     * Maximum number of saved suggestions kept for repeatability; saveSuggestion drops the oldest
     * beyond this.
     */
    public static final int SIMILARITY_BUFFERS = 5;
    public static final int SIMILARITY_FEATURES = 500;
    public static final float SIMILARITY_MATCHES_PRESERVED = 0.15f;
    public static final int SIMILARITY_THRESHOLD = 35;
    /**
     * Initial similarSceneCapacity; setSimilarSceneCapacity also forwards its value to the
     * scene-similarity processor.
     */
    public static final int SIMILAR_SCENE_CAPACITY = 3;
    /**
     * Initial usefixedRatio; when on, rankCrops is given the displayed frame size as the source
     * size.
     */
    public static final boolean USE_FIXED_RATIO = false;
    /**
     * Default zoomRatio; a smart-crop zoom suggestion is capped at 1 / zoomRatio, which is 2 for
     * 0.5.
     */
    public static final float ZOOM_RATIO = 0.5f;

    /**
     * Wall-clock time in milliseconds set when a stay suggestion is chosen or the target is
     * reached. While the clock is before it, getMovementSuggestion skips tracking and repeats the
     * held result; 0 means no hold.
     */
    private long checkStopTime;
    private DebugCanvasViewInterface debugCanvasView;
    private MovementSuggestion debugSuggestion;
    private FaceTracker faceTracker;
    /**
     * Compares successive frames, through the object tracker it wraps, to decide whether the image
     * changed or settled during the stable checks.
     */
    private ImageStabilizer imageStableCheck;
    private int inputHeight;
    private int inputScanline;
    private int inputStride;
    private int inputWidth;
    private boolean isFaceSuggestion;
    private boolean isFront;
    private boolean isSmartCorpSuggestion;
    private boolean isTrackingFace;
    /**
     * Distance to the target measured on the previous tracked frame, used to decide whether the
     * target has stopped moving (within 1 unit).
     */
    private float lastDistance;
    private int lastHeight;
    /**
     * Camera facing of the previous frame: -1 unknown, 0 back, 1 front; doProcessing resets all
     * targeting when it changes.
     */
    private int lastIsFront;
    /**
     * Result of the previous doProcessing call. Its status drives the per-frame state machine, and
     * it is the same object the worker publishes in processingThread.suggestion.
     */
    private MovementSuggestion lastMoveSuggestion;
    private long lastProcessingTime;
    /**
     * Target being followed. Its to point is moved by the tracker each frame; from defaults to the
     * frame centre (150, 150) when absent.
     */
    private SuggestionItem lastSuggestion;
    /**
     * Last worker result seen on the calling thread, used by checkSuggestion and processing() to
     * notice a START_PROCESSING_NEXT_FRAME status the first time it appears.
     */
    private MovementSuggestion lastThreadSuggestion;
    private List<CropWindow> lastTopSmartCrops;
    /**
     * Lower-ranked half of the latest smart-crop candidates, exposed through the debug result.
     */
    private List<CropWindow> lastVpnResult;
    private int lastWidth;
    private Context mContext;
    private ObjectTracker mosseTracker;
    /**
     * Stable-check status requested through checkStableToReset; it is written by a runnable on the
     * worker and consumed, then cleared, at the start of the next doProcessing.
     */
    private int needCheckStableToReset;
    /**
     * Worker-owned copy of the latest frame, reused when the size is unchanged; the tracker,
     * stabiliser and scene matcher all read this array.
     */
    private byte[] nv21;
    private YuvConverter nv21converter;
    private ObjectDetectionCore odProcessor;
    /**
     * True when the chosen suggestion has no target point and is neither stay nor zoom, so
     * tracking only watches rotation and never moves the target.
     */
    private boolean onlyTrackingRotation;
    /**
     * Distance from the from point to the target when tracking started, lowered to the closest
     * distance seen so far; -1 means unset and skips the drift checks.
     */
    private float originalDistance;
    private MivezaSmartCrop mivezaSmartCrop;
    private MgcThread processingThread;
    private int rotateDegrees;
    private SceneSimilarityProcessor sceneSimilarityProcessor;
    private OrientationMonitor stableDetector;
    /**
     * Unrotated full-size bitmap of the current frame. findCompositionTarget takes the crop frame
     * size from it, and line detection reads it on the other handler thread.
     */
    private Bitmap stitchBmp;
    /**
     * True once a target has been chosen; doProcessing then takes the tracking path instead of the
     * search path until a reset clears it.
     */
    private boolean targetFound;
    /**
     * Frames the tracker may still miss before a reset; post-decremented on each miss.
     */
    private int trackingLostFrames;
    private boolean trackingRotation;
    /**
     * Set when the chosen suggestion is a zoom. Every tracked frame then runs the full analysis
     * again, because a zoom has no fixed point to follow.
     */
    private boolean trackingZoomout;

    // Configuration
    private boolean usefixedRatio = USE_FIXED_RATIO;
    private boolean useSimilarScoreLogic = false;

    private int holdingMS = KEEP_HOLDING_MS;

    private int afCheckFrames = AF_CHECK_FRAMES;
    private int bvThresStart = BRIGHTNESS_VALUE_THRESHOLD;
    private int bvThresReset = BRIGHTNESS_VALUE_THRESHOLD_RESET;
    private int keepBvTimeStart = BRIGHTNESS_VALUE_KEEP;
    private int keepBvTimeReset = BRIGHTNESS_VALUE_KEEP_RESET;

    private int needCheckStableToResetBeforeEngine = -1;
    // The current status to indicate the engine actions
    private int currentStatus = -1;
    // brightness value
    private int mAnalyzedBrightnessValue = Integer.MIN_VALUE;
    // auto-focus stability history
    private int afCheckIndex;
    /**
     * Ring buffer of autofocus samples, true for focused; afCheckIndex is the next slot to write.
     */
    private boolean[] afCheckingArray = new boolean[MAX_AF_CHECK_FRAMES];
    private int shutterTimer = SHUTTER_TIMER;
    /**
     * Wall-clock deadline of the running shutter countdown.
     */
    private long nextShutterCountingDownTime = 0;

    private float diverseScoreDiffThresh = DIVERSE_SCORE_DIFFTHRES;
    private float cropSizeThresh = CROP_SIZE_THRES;
    /**
     * Upper crop-size bound passed to rankCrops; setCropSizeThreshHigh clamps it to 0..1.
     */
    private float cropSizeThreshHigh = 1;

    /**
     * Flags for the current stable-to-reset wait. resetAndStartStableChecking sets them all true,
     * and frames that show motion or brightness change clear them.
     */
    private ResetCheckState resetCheckItem = new ResetCheckState();
    private float faceToEdgeThresTop = FACE_TO_EDGE_THRES_TOP;
    private float faceToEdgeThresBottom = FACE_TO_EDGE_THRES_BOTTOM;

    private boolean isRepeatabilityEnabled = REPEATABILITY_ENABLED;
    private int similarSceneCapacity = SIMILAR_SCENE_CAPACITY;
    private int engineMode = DEFAULT_ENGINE_MODE;

    private float scThreshold = SC_THRESHOLD;
    private float scThresholdLow = SC_THRESHOLD_LOW;
    private float zoomRatio = ZOOM_RATIO;
    private float distanceThreshold = RESET_DISTANCE_THRES;
    /**
     * Fraction of 300 by which the target distance may grow during rotation tracking before
     * NO_TARGET_FOUND is returned.
     */
    private float rotationResetThreshold = RESET_DISTANCE_THRES / 300f;

    private float driftThresh = ROTATION_DRIFT_THRES;
    /**
     * Device roll in degrees for the current frame, derived from the monitor heading and display
     * rotation and folded so it is at most 180.
     */
    private float currentSensorAngle = 0;
    private float closeDistance = MOVING_MATCH_DISTACNE;
    private float closeOutDistance = MOVING_MATCH_DISTACNE_OUT;

    /**
     * Start times of the current low-change brightness periods for the start and reset checks; 0
     * means no period is open.
     */
    private long lastStartBVTime = 0, lastResetBVTime = 0;
    /**
     * Saved suggestions for repeatability, oldest first; restoreSuggestion reads them by the index
     * the scene matcher returns.
     */
    private List<SuggestionState> storeSuggestions = new ArrayList<>();

    public MivezaMGC() {
        // Writes a static field of MovementSuggestion, so every engine and every reader of that
        // constant sees the value 5.
        MovementSuggestion.STATUS_TARGET_REACHED_AF_FOCUSED = 5;
    }

    /**
     * get version information of engine / detection models
     */
    public static String GetSOVersion(String soName) {
        String classObj = null;

        if (soName != null) {
            if (soName.toLowerCase().contains("bestcomposition")) {
                classObj = "co.miveza.mgcsc.MivezaBestComposition";

            } else if (soName.toLowerCase().contains("feature")) {
                classObj = "co.miveza.cv.MivezaFeature";

            } else if (soName.toLowerCase().contains("tracking")) {
                classObj = "co.miveza.cv.MivezaTracking";
            }
        }

        if (classObj != null) {
            try {
                Class<?> cls = Class.forName(classObj);
                Method methodVersion = cls.getMethod("version");
                // invoke with a null receiver works only because version() is static; an instance
                // method would throw here and be caught below.
                return (String) methodVersion.invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Posts the write so that needCheckStableToReset changes only on the worker thread, between
     * doProcessing calls; the next doProcessing acts on it before anything else.
     */
    private void checkStableToReset(final int status) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().needCheckStableToReset = status);
        }
    }

    /**
     * Runs on the calling thread and returns the worker's latest result, or a new empty
     * MovementSuggestion before any result exists. It edits that shared object in place, adding
     * the status, angle and sensor-angle adjustments.
     */
    private MovementSuggestion checkSuggestion() {
        MovementSuggestion result = processingThread.suggestion;

        if (result == null) {
            return new MovementSuggestion();

        } else {
            // override the previous if it is the same status
            if (result.status == MovementSuggestion.STATUS_START_PROCESSING_NEXT_FRAME &&
                    lastThreadSuggestion != null && lastThreadSuggestion.status == result.status) {
                result.status = MovementSuggestion.STATUS_IN_PROCESSING;
            }
            lastThreadSuggestion = result;
        }

        float angleValue = 0;
        boolean iosQuiet = false;

        if (processingThread.getMgc().stableDetector != null) {
            angleValue = processingThread.getMgc().stableDetector.getSmoothedHeading();
            iosQuiet = stableDetector.isActive();
        }

        if (result.suggestionItem != null) {
            result.suggestionItem.angle = processingThread.getMgc().currentSensorAngle;
        }

        // Reached statuses report angle 0, or the value 10000 in place of an angle while the
        // orientation monitor reports active.
        if (result.status == MovementSuggestion.STATUS_TARGET_REACHED ||
                result.status == MovementSuggestion.STATUS_TARGET_REACHED_AF_FOCUSED) {
            if (iosQuiet) {
                result.angle = 10000f;
            } else {
                result.angle = 0;
            }
            if (result.status == MovementSuggestion.STATUS_NO_TARGET_FOUND) {
                result.moveX = 0;
                result.moveY = 0;
            }

        } else if (result.status != MovementSuggestion.STATUS_NO_TARGET_FOUND) {
            // For tracking statuses, no rotation hint (roll within driftThresh) or an active
            // monitor promotes TARGET_TRACKING to ROTATION_REACHED. The reported angle is then 360
            // minus the smoothed heading, for example heading 30 gives 330.
            SuggestionItem item = CompositionAdvisor.rotationSuggestion(processingThread.getMgc().currentSensorAngle, processingThread.getMgc().driftThresh, false);

            // to show rotation suggestion after stop moving
            if ((item == null || iosQuiet) &&
                    result.status == MovementSuggestion.STATUS_TARGET_TRACKING) {
                result.status = MovementSuggestion.STATUS_ROTATION_REACHED;
            }

            if (result.angle > 360) {
                result.angle -= 360;
            }
            if (iosQuiet) {
                result.angle = 10000f;

            } else {
                result.angle = 360 - angleValue;
            }
        }

        return result;
    }

    /**
     * Reconfigures the tracker only when the frame size changes. It uses the current inputStride,
     * inputScanline and rotateDegrees, so doProcessing must store those before any analysis calls
     * this.
     */
    private void checkTrackerSize(int width, int height) {
        if (lastWidth != width || lastHeight != height) {
            mosseTracker.setFrameInfo(width, height, inputStride, inputScanline, rotateDegrees);
            lastWidth = width;
            lastHeight = height;
        }
    }

    /**
     * Converts a raw frame to a bitmap rotated and mirrored for display and returns it. The
     * unrotated copy stays in stitchBmp, so later line detection works on this frame.
     */
    private Bitmap doGetCurrentBitmap(int width, int height, int stride, int scanline, int rotation, boolean isFront, byte[] yuvData) {
        checkTrackerSize(width, height);
        Bitmap unrotated = nv21converter.convert(width, height, stride, scanline, yuvData);
        Bitmap bitmap = BitmapUtils.rotate(unrotated, rotation, isFront, false);
        stitchBmp = unrotated;
        return bitmap;
    }

    /**
     * Same conversion, then fits the rotated bitmap into targetSize by targetSize. The
     * intermediate rotated bitmap is recycled only when scaleToFit returned a new one, so the
     * caller never gets a recycled bitmap.
     */
    private Bitmap doGetCurrentScaledBitmap(int width, int height, int stride, int scanline, int rotation, boolean isFront, byte[] yuvData, int targetSize) {
        checkTrackerSize(width, height);
        Bitmap unrotated = nv21converter.convert(width, height, stride, scanline, yuvData);
        Bitmap bitmap = BitmapUtils.rotate(unrotated, rotation, isFront, false);
        Bitmap scaled = BitmapUtils.scaleToFit(bitmap, targetSize, targetSize);
        if (bitmap != scaled) {
            bitmap.recycle();
        }
        stitchBmp = unrotated;
        return scaled;
    }

    /**
     * One-shot analysis of a still bitmap for debugging. It clears all targeting state, works in
     * the 300x300 space and reports the chosen suggestion with move offsets and crop rectangles;
     * it does not start the tracking loop.
     */
    private MovementSuggestionDebug doGetMovementSuggestionDebug(Bitmap bitmap, List<FaceDetected> faces, boolean isFront) {
        doReset();

        this.currentSensorAngle = 0;
        Bitmap scaledBitmap = rescaleProcessing(bitmap);

        // Scales the caller's face coordinates in place into 300-space, so the list is changed for
        // the caller. A 1200x900 bitmap gives scaleX 0.25 and scaleY 0.333, so a face left edge at
        // 600 becomes 150.
        for (FaceDetected item : faces) {
            float scaleX = 300f / bitmap.getWidth();
            float scaleY = 300f / bitmap.getHeight();

            item.rect.left = item.rect.left * scaleX;
            item.rect.right = item.rect.right * scaleX;
            item.rect.top = item.rect.top * scaleY;
            item.rect.bottom = item.rect.bottom * scaleY;

            item.leftEye.x = item.leftEye.x * scaleX;
            item.leftEye.y = item.leftEye.y * scaleY;
            item.rightEye.x = item.rightEye.x * scaleX;
            item.rightEye.y = item.rightEye.y * scaleY;
            item.mouth.x = item.mouth.x * scaleX;
            item.mouth.y = item.mouth.y * scaleY;
        }

        // The full bitmap becomes stitchBmp, so findCompositionTarget takes the crop frame size
        // from it, swapped when rotateDegrees is 90 or 270. An empty list goes in as
        // faceDetecteds, so face tracking is never chosen here.
        this.stitchBmp = bitmap;
        targetFound = findCompositionTarget(scaledBitmap, faces, false, isFront, new ArrayList<>());

        scaledBitmap.recycle();

        MovementSuggestionDebug debug = new MovementSuggestionDebug(debugSuggestion);
        debug.vpnResults = lastVpnResult;
        // Fixed status codes by outcome; a stay suggestion overrides them with TARGET_REACHED
        // below.
        debug.status = targetFound ? 18 : 9;

        // Mode codes match getMovementSuggestion and doProcessing: 3 for a face suggestion, 1 for
        // smart crop, 2 otherwise.
        int dSuggestionMode = 2;
        if (isFaceSuggestion) {
            dSuggestionMode = 3;
        } else if (isSmartCorpSuggestion) {
            dSuggestionMode = 1;
        }
        debug.suggestionMode = dSuggestionMode;

        if (debugSuggestion.suggestionItem != null) {
            debug.suggestionItem.smartCropScore = debugSuggestion.suggestionItem.smartCropScore;
        }
        if (debug.suggestionItem != null && debug.suggestionItem.direction == Direction.stay) {
            debug.status = MovementSuggestion.STATUS_TARGET_REACHED;
        }
        if (targetFound && debugSuggestion.suggestionItem != null) {
            float centerX, centerY;

            // Offsets run from the frame centre for smart crop, otherwise from the suggestion's
            // from point, then are scaled by 2000/300. A target at (210, 120) from the centre
            // gives centerX 0.2 and centerY -0.1, so moveX is 400 and moveY -200.
            if (isSmartCorpSuggestion && debugSuggestion.suggestionItem.to != null) {
                debug.zoomRatio = lastSuggestion.zoomRatio;

                // calculate center x/y
                centerX = (lastSuggestion.to.x - 150f) / 300f;
                centerY = (lastSuggestion.to.y - 150f) / 300f;

            } else {
                debug.zoomRatio = -1;
                centerX = 0;
                centerY = 0;
                if (lastSuggestion != null && lastSuggestion.to != null) {

                    float fromX = 150f, fromY = 150f;
                    if (lastSuggestion.from != null) {
                        fromX = lastSuggestion.from.x;
                        fromY = lastSuggestion.from.y;
                    }

                    // calculate center x/y
                    centerX = (lastSuggestion.to.x - fromX) / 300f;
                    centerY = (lastSuggestion.to.y - fromY) / 300f;
                }
            }

            // The crop windows are turned into integer Rects in crop-frame coordinates, not
            // 300-space.
            if (isSmartCorpSuggestion && lastTopSmartCrops != null) {
                debug.smartCropRects = new ArrayList<>();

                for (CropWindow item : lastTopSmartCrops) {
                    debug.smartCropRects.add(new Rect(item.left, item.top, item.right, item.bottom));
                }

            } else {
                debug.smartCropRects = null;
            }

            debug.moveX = centerX * 2000f;
            debug.moveY = centerY * 2000f;

        }
        return debug;
    }

    /**
     * Runs line detection on the callback handler thread while object detection runs on this
     * thread, then waits for the lines and merges both with the faces into one SuggestionItem
     * through CompositionAdvisor. It lists the major objects for debugging.
     */
    private SuggestionItem doObjectDetection(final PixelBuffer pixelBuffer, final LinkedHashMap<String, Long> benchmarkMap,
                                             List<FaceDetected> faceDetecteds, boolean isGoodLuminance, final boolean isFront) {
        final AtomicReference<LineDetectResult> resultRef = new AtomicReference<>();

        // CV-based Features
        // process line detection first
        processingThread.getCallbackHandler().post(() -> {
            long startLines = System.currentTimeMillis();
            currentStatus = STATUS.CV_BASED_GEOMETRY_ANALYSIS;

            Bitmap lineBitmap = null;
            // The 300-fit copy is rotated to display orientation so the lines share the
            // orientation of the detection input.
            if (stitchBmp != null) {
                synchronized (stitchBmp) {
                    Bitmap resize = BitmapUtils.scaleToFit(stitchBmp, 300, 300);
                    lineBitmap = BitmapUtils.rotate(resize, rotateDegrees, isFront, true);
                }
            }
            PixelBuffer linePixels = CvAnalyzer.analyze(lineBitmap);
            lineBitmap.recycle();

            // The result and its timing are published under resultRef's monitor, and notify
            // happens there. The waiter checks for a result before waiting, so a result that lands
            // first is not missed.
            synchronized (resultRef) {
                resultRef.set(CvAnalyzer.detectLines(linePixels));
                benchmarkMap.put("CV-based features", System.currentTimeMillis() - startLines);
                resultRef.notify();
            }

            currentStatus = STATUS.RULE_BASED_COMPUTE;
        });

        // Deep Features
        long startDeep = SystemClock.uptimeMillis();
        currentStatus = STATUS.OBJECT_DETECTION;

        // Object detection works on the RGB bytes of the 300x300 rotated frame; normalizeResults
        // rescales the boxes in place by that buffer's width and height.
        List<ObjectResult> objectResults = odProcessor.detect(pixelBuffer.rgbBytes, pixelBuffer.width, pixelBuffer.height);

        ObjectDetectionCore.normalizeResults(objectResults, pixelBuffer.width, pixelBuffer.height);

        // benchmarkMap is also written by the line thread, so writes to it are serialised on the
        // same monitor.
        synchronized (resultRef) {
            benchmarkMap.put("Deep features", SystemClock.uptimeMillis() - startDeep);
        }

        LineDetectResult lineDetectResult;
        synchronized (resultRef) {
            lineDetectResult = resultRef.get();
            if (lineDetectResult == null) {
                try {
                    resultRef.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            lineDetectResult = resultRef.get();
        }

        // build projects
        SuggestionItem detectResult = CompositionAdvisor.computeSuggestion(
                objectResults, lineDetectResult, faceDetecteds, isGoodLuminance, currentSensorAngle,
                driftThresh, (float) lineDetectResult.height / lineDetectResult.width, false,
                faceToEdgeThresTop, faceToEdgeThresBottom);

        detectResult.lineDetected = lineDetectResult.lines.size() > 0;
        currentStatus = STATUS.IDLE;
        // Only the filtered objects are listed and drawn, while the full list stays on the result
        // for CompositionAdvisor.adjustForFaces during smart cropping.
        List<ObjectResult> majorObjects = CompositionAdvisor.filterObjectsByCategory(objectResults);

        StringBuilder objStr = new StringBuilder();
        objStr.append("Major Objects: \n");

        for (ObjectResult objectResult : majorObjects) {
            objStr.append(objectResult.label);
            objStr.append(": ");
            objStr.append(objectResult.score);
            objStr.append("\n");
        }
        detectResult.objectsStr = objStr.toString();
        detectResult.objectResults = objectResults;

        // detection view
        DebugCanvasViewInterface debugCanvasView = this.debugCanvasView;
        if (debugCanvasView != null) {
            debugCanvasView.updateObjects(majorObjects);
        }

        return detectResult;
    }

    /**
     * Mode 0 uses GPU detection without smart crop and checks no files. Mode 1 needs the
     * smart-crop database. Any other mode runs on the CPU and needs both files. gpuEnabled and
     * disabled are static and affect all instances. Only a missing file returns false. Exceptions
     * are printed and init continues, leaving odProcessor or mivezaSmartCrop null, in which case
     * doProcessing returns null.
     */
    private boolean doPoInit(Context context, String smartCorpDb, String objectDetectionDb, int engineMode) {
        Logger.debug("start init:" + this.hashCode());

        try {
            // init engines
            this.engineMode = engineMode;

            if (engineMode == 0) {
                ObjectDetectionCore.gpuEnabled = true;
                SmartCropper.disabled = true;

            } else if (engineMode == 1) {
                ObjectDetectionCore.gpuEnabled = true;
                SmartCropper.disabled = false;

                File smartcorpDbFile = new File(smartCorpDb);
                if (!smartcorpDbFile.exists()) {

                    return false;
                }
            } else {
                ObjectDetectionCore.gpuEnabled = false;
                SmartCropper.disabled = false;

                File smartcorpDbFile = new File(smartCorpDb);
                File objectDetectionFile = new File(objectDetectionDb);
                if (!smartcorpDbFile.exists() || !objectDetectionFile.exists()) {

                    return false;
                }
            }

            odProcessor = new ObjectDetectionCore();
            odProcessor.init(context, objectDetectionDb);
            Logger.debug("SNAP od inited!");

            mivezaSmartCrop = new MivezaSmartCrop();
            mivezaSmartCrop.poInit(context, smartCorpDb, false);
            Logger.debug("SNAP sc inited!");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached unless a file check returned false. These helpers exist even when model loading
        // threw, and doProcessing tests each for null before doing any work.
        stableDetector = new OrientationMonitor(context);
        stableDetector.start();

        sceneSimilarityProcessor = new SceneSimilarityProcessor();
        sceneSimilarityProcessor.start();

        mosseTracker = new ObjectTracker();
        faceTracker = new FaceTracker();
        nv21converter = new YuvConverter(context);
        // The stabiliser is built on the same tracker instance, so configuring one affects what
        // the other sees.
        imageStableCheck = new ImageStabilizer(mosseTracker);

        Logger.debug("sdk inited:" + this.hashCode());

        return true;
    }

    /**
     * Returns the engine to its idle search state. Clearing targetFound and lastMoveSuggestion
     * makes the next doProcessing take the search path and pass the focus and stability gates
     * again. Needs imageStableCheck, so it must not run before doPoInit.
     */
    private void doReset() {
        if (debugCanvasView != null) {
            debugCanvasView.updateSuggestion(null);
        }

        trackingRotation = false;
        needCheckStableToReset = 0;
        needCheckStableToResetBeforeEngine = -1;
        originalDistance = -1;
        lastDistance = 0;
        targetFound = false;
        isTrackingFace = false;
        lastMoveSuggestion = null;

        if (stableDetector != null) {
            stableDetector.resetTimes();
            stableDetector.enable();
        }

        lastThreadSuggestion = null;
        lastSuggestion = null;
        imageStableCheck.stop();
        imageStableCheck.setFrameSize(inputWidth, inputHeight, lastWidth, lastHeight, rotateDegrees);
        // Clears the focus history to all false, so afCheckFrames new focused samples are needed
        // before analysis can start again.
        resetAfStates(false);
        lastIsFront = -1;
    }

    /**
     * Chooses a target for the frame in bm: face rule first, then object detection, then smart
     * crop. It prepares the tracker and returns true when there is something to follow. It always
     * leaves currentStatus IDLE and recycles bm, and it stores the outcome in debugSuggestion for
     * the caller.
     */
    private boolean findCompositionTarget(Bitmap bm, List<FaceDetected> cameraFaceDetecteds, boolean isGoodLuminance, boolean isFront, List<FaceDetected> faceDetecteds) {
        Bitmap src = stitchBmp;
        int width, height;
        // Crop-frame size is the displayed size: a 1920x1080 stitchBmp at rotation 90 gives width
        // 1080 and height 1920.
        if (rotateDegrees == 90 || rotateDegrees == 270) {
            width = src.getHeight();
            height = src.getWidth();
        } else {
            width = src.getWidth();
            height = src.getHeight();
        }
        currentStatus = STATUS.IDLE;
        onlyTrackingRotation = false;
        trackingZoomout = false;
        lastSuggestion = null;
        debugSuggestion = null;
        LinkedHashMap<String, Long> benchmarkMap = new LinkedHashMap<>();
        PixelBuffer targetBuffer;

        // face logics
        isFaceSuggestion = false;
        SuggestionItem faceSuggestion = CompositionAdvisor.singleFaceSuggestion(cameraFaceDetecteds, isGoodLuminance, faceToEdgeThresTop, faceToEdgeThresBottom);

        if (faceSuggestion.direction == Direction.noSuggestion) {
            faceSuggestion = null;

        } else {
            isFaceSuggestion = true;
            isSmartCorpSuggestion = false;
        }

        // The clamp ends of scThreshold disable the face rule, so only detection or smart crop can
        // choose.
        if (scThreshold == 0 || scThreshold == 20) {
            faceSuggestion = null;
        }

        try {
            targetBuffer = CvAnalyzer.analyze(bm);

        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();

            SuggestionItem result = faceSuggestion != null ? faceSuggestion : new SuggestionItem();
            result.direction = Direction.noSuggestion;
            result.to = null;
            debugSuggestion = new MovementSuggestion();
            debugSuggestion.suggestionItem = result;
            debugSuggestion.benchmarkMap = benchmarkMap;

            currentStatus = STATUS.IDLE;
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
            return false;
        }

        // Both detectors read rgbBytes, so the buffer must be converted before either runs.
        targetBuffer.toRgbBytes();

        SuggestionItem objectDetectionResult = null;

        // Object detection is skipped when a face rule already won, when scThreshold is 0 or in
        // engine mode 0. Its result replaces the face slot only when it carries an object rule;
        // otherwise it is kept as a fallback for smart crop.
        if (DO_OBJECT_DETECTION_FIRST && faceSuggestion == null &&
                scThreshold != 0 && engineMode != 0) {
            // object detection suggestions
            objectDetectionResult = doObjectDetection(targetBuffer, benchmarkMap, cameraFaceDetecteds,
                    isGoodLuminance, isFront);

            if (objectDetectionResult.isObjectDetRule) {
                faceSuggestion = objectDetectionResult;
                isSmartCorpSuggestion = false;
            }
        }

        // smarter crop suggestions
        if (faceSuggestion == null) {
            // default immediate command
            faceSuggestion = new SuggestionItem();

            // pre-processing
            currentStatus = STATUS.PRE_PROCESSING;

            long startTime = SystemClock.uptimeMillis();
            currentStatus = STATUS.SMART_CROP;

            int sourceWidth = -1;
            int sourceHeight = -1;

            // Fixed ratio passes the displayed size as the source size and overwrites
            // cropSizeThresh with 0.3, which stays until setCropSizeThresh is called again.
            if (usefixedRatio) {
                cropSizeThresh = 0.3f;
                sourceWidth = width;
                sourceHeight = height;
            }

            // Smart Crop
            List<CropWindow> scResult = mivezaSmartCrop.getEngine().cropImage(targetBuffer.rgbBytes, targetBuffer.width, targetBuffer.height, width, height, sourceWidth, sourceHeight);
            // Keeps up to ten ranked candidates, the best first.
            List<CropWindow> candidates = CropCalculator.rankCrops(scResult, sourceWidth, sourceHeight, width, height, 10, true,
                    diverseScoreDiffThresh, cropSizeThresh, cropSizeThreshHigh, useSimilarScoreLogic);
            benchmarkMap.put("Smart crop features", SystemClock.uptimeMillis() - startTime);

            CropWindow smartCrop;

            if (candidates.isEmpty()) {
                smartCrop = null;
                lastVpnResult = null;

            } else {
                smartCrop = candidates.get(0);
                lastVpnResult = new ArrayList<>();

                // Takes the lower half of the ranking by index: with 10 candidates indices 5 to 9;
                // with 1 candidate index 0, the best crop itself.
                for (int i = candidates.size() / 2; i < candidates.size(); i++) {
                    lastVpnResult.add(candidates.get(i));
                }
            }

            // The target is the crop centre in 300-space. With width 1080 and a crop from 200 to
            // 800, the centre 500 maps to about 138.9.
            if (smartCrop != null && smartCrop.score >= scThreshold) {
                // smart cropping:
                float scaleX = 300f / (float) width;
                float scaleY = 300f / (float) height;
                faceSuggestion.from = new PointF(150f, 150f);
                faceSuggestion.to = new PointF((smartCrop.right + smartCrop.left) / 2 * scaleX, (smartCrop.bottom + smartCrop.top) / 2 * scaleY);

                if (objectDetectionResult != null) {
                    faceSuggestion = CompositionAdvisor.adjustForFaces(faceSuggestion, smartCrop, width, height, objectDetectionResult.objectResults, cameraFaceDetecteds, isFront);
                }

                // A crop covering the whole frame with no angle means the framing is already
                // right, so the result is stay.
                if (smartCrop.left == 0 && smartCrop.right == width &&
                        smartCrop.top == 0 && smartCrop.bottom == height && faceSuggestion.angle == 0) {
                    faceSuggestion.direction = Direction.stay;

                } else {
                    faceSuggestion.direction = Direction.move;

                    if (faceSuggestion.angle != 0) {
                        faceSuggestion.direction = faceSuggestion.angle > 0 ? Direction.rotateCW : Direction.rotateCCW;
                    }

                    // Zoom is frame width over crop width, capped at 1 / zoomRatio: a 540-wide
                    // crop of 1080 gives 2, and a 360-wide crop gives 3, capped to 2 at the
                    // default.
                    faceSuggestion.zoomRatio = (float) width / (smartCrop.right - smartCrop.left);
                    faceSuggestion.zoomRatio = Math.min(faceSuggestion.zoomRatio, 1 / zoomRatio);
                }

                lastTopSmartCrops = new ArrayList<>();
                lastTopSmartCrops.add(smartCrop);

                for (int i = candidates.size() / 2; i < candidates.size(); i++) {
                    lastTopSmartCrops.add(candidates.get(i));
                }

                // The rectangle shown alongside is the second entry, the first of the lower-ranked
                // half, scaled into 300-space.
                if (lastTopSmartCrops.size() >= 2) {
                    faceSuggestion.smartCropRect = new RectF(lastTopSmartCrops.get(1).left * scaleX, lastTopSmartCrops.get(1).top * scaleY,
                            lastTopSmartCrops.get(1).right * scaleX, lastTopSmartCrops.get(1).bottom * scaleY);
                }

                faceSuggestion.objectsStr = "";
                // Angle priority: 10000 while the orientation monitor is active, then the sensor
                // rotation hint, then the crop's own angle, converted from radians and truncated,
                // so 0.1 rad gives 5.
                SuggestionItem rotationSuggestion = CompositionAdvisor.rotationSuggestion(currentSensorAngle, driftThresh, false);
                if (rotationSuggestion != null && stableDetector != null && stableDetector.isActive()) {
                    faceSuggestion.angle = 10000f;

                } else if (rotationSuggestion != null) {
                    // use `smart rotation`
                    faceSuggestion.angle = rotationSuggestion.angle;
                    faceSuggestion.suggestionRuleStr = rotationSuggestion.suggestionRuleStr;

                } else {
                    // respect smart cropping
                    faceSuggestion.angle = (int) (smartCrop.angle * 180 / Math.PI);
                }

                // detection view
                if (debugCanvasView != null) {
                    debugCanvasView.updateObjects(null);
                }

                isSmartCorpSuggestion = true;
            } else {
                // A score below the low threshold ends with an explicit noSuggestion. A score
                // between the two thresholds uses the object result when one exists; otherwise the
                // new empty item is kept.
                if (smartCrop != null && smartCrop.score < scThresholdLow) {
                    faceSuggestion = new SuggestionItem();
                    faceSuggestion.direction = Direction.noSuggestion;
                    faceSuggestion.suggestionRuleStr = "Smart Crop score is too low.";

                } else if (objectDetectionResult != null) {
                    // primary fallback: use object-detection suggestions
                    faceSuggestion = objectDetectionResult;
                }
                isSmartCorpSuggestion = false;
            }

            // Score 0 is recorded when no candidate exists.
            faceSuggestion.smartCropScore = smartCrop == null ? 0 : smartCrop.score;
        }

        debugSuggestion = new MovementSuggestion();
        boolean result;
        // Face tracking is chosen only in engine mode 0 with faces in faceDetecteds. Otherwise the
        // tracker is given the current nv21 frame so startTracking has a reference image.
        if (engineMode == 0 && faceDetecteds.size() > 0) {
            isTrackingFace = true;
        } else {
            mosseTracker.setFrameData(nv21);
        }

        if (faceSuggestion.direction == Direction.noSuggestion) {
            result = false;

        } else {
            // targeting:
            if (lastSuggestion == null && faceSuggestion.to != null &&
                    faceSuggestion.direction != Direction.noSuggestion) {
                lastSuggestion = faceSuggestion;
                result = initialiseTrackers(faceSuggestion, faceDetecteds, true);

                if (!result) {
                    // reset
                    faceSuggestion.direction = Direction.noSuggestion;
                    faceSuggestion.to = null;
                }

            } else {
                // Suggestions without a point: stay starts a hold from now, zoom switches to
                // per-frame re-analysis, and any other direction tracks rotation only. All three
                // count as found.
                if (faceSuggestion.to != null) {
                    result = false;

                } else if (faceSuggestion.direction == Direction.stay) {
                    checkStopTime = System.currentTimeMillis();
                    lastSuggestion = faceSuggestion;
                    result = true;

                } else if (faceSuggestion.direction == Direction.zoomOut || faceSuggestion.direction == Direction.zoomIn) {
                    trackingZoomout = true;
                    result = true;

                } else {

                    onlyTrackingRotation = true;
                    result = true;

                    // detection view
                    if (debugCanvasView != null) {
                        debugCanvasView.updateObjects(null);
                    }
                }
            }
        }

        // always reset
        if (!result && isRepeatabilityEnabled && engineMode == 2) {
            sceneSimilarityProcessor.reset();
        }

        debugSuggestion.suggestionItem = faceSuggestion;
        debugSuggestion.benchmarkMap = benchmarkMap;

        currentStatus = STATUS.IDLE;

        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }

        return result;
    }

    /**
     * Camera2 face bounds and landmarks use sensor active-array coordinates, so each is divided by
     * the array size and multiplied by the frame size. With a 4000x3000 array and a 1000x750
     * frame, a left edge at 2000 becomes 500. Null faces or a null array give an empty list.
     */
    private static List<FaceDetected> formatCamera2Faces(Face[] faces, Rect sensorArraySize, int width, int height) {
        List<FaceDetected> faceDetecteds = new ArrayList<>();
        if (faces != null && sensorArraySize != null) {
            for (Face face : faces) {
                Rect bounds = face.getBounds();
                float sensorWidth = sensorArraySize.width();
                float sensorHeight = sensorArraySize.height();
                float frameWidth = width;
                float frameHeight = height;

                FaceDetected item = new FaceDetected();
                item.faceId = face.getId();
                // normalise to the sensor area, then scale to the frame size
                item.rect.set(bounds.left / sensorWidth, bounds.top / sensorHeight, bounds.right / sensorWidth, bounds.bottom / sensorHeight);
                item.rect.left = item.rect.left * frameWidth;
                item.rect.right = item.rect.right * frameWidth;
                item.rect.top = item.rect.top * frameHeight;
                item.rect.bottom = item.rect.bottom * frameHeight;

                Point leftEyePosition = face.getLeftEyePosition();
                Point rightEyePosition = face.getRightEyePosition();
                Point mouthPosition = face.getMouthPosition();
                // Camera2 returns null landmarks when the device does not report them, so those
                // points keep their defaults.
                if (leftEyePosition != null) {
                    item.leftEye.set(leftEyePosition.x * frameWidth / sensorWidth, leftEyePosition.y * frameHeight / sensorHeight);
                }
                if (rightEyePosition != null) {
                    item.rightEye.set(rightEyePosition.x * frameWidth / sensorWidth, rightEyePosition.y * frameHeight / sensorHeight);
                }
                if (mouthPosition != null) {
                    item.mouth.set(mouthPosition.x * frameWidth / sensorWidth, mouthPosition.y * frameHeight / sensorHeight);
                }
                item.score = face.getScore();
                faceDetecteds.add(item);
            }
        }
        return faceDetecteds;
    }

    /**
     * Builds FaceDetected entries from landmark faces. A list of exactly 35 points uses the first
     * index set; any other list is read as 68 points and needs at least 67 entries, or get throws.
     * Each eye is the integer midpoint of two points, so x values 101 and 104 give 102.
     */
    private static List<FaceDetected> formatFaces(List<FaceItem> faceItems) {
        List<FaceDetected> faceDetecteds = new ArrayList<>();
        for (FaceItem faceItem : faceItems) {
            FaceDetected item = new FaceDetected();
            faceDetecteds.add(item);
            item.rect.set(faceItem.roi);
            List<Point> lms = faceItem.lmFaces;

            if (lms.size() == 35) {
                // 35 landmarks layout
                item.nose.set(lms.get(14).x, lms.get(14).y);
                item.leftFace.set(lms.get(26).x, lms.get(26).y);
                item.rightFace.set(lms.get(34).x, lms.get(34).y);
                item.mouth.set(lms.get(25).x, lms.get(25).y);
                item.leftEye.set((lms.get(7).x + lms.get(9).x) / 2, (lms.get(7).y + lms.get(9).y) / 2);
                item.rightEye.set((lms.get(11).x + lms.get(13).x) / 2, (lms.get(11).y + lms.get(13).y) / 2);
            } else {
                // 68 landmarks layout
                item.nose.set(lms.get(27).x, lms.get(27).y);
                item.leftFace.set(lms.get(0).x, lms.get(0).y);
                item.rightFace.set(lms.get(16).x, lms.get(16).y);
                item.mouth.set(lms.get(66).x, lms.get(66).y);
                item.leftEye.set((lms.get(36).x + lms.get(39).x) / 2, (lms.get(36).y + lms.get(39).y) / 2);
                item.rightEye.set((lms.get(42).x + lms.get(45).x) / 2, (lms.get(42).y + lms.get(45).y) / 2);
            }
        }
        return faceDetecteds;
    }

    /**
     * Stretches to 300x300 without keeping the aspect ratio; every 150 and 300 in this class
     * refers to this space.
     */
    private Bitmap rescaleProcessing(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, 300, 300, true);
    }

    /**
     * Runs one tracking step on the chosen target. It returns null when nothing can be followed,
     * an early status for reset, lost target or keep holding, or a suggestion whose item holds the
     * direction, points and angle. It also updates checkStopTime, lastDistance and
     * originalDistance.
     */
    private MovementSuggestion getMovementSuggestion(Bitmap bm, List<FaceDetected> cameraFaceDetecteds, boolean isFront, List<FaceDetected> faceDetecteds) {
        int lastStatus = lastMoveSuggestion != null ? lastMoveSuggestion.status : 14;
        currentStatus = STATUS.IDLE;
        long currentTime = System.currentTimeMillis();

        boolean tracking = true;

        // A zoom target has no fixed point, so the whole analysis runs again. Losing it clears
        // targetFound and returns null; a zoom that still holds returns the fresh result directly.
        if (trackingZoomout) {
            tracking = findCompositionTarget(bm, cameraFaceDetecteds, false, isFront, faceDetecteds);
            if (!tracking) {
                targetFound = false;
                return null;

            } else if (debugSuggestion.suggestionItem.direction == Direction.zoomIn
                    || debugSuggestion.suggestionItem.direction == Direction.zoomOut) {
                return debugSuggestion;
            }
        }

        if (lastSuggestion == null && !onlyTrackingRotation) {
            return null;
        }

        MovementSuggestion moveSuggestion = new MovementSuggestion();
        SuggestionItem finalItem;
        moveSuggestion.benchmarkMap = new LinkedHashMap<>();

        int dSuggestionMode = 2;
        if (isFaceSuggestion) {
            dSuggestionMode = 3;
        } else if (isSmartCorpSuggestion) {
            dSuggestionMode = 1;
        }
        moveSuggestion.suggestionMode = dSuggestionMode;

        boolean sameAsLast;
        boolean resetMoveSuggestion;

        long startTracker = SystemClock.uptimeMillis();
        // No point-tracking while holding before checkStopTime, in rotation-only mode or without a
        // target point; the result is built as reached.
        if (currentTime < checkStopTime || onlyTrackingRotation || lastSuggestion.to == null) {
            tracking = true;
            sameAsLast = true;
            resetMoveSuggestion = true;

        } else {
            // not at (from -> to) direction suggestion, let's continue before reaching the to point

            currentStatus = STATUS.TARGETING;
            tracking = false;
            boolean moving = false;

            // A weak-quiet reading from the motion monitor skips the tracker this frame. tracking
            // stays false and moving is set, which forces NEED_RESET below.
            if (stableDetector == null || stableDetector.isQuietWeak()) {
                if (stableDetector != null) {
                    moving = true;
                }

            } else if (isTrackingFace) {
                tracking = faceTracker.trackMovement(faceDetecteds);

            } else {
                // A null bm means no bitmap was prepared this frame, so the tracker is given the
                // input geometry again before reading nv21.
                if (bm == null) {
                    mosseTracker.setFrameInfo(inputWidth, inputHeight, inputStride, inputScanline, rotateDegrees);
                }
                mosseTracker.setFrame(nv21);
                tracking = mosseTracker.isTargetInside();

                // An unavailable tracker zeroes the lost-frame allowance so the miss resets at
                // once.
                if (!tracking && mosseTracker.isTrackerUnavailable()) {
                    trackingLostFrames = 0;
                }
            }

            long endTracker = SystemClock.uptimeMillis();
            moveSuggestion.benchmarkMap.put("tracking", endTracker - startTracker);

            if (tracking) {
                // find the ROI and from position out here
                PointF primaryFrom = new PointF(150f, 150f);
                if (lastSuggestion.from != null) {
                    primaryFrom = lastSuggestion.from;
                }

                if (isTrackingFace) {
                    lastSuggestion.to = faceTracker.predictPosition();
                } else {
                    lastSuggestion.to = mosseTracker.computePosition(isFront);

                    lastSuggestion.debugTrackingRects = mosseTracker.getRegions();
                    if (isFront) {
                        // revert the rect
                        revertRects(lastSuggestion.debugTrackingRects);
                    }
                }

                // detection view
                if (debugCanvasView != null) {
                    debugCanvasView.updateObjectsOffset(lastSuggestion.origionalTo, lastSuggestion.to);
                }

                // The remaining offset between the from point and the tracked target, in
                // 300-space.
                float distanceTraveled = CvAnalyzer.distance(primaryFrom, lastSuggestion.to);

                // Reached when the offset is within closeDistance, or within the wider
                // closeOutDistance when the previous status was 5 or 6, so a just-reached target
                // does not drop out on a small shake.
                if (((lastStatus == 5 || lastStatus == 6) &&
                        CvAnalyzer.isWithin(lastSuggestion.from, lastSuggestion.to, closeOutDistance)) ||
                        CvAnalyzer.isWithin(lastSuggestion.from, lastSuggestion.to, closeDistance)) {
                    // has tracked the target compositionally (near)
                    sameAsLast = false;
                    resetMoveSuggestion = true;

                } else {
                    // track rotation
                    if (trackingRotation && originalDistance >= 0 &&
                            (distanceTraveled - originalDistance) > (rotationResetThreshold * 300f)) {
                        moveSuggestion.status = MovementSuggestion.STATUS_NO_TARGET_FOUND;
                        return moveSuggestion;
                    }

                    // distance starts out further than this point
                    if (originalDistance >= 0) {
                        // General drift check: with distanceThreshold at 0.5 the limit is 150
                        // units, so an offset that grows from 40 to 200 returns NEED_RESET.
                        boolean isTooFar = (distanceTraveled - originalDistance) > (distanceThreshold * 300f);
                        if (isTooFar) {
                            moveSuggestion.status = MovementSuggestion.STATUS_NEED_RESET;
                            return moveSuggestion;
                        }
                    }

                    // Within one unit of the last frame counts as still, for example 52.3 after
                    // 51.8.
                    sameAsLast = Math.abs(distanceTraveled - lastDistance) <= 1;

                    lastDistance = distanceTraveled;

                    // originalDistance follows the closest approach, so drift is measured from the
                    // best position reached: after 40 then 30, growth is counted from 30.
                    if (distanceTraveled - originalDistance < 0) {
                        // respect this distance, and follow later from closer positions
                        originalDistance = distanceTraveled;
                    }
                    resetMoveSuggestion = false;
                }

                trackingLostFrames = 0;

            } else if (trackingLostFrames-- <= 0 || moving) {
                // reset
                trackingLostFrames = 0;
                moveSuggestion.status = MovementSuggestion.STATUS_NEED_RESET;
                return moveSuggestion;

            } else {
                sameAsLast = false;
                resetMoveSuggestion = false;
            }
        }

        // taking
        if (sameAsLast && isHoldingEnough()) {
            moveSuggestion.status = MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_KEEP_HOLDING;

            // detection view
            if (debugCanvasView != null) {
                debugCanvasView.updateSuggestion(null);
            }

            // start a callback, to reset if in duplicated position
            checkStableToReset(MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_KEEP_HOLDING);
            return moveSuggestion;

        } else if (!sameAsLast && stableDetector != null) {
            stableDetector.resetTimes();
        }

        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }

        // Move offsets follow the newly tracked point unless only rotation is being tracked.
        if (tracking && !onlyTrackingRotation) {
            updateMovement(moveSuggestion);
        }

        long startCvFeatures = SystemClock.uptimeMillis();
        currentStatus = STATUS.CV_BASED_GEOMETRY_ANALYSIS;

        SuggestionItem rotationSuggestion = CompositionAdvisor.rotationSuggestion(currentSensorAngle, driftThresh, false);

        // keep rotation suggestion at first
        float rotateAngle = rotationSuggestion != null ? rotationSuggestion.angle : 0;
        if (stableDetector != null && stableDetector.isActive()) {
            rotateAngle = 10000f;
        }

        long endCvFeatures = SystemClock.uptimeMillis();
        moveSuggestion.benchmarkMap.put("CV-based features", endCvFeatures - startCvFeatures);
        currentStatus = STATUS.IDLE;

        // A reached or static result gets a fresh item that carries only the rule texts and the
        // points, so lastSuggestion itself is left as it was.
        if (resetMoveSuggestion) {
            finalItem = new SuggestionItem();
            if (onlyTrackingRotation) {
                finalItem.suggestionRuleStr = debugSuggestion.suggestionItem.suggestionRuleStr;
                finalItem.objectsStr = debugSuggestion.suggestionItem.objectsStr;

            } else if (!isSmartCorpSuggestion) {
                finalItem.suggestionRuleStr = lastSuggestion.suggestionRuleStr;
                finalItem.objectsStr = lastSuggestion.objectsStr;
            }

            // Past the hold time, no rotation (0 or the 10000 value) means stay and TARGET_REACHED
            // and restarts the hold from now. A signed angle means MOVEMENT_REACHED with a
            // clockwise or counter-clockwise turn.
            if (currentTime > checkStopTime) {
                checkStopTime = 0;
                finalItem.angle = rotateAngle;
                finalItem.from = lastSuggestion.from;
                finalItem.to = lastSuggestion.to;
                finalItem.smartCropRect = lastSuggestion.smartCropRect;

                if (rotateAngle == 0 || rotateAngle == 10000f) {
                    finalItem.direction = Direction.stay;

                    if (!onlyTrackingRotation && isSmartCorpSuggestion && lastSuggestion.zoomRatio != 0) {
                        finalItem.direction = Direction.stay;
                        finalItem.zoomRatio = lastSuggestion.zoomRatio;
                    }
                    checkStopTime = currentTime;
                    moveSuggestion.status = MovementSuggestion.STATUS_TARGET_REACHED;

                } else {
                    moveSuggestion.status = MovementSuggestion.STATUS_MOVEMENT_REACHED;
                    finalItem.direction = finalItem.angle > 0 ? Direction.rotateCW : Direction.rotateCCW;
                    if (rotationSuggestion != null) {
                        finalItem.suggestionRuleStr = rotationSuggestion.suggestionRuleStr;
                    }
                }

                // For non-smart-crop zoom suggestions, stay would drop the zoom, so the original
                // zoom direction is kept.
                if (!isSmartCorpSuggestion && finalItem.direction == Direction.stay && lastSuggestion != null &&
                        (lastSuggestion.direction == Direction.zoomIn || lastSuggestion.direction == Direction.zoomOut)) {
                    // fix missing zoom suggestion
                    finalItem.direction = lastSuggestion.direction;
                }

                // detection view
                if (debugCanvasView != null) {
                    debugCanvasView.updateSuggestion(finalItem);
                }

            } else {
                finalItem.direction = Direction.stay;
                finalItem.from = lastSuggestion.from;
                finalItem.to = lastSuggestion.to;

                // is marked stay, so no more suggestion
                if (isSmartCorpSuggestion && lastSuggestion.zoomRatio != 0) {
                    finalItem.direction = Direction.stay;
                    finalItem.zoomRatio = lastSuggestion.zoomRatio;
                }
            }

        } else {
            // detection view
            if (debugCanvasView != null) {
                debugCanvasView.updateSuggestion(lastSuggestion);
            }
            if (lastSuggestion.direction == Direction.rotateCW || lastSuggestion.direction == Direction.rotateCCW) {
                lastSuggestion.direction = Direction.move;
            }
            finalItem = lastSuggestion;
            if (!tracking) {
                finalItem = null;
            } else if (lastSuggestion.direction == Direction.stay) {
                lastSuggestion.direction = Direction.move;
            }
        }

        moveSuggestion.suggestionItem = finalItem;

        if (lastSuggestion == null && currentTime > checkStopTime) {
            return moveSuggestion;
        }

        currentStatus = STATUS.IDLE;
        return moveSuggestion;
    }

    /**
     * Adds a fixed offset by display rotation to the heading-based angle: rotation 0 with angle 20
     * gives 290, which doProcessing folds to -70. Rotations other than 0, 90, 180 and 270 give 0.
     */
    private float getRealRotation(int rotation, float angle) {
        float realAngle;
        switch (rotation) {
            case 0:
                realAngle = angle + 270;
                break;

            case 90:
                realAngle = angle;
                break;

            case 180:
                realAngle = angle - 270;
                break;

            case 270:
                realAngle = angle - 180;
                break;

            default:
                realAngle = 0;
        }
        return realAngle;
    }

    /**
     * True once the value passed in has stayed below bvThresReset for more than keepBvTimeReset
     * ms. The first low frame only records the start and any high frame clears it, so at least two
     * frames are needed. With threshold 30 and 60 ms, deltas 5 at t=0, 8 at t=40 and 3 at t=70
     * give true at t=70.
     */
    private boolean getResetBVStable(int currentBV) {
        long keepTime;
        if (currentBV < bvThresReset || mAnalyzedBrightnessValue == Integer.MIN_VALUE) {
            long lastTime = lastResetBVTime;
            long currentTime = System.currentTimeMillis();
            if (lastTime == 0) {
                lastResetBVTime = currentTime;
            } else {
                keepTime = currentTime - lastTime;
                if (keepTime > keepBvTimeReset) {
                    return true;
                }
            }
        } else {
            lastResetBVTime = 0;
        }
        return false;
    }

    /**
     * Same timing rule with bvThresStart and keepBvTimeStart; doProcessing passes the
     * frame-to-frame brightness difference, so the check asks that brightness stay steady.
     */
    private boolean getStartBVStable(int currentBV) {
        if (currentBV < bvThresStart || mAnalyzedBrightnessValue == Integer.MIN_VALUE) {
            long lastTime = lastStartBVTime;
            long currentTime = System.currentTimeMillis();
            if (lastTime == 0) {
                lastStartBVTime = currentTime;
            } else {
                long keepTime = currentTime - lastTime;
                if (keepTime > keepBvTimeStart) {
                    return true;
                }
            }
        } else {
            lastStartBVTime = 0;
        }
        return false;
    }

    /**
     * Writes 1 as true and -1 as false into the ring buffer, writes nothing for other values, then
     * requires the latest afCheckFrames slots to all be true. With 300 slots, index 1 and three
     * frames it checks slots 0, 299 and 298, wrapping backwards.
     */
    private boolean getAfStable(int afstatus) {
        if (afstatus == 1) {
            afCheckingArray[afCheckIndex++] = true;
        } else if (afstatus == -1) {
            afCheckingArray[afCheckIndex++] = false;
        }
        afCheckIndex %= afCheckingArray.length;
        // check the latest afCheckFrames entries
        for (int i = afCheckIndex - 1; i >= (afCheckIndex - afCheckFrames); i--) {
            int index = i < 0 ? (afCheckingArray.length + i) : i;
            if (!afCheckingArray[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param isNewTarget if the suggestion is initialising / reinitialising trackers
     */
    private boolean initialiseTrackers(SuggestionItem suggest, List<FaceDetected> faceDetecteds, boolean isNewTarget) {
        // Starts tracking suggest.to and resets the drift measures. Needs a non-null
        // debugSuggestion, which updateMovement fills with the initial offsets.
        PointF middle = new PointF(150f, 150f);
        PointF offset = suggest.to;
        PointF offsetOriginal = suggest.to;

        // Re-expresses the target relative to the centre: from (160, 140) and to (200, 100) give
        // (190, 110) for the scene matcher and the tracker.
        if (suggest.from != null) {
            // use the current suggestion to correct
            offsetOriginal = new PointF(middle.x + suggest.to.x - suggest.from.x, middle.y + suggest.to.y - suggest.from.y);
        }

        sceneSimilarityProcessor.setTarget(offsetOriginal);

        boolean found;
        // The face tracker is seeded from the detected faces and always counts as started; only
        // the object tracker can fail.
        if (isTrackingFace) {
            faceTracker.update(faceDetecteds, suggest.to);
            found = true;
        } else {
            found = mosseTracker.startTracking(offset, offsetOriginal);
        }

        // The untouched starting point is saved only for a new target, so a restored scene keeps
        // its earlier reference for the debug offset view.
        if (isNewTarget) {
            // a new initialise from beginning
            suggest.origionalTo = new PointF(suggest.to.x, suggest.to.y);
        }

        trackingLostFrames = MAX_TRACK_LOST_FRAMES;

        float distance = CvAnalyzer.distance(suggest.from != null ? suggest.from : middle, suggest.to);
        originalDistance = distance;
        lastDistance = 0;

        updateMovement(debugSuggestion);

        return found;
    }

    /**
     * False without a motion monitor, so keep-holding never triggers then.
     */
    private boolean isHoldingEnough() {
        if (stableDetector == null) {
            return false;
        }
        return stableDetector.timeSinceStrongMillis() > holdingMS;
    }

    private String logFaceLandmarks(List<FaceItem> faceResult) {
        StringBuilder stb = new StringBuilder();
        for (FaceItem faceItem : faceResult) {
            if (faceItem != null) {
                stb.append("Face ROI:").append(faceItem.roi.toShortString()).append(". LMs:");
                List<Point> lms = faceItem.lmFaces;
                for (Point p : lms) {
                    stb.append("[").append(p.x).append(", ").append(p.y).append("], ");
                }
            }
        }
        return stb.toString();
    }

    private String logFaces(Face[] faces) {
        String text = faces.length + " ";
        if (faces.length == 1 && faces[0] != null) {
            text += faces[0].getBounds().toString();
        }
        return text;
    }

    private String logHeadPos(HeadPose headPose) {
        return String.format(Locale.ENGLISH, "roll:%d, pitch:%d, yaw:%d", headPose.roll, headPose.pitch, headPose.yaw);
    }

    /**
     * The returnPoint letter identifies which exit of doProcessing produced the logged result.
     */
    private void logMove(MovementSuggestion moveSuggestion, String returnPoint) {
        Logger.debug("MivezaMGC: returnPoint=" + returnPoint + ", moveSuggestion= { "
                + "moveX: " + moveSuggestion.moveX + ", moveY: " + moveSuggestion.moveY + ", status: " + moveSuggestion.status + ", angle: " + moveSuggestion.angle + " }");
    }

    /**
     * Reuses a running worker found by name or starts a new one with a second HandlerThread for
     * line detection, then queues doPoInit. It returns true before the models load; a failed load
     * throws on the worker, and doProcessing keeps returning null until load completes.
     */
    private boolean poInit(final Context context, final String smartCorpDb, final String objectDetectionDb, final Integer engineMode) {
        this.mContext = context;
        //try to get already running po-init thread
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MgcThread && MIVEZA_MGC_THREAD.equals(thread.getName())) {
                this.processingThread = (MgcThread) thread;
                break;
            }
        }
        if (processingThread == null) {
            this.processingThread = new MgcThread(MIVEZA_MGC_THREAD);
            this.processingThread.setMgc(this);
            processingThread.start();
            processingThread.setHandler(new Handler(processingThread.getLooper()));

            HandlerThread handlerThread = new HandlerThread(MIVEZA_LINE_DET_THREAD);
            handlerThread.start();
            processingThread.setCallbackHandler(new Handler(handlerThread.getLooper()));
        }
        processingThread.postMgc(this);
        processingThread.postRunnable(() -> {
            long start = System.currentTimeMillis();
            if (!processingThread.getMgc().doPoInit(context, smartCorpDb, objectDetectionDb, engineMode)) {
                throw new RuntimeException("Miveza Engine Cannot init!");
            }
            // lastProcessingTime first holds the load duration, until a frame is processed.
            lastProcessingTime = System.currentTimeMillis() - start;
        });
        return true;
    }

    /**
     * Fills every slot with the given value and restarts writing at slot 0.
     */
    private void resetAfStates(boolean initialState) {
        for (int i = 0; i < afCheckingArray.length; i++) {
            afCheckingArray[i] = initialState;
        }
        afCheckIndex = 0;
    }

    /**
     * Opens a stable-to-reset wait: clears the monitor timers, moves the tracker's offset to the
     * current target, and makes the current nv21 frame the stabiliser's reference. The brightness
     * timer is pre-aged to keepBvTimeReset - 1 ms, so a low reading about 2 ms later already
     * passes. All three flags are marked stable, so only later frames can clear them.
     */
    private void resetAndStartStableChecking() {
        if (stableDetector != null) {
            stableDetector.resetTimes();
            stableDetector.resetTimers(true);
        }

        if (mosseTracker.suggestionItem != null && mosseTracker.suggestionItem.to != null) {
            mosseTracker.offset.set(mosseTracker.suggestionItem.to);
        }

        imageStableCheck.stop();
        imageStableCheck.setFrameSize(inputWidth, inputHeight, inputStride, inputScanline, rotateDegrees);
        imageStableCheck.processFrame(nv21);

        lastResetBVTime = System.currentTimeMillis() - keepBvTimeReset + 1;
        resetCheckItem.imageStable = true;
        resetCheckItem.sceneStable = true;
        resetCheckItem.brightnessStable = true;
    }

    /**
     * Rebuilds targeting state from the saved entry at similarIndex, placing the target at the
     * matched point with from at the centre. The field pairing mirrors saveSuggestion, so the
     * round trip is consistent. Returns false when the index is past the list end; imgBuffer is
     * not read.
     */
    private boolean restoreSuggestion(Object imgBuffer, PointF objectLastPoint, int similarIndex) {
        SuggestionState similarState = null;

        if (storeSuggestions.size() > similarIndex) {
            similarState = storeSuggestions.get(similarIndex);
        }

        if (similarState != null) {
            onlyTrackingRotation = similarState.keepHolding;
            trackingZoomout = similarState.autoTaking;
            lastSuggestion = similarState.suggestion.copy();
            lastSuggestion.from = new PointF(150f, 150f);
            lastSuggestion.to = objectLastPoint;
            lastSuggestion.suggestionRuleStr = "Repeatability restored an earlier suggestion.";
            debugSuggestion = similarState.movement.copy();
            isSmartCorpSuggestion = similarState.processing;
            isFaceSuggestion = similarState.resetNeeded;

            return true;
        }

        return false;
    }

    /**
     * Mirrors each rectangle horizontally within lastWidth: width 640 and a rect from 100 to 200
     * becomes 440 to 540.
     */
    private void revertRects(RectF[] rects) {
        for (RectF rect : rects) {
            float left = lastWidth - rect.right;
            float right = lastWidth - rect.left;
            rect.set(left, rect.top, right, rect.bottom);
        }
    }

    /**
     * Stores copies of the current suggestions and flags. Later in-place tracking edits to
     * lastSuggestion then do not change the entry, and only the newest SIMILARITY_BUFFERS entries
     * are kept.
     */
    private void saveSuggestion(Object imgBuffer) {
        SuggestionState suggestionState = new SuggestionState();
        suggestionState.keepHolding = onlyTrackingRotation;
        suggestionState.autoTaking = trackingZoomout;
        suggestionState.suggestion = lastSuggestion.copy();
        suggestionState.movement = debugSuggestion.copy();
        suggestionState.resetNeeded = isFaceSuggestion;
        suggestionState.processing = isSmartCorpSuggestion;
        suggestionState.payload = imgBuffer;

        storeSuggestions.add(suggestionState);

        while (storeSuggestions.size() > SIMILARITY_BUFFERS) {
            storeSuggestions.remove(0);
        }
    }

    /**
     * Applies file settings to the worker's instance on the calling thread; needs
     * processingThread.
     */
    private void setConfigFromFile(String file) {
        TuningParams tuner = SettingsLoader.loadFromFile(file);
        SettingsLoader.applySettings(processingThread.getMgc(), tuner);
    }

    /**
     * Same offset rule as the debug result: smart crop measures from the centre and reports its
     * zoom, while other suggestions measure from their from point and report zoom -1. Offsets are
     * in units of 2000/300; requires lastSuggestion.
     */
    private void updateMovement(MovementSuggestion moveSuggestion) {
        float moveX, moveY;

        if (isSmartCorpSuggestion && lastSuggestion.to != null) {
            moveSuggestion.zoomRatio = lastSuggestion.zoomRatio;

            // calculate center x/y
            moveX = (lastSuggestion.to.x - 150f) / 300f;
            moveY = (lastSuggestion.to.y - 150f) / 300f;

        } else {
            moveSuggestion.zoomRatio = -1;
            moveX = 0;
            moveY = 0;
            if (lastSuggestion.to != null) {

                float fromX = 150f, fromY = 150f;
                if (lastSuggestion.from != null) {
                    fromX = lastSuggestion.from.x;
                    fromY = lastSuggestion.from.y;
                }

                // calculate center x/y
                moveX = (lastSuggestion.to.x - fromX) / 300f;
                moveY = (lastSuggestion.to.y - fromY) / 300f;
            }
        }

        moveSuggestion.moveX = moveX * 2000f;
        moveSuggestion.moveY = moveY * 2000f;
    }

    @Override
    public void checkStableToReset() {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().checkStableToReset(MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_AUTO_TAKING));
        }
    }

    @Override
    public void checkStopMovingToReset() {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().checkStableToReset(MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET));
        }
    }

    /**
     * Handles one frame on the worker. It passes the stable-check and shutter states, the focus
     * and brightness gates, face formatting, search or tracking, and finally turns offsets and
     * angle into display axes. It returns null until the engines exist or for an empty frame, and
     * otherwise the status for this frame, which also becomes lastMoveSuggestion on the main exit.
     */
    public MovementSuggestion doProcessing(byte[] yuvData, final int width, final int height,
                                           final int stride, final int scanline, int rotation, boolean isFront, Face[] faces, Rect sensorArraySize,
                                           int afMode, int afState, int aeState, int brightnessValue, int luminance, HeadPose headPose,
                                           List<FaceItem> tfaces) {
        if (odProcessor == null) {
            return null;
        }
        if (mivezaSmartCrop == null) {
            return null;
        }
        if (stableDetector == null) {
            return null;
        }
        if (mosseTracker == null) {
            return null;
        }
        if (faceTracker == null) {
            return null;
        }

        if (yuvData == null || width <= 0 || height <= 0) {
            return null;
        }

        // check surface mode when first startup
        if (lastIsFront != -1 && lastIsFront != (isFront ? 1 : 0)) {
            doReset();
        }

        // start processing
        lastIsFront = isFront ? 1 : 0;

        // Front frames swap 90 and 270, and the swapped value is used for the whole frame,
        // including output turning.
        if (isFront) {
            if (rotation == 90) {
                rotation = 270;
            } else if (rotation == 270) {
                rotation = 90;
            }
        }

        // The caller's array is copied into nv21, so later stages keep a stable copy; the buffer
        // is reallocated only when the frame length changes.
        if (nv21 == null || nv21.length != yuvData.length) {
            nv21 = Arrays.copyOf(yuvData, yuvData.length);
        } else {
            System.arraycopy(yuvData, 0, nv21, 0, yuvData.length);
        }

        inputWidth = width;
        inputHeight = height;
        inputStride = stride;
        inputScanline = scanline;
        rotateDegrees = rotation;
        this.isFront = isFront;

        List<FaceDetected> faceDetecteds = new ArrayList<>();

        boolean isMoving = false;
        if (lastMoveSuggestion != null && (lastMoveSuggestion.status == MovementSuggestion.STATUS_START_PROCESSING_NEXT_FRAME ||
                lastMoveSuggestion.status == MovementSuggestion.STATUS_IN_PROCESSING)) {
            isMoving = true;
        }

        // af status
        int afStatus;
        // Focus counts as settled for the state 101, for AF inactive with AE converged or locked,
        // for AF mode AUTO, or for AE converged or flash-required with AF passive-focused or
        // locked; anything else is a -1 sample.
        if (afState == 101
                || (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE && (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED))
                || afMode == CaptureResult.CONTROL_AF_MODE_AUTO
                || ((aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) && (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED))) {
            afStatus = 1;
        } else {
            afStatus = -1;
        }

        // Brightness difference from the previous frame, for example 120 then 126 gives 6. Both
        // stability checks compare this difference, not the brightness itself.
        int startBVDelta = Math.abs(brightnessValue - mAnalyzedBrightnessValue);

        mAnalyzedBrightnessValue = brightnessValue;

        // reset check
        boolean changeBV = getStartBVStable(startBVDelta) && brightnessValue != Integer.MIN_VALUE;
        boolean changeFocus = getAfStable(afStatus);

        // The angle passed on is 360 minus the smoothed heading; getRealRotation adds the display
        // offset and values over 180 are folded below.
        this.currentSensorAngle = getRealRotation(rotation, 360 - (stableDetector != null ? this.stableDetector.getSmoothedHeading() : 0));

        // sync rotation mode
        if (stableDetector != null) {
            int rotMode = 0;
            switch (rotation) {
                case 0:
                    rotMode = 1;
                    break;

                case 90:
                    rotMode = 0;
                    break;

                case 180:
                    rotMode = 3;
                    break;

                case 270:
                    rotMode = 2;
                    break;
            }
            stableDetector.setRotationMode(rotMode);
        }

        if (this.currentSensorAngle > 180) {
            this.currentSensorAngle -= 360;
        }

        // reset
        if (needCheckStableToReset != 0) {
            if (lastMoveSuggestion != null || needCheckStableToReset == MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET) {
                lastMoveSuggestion = new MovementSuggestion();
                lastMoveSuggestion.status = needCheckStableToReset;
                resetAndStartStableChecking();

                if (needCheckStableToReset == MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET) {
                    // already stable
                    imageStableCheck.setStable(true);
                }

                // detection view
                if (debugCanvasView != null) {
                    debugCanvasView.updateSuggestion(null);
                }

                logMove(lastMoveSuggestion, "A");
                needCheckStableToReset = 0;
                return lastMoveSuggestion;

            } else {
                // reset the checking
                needCheckStableToReset = 0;
            }
        }

        // While in a stable-to-reset wait, each frame goes to the stabiliser. If AF and AE are not
        // locked, the wait continues while the image is unchanged and no earlier frame cleared the
        // motion or brightness flags. With a lock, it continues while the monitor reports a recent
        // spike. Any other case resets.
        if (lastMoveSuggestion != null && (lastMoveSuggestion.status == MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_KEEP_HOLDING
                || lastMoveSuggestion.status == MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_AUTO_TAKING
                || lastMoveSuggestion.status == MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_NO_SUGGESTION)) {
            imageStableCheck.processFrame(nv21);
            imageStableCheck.hasSettled();
            boolean isQuietMedium = stableDetector != null ? stableDetector.isQuietMedium() : false;

            if (afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED && afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED && aeState != CaptureResult.CONTROL_AE_STATE_LOCKED) {
                boolean isBVReset = getResetBVStable(startBVDelta)
                        || brightnessValue == Integer.MIN_VALUE;
                boolean isImageChanged = imageStableCheck.hasChanged();

                if (!isQuietMedium) {
                    resetCheckItem.imageStable = false;
                }

                if (imageStableCheck.lastDistance != 2.1474836E9f) {
                    int checkDiff = imageStableCheck.distanceThreshold;

                    if (isImageChanged) {
                        checkDiff = imageStableCheck.resetDistance;
                    }
                }

                if (!isBVReset) {
                    resetCheckItem.brightnessStable = false;
                }

                if (!isImageChanged && resetCheckItem.imageStable &&
                        resetCheckItem.brightnessStable) {
                    logMove(lastMoveSuggestion, "B");
                    return lastMoveSuggestion;
                }

            } else {
                // gyro is quiet enough to reset
                if (stableDetector == null ? true : stableDetector.isRecentSpike()) {
                    logMove(lastMoveSuggestion, "B");
                    return lastMoveSuggestion;
                }
            }

            // After the reset lastMoveSuggestion is null and focus is treated as unsettled, so
            // this frame returns NOT_STABLE_AF instead of starting analysis.
            doReset();
            changeFocus = false;
        }

        List<FaceDetected> cameraFaceDetecteds = new ArrayList<>();

        // synchronized faces
        if (faces != null) {
            cameraFaceDetecteds.addAll(formatCamera2Faces(faces, sensorArraySize, width, height));
        }

        // Camera faces go into the 300-space and display orientation. The front camera is mirrored
        // about the centre and rotated by rotation plus 180. A back-camera point at (300, 150)
        // with rotation 90 ends at (150, 300).
        if (!cameraFaceDetecteds.isEmpty()) {
            Matrix matrix = new Matrix();
            int rotationFaces = isFront ? (rotation + 180) % 360 : rotation;
            if (isFront) {
                matrix.postScale(1, -1, 150f, 150f);
            }
            matrix.postRotate(rotationFaces, 150f, 150f);

            float scaleX = 300f / (float) inputWidth;
            float scaleY = 300f / (float) inputHeight;

            for (FaceDetected item : cameraFaceDetecteds) {
                item.rect.left = item.rect.left * scaleX;
                item.rect.right = item.rect.right * scaleX;
                item.rect.top = item.rect.top * scaleY;
                item.rect.bottom = item.rect.bottom * scaleY;
                matrix.mapRect(item.rect);

                item.leftEye.x = item.leftEye.x * scaleX;
                item.leftEye.y = item.leftEye.y * scaleY;
                item.rightEye.x = item.rightEye.x * scaleX;
                item.rightEye.y = item.rightEye.y * scaleY;
                item.mouth.x = item.mouth.x * scaleX;
                item.mouth.y = item.mouth.y * scaleY;

                float[] pts = {
                        item.leftEye.x,
                        item.leftEye.y,
                        item.rightEye.x,
                        item.rightEye.y,
                        item.mouth.x,
                        item.mouth.y};

                matrix.mapPoints(pts);
                item.leftEye.set(pts[0], pts[1]);
                item.rightEye.set(pts[2], pts[3]);
                item.mouth.set(pts[4], pts[5]);
            }

            if (debugCanvasView != null && !faceDetecteds.isEmpty()) {
                List<RectF> face = new ArrayList<>();
                for (FaceDetected faceDetected : cameraFaceDetecteds) {
                    face.add(faceDetected.rect);
                }
            }
        }

        // Landmark faces are used only while a search is in progress and only for the back camera,
        // with the same mapping as above plus nose and face-edge points. The debug overlay clears
        // them after 2000 ms.
        if (isMoving && !isFront && tfaces != null) {
            // receive face information for better authoring
            faceDetecteds.addAll(formatFaces(tfaces));

            Matrix matrix = new Matrix();
            int rotationFaces = isFront ? (rotation + 180) % 360 : rotation;
            if (isFront) {
                matrix.postScale(1, -1, 150f, 150f);
            }
            matrix.postRotate(rotationFaces, 150f, 150f);

            float scaleX = 300f / (float) inputWidth;
            float scaleY = 300f / (float) inputHeight;

            for (FaceDetected item : faceDetecteds) {
                item.rect.left = item.rect.left * scaleX;
                item.rect.right = item.rect.right * scaleX;
                item.rect.top = item.rect.top * scaleY;
                item.rect.bottom = item.rect.bottom * scaleY;
                matrix.mapRect(item.rect);

                item.leftEye.x = item.leftEye.x * scaleX;
                item.leftEye.y = item.leftEye.y * scaleY;
                item.rightEye.x = item.rightEye.x * scaleX;
                item.rightEye.y = item.rightEye.y * scaleY;
                item.mouth.x = item.mouth.x * scaleX;
                item.mouth.y = item.mouth.y * scaleY;
                item.nose.x = item.nose.x * scaleX;
                item.nose.y = item.nose.y * scaleY;
                item.leftFace.x = item.leftFace.x * scaleX;
                item.leftFace.y = item.leftFace.y * scaleY;
                item.rightFace.x = item.rightFace.x * scaleX;
                item.rightFace.y = item.rightFace.y * scaleY;

                float[] pts = {
                        item.leftEye.x,
                        item.leftEye.y,
                        item.rightEye.x,
                        item.rightEye.y,
                        item.mouth.x,
                        item.mouth.y,
                        item.leftFace.x,
                        item.leftFace.y,
                        item.rightFace.x,
                        item.rightFace.y,
                        item.nose.x,
                        item.nose.y};

                matrix.mapPoints(pts);
                item.leftEye.set(pts[0], pts[1]);
                item.rightEye.set(pts[2], pts[3]);
                item.mouth.set(pts[4], pts[5]);
                item.leftFace.set(pts[6], pts[7]);
                item.rightFace.set(pts[8], pts[9]);
                item.nose.set(pts[10], pts[11]);
            }

            if (debugCanvasView != null && !faceDetecteds.isEmpty()) {
                List<RectF> face = new ArrayList<>();
                for (FaceDetected faceDetected : faceDetecteds) {
                    face.add(faceDetected.rect);
                }
                debugCanvasView.updateFaces(face);

                debugCanvasView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        debugCanvasView.updateFaces(null);
                    }
                }, 2000);
            }
        }

        MovementSuggestion moveSuggestion = new MovementSuggestion();
        // whether the tracker has just been handed the current suggestion
        boolean trackerStarted;

        // Waiting for the tracker's moving-object check. Tracker state 0 keeps waiting, 1 drops
        // the target and restarts the stability timers, and 2 hands the suggestion to the tracker
        // and marks it started.
        if (lastMoveSuggestion != null && lastMoveSuggestion.status == MovementSuggestion.STATUS_DETETCTING_MOVING_INTEREFERENCE) {
            // waiting for the tracker
            if (!isTrackingFace) {
                this.mosseTracker.setFrameInfo(this.inputWidth, this.inputHeight, this.inputStride, this.inputScanline, this.rotateDegrees);
                this.mosseTracker.setFrame(nv21);
                int status = this.mosseTracker.getTrackState();

                switch (status) {
                    case 0:
                        moveSuggestion.status = MovementSuggestion.STATUS_DETETCTING_MOVING_INTEREFERENCE;
                        trackerStarted = false;
                        break;
                    case 1:
                        moveSuggestion.status = MovementSuggestion.STATUS_NO_TARGET_FOUND;
                        this.mosseTracker.suggestionItem = null;

                        if (stableDetector != null) {
                            stableDetector.resetTimes();
                        }

                        imageStableCheck.stop();
                        imageStableCheck.setFrameSize(this.inputWidth, this.inputHeight, lastWidth, lastHeight, rotation);
                        trackerStarted = false;
                        break;
                    case 2:
                        moveSuggestion.status = MovementSuggestion.STATUS_TARGET_FOUND;
                        this.mosseTracker.suggestionItem = lastSuggestion;
                        this.mosseTracker.suggestionReady = isSmartCorpSuggestion;
                        this.mosseTracker.moving = trackingRotation;
                        this.mosseTracker.suggestion = moveSuggestion;
                        trackerStarted = true;
                        break;
                    default:
                        trackerStarted = false;
                        break;
                }
            } else {
                trackerStarted = false;
            }

        } else if (!targetFound) {
            // Search already under way (next frame, in processing, interference or stop-moving):
            // skip the gates. A stop-moving wait also needs the stabiliser to report settled
            // first.
            if (lastMoveSuggestion != null && (lastMoveSuggestion.status == MovementSuggestion.STATUS_START_PROCESSING_NEXT_FRAME
                    || lastMoveSuggestion.status == MovementSuggestion.STATUS_IN_PROCESSING || lastMoveSuggestion.status == MovementSuggestion.STATUS_DETETCTING_MOVING_INTEREFERENCE
                    || lastMoveSuggestion.status == MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET)) {
                if (lastMoveSuggestion.status == MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET) {
                    imageStableCheck.processFrame(nv21);
                    if (!imageStableCheck.hasSettled()) {
                        logMove(lastMoveSuggestion, "B");
                        return lastMoveSuggestion;
                    }
                }

            } else {
                // Idle: analysis starts only after focus has settled and either the motion monitor
                // is stable or brightness has been steady long enough.
                if (!changeFocus) {
                    moveSuggestion.status = MovementSuggestion.STATUS_NOT_STABLE_AF;
                    logMove(moveSuggestion, "F");
                    return moveSuggestion;
                }

                if ((stableDetector == null || !stableDetector.isStable()) && !changeBV) {
                    moveSuggestion.status = MovementSuggestion.STATUS_NOT_STABLE_SENSOR_AND_BV;
                    logMove(moveSuggestion, "G");
                    return moveSuggestion;
                }

                resetAfStates(false);

                // In engine mode 2 the first pass only asks for the stop-moving check. Next frame
                // that wait opens, the frame after that returns START_PROCESSING_NEXT_FRAME once
                // the image has settled, and the frame after that runs the analysis.
                if (engineMode != 0 && engineMode != 1) {
                    moveSuggestion.status = MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET;
                    mosseTracker.suggestionItem = null;
                    checkStableToReset(MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET);
                    logMove(moveSuggestion, "E");
                    return moveSuggestion;
                }
            }

            // Analysis is deferred one frame, so the caller first sees
            // START_PROCESSING_NEXT_FRAME.
            if (lastMoveSuggestion == null || lastMoveSuggestion.status == MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET) {
                moveSuggestion.status = MovementSuggestion.STATUS_START_PROCESSING_NEXT_FRAME;
                lastMoveSuggestion = moveSuggestion;
                logMove(moveSuggestion, "L");
                return moveSuggestion;
            }

            // The scene matcher's index into the saved suggestions; the boxed index is also what
            // saveSuggestion stores as payload.
            int foundIndex = -1;
            Integer imgBuffer = null;
            // check stored suggestions for repeatability on static captures
            if (isRepeatabilityEnabled && engineMode == 2) {
                sceneSimilarityProcessor.setFrameInfo(inputWidth, inputHeight, rotation);
                foundIndex = sceneSimilarityProcessor.matchScene(nv21);
                imgBuffer = foundIndex;
            }

            if (foundIndex != -1 && isRepeatabilityEnabled && engineMode == 2) {
                Point firstPoint = sceneSimilarityProcessor.getLastPoint();
                PointF objectLastPoint = new PointF(firstPoint.x, firstPoint.y);
                targetFound = restoreSuggestion(imgBuffer, objectLastPoint, foundIndex);
            }

            // New analysis on a 300x300 display-oriented copy. The landmark faces go in the
            // parameter named cameraFaceDetecteds and the Camera2 faces in faceDetecteds, so the
            // face rule uses the landmark faces while mode-0 face tracking keys off the Camera2
            // list.
            if (!targetFound) {
                checkTrackerSize(inputWidth, inputHeight);
                stitchBmp = nv21converter.convert(inputWidth, inputHeight, inputStride, inputScanline, nv21);
                Bitmap bitmap = rescaleProcessing(stitchBmp);
                Bitmap modifiedBitmap = BitmapUtils.rotate(bitmap, rotation, isFront, false);

                targetFound = findCompositionTarget(modifiedBitmap, faceDetecteds, false, isFront, cameraFaceDetecteds);

                if (targetFound && isRepeatabilityEnabled && engineMode == 2) {
                    saveSuggestion(imgBuffer);
                }
                modifiedBitmap.recycle();
            } else {
                // re-initialize the trackers
                initialiseTrackers(lastSuggestion, null, false);
            }

            // From here moveSuggestion is the same object as debugSuggestion, so the status set
            // below is also seen through debugSuggestion.
            moveSuggestion = debugSuggestion;

            if (targetFound) {
                if (isTrackingFace) {
                    moveSuggestion.status = MovementSuggestion.STATUS_TARGET_FOUND;
                    trackerStarted = true;
                } else if (mosseTracker.getHistoryCount() != 0) {
                    moveSuggestion.status = MovementSuggestion.STATUS_DETETCTING_MOVING_INTEREFERENCE;
                    trackerStarted = false;
                } else {
                    moveSuggestion.status = MovementSuggestion.STATUS_TARGET_FOUND;
                    mosseTracker.suggestionItem = lastSuggestion;
                    mosseTracker.suggestionReady = isSmartCorpSuggestion;
                    mosseTracker.moving = trackingRotation;
                    mosseTracker.suggestion = moveSuggestion;
                    trackerStarted = true;
                }
                if (trackingRotation) {
                    moveSuggestion.status = MovementSuggestion.STATUS_MOVEMENT_REACHED;
                }

            } else {
                moveSuggestion.status = MovementSuggestion.STATUS_NO_TARGET_FOUND;
                mosseTracker.suggestionItem = null;
                trackerStarted = false;
            }

            // Except while waiting for that check, the motion timers and the stabiliser restart so
            // later checks measure from this frame.
            if (moveSuggestion.status != MovementSuggestion.STATUS_DETETCTING_MOVING_INTEREFERENCE) {
                if (stableDetector != null) {
                    stableDetector.resetTimes();
                }

                imageStableCheck.stop();
                imageStableCheck.setFrameSize(this.inputWidth, this.inputHeight, lastWidth, lastHeight, rotation);
            }

        } else {
            // Tracking path. Only a zoom target needs a bitmap, because only zoom tracking
            // analyses the frame again.
            Bitmap bitmap = null;
            if (trackingZoomout) {
                checkTrackerSize(inputWidth, inputHeight);
                stitchBmp = nv21converter.convert(inputWidth, inputHeight, inputStride, inputScanline, nv21);
                Bitmap resizedBitmap = rescaleProcessing(stitchBmp);
                bitmap = BitmapUtils.rotate(resizedBitmap, rotation, isFront, false);
            }
            MovementSuggestion movementSuggestion = getMovementSuggestion(bitmap, faceDetecteds, isFront, cameraFaceDetecteds);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            if (movementSuggestion != null) {
                if (movementSuggestion.status == MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_KEEP_HOLDING) {
                    moveSuggestion.status = MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_KEEP_HOLDING;
                    lastMoveSuggestion = moveSuggestion;
                    logMove(moveSuggestion, "C");
                    return moveSuggestion;
                }

                if (movementSuggestion.status == MovementSuggestion.STATUS_NEED_RESET) {
                    moveSuggestion.status = MovementSuggestion.STATUS_NEED_RESET;
                    doReset();
                    logMove(moveSuggestion, "D");
                    return moveSuggestion;
                }

                if (movementSuggestion.status == MovementSuggestion.STATUS_NO_TARGET_FOUND) {
                    moveSuggestion.status = MovementSuggestion.STATUS_NO_TARGET_FOUND;
                    mosseTracker.suggestionItem = null;
                    checkStableToReset(MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_NO_SUGGESTION);
                    logMove(moveSuggestion, "E");
                    return moveSuggestion;
                }

                if (movementSuggestion.status == MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET) {
                    moveSuggestion.status = MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET;
                    mosseTracker.suggestionItem = null;
                    checkStableToReset(MovementSuggestion.STATUS_CHECK_STOP_MOVING_TO_RESET);
                    logMove(moveSuggestion, "E");
                    return moveSuggestion;
                }

                // No item means the tracker lost the target this frame; MOVEMENT_REACHED stays as
                // is, and any other result becomes TARGET_TRACKING.
                if (movementSuggestion.suggestionItem == null) {
                    movementSuggestion.status = MovementSuggestion.STATUS_TARGET_LOST;

                } else if (movementSuggestion.status == MovementSuggestion.STATUS_MOVEMENT_REACHED) {
                    movementSuggestion.status = MovementSuggestion.STATUS_MOVEMENT_REACHED; // hint but take

                } else {
                    movementSuggestion.status = MovementSuggestion.STATUS_TARGET_TRACKING; // hint and no take
                }
                moveSuggestion = movementSuggestion;
            }
            trackerStarted = false;
        }

        // A missed target schedules the no-suggestion wait, so the next frame pauses until the
        // scene is steady before searching again.
        if (moveSuggestion.status == MovementSuggestion.STATUS_NO_TARGET_FOUND) {
            checkStableToReset(MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_NO_SUGGESTION);
        }

        moveSuggestion.suggestionMode = 2;
        if (isFaceSuggestion) {
            moveSuggestion.suggestionMode = 3;
        } else if (isSmartCorpSuggestion) {
            moveSuggestion.suggestionMode = 1;
        }

        if (debugSuggestion != null && debugSuggestion.suggestionItem != null) {
            if (moveSuggestion.suggestionItem != null) {
                moveSuggestion.suggestionItem.smartCropScore = debugSuggestion.suggestionItem.smartCropScore;
            }
        }

        // A stay item always reports TARGET_REACHED, except while the moving-object check is
        // pending.
        if (moveSuggestion.status != MovementSuggestion.STATUS_DETETCTING_MOVING_INTEREFERENCE && moveSuggestion.suggestionItem != null) {
            if (moveSuggestion.suggestionItem.direction == Direction.stay) {
                moveSuggestion.status = MovementSuggestion.STATUS_TARGET_REACHED;
            }
        }

        if (isSmartCorpSuggestion && lastTopSmartCrops != null) {
            moveSuggestion.smartCropRects = new ArrayList<>();
            moveSuggestion.smartCropRects.addAll(lastTopSmartCrops);
        } else {
            moveSuggestion.smartCropRects = null;
        }

        // Offsets are turned into display axes: at rotation 90, (400, -200) becomes (-200, -400).
        // The front camera then flips X.
        if (moveSuggestion != null) {
            float tempMoveX = moveSuggestion.moveX, tempMoveY = moveSuggestion.moveY;
            rotation = (rotation + 360) % 360;
            switch (rotation) {
                case 90:
                    moveSuggestion.moveX = tempMoveY;
                    moveSuggestion.moveY = -tempMoveX;
                    break;
                case 180:
                    moveSuggestion.moveX = -tempMoveX;
                    moveSuggestion.moveY = -tempMoveY;
                    break;
                case 270:
                    moveSuggestion.moveX = -tempMoveY;
                    moveSuggestion.moveY = tempMoveX;
                    break;
                default:
                    moveSuggestion.moveX = tempMoveX;
                    moveSuggestion.moveY = tempMoveY;
                    break;
            }
            if (isFront) {
                moveSuggestion.moveX = -moveSuggestion.moveX;
            }
        }

        // Angle offset by display rotation, then wrapped into 0..359: angle 300 at rotation 0
        // gives 390, plus 360 is 750, so 30.
        switch ((rotation + 360) % 360) {
            case 0:
                moveSuggestion.angle += 90;
                break;
            case 90:
                moveSuggestion.angle += 0;
                break;
            case 180:
                moveSuggestion.angle += 270;
                break;
            case 270:
                moveSuggestion.angle += 180;
                break;
            default:
                break;
        }

        moveSuggestion.angle += 360;
        moveSuggestion.angle = moveSuggestion.angle % 360;

        // a tracker that was just started keeps the targeting status
        if (trackerStarted && (moveSuggestion.status == MovementSuggestion.STATUS_TARGET_REACHED ||
                moveSuggestion.status == MovementSuggestion.STATUS_MOVEMENT_REACHED ||
                moveSuggestion.status == MovementSuggestion.STATUS_TARGET_TRACKING ||
                moveSuggestion.status == MovementSuggestion.STATUS_ROTATION_REACHED)) {
            moveSuggestion.status = MovementSuggestion.STATUS_TARGET_FOUND;
        }

        // Reached twice in a row starts the countdown, since the first reached frame carried
        // shutterTimer -1. With 20000 ms started at t=1000 the deadline is 21000, so t=6000
        // reports 15000. After the deadline the auto-taking stable wait is scheduled.
        if (lastMoveSuggestion != null && (lastMoveSuggestion.status == MovementSuggestion.STATUS_TARGET_REACHED ||
                lastMoveSuggestion.status == MovementSuggestion.STATUS_TARGET_REACHED_AF_FOCUSED)) {
            if (moveSuggestion.status == MovementSuggestion.STATUS_TARGET_REACHED) {
                // A repeated reached status is upgraded when focus is also settled.
                if (changeFocus) {
                    moveSuggestion.status = MovementSuggestion.STATUS_TARGET_REACHED_AF_FOCUSED;
                } else {
                    moveSuggestion.status = MovementSuggestion.STATUS_TARGET_REACHED;
                }
            }

            if (lastMoveSuggestion.shutterTimer == -1) {
                // hasn't started count down
                nextShutterCountingDownTime = System.currentTimeMillis() + shutterTimer;
                moveSuggestion.shutterTimer = shutterTimer - 1;

            } else {
                if (System.currentTimeMillis() > nextShutterCountingDownTime) {
                    moveSuggestion.shutterTimer = -1;
                    moveSuggestion.status = MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_AUTO_TAKING;
                    checkStableToReset(MovementSuggestion.STATUS_CHECK_STABLE_TO_RESET_AUTO_TAKING);

                } else {
                    moveSuggestion.shutterTimer = (int) (nextShutterCountingDownTime - System.currentTimeMillis());
                }
            }

        } else {
            moveSuggestion.shutterTimer = -1;
        }

        lastMoveSuggestion = moveSuggestion;
        logMove(moveSuggestion, "M");
        return moveSuggestion;
    }

    /**
     * Frees each engine and clears its field so doProcessing returns null from then on; the YUV
     * converter is released but its field stays set.
     */
    public void doRelease() {
        Logger.debug("start release:" + this.hashCode());
        if (odProcessor != null) {
            odProcessor.release();
            Logger.debug("SNAP od released!");
            odProcessor = null;
        }
        if (mivezaSmartCrop != null) {
            mivezaSmartCrop.release();
            Logger.debug("SNAP sc released!");
            mivezaSmartCrop = null;
        }
        if (stableDetector != null) {
            stableDetector.stop();
            stableDetector = null;
        }
        if (sceneSimilarityProcessor != null) {
            sceneSimilarityProcessor.release();
            sceneSimilarityProcessor = null;
        }
        if (mosseTracker != null) {
            mosseTracker.stopTracking();
            mosseTracker = null;
        }
        if (faceTracker != null) {
            faceTracker.reset();
            faceTracker = null;
        }
        if (nv21converter != null) {
            nv21converter.release();
        }
        Logger.debug("All released! " + this.hashCode());
    }

    @Override
    public String engine() {
        return VersionInfo.engineName();
    }

    @Override
    public Bitmap getCurrentBitmap(int width, int height, int stride, int scanline, int rotation, boolean isFront, byte[] yuvData) {
        final AtomicReference<Bitmap> bitmapRef = new AtomicReference<>();
        final boolean[] done = {false};
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                Bitmap bmp = doGetCurrentBitmap(width, height, stride, scanline, rotation, isFront, yuvData);
                bitmapRef.set(bmp);
                synchronized (bitmapRef) {
                    done[0] = true;
                    bitmapRef.notify();
                }
            });
        } else {
            done[0] = true;
        }
        synchronized (bitmapRef) {
            try {
                while (!done[0]) {
                    bitmapRef.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bitmapRef.get();
    }

    @Override
    public Bitmap getCurrentScaledBitmap(int width, int height, int stride, int scanline, int rotation, boolean isFront, byte[] yuvData, int targetSize) {
        final AtomicReference<Bitmap> bitmapRef = new AtomicReference<>();
        final boolean[] done = {false};
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                Bitmap bmp = doGetCurrentScaledBitmap(width, height, stride, scanline, rotation, isFront, yuvData, targetSize);
                bitmapRef.set(bmp);
                synchronized (bitmapRef) {
                    done[0] = true;
                    bitmapRef.notify();
                }
            });
        } else {
            done[0] = true;
        }
        synchronized (bitmapRef) {
            try {
                while (!done[0]) {
                    bitmapRef.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bitmapRef.get();
    }

    @Override
    public int getCurrentStatus() {
        if (processingThread != null) {
            return processingThread.getMgc().currentStatus;
        }
        return currentStatus;
    }

    @Override
    public float getFullImageScore(Bitmap bitmap) {
        final AtomicReference<Float> scoreRef = new AtomicReference<>(0f);
        final boolean[] done = {false};
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                Float score = processingThread.getMgc().mivezaSmartCrop.getFullImageScore(bitmap);
                scoreRef.set(score);
                synchronized (scoreRef) {
                    done[0] = true;
                    scoreRef.notify();
                }
            });
        } else {
            done[0] = true;
        }
        synchronized (scoreRef) {
            try {
                while (!done[0]) {
                    scoreRef.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return scoreRef.get();
    }

    @Override
    public long getLastProcessingTime() {
        return lastProcessingTime;
    }

    @Override
    public MovementSuggestionDebug getMovementSuggestionDebug(Bitmap bitmap, List<FaceDetected> faces, boolean isFront) {
        final AtomicReference<MovementSuggestionDebug> suggestionRef = new AtomicReference<>();
        final boolean[] done = {false};
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                MovementSuggestionDebug suggestion = processingThread.getMgc().doGetMovementSuggestionDebug(bitmap, faces, isFront);
                suggestionRef.set(suggestion);
                synchronized (suggestionRef) {
                    done[0] = true;
                    suggestionRef.notify();
                }
            });
        } else {
            done[0] = true;
        }
        synchronized (suggestionRef) {
            try {
                while (!done[0]) {
                    suggestionRef.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return suggestionRef.get();
    }

    @Override
    public float getScreenRotation() {
        float val = 0;
        boolean quiet = false;
        if (processingThread != null && processingThread.getMgc() != null && processingThread.getMgc().stableDetector != null) {
            val = processingThread.getMgc().stableDetector.getSmoothedHeading();
            quiet = stableDetector.isActive();
        }
        if (quiet) {
            return 10000f;
        }
        return 360 - val;
    }

    @Override
    public int getShutterTimer() {
        return shutterTimer;
    }

    @Override
    public List<CropWindow> getTopScoreCrops(Bitmap bitmap, int maxCropsSide, int minCropsSide) {
        final AtomicReference<List<CropWindow>> winRef = new AtomicReference<>();
        final boolean[] done = {false};
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                currentStatus = STATUS.SMART_CROP;
                List<CropWindow> wins = processingThread.getMgc().mivezaSmartCrop.getTopScoreCrops(bitmap, maxCropsSide, minCropsSide);
                winRef.set(wins);
                currentStatus = STATUS.IDLE;
                synchronized (winRef) {
                    done[0] = true;
                    winRef.notify();
                }
            });
        } else {
            done[0] = true;
        }
        synchronized (winRef) {
            try {
                while (!done[0]) {
                    winRef.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return winRef.get();
    }

    @Override
    public boolean init(Context context) {
        Logger.debug("call init:" + this.hashCode());

        // init engines
        TuningParams tuner = null;
        int engineMode = DEFAULT_ENGINE_MODE;

        try {
            // read engine mode
            String configPath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                    "/system/saiv/best_composition_db/miveza.param.xml" :
                    "/vendor/saiv/best_composition_db/miveza.param.xml";

            tuner = SettingsLoader.loadFromFile(configPath);

            if (tuner != null) {
                engineMode = tuner.engineMode;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String smartCorpDb, objectDetectionDb;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q file path
            smartCorpDb = "/system/saiv/best_composition_db/SmartCrop.miveza.db";
            objectDetectionDb = "/system/saiv/best_composition_db/ObjDet.miveza.db";

        } else {
            smartCorpDb = "/vendor/saiv/best_composition_db/SmartCrop.miveza.db";
            objectDetectionDb = "/vendor/saiv/best_composition_db/ObjDet.miveza.db";
        }

        boolean res = poInit(context, smartCorpDb, objectDetectionDb, engineMode);

        if (res && processingThread != null && tuner != null) {
            try {
                SettingsLoader.applySettings(this.processingThread.getMgc(), tuner);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    public String odModelVersion() {
        return VersionInfo.objectDetectionVersion();
    }

    @Override
    public void onPause() {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc() != null && processingThread.getMgc().stableDetector != null) {
                    stableDetector.stop();
                }
            });
        }
    }

    @Override
    public void onResume() {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc() != null && processingThread.getMgc().stableDetector != null) {
                    stableDetector.start();
                }
            });
        }
    }

    @Override
    public MovementSuggestion processing(byte[] yuvData, final int width, final int height, int rotation, boolean isFront, ImageParam params) {
        return processing(yuvData, width, height, width, height, rotation, isFront, params);
    }

    @Override
    public MovementSuggestion processing(byte[] yuvData, final int width, final int height,
                                         final int stride, final int scanline,
                                         int rotation, boolean isFront, ImageParam params) {
        if (processingThread != null) {
            boolean canSendMsg = true;
            if (processingThread.suggestion != null && processingThread.suggestion.status == MovementSuggestion.STATUS_START_PROCESSING_NEXT_FRAME &&
                    lastThreadSuggestion != null && lastThreadSuggestion.status != processingThread.suggestion.status) {
                canSendMsg = false;
            }
            if (canSendMsg && !processingThread.isBusy()) {
                processingThread.postRunnable(() -> {
                    long start = System.currentTimeMillis();
                    processingThread.suggestion = processingThread.getMgc().doProcessing(yuvData, width, height,
                            stride, scanline, rotation, isFront, params.detFaces, params.cPixelRect,
                            params.afMode, params.afState, params.aeState, params.bvValue, params.mode,
                            params.headPose, params.faces);
                    lastProcessingTime = System.currentTimeMillis() - start;
                });
            }
            return checkSuggestion();
        }
        return new MovementSuggestion();
    }

    @Override
    public MovementSuggestion processing(byte[] yuvData, final int width, final int height, int rotation, boolean isFront, Face[] faces, Rect sensorArraySize, int afMode, int afState, int aeState, int brightnessValue, int luminance) {
        if (processingThread != null) {
            boolean canSendMsg = true;
            if (processingThread.suggestion != null && processingThread.suggestion.status == MovementSuggestion.STATUS_START_PROCESSING_NEXT_FRAME &&
                    lastThreadSuggestion != null && lastThreadSuggestion.status != processingThread.suggestion.status) {
                canSendMsg = false;
            }
            if (canSendMsg && !processingThread.isBusy()) {
                processingThread.postRunnable(() -> {
                    long start = System.currentTimeMillis();
                    processingThread.suggestion = processingThread.getMgc().doProcessing(yuvData, width, height,
                            width, height, rotation, isFront, faces, sensorArraySize, afMode, afState,
                            aeState, brightnessValue, luminance, null, null);
                    lastProcessingTime = System.currentTimeMillis() - start;
                });
            }
            return checkSuggestion();
        }
        return new MovementSuggestion();
    }

    @Override
    public void release() {
        Logger.debug("call release:" + this.hashCode());
        if (processingThread != null) {
            processingThread.postMgc(this);
        }
    }

    @Override
    public void reset() {
        if (processingThread != null) {
            processingThread.suggestion = null;
            processingThread.postRunnable(() -> processingThread.getMgc().doReset());
        }
    }

    public String scModelVersion() {
        return VersionInfo.smartCropVersion();
    }

    @Override
    public String sdkVersion() {
        return "2.60";
    }

    @Override
    public void setAFCheckFrames(int frames) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                processingThread.getMgc().afCheckFrames = frames;

                // set check array limit
                processingThread.getMgc().afCheckFrames = Math.min(processingThread.getMgc().afCheckFrames, MAX_AF_CHECK_FRAMES);
                processingThread.getMgc().afCheckFrames = Math.max(processingThread.getMgc().afCheckFrames, 1);
            });
        }
    }

    @Override
    public void setCheckMarkAwayDistance(float distance) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().closeOutDistance = distance * 300f);
        }
    }

    @Override
    public void setCheckMarkDistance(float distance) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().closeDistance = distance * 300f);
        }
    }

    @Override
    public void setConfigFromAsset(Context context, String path) {
        TuningParams tuner = SettingsLoader.loadFromAssets(context, path);
        SettingsLoader.applySettings(processingThread.getMgc(), tuner);
    }

    @Override
    public void setCropSizeThresh(float cropSizeThresh) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                processingThread.getMgc().cropSizeThresh = cropSizeThresh;
                processingThread.getMgc().cropSizeThresh = Math.abs(processingThread.getMgc().cropSizeThresh);
                processingThread.getMgc().cropSizeThresh = Math.min(processingThread.getMgc().cropSizeThresh, 1);
                processingThread.getMgc().cropSizeThresh = Math.max(processingThread.getMgc().cropSizeThresh, 0);
            });
        }
    }

    @Override
    public void setCropSizeThreshHigh(float cropSizeThresh) {
        if (processingThread != null) {
            cropSizeThresh = Math.abs(cropSizeThresh);
            cropSizeThresh = Math.min(cropSizeThresh, 1);
            cropSizeThresh = Math.max(cropSizeThresh, 0);
            final float thresh = cropSizeThresh;
            processingThread.postRunnable(() -> processingThread.getMgc().cropSizeThreshHigh = thresh);
        }
    }

    @Override
    public void setDebugCanvasView(DebugCanvasViewInterface debugCanvasView) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                if (debugCanvasView != null) {
                    processingThread.getMgc().debugCanvasView = debugCanvasView;
                    debugCanvasView.updateSrcSize(300, 300);
                }
            });
        }
    }

    @Override
    public void setDebugMode(boolean isDebug) {
        Logger.setLevel(isDebug ? 3 : 5);
    }

    @Override
    public void setDebugTextView(TextView tv) {
        // Passes the text view to the worker's motion monitor for display.
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setDisplay(tv));
        }
    }

    @Override
    public void setDiverseScoreDiffThresh(float diverseScoreDiffThresh) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                processingThread.getMgc().diverseScoreDiffThresh = diverseScoreDiffThresh;
                processingThread.getMgc().diverseScoreDiffThresh = Math.abs(processingThread.getMgc().diverseScoreDiffThresh);
                processingThread.getMgc().diverseScoreDiffThresh = Math.min(processingThread.getMgc().diverseScoreDiffThresh, 3);
                processingThread.getMgc().diverseScoreDiffThresh = Math.max(processingThread.getMgc().diverseScoreDiffThresh, 0);
            });
        }
    }

    @Override
    public void setFaceLogicMarginBottom(float faceToEdgeThresBottom) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().faceToEdgeThresBottom = faceToEdgeThresBottom);
        }
    }

    @Override
    public void setFaceLogicMarginTop(float faceToEdgeThresTop) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().faceToEdgeThresTop = faceToEdgeThresTop);
        }
    }

    @Override
    public void setFixedRatio(boolean fixed) {
        usefixedRatio = fixed;
    }

    @Override
    public void setKeepHoldingInMs(int ms) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().holdingMS = ms);
        }
    }

    @Override
    public void setKeepStableTime(int keepStableTime) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setStableWindow(keepStableTime));
        }
    }

    @Override
    public void setMovingObjectDetectionFrames(int frames) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc().mosseTracker != null) {
                    processingThread.getMgc().mosseTracker.setHistoryCount(frames);
                }
            });
        }
    }

    @Override
    public void setMovingObjectDeviationThreshold(float percentage) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc().mosseTracker != null) {
                    processingThread.getMgc().mosseTracker.setDeviationThreshold(percentage);
                }
            });
        }
    }

    @Override
    public void setPitchThreshold(int degrees) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setPitchThresholds(degrees, degrees, degrees));
        }
    }

    @Override
    public void setPitchThreshold(int degreesX, int degreesY, int degreesZ) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setPitchThresholds(degreesX, degreesY, degreesZ));
        }
    }

    @Override
    public void setRepeatabilityEnabled(boolean repeatabilityEnabled) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                if (repeatabilityEnabled != processingThread.getMgc().isRepeatabilityEnabled) {
                    processingThread.getMgc().sceneSimilarityProcessor.clearHistory();
                }
                processingThread.getMgc().isRepeatabilityEnabled = repeatabilityEnabled;
            });
        }
    }

    @Override
    public void setRepeatabilityWindow(float repeatabilityWindow) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().sceneSimilarityProcessor.setWindow(repeatabilityWindow));
        }
    }

    @Override
    public void setResetBVThreshold(int threshold) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().bvThresReset = threshold);
        }
    }

    @Override
    public void setResetBVTime(int resetBVTime) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().keepBvTimeReset = resetBVTime);
        }
    }

    @Override
    public void setResetDistanceThreshold(float percentage) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                processingThread.getMgc().distanceThreshold = percentage;
                processingThread.getMgc().distanceThreshold = Math.abs(processingThread.getMgc().distanceThreshold);
                processingThread.getMgc().distanceThreshold = Math.min(processingThread.getMgc().distanceThreshold, 100);
                processingThread.getMgc().distanceThreshold = Math.max(processingThread.getMgc().distanceThreshold, 0);
            });
        }
    }

    @Override
    public void setResetImageCheckingThresholds(float diffThresh, float resetDiffThresh, float smallDiffThresh, int requiredCount) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().imageStableCheck.configure(diffThresh, resetDiffThresh, smallDiffThresh, requiredCount));
        }
    }

    @Override
    public void setResetKeepStableTime(int keepStableTime) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setQuietWindow(keepStableTime));
        }
    }

    @Override
    public void setResetOptStableThreshold(float threshold) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setWeakThreshold(threshold));
        }
    }

    @Override
    public void setResetStableThreshold(float threshold) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setMediumThreshold(threshold));
        }
    }

    @Override
    public void setRotationBufferSize(int size) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc().stableDetector != null) {
                    processingThread.getMgc().stableDetector.initHeadingBuffer(size);
                }
            });
        }
    }

    @Override
    public void setRotationThreshold(float rotationThreshold) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                processingThread.getMgc().driftThresh = rotationThreshold;
                processingThread.getMgc().driftThresh = Math.abs(processingThread.getMgc().driftThresh);
                processingThread.getMgc().driftThresh = Math.min(processingThread.getMgc().driftThresh, 1);
                processingThread.getMgc().driftThresh = Math.max(processingThread.getMgc().driftThresh, 0);
            });
        }
    }

    @Override
    public void setShakeStableThreshold(float threshold) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setSpikeThreshold(threshold));
        }
    }

    @Override
    public void setShutterTimer(int timer) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().shutterTimer = timer);
        }
    }

    @Override
    public void setSimilarSceneCapacity(int capacity) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                processingThread.getMgc().similarSceneCapacity = capacity;
                processingThread.getMgc().sceneSimilarityProcessor.setCapacity(capacity);
            });
        }
    }

    @Override
    public void setSimilarScoreLogic(boolean similarScoreLogic) {
        // Written directly on this instance and passed to rankCrops on the next analysis.
        this.useSimilarScoreLogic = similarScoreLogic;
    }

    @Override
    public void setSimilarityFeatureSize(int featureSize) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().sceneSimilarityProcessor.setFeatureCount(featureSize));
        }
    }

    @Override
    public void setSimilarityMatches(float similarityMatch) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().sceneSimilarityProcessor.setMatchRatio(similarityMatch));
        }
    }

    @Override
    public void setSimilarityThreshold(int threshold) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().sceneSimilarityProcessor.setThreshold(threshold));
        }
    }

    @Override
    public void setSmartCropThreshold(float scThreshold) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                processingThread.getMgc().scThreshold = scThreshold;
                processingThread.getMgc().scThreshold = Math.min(processingThread.getMgc().scThreshold, 20);
                processingThread.getMgc().scThreshold = Math.max(processingThread.getMgc().scThreshold, 0);
            });
        }
    }

    @Override
    public void setStableThreshold(float threshold) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setStrongThreshold(threshold));
        }
    }

    @Override
    public void setStartBVThreshold(int threshold) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().bvThresStart = threshold);
        }
    }

    @Override
    public void setStartBVTime(int startBVTime) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().keepBvTimeStart = startBVTime);
        }
    }

    @Override
    public void setTargetRegion(float size) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().mosseTracker.setTargetRegionSize(size));
        }
    }

    @Override
    public void setTrackingSkipFrames(int frames) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc().mosseTracker != null) {
                    processingThread.getMgc().mosseTracker.setDetectionFrames(frames);
                }
            });
        }
    }

    @Override
    public void setZoomRatio(float zoomRatio) {
        if (processingThread != null) {
            processingThread.postRunnable(() -> processingThread.getMgc().zoomRatio = zoomRatio);
        }
    }

    @Override
    public void useGPU(boolean should) {
        SmartCropper.setGpuEnabled(should);
        ObjectDetectionCore.setGpuEnabled(should);
    }

    /**
     * Stage codes reported by getCurrentStatus; IDLE is -1.
     */
    public static class STATUS {
        static final int CV_BASED_GEOMETRY_ANALYSIS = 0;
        static final int IDLE = -1; // not working
        static final int OBJECT_DETECTION = 2;
        static final int PRE_PROCESSING = 5;
        static final int RULE_BASED_COMPUTE = 3;
        static final int SMART_CROP = 1;
        static final int STABLE_CHECKING = 6;
        static final int TARGETING = 4;
    }

    /**
     * One flag per check during a stable-to-reset wait; a cleared flag stays cleared until the
     * next wait opens.
     */
    private class ResetCheckState {
        boolean imageStable = true;
        boolean sceneStable = true;
        boolean brightnessStable = true;
    }
}
