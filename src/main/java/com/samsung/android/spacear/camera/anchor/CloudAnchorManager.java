/*
 * Coordinates hosting and resolving of cloud anchors over an ARCore session. It hands the work to
 * a CloudAnchor implementation chosen by type when the object is constructed. Callers construct
 * it, call initialize() to give the session to the implementation and install the host and resolve
 * callbacks, then pass each frame to anchorProcessing. anchorProcessing turns a pending tap into a
 * local anchor and lets the implementation check its pending work while the camera is tracking.
 * hostCloudAnchor and resolveCloudAnchor start the work. The callbacks later store the resulting
 * anchor, id and pose in fields read by the getters, update progress, and pass results to the
 * optional CloudAnchorListener.
 */
package com.samsung.android.spacear.camera.anchor;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.microsoft.CloudServices;

public class CloudAnchorManager {
    private static final String TAG = "CloudAnchorManager";
    /**
     * Sentinel meaning no cloud id has been received yet; the callbacks never forward an id equal
     * to it, and release() sets both id fields back to it.
     */
    public static final String DEFAULT_ANCHOR_ID = "DEFALUT_ANCHOR_ID";
    /**
     * Values for mAnchoringType; only HORIZONTAL_SURFACE_UP changes behaviour, by making
     * anchorProcessing hit-test a pending tap on each frame.
     */
    public static final int SPACE_ANCHOR = 1;
    public static final int HORIZONTAL_SURFACE_UP = 2;

    public static final long SPATIAL_ID = -1;

    private Context mContext;
    private CloudAnchor mCloudAnchor;

    private CloudAnchorListener mCloudAnchorListener = null;

    private String mHostAnchorId = DEFAULT_ANCHOR_ID;
    private String mResolveAnchorId = DEFAULT_ANCHOR_ID;
    /**
     * Latest successfully hosted and resolved anchors; each callback detaches the previous anchor
     * before replacing it, so these fields hold at most one attached anchor of each kind.
     */
    private Anchor mHostAnchor = null;
    private Anchor mResolveAnchor = null;
    private Pose mResolveAnchorPose = null;
    /**
     * Local anchor most recently created from a tap or passed to hostCloudAnchor; hostCloudAnchor
     * sends this anchor for hosting.
     */
    private Anchor mCameraAnchor = null;
    private Camera mCamera = null;
    private Session mSession;
    /**
     * Pending tap set by setHostTapEvent; it is cleared only after the tap hits a plane, so a tap
     * that misses is tried again on later frames.
     */
    private MotionEvent mEvent = null;
    private int mAnchoringType = SPACE_ANCHOR;
    /**
     * Fraction step/progress from the latest progress callback, reset to 0 when hosting or
     * resolving starts; for example, step 3 with progress 4 gives 0.75.
     */
    private float progressValue = 0;
    private CloudAnchorType mCloudAnchorType;

    /**
     * Both are null until initialize() installs them, so a host or resolve call made earlier
     * passes null listeners; the Google implementation then drops the host request without
     * tracking it.
     */
    private CloudAnchor.AnchorHostListener hostListener;
    private CloudAnchor.AnchorResolveListener resolveListener;

    /**
     * Do necessary initialization to run the CloudAnchorHandler.
     */
    public CloudAnchorManager(Context appContext, Object session, CloudAnchorType cloudAnchorType) {
        mContext = appContext;
        mCloudAnchorType = cloudAnchorType;
        // The factory picks the implementation from the chosen type, and initialize() later
        // installs callbacks that match the same type.
        mCloudAnchor = CloudAnchorFactory.create(cloudAnchorType);
        if (session != null) {
            // session must be an ARCore Session or the cast throws; when it is null, mSession
            // stays null and initialize() passes null to the implementation.
            mSession = (Session) session;
        }

        mCloudAnchorListener = null;
    }

    /**
     * func to handle logic after processing anchors data to frame.
     *
     * @param camera ArCore camera data
     * @param frame  ArCore frame
     */
    public void anchorProcessing(Camera camera, Frame frame) {
        try {
            mCamera = camera;
            if (mAnchoringType == HORIZONTAL_SURFACE_UP) {
                // for host anchor
                handleSingleTaps(frame, camera);
            }

            // The implementation sees frames only while the camera is tracking; for the Google
            // implementation, this is where pending host and resolve anchors are checked and their
            // callbacks fired.
            if (mCamera.getTrackingState() == TrackingState.TRACKING) {
                mCloudAnchor.processFrame(frame);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get Cloud anchor implementation provider
     *
     * @return Current cloud anchor instance
     */
    public CloudAnchor getCloudAnchorImpl() {
        return mCloudAnchor;
    }

    /**
     * Get the host anchor used to place space anchor in real world
     *
     * @return
     */
    public Anchor getHostAnchor() {
        return mHostAnchor;
    }


    /**
     * Get resolved anchor used to place space anchor in real world
     *
     * @return
     */
    public Anchor getResolveAnchor() {
        return mResolveAnchor;
    }


    public Pose getResolveAnchorPose() {
        return mResolveAnchorPose;
    }

    /**
     * Return the current progress of the space anchor scanning
     *
     * @return current progress
     */
    public float getScanProgress() {
        return progressValue;
    }

    /**
     * Host the space anchor in the real world.
     *
     * @param camera             Camera to capture the environment
     * @param frame              ArCore data for the current camera position
     * @return always true
     */
    public boolean hostCloudAnchor(Camera camera, Frame frame, Anchor createAnchor) {

        // Reset before starting so getScanProgress does not show a value left over from earlier
        // work.
        progressValue = 0;

        // A caller-supplied anchor takes priority; otherwise a new anchor is created at the
        // camera's display-oriented pose, which needs a non-null session.
        if (createAnchor != null) {
            mCameraAnchor = createAnchor;
        } else {
            Pose pose = camera.getDisplayOrientedPose();
            mCameraAnchor = mSession.createAnchor(pose);
            Log.i(TAG, "DisplayOrientedPose HostAnchor work till here:" + mCameraAnchor);
        }

        // With no implementation, the local anchor is still created and stored but nothing is
        // hosted, and the method still returns true.
        if (mCloudAnchor == null) {
            return true;
        }
        // The listener receives the local anchor before hosting starts, while no cloud id exists
        // yet.
        if (mCloudAnchorListener != null) {
            // Update cloud anchor when suitable space anchor found,
            mCloudAnchorListener.setAnchor(mCameraAnchor);
        }

        // Host the cloud anchor now.
        mCloudAnchor.hostAnchor(mCameraAnchor, hostListener);
        return true;
    }

    /**
     * Initialize the CloudAnchorHandler
     */
    public void initialize() {
        Log.e(TAG, "initialize");
        // The session must reach the implementation first, because the Google implementation's
        // initialize() reads and rewrites that session's config to enable cloud anchors.
        mCloudAnchor.setSession(mSession);
        if (mCloudAnchorType == CloudAnchorType.GOOGLE) {
            initGoogleCloudAnchorListener();
        } else if (mCloudAnchorType == CloudAnchorType.AZURE) {
            // Returning here skips both the Azure callbacks and mCloudAnchor.initialize(), which
            // leaves hostListener and resolveListener null.
            if (this.mContext == null) {
                Log.e(TAG, "setSession: Null context received");
                return;
            }
            initAzureSpatialAnchorListener();
            // A failure to start the cloud services is only logged, and the implementation is
            // still initialized afterwards.
            try {
                CloudServices.initialize(this.mContext);
            } catch (Exception e) {
                Log.e(TAG, "Failed to initialize cloud services. Exception: " + e);
            }
        }
        mCloudAnchor.initialize();
    }

    /**
     * Release the CloudAnchorHandler
     */
    public void release() {
        // Clears the stored anchors, pose, listener and ids; mCameraAnchor, progressValue and the
        // installed callbacks are kept, so a later host or resolve reuses the same callbacks.
        mCloudAnchor.close();
        mHostAnchor = null;
        mResolveAnchor = null;
        mResolveAnchorPose = null;
        mCloudAnchorListener = null;
        mHostAnchorId = DEFAULT_ANCHOR_ID;
        mResolveAnchorId = DEFAULT_ANCHOR_ID;
    }

    /**
     * Start to resolve the cloud anchor
     *
     * @param anchorId        Anchor id which will be resolved
     */
    public void resolveCloudAnchor(String anchorId) {
        progressValue = 0;
        // The Google implementation returns at once when anchorId equals DEFAULT_ANCHOR_ID, so no
        // callback fires in that case.
        mCloudAnchor.resolveAnchor(anchorId, resolveListener);
    }

    /**
     * Set anchor type
     *
     * @param anchorType anchor type
     */
    public void setAnchorType(int anchorType) {
        mAnchoringType = anchorType;
    }

    /**
     * setCloudAnchorListener
     * @param listner: listner for cloud anchor
     */
    public synchronized void setCloudAnchorListener(CloudAnchorListener listner) {
        Log.i(TAG, "setCloudAnchorListener");
        // Replaces any earlier listener; passing null stops all notifications, because every
        // callback checks for null before calling it.
        mCloudAnchorListener = listner;
    }

    /**
     * setAnchor receives the local anchor when hosting starts and the resolved anchor on success.
     * setAnchorId receives a cloud id other than the sentinel, together with the implementation's
     * extra value. The two completion methods receive the final state, including failure states.
     */
    public interface CloudAnchorListener {
        void setAnchor(Anchor anchor);

        void setAnchorId(String key, Object value);

        void onHostCompleted(Anchor anchor, Anchor.CloudAnchorState cloudState);

        void onResolveCompleted(Anchor anchor, Anchor.CloudAnchorState cloudState);
    }

    /**
     * Set the event for host anchor
     *
     * @param event
     */
    public void setHostTapEvent(MotionEvent event) {
        Log.e(TAG, "setHostTapEvent : " + event);
        // Stored for the next frame processed while mAnchoringType is HORIZONTAL_SURFACE_UP; a
        // newer event replaces one that has not been used yet.
        mEvent = event;
    }

    /**
     * Hit-tests the pending tap against the frame and stops at the first hit inside a plane's
     * polygon that yields an anchor; it stores that anchor in mCameraAnchor and clears the tap.
     */
    private void handleSingleTaps(Frame frame, Camera camera) {
        Log.i(TAG, "handleSingleTaps ");
        MotionEvent tap = mEvent;
        if (tap != null) {

            // A new event is built from the stored one so that it can be recycled after the hit
            // test without affecting the stored event.
            MotionEvent obtainedTap = MotionEvent.obtain(tap.getDownTime(),
                    tap.getEventTime(), tap.getAction(), tap.getY(), tap.getX(), tap.getMetaState());

            // Without tracking, no hit test is done and mEvent stays set for a later frame.
            if (camera.getTrackingState() == TrackingState.TRACKING) {
                for (HitResult hit : frame.hitTest(obtainedTap)) {
                    Trackable trackable = hit.getTrackable();

                    // only planes are hit-tested
                    if (trackable instanceof Plane &&
                           ((Plane) trackable).isPoseInPolygon(hit.getHitPose())) {

                        mCameraAnchor = hit.createAnchor();
                        // A null anchor moves on to the next hit instead of giving up on the tap.
                        if (mCameraAnchor == null) {
                            Log.i(TAG, "HostAnchor is null");
                            continue;
                        }
                        Log.i(TAG, "HostAnchor :" + mCameraAnchor);
                        mEvent = null;
                        break;
                    }
                }
            }
            // Recycled on every path, since this event was obtained here and is not kept.
            obtainedTap.recycle();
        }
    }

    /**
     * The Azure callbacks read no cloud state from the anchor: success is always reported as
     * SUCCESS and errors as ERROR_HOSTING_SERVICE_UNAVAILABLE.
     */
    private void initAzureSpatialAnchorListener() {
        hostListener = new CloudAnchor.AnchorHostListener() {

            @Override
            public void onProgress(Anchor anchor, int step, int progress) {
                // Float division: step 3 with progress 4 gives 0.75, while progress 0 gives
                // infinity or NaN rather than an exception.
                progressValue = (float) step / progress;
            }

            @Override
            public void onComplete(Anchor anchor, String anchorId, Object value) {
                // Unlike the Google callback, an existing resolved anchor is only logged here, and
                // hosting still completes.
                if (mResolveAnchor != null) {
                    Log.d(TAG, "Resolved Anchor already exists");
                }

                Anchor.CloudAnchorState cloudState = Anchor.CloudAnchorState.SUCCESS;

                if (mCloudAnchorListener != null) {
                    mCloudAnchorListener.onHostCompleted(anchor, cloudState);
                }

                if (mHostAnchor != null) {
                    mHostAnchor.detach();
                }

                mHostAnchor = anchor;
                mHostAnchorId = anchorId;
                Log.d(TAG, "initAzureAnchorListener: " + mHostAnchorId);

                if (mCloudAnchorListener != null && !mHostAnchorId.equals(DEFAULT_ANCHOR_ID)) {
                    mCloudAnchorListener.setAnchorId(mHostAnchorId, value);
                }
            }

            @Override
            public void onError(Anchor anchor, String error) {
                Log.d(TAG, "onError: " + error);

                Anchor.CloudAnchorState cloudState =  Anchor.CloudAnchorState.ERROR_HOSTING_SERVICE_UNAVAILABLE;

                if (mCloudAnchorListener != null) {
                    mCloudAnchorListener.onHostCompleted(anchor, cloudState);
                }
            }
        };

        resolveListener = new CloudAnchor.AnchorResolveListener() {

            // Azure resolve progress is ignored, so getScanProgress stays at 0 while resolving.
            @Override
            public void onProgress(String anchorId, int step, int progress) {
            }

            @Override
            public void onComplete(Anchor anchor, String anchorId, Object value) {

                Anchor.CloudAnchorState cloudState = Anchor.CloudAnchorState.SUCCESS;

                if (mCloudAnchorListener != null) {
                    mCloudAnchorListener.onResolveCompleted(anchor, cloudState);
                }

                Log.d(TAG, "[resolve] initAzureAnchorListener:  " + anchor);
                Log.d(TAG, "[resolve] initAzureAnchorListener: " + anchorId);
                if (mResolveAnchor != null) {
                    mResolveAnchor.detach();
                }
                mResolveAnchor = anchor;
                mResolveAnchorId = anchorId;
                // Snapshot of the pose at completion; it is not refreshed when tracking later
                // moves the anchor.
                mResolveAnchorPose = mResolveAnchor.getPose();
                if (mCloudAnchorListener != null) {
                    mCloudAnchorListener.setAnchor(mResolveAnchor);
                    if (!mResolveAnchorId.equals(DEFAULT_ANCHOR_ID)) {
                        mCloudAnchorListener.setAnchorId(mResolveAnchorId, value);
                    }
                }
            }

            @Override
            public void onError(String anchorID, String error) {
                Log.d(TAG, "onError: " + error);

                Anchor.CloudAnchorState cloudState =  Anchor.CloudAnchorState.ERROR_HOSTING_SERVICE_UNAVAILABLE;

                if (mCloudAnchorListener != null) {
                    // No anchor is passed when resolving fails, so listeners must accept null.
                    mCloudAnchorListener.onResolveCompleted(null, cloudState);
                }
            }
        };
    }

    /**
     * processFrame fires the Google callbacks for any state other than NONE or TASK_IN_PROGRESS,
     * so onComplete also receives failures and tells them apart by reading the anchor's cloud
     * state.
     */
    private void initGoogleCloudAnchorListener() {
        hostListener = new CloudAnchor.AnchorHostListener() {
            @Override
            public void onProgress(Anchor anchor, int step, int progress) {
                progressValue = (float) step / progress;
            }

            @Override
            public void onComplete(Anchor anchor, String anchorId, Object value) {
                // While a resolved anchor exists, hosting results are dropped entirely: the
                // listener is not called and no state is stored.
                if (mResolveAnchor != null) {
                    Log.d(TAG, "Resolved Anchor already exists, ignore host anchor");
                    return;
                }
                Log.d(TAG, "initCloudAnchorListener: google");
                Anchor.CloudAnchorState cloudState = anchor.getCloudAnchorState();

                if (mCloudAnchorListener != null) {
                    mCloudAnchorListener.onHostCompleted(anchor, cloudState);
                }

                // Failed states have already been reported to the listener above, but they leave
                // the stored host anchor and id unchanged.
                if (cloudState != Anchor.CloudAnchorState.SUCCESS) {
                    Log.e(TAG, "Error hosting a cloud anchor, state " + cloudState);
                    return;
                }
                if (mHostAnchor != null) {
                    mHostAnchor.detach();
                }

                mHostAnchor = anchor;
                mHostAnchorId = anchor.getCloudAnchorId();
                Log.d(TAG, "initCloudAnchorListener: google id " + mHostAnchorId);

                if (mCloudAnchorListener != null && !mHostAnchorId.equals(DEFAULT_ANCHOR_ID)) {
                    mCloudAnchorListener.setAnchorId(mHostAnchorId, value);
                }
            }

            // Empty, so nothing is reported through this path.
            @Override
            public void onError(Anchor anchor, String errorMessage) {

            };
        };

        resolveListener = new CloudAnchor.AnchorResolveListener() {
            @Override
            public void onProgress(String anchorId, int step, int progress) {
                progressValue = (float) step / progress;
            }

            @Override
            public void onComplete(Anchor anchor, String anchorId, Object value) {
                // The listener gets the state before the failure check, so it also sees failures.
                Anchor.CloudAnchorState cloudState = anchor.getCloudAnchorState();
                if (mCloudAnchorListener != null) {
                    mCloudAnchorListener.onResolveCompleted(anchor, cloudState);
                }

                if (cloudState != Anchor.CloudAnchorState.SUCCESS) {
                    Log.e(TAG, "Error resolving a cloud anchor, state " + cloudState);
                    return;
                }
                if (mResolveAnchor != null) {
                    mResolveAnchor.detach();
                }
                mResolveAnchor = anchor;
                mResolveAnchorId = anchor.getCloudAnchorId();
                mResolveAnchorPose = mResolveAnchor.getPose();
                if (mCloudAnchorListener != null) {
                    mCloudAnchorListener.setAnchor(mResolveAnchor);

                    if (!mResolveAnchorId.equals(DEFAULT_ANCHOR_ID)) {
                        mCloudAnchorListener.setAnchorId(mResolveAnchorId, value);
                    }
                }
            }

            @Override
            public void onError(String anchorID, String errorMessage) {

            };
        };
    }


    /**
     * Selects both the implementation built by the factory and the set of callbacks that
     * initialize() installs.
     */
    public enum CloudAnchorType { GOOGLE, AZURE}
}
