/*
 * Turns camera frames into object outlines plus a texture image. extractContourAndTexture first
 * gates on device stability, using a rolling history of poses and timestamps kept by
 * isDeviceStable. getOuterContour then runs the native ContourExtractor on the frame within the
 * configured rectangle, falling back to a segmentation mask computed on a background thread when
 * the first pass finds nothing. The flat float array returned is decoded into point lists, longer
 * contours are smoothed and resampled with BSplineFit, and the result is stored for the getters.
 * mEngineStatus mirrors each returned status, and a success clears the pose history so stability
 * is measured afresh.
 */
package com.zentetra.vig.research.doodle.contourprocessor;

import android.content.Context;
import android.opengl.Matrix;
import android.util.Log;
import android.util.Pair;

import com.zentetra.vig.research.doodle.contourprocessor.jni.ContourExtractor;

import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3f;

public class ContourProcessor {

    private static final String TAG = ContourProcessor.class.getSimpleName();

    private Vector3f mLastPose = null;
    private float[] mDeviceLastPose = null;
    /**
     * Parallel to mDevicePoseList: entry i is the time in milliseconds at which pose i was
     * recorded, and both lists are trimmed together.
     */
    private ArrayList<Long> mTimeStamp = new ArrayList<Long>();
    /**
     * Counts frames recorded during the warm-up phase and is reset to zero after each successful
     * extraction.
     */
    private int mFrameCount = 0;

    private ArrayList<float[]> mDevicePoseList;
    private ImageBuffer mInputImage;
    private ArrayList<ArrayList<Vector3f>> mPreProcessedPoints;
    private CustomImage mSegMask;
    private SegmentationProcessor mSegmentation;
    /**
     * Null until an extraction succeeds, and cleared again at the start of every
     * extractContourAndTexture call.
     */
    private Pair<ArrayList<ArrayList<ArrayList<Vector3f>>>, ImageBuffer> mContourandTexture;
    private int mRectX ;
    private int mRectY;
    private int mRectWidth;
    private int mRectHeight;
    /**
     * A pose is a 4x4 matrix of 16 floats whose translation sits at indices 12 to 14.
     */
    private final int mPoseMatrixSize = 16;
    /**
     * Scales translation differences from metres to millimetres before they are compared with
     * mStabiltyThreshold.
     */
    private final int mMeterToMM = 1000;
    private PickingStatus mEngineStatus = PickingStatus.IDLE;
    public enum PickingStatus {
        IDLE(0),
        IN_PROCESS(1),
        NOT_STABLE(2),
        CONTOUR_FOUND(3),
        FAILED(-1);

        private final int status;

        PickingStatus(int status){
            this.status = status;
        }

    }

    ///CONSTANT variables used for threshold

    private long mFirstFrameTime = 0;
    private boolean mIsFirstFrame = true;

    /**
     * Largest allowed movement, in millimetres, between the current pose and a recent one.
     */
    private float mStabiltyThreshold = 3.0f;
    /**
     * Warm-up length in milliseconds, and also the minimum comparison window used by
     * isDeviceStable.
     */
    private int mTimeThreshold = 300;
    /**
     * Upper bound on how many poses and timestamps are kept once warm-up is over.
     */
    private int mNumFrames = 10;
    /**
     * Set by SegThread once mSegMask is written; getOuterContour reads it to decide whether it
     * still has to join the thread.
     */
    private boolean mSegStatus  = false;
    /**
     * Runs interactive segmentation on the cropped image, seeded with one point, and publishes the
     * mask through mSegMask and mSegStatus.
     */
    private class SegThread extends Thread {
        private CustomImage rgbBuffer;
        public SegThread(CustomImage rgbBuffer) {
            this.rgbBuffer=rgbBuffer;
        }

        public void run() {
            System.out.println("MyThread running");
            ArrayList<Vector2d> selectedPoints = new ArrayList<Vector2d>();
            Vector2d pt = new Vector2d();
            // The seed is the centre of the rectangle in crop coordinates; with the default 160 by
            // 160 rectangle it is (80, 80).
            pt.x = mRectWidth/2;
            pt.y = mRectHeight/2;;
            selectedPoints.add(pt);
            mSegMask = performSegmentation(this.rgbBuffer, selectedPoints);
            mSegStatus  = true;
        }
    }

    public ContourProcessor(Context context){

        final String VERSION = "1.0.23";
        Log.v(TAG, "[ContourExtraction] ARCanvas Contour Processor version is : " + VERSION);
        // Default rectangle: x 160, y 216, width 160, height 160.
        setRectValues(160, 250-34, 160, 160);
        mDevicePoseList = new ArrayList<>();
        mSegmentation = new SegmentationProcessor(context);
    }

    /**
     * Multiplies the pose by the homogeneous point (0, 0, -1, 1), giving the world position one
     * unit along the camera's negative z axis.
     */
    private Vector3f generatePoint1mFromCamera(float[] cameraPose) {
        float[] center_vec = new float[]{0f, 0f, -1.f, 1f};
        float[] world_vec = new float[4];

        Matrix.multiplyMV(world_vec, 0, cameraPose, 0, center_vec, 0);
        Vector3f world_point = new Vector3f(world_vec[0], world_vec[1], world_vec[2]);
        return world_point;
    }

    /**
     * Returns false while warming up, which lasts until mTimeThreshold ms have passed since the
     * first frame and at least two poses are stored. After that, the current pose is compared with
     * every stored pose younger than the window, and any distance above mStabiltyThreshold makes
     * the result false. The current pose is always appended, and the oldest pose is dropped once
     * more than mNumFrames are stored.
     */
    public boolean isDeviceStable(float[] cameraPose){

        Log.d(TAG, "[ContourExtraction] isMoving starting: ");

        long currTimeStamp = System.currentTimeMillis();

        if(mIsFirstFrame){
            mFirstFrameTime = currTimeStamp;
            mIsFirstFrame = false;
        }

        if(currTimeStamp - mFirstFrameTime < mTimeThreshold || mDevicePoseList.size() < 2) {
            mDevicePoseList.add(cameraPose);
            mTimeStamp.add(currTimeStamp);
            mFrameCount++;
            return false;
        }

        // Frame Rate Calculation
        long timeDiff = mTimeStamp.get(1) - mTimeStamp.get(0);
        timeDiff = Math.max(mTimeThreshold, timeDiff);

        //A device is considered stable when all recent poses are within the distance threshold
        boolean isMotionSmall = true;
        float distance;
        int count = 0;


        for (int i = 0; i < mDevicePoseList.size(); i++) {

            if(currTimeStamp - mTimeStamp.get(i) < timeDiff) {

                count++;
                distance = CalculateDistance(mDevicePoseList.get(i), cameraPose);
                Log.d(TAG, "[ContourExtraction] Distance: " + distance);

                if (distance > mStabiltyThreshold) {
                    isMotionSmall = false;
                    break;//Since one frame has no stability, the device is NOT_STABLE
                }
            }
        }

        mDevicePoseList.add(cameraPose);
        mTimeStamp.add(currTimeStamp);

        if(mDevicePoseList.size() > mNumFrames){
            mDevicePoseList.remove(0);
            mTimeStamp.remove(0);
        }

        // A count of zero means no stored pose fell inside the window, for example after a long
        // gap between calls, and that case is reported as not stable.
        return count != 0 && isMotionSmall;
    }


    /**
     * Returns the Euclidean distance between the two translations in millimetres: an x difference
     * of 0.002 m gives 2.0. Arrays shorter than 16 return infinity, which always exceeds the
     * threshold.
     */
    private float CalculateDistance(float[] pose1, float[] pose2){

        if (pose1.length >= mPoseMatrixSize  && pose2.length >= mPoseMatrixSize) {

            float dx = (pose1[12] - pose2[12]) * mMeterToMM;
            float dy = (pose1[13] - pose2[13]) * mMeterToMM;
            float dz = (pose1[14] - pose2[14]) * mMeterToMM;

            return (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2) + Math.pow(dz, 2));

        }else {

            Log.e(TAG, "Invalid pose matrix");
            return Float.POSITIVE_INFINITY;
        }
    }

    public void destroy() {
        Log.i(TAG, "[ContourExtraction] destroy called");
        if(mSegmentation != null) {
            mSegmentation.onDestroy();
        }
    }

    public PickingStatus getStatus() {
        return mEngineStatus;
    }

    /**
     * userCPs must be non-null; empty input or a missing matrix returns the input list unchanged.
     */
    public ArrayList<Vector3f> processUserContour(ArrayList<Vector3f> userCPs, float[] modelMatrix, float[] viewMatrix, float xScale, float yScale){

        if(modelMatrix == null || viewMatrix == null || userCPs.isEmpty()){

            Log.e(TAG, "Invalid input");
            return userCPs;

        }else{
            return new UserContourProcessor(userCPs, modelMatrix, viewMatrix, xScale, yScale).getProcessedPoints();
        }
    }


    /**
     * The rectangle is passed to the native engine on each extraction and also sets the
     * segmentation seed point.
     */
    public void setRectValues(int rectX, int rectY, int rectWidth, int rectHeight){

        Log.d(TAG, "setRectValues: " + rectX + " " + rectY + " " + rectWidth + " " + rectHeight);
        mRectX = rectX;
        mRectY = rectY;
        mRectWidth = rectWidth;
        mRectHeight = rectHeight;
    }

    /**
     * When isTargetSet is true, both the null checks and the stability gate are skipped and
     * extraction runs directly on the given buffer. Every outcome is also stored in mEngineStatus
     * for getStatus.
     */
    public PickingStatus extractContourAndTexture(ImageBuffer rgbBuffer, float[] devicePose, float[] cameraView, boolean isTargetSet){

        PickingStatus status;
        mContourandTexture = null;

        if(!isTargetSet) {

            if(rgbBuffer == null || devicePose == null || cameraView == null){
                Log.e(TAG, "Image Buffer is null. Exiting");
                mEngineStatus = PickingStatus.FAILED;
                status = PickingStatus.FAILED;
                return status;
            }
            Log.d(TAG, "[ContourExtraction] extractContourAndTexture: " + devicePose.length + " " +
                    "data " + Arrays.toString(devicePose));
            if (!isDeviceStable(devicePose)) {
                Log.d(TAG, "[ContourExtraction] extractContourAndTexture: Device is not stable");
                status = PickingStatus.NOT_STABLE;
                mEngineStatus = status;
                return status;
            }
        }

        mEngineStatus = PickingStatus.IN_PROCESS;
        Pair<ArrayList<ArrayList<Vector3f>>, ImageBuffer> outerContourTexture =
                getOuterContour(rgbBuffer);
        if (outerContourTexture == null) {
            Log.d(TAG, "[ContourExtraction] extractContourAndTexture: contour size is zero");
            status = PickingStatus.FAILED;
            mEngineStatus = status;
            return status;
        }

        try{
            ArrayList<ArrayList<Vector3f>> refinedContour = new ArrayList<>();
            refinedContour = refinePoints(outerContourTexture.first);

            ArrayList<ArrayList<ArrayList<Vector3f>>> contourandTexture
                    = new ArrayList<>();

            // The refined contours are wrapped in one more list, so getContour returns a list with
            // a single element.
            contourandTexture.add(refinedContour);

            mContourandTexture
                    = new Pair<ArrayList<ArrayList<ArrayList<Vector3f>>>,
                    ImageBuffer>(contourandTexture, outerContourTexture.second);

        } catch (Exception e) {
            Log.e(TAG, "Exception " + e);
            e.printStackTrace();
            status = PickingStatus.FAILED;
            mEngineStatus = status;
            return status;
        }

        status = PickingStatus.CONTOUR_FOUND;
        mEngineStatus = status;

        ///Clear Data
        mFrameCount = 0;
        mDevicePoseList.clear();
        mTimeStamp.clear();
        mIsFirstFrame = true;

        return status;
    }

    private CustomImage performSegmentation(CustomImage rgbImage, ArrayList<Vector2d> rectPts){

        return mSegmentation.processImage(rgbImage, rectPts);
    }


    public Pair<ArrayList<ArrayList<ArrayList<Vector3f>>>, ImageBuffer>
    getContourandTexture(){
        return mContourandTexture;
    }

    /**
     * Reads mContourandTexture directly, so callers should check for CONTOUR_FOUND first;
     * otherwise the pair is null.
     */
    public ArrayList<ArrayList<ArrayList<Vector3f>>> getContour(){
        return mContourandTexture.first;
    }

    public ImageBuffer getTexture(){
        return mContourandTexture.second;
    }

    /**
     * processImage returns a native engine handle, and every return path below passes it to
     * deleteEngine. Segmentation of the cropped image starts on a second thread while the
     * unsegmented first pass runs. Its mask is read only when the first pass returns null. The
     * method returns null on any failure, and otherwise returns the decoded contours with an
     * RGB888 texture.
     */
    private Pair <ArrayList<ArrayList<Vector3f>>, ImageBuffer> getOuterContour(ImageBuffer rgbBuffer){

        long engineRef = 0;
        ArrayList<ArrayList<Vector3f>> contour = null;
        ImageBuffer imageBuffer = null;

        engineRef = ContourExtractor.processImage(rgbBuffer.buffer,
                rgbBuffer.rows, rgbBuffer.cols, rgbBuffer.imgColorFormat.getVal());

        ContourExtractor.setRectValue(engineRef, mRectX, mRectY, mRectWidth, mRectHeight);

        // Segmentation runs in parallel; its mask is used only if the first pass finds no contour
        float[] unsegContour = null;
        float[] contourData = null;
        float[] inputContour = null;
        CustomImage receivedImage = ContourExtractor.getCropImage(engineRef);
        mSegStatus = false;
        SegThread thread = new SegThread(receivedImage);
        thread.start();
        unsegContour = ContourExtractor.getOuterContour(engineRef);
        if(unsegContour == null)
        {
            Log.e(TAG,"[ContourExtraction] No counter found in first pass");
            try
            {
                thread.join();
            }
            catch(Exception e)
            {
                Log.e(TAG, " Failed at segmentation Exception: " + e);
                ContourExtractor.deleteEngine(engineRef);
                return null;
            }
            // The thread has already been joined on this path, so marking it done skips the second
            // join below.
            mSegStatus  = true;
            if(mSegMask == null) {
                Log.e(TAG, "Interactive Segmentation Failed.");
                ContourExtractor.deleteEngine(engineRef);
                return null;
            }
            contourData = ContourExtractor.getOuterContourWithSegMask(engineRef,mSegMask.data,mSegMask.width,
                    mSegMask.height);
            if(contourData == null)
            {
                Log.e(TAG, "No contour detected. Exiting");
                ContourExtractor.deleteEngine(engineRef);
                return null;
            }
            inputContour = contourData;
        }
        else
        {
            inputContour = unsegContour;
        }
        // On the first-pass path the mask is unused, but the segmentation thread is still waited
        // for before decoding continues.
        if(mSegStatus == false) {
            try {
                thread.join();
            } catch (Exception e) {
                Log.e(TAG, " Failed at segmentation Exception: " + e);
                ContourExtractor.deleteEngine(engineRef);
                return null;
            }
        }
        contour = decodeContourPoints(inputContour);
        if(contour.size() == 0){
            Log.e(TAG, "No decoded contour detected. Exiting");
            ContourExtractor.deleteEngine(engineRef);
            return null;
        }

        // The clone gives a Java-owned byte array that stays valid after the engine is deleted
        // below.
        byte rgbData[] = ContourExtractor.getTextureImage(engineRef).clone();

        if(rgbData.length == 0){
            Log.e(TAG, "Texture extraction failed.");
            ContourExtractor.deleteEngine(engineRef);
            return null;
        }

        int rgbRows = ContourExtractor.getTextureRows(engineRef);
        int rgbCols = ContourExtractor.getTextureCols(engineRef);

        ContourExtractor.deleteEngine(engineRef);

        imageBuffer = new ImageBuffer(rgbData, rgbRows, rgbCols, ImageBuffer.ColorFormat.RGB888);

        return new Pair<ArrayList<ArrayList<Vector3f>>, ImageBuffer>(contour, imageBuffer);
    }


    /**
     * Reads the layout [contour count, then for each contour its point count followed by x, y
     * pairs]. For example, {2, 2, 1, 2, 3, 4, 1, 5, 6} yields [(1,2), (3,4)] and [(5,6)], with z
     * set to 0. Java evaluates the constructor arguments left to right, so x is read before y.
     */
    private ArrayList<ArrayList<Vector3f>> decodeContourPoints(float[] encodedData){

        ArrayList<ArrayList<Vector3f>> contourPts = new ArrayList<>();

        int countourReadIdx = 0;

        int totContours = (int)encodedData[countourReadIdx++];

        for (int i = 0; i < totContours; i++) {

            int numPoints = (int)encodedData[countourReadIdx++];
            ArrayList<Vector3f> currentC = new ArrayList<>();

            for (int j = 0; j < numPoints; j++) {

                Vector3f pt1 = new Vector3f(encodedData[countourReadIdx++], encodedData[countourReadIdx++] , 0.f);
                currentC.add(pt1);
            }

            contourPts.add(currentC);
        }

        return contourPts;
    }

    /**
     * Contours of four or fewer points pass through unchanged, because the degree-4 fit needs more
     * points than its degree. Longer ones are replaced by their resampled spline, and any refined
     * result of three or fewer points is dropped.
     */
    private ArrayList<ArrayList<Vector3f>> refinePoints(ArrayList<ArrayList<Vector3f>> preProcessedPoints) {

        // If there is no node point, stop further computation
        if (preProcessedPoints.isEmpty())
            return preProcessedPoints;

        ArrayList<ArrayList<Vector3f>> outputCPs = new ArrayList<>();

        for (ArrayList<Vector3f> inputPoints : preProcessedPoints) {

            // If there is only few points, doesnt make any sense to refine it
            if (inputPoints.size() <= 4){
                outputCPs.add(inputPoints);
                continue;
            }

            // Fit using B-Spline !
            BSplineFit mRefinedSpline = new BSplineFit(inputPoints);

            ArrayList<Vector3f> contour = mRefinedSpline.getRefinedPoints();

            if(contour.size() > 3) outputCPs.add(contour);
        }

        return outputCPs;
    }
}
