/* Stand-in for ARCore's Anchor (com.google.ar.core is not served): a fixed pose in the session's world; the world never drifts here, so it stays put. */
package com.google.ar.core;

public class Anchor {
    public enum CloudAnchorState {
        NONE, TASK_IN_PROGRESS, SUCCESS, ERROR_INTERNAL, ERROR_NOT_AUTHORIZED, ERROR_HOSTING_SERVICE_UNAVAILABLE, ERROR_CLOUD_ID_NOT_FOUND
    }

    private final Session session;
    private final Pose pose;
    private TrackingState trackingState = TrackingState.TRACKING;
    String cloudAnchorId = "";
    CloudAnchorState cloudAnchorState = CloudAnchorState.NONE;

    Anchor(Session session, Pose pose) {
        this.session = session;
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void detach() {
        trackingState = TrackingState.STOPPED;
        session.anchors.remove(this);
    }

    public String getCloudAnchorId() {
        return cloudAnchorId;
    }

    public CloudAnchorState getCloudAnchorState() {
        return cloudAnchorState;
    }
}
