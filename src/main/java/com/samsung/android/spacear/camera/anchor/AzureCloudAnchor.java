/*
 * Hosts and resolves cloud anchors by wrapping an Azure Spatial Anchors cloud session around an
 * ARCore session. initialize must run after setSession, because it binds the cloud session to
 * mSession and starts it. hostAnchor only records a request; each processFrame call then feeds the
 * frame, reports progress and, once the session's create progress reaches mHostingDataLevel,
 * starts the async create, and on a later frame reports that create's outcome. Resolving is
 * event-driven: resolveAnchor starts a watcher, and onAnchorLocated reports the result. Each
 * listener field is cleared before its final callback, so a request ends with one completion or
 * one error.
 */
package com.samsung.android.spacear.camera.anchor;

import android.util.Log;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.microsoft.azure.spatialanchors.AnchorLocateCriteria;
import com.microsoft.azure.spatialanchors.AnchorLocatedEvent;
import com.microsoft.azure.spatialanchors.CloudSpatialAnchor;
import com.microsoft.azure.spatialanchors.CloudSpatialAnchorSession;
import com.microsoft.azure.spatialanchors.CloudSpatialAnchorWatcher;
import com.microsoft.azure.spatialanchors.LocateAnchorStatus;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Azure Spatial Anchors implementation on the CloudSpatialAnchorSession binding. Hosting waits
 * until the session has seen enough of the space (its recommended-for-create progress reaches the
 * hosting data level), then creates the cloud anchor; resolving starts a watcher for the id.
 * Results are reported from processFrame and from the session's located events.
 */
public class AzureCloudAnchor implements CloudAnchor {
    private static final String TAG = "AzureCloudAnchor";
    private Session mSession;
    private CloudSpatialAnchorSession mCloudSession;
    /**
     * This is the create-progress threshold that gates hosting. The default of 1.0 waits for the
     * session's full recommendation.
     */
    private float mHostingDataLevel = 1.0f;
    /**
     * It is volatile so processFrame reads the latest value written by the session-updated
     * listener.
     */
    private volatile float mCreateProgress = 0;

    private Anchor mHostAnchor;
    private volatile AnchorHostListener mHostListener;
    private CloudSpatialAnchor mHostCloudAnchor;
    /**
     * A null value means hosting is still gathering data. A non-null value means the cloud create
     * is in flight.
     */
    private Future mHostTask;

    private CloudSpatialAnchorWatcher mWatcher;
    private volatile AnchorResolveListener mResolveListener;

    AzureCloudAnchor() {
    }

    @Override
    public void setRecommendedHostingDataLevel(float level) {
        Log.d(TAG, "set Recommended Hosting Data Level = " + level);
        mHostingDataLevel = level;
    }

    @Override
    public void setSession(Session session) {
        mSession = session;
    }

    @Override
    public void initialize() {
        mCloudSession = new CloudSpatialAnchorSession();
        mCloudSession.setSession(mSession);
        // Every session update overwrites the progress, so processFrame always compares against
        // the newest value.
        mCloudSession.addSessionUpdatedListener(event ->
                mCreateProgress = event.getStatus().getRecommendedForCreateProgress());
        mCloudSession.addAnchorLocatedListener(this::onAnchorLocated);
        mCloudSession.addErrorListener(event -> Log.e(TAG, "session error: " + event.getErrorMessage()));
        mCloudSession.start();
    }

    @Override
    public void close() {
        if (mCloudSession != null) {
            cancelHosting();
            cancelResolving();
            mCloudSession.stop();
            mCloudSession.close();
            mCloudSession = null;
        }
    }

    @Override
    public void hostAnchor(Anchor anchor, AnchorHostListener listener) {
        // A new request replaces any earlier one. Resetting the task and cloud anchor makes the
        // next frame start again at the progress phase.
        mHostAnchor = anchor;
        mHostListener = listener;
        mHostCloudAnchor = null;
        mHostTask = null;
    }

    @Override
    public void resolveAnchor(String anchorId, AnchorResolveListener listener) {
        Log.d(TAG, "[resolve] resolve cloud anchor : " + anchorId);
        // This drops any earlier resolve and stops its watcher, so only one resolve is active at a
        // time. mCloudSession must exist, so initialize has to have run first.
        cancelResolving();
        mResolveListener = listener;
        AnchorLocateCriteria criteria = new AnchorLocateCriteria();
        criteria.setIdentifiers(new String[]{anchorId});
        mWatcher = mCloudSession.createWatcher(criteria);
    }

    @Override
    public void processFrame(Frame frame) {
        // Before initialize and after close, frames are ignored.
        if (mCloudSession == null) {
            return;
        }
        mCloudSession.processFrame(frame);
        // The listener is read into a local once, so clearing the field during this call cannot
        // change which listener this frame reports to.
        AnchorHostListener listener = mHostListener;
        if (listener == null) {
            return;
        }
        if (mHostTask == null) {
            // Progress is reported against the hosting data level, so it reaches 1 when the
            // anchor is created.
            float progress = Math.min(mCreateProgress, mHostingDataLevel);
            // Worked example: with a level of 0.8 and a create progress of 0.5, the call is
            // onProgress(anchor, 50, 80). At a progress of 0.9 the min caps it, giving 80 of 80.
            listener.onProgress(mHostAnchor, Math.round(progress * 100), Math.round(mHostingDataLevel * 100));
            // Once the threshold is met, the create starts. From the next frame on, the else
            // branch polls the future.
            if (mCreateProgress >= mHostingDataLevel) {
                mHostCloudAnchor = new CloudSpatialAnchor();
                mHostCloudAnchor.setLocalAnchor(mHostAnchor);
                mHostTask = mCloudSession.createAnchorAsync(mHostCloudAnchor);
            }
        } else if (mHostTask.isDone()) {
            // The field is cleared before the callback so later frames cannot report the same
            // result again.
            mHostListener = null;
            try {
                // get on a finished future returns at once. If the create failed it throws, and
                // the error text passed on is the exception's cause.
                mHostTask.get();
                listener.onComplete(mHostAnchor, mHostCloudAnchor.getIdentifier(), null);
            } catch (ExecutionException | InterruptedException e) {
                listener.onError(mHostAnchor, String.valueOf(e.getCause()));
            }
        }
    }

    /**
     * The cloud session's anchor-located event runs this for each located identifier.
     */
    private void onAnchorLocated(AnchorLocatedEvent event) {
        AnchorResolveListener listener = mResolveListener;
        if (listener == null) {
            return;
        }
        LocateAnchorStatus status = event.getStatus();
        Log.d(TAG, "[resolve] " + event.getIdentifier() + " : " + status);
        // Located and AlreadyTracked both count as success. Any status other than these and
        // NotLocatedAnchorDoesNotExist leaves the listener waiting for a later event.
        if (status == LocateAnchorStatus.Located || status == LocateAnchorStatus.AlreadyTracked) {
            mResolveListener = null;
            listener.onComplete(event.getAnchor().getLocalAnchor(), event.getIdentifier(), null);
        } else if (status == LocateAnchorStatus.NotLocatedAnchorDoesNotExist) {
            mResolveListener = null;
            listener.onError(event.getIdentifier(), status.toString());
        }
    }

    @Override
    public void cancelHosting() {
        // This only forgets the request: a create already in flight keeps running, but its result
        // is never reported.
        mHostListener = null;
        mHostTask = null;
    }

    @Override
    public void cancelResolving() {
        mResolveListener = null;
        if (mWatcher != null) {
            mWatcher.stop();
            mWatcher = null;
        }
    }

    @Override
    public void deleteAnchor(String anchorId) {
    }
}
