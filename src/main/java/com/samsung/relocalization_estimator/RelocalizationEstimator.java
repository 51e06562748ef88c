/*
 * Estimates how ARCore's world frame has shifted after relocalization by watching anchors placed
 * on high-confidence point-cloud points. On each processFrame call, every tracked anchor's current
 * translation is compared with the one stored on the previous pass. If any anchor moved and at
 * least three are tracked, both point sets go to the native calcUmeyama routine, whose seven
 * floats become the returned pose; otherwise identity is returned. New anchors are then added from
 * the frame's point cloud, evicting the oldest past the cap. isReady combines the tracking-lost
 * flag from setOnTrackingLost, a restore timeout and the anchor count.
 */
package com.samsung.relocalization_estimator;

import android.util.Log;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class RelocalizationEstimator {

    private static final String TAG = RelocalizationEstimator.class.getSimpleName();

    /**
     * Pairs an anchor with a translation-only pose; calculateRelocalization compares against it
     * and usually rewrites it, and tryAddNewAnchor sets it at creation.
     */
    private static class AnchorWithPrevPose {
        public Anchor anchor;
        public Pose prevPose;

        public AnchorWithPrevPose(Anchor anchor, Pose prevPose) {
            this.anchor = anchor;
            this.prevPose = prevPose;
        }
    }

    /**
     * With fewer tracked anchors than this, detected movement yields identity plus a warning
     * instead of a native call.
     */
    private static final int kMinAnchorsForUmeyama = 3;

    /**
     * Movement below this is ignored: an anchor moving from (0,0,0) to (0,0,0.001) gives distance
     * 0.001 > 0.0001, so it counts as moved.
     */
    private static final float kRelocalizationDiffEpsilon = 0.0001f;

    // Params
    private float mPointConfidenceThreshold = 0.4f;
    /**
     * Oldest anchors are detached first once the queue grows past this size.
     */
    private int mMaxAnchorsSize = 200;
    /**
     * Full spacing applies between newly sampled points and to new anchors once the minimum count
     * is reached; isDistantPoint uses a quarter of it (0.0625 by default).
     */
    private float mMinAnchorDistance = 0.25f;
    /**
     * Below this count, several points are sampled per frame; isReady also requires at least this
     * many anchors.
     */
    private int mMinAnchorsOnScene = 4;
    /**
     * Nanoseconds (3e9 is three seconds), because isReady compares it with System.nanoTime
     * differences.
     */
    private long mReadyAfterTrackingRestoreTimeout = 3000000000l;

    // Tool-related variables
    private final Queue<AnchorWithPrevPose> mAnchorQueue = new LinkedList<>();

    // Execution-flow variables
    private boolean mLocalizationDetected = false;
    /**
     * Zero means no restore timer is running; isReady returns false while it is nonzero.
     */
    private long mTrackingRestoreTime = 0;
    private boolean mTrackingLost = false;

    /**
     * Keeps every field default.
     */
    public RelocalizationEstimator() {}

    public RelocalizationEstimator(
            float pointConfidenceThreshold,
            int maxAnchorsSize,
            float minAnchorDistance,
            int minAnchorsOnScene,
            long readyAfterTrackingRestoreTimeoutNano) {
        // Each argument replaces its default; the timeout must be in nanoseconds.
        Log.v(TAG, "[SMapper] Relocalization Intailization");
        mPointConfidenceThreshold = pointConfidenceThreshold;
        mMaxAnchorsSize = maxAnchorsSize;
        mMinAnchorDistance = minAnchorDistance;
        mMinAnchorsOnScene = minAnchorsOnScene;
        mReadyAfterTrackingRestoreTimeout = readyAfterTrackingRestoreTimeoutNano;
    }

    /**
     * Relocalization is measured before adding anchors, so anchors created this frame never count
     * as moved.
     */
    public Pose processFrame(Session session, Frame frame) {
        Pose relocalization = calculateRelocalization();
        // Reference comparison works because calculateRelocalization returns the IDENTITY constant
        // itself when nothing applies, while a computed difference is always a new Pose object.
        mLocalizationDetected = (relocalization != Pose.IDENTITY);
        Log.v(TAG,"[SMapper] Adding anchor ");
        tryAddNewAnchor(session, frame);
        return relocalization;
    }

    private Pose calculateRelocalization() {
        Pose relocalization = Pose.IDENTITY;

        boolean anchorsHasMoved = false;
        ArrayList<Pose> prevPoses = new ArrayList<>();
        ArrayList<Pose> newPoses = new ArrayList<>();

        Iterator<AnchorWithPrevPose> iterator = mAnchorQueue.iterator();
        while (iterator.hasNext()) {
            AnchorWithPrevPose pair = iterator.next();
            // Untracked anchors are left out of both lists, keeping them index-aligned.
            if (pair.anchor.getTrackingState() != TrackingState.TRACKING) {
                continue;
            }

            prevPoses.add(pair.prevPose);
            newPoses.add(pair.anchor.getPose());

            float distance = calcDistance(pair.prevPose, pair.anchor.getPose());
            if (distance > kRelocalizationDiffEpsilon) {
                anchorsHasMoved = true;
            }
        }

        if (anchorsHasMoved) {
            // This early return skips the refresh loop below, so stored poses stay as they were
            // and the next frame compares against them again.
            if (prevPoses.size() < kMinAnchorsForUmeyama) {
                Log.w(TAG, "Cannot calculate relocalization - not enough anchors on scene");
                return relocalization;
            }

            relocalization = calculatePoseDiff(prevPoses, newPoses);
            Log.v(TAG, "Umeyama pose diff: " +
                      relocalization.tx() + ", " + relocalization.ty() + ", " + relocalization.tz() + ", " +
                      relocalization.qx() + ", " + relocalization.qy() + ", " + relocalization.qz() + ", " +
                      relocalization.qw()
            );
        }

        // Stores the current translations so the next frame only measures new movement; rotation
        // is dropped and untracked anchors are refreshed too.
        for (AnchorWithPrevPose pair : mAnchorQueue) {
            pair.prevPose = Pose.makeTranslation(pair.anchor.getPose().getTranslation());
        }
        return relocalization;
    }

    /**
     * Detaches and removes every anchor; the tracking flags and restore timer are left as they
     * are.
     */
    public void reset() {
        AnchorWithPrevPose pair = mAnchorQueue.poll();
        while (pair != null) {
            pair.anchor.detach();
            pair = mAnchorQueue.poll();
        }
    }

    /**
     * While tracking is lost, a detected relocalization clears the state at once. Otherwise, the
     * first call starts the timer and later calls return false until more than the timeout has
     * passed. Note that mLocalizationDetected changes only in processFrame.
     */
    public boolean isReady() {
        if (mTrackingLost) {
            if (mLocalizationDetected) {
                mTrackingRestoreTime = 0;
                mTrackingLost = false;
            } else {
                if (mTrackingRestoreTime == 0) {
                    mTrackingRestoreTime = System.nanoTime();
                }

                if (System.nanoTime() - mTrackingRestoreTime > mReadyAfterTrackingRestoreTimeout) {
                    mTrackingRestoreTime = 0;
                    mTrackingLost = false;
                }
            }
        }
        // Example: after the timeout clears the timer, three anchors still give false when the
        // minimum is four.
        return mTrackingRestoreTime == 0 && mAnchorQueue.size() >= mMinAnchorsOnScene;
    }

    /**
     * While this is true, tryAddNewAnchor adds nothing.
     */
    public void setOnTrackingLost(boolean trackingLost) {
        mTrackingLost = trackingLost;
    }

    /**
     * Packs translations as xyz triples, with pose i at offset 3i, so three poses fill nine floats
     * per array and source[i] matches dest[i].
     */
    private Pose calculatePoseDiff(ArrayList<Pose> prevPoses, ArrayList<Pose> newPoses) {
        int size = prevPoses.size();

        final float[] source = new float[size * 3];
        final float[] dest = new float[size * 3];
        for (int i = 0; i < size; ++i) {
            Pose prevPos = prevPoses.get(i);
            Pose newPos = newPoses.get(i);

            prevPos.getTranslation(source, i * 3);
            newPos.getTranslation(dest, i * 3);
        }

        float[] result = calcUmeyama(size, source, dest);
        // The result is laid out as translation in elements 0–2 and quaternion x, y, z, w in
        // elements 3–6, matching the Pose constructor.
        float[] translation = new float[] {result[0], result[1], result[2]};
        float[] quaternion = new float[] {result[3], result[4], result[5], result[6]};
        Pose diff = new Pose(translation, quaternion);

        return diff;
    }

    private void tryAddNewAnchor(Session session, Frame frame) {
        if (mTrackingLost) {
            return;
        }
        // Requests enough points to reach the minimum: with one anchor and a minimum of four, that
        // is 3; at or above the minimum, it is 1.
        ArrayList<Vector3> bestPoints = getBestPoints(frame,(mMinAnchorsOnScene-mAnchorQueue.size()>0)?mMinAnchorsOnScene-mAnchorQueue.size():1);
        if (bestPoints.size() == 0)
            return;
        for (int i=0;i<bestPoints.size();i++) {
            Vector3 bestPoint = bestPoints.get(i);

            Pose anchorPose = Pose.makeTranslation(bestPoint.x, bestPoint.y, bestPoint.z);
            boolean addNewAnchor = true;
            // Below the minimum, getBestPoints has already spaced the points, so only a full queue
            // needs this check.
            if (mAnchorQueue.size() >= mMinAnchorsOnScene) {
                Iterator<AnchorWithPrevPose> activeAnchorsIt = mAnchorQueue.iterator();
                while (activeAnchorsIt.hasNext()) {
                    AnchorWithPrevPose existAnchor = activeAnchorsIt.next();
                    if (calcDistance(existAnchor.anchor.getPose(), anchorPose) < mMinAnchorDistance) {
                        addNewAnchor = false;
                        break;
                    }
                }
            }
            Log.v(TAG,"[SMapper] Number of Anchors "+mAnchorQueue.size());
            if (addNewAnchor) {
                // The anchor gets identity rotation, and its stored pose equals its creation
                // translation.
                Anchor newAnchor = session.createAnchor(anchorPose);
                Pose prevPose = Pose.makeTranslation(anchorPose.getTranslation());
                mAnchorQueue.offer(new AnchorWithPrevPose(newAnchor, prevPose));

                // Anchors are added one at a time, so one eviction keeps the size at or below the
                // cap.
                if (mAnchorQueue.size() > mMaxAnchorsSize) {
                    AnchorWithPrevPose poll = mAnchorQueue.poll();
                    if (poll != null) {
                        poll.anchor.detach();
                    }
                }
            }
        }
    }

    /**
     * Returns the single highest-confidence point above the threshold, or null when the cloud is
     * empty or no point passes.
     */
    private Vector3 getBestPoint(Frame frame) {
        Vector3 bestPoint = null;
        float bestConfidence = 0;

        // The acquired cloud must be closed, which happens after the scan.
        PointCloud pointCloud = frame.acquirePointCloud();
        FloatBuffer pointCloudBuffer = pointCloud.getPoints(); // format [x, y, z, confidence]

        if (pointCloudBuffer.limit() > 0) {
            bestPoint = new Vector3(0, 0, 0);
            boolean isAnyPointPicked = false;
            // Each point occupies four floats, so the index steps by 4 and confidence sits at
            // offset 3.
            for (int i = 0; i < pointCloudBuffer.limit(); i += 4) {
                float confidence = pointCloudBuffer.get(i + 3);
                // Strict comparison keeps the first of several equal-confidence points.
                if (confidence > mPointConfidenceThreshold && confidence > bestConfidence) {
                    bestConfidence = confidence;
                    bestPoint.x = pointCloudBuffer.get(i);
                    bestPoint.y = pointCloudBuffer.get(i + 1);
                    bestPoint.z = pointCloudBuffer.get(i + 2);
                    isAnyPointPicked = true;
                }
            }

            if (isAnyPointPicked) {
                Log.v(TAG, "[SMapper] Best point found: " + bestPoint.x + "," + bestPoint.y + "," + bestPoint.z + "," + bestConfidence);
            } else {
                bestPoint = null;
            }
        }
        pointCloud.close();
        return bestPoint;
    }

    /**
     * Scans the same way as getBestPoint but returns a list, which may be empty, instead of null.
     */
    private ArrayList<Vector3> getBestPoints(Frame frame,int points_threshold) {
        ArrayList<Vector3> bestPoints = new ArrayList<>();

        float bestConfidence = 0;
        int counter=0;
        PointCloud pointCloud = frame.acquirePointCloud();
        FloatBuffer pointCloudBuffer = pointCloud.getPoints(); // format [x, y, z, confidence]
        Log.v(TAG,"[Smapper] number of points "+pointCloudBuffer.limit());
        if (pointCloudBuffer.limit() > 0) {
            Vector3 bestPoint = new Vector3(0, 0, 0);
            boolean isAnyPointPicked = false;
            for (int i = 0; i < pointCloudBuffer.limit(); i += 4) {
                float confidence = pointCloudBuffer.get(i + 3);
                if (confidence > mPointConfidenceThreshold && confidence > bestConfidence) {
                    bestConfidence = confidence;
                    bestPoint.x = pointCloudBuffer.get(i);
                    bestPoint.y = pointCloudBuffer.get(i + 1);
                    bestPoint.z = pointCloudBuffer.get(i + 2);
                    isAnyPointPicked = true;
                }
            }

            if (isAnyPointPicked) {
                Log.v(TAG, "[SMapper] Best point found: " + bestPoint.x + "," + bestPoint.y + "," + bestPoint.z + "," + bestConfidence);
                // Below the minimum, the best point is kept only if it clears isDistantPoint, then
                // the list is topped up. At or above the minimum, the best point is returned
                // unfiltered, and tryAddNewAnchor applies the spacing check.
                if(mAnchorQueue.size()<mMinAnchorsOnScene)
                {
                    if(isDistantPoint(bestPoint)){
                        bestPoints.add(bestPoint);
                    }

                    // Reads the buffer before pointCloud.close below, so the order matters.
                    addAnchorPoints(pointCloudBuffer,points_threshold,bestPoints);
                    Log.v(TAG,"[SMapper] number points added "+bestPoints.size());
                    for(;counter<bestPoints.size();counter++)
                    {
                        Log.v(TAG,"[SMapper] point "+bestPoints.get(counter).x+" "+bestPoints.get(counter).y+" "+bestPoints.get(counter).z);
                    }
                }
                else
                {
                    bestPoints.add(bestPoint);
                }

            }
        }
        pointCloud.close();
        return bestPoints;
    }

    /**
     * Returns true when the point is at least a quarter of mMinAnchorDistance from every queued
     * anchor, whatever its tracking state; an empty queue gives true.
     */
    private boolean isDistantPoint(Vector3 pt)
    {
        Pose anchorPose = Pose.makeTranslation(pt.x, pt.y, pt.z);
        boolean cond = true;
        Iterator<AnchorWithPrevPose> activeAnchorsIt = mAnchorQueue.iterator();
        while (activeAnchorsIt.hasNext())
        {
            AnchorWithPrevPose existAnchor = activeAnchorsIt.next();
            float dist=calcDistance(existAnchor.anchor.getPose(), anchorPose);
            Log.v(TAG,"[SMapper] dist "+dist+" "+mAnchorQueue.size());
            if(dist < mMinAnchorDistance/4)
            {
                cond=false;
                break;
            }
        }
        return cond;
    }

    /**
     * Greedy scan in buffer order: a confident point is taken when it is at least
     * mMinAnchorDistance from every chosen point and passes isDistantPoint, until the list reaches
     * threshold. The best point, if already in the list, is rejected again at distance 0.
     */
    private void addAnchorPoints(FloatBuffer pointCloudBuffer,int threshold,ArrayList<Vector3> bestPoints)
    {
        int limit_threshold=threshold;
        if(bestPoints.size()>=limit_threshold)
        {
            return;
        }
        for (int i = 0; i < pointCloudBuffer.limit(); i += 4) {
            float confidence = pointCloudBuffer.get(i + 3);
            Vector3 bestpoint=new Vector3(0, 0, 0);
            //Check for confidence condition
            if (confidence > mPointConfidenceThreshold) {
                bestpoint.x = pointCloudBuffer.get(i);
                bestpoint.y = pointCloudBuffer.get(i + 1);
                bestpoint.z = pointCloudBuffer.get(i + 2);
                boolean cond=true;
                //Check for threshold distance from point already sampled
                for(int j=0;j<bestPoints.size();j++)
                {

                    float dist=calcEucDistance(bestPoints.get(j),bestpoint);

                    if(dist<mMinAnchorDistance)
                    {
                        cond=false;
                        break;
                    }
                }
                if(cond)
                {
                    if(isDistantPoint(bestpoint)) {
                        Log.v(TAG, "[SMapper] Adding new point " + bestpoint.x + " " + bestpoint.y + " " + bestpoint.z + " " + confidence);
                        bestPoints.add(bestpoint);
                    }
                }

                // The stop check sits inside the confidence branch, so only points that pass the
                // confidence threshold trigger it.
                if(bestPoints.size()>=limit_threshold)
                {
                    Log.v(TAG,"[SMapper] Exiting loop ");
                    break;
                }
            }
        }

    }

    private float calcEucDistance(Vector3 pt1,Vector3 pt2)
    {
        return (float)Math.sqrt(Math.pow((pt1.x-pt2.x),2)+Math.pow((pt1.y-pt2.y),2)+Math.pow((pt1.z-pt2.z),2));
    }

    /**
     * Uses translation only; rotation has no effect on the distance.
     */
    private float calcDistance(Pose pose1, Pose pose2) {
        return (float) Math.sqrt(
                Math.pow(pose1.tx() - pose2.tx(), 2) +
                Math.pow(pose1.ty() - pose2.ty(), 2) +
                Math.pow(pose1.tz() - pose2.tz(), 2));
    }

    private static class Vector3 {
        public float x, y, z;

        public Vector3(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    static {
        // On failure the class still loads, but any call to calcUmeyama then throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("relocalization_estimator_jni");
        } catch (UnsatisfiedLinkError e) {
            // This could happen if the C++ code was not included in the App.
            e.printStackTrace();
        }
    }

    /**
     * Takes count points as 3*count xyz floats in each array; callers read seven floats from the
     * result.
     */
    private static native float[] calcUmeyama(int count, float[] src, float[] dst);
}
