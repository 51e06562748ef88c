/*
 * Turns camera preview frames into composition guidance. Each NV21 frame is converted to RGBA with
 * a RenderScript intrinsic, squeezed to a 300x300 working image, and searched for a target by face
 * rules, object detection (with line detection running at the same time on a second thread) and
 * smart-crop window scoring. Once a target is chosen, later frames track it and yield a
 * MovementSuggestion carrying a status code, a move vector (a target 150 working pixels from
 * centre gives 1000), an angle and a shutter countdown. Most public methods post their work to one
 * shared MgcThread and act on the instance that thread holds through getMgc(), so most state is
 * changed on that worker. processing() returns the worker's latest result through checkSuggestion
 * without waiting. init() must run first so the thread, trackers, sensor monitor and RenderScript
 * context exist; after doRelease() nulls them, doProcessing returns null.
 */
package co.miveza.mgcsc.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.widget.TextView;

import co.miveza.mgcsc.DetectionConfig;
import co.miveza.mgcsc.MgcThread;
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
import co.miveza.mgcsc.motion.CropSelector;
import co.miveza.mgcsc.motion.FaceTracker;
import co.miveza.mgcsc.motion.ImageStabilityTracker;
import co.miveza.mgcsc.motion.MotionSensorMonitor;
import co.miveza.mgcsc.motion.MovementTracker;
import co.miveza.mgcsc.motion.SuggestionRules;
import co.miveza.mgcsc.utils.BitmapUtils;
import co.miveza.mgcsc.utils.FeatureExtractor;
import co.miveza.mgcsc.utils.LineDetectResult;
import co.miveza.mgcsc.utils.MgcConfigLoader;
import co.miveza.mgcsc.v2.VersionInfo;
import co.miveza.mgcsc.v2.crop.ObjectDetectionCore;
import co.miveza.mgcsc.v2.crop.SmartCropper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Instances share one worker: poInit looks up a live MgcThread by its thread-name constant and
 * reuses it, and updateMgc(this) makes the newest caller the instance that getMgc() returns. For
 * that reason the posted setters and queries write through processingThread.getMgc() rather than
 * this, and the fields below belong to whichever instance is currently registered.
 */
public class MivezaMGC implements MivezaMGCInterface {
    /**
     * When true, an object-detection result flagged isObjectDetRule takes the place of the
     * smart-crop search in findCompositionTarget.
     */
    private static final boolean DO_OBJECT_DETECTION_FIRST = true;
    /**
     * Length of the autofocus history ring buffer; setAFCheckFrames also caps the checked window
     * at this length.
     */
    private static final int MAX_AF_CHECK_FRAMES = 300;
    /**
     * Used to reload trackingLostFrames after each tracker update. At zero, the post-decrement
     * test in getMovementSuggestion sees 0 <= 0 on the first failed update, so one lost frame is
     * enough to produce status 10.
     */
    private static final int MAX_TRACK_LOST_FRAMES = 0;
    /**
     * Name of the HandlerThread whose handler becomes the MgcThread callback handler;
     * doObjectDetection posts line detection there.
     */
    private static final String MIVEZA_LINE_DET_THREAD = "MIVEZA_LINE_DET_THREAD";
    /**
     * poInit matches on this name, together with the MgcThread type, to find a worker that was
     * already started.
     */
    private static final String MIVEZA_MGC_THREAD = "MIVEZA_MGC_THREAD";
    /**
     * Default for faceToEdgeThresTop. It is passed with the bottom margin to the selfie, face and
     * rule suggestion calls in SuggestionRules.
     */
    public static final float FACE_TO_EDGE_THRES_TOP = 0.1f;
    public static final float FACE_TO_EDGE_THRES_BOTTOM = 0.25f;
    public static final int KEEP_STABLE_TIME = 350;
    /**
     * Default and upper clamp for distanceThreshold. getMovementSuggestion multiplies it by 300
     * before comparing it with the growth in tracked distance, so it is a fraction of the working
     * image side.
     */
    public static final float RESET_DISTANCE_THRES = 100f;
    public static final float ROTATION_DRIFT_THRES = 0.15f;
    /**
     * Default score a top smart-crop window must reach to be used. The setter clamps it to 0..20,
     * and both bounds also switch off the face suggestion.
     */
    public static final float SC_THRESHOLD = 9.0f;
    /**
     * Default for scThresholdLow. A top window scoring below it yields an explicit noSuggestion
     * item; a window scoring between the low and high thresholds falls back to the
     * object-detection item.
     */
    public static final float SC_THRESHOLD_LOW = 5.0f;
    /**
     * Default for zoomRatio. The smart-crop zoom suggestion is capped at 1 / zoomRatio, which is 2
     * at this default.
     */
    public static final float ZOOM_RATIO = 0.5f;
    /**
     * Default closeDistance in working pixels: the target counts as reached once it is within this
     * many pixels of its from point.
     */
    public static final float MOVING_MATCH_DISTACNE = 8f;
    /**
     * Wider reach radius, used only when the previous frame's status was 5 or 6. This lets a
     * target that was already reached drift up to 15 pixels before tracking resumes.
     */
    public static final float MOVING_MATCH_DISTACNE_OUT = 15f;

    /**
     * Default for diverseScoreDiffThresh, handed to CropSelector.selectCrops; its setter clamps
     * values to 0..3.
     */
    public static final float DIVERSE_SCORE_DIFFTHRES = 0F;
    /**
     * Default for cropSizeThresh, handed to CropSelector.selectCrops; the fixed-ratio path
     * overwrites the field with 0.3.
     */
    public static final float CROP_SIZE_THRES = 0.4F;
    /**
     * Default holdingMS. Once the sensor monitor reports more than this many milliseconds since
     * the last tilt while the target is still, tracking returns status 11.
     */
    public static final int KEEP_HOLDING_MS = 10000;

    /**
     * Default number of consecutive settled autofocus frames that getAfStable requires.
     */
    public static final int AF_CHECK_FRAMES = 5;
    /**
     * Default bvThresStart: a brightness change between frames at or above this restarts the start
     * timer in getStartBVStable.
     */
    public static final int BRIGHTNESS_VALUE_THRESHOLD = 10;
    /**
     * Default bvThresReset, the brightness change that restarts the reset timer in
     * getResetBVStable.
     */
    public static final int BRIGHTNESS_VALUE_THRESHOLD_RESET = 30;
    /**
     * Default keepBvTimeStart in milliseconds, the calm period getStartBVStable needs before it
     * reports stable.
     */
    public static final int BRIGHTNESS_VALUE_KEEP = 10000;
    /**
     * Default keepBvTimeReset in milliseconds for getResetBVStable.
     */
    public static final int BRIGHTNESS_VALUE_KEEP_RESET = 60;
    public static final int KEEP_STABLE_TIME_RESET = 60;

    /**
     * Default shutterTimer in milliseconds. The countdown starts on the second consecutive frame
     * with status 5.
     */
    public static final int SHUTTER_TIMER = 20000;

    public static final boolean USE_FIXED_RATIO = false;

    /**
     * Stage codes that the worker writes to currentStatus while a frame is processed, so
     * getCurrentStatus can report the current stage from another thread.
     */
    public static class STATUS {
        static final int CV_BASED_GEOMETRY_ANALYSIS = 0;
        static final int SMART_CROP = 1;
        static final int OBJECT_DETECTION = 2;
        static final int RULE_BASED_COMPUTE = 3;
        static final int TARGETING = 4;
        static final int PRE_PROCESSING = 5;
        static final int STABLE_CHECKING = 6;
        static final int IDLE = -1;
    }

    private ImageStabilityTracker imageStableCheck;
    /**
     * Tracked distance from the previous frame, in working pixels. A change of at most 1 pixel
     * marks the device as still.
     */
    private float lastDistance;
    /**
     * Baseline distance from the origin to the target; -1 means no target. getMovementSuggestion
     * lowers it to the closest distance seen, and the reset thresholds measure growth beyond it.
     */
    private float originalDistance;
    /**
     * The active target item. Tracking moves its to point each frame, and updateMovement derives
     * the move vector from it.
     */
    private SuggestionItem lastSuggestion;
    /**
     * The shared worker. It is null until poInit, and every posted call is skipped while it is
     * null.
     */
    private MgcThread processingThread;

    private ObjectDetectionCore odProcessor;
    private MivezaSmartCrop mivezaSmartCrop;
    /**
     * Set when findCompositionTarget is asked for face-only tracking and faces exist. Updates then
     * go through faceTracker instead of mosseTracker.
     */
    private boolean isTrackingFace;
    private FaceTracker faceTracker;

    private MovementTracker mosseTracker;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    private RenderScript rs;
    private Allocation in;
    private Allocation out;
    /**
     * The RGBA frame that renderScriptNV21ToRGBA888 writes into. It is reused across frames and
     * recreated only when the input size changes, and doObjectDetection locks on it while it
     * copies it.
     */
    private Bitmap stitchBmp;
    private DebugCanvasViewInterface debugCanvasView;

    /**
     * -1 means no frame has been seen since the last reset; otherwise 1 for the front camera and 0
     * for the back. A change between frames triggers doReset.
     */
    private int lastIsFront;
    private int lastWidth;
    private int lastHeight;
    private long lastProcessingTime;
    /**
     * Input frame size. mosseTracker.setFrameSize reads it when a frame arrives without a
     * converted bitmap.
     */
    private int inputWidth;
    private int inputHeight;
    private boolean isFront;
    /**
     * Records which path chose the current target; it gives suggestionMode 3 for faces, 1 for
     * smart crop and 2 otherwise.
     */
    private boolean isFaceSuggestion;
    private boolean isSmartCorpSuggestion;
    /**
     * Private copy of the last NV21 frame. doProcessing reuses the array when the length is
     * unchanged, and the trackers and the image stability check all read from it.
     */
    private byte[] nv21;
    private boolean trackingRotation;
    /**
     * Sensor heading mapped into the image orientation and wrapped to at most 180 degrees. The
     * rotation rules compare it with driftThresh.
     */
    private float currentSensorAngle;
    private int rotateDegrees;
    private MotionSensorMonitor stableDetector;
    private MovementSuggestion lastMoveSuggestion;
    private MovementSuggestion debugSuggestion;
    /**
     * Set when the chosen item has no target point and no zoom direction. Frames then only report
     * rotation and skip position tracking.
     */
    private boolean onlyTrackingRotation;
    /**
     * Set for zoom suggestions. Each tracking frame then reruns findCompositionTarget in face mode
     * instead of tracking a point.
     */
    private boolean trackingZoomout;
    /**
     * The worker result that checkSuggestion last returned, kept on the caller side. The
     * processing() gate and the status rewrites in checkSuggestion compare against it.
     */
    private MovementSuggestion lastThreadSuggestion;
    /**
     * Timestamp in milliseconds. While the current time is below it, getMovementSuggestion treats
     * the target as reached without tracking. It is set when a stay item is chosen or a stay
     * status is produced.
     */
    private long checkStopTime;

    public MivezaMGC() {
        // Writes a static field, so creating any instance changes the value seen by all code that
        // reads MovementSuggestion.STATUS_TARGET_REACHED_AF_FOCUSED, including checkSuggestion
        // below.
        MovementSuggestion.STATUS_TARGET_REACHED_AF_FOCUSED = 16;
    }

    /**
     * Queues the status instead of setting it, so the write happens on the worker after the
     * current run. The next doProcessing then sees a non-zero needCheckStableToReset and returns a
     * suggestion carrying that status.
     */
    private void checkStableToReset(int status) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> mgc.processingThread.getMgc().needCheckStableToReset = status);
        }
    }

    /**
     * Runs on the caller's thread and returns the worker's latest published result, adjusted for
     * display. It also mutates that shared object, so its rewrites are visible to the worker.
     */
    private MovementSuggestion checkSuggestion() {
        MovementSuggestion moveSuggestion = processingThread.suggestion;

        // No frame has finished yet, so the caller gets a MovementSuggestion with default fields
        // and lastThreadSuggestion stays unchanged.
        if (moveSuggestion == null) {
            moveSuggestion = new MovementSuggestion();
            return moveSuggestion;
        }

        // The same result seen twice in a row is demoted. For example, if the worker has not
        // replaced a status 16 result between two calls, lastThreadSuggestion points at the same
        // object with status 16, and the second call turns it into 12.
        if (moveSuggestion.status == MovementSuggestion.STATUS_TARGET_REACHED_AF_FOCUSED
                && lastThreadSuggestion != null && lastThreadSuggestion.status == moveSuggestion.status) {
            moveSuggestion.status = 12;
        }

        // The same repeat rule turns a second sighting of 13 into 20.
        if (moveSuggestion.status == 13
                && lastThreadSuggestion != null && lastThreadSuggestion.status == moveSuggestion.status) {
            moveSuggestion.status = 20;
        }

        lastThreadSuggestion = moveSuggestion;

        float headingAngle = 0;
        boolean isStable = false;
        // Both values come from the sensor monitor of the instance registered on the thread; with
        // no monitor the heading stays 0 and stability false.
        if (processingThread.getMgc().stableDetector != null) {
            headingAngle = processingThread.getMgc().stableDetector.getHeading();
            isStable = processingThread.getMgc().stableDetector.isStable();
        }

        // The item's angle is overwritten with the current image-relative sensor angle, not the
        // angle the rules chose.
        if (moveSuggestion.suggestionItem != null) {
            moveSuggestion.suggestionItem.angle = processingThread.getMgc().currentSensorAngle;
        }

        if (moveSuggestion.status == 5) {
            moveSuggestion.angle = 0;
            if (moveSuggestion.status == 9) {
                moveSuggestion.moveX = 0;
                moveSuggestion.moveY = 0;
            }
        } else if (moveSuggestion.status != 9) {
            // For any status other than 5 and 9, a status 18 becomes 7 when the sensor angle no
            // longer needs correcting or the device is stable. The reported angle is then replaced
            // by 10000 when stable, or else by 360 minus the heading; a heading of 30 degrees
            // gives 330.
            SuggestionItem rotation = SuggestionRules.rotationSuggestion(processingThread.getMgc().currentSensorAngle,
                    processingThread.getMgc().driftThresh, false);
            if ((rotation == null || isStable) && moveSuggestion.status == 18) {
                moveSuggestion.status = 7;
            }

            if (moveSuggestion.angle > 360) {
                moveSuggestion.angle -= 360;
            }

            if (isStable) {
                moveSuggestion.angle = 10000;
            } else {
                moveSuggestion.angle = 360 - headingAngle;
            }
        }

        // This logger formats with printf-style arguments, unlike the string-concatenation calls
        // elsewhere.
        DetectionConfig.logger.info("Processing called: moveSuggestion= { status: %d, mv:[%.2f, %.2f], angle:[%.2f] ",
                moveSuggestion.status, moveSuggestion.moveX, moveSuggestion.moveY, moveSuggestion.angle);

        return moveSuggestion;
    }

    /**
     * Must run on the worker because it writes the shared stitchBmp and the RenderScript
     * allocations. The caller gets whatever rotateBitmap returns, while stitchBmp stays owned by
     * the engine.
     */
    private Bitmap doGetCurrentBitmap(int width, int height, int rotateDegrees, boolean isFront, byte[] imageData) {
        renderScriptNV21ToRGBA888(width, height, imageData);
        Bitmap rotateBitmap = BitmapUtils.rotateBitmap(stitchBmp, rotateDegrees, isFront, false);

        return rotateBitmap;
    }

    /**
     * Same conversion, followed by a fit into a maxLength square. The rotated intermediate is
     * recycled only when scaleToFit produced a different object, so the bitmap handed back is
     * never recycled here.
     */
    private Bitmap doGetCurrentScaledBitmap(int width, int height, int rotateDegrees, boolean isFront, byte[] imageData, int maxLength) {
        renderScriptNV21ToRGBA888(width, height, imageData);
        Bitmap rotateBitmap = BitmapUtils.rotateBitmap(stitchBmp, rotateDegrees, isFront, false);
        Bitmap scaledBitmap = BitmapUtils.scaleToFit(rotateBitmap, maxLength, maxLength);

        if (rotateBitmap != scaledBitmap) {
            rotateBitmap.recycle();
        }

        return scaledBitmap;
    }

    /**
     * Offline debug path: it runs the target search on a still bitmap rather than a camera frame.
     * The reset and the zeroed sensor angle mean earlier tracking and device tilt do not affect
     * the result.
     */
    private MovementSuggestionDebug doGetMovementSuggestionDebug(Bitmap bmp, List<FaceDetected> detFaces, boolean isFront) {
        doReset();
        currentSensorAngle = 0;

        // The 300x300 copy is what the search reads. Aspect ratio is not kept, so x and y are
        // scaled separately.
        Bitmap testBitmap = rescaleProcessing(bmp);

        // Face geometry is scaled in place into working space, which changes the caller's objects.
        // For a 1200x900 bitmap, wr is 0.25 and hr is about 0.333, so a rect left of 600 becomes
        // 150. Only the rect, eyes and mouth are scaled here.
        for (FaceDetected face : detFaces) {
            float wr = 300.0f / bmp.getWidth();
            float hr = 300.0f / bmp.getHeight();
            face.rect.left *= wr;
            face.rect.right *= wr;
            face.rect.top *= hr;
            face.rect.bottom *= hr;

            face.leftEye.x *= wr;
            face.leftEye.y *= hr;
            face.rightEye.x *= wr;
            face.rightEye.y *= hr;
            face.mouth.x *= wr;
            face.mouth.y *= hr;
        }

        // findCompositionTarget reads the frame size from stitchBmp, so the input bitmap takes its
        // place during the search and the engine buffer is put back afterwards.
        Bitmap engineBmp = stitchBmp;
        stitchBmp = bmp;
        targetFound = findCompositionTarget(testBitmap, detFaces, false, isFront, 0, false);
        stitchBmp = engineBmp;
        testBitmap.recycle();

        // The debug result starts from the item the search produced. Status 18 means a target was
        // found and 9 means none, and it becomes 5 below when the item says stay.
        MovementSuggestionDebug suggestionDebug = new MovementSuggestionDebug(debugSuggestion);
        suggestionDebug.vpnResults = lastVpnResult;
        suggestionDebug.status = targetFound ? 18 : 9;
        suggestionDebug.suggestionMode = isFaceSuggestion ? 3 : (isSmartCorpSuggestion ? 1 : 2);

        if (debugSuggestion.suggestionItem != null) {
            suggestionDebug.suggestionItem.smartCropScore = debugSuggestion.suggestionItem.smartCropScore;
        }

        if (suggestionDebug.suggestionItem != null && suggestionDebug.suggestionItem.direction == Direction.stay) {
            suggestionDebug.status = 5;
        }

        // The move vector matches updateMovement. For example, a smart-crop target at x 225 gives
        // (225 - 150) / 300 = 0.25, which becomes 500 after the factor of 2000.
        if (targetFound && debugSuggestion.suggestionItem != null) {
            float moveX = 0;
            float moveY = 0;
            // For smart crop the offset is always measured from the working centre, and the
            // suggested zoom is passed through; other paths report zoom as -1.
            if (isSmartCorpSuggestion && debugSuggestion.suggestionItem.to != null) {
                suggestionDebug.zoomRatio = lastSuggestion.zoomRatio;

                moveX = lastSuggestion.to.x - 150;
                moveY = lastSuggestion.to.y - 150;
                moveX /= 300f;
                moveY /= 300f;
            } else {
                suggestionDebug.zoomRatio = -1.0;

                // For other paths the offset is measured from the item's from point, or from the
                // centre when it has none. Without a target point the move stays 0.
                if (lastSuggestion != null && lastSuggestion.to != null) {
                    float fromX;
                    float fromY;
                    if (lastSuggestion.from != null) {
                        fromX = lastSuggestion.from.x;
                        fromY = lastSuggestion.from.y;
                    } else {
                        fromX = 150;
                        fromY = 150;
                    }

                    moveX = lastSuggestion.to.x - fromX;
                    moveY = lastSuggestion.to.y - fromY;
                    moveX /= 300f;
                    moveY /= 300f;
                }
            }

            // The debug rectangles are the top window followed by the second half of the selected
            // crops, still in frame pixel coordinates.
            if (isSmartCorpSuggestion && lastTopSmartCrops != null) {
                suggestionDebug.smartCropRects = new ArrayList<>();
                for (CropWindow crop : lastTopSmartCrops) {
                    suggestionDebug.smartCropRects.add(new Rect(crop.left, crop.top, crop.right, crop.bottom));
                }
            } else {
                suggestionDebug.smartCropRects = null;
            }

            suggestionDebug.moveX = moveX * 2000;
            suggestionDebug.moveY = moveY * 2000;
        }

        return suggestionDebug;
    }

    /**
     * Runs object detection on the worker while line detection runs on the callback handler thread
     * at the same time, then joins them and feeds both results to the rule-based suggestion.
     * isFront is used only by the line-detection task.
     */
    private SuggestionItem doObjectDetection(PixelBuffer pixelBuffer, final LinkedHashMap<String, Long> benchmarkMap,
                                             List<FaceDetected> detFaces, boolean isMirrorMode, boolean isFront) {

        // Serves as both the result slot and the monitor for the join. The line task sets the
        // value and notifies while holding this lock, and the reader checks the value under the
        // same lock before waiting, so a notify that arrives before the wait is not lost.
        final AtomicReference<LineDetectResult> lineDetectHolder = new AtomicReference<>();
        // Line detection works on its own copy: stitchBmp scaled into a 300 square and rotated to
        // the image orientation. It is taken under stitchBmp's lock so that copy is made while
        // holding that lock.
        processingThread.getCallbackHandler().post(() -> {
            long lineDetstart = System.currentTimeMillis();

            currentStatus = STATUS.CV_BASED_GEOMETRY_ANALYSIS;
            // line detection
            Bitmap testBitmap;
            if (stitchBmp != null) {
                synchronized (stitchBmp) {
                    testBitmap = BitmapUtils.rotateBitmap(BitmapUtils.scaleToFit(stitchBmp, 300, 300), rotateDegrees, isFront, true);
                }
            } else {
                testBitmap = null;
            }
            PixelBuffer lineDetPixels = FeatureExtractor.extractPixels(testBitmap);
            testBitmap.recycle();
            // benchmarkMap is a plain LinkedHashMap written by both threads, so every put on it in
            // this method happens under the holder lock.
            synchronized (lineDetectHolder){
                lineDetectHolder.set(FeatureExtractor.detectLines(lineDetPixels));
                benchmarkMap.put("CV-based features", System.currentTimeMillis() - lineDetstart);
                lineDetectHolder.notify();
            }
            DetectionConfig.logger.info("Benchmark: line detection:" + (System.currentTimeMillis() - lineDetstart) + "ms");
            currentStatus = STATUS.RULE_BASED_COMPUTE;
        });

        // Two clocks are used: the benchmark entry takes uptime, while the log lines take
        // wall-clock time.
        long softStart = SystemClock.uptimeMillis();

        currentStatus = STATUS.OBJECT_DETECTION;

        long odstart = System.currentTimeMillis();
        // Detection reads the packed RGB bytes that findCompositionTarget prepared with
        // toRgbBytes; the results are then adjusted in place by postProcess for the buffer size.
        List<ObjectResult> objects = odProcessor.detect(pixelBuffer.rgbBytes, pixelBuffer.width, pixelBuffer.height);
        DetectionConfig.logger.info("Benchmark: object detection snap:" + (System.currentTimeMillis() - odstart) + "ms");

        ObjectDetectionCore.postProcess(objects, pixelBuffer.width, pixelBuffer.height);
        synchronized (lineDetectHolder){
            benchmarkMap.put("Deep features", SystemClock.uptimeMillis() - softStart);
        }

        LineDetectResult lineDetectResult;
        // If the line task has not finished, the worker blocks here until its notify arrives.
        synchronized (lineDetectHolder){
            lineDetectResult = lineDetectHolder.get();
            if (lineDetectResult == null)
            {
                try
                {
                    lineDetectHolder.wait();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                lineDetectResult = lineDetectHolder.get();
            }
        }

        // The aspect argument is the line-detection image's height over width. For a portrait
        // 300x225 result, that gives 0.75.
        SuggestionItem ruleSuggestion = SuggestionRules.computeSuggestion(objects, lineDetectResult, detFaces, isMirrorMode,
                currentSensorAngle, driftThresh, (float) lineDetectResult.height / (float) lineDetectResult.width, false,
                faceToEdgeThresTop, faceToEdgeThresBottom);
        // The item keeps both the raw object list and a printable summary of the dominant
        // category, which the debug view also receives.
        ruleSuggestion.lineDetected = !lineDetectResult.lines.isEmpty();
        currentStatus = STATUS.IDLE;

        List<ObjectResult> dominantCat = SuggestionRules.filterDominantCategory(objects);
        StringBuilder sb = new StringBuilder();
        sb.append("Major Objects: \n");
        for (ObjectResult entry : dominantCat) {
            sb.append(entry.label);
            sb.append(": ");
            sb.append(entry.score);
            sb.append("\n");
        }
        ruleSuggestion.objectsStr = sb.toString();
        ruleSuggestion.objectResults = objects;
        if (debugCanvasView != null) {
            debugCanvasView.updateObjects(dominantCat);
        }

        return ruleSuggestion;
    }

    /**
     * Returns false only when either model file is missing. An exception while loading a model is
     * printed and the method goes on, so the sensor monitor, trackers and RenderScript are still
     * created and the result is true.
     */
    private boolean doPoInit(Context context, String smartPoLibPath, String objectDetLibPath) {
        DetectionConfig.logger.info("start init:" + this.hashCode());
        try {
            File scFile = new File(smartPoLibPath);
            File ndFile = new File(objectDetLibPath);

            if (!scFile.exists() || !ndFile.exists())
                return false;

            // Object detection is loaded before smart crop; an exception in the first one skips
            // loading the second.
            odProcessor = new ObjectDetectionCore();
            odProcessor.init(context, objectDetLibPath);
            DetectionConfig.logger.info("SNAP od inited!");

            mivezaSmartCrop = new MivezaSmartCrop();
            mivezaSmartCrop.poInit(context, smartPoLibPath);
            DetectionConfig.logger.info("SNAP sc inited!");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The sensor monitor starts listening immediately; onPause and onResume later stop and
        // restart it on the worker.
        stableDetector = new MotionSensorMonitor(context);
        stableDetector.startListening();

        mosseTracker = new MovementTracker();
        faceTracker = new FaceTracker();

        // The RenderScript context must exist before initNV21Processing creates the YUV intrinsic
        // from it.
        rs = RenderScript.create(context.getApplicationContext());
        initNV21Processing(context);

        // The image stability checker wraps mosseTracker, so the tracker has to be created first.
        imageStableCheck = new ImageStabilityTracker(mosseTracker);

        DetectionConfig.logger.info("sdk inited:" + this.hashCode());
        return true;
    }

    /**
     * Clears the target and the tracking state for a fresh search. It needs imageStableCheck, so
     * it can only run after doPoInit has completed.
     */
    private void doReset() {
        if (debugCanvasView != null) {
            debugCanvasView.updateSuggestion(null);
        }
        trackingRotation = false;
        // Dropping any queued reset status prevents a reset requested for the old target from
        // firing on the new one.
        needCheckStableToReset = 0;
        originalDistance = -1;
        lastDistance = 0;
        targetFound = false;
        isTrackingFace = false;
        lastMoveSuggestion = null;
        if (stableDetector != null) {
            stableDetector.resetClock();
        }

        lastThreadSuggestion = null;
        lastSuggestion = null;
        // The image checker is stopped and given the last converted frame size again, so a new
        // baseline is taken later.
        imageStableCheck.stopTracking();
        imageStableCheck.configureSource(lastWidth, lastHeight, rotateDegrees);
        resetAfStates(false);

        // Marking the camera side as unknown stops the next frame from treating its side as a
        // change and resetting again.
        lastIsFront = -1;
    }

    /**
     * Chooses a composition target on the 300x300 working bitmap and prepares tracking for it. The
     * result is true when a trackable target or a stay, rotation-only or zoom result was set up,
     * and false when there is no suggestion or the tracker could not start. debugSuggestion
     * carries the item and benchmarks back to the caller.
     */
    private boolean findCompositionTarget(Bitmap testBitmap, List<FaceDetected> detFaces, boolean isMirrorMode, boolean isFront, int onlyZoom, boolean onlyFace) {
        int bitmapWidth;
        int bitmapHeight;
        // The frame size passed to the crop engine is stitchBmp's, swapped for 90 and 270 so it
        // matches the rotated working image. A 1920x1080 frame at 90 degrees is treated as 1080
        // wide and 1920 high.
        if (rotateDegrees == 90 || rotateDegrees == 270) {
            // flip width and height for cropping
            bitmapWidth = stitchBmp.getHeight();
            bitmapHeight = stitchBmp.getWidth();
        } else {
            bitmapWidth = stitchBmp.getWidth();
            bitmapHeight = stitchBmp.getHeight();
        }

        currentStatus = STATUS.IDLE;

        // State from the previous search is cleared up front, so a search that ends early cannot
        // leave a stale target or a stale debug result.
        onlyTrackingRotation = false;
        trackingZoomout = false;
        lastSuggestion = null;
        debugSuggestion = null;

        boolean foundComposition = true;

        final LinkedHashMap<String, Long> benchmarkMap = new LinkedHashMap<>();
        SuggestionItem faceSuggest = null;

        isFaceSuggestion = false;
        // onlyZoom 0 uses the selfie rule and 1 uses the face rule; any other value skips face
        // rules. A noSuggestion answer is turned into null so the later paths can run.
        if (onlyZoom == 0) {
            faceSuggest = SuggestionRules.selfieSuggestion(detFaces, isMirrorMode, faceToEdgeThresTop, faceToEdgeThresBottom);
            if (faceSuggest.direction != Direction.noSuggestion) {
                isFaceSuggestion = true;
                isSmartCorpSuggestion = false;
            } else {
                faceSuggest = null;
            }
        }
        if (onlyZoom == 1) {
            faceSuggest = SuggestionRules.faceSuggestion(detFaces, isMirrorMode, faceToEdgeThresTop, faceToEdgeThresBottom);
            if (faceSuggest.direction != Direction.noSuggestion) {
                isFaceSuggestion = true;
                isSmartCorpSuggestion = false;
            } else {
                faceSuggest = null;
            }
        }

        // At both ends of the clamped smart-crop threshold range, 0 and 20, any face suggestion is
        // discarded.
        if (scThreshold == 0 || scThreshold == 20) {
            faceSuggest = null;
        }

        long readPixelsStart = System.currentTimeMillis();

        // Pixels are read once and packed into RGB bytes. Both object detection and smart crop use
        // the same buffer.
        PixelBuffer pixels = FeatureExtractor.extractPixels(testBitmap);

        DetectionConfig.logger.info("Benchmark: read pixels:" + (System.currentTimeMillis() - readPixelsStart) + "ms");
        pixels.toRgbBytes();

        SuggestionItem suggestionObject = null;
        // Object detection runs only when no face item was chosen and the threshold is not 0. With
        // a threshold of 0, suggestionObject stays null and smart crop decides alone.
        if (faceSuggest == null && scThreshold != 0) {
            long doOdStart = System.currentTimeMillis();
            suggestionObject = doObjectDetection(pixels, benchmarkMap, detFaces, isMirrorMode, isFront);
            DetectionConfig.logger.info("Benchmark: doObjectDetection:" + (System.currentTimeMillis() - doOdStart) + "ms");
            // An item from the object rules takes the same slot as a face item, which skips smart
            // crop entirely.
            if (DO_OBJECT_DETECTION_FIRST && suggestionObject.isObjectDetRule) {
                isSmartCorpSuggestion = false;
                faceSuggest = suggestionObject;
            }
        }

        SuggestionItem suggestionItem;
        // The smart-crop branch. It starts with an empty item that is filled only if the top
        // window passes the threshold.
        if (faceSuggest == null) {
            suggestionItem = new SuggestionItem();

            currentStatus = STATUS.PRE_PROCESSING;

            long globalStart = SystemClock.uptimeMillis();
            currentStatus = STATUS.SMART_CROP;

            int cropWidth = -1;
            int cropHeight = -1;
            // Fixed ratio asks for crops the size of the frame and overwrites the cropSizeThresh
            // field with 0.3. The field keeps that value for later searches as well.
            if (usefixedRatio) {
                cropSizeThresh = 0.3f;
                cropHeight = bitmapHeight;
                cropWidth = bitmapWidth;
            }

            // Local copies of the thresholds are taken so the values used for this frame stay the
            // same even if the field is written again later.
            float diverseScoreDiffThresh = this.diverseScoreDiffThresh;
            float cropSizeThresh = this.cropSizeThresh;

            long cropStart = System.currentTimeMillis();
            List<CropWindow> topScoreCrops = mivezaSmartCrop.getCropEngine().cropImage(pixels.rgbBytes, pixels.width, pixels.height, bitmapWidth, bitmapHeight, cropWidth, cropHeight);
            DetectionConfig.logger.info("Benchmark: smart crop snap:" + (System.currentTimeMillis() - cropStart) + "ms");
            long selectCropsStart = System.currentTimeMillis();

            // Up to 10 crops are selected. selectCrops gets the frame size, the diversity and size
            // thresholds and the similar-score flag.
            List<CropWindow> vpnResult = CropSelector.selectCrops(topScoreCrops, cropWidth, cropHeight,
                    bitmapWidth, bitmapHeight, 10, true, diverseScoreDiffThresh, cropSizeThresh, useSimilarScoreLogic);

            DetectionConfig.logger.info("Benchmark: processForMGC:" + (System.currentTimeMillis() - selectCropsStart) + "ms");
            benchmarkMap.put("Smart crop features", SystemClock.uptimeMillis() - globalStart);

            CropWindow topWindow;
            // The first selected crop is the candidate. Only the second half of the list is kept
            // for debugging; from six crops, indexes 3, 4 and 5 are stored.
            if (vpnResult.isEmpty()) {
                topWindow = null;
                lastVpnResult = null;
            } else {
                topWindow = vpnResult.get(0);
                lastVpnResult = new ArrayList<>();
                for (int i = vpnResult.size() / 2; i < vpnResult.size(); i++) {
                    lastVpnResult.add(vpnResult.get(i));
                }
            }

            // Use SmartCrop Suggestion
            if (topWindow != null && topWindow.score >= scThreshold) {
                // The window centre is converted from frame pixels to working pixels. On a
                // 1080-wide frame, a window from 270 to 810 has centre 540, which maps to 540 *
                // 300 / 1080 = 150.
                float cropXRatio = 300f / bitmapWidth;
                float cropYRatio = 300f / bitmapHeight;
                suggestionItem.from = new PointF(150f, 150f);
                suggestionItem.to = new PointF((topWindow.right + topWindow.left) / 2 * cropXRatio, (topWindow.bottom + topWindow.top) / 2 * cropYRatio);

                // When object detection ran, applySmartCrop may reshape the item using the window,
                // the objects and the faces.
                if (suggestionObject != null) {
                    suggestionItem = SuggestionRules.applySmartCrop(suggestionItem, topWindow, bitmapWidth, bitmapHeight, suggestionObject.objectResults, detFaces, isFront);
                }

                // A window covering the whole frame with no angle means stay. Otherwise the item
                // says move, or rotate when the angle it holds at this point is non-zero.
                if (topWindow.left == 0 && topWindow.right == bitmapWidth && topWindow.top == 0 && topWindow.bottom == bitmapHeight && suggestionItem.angle == 0) {
                    suggestionItem.direction = Direction.stay;
                } else {
                    suggestionItem.direction = Direction.move;
                    if (suggestionItem.angle != 0) {
                        suggestionItem.direction = suggestionItem.angle > 0 ? Direction.rotateCW : Direction.rotateCCW;
                    }
                    // Zoom is the frame width over the window width, capped at 1 / zoomRatio. A
                    // 540-wide window on a 1080 frame gives 2, which equals the cap at the default
                    // 0.5.
                    suggestionItem.zoomRatio = (float) bitmapWidth / (float) (topWindow.right - topWindow.left);
                    suggestionItem.zoomRatio = Math.min(suggestionItem.zoomRatio, 1f / zoomRatio);
                }

                // The top window goes first, followed by the second half of the selection. Index 1
                // is therefore the first of that half, and it becomes smartCropRect in working
                // coordinates.
                lastTopSmartCrops = new ArrayList<>();
                lastTopSmartCrops.add(topWindow);
                for (int i = vpnResult.size() / 2; i < vpnResult.size(); i++) {
                    lastTopSmartCrops.add(vpnResult.get(i));
                }
                if (lastTopSmartCrops.size() >= 2) {
                    suggestionItem.smartCropRect = new RectF(lastTopSmartCrops.get(1).left * cropXRatio,
                            lastTopSmartCrops.get(1).top * cropYRatio,
                            lastTopSmartCrops.get(1).right * cropXRatio,
                            lastTopSmartCrops.get(1).bottom * cropYRatio);
                }

                suggestionItem.objectsStr = "";

                // A sensor-based rotation wins when one is needed and the device is not stable.
                // Otherwise the window angle is converted from radians to whole degrees: 0.1 rad
                // gives 5. The value 10000 replaces it when rotation is needed but the device is
                // stable.
                SuggestionItem rotation = SuggestionRules.rotationSuggestion(currentSensorAngle, driftThresh, false);
                if (rotation != null && (stableDetector == null || !stableDetector.isStable())) {
                    suggestionItem.angle = rotation.angle;
                    suggestionItem.suggestionRuleStr = rotation.suggestionRuleStr;
                } else {
                    suggestionItem.angle = (int) ((((double) topWindow.angle) * 180.0) / Math.PI);
                    if (rotation != null && stableDetector != null && stableDetector.isStable()) {
                        suggestionItem.angle = 10000;
                    }
                }

                if (debugCanvasView != null) {
                    debugCanvasView.updateObjects(null);
                }
                isSmartCorpSuggestion = true;
            } else {
                // A top window below scThreshold but at or above scThresholdLow falls back to the
                // object item. Below the low threshold, an explicit noSuggestion item with a
                // reason is produced instead.
                if (topWindow != null && topWindow.score < scThresholdLow) {
                    suggestionObject = new SuggestionItem();
                    suggestionObject.direction = Direction.noSuggestion;
                    suggestionObject.suggestionRuleStr = "Smart Crop score is too low.";
                }
                isSmartCorpSuggestion = false;
                suggestionItem = suggestionObject;
            }
            // The score is recorded even when it was too low, and 0 is used when no window was
            // selected.
            suggestionItem.smartCropScore = topWindow == null ? 0f : topWindow.score;
        } else {
            suggestionItem = faceSuggest;
        }

        // A fresh debug result is made on every call. Without face tracking, mosseTracker receives
        // the current NV21 frame so it can start from it.
        debugSuggestion = new MovementSuggestion();
        if (onlyFace && detFaces.size() > 0) {
            isTrackingFace = true;
        } else {
            mosseTracker.setFrameData(nv21);
        }

        // The outcome is chosen by the item's shape: no suggestion, a target point to track, stay,
        // rotation only, or zoom.
        if (suggestionItem.direction == Direction.noSuggestion) {
            foundComposition = false;
        } else if (lastSuggestion == null && suggestionItem.to != null && suggestionItem.direction != Direction.noSuggestion) {
            lastSuggestion = suggestionItem;
            PointF origin = new PointF(150f, 150f);

            // The tracker starts at the target and ends where the target would sit if its from
            // point were moved to the centre. For from (100,150) and to (200,150), the end is
            // (250,150).
            PointF startPoint = lastSuggestion.to;
            PointF endPoint = lastSuggestion.to;
            if (lastSuggestion.from != null) {
                endPoint = new PointF(origin.x + lastSuggestion.to.x - lastSuggestion.from.x,
                        origin.y + lastSuggestion.to.y - lastSuggestion.from.y);
            }

            DetectionConfig.logger.debug("TEST_ROI init: %s", endPoint);
            long trackerStart = System.currentTimeMillis();
            boolean isMossTracking;
            // Face tracking always counts as started. Point tracking reports whether the tracker
            // could start at all.
            if (isTrackingFace) {
                faceTracker.selectNearestFace(detFaces, lastSuggestion.to);
                isMossTracking = true;
            } else {
                isMossTracking = mosseTracker.startTracking(startPoint, endPoint);
            }
            // The untouched target is kept so the debug view can draw the offset from it as
            // tracking moves to.
            lastSuggestion.origionalTo = new PointF(lastSuggestion.to.x, lastSuggestion.to.y);
            DetectionConfig.logger.info("Benchmark: init tracker:" + (System.currentTimeMillis() - trackerStart) + "ms");

            trackingLostFrames = 0;
            // The starting distance from the origin, or from the from point, becomes the baseline
            // for the reach and reset checks. The first move vector is written into
            // debugSuggestion.
            originalDistance = FeatureExtractor.pointDistance(lastSuggestion.from != null ? lastSuggestion.from : origin, lastSuggestion.to);
            lastDistance = 0;
            updateMovement(debugSuggestion);

            // If the tracker cannot start, the search counts as failed and the target point is
            // removed.
            if (!isMossTracking) {
                suggestionItem.direction = Direction.noSuggestion;
                suggestionItem.to = null;
                foundComposition = false;
            }
        } else if (suggestionItem.to != null) {
            foundComposition = false;
        } else if (suggestionItem.direction == Direction.stay) {
            checkStopTime = System.currentTimeMillis();
            lastSuggestion = suggestionItem;
        } else if (suggestionItem.direction != Direction.zoomOut && suggestionItem.direction != Direction.zoomIn) {
            // Items without a target that are neither zoom in nor zoom out switch to rotation-only
            // tracking and clear the debug objects.
            onlyTrackingRotation = true;
            if (debugCanvasView != null) {
                debugCanvasView.updateObjects(null);
            }
        } else {
            // Zoom items make getMovementSuggestion rerun this search on every frame in face mode.
            trackingZoomout = true;
        }

        debugSuggestion.suggestionItem = suggestionItem;
        debugSuggestion.benchmarkMap = benchmarkMap;

        currentStatus = STATUS.IDLE;
        return foundComposition;
    }

    /**
     * Reduces landmark lists to six named points plus the face rect. A 35-point list uses one
     * index map. Any other list must hold at least 67 points, because index 66 is read.
     */
    private static List<FaceDetected> formatFaces(List<FaceItem> faceItems) {
        List<FaceDetected> detFaces = new ArrayList<>();
        for (FaceItem faceItem : faceItems) {
            FaceDetected faceDetected = new FaceDetected();
            detFaces.add(faceDetected);
            faceDetected.rect.set(faceItem.roi);

            List<Point> modelFaces = faceItem.lmFaces;
            if (modelFaces.size() == 35) {
                faceDetected.nose.set(modelFaces.get(14).x, modelFaces.get(14).y);
                faceDetected.leftFace.set(modelFaces.get(26).x, modelFaces.get(26).y);
                faceDetected.rightFace.set(modelFaces.get(34).x, modelFaces.get(34).y);
                faceDetected.mouth.set(modelFaces.get(25).x, modelFaces.get(25).y);
                // Each eye is the midpoint of two landmarks using integer division on Point
                // coordinates, so (100 + 111) / 2 gives 105.
                faceDetected.leftEye.set((modelFaces.get(7).x + modelFaces.get(9).x) / 2, (modelFaces.get(7).y + modelFaces.get(9).y) / 2);
                faceDetected.rightEye.set((modelFaces.get(11).x + modelFaces.get(13).x) / 2, (modelFaces.get(11).y + modelFaces.get(13).y) / 2);
            } else {
                faceDetected.nose.set(modelFaces.get(27).x, modelFaces.get(27).y);
                faceDetected.leftFace.set(modelFaces.get(0).x, modelFaces.get(0).y);
                faceDetected.rightFace.set(modelFaces.get(16).x, modelFaces.get(16).y);
                faceDetected.mouth.set(modelFaces.get(66).x, modelFaces.get(66).y);
                faceDetected.leftEye.set((modelFaces.get(36).x + modelFaces.get(39).x) / 2, (modelFaces.get(36).y + modelFaces.get(39).y) / 2);
                faceDetected.rightEye.set((modelFaces.get(42).x + modelFaces.get(45).x) / 2, (modelFaces.get(42).y + modelFaces.get(45).y) / 2);
            }
        }
        return detFaces;
    }

    /**
     * Records this frame's autofocus verdict in a ring buffer and reports whether the last
     * afCheckFrames entries are all true. A value of 1 writes true, -1 writes false, and any other
     * value writes nothing and leaves the index where it is.
     */
    private boolean getAfStable(int checkAfState) {
        if (checkAfState == 1) {
            afCheckingArray[afCheckIndex++] = true;
        } else if (checkAfState == -1) {
            afCheckingArray[afCheckIndex++] = false;
        }
        // The index wraps, so with 300 slots the write after slot 299 goes to slot 0.
        afCheckIndex %= afCheckingArray.length;

        // The scan runs from newest to oldest and wraps negative indexes. With the index at 2 and
        // a window of 5, it checks slots 1, 0, 299, 298 and 297, and the first false ends it.
        int afCount = 0;
        // Check from new to old
        for (int i = afCheckIndex - 1; i >= afCheckIndex - afCheckFrames; i--) {
            int checkIdex = i;
            if (i < 0) checkIdex = afCheckingArray.length + i;
            if (!afCheckingArray[checkIdex]) {
                DetectionConfig.logger.info("AF frames:" + afCount);
                return false;
            }
            afCount++;
        }
        if (afCount != afCheckFrames) {
            DetectionConfig.logger.info("AF frames error %d/%d!", afCount, afCheckFrames);
        }
        DetectionConfig.logger.info("AF frames:" + afCount);
        return true;
    }

    /**
     * Produces the per-frame suggestion while a target is active. It returns null when no target
     * exists, a bare status of 9, 10 or 11 when tracking ends, and otherwise an item for the
     * reached or not-yet-reached case. The bitmap passed in is recycled here.
     */
    private MovementSuggestion getMovementSuggestion(Bitmap currentBmp, List<FaceDetected> detFaces, boolean isFront) {
        // With no previous result, 14 stands in for the previous status, so the wider reach radius
        // does not apply.
        int lastStatus = lastMoveSuggestion != null ? lastMoveSuggestion.status : 14;
        currentStatus = STATUS.IDLE;
        long currentTime = System.currentTimeMillis();
        Bitmap rescaledBmp = currentBmp;
        // In zoom mode the target is searched again rather than tracked. A failed search clears
        // targetFound and yields null, and a zoom answer is returned straight from the new debug
        // result.
        if (trackingZoomout) {
            if (!findCompositionTarget(rescaledBmp, detFaces, false, isFront, 1, isTrackingFace)) {
                targetFound = false;
                return null;
            }
            if (debugSuggestion.suggestionItem.direction == Direction.zoomIn || debugSuggestion.suggestionItem.direction == Direction.zoomOut) {
                return debugSuggestion;
            }
        }

        // With no target point and no rotation-only mode there is nothing to track.
        if (lastSuggestion == null && !onlyTrackingRotation) {
            return null;
        }

        MovementSuggestion suggestion = new MovementSuggestion();
        suggestion.benchmarkMap = new LinkedHashMap<>();

        // The mode follows the target source: 3 for face, 1 for smart crop, 2 otherwise.
        suggestion.suggestionMode = isFaceSuggestion ? 3 : (isSmartCorpSuggestion ? 1 : 2);

        boolean reachedTarget;
        boolean isStill;
        boolean needUpdateMovement;
        // Inside the stop window the frame counts as reached and still without touching the
        // trackers.
        if (currentTime < checkStopTime) {
            reachedTarget = true;
            isStill = true;
            needUpdateMovement = true;
        } else if (!onlyTrackingRotation && lastSuggestion.to != null) {
            // Check if has moved to the target
            currentStatus = STATUS.TARGETING;
            long check1 = SystemClock.uptimeMillis();

            boolean trackingSuccess = false;
            boolean isShaking = false;

            // Trackers update only when the sensor has seen no recent strong motion. Otherwise the
            // frame is marked as shaking, which ends tracking below.
            if (stableDetector != null && !stableDetector.isRecentStrong()) {
                if (isTrackingFace) {
                    trackingSuccess = faceTracker.updateOffset(detFaces);
                } else {
                    // Without a converted bitmap this frame, the tracker needs the raw input size
                    // and rotation before it reads nv21.
                    if (rescaledBmp == null) {
                        mosseTracker.setFrameSize(inputWidth, inputHeight, rotateDegrees);
                    }
                    mosseTracker.setFrame(nv21);
                    trackingSuccess = mosseTracker.updateMovement();
                    // A tracker that reports itself missing has its lost-frame counter reloaded.
                    if (!trackingSuccess && mosseTracker.isTrackerMissing()) {
                        trackingLostFrames = MAX_TRACK_LOST_FRAMES;
                    }
                }
            } else if (stableDetector != null) {
                isShaking = true;
                DetectionConfig.logger.debug("COLIN: Target lost because of shake");
                DetectionConfig.logger.info("Reset logic: Shake[%.2f/%.2f]", stableDetector.strongAcceleration / 1000.0, stableDetector.getStrongThreshold());
            }
            long check2 = SystemClock.uptimeMillis();
            suggestion.benchmarkMap.put("tracking", check2 - check1);

            // On success the target moves to the tracker's estimate. Distances are measured from
            // the item's from point, or from the centre when it has none.
            if (trackingSuccess) {
                PointF origin = new PointF(150f, 150f);

                if (lastSuggestion.from != null) {
                    origin = lastSuggestion.from;
                }

                if (isTrackingFace) {
                    lastSuggestion.to = faceTracker.getPredictedPosition();
                } else {
                    // For the front camera the debug regions are mirrored across the frame width,
                    // so they line up with the mirrored preview.
                    lastSuggestion.to = mosseTracker.getTargetPoint(isFront);
                    lastSuggestion.debugTrackingRects = mosseTracker.getRegions();
                    if (isFront) {
                        revertRects(lastSuggestion.debugTrackingRects);
                    }
                }

                if (debugCanvasView != null) {
                    debugCanvasView.updateObjectsOffset(lastSuggestion.origionalTo, lastSuggestion.to);
                }
                float pointDistance = FeatureExtractor.pointDistance(origin, lastSuggestion.to);

                DetectionConfig.logger.info("Tracking distance from center:" + pointDistance / 300f + ", closest distance from center:" + originalDistance / 300f);
                // The && binds tighter than the ||. So the wider radius applies only when the
                // previous status was 5 or 6, and the normal radius applies always. With defaults,
                // a target 12 pixels away counts as reached right after a stay but not during a
                // move.
                if ((lastStatus == 5 || lastStatus == 6)
                        && FeatureExtractor.isWithinDistance(lastSuggestion.from, lastSuggestion.to, closeOutDistance)
                        || FeatureExtractor.isWithinDistance(lastSuggestion.from, lastSuggestion.to, closeDistance)) {// Check distance from last point
                    DetectionConfig.logger.debug("Moved to target!");
                    isStill = false;
                    reachedTarget = true;
                    needUpdateMovement = true;
                } else {
                    // With the default rotationResetThreshold of 1/3, a target that drifts more
                    // than 100 working pixels farther than its closest approach returns status 9
                    // while rotation tracking is on.
                    if (trackingRotation && originalDistance >= 0 && pointDistance - originalDistance > rotationResetThreshold * 300) {
                        suggestion.status = 9;
                        DetectionConfig.logger.info("Reset logic: Distance[%.4f/%.4f]", (pointDistance - originalDistance) / 300f, rotationResetThreshold);
                        return suggestion;
                    }
                    // The general reset fires when the drift grows beyond distanceThreshold * 300.
                    // For example, a threshold of 0.2 allows 60 working pixels.
                    if (originalDistance >= 0 && pointDistance - originalDistance > distanceThreshold * 300) {
                        suggestion.status = 10;
                        DetectionConfig.logger.info("Reset logic: Tracking Distance[%.4f/%.4f]", (pointDistance - originalDistance) / 300f, distanceThreshold);
                        return suggestion;
                    }

                    needUpdateMovement = true;
                    // A change of at most one working pixel since the last frame counts as still.
                    // The baseline then shrinks to the closest distance seen.
                    isStill = Math.abs(pointDistance - lastDistance) <= 1;
                    lastDistance = pointDistance;
                    if (pointDistance - originalDistance < 0) {
                        originalDistance = pointDistance;
                    }
                    reachedTarget = false;
                }

                trackingLostFrames = MAX_TRACK_LOST_FRAMES;
            } else {
                // The post-decrement compares the old value. A counter at 0 therefore returns
                // status 10 on the first failure, and shaking returns 10 at once.
                if (trackingLostFrames-- <= 0 || isShaking) {
                    trackingLostFrames = MAX_TRACK_LOST_FRAMES;

                    suggestion.status = 10;
                    return suggestion;
                }
                // A lost frame inside the grace period produces no item, because
                // needUpdateMovement stays false.
                reachedTarget = false;
                isStill = false;
                needUpdateMovement = false;
            }
        } else {
            // Rotation-only mode always counts as reached and still.
            needUpdateMovement = true;
            reachedTarget = true;
            isStill = true;
        }

        // A still device held longer than holdingMS ends tracking with 11. The same status is also
        // queued, so a later frame starts the stable check.
        if (isStill && isHoldingEnough()) {
            suggestion.status = 11;
            if (debugCanvasView != null) {
                debugCanvasView.updateSuggestion(null);
            }
            checkStableToReset(11);

            return suggestion;
        }

        // Any movement restarts the sensor monitor's clock, so the hold time counts from the last
        // movement.
        if (!isStill) {
            if (stableDetector != null) {
                stableDetector.resetClock();
            }
        }

        // The zoom bitmap is recycled here. doProcessing checks isRecycled before its own recycle.
        if (rescaledBmp != null && !rescaledBmp.isRecycled()) {
            rescaledBmp.recycle();
        }

        // Rotation-only targets have no point, so no move vector is computed for them.
        if (needUpdateMovement && !onlyTrackingRotation) {
            updateMovement(suggestion);
        }

        long CVStart = SystemClock.uptimeMillis();

        currentStatus = STATUS.CV_BASED_GEOMETRY_ANALYSIS;
        // The rotation angle is 0 when no correction is needed and 10000 when the device is
        // stable. Only other values lead to a rotate status.
        SuggestionItem rotation = SuggestionRules.rotationSuggestion(currentSensorAngle, driftThresh, false);
        float rotationAngle = 0;
        if (rotation != null) {
            rotationAngle = rotation.angle;
        }
        if (stableDetector != null && stableDetector.isStable()) {
            rotationAngle = 10000;
        }
        suggestion.benchmarkMap.put("CV-based features", SystemClock.uptimeMillis() - CVStart);

        currentStatus = STATUS.IDLE;
        SuggestionItem suggestionItem;
        // A reached target gets a fresh item. Rule text is copied from the debug item in
        // rotation-only mode, and from the target when the target did not come from smart crop.
        if (reachedTarget) {
            suggestionItem = new SuggestionItem();
            if (onlyTrackingRotation) {
                suggestionItem.suggestionRuleStr = debugSuggestion.suggestionItem.suggestionRuleStr;
                suggestionItem.objectsStr = debugSuggestion.suggestionItem.objectsStr;
            } else if (!isSmartCorpSuggestion) {
                suggestionItem.suggestionRuleStr = lastSuggestion.suggestionRuleStr;
                suggestionItem.objectsStr = lastSuggestion.objectsStr;
            }

            // Once the stop window has passed, it is cleared. A needed rotation gives status 6.
            // Otherwise the item says stay with status 5, and the stop window restarts from now.
            if (currentTime > checkStopTime) {
                checkStopTime = 0;
                suggestionItem.angle = rotationAngle;
                if (lastSuggestion != null) {
                    suggestionItem.from = lastSuggestion.from;
                    suggestionItem.to = lastSuggestion.to;
                    suggestionItem.smartCropRect = lastSuggestion.smartCropRect;
                }

                if (rotationAngle != 0 && rotationAngle != 10000) {
                    suggestion.status = 6;
                    suggestionItem.direction = suggestionItem.angle > 0 ? Direction.rotateCW : Direction.rotateCCW;
                    if (rotation != null) {
                        suggestionItem.suggestionRuleStr = rotation.suggestionRuleStr;
                    }
                } else {
                    suggestionItem.direction = Direction.stay;
                    if (!onlyTrackingRotation && isSmartCorpSuggestion && lastSuggestion.zoomRatio != 0) {
                        suggestionItem.direction = Direction.stay;
                        suggestionItem.zoomRatio = lastSuggestion.zoomRatio;
                    }
                    checkStopTime = currentTime;
                    suggestion.status = 5;
                }

                // For non-smart-crop targets, a zoom direction replaces stay so the zoom hint
                // keeps showing.
                if (!isSmartCorpSuggestion && suggestionItem.direction == Direction.stay && lastSuggestion != null &&
                        (lastSuggestion.direction == Direction.zoomIn || lastSuggestion.direction == Direction.zoomOut)) {
                    suggestionItem.direction = lastSuggestion.direction;
                }
                if (debugCanvasView != null) {
                    debugCanvasView.updateSuggestion(suggestionItem);
                }
            } else {
                // Inside the stop window the item stays on the old target, and smart-crop zoom is
                // carried over.
                suggestionItem.direction = Direction.stay;
                suggestionItem.from = lastSuggestion.from;
                suggestionItem.to = lastSuggestion.to;
                if (isSmartCorpSuggestion && lastSuggestion.zoomRatio != 0) {
                    suggestionItem.direction = Direction.stay;
                    suggestionItem.zoomRatio = lastSuggestion.zoomRatio;
                }
            }
        } else {
            if (debugCanvasView != null) {
                debugCanvasView.updateSuggestion(lastSuggestion);
            }

            // While the target is not reached, rotate and stay directions on the stored target are
            // turned into move.
            if (lastSuggestion.direction == Direction.rotateCW || lastSuggestion.direction == Direction.rotateCCW) {
                lastSuggestion.direction = Direction.move;
            }
            // A frame lost to tracking but still in its grace period returns no item, so
            // doProcessing reports status 8.
            if (!needUpdateMovement) {
                suggestionItem = null;
            } else {
                if (lastSuggestion.direction == Direction.stay) {
                    lastSuggestion.direction = Direction.move;
                }
                suggestionItem = lastSuggestion;
            }
        }

        suggestion.suggestionItem = suggestionItem;

        if (lastSuggestion == null && currentTime > checkStopTime) {
            return suggestion;
        }

        currentStatus = STATUS.IDLE;
        return suggestion;
    }

    // Maps the sensor angle into the frame of the given image rotation
    private float getRealRotation(int rotationDegrees, float originalDegrees) {
        // Maps the heading into the frame of the image rotation. At 0 degrees a heading of 30
        // gives 300, which doProcessing then wraps to -60. Rotations other than 0, 90, 180 and 270
        // give 0.
        switch (rotationDegrees) {
            case 90:
                return originalDegrees;
            case 180:
                return originalDegrees - 270;
            case 270:
                return originalDegrees - 180;
            case 0:
                return originalDegrees + 270;
            default:
                return 0;
        }
    }

    /**
     * Start time of the calm period for the start brightness check; 0 means not running.
     */
    private long lastStartBVTime;
    /**
     * Start time of the calm period for the reset brightness check. resetAndStartStableChecking
     * presets it so that this check already passes.
     */
    private long lastResetBVTime;
    /**
     * Despite its name, the argument is the brightness change since the last frame. A change at or
     * above bvThresReset stops the timer and fails, unless the frame had no brightness value. By
     * the time doProcessing calls this, mAnalyzedBrightnessValue already holds the current frame's
     * value.
     */
    private boolean getResetBVStable(int deltaTime) {
        if (deltaTime >= bvThresReset && mAnalyzedBrightnessValue != Integer.MIN_VALUE) {
            lastResetBVTime = 0;
            DetectionConfig.logger.info("Reset BV BAD");
            return false;
        }

        // The first calm frame only starts the timer. The check passes once calm has lasted longer
        // than keepBvTimeReset; with the preset from resetAndStartStableChecking, that is after
        // just over 1 millisecond.
        if (lastResetBVTime == 0) {
            lastResetBVTime = System.currentTimeMillis();
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastResetBVTime > keepBvTimeReset) {
                DetectionConfig.logger.info("Reset BV GOOD");
                return true;
            } else {
                DetectionConfig.logger.info("Reset BV BAD");
            }
        }
        return false;
    }

    /**
     * Same timer scheme for the start check, using bvThresStart and keepBvTimeStart. With
     * defaults, the change must stay below 10 for more than 10 seconds.
     */
    private boolean getStartBVStable(int currentTimeThreshold) {
        if (currentTimeThreshold >= bvThresStart && mAnalyzedBrightnessValue != Integer.MIN_VALUE) {
            lastStartBVTime = 0;
            DetectionConfig.logger.info("Start BV BAD");
            return false;
        }

        long previousTime = lastStartBVTime;
        long currentTime = System.currentTimeMillis();

        if (previousTime == 0) {
            lastStartBVTime = currentTime;
        } else {
            if (currentTime - previousTime > keepBvTimeStart) {
                DetectionConfig.logger.info("Start BV GOOD");
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the converter from NV21 bytes to four-byte pixels. It must be called after rs
     * exists.
     */
    private void initNV21Processing(Context context) {
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    }

    /**
     * True once the sensor monitor reports more than holdingMS since the last tilt. Without a
     * monitor it never passes.
     */
    private boolean isHoldingEnough() {
        if (stableDetector == null)
            return false;
        return stableDetector.getTimeSinceTilt() > holdingMS;
    }

    /**
     * Builds a log line of each face ROI and its landmarks, skipping null entries.
     */
    private String logFaceLandmarks(List<FaceItem> faces) {
        StringBuilder sb = new StringBuilder();

        for (FaceItem item : faces) {
            if (item == null) {
                continue;
            }
            sb.append("Face ROI:")
                    .append(item.roi.toShortString())
                    .append(". LMs:");

            List<Point> modelFaces = item.lmFaces;

            for (Point p : modelFaces) {
                sb.append("[")
                        .append(p.x)
                        .append(", ")
                        .append(p.y)
                        .append("], ");
            }
        }
        return sb.toString();
    }

    /**
     * The bounds are included only when exactly one non-null face is present; otherwise only the
     * count is logged.
     */
    private String logFaces(Face[] faces) {
        if (faces == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(faces.length).append(" ");

        if (faces.length == 1 && faces[0] != null) {
            sb.append(faces[0].getBounds().toString());
        }

        return sb.toString();
    }

    private String logHeadPos(HeadPose pose) {
        return String.format(Locale.ENGLISH, "roll:%d, pitch:%d, yaw:%d", pose.roll, pose.pitch, pose.yaw);
    }

    private void logMove(MovementSuggestion moveSuggestion, String type) {
        DetectionConfig.logger.info("MivezaMGC: returnPoint=" + type + ", moveSuggestion= { moveX: " +
                moveSuggestion.moveX + ", moveY: " + moveSuggestion.moveY + ", status: " + moveSuggestion.status + ", angle: " + moveSuggestion.angle + " }");
    }

    /**
     * Finds or creates the shared worker, registers this instance with it, and queues model
     * loading.
     */
    private boolean poInit(final Context context, final String smartPoLibPath, final String objectDetLibPath) {
        // Scans all live threads, so a second instance reuses the worker started by the first.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MgcThread && MIVEZA_MGC_THREAD.equals(t.getName())) {
                processingThread = (MgcThread) t;
                break;
            }
        }

        // The thread must be started before getLooper is called. The second HandlerThread carries
        // the line-detection work that doObjectDetection posts.
        if (processingThread == null) {
            processingThread = new MgcThread(MIVEZA_MGC_THREAD);
            processingThread.setMgc(this);
            processingThread.start();
            processingThread.setHandler(new Handler(processingThread.getLooper()));

            HandlerThread handlerThread = new HandlerThread(MIVEZA_LINE_DET_THREAD);
            handlerThread.start();
            processingThread.setCallbackHandler(new Handler(handlerThread.getLooper()));
        }

        // Runs in both cases, so the instance calling init becomes the one getMgc() returns.
        processingThread.updateMgc(this);

        final MivezaMGC mgc = this;
        // Initialisation runs asynchronously, so this method returns true before the models are
        // loaded. A failed init is only logged on the processing thread, not reported as a false
        // return.
        processingThread.postRunnable(() -> {
            long start = System.currentTimeMillis();
            // Loading runs on the registered instance. The time it took becomes lastProcessingTime
            // of the instance that queued it.
            if (!processingThread.getMgc().doPoInit(context, smartPoLibPath, objectDetLibPath)) {
                DetectionConfig.logger.info("Miveza Engine Cannot init!");
                return;
            }
            mgc.lastProcessingTime = System.currentTimeMillis() - start;
        });
        return true;
    }

    /**
     * Converts an NV21 frame into stitchBmp. The RenderScript allocations and the bitmap are
     * rebuilt only when the frame size changes, so nv21 must keep the same byte length for a given
     * size.
     */
    private void renderScriptNV21ToRGBA888(int width, int height, byte[] nv21) {
        if (stitchBmp == null) {
            stitchBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // On the first call lastWidth and lastHeight are 0, so the allocations are always created
        // then.
        if (lastWidth != width || lastHeight != height) {
            // The input allocation is a flat byte array as long as the frame data, for example
            // 1920 * 1080 * 3 / 2 = 3110400 bytes for a full-HD NV21 frame.
            Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);

            in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
            Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
            out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

            // The stored size also feeds doReset, revertRects and the image checker, which all
            // read lastWidth and lastHeight.
            lastWidth = width;
            lastHeight = height;

            stitchBmp.recycle();
            stitchBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // The point tracker learns the new frame size at the same time as the buffers change.
            mosseTracker.setFrameSize(width, height, rotateDegrees);
        }

        // Copy in, convert, copy out: stitchBmp holds the new RGBA frame afterwards.
        in.copyFrom(nv21);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);

        out.copyTo(stitchBmp);
    }

    /**
     * The fixed 300x300 size is what every constant in this class assumes: the centre at 150,
     * divisions by 300, and distance thresholds times 300.
     */
    private Bitmap rescaleProcessing(Bitmap srcBmp) {
        return Bitmap.createScaledBitmap(srcBmp, 300, 300, true);
    }

    /**
     * Fills the whole autofocus history with one value and rewinds the index, so getAfStable needs
     * a full window of new frames again.
     */
    private void resetAfStates(boolean afState) {
        for (int i = 0; i < afCheckingArray.length; i++)
            afCheckingArray[i] = afState;
        afCheckIndex = 0;
    }

    /**
     * Prepares the checks that run after a queued status. It restarts the sensor clock with motion
     * detection active, points the tracker at the target, gives the image checker the current
     * frame as its baseline, and marks all three history flags stable.
     */
    private void resetAndStartStableChecking() {
        if (stableDetector != null) {
            stableDetector.resetClock();
            stableDetector.setMoveActive(true);
        }
        // The tracker's centre is moved to the chosen target point, when one exists.
        if (mosseTracker.suggestionItem != null && mosseTracker.suggestionItem.to != null) {
            mosseTracker.centerPoint.set(mosseTracker.suggestionItem.to);
        }

        imageStableCheck.stopTracking();
        imageStableCheck.configureSource(lastWidth, lastHeight, rotateDegrees);
        imageStableCheck.update(nv21);
        imageStableCheck.setChecking(true);

        // The reset timer is preset so the brightness part of the check passes once just over 1
        // millisecond has passed.
        lastResetBVTime = System.currentTimeMillis() - keepBvTimeReset + 1;
        resetCheckItem.sensorStable = true;
        resetCheckItem.imageStable = true;
        resetCheckItem.bvStable = true;
    }

    /**
     * Mirrors rectangles horizontally inside the frame width. With a width of 640, a rect from 100
     * to 200 becomes 440 to 540.
     */
    private void revertRects(RectF[] rects) {
        for (RectF rect : rects) {
            float left = lastWidth - rect.right;
            float right = lastWidth - rect.left;
            rect.set(left, rect.top, right, rect.bottom);
        }
    }

    /**
     * Applies the loaded values to the registered instance, on whatever thread calls it.
     */
    private void setConfigFromFile(String param_path) {
        MgcConfigLoader.applyConfig(processingThread.getMgc(), MgcConfigLoader.loadConfigFromFile(param_path));
    }

    private boolean targetFound;

    /**
     * Writes the move vector for the current target into suggestion. It requires lastSuggestion to
     * be set.
     */
    private void updateMovement(MovementSuggestion suggestion) {
        float cropXRatio;
        float cropYRatio;
        // Smart-crop targets measure from the centre. A target at (225, 75) gives (0.25, -0.25),
        // which becomes (500, -500).
        if (isSmartCorpSuggestion && lastSuggestion.to != null) {
            suggestion.zoomRatio = lastSuggestion.zoomRatio;

            cropXRatio = lastSuggestion.to.x - 150f;
            cropYRatio = lastSuggestion.to.y - 150f;
            cropXRatio /= 300f;
            cropYRatio /= 300f;
        } else {
            // Other targets report no zoom and measure from their from point or the centre. With
            // no target point the move is 0.
            suggestion.zoomRatio = -1f;

            if (lastSuggestion.to == null) {
                cropXRatio = 0;
                cropYRatio = 0;
            } else {
                float originalXRatio;
                float originalYRatio;
                if (lastSuggestion.from != null) {
                    originalXRatio = lastSuggestion.from.x;
                    originalYRatio = lastSuggestion.from.y;
                } else {
                    originalXRatio = 150f;
                    originalYRatio = 150f;
                }

                cropXRatio = lastSuggestion.to.x - originalXRatio;
                cropYRatio = lastSuggestion.to.y - originalYRatio;
                cropXRatio /= 300f;
                cropYRatio /= 300f;
            }
        }

        suggestion.moveX = cropXRatio * 2000;
        suggestion.moveY = cropYRatio * 2000;
    }

    /**
     * The window length for getAfStable. The setter keeps it between 1 and the ring buffer length.
     */
    private int afCheckFrames = AF_CHECK_FRAMES;
    private int bvThresStart = BRIGHTNESS_VALUE_THRESHOLD;
    private int bvThresReset = BRIGHTNESS_VALUE_THRESHOLD_RESET;
    private int keepBvTimeStart = BRIGHTNESS_VALUE_KEEP;
    private int keepBvTimeReset = BRIGHTNESS_VALUE_KEEP_RESET;

    /**
     * Read by getCurrentStatus from other threads without locking, so a reader may see a slightly
     * old stage.
     */
    private int currentStatus = STATUS.IDLE;
    /**
     * Integer.MIN_VALUE means no brightness has been received; the brightness checks skip their
     * change test while it holds.
     */
    private int mAnalyzedBrightnessValue = Integer.MIN_VALUE;
    /**
     * The second half of the last crop selection, exposed only through the debug result.
     */
    private List<CropWindow> lastVpnResult;
    /**
     * The last accepted top window followed by that second half. doProcessing copies it into
     * smartCropRects for smart-crop targets.
     */
    private List<CropWindow> lastTopSmartCrops;
    /**
     * A non-zero value is a status queued by checkStableToReset and is consumed by the next
     * doProcessing.
     */
    private int needCheckStableToReset;

    private int afCheckIndex = 0;
    private boolean[] afCheckingArray = new boolean[MAX_AF_CHECK_FRAMES];

    private int shutterTimer = SHUTTER_TIMER;
    /**
     * Deadline in milliseconds for the running shutter countdown.
     */
    private long nextShutterCountingDownTime = 0;

    private float diverseScoreDiffThresh = DIVERSE_SCORE_DIFFTHRES;
    private float cropSizeThresh = CROP_SIZE_THRES;
    private float faceToEdgeThresTop = FACE_TO_EDGE_THRES_TOP;

    private float faceToEdgeThresBottom = FACE_TO_EDGE_THRES_BOTTOM;

    /**
     * The hold time in milliseconds that isHoldingEnough compares against.
     */
    private int holdingMS = KEEP_HOLDING_MS;

    /**
     * Grace counter for tracker failures. It is reloaded from MAX_TRACK_LOST_FRAMES and
     * decremented on each failed update.
     */
    private int trackingLostFrames;

    private boolean usefixedRatio = USE_FIXED_RATIO;
    private boolean useSimilarScoreLogic = false;

    /**
     * History of the reset-time checks. resetAndStartStableChecking sets each flag true, and each
     * flag is set false the first time its check fails, so a single unstable frame blocks keeping
     * the result.
     */
    private class ResetCheckItem {
        boolean sensorStable = true;
        boolean imageStable = true;
        boolean bvStable = true;
    }

    private ResetCheckItem resetCheckItem = new ResetCheckItem();
    /**
     * Posts a runnable that calls the private overload, which posts again. Status 12 is therefore
     * queued two worker turns later.
     */
    @Override
    public void checkStableToReset() {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> mgc.processingThread.getMgc().checkStableToReset(12));
        }
    }

    @Override
    public void checkStopMovingToReset() {
    }

    /**
     * Runs on the worker and carries out all of one frame's work. It validates and copies the
     * input, updates the autofocus, brightness and sensor state, handles queued statuses and the
     * post-capture stable check, and then either searches for a target or tracks the current one.
     * Finally it turns the move and angle into device orientation and runs the shutter countdown.
     * Every return path except the early null ones yields a MovementSuggestion.
     */
    public MovementSuggestion doProcessing(byte[] data, int width, int height, int rotationDegrees, boolean isFront,
                                           Face[] faces, Rect faceSize, int afMode, int afState, int aeState,
                                           int brightnessValue, int mode, HeadPose headPose, List<FaceItem> faceItems) {
        DetectionConfig.logger.info("Benchmark: processing start");
        DetectionConfig.logger.info("MivezaMGC processing: { imageData.length: " + (data == null ? "null" : data.length) +
                ", width: " + width + ", height: " + height + ", rotateDegrees: " + rotationDegrees + ", isFront: " + isFront + ", detFaces.length: " +
                (faces == null ? "null" : faces.length) + ", cPixelSize:" + faceSize.toShortString() + ", lmFaces.length: " +
                (faceItems == null ? "null" : faceItems.size()) +
                ", afMode: " + afMode + ", afState: " + afState + ", aeState: " + aeState + ", brightnessValue: " +
                brightnessValue + ", mode: " + mode + " }");

        // Any missing component, after doRelease or an unfinished init, makes the frame a no-op
        // returning null.
        if (odProcessor == null || mivezaSmartCrop == null ||
                stableDetector == null || mosseTracker == null || faceTracker == null || rs == null) {
            DetectionConfig.logger.info("Call processing after release()");
            return null;
        }

        if (headPose != null) {
            DetectionConfig.logger.info("FACE_LOG: headPose: %s", logHeadPos(headPose));
        }

        if (faceItems != null) {
            DetectionConfig.logger.info("FACE_LOG: faceLandmarks: %s", logFaceLandmarks(faceItems));
        }
        DetectionConfig.logger.info("MivezaMGC MivezaFace " + logFaces(faces));

        // Frames with no data or a non-positive size are rejected before any state changes.
        if (data == null || width <= 0 || height <= 0) {
            DetectionConfig.logger.info("Input parameters wrong!");
            return null;
        }

        // Switching between front and back cameras drops the current target.
        if (lastIsFront != -1 && lastIsFront != (isFront ? 1 : 0)) {
            doReset();
        }
        lastIsFront = isFront ? 1 : 0;

        // For the front camera, 90 and 270 are swapped before the rotation is used anywhere,
        // including the output mapping at the end.
        if (isFront) {
            if (rotationDegrees == 90) {
                rotationDegrees = 270;
            } else if (rotationDegrees == 270) {
                rotationDegrees = 90;
            }
        }

        // The caller's array is copied into the private buffer, which is reused when the length
        // matches, so later stages never read the caller's array.
        if (nv21 != null && nv21.length == data.length) {
            System.arraycopy(data, 0, nv21, 0, data.length);
        } else {
            nv21 = Arrays.copyOf(data, data.length);
        }

        inputWidth = width;
        inputHeight = height;
        this.rotateDegrees = rotationDegrees;
        this.isFront = isFront;

        List<FaceDetected> detFaces = new ArrayList<>();

        // Faces are processed only on the frame right after a status 13 or 20.
        boolean checkFaces = lastMoveSuggestion != null && (lastMoveSuggestion.status == 13
                || lastMoveSuggestion.status == 20);

        // 1 when the AF/AE states count as settled, -1 otherwise
        int checkAfStable = afState == 101
                || (afMode == 0 && afState == 0 && aeState == 2)
                || afMode == 1
                || ((aeState == 2 || aeState == 4) && (afState == 2 || afState == 4)) ? 1 : -1;

        // A value of -1 is still recorded as false in the autofocus history.
        if (checkAfStable != 1) {
            DetectionConfig.logger.debug("AF_CHECK: false");
        }

        // The change in brightness from the previous frame. The field is updated before the checks
        // run, so they see this frame's value.
        int timeThreshold = Math.abs(brightnessValue - mAnalyzedBrightnessValue);
        DetectionConfig.logger.info("Delta BV:" + timeThreshold);

        mAnalyzedBrightnessValue = brightnessValue;

        // Both checks run on every frame: the brightness timer and the autofocus ring buffer keep
        // their state even when the result is not used.
        boolean getbvStable = getStartBVStable(timeThreshold) && brightnessValue != Integer.MIN_VALUE;
        boolean afStable = getAfStable(checkAfStable);

        // The heading is flipped as 360 minus the heading, then mapped to the image rotation. For
        // example, a heading of 60 at rotation 0 gives 300 + 270 = 570, wrapped below to 210. Only
        // one wrap is applied, so that value stays above 180.
        float headingAngle = 360 - (stableDetector != null ? stableDetector.getHeading() : 0);
        DetectionConfig.logger.debug("TRUE_ANGLE: %f / ROTATE: %d", headingAngle, rotationDegrees);
        currentSensorAngle = getRealRotation(rotationDegrees, headingAngle);
        // Each image rotation selects a fixed axis remap mode on the sensor monitor; unknown
        // rotations use the mode for 90.
        if (stableDetector != null) {
            switch (rotationDegrees) {
                case 0:
                    stableDetector.setRemapMode(1);
                    break;
                case 90:
                    stableDetector.setRemapMode(0);
                    break;
                case 180:
                    stableDetector.setRemapMode(3);
                    break;
                case 270:
                    stableDetector.setRemapMode(2);
                    break;
                default:
                    stableDetector.setRemapMode(0);
                    break;
            }
        }
        if (currentSensorAngle > 180) {
            currentSensorAngle -= 360;
        }

        DetectionConfig.logger.info("Checking stable to reset");
        // A queued status is reported on its own. The stable check starts, and the following
        // frames enter the reset-logic block, because 11, 12 and 19 are the statuses that get
        // queued.
        if (needCheckStableToReset != 0) {
            if (lastMoveSuggestion != null) {
                lastMoveSuggestion = new MovementSuggestion();
                lastMoveSuggestion.status = needCheckStableToReset;

                resetAndStartStableChecking();
                if (debugCanvasView != null) {
                    debugCanvasView.updateSuggestion(null);
                }

                logMove(lastMoveSuggestion, "A");
                DetectionConfig.logger.info("Benchmark: processing end");

                needCheckStableToReset = 0;
                return lastMoveSuggestion;
            } else {
                needCheckStableToReset = 0;
            }
        }

        DetectionConfig.logger.info("Checking reset logic");
        // After a hold, a shutter expiry or a lost target, each frame decides whether to keep
        // returning the same suggestion or to reset and search again.
        if (lastMoveSuggestion != null && (lastMoveSuggestion.status == 11
                || lastMoveSuggestion.status == 12
                || lastMoveSuggestion.status == 19)) {
            // The checker compares the new frame with the baseline taken when checking started.
            imageStableCheck.update(nv21);
            boolean isImageStable = imageStableCheck.isStableForTime();

            boolean isSensorStable = false;
            if (stableDetector != null) {
                isSensorStable = stableDetector.isMoveQuiet();
                DetectionConfig.logger.info("Sensor stable after photo: " + stableDetector.getTimeSinceMove() + "ms");
            }

            // In these autofocus and auto-exposure states, only the slow-motion sensor check
            // decides. If it fails, the code falls through to the reset below.
            if (afState == 4 || afState == 5 || aeState == 3) {
                boolean finalStable = stableDetector == null || stableDetector.isSlowQuiet();
                if (finalStable) {
                    logMove(lastMoveSuggestion, "B");
                    DetectionConfig.logger.info("Benchmark: processing end");
                    return lastMoveSuggestion;
                }
                DetectionConfig.logger.info("Reset logic: Option 2 SensorStable[%.4f/%.4f]", stableDetector.slightAcceleration / 1000.0, stableDetector.getSlowThreshold());
            } else {
                // A frame without a brightness value counts as brightness-stable.
                boolean resetBvStable = getResetBVStable(timeThreshold) || brightnessValue == Integer.MIN_VALUE;

                boolean imageStillMoved = imageStableCheck.isStable();
                DetectionConfig.logger.info("Reset: Image:" + isImageStable + ". ImageMoved:" + imageStillMoved + ". Sensor:" + isSensorStable + ". BV:" + resetBvStable);

                if (!isSensorStable) {
                    DetectionConfig.logger.info("Reset logic: SensorStable[%.4f/%.4f]",
                            stableDetector.moveAcceleration / 1000.0, stableDetector.getMoveThreshold());
                    resetCheckItem.sensorStable = false;
                }
                // the distance is Integer.MAX_VALUE once the tracked image is lost
                if (imageStableCheck.currentDistance == (float) Integer.MAX_VALUE) {
                    DetectionConfig.logger.info("Reset logic: ImageStable[Tracking Lost]");
                } else {
                    float stableThreshold = imageStillMoved ? imageStableCheck.stableDistance : imageStableCheck.lostDistance;
                    DetectionConfig.logger.info("Reset logic: ImageStable[%.4f/%.4f]",
                            imageStableCheck.currentDistance / 300f, stableThreshold / 300f);
                }
                if (brightnessValue == Integer.MIN_VALUE) {
                    DetectionConfig.logger.info("Reset logic: BVStable: No bv in demo app");
                }
                if (!resetBvStable) {
                    DetectionConfig.logger.info("Reset logic: BVStable[%.4f/%.4f]",
                            (System.currentTimeMillis() - lastResetBVTime) / 1000.0f, keepBvTimeReset / 1000.0f);
                    resetCheckItem.bvStable = false;
                }
                DetectionConfig.logger.info("Reset logic: History[SensorStable(%s), BVStable(%s)] ImageStable[Moved(%s), Stable(%s)]",
                        resetCheckItem.sensorStable, resetCheckItem.bvStable,
                        imageStillMoved, isImageStable);

                // The last suggestion is kept only when imageStableCheck.isStable() reports false
                // and neither the sensor flag nor the brightness flag has failed since checking
                // began.
                if (!imageStillMoved && resetCheckItem.sensorStable && resetCheckItem.bvStable) {
                    logMove(lastMoveSuggestion, "B");
                    DetectionConfig.logger.info("Benchmark: processing end");
                    return lastMoveSuggestion;
                } else {
                    DetectionConfig.logger.info("Reset logic: Do reset!");
                }
            }

            // The search starts over. Clearing afStable makes this frame answer 14 from the
            // no-target branch.
            doReset();
            afStable = false;
        }
        DetectionConfig.logger.info("Checking faces");

        // Face coordinates are scaled from frame pixels to the 300 working square and then rotated
        // about its centre (150, 150) by the image rotation. For a 1920x1080 frame, a face at x
        // 960 maps to 150 before rotation.
        if (checkFaces && !isFront && faceItems != null) {
            detFaces.addAll(formatFaces(faceItems));
            Matrix matrix = new Matrix();
            int faceRotation;
            if (isFront) {
                matrix.postScale(1.0f, -1.0f, 150.0f, 150.0f);
                faceRotation = (rotationDegrees + 180) % 360;
            } else {
                faceRotation = rotationDegrees;
            }
            matrix.postRotate(faceRotation, 150.0f, 150.0f);

            float wr = 300.0f / width;
            float hr = 300.0f / height;

            for (FaceDetected face : detFaces) {
                face.rect.left *= wr;
                face.rect.right *= wr;
                face.rect.top *= hr;
                face.rect.bottom *= hr;
                matrix.mapRect(face.rect);

                face.leftEye.x *= wr;
                face.leftEye.y *= hr;
                face.rightEye.x *= wr;
                face.rightEye.y *= hr;
                face.mouth.x *= wr;
                face.mouth.y *= hr;
                face.nose.x *= wr;
                face.nose.y *= hr;
                face.leftFace.x *= wr;
                face.leftFace.y *= hr;
                face.rightFace.x *= wr;
                face.rightFace.y *= hr;

                float[] faceInfo = {face.leftEye.x, face.leftEye.y, face.rightEye.x, face.rightEye.y, face.mouth.x, face.mouth.y,
                        face.leftFace.x, face.leftFace.y, face.rightFace.x, face.rightFace.y, face.nose.x, face.nose.y};
                matrix.mapPoints(faceInfo);

                face.leftEye.set(faceInfo[0], faceInfo[1]);
                face.rightEye.set(faceInfo[2], faceInfo[3]);
                face.mouth.set(faceInfo[4], faceInfo[5]);
                face.leftFace.set(faceInfo[6], faceInfo[7]);
                face.rightFace.set(faceInfo[8], faceInfo[9]);
                face.nose.set(faceInfo[10], faceInfo[11]);
            }

            if (debugCanvasView != null && !detFaces.isEmpty()) {
                List<RectF> objectResults = new ArrayList<>();
                for (FaceDetected result : detFaces) {
                    objectResults.add(result.rect);
                }
                debugCanvasView.updateFaces(objectResults);

                // The face boxes are cleared from the debug view two seconds after they are drawn.
                debugCanvasView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        debugCanvasView.updateFaces(null);
                    }
                }, 2000);
            }
        }

        DetectionConfig.logger.info("Checking target");

        boolean isTracking = false;

        MovementSuggestion moveSuggestion = new MovementSuggestion();
        // Status 21 means a target was found while the tracker still had history. Each frame asks
        // the tracker for its state: 0 keeps waiting, 1 gives up with 9 and resets the checks, 2
        // hands the target to the tracker with status 4.
        if (lastMoveSuggestion != null && lastMoveSuggestion.status == 21) {
            if (!isTrackingFace) {
                mosseTracker.setFrameSize(inputWidth, inputHeight, rotateDegrees);
                mosseTracker.setFrame(nv21);
                int state = mosseTracker.getTrackState();
                switch (state) {
                    case 0:
                        moveSuggestion.status = 21;
                        break;
                    case 1:
                        moveSuggestion.status = 9;

                        mosseTracker.suggestionItem = null;
                        if (stableDetector != null) {
                            stableDetector.resetClock();
                        }
                        imageStableCheck.stopTracking();
                        imageStableCheck.configureSource(lastWidth, lastHeight, rotationDegrees);
                        break;
                    case 2:
                        moveSuggestion.status = 4;
                        mosseTracker.suggestionItem = lastSuggestion;
                        mosseTracker.suggestionReady = isSmartCorpSuggestion;
                        mosseTracker.trackingPaused = trackingRotation;
                        mosseTracker.suggestion = moveSuggestion;
                        isTracking = true;
                        break;
                    default:
                }
            }
        } else if (!targetFound) {
            // Before a search, frames are gated unless the previous status was 13, 20 or 21.
            // Autofocus that is not settled gives 14. An unsettled sensor together with unstable
            // brightness gives 1. The first frame that passes with no history only answers 13, so
            // the search runs on a later frame.
            if (lastMoveSuggestion == null || lastMoveSuggestion.status != 13
                    && lastMoveSuggestion.status != 20 && lastMoveSuggestion.status != 21) {
                DetectionConfig.logger.info("checking af, sensor and bv");
                if (!afStable) {
                    moveSuggestion.status = 14;
                    logMove(moveSuggestion, "F");
                    DetectionConfig.logger.info("Benchmark: processing end");
                    return moveSuggestion;
                }

                boolean isSensorStable = false;
                if (stableDetector != null) {
                    isSensorStable = stableDetector.isTiltTimedOut();
                    DetectionConfig.logger.info("Sensor stable before engine: " + stableDetector.getTimeSinceTilt() + "ms");
                }

                if (!isSensorStable && !getbvStable) {
                    moveSuggestion.status = 1;
                    logMove(moveSuggestion, "G");
                    DetectionConfig.logger.info("Benchmark: processing end");
                    return moveSuggestion;
                }

                // Passing the gate clears the autofocus history, so the next gate needs a full new
                // window.
                resetAfStates(false);

                if (lastMoveSuggestion == null) {
                    moveSuggestion.status = 13;
                    lastMoveSuggestion = moveSuggestion;
                    logMove(moveSuggestion, "L");
                    DetectionConfig.logger.info("Benchmark: processing end");
                    return moveSuggestion;
                }
            }
            DetectionConfig.logger.info("Benchmark: per processing start");

            // The frame is converted, scaled to 300x300 and rotated before the search, matching
            // the working space the faces were mapped into.
            renderScriptNV21ToRGBA888(width, height, nv21);
            DetectionConfig.logger.info("Benchmark: nv21 convert");

            Bitmap rescaledBmp = rescaleProcessing(stitchBmp);
            rescaledBmp = BitmapUtils.rotateBitmap(rescaledBmp, rotationDegrees, isFront, false);
            DetectionConfig.logger.info("Benchmark: rescale and rotate");

            DetectionConfig.logger.info("Benchmark: findCompositionTarget start");
            long fctstart = System.currentTimeMillis();
            targetFound = findCompositionTarget(rescaledBmp, detFaces, false, isFront, mode, false);
            DetectionConfig.logger.info("Benchmark: findCompositionTarget:" + (System.currentTimeMillis() - fctstart) + "ms");

            DetectionConfig.logger.info("Benchmark: recycle input");
            // The result is built on the debug suggestion the search produced, which already holds
            // the first move vector.
            moveSuggestion = debugSuggestion;
            rescaledBmp.recycle();

            // An empty tracker history lets tracking start now with status 4. Otherwise status 21
            // waits for the tracker to report through the status-21 branch.
            if (targetFound) {
                if (mosseTracker.getHistoryLength() == 0) {
                    moveSuggestion.status = 4;
                    mosseTracker.suggestionItem = lastSuggestion;
                    mosseTracker.suggestionReady = isSmartCorpSuggestion;
                    mosseTracker.trackingPaused = trackingRotation;
                    mosseTracker.suggestion = moveSuggestion;
                    isTracking = true;
                } else {
                    moveSuggestion.status = 21;
                }
                if (trackingRotation) {
                    moveSuggestion.status = 6;
                }
            } else {
                moveSuggestion.status = 9;
                mosseTracker.suggestionItem = null;
            }

            // Unless the frame is waiting with status 21, the sensor clock and the image checker
            // restart for the new target, or for the lack of one.
            if (moveSuggestion.status != 21) {
                if (stableDetector != null) {
                    stableDetector.resetClock();
                }
                imageStableCheck.stopTracking();
                imageStableCheck.configureSource(lastWidth, lastHeight, rotationDegrees);
            }

            DetectionConfig.logger.info("Benchmark: recycle processing");
        } else {
            // Only zoom tracking needs a converted bitmap; point and face tracking read nv21
            // directly.
            Bitmap rescaledBmp = null;
            if (trackingZoomout) {
                renderScriptNV21ToRGBA888(width, height, nv21);

                rescaledBmp = rescaleProcessing(stitchBmp);
                rescaledBmp = BitmapUtils.rotateBitmap(rescaledBmp, rotationDegrees, isFront, false);
            }

            MovementSuggestion trackedSuggestion = getMovementSuggestion(rescaledBmp, detFaces, isFront);

            if (rescaledBmp != null && !rescaledBmp.isRecycled()) {
                rescaledBmp.recycle();
            }

            if (trackedSuggestion != null) {
                // A hold of 11 is stored straight away, so the next frame enters the reset-logic
                // block.
                if (trackedSuggestion.status == 11) {
                    moveSuggestion.status = 11;

                    lastMoveSuggestion = moveSuggestion;
                    logMove(moveSuggestion, "C");
                    DetectionConfig.logger.info("Benchmark: processing end");
                    return moveSuggestion;
                }

                // A lost or shaken target resets everything at once.
                if (trackedSuggestion.status == 10) {
                    moveSuggestion.status = 10;
                    doReset();
                    logMove(moveSuggestion, "D");
                    DetectionConfig.logger.info("Benchmark: processing end");
                    return moveSuggestion;
                }

                // A target that drifted during rotation answers 9 and queues 19, so stable
                // checking starts on a later frame.
                if (trackedSuggestion.status == 9) {
                    moveSuggestion.status = 9;
                    mosseTracker.suggestionItem = null;

                    checkStableToReset(19);
                    logMove(moveSuggestion, "E");
                    DetectionConfig.logger.info("Benchmark: processing end");
                    return moveSuggestion;
                }

                // A frame without an item is reported as 8; rotation keeps 6; anything else in
                // progress becomes 18. A null result leaves the blank suggestion created earlier.
                if (trackedSuggestion.suggestionItem == null) {
                    trackedSuggestion.status = 8;
                } else if (trackedSuggestion.status == 6) {
                    trackedSuggestion.status = 6;
                } else {
                    trackedSuggestion.status = 18;
                }
                moveSuggestion = trackedSuggestion;
            }
        }

        // Any status 9, including one from a failed search, queues the post-result stable check
        // with 19.
        if (moveSuggestion.status == 9) {
            checkStableToReset(19);
        }

        if (isFaceSuggestion) {
            moveSuggestion.suggestionMode = 3;
        } else if (isSmartCorpSuggestion) {
            moveSuggestion.suggestionMode = 1;
        } else {
            moveSuggestion.suggestionMode = 2;
        }

        if (debugSuggestion != null && debugSuggestion.suggestionItem != null
                && moveSuggestion.suggestionItem != null) {
            moveSuggestion.suggestionItem.smartCropScore = debugSuggestion.suggestionItem.smartCropScore;
        }

        // A stay item turns the status into 5, which starts the shutter countdown on the following
        // frame.
        if (moveSuggestion.status != 21 && moveSuggestion.suggestionItem != null
                && moveSuggestion.suggestionItem.direction == Direction.stay) {
            moveSuggestion.status = 5;
        }

        if (isSmartCorpSuggestion && lastTopSmartCrops != null) {
            moveSuggestion.smartCropRects = new ArrayList<>();
            moveSuggestion.smartCropRects.addAll(lastTopSmartCrops);
        } else {
            moveSuggestion.smartCropRects = null;
        }

        // The move vector is turned into device orientation. At 90 degrees a move of (500, 0)
        // becomes (0, -500). For the front camera the x part is negated afterwards.
        if (moveSuggestion != null) {
            float moveX = moveSuggestion.moveX;
            float moveY = moveSuggestion.moveY;
            // Adding 360 before the modulo keeps negative rotations in range: -90 becomes 270.
            rotationDegrees = (rotationDegrees + 360) % 360;
            switch (rotationDegrees) {
                case 0:
                    moveSuggestion.moveX = moveX;
                    moveSuggestion.moveY = moveY;
                    break;
                case 90:
                    moveSuggestion.moveX = moveY;
                    moveSuggestion.moveY = -moveX;
                    break;
                case 180:
                    moveSuggestion.moveX = -moveX;
                    moveSuggestion.moveY = -moveY;
                    break;
                case 270:
                    moveSuggestion.moveX = -moveY;
                    moveSuggestion.moveY = moveX;
                    break;
            }

            if (isFront) {
                moveSuggestion.moveX = -moveSuggestion.moveX;
            }
        }

        // The angle is offset by the image rotation and wrapped into 0..360. An angle of 30 at
        // rotation 0 gives 30 + 90 + 360 = 480, reported as 120.
        rotationDegrees += 360;
        switch (rotationDegrees % 360) {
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
        }
        moveSuggestion.angle += 360;
        moveSuggestion.angle %= 360;

        // While the tracker holds the target, progress statuses are all reported as 4.
        if (isTracking && (moveSuggestion.status == 5
                || moveSuggestion.status == 6
                || moveSuggestion.status == 18
                || moveSuggestion.status == 7)) {
            moveSuggestion.status = 4;
        }

        // The countdown depends on the previous frame's status. A previous status other than 5
        // clears it, and the autofocus history too unless the previous status was 9 or tracking is
        // on. After a 5, the first frame sets the deadline and reports shutterTimer - 1. Later
        // frames report the milliseconds left, and after the deadline the status becomes 12 and is
        // queued.
        if (lastMoveSuggestion.status != 5) {
            if (lastMoveSuggestion.status != 9
                    && !isTracking) {
                resetAfStates(false);
            }
            moveSuggestion.shutterTimer = -1;
        } else {
            if (lastMoveSuggestion.shutterTimer == -1) {
                this.nextShutterCountingDownTime = System.currentTimeMillis() + shutterTimer;
                moveSuggestion.shutterTimer = shutterTimer - 1;
            } else {
                if (System.currentTimeMillis() > nextShutterCountingDownTime) {
                    moveSuggestion.shutterTimer = -1;
                    moveSuggestion.status = 12;
                    checkStableToReset(12);
                } else {
                    moveSuggestion.shutterTimer = (int) (nextShutterCountingDownTime - System.currentTimeMillis());
                }
            }
        }

        lastMoveSuggestion = moveSuggestion;
        logMove(moveSuggestion, "M");
        DetectionConfig.logger.info("Benchmark: processing end");
        return moveSuggestion;
    }

    /**
     * Releases each native engine, sensor and tracker and nulls the field. doProcessing then
     * returns null until init runs again.
     */
    public void doRelease() {
        DetectionConfig.logger.info("start release:" + this.hashCode());

        if (odProcessor != null) {
            odProcessor.release();
            DetectionConfig.logger.info("SNAP od released!");
            odProcessor = null;
        }

        if (mivezaSmartCrop != null) {
            mivezaSmartCrop.release();
            DetectionConfig.logger.info("SNAP sc released!");
            mivezaSmartCrop = null;
        }

        if (stableDetector != null) {
            stableDetector.stopListening();
            stableDetector = null;
        }

        if (mosseTracker != null) {
            mosseTracker.stopTracking();
            mosseTracker = null;
        }

        if (faceTracker != null) {
            faceTracker.reset();
            faceTracker = null;
        }

        if (rs != null) {
            rs.destroy();
            rs = null;
        }

        DetectionConfig.logger.info("All released! " + this.hashCode());
    }

    @Override
    public String engine() {
        return VersionInfo.engineName();
    }

    /**
     * The autofocus and auto-exposure states are ignored; the call forwards to the overload
     * without them.
     */
    @Override
    public Bitmap getCurrentBitmap(int width, int height, int afState, int aeState, int rotationDegrees, boolean isFront, byte[] data) {
        return getCurrentBitmap(width, height, rotationDegrees, isFront, data);
    }

    /**
     * Posts the conversion to the worker and blocks until it finishes. This must not be called
     * from the worker itself, because the queued task would then run only after the wait. Without
     * a worker it returns null at once.
     */
    public Bitmap getCurrentBitmap(int width, int height, int rotationDegrees, boolean isFront, byte[] data) {
        final AtomicReference<Bitmap> holder = new AtomicReference<>();
        final boolean[] done = new boolean[1];
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                Bitmap result = mgc.doGetCurrentBitmap(width, height, rotationDegrees, isFront, data);
                holder.set(result);
                synchronized (holder) {
                    done[0] = true;
                    holder.notify();
                }
            });
        }

        // The done flag covers both a task that finishes before the caller starts waiting and
        // spurious wake-ups.
        synchronized (holder) {
            try {
                while (processingThread != null && !done[0]) {
                    holder.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return holder.get();
    }

    @Override
    public Bitmap getCurrentScaledBitmap(int width, int height, int afState, int aeState, int rotationDegrees, boolean isFront, byte[] data, int maxLength) {
        return getCurrentScaledBitmap(width, height, rotationDegrees, isFront, data, maxLength);
    }

    /**
     * Same handoff as getCurrentBitmap, for the scaled copy.
     */
    public Bitmap getCurrentScaledBitmap(int width, int height, int rotationDegrees, boolean isFront, byte[] data, int maxLength) {
        final AtomicReference<Bitmap> holder = new AtomicReference<>();
        final boolean[] done = new boolean[1];
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                Bitmap result = mgc.doGetCurrentScaledBitmap(width, height, rotationDegrees, isFront, data, maxLength);
                holder.set(result);
                synchronized (holder) {
                    done[0] = true;
                    holder.notify();
                }
            });
        }

        synchronized (holder) {
            try {
                while (processingThread != null && !done[0]) {
                    holder.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return holder.get();
    }

    /**
     * Reports the stage of the registered instance when a worker exists, otherwise this instance's
     * own value.
     */
    @Override
    public int getCurrentStatus() {
        if (processingThread != null) {
            return processingThread.getMgc().currentStatus;
        }
        return currentStatus;
    }

    /**
     * Blocks until the worker scores the bitmap. The holder starts at 0, so an exception in the
     * engine yields 0.
     */
    @Override
    public float getFullImageScore(final Bitmap bitmap) {
        final AtomicReference<Float> holder = new AtomicReference<>(0f);
        final boolean[] done = new boolean[1];
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                try {
                    Float score = processingThread.getMgc().mivezaSmartCrop.getFullImageScore(bitmap);
                    holder.set(score);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                synchronized (holder) {
                    done[0] = true;
                    holder.notify();
                }
            });
        }

        synchronized (holder) {
            try {
                while (processingThread != null && !done[0]) {
                    holder.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return holder.get();
    }

    @Override
    public long getLastProcessingTime() {
        return lastProcessingTime;
    }

    /**
     * Blocks until the worker runs the offline debug search on the registered instance. An
     * exception yields null.
     */
    @Override
    public MovementSuggestionDebug getMovementSuggestionDebug(final Bitmap bmp, final List<FaceDetected> detFaces, final boolean isFront) {
        final AtomicReference<MovementSuggestionDebug> holder = new AtomicReference<>();
        final boolean[] done = new boolean[1];
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                try {
                    MovementSuggestionDebug result = processingThread.getMgc().doGetMovementSuggestionDebug(bmp, detFaces, isFront);
                    holder.set(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                synchronized (holder) {
                    done[0] = true;
                    holder.notify();
                }
            });
        }

        synchronized (holder) {
            try {
                while (processingThread != null && !done[0]) {
                    holder.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return holder.get();
    }

    /**
     * Reads the sensor monitor on the caller's thread. It returns 10000 when the device is stable,
     * otherwise 360 minus the heading, the same convention as checkSuggestion.
     */
    @Override
    public float getScreenRotation() {
        float headingAngle = 0;
        boolean isStable = false;

        if (processingThread != null) {
            if (processingThread.getMgc() != null) {
                if (processingThread.getMgc().stableDetector != null) {
                    headingAngle = processingThread.getMgc().stableDetector.getHeading();
                    isStable = processingThread.getMgc().stableDetector.isStable();
                }
            }
        }

        if (isStable) {
            return 10000;
        } else {
            return 360 - headingAngle;
        }
    }

    @Override
    public int getShutterTimer() {
        return shutterTimer;
    }

    /**
     * Blocks while the worker scores crops for the bitmap, marking the smart-crop stage meanwhile.
     * An exception yields null.
     */
    @Override
    public List<CropWindow> getTopScoreCrops(final Bitmap bitmap, final int width, final int height) {
        final AtomicReference<List<CropWindow>> holder = new AtomicReference<>();
        final boolean[] done = new boolean[1];
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                currentStatus = STATUS.SMART_CROP;
                try {
                    List<CropWindow> topScoreCrops = processingThread.getMgc().mivezaSmartCrop.getTopScoreCrops(bitmap, width, height);
                    holder.set(topScoreCrops);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentStatus = STATUS.IDLE;
                synchronized (holder) {
                    done[0] = true;
                    holder.notify();
                }
            });
        }

        synchronized (holder) {
            try {
                while (processingThread != null && !done[0]) {
                    holder.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return holder.get();
    }

    /**
     * Starts the worker and queues model loading from fixed vendor paths. The parameter file is
     * then applied on the calling thread rather than posted. poInit returns true whenever it runs,
     * so a failed load does not show up in this result.
     */
    @Override
    public boolean init(final Context context) {
        DetectionConfig.logger.info("call init:" + this.hashCode());
        boolean initResult = poInit(context, "/vendor/saiv/best_composition_db/SmartCrop.miveza.db",
                "/vendor/saiv/best_composition_db/ObjDet.miveza.db");
        if (initResult && processingThread != null) {
            try {
                processingThread.getMgc().setConfigFromFile("/vendor/saiv/best_composition_db/miveza.param.xml");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return initResult;
    }

    public String odModelVersion() {
        return VersionInfo.objectDetectionVersion();
    }

    /**
     * Sensor listening is stopped on the worker, in order with the queued frames.
     */
    @Override
    public void onPause() {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc() != null && processingThread.getMgc().stableDetector != null) {
                    processingThread.getMgc().stableDetector.stopListening();
                }
            });
        }
    }

    @Override
    public void onResume() {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc() != null && processingThread.getMgc().stableDetector != null) {
                    processingThread.getMgc().stableDetector.startListening();
                }
            });
        }
    }

    @Override
    public MovementSuggestion processing(final byte[] data, final int width, final int height, final int afState, final int aeState, final int rotationDegrees, final boolean isFront, final ImageParam imageParam) {
        return processing(data, width, height, rotationDegrees, isFront, imageParam);
    }

    /**
     * Never waits for the frame. A new doProcessing is posted only when the worker is idle, unless
     * the latest result is a 13 that the caller has not yet seen. For example, after a new 13 the
     * first call skips posting and returns 13; the next call posts, and, if the result is still
     * that object, gets 20 from checkSuggestion.
     */
    @Override
    public MovementSuggestion processing(final byte[] data, final int width, final int height, final int rotationDegrees, final boolean isFront, final ImageParam imageParam) {
        if (processingThread != null) {
            if ((processingThread.suggestion == null || processingThread.suggestion.status != 13
                    || lastThreadSuggestion == null
                    || lastThreadSuggestion.status == processingThread.suggestion.status)
                    && !processingThread.isBusy()) {
                final MivezaMGC mgc = this;

                // The caller's array is read later on the worker, when doProcessing copies it into
                // nv21.
                processingThread.postRunnable(() -> {
                    long start = System.currentTimeMillis();
                    processingThread.suggestion = processingThread.getMgc().doProcessing(data, width, height,
                            rotationDegrees, isFront, imageParam.detFaces, imageParam.cPixelRect,
                            imageParam.afMode, imageParam.afState, imageParam.aeState,
                            imageParam.bvValue, imageParam.mode, imageParam.headPose, imageParam.faces);
                    mgc.lastProcessingTime = System.currentTimeMillis() - start;
                });
            }
            return checkSuggestion();
        }
        return new MovementSuggestion();
    }

    /**
     * Same gating as the ImageParam overload, without head pose or landmarks.
     */
    @Override
    public MovementSuggestion processing(final byte[] data, final int width, final int height, final int rotationDegrees, final boolean isFront, final Face[] detFaces, final Rect faceSize, final int afMode, final int afState, final int aeState, final int bvValue, final int mode) {
        if (processingThread != null) {
            if ((processingThread.suggestion == null || processingThread.suggestion.status != 13
                    || lastThreadSuggestion == null
                    || lastThreadSuggestion.status == processingThread.suggestion.status)
                    && !processingThread.isBusy()) {
                final MivezaMGC mgc = this;
                processingThread.postRunnable(() -> {
                    long start = System.currentTimeMillis();
                    processingThread.suggestion = processingThread.getMgc().doProcessing(data, width, height,
                            rotationDegrees, isFront, detFaces, faceSize, afMode, afState, aeState, bvValue, mode, null, null);
                    mgc.lastProcessingTime = System.currentTimeMillis() - start;
                });
            }
            return checkSuggestion();
        }
        return new MovementSuggestion();
    }

    /**
     * Only registers this instance with the worker again; the components are freed by doRelease.
     */
    @Override
    public void release() {
        DetectionConfig.logger.info("call release:" + this.hashCode());
        if (processingThread != null) {
            processingThread.updateMgc(this);
        }
    }

    /**
     * The published result is cleared at once on the caller's thread, so checkSuggestion returns a
     * fresh object until the queued doReset and a new frame have run.
     */
    @Override
    public void reset() {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.suggestion = null;
            processingThread.postRunnable(() -> processingThread.getMgc().doReset());
        }
    }

    public String scModelVersion() {
        return VersionInfo.smartCropVersion();
    }

    @Override
    public String sdkVersion() {
        final String version = "1.202_v4";
        return version;
    }

    /**
     * The window is clamped to 1..300: 0 becomes 1 and 500 becomes 300.
     */
    @Override
    public void setAFCheckFrames(final int frames) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                processingThread.getMgc().afCheckFrames = frames;
                processingThread.getMgc().afCheckFrames = Math.min(processingThread.getMgc().afCheckFrames, afCheckingArray.length);
                processingThread.getMgc().afCheckFrames = Math.max(processingThread.getMgc().afCheckFrames, 1);
            });
        }
    }

    /**
     * Reach radii in working pixels. The setters take a fraction of the 300 side, so 0.05 becomes
     * 15.
     */
    private float closeDistance = MOVING_MATCH_DISTACNE;
    private float closeOutDistance = MOVING_MATCH_DISTACNE_OUT;
    @Override
    public void setCheckMarkAwayDistance(final float distance) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                processingThread.getMgc().closeOutDistance = distance * 300f;
            });
        }
    }

    @Override
    public void setCheckMarkDistance(final float distance) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                processingThread.getMgc().closeDistance = distance * 300f;
            });
        }
    }

    /**
     * Loads and applies the asset on the calling thread, not on the worker.
     */
    @Override
    public void setConfigFromAsset(final Context context, final String filePath) {
        if (processingThread != null) {
            MgcConfigLoader.applyConfig(processingThread.getMgc(), MgcConfigLoader.loadConfigFromAssets(context, filePath));
        }
    }

    /**
     * The sign is dropped and the value clamped to 0..1, so -0.5 becomes 0.5 and 2 becomes 1.
     */
    @Override
    public void setCropSizeThresh(final float thresh) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                processingThread.getMgc().cropSizeThresh = thresh;
                processingThread.getMgc().cropSizeThresh = Math.abs(processingThread.getMgc().cropSizeThresh);
                processingThread.getMgc().cropSizeThresh = Math.min(processingThread.getMgc().cropSizeThresh, 1.0f);
                processingThread.getMgc().cropSizeThresh = Math.max(processingThread.getMgc().cropSizeThresh, 0.0f);
            });
        }
    }

    @Override
    public void setCropSizeThreshHigh(float thresh) {

    }

    /**
     * A null view is ignored. The view learns that incoming coordinates are in the 300x300 working
     * space.
     */
    @Override
    public void setDebugCanvasView(DebugCanvasViewInterface debugCanvasView) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                if (debugCanvasView != null) {
                    processingThread.getMgc().debugCanvasView = debugCanvasView;
                    debugCanvasView.updateSrcSize(300, 300);
                }
            });
        }
    }

    /**
     * The debug switch picks between logger levels 3 and 5 and takes effect immediately, without
     * the worker.
     */
    @Override
    public void setDebugMode(final boolean debugMode) {
        DetectionConfig.logger.setLevel(debugMode ? 3 : 5);
    }

    @Override
    public void setDebugTextView(final TextView textView) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setDebugView(textView));
        }
    }

    /**
     * The sign is dropped and the value clamped to 0..3.
     */
    @Override
    public void setDiverseScoreDiffThresh(final float thresh) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                processingThread.getMgc().diverseScoreDiffThresh = thresh;
                processingThread.getMgc().diverseScoreDiffThresh = Math.abs(processingThread.getMgc().diverseScoreDiffThresh);
                processingThread.getMgc().diverseScoreDiffThresh = Math.min(processingThread.getMgc().diverseScoreDiffThresh, 3.0f);
                processingThread.getMgc().diverseScoreDiffThresh = Math.max(processingThread.getMgc().diverseScoreDiffThresh, 0.0f);
            });
        }
    }

    @Override
    public void setFaceLogicMarginBottom(final float percentage) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().faceToEdgeThresBottom = percentage);
        }
    }

    @Override
    public void setFaceLogicMarginTop(final float percentage) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().faceToEdgeThresTop = percentage);
        }
    }

    /**
     * Written on this instance directly, not through the worker, so it affects the worker only
     * when this instance is the registered one.
     */
    @Override
    public void setFixedRatio(boolean fixedRatio) {
        this.usefixedRatio = fixedRatio;
    }

    /**
     * Sets the hold time that isHoldingEnough compares against.
     */
    @Override
    public void setKeepHoldingInMs(final int timeInMs) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().holdingMS = timeInMs);
        }
    }

    @Override
    public void setKeepStableTime(final int timeInMs) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setStillTimeout(timeInMs));
        }
    }

    /**
     * The history length decides whether a found target goes straight to tracking (status 4) or
     * waits (status 21).
     */
    @Override
    public void setMovingObjectDetectionFrames(final int frames) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc().mosseTracker != null) {
                    processingThread.getMgc().mosseTracker.setHistoryLength(frames);
                }
            });
        }
    }

    @Override
    public void setMovingObjectDeviationThreshold(final float threshold) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc().mosseTracker != null) {
                    processingThread.getMgc().mosseTracker.setDeviationThreshold(threshold);
                }
            });
        }
    }

    @Override
    public void setPitchThreshold(final int degrees) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setPitchThreshold(degrees));
        }
    }

    @Override
    public void setPitchThreshold(final int degrees, final int rotateDegrees, final int afState) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setPitchThreshold(degrees));
        }
    }

    @Override
    public void setRepeatabilityEnabled(final boolean enabled) {
    }

    @Override
    public void setRepeatabilityWindow(final float percentage) {
    }

    @Override
    public void setResetBVThreshold(final int thresh) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().bvThresReset = thresh);
        }
    }

    @Override
    public void setResetBVTime(final int timeInMs) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().keepBvTimeReset = timeInMs);
        }
    }

    /**
     * The sign is dropped and the value clamped to 0..100; the threshold is then multiplied by 300
     * during tracking.
     */
    @Override
    public void setResetDistanceThreshold(final float threshold) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                processingThread.getMgc().distanceThreshold = threshold;

                processingThread.getMgc().distanceThreshold = Math.abs(processingThread.getMgc().distanceThreshold);
                processingThread.getMgc().distanceThreshold = Math.min(processingThread.getMgc().distanceThreshold, RESET_DISTANCE_THRES);
                processingThread.getMgc().distanceThreshold = Math.max(processingThread.getMgc().distanceThreshold, 0);
            });
        }
    }

    /**
     * Forwards two thresholds to the image stability checker on the worker.
     */
    public void setResetImageCheckingThresholds(final float stableThreshold, final float movedThreshold) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                processingThread.getMgc().imageStableCheck.setStableThresholds(stableThreshold, movedThreshold);
            });
        }
    }

    private float distanceThreshold = RESET_DISTANCE_THRES;
    /**
     * A third of the working side: growth beyond 100 working pixels ends rotation tracking.
     */
    private float rotationResetThreshold = 1f / 3f;
    /**
     * Sensor drift threshold passed to the rotation rules; its setter clamps it to 0..1.
     */
    private float driftThresh = ROTATION_DRIFT_THRES;
    /**
     * Top-window score needed for smart crop; its setter clamps it to 0..20.
     */
    private float scThreshold = SC_THRESHOLD;
    private float scThresholdLow = SC_THRESHOLD_LOW;
    @Override
    public void setResetImageCheckingThresholds(final float stableThreshold, final float movedThreshold, final float stableThresholdRatio, final int ignoreAreaSize) {
    }

    @Override
    public void setResetKeepStableTime(final int timeInMs) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setQuietTimeout(timeInMs));
        }
    }

    @Override
    public void setResetOptStableThreshold(final float threshold) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setSlowThreshold(threshold));
        }
    }

    @Override
    public void setResetStableThreshold(final float threshold) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setMoveThreshold(threshold));
        }
    }

    /**
     * Resizes the sensor monitor's history only when the monitor exists.
     */
    @Override
    public void setRotationBufferSize(final int bufferSize) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                if (processingThread.getMgc().stableDetector != null) {
                    processingThread.getMgc().stableDetector.initHistory(bufferSize);
                }
            });
        }
    }

    /**
     * The sign is dropped and the value clamped to 0..1.
     */
    @Override
    public void setRotationThreshold(final float threshold) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                processingThread.getMgc().driftThresh = threshold;

                processingThread.getMgc().driftThresh = Math.abs(processingThread.getMgc().driftThresh);
                processingThread.getMgc().driftThresh = Math.min(processingThread.getMgc().driftThresh, 1.0f);
                processingThread.getMgc().driftThresh = Math.max(processingThread.getMgc().driftThresh, 0.0f);
            });
        }
    }

    @Override
    public void setShakeStableThreshold(final float threshold) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setStrongThreshold(threshold));
        }
    }

    /**
     * Takes effect the next time a countdown starts, since a countdown already running keeps its
     * deadline.
     */
    @Override
    public void setShutterTimer(final int timerMills) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().shutterTimer = timerMills);
        }
    }

    @Override
    public void setSimilarSceneCapacity(final int capacity) {
    }

    /**
     * Written on this instance directly and read by CropSelector.selectCrops during smart crop.
     */
    @Override
    public void setSimilarScoreLogic(boolean enable) {
        this.useSimilarScoreLogic = enable;
    }

    @Override
    public void setSimilarityFeatureSize(final int length) {
    }

    @Override
    public void setSimilarityMatches(final float matches) {
    }

    @Override
    public void setSimilarityThreshold(final int threshold) {
    }

    /**
     * Clamped to 0..20. Both bounds also discard face suggestions, and 0 also skips object
     * detection.
     */
    @Override
    public void setSmartCropThreshold(final float threshold) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> {
                processingThread.getMgc().scThreshold = threshold;
                processingThread.getMgc().scThreshold = Math.min(processingThread.getMgc().scThreshold, 20f);
                processingThread.getMgc().scThreshold = Math.max(processingThread.getMgc().scThreshold, 0f);
            });
        }
    }

    @Override
    public void setStableThreshold(final float threshold) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().stableDetector.setTiltThreshold(threshold));
        }
    }

    @Override
    public void setStartBVThreshold(final int thresh) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().bvThresStart = thresh);
        }
    }

    @Override
    public void setStartBVTime(final int holdingMs) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().keepBvTimeStart = holdingMs);
        }
    }

    /**
     * Sets the region size on the point tracker of the registered instance.
     */
    @Override
    public void setTargetRegion(final float percentage) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().mosseTracker.setRegionSize(percentage));
        }
    }

    @Override
    public void setTrackingSkipFrames(final int skipCount) {
    }

    private float zoomRatio = ZOOM_RATIO;
    /**
     * Not clamped: smart-crop zoom is capped at 1 / zoomRatio, so 0.25 allows up to 4.
     */
    @Override
    public void setZoomRatio(final float zoomRatio) {
        if (processingThread != null) {
            final MivezaMGC mgc = this;
            processingThread.postRunnable(() -> processingThread.getMgc().zoomRatio = zoomRatio);
        }
    }

    /**
     * These are static switches applied right away on the calling thread, so they affect every
     * engine instance in the process.
     */
    @Override
    public void useGPU(boolean useGPU) {
        SmartCropper.setGpuEnabled(useGPU);
        ObjectDetectionCore.setGpuEnabled(useGPU);
    }

}
