package com.samsung.android.spacear.camera.anchor;

import android.util.Log;

import com.google.ar.core.Anchor;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ARCore-backed implementation. Each request is stored in a map keyed by the anchor the session
 * returns and completes when processFrame polls a terminal state.
 */
public class GoogleCloudAnchor implements CloudAnchor {
    private static final String TAG = "GoogleCloudAnchor";
    private final HashMap<Anchor, AnchorHostListener> mPendingHostAnchors = new HashMap<>();
    private final HashMap<Anchor, AnchorResolveListener> mPendingResolveAnchors = new HashMap<>();
    public static final String DEFAULT_ANCHOR_ID = "DEFALUT_ANCHOR_ID";
    private Session mSession;

    GoogleCloudAnchor() {

    }

    /**
     * Set hosting data level. NOT used on google anchor
     */
    @Override
    public void setRecommendedHostingDataLevel(float level) {
        Log.d(TAG, "set Recommended Hosting Data Level = " + level);
    }

    /**
     * Start to host the anchor to cloud.
     *
     * @param anchor The localized anchor that need to be hosted, Request to host a local anchor.
     *               If the hostCloudAnchor() call is successful, the new cloud anchor will be returned and the host
     *               listener can be used to indicate the state of the hosting process.
     */
    @Override
    public void hostAnchor(Anchor anchor, AnchorHostListener listener) {
        // setSession must have run first. The session call happens even when listener is null, and
        // in that case the returned anchor is not tracked.
        Anchor newAnchor = mSession.hostCloudAnchor(anchor);
        if (newAnchor == null || listener == null) {
            Log.e(TAG, "Invalid arguments to hostCloudAnchor()");
            return;
        }
        mPendingHostAnchors.put(newAnchor, listener);
    }

    @Override
    public void deleteAnchor(String anchorId) {
    }

    /**
     * Start to resolve the cloud anchor
     *
     * @param anchorId : Anchor id which will be resolved
     */
    @Override
    public void resolveAnchor(String anchorId, AnchorResolveListener listener) {
        // The sentinel id starts no resolve, and a null anchorId throws here.
        if (anchorId.equals(DEFAULT_ANCHOR_ID)) {
            return;
        }
        Log.d(TAG, "[resolve] resolve cloud anchor : " + anchorId);
        Anchor resolvedAnchor = mSession.resolveCloudAnchor(anchorId);
        mPendingResolveAnchors.put(resolvedAnchor, listener);
    }

    /**
     * Return anchor update status
     *
     * @return current progress
     */
    public float getScanProgressValue() {
        return 1.0f;
    }

    @Override
    public synchronized void setSession(Session session) {
        // The session is reassigned only when it differs from the current one, and a null argument
        // throws here.
        if (!session.equals(mSession)) {
            Log.d(TAG, "session updated");
            mSession = session;
        }
    }

    /*
        This function will process all anchor based upon thier hostanchor/resolveanchor state.
        On the State complete of anchor hosting/resolving - onComplete listener will be called.
     */
    @Override
    public void processFrame(Frame frame) {
        frame.getUpdatedAnchors();
        // An entry is completed and removed once its state is terminal, while NONE or
        // TASK_IN_PROGRESS entries wait for a later frame. Removing through the iterator keeps
        // iteration valid.
        Iterator<Map.Entry<Anchor, AnchorHostListener>> iterHost = mPendingHostAnchors.entrySet().iterator();
        while (iterHost.hasNext()) {
            Map.Entry<Anchor, AnchorHostListener> entry = iterHost.next();
            Anchor anchor = entry.getKey();
            Anchor.CloudAnchorState cloudState = anchor.getCloudAnchorState();
            Log.d(TAG, "CloudAnchorType Host : " + cloudState);

            if (isReturnableState(cloudState)) {
                Log.d(TAG, "cloudanchorID: " + anchor.getCloudAnchorId());
                // Failures are passed on too, and the listener decides by the anchor's state. No
                // extra value is supplied.
                entry.getValue().onComplete(anchor, anchor.getCloudAnchorId(), null);
                iterHost.remove();
            }
        }

        Iterator<Map.Entry<Anchor, AnchorResolveListener>> iterResolve =
                mPendingResolveAnchors.entrySet().iterator();
        while (iterResolve.hasNext()) {
            Map.Entry<Anchor, AnchorResolveListener> entry = iterResolve.next();
            Anchor anchor = entry.getKey();
            Anchor.CloudAnchorState cloudState = anchor.getCloudAnchorState();
            Log.d(TAG, "CloudAnchorType Resolve : " + cloudState);
            if (isReturnableState(anchor.getCloudAnchorState())) {
                Log.d(TAG, "[resolve] resolveAnchor: " + anchor);
                entry.getValue().onComplete(anchor, anchor.getCloudAnchorId(), null);
                iterResolve.remove();
            }
        }
    }

    /**
     * Return the status code of anchor whether hosted/resolved as per request
     */
    private static boolean isReturnableState(Anchor.CloudAnchorState cloudState) {
        // Any state except NONE or TASK_IN_PROGRESS ends the request, whether it succeeded or
        // failed.
        switch (cloudState) {
            case NONE:
            case TASK_IN_PROGRESS:
                return false;
            default:
                return true;
        }
    }

    /**
     * Cancel cloud anchor service
     */
    @Override
    public void cancelResolving() {
    }

    /**
     * Cancel cloud anchor service
     */
    @Override
    public void cancelHosting() {
    }

    @Override
    public void close() {
    }

    @Override
    public void initialize() {
        // Hosting and resolving need the cloud anchor mode, which startArProcessor configures as
        // DISABLED.
        Config config = mSession.getConfig();
        config.setCloudAnchorMode(Config.CloudAnchorMode.ENABLED);
        mSession.configure(config);
    }
}
