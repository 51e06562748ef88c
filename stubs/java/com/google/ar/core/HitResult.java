/* Stand-in for ARCore's HitResult (com.google.ar.core is not served): where a ray from the view met a trackable. */
package com.google.ar.core;

public class HitResult {
    private final Session session;
    private final Trackable trackable;
    private final Pose hitPose;
    final float distance;

    HitResult(Session session, Trackable trackable, Pose hitPose, float distance) {
        this.session = session;
        this.trackable = trackable;
        this.hitPose = hitPose;
        this.distance = distance;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Pose getHitPose() {
        return hitPose;
    }

    public Anchor createAnchor() {
        return session.createAnchor(hitPose);
    }
}
