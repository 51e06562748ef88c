package co.miveza.mgcsc.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.widget.TextView;

import co.miveza.mgcsc.base.DebugCanvasViewInterface;
import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.entities.FaceDetected;
import co.miveza.mgcsc.entities.ImageParam;
import co.miveza.mgcsc.entities.MovementSuggestion;
import co.miveza.mgcsc.entities.MovementSuggestionDebug;

import java.util.List;

/**
 * MivezaMGCInterface: MGC SDK API
 */
public interface MivezaMGCInterface {

    /**
     * Initialization, need call once before using MGC engine
     * @param context: Context
     * @return Success
     */
    boolean init(Context context);

    /**
     * Release resources
     */
    void release();

    /**
     * Get SDK version name
     */
    String sdkVersion();

    /**
     * Get engine name
     */
    String engine();

    /**
     * Set config from asset file
     * @param context context
     * @param configAssetFile asset file path
     */
    void setConfigFromAsset(Context context, String configAssetFile);

    /**
     * Set debug mode to output logs and show draw scores
     *
     * @param enable is debug mode is enable
     */
    void setDebugMode(boolean enable);

    /**
     * Set an TextView to show MGC scores (for debug test, DO NOT enable in production environment)
     *
     * @param debugTextView TextView to show debug messages
     */
    void setDebugTextView(TextView debugTextView);

    /**
     * Set an DebugCanvasView to draw MGC bounds and crops (for debug test, DO NOT enable in production environment)
     *
     * @param debugCanvasView View to show draw debugging info
     */
    void setDebugCanvasView(DebugCanvasViewInterface debugCanvasView);

    /**
     * Init reset logic
     * If image not changed in this time, it should be reset MGC logic
     *
     * @param n times
     */
    void setKeepStableTime(int n);

    /**
     * Set holding time to keep display motion.
     *
     * @param ms keeping reset time
     */
    void setKeepHoldingInMs(int ms);

    /**
     * Use GPU for MGC engine
     *
     * @param useGPU
     */
    void useGPU(boolean useGPU);

    /**
     * Set Marking Size to display "check mark". (for debug test, DO NOT enable in production environment)
     *
     * @param distance marking distance
     */
    void setCheckMarkDistance(float distance);

    /**
     * Set away distance to display "check mark". (for debug test, DO NOT enable in production environment)
     *
     * @param awayFromCenter distance away from MGC center
     */
    void setCheckMarkAwayDistance(float awayFromCenter);

    /**
     * Set scale rate - the higher scale makes easy move to stable state.
     *
     * @param scaleRate scale rate for rectangle size, relative to the resolution
     */
    void setTargetRegion(float scaleRate);

    /**
     * set scale (zoom ratio) for crop scale.
     *
     * @param scale scale for crop rectangles, relative to the resolution
     */
    void setZoomRatio(float scale);

    /**
     * Set frames for moving object detection.
     *
     * @param frames frames count to detect moving objects
     */
    void setMovingObjectDetectionFrames(int frames);

    /**
     * Set similarity threshold
     *
     * @param ratio if a frame is too different from the previous frame, MGC engine stops to get similar frames
     */
    void setSimilarityThreshold(int ratio);

    /**
     * Set similarity threshold for reset engine
     *
     * @param ratio if new frame is similar to the current one
     */
    void setResetBVThreshold(int ratio);

    /**
     * Set similarity threshold for start engine
     *
     * @param ratio if new frame is different with the current one
     */
    void setStartBVThreshold(int ratio);

    /**
     * Set times for reset engine
     *
     * @param n continuously successful times to reset the engine
     */
    void setResetBVTime(int n);

    /**
     * Set times for start engine
     *
     * @param n continuously successful times to start the engine
     */
    void setStartBVTime(int n);

    /**
     * Set min threshold to judge similarity threshold for two same images
     *
     * @param ratio if a frame is almost same as the previous one, should be less than the ratio
     */
    void setSimilarityMatches(float ratio);

    /**
     * Set scoring features size, detection might be more accurate, but slower with a bigger size.
     *
     * @param size target size for features image size
     */
    void setSimilarityFeatureSize(int size);

    /**
     * Set similar score logic
     *
     * @param capacity enable or disable similar score logic
     */
    void setSimilarScoreLogic(boolean capacity);

    /**
     * Set capacity for similar capture reference frames
     *
     * @param capacity items for similar capture
     */
    void setSimilarSceneCapacity(int capacity);

    /**
     * Set threshold for smart crop regions
     *
     * @param threshold RegionScore for image crops
     */
    void setSmartCropThreshold(float threshold);

    /**
     * Crop size (height width in percent) threshold
     *
     * @param threshold RegionScore for image crops
     */
    void setCropSizeThresh(float threshold);

    /**
     * Crop size (height width in percent) additional high thresh
     *
     * @param threshold RegionScore for image crops
     */
    void setCropSizeThreshHigh(float threshold);

    /**
     * Ratio for reference threshold, higher means more strict
     *
     * @param threshold RegionScore for image crops
     */
    void setDiverseScoreDiffThresh(float threshold);

    /**
     * Set fix ratio for crop region
     *
     * @param fixRatio fix ratio
     */
    void setFixedRatio(boolean fixRatio);

    /**
     * Max pitch threshold for device to make a detection
     *
     * @param cameraThresh camera threshold
     */
    void setPitchThreshold(int cameraThresh);

    /**
     * Max pitch/roll threshold for device to make a detection
     * And also can set the max manual adjust degree
     *
     * @param cameraThresh camera threshold
     * @param manualWarnThresh manual warn threshold
     * @param manualFailThresh manual fail threshold
     */
    void setPitchThreshold(int cameraThresh, int manualWarnThresh, int manualFailThresh);

    /**
     * Max rotation threshold for device to make a detection
     *
     * @param cameraThresh camera threshold
     */
    void setRotationThreshold(float cameraThresh);

    /**
     * Set threshold for camera movement stable
     *
     * @param threshold The smaller the less stable
     */
    void setStableThreshold(float threshold);

    /**
     * Set threshold for camera movement stable for reset distance logic.
     *
     * @param threshold The smaller the less stable
     */
    void setResetDistanceThreshold(float threshold);

    /**
     * Set threshold for camera movement stable for reset stable logic.
     *
     * @param threshold The smaller the less stable
     */
    void setResetStableThreshold(float threshold);

    /**
     * Set threshold for enter into "optimum-stable" stage.
     *
     * @param threshold The smaller the less stable
     */
    void setResetOptStableThreshold(float threshold);

    /**
     * Set threshold for engine reset from the "stable" stage to "moving" stage.
     *
     * @param threshold The smaller the more likely to reset
     */
    void setShakeStableThreshold(float threshold);

    /**
     * Frame-accurate seek threshold for auto focus. MGC engine will make a detection on every "frames"
     *
     * @param frames n frames
     */
    void setAFCheckFrames(int frames);

    /**
     * Frame-accurate seek threshold for object detection. MGC engine will make a detection on every "frames"
     *
     * @param frames n frames
     */
    void setTrackingSkipFrames(int frames);

    /**
     * Set frame buffer size for judging phone rotation
     *
     * @param maxSize the buffer size
     */
    void setRotationBufferSize(int maxSize);

    /**
     * Start user Tap shutter timer capture
     *
     * @param second the time to start capture
     */
    void setShutterTimer(int second);

    /**
     * Get current shutter timer count
     *
     * @return current count
     */
    int getShutterTimer();

    /**
     * Set bottom margin for face logic
     *
     * @param m bottom margin
     */
    void setFaceLogicMarginBottom(float m);

    /**
     * Set top margin for face logic
     *
     * @param m top margin
     */
    void setFaceLogicMarginTop(float m);

    /**
     * Set Moving threshold where higher mean less moving
     *
     * @param m moving deviation threshold
     */
    void setMovingObjectDeviationThreshold(float m);

    /**
     * Set default check detection interval for repeatability
     *
     * @param flag detection interval
     */
    void setRepeatabilityWindow(float flag);

    /**
     * Set checking default interval
     *
     * @param b enable or disable check repeatability
     */
    void setRepeatabilityEnabled(boolean b);

    /**
     * Set partial sharpness, brightness, contrast threshold for resetting engine
     *
     * @param sharpnessThresh  minimum sharpness threshold for passed image
     * @param brightnessThresh minimum brightness threshold for passed image
     * @param contrastThresh   minimum contrast threshold for passed image
     * @param thresh           threshold of image checks
     */
    void setResetImageCheckingThresholds(float sharpnessThresh, float brightnessThresh, float contrastThresh, int thresh);

    /**
     * Set time limit to reset
     *
     * @param m time limit
     */
    void setResetKeepStableTime(int m);

    /**
     * Get the top score crops
     * Note: This is a sync/blocking call, DO NOT call this in UI line
     *
     * @param bitmap source bitmap
     * @param width  crop width
     * @param height crop height
     * @return list of normalized crops
     */
    List<CropWindow> getTopScoreCrops(Bitmap bitmap, int width, int height);

    /**
     * Process a camera frame (image params from current camera, to optimize the AE/AF/AWB)
     * Note: This is a sync/blocking call, DO NOT call this in UI line
     *
     * @param nv21   source NV21 byte array
     * @param width  source width
     * @param height source height
     * @param rotation image rotation
     * @param mirrored is the image mirrored
     * @param param  image param from camera
     * @return movement suggestion
     */
    MovementSuggestion processing(byte[] nv21, int width, int height , int rotation, boolean mirrored, ImageParam param);

    /**
     * Process a camera frame (image params from current camera, to optimize the AE/AF/AWB)
     * Note: This is a sync/blocking call, DO NOT call this in UI line
     *
     * @param nv21          source NV21 byte array
     * @param width         source width
     * @param height        source height
     * @param rotation image rotation
     * @param previewWidth  width for current view
     * @param previewHeight height for current view
     * @param mirrored is the image mirrored
     * @param param         image param from camera
     * @return movement suggestion
     */
    MovementSuggestion processing(byte[] nv21, int width, int height, int rotation, int previewWidth, int previewHeight, boolean mirrored, ImageParam param);

    /**
     * Process a camera frame with face info
     * Note: This is a sync/blocking call, DO NOT call this in UI line
     *
     * @param nv21          source NV21 byte array
     * @param width         source width
     * @param height        source height
     * @param rotation      rotation for target image
     * @param mirrored      is the image mirrored
     * @param faces         face info for current image
     * @param region        max region for current image
     * @param offsetX       face x-axis offset
     * @param offsetY       face y-axis offset
     * @param previewWidth  width for current view
     * @param previewHeight height for current view
     * @param param         extra param
     * @return movement suggestion
     */
    MovementSuggestion processing(byte[] nv21, int width, int height, int rotation, boolean mirrored, Face[] faces, Rect region, int offsetX, int offsetY, int previewWidth, int previewHeight, int param);

    /**
     * Get the movement suggestion with debug info
     *
     * @param bitmap                     source bitmap
     * @param dets                       detected faces
     * @param compareFaceWithoutFeatures compare faces without features
     * @return movement suggestion with debug info
     */
    MovementSuggestionDebug getMovementSuggestionDebug(Bitmap bitmap, List<FaceDetected> dets, boolean compareFaceWithoutFeatures);

    /**
     * Get the scaled Bitmap
     * Notice: this API will need an extra scaling, very low efficiency
     *
     * @param width         NV21 width
     * @param height        NV21 height
     * @param rotation      rotation for target image
     * @param previewWidth  width for current view
     * @param previewHeight height for current view
     * @param mirrored      is the image mirrored
     * @param nv21          source NV21
     * @return Bitmap for NV21 image
     */
    Bitmap getCurrentBitmap(int width, int height,
                            int rotation, int previewWidth, int previewHeight, boolean mirrored, byte[] nv21);

    /**
     * Get the current scaled Bitmap
     * Notice: this API will need an extra scaling, very low efficiency
     *
     * @param width         NV21 width
     * @param height        NV21 height
     * @param rotation      rotation for target image
     * @param previewWidth  width for current view
     * @param previewHeight height for current view
     * @param mirrored      is the image mirrored
     * @param nv21          source NV21
     * @param maxSize       max bitmap size
     * @return Bitmap for NV21 image
     */
    Bitmap getCurrentScaledBitmap(int width, int height,
                                  int rotation, int previewWidth, int previewHeight, boolean mirrored, byte[] nv21, int maxSize);

    /**
     * Get the last processing time
     * @return processing duration in millisecond
     */
    long getLastProcessingTime();

    /**
     * Should Reset if camera position is not changed in KEEP_STABLE time
     */
    void checkStableToReset();

    /**
     * Should Reset if camera is stop moving
     */
    void checkStopMovingToReset();

    /**
     * Reset internal states
     */
    void reset();

    /**
     * Notify the UI shows MGC is paused transaction
     */
    void onPause();

    /**
     * Notify the UI shows MGC is resumed from pause transaction
     */
    void onResume();

    /**
     * Get the current status.
     *
     * @return status for MGC
     */
    int getCurrentStatus();

    /**
     * Get the current device absolute degree for landscape
     *
     * @return current degree for landscape
     */
    float getScreenRotation();

    /**
     * Get the full image score
     *
     * @param bitmap input bitmap
     * @return score for current frame full image
     */
    float getFullImageScore(Bitmap bitmap);
}
