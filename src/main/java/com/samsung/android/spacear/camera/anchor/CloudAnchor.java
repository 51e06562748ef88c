package com.samsung.android.spacear.camera.anchor;

import com.google.ar.core.Anchor;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

/**
 * A cloud anchor service: hosts a local anchor under a cloud id and resolves an id back to an
 * anchor. Requests advance in processFrame and report through the listeners.
 */
public interface CloudAnchor {
    interface AnchorHostListener {
        void onProgress(Anchor anchor, int step, int progress);

        void onComplete(Anchor anchor, String anchorId, Object value);

        void onError(Anchor anchor, String error);
    }

    interface AnchorResolveListener {
        void onProgress(String anchorId, int step, int progress);

        void onComplete(Anchor anchor, String anchorId, Object value);

        void onError(String anchorId, String error);
    }

    void setSession(Session session);

    void initialize();

    void close();

    void hostAnchor(Anchor anchor, AnchorHostListener listener);

    void resolveAnchor(String anchorId, AnchorResolveListener listener);

    void processFrame(Frame frame);

    void cancelHosting();

    void cancelResolving();

    void deleteAnchor(String anchorId);

    void setRecommendedHostingDataLevel(float level);
}
