/* Stand-in for ARCore's Trackable (com.google.ar.core is not served). */
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
