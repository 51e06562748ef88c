/*
 * Decides from frame-to-frame motion whether the camera has settled. Each update feeds a frame to
 * a MovementTracker that follows the frame centre in 300-unit coordinates, and the tracked point's
 * distance from centre drives a stable flag. A failed or out-of-range track ends the session, so
 * the next frame restarts it with fresh timestamps. isStableForTime adds a minimum duration on top
 * of the flag.
 */
package co.miveza.mgcsc.motion;

import android.graphics.PointF;

import co.miveza.mgcsc.DetectionConfig;
import co.miveza.mgcsc.utils.FeatureExtractor;

public class ImageStabilityTracker {
  private static final boolean DISABLE = false;

  // Filter distance
  public static final float IMAGE_STABLE_TRACKING_RANGE = 0.42f;
  public static final float IMAGE_STABLE_TRACKING_DISTANCE = 0.1f;
  public static final float IMAGE_STABLE_TRACKING_DISTANCE_RESET = 0.02f;
  public static final int IMAGE_STABLE_KEEP_STABLE_TIME = 350;
  /**
   * Thresholds in 300-unit coordinates: 0.1 gives 30, and lostDistance is 6.
   */
  public int stableDistance = (int) (300 * IMAGE_STABLE_TRACKING_DISTANCE);
  public int lostDistance = (int) (300 * 0.02);
  public float currentDistance = Integer.MAX_VALUE;
  private float range = IMAGE_STABLE_TRACKING_RANGE;
  private boolean stable;
  private long stableSince;
  private long keepStableTime = IMAGE_STABLE_KEEP_STABLE_TIME;

  private long lastUpdateTime;
  private boolean tracking = false;

  private MovementTracker source;
  private PointF center;

  public ImageStabilityTracker(MovementTracker source) {
    this.source = source;
    center = new PointF(150, 150);
    stableSince = 0;
  }

  public void setStableThresholds(float trackRange, float trackDist) {
    // Clamped so distance is at least 0 and range lies in 0..1; e.g. trackDist 0.05 gives 15.
    stableDistance = (int) (trackDist * 300);
    range = trackRange;
    stableDistance = Math.max(stableDistance, 0);
    range = Math.max(0, range = Math.min(1, range));
  }

  public void configureSource(int w, int h, int facing) {
    source.setFrameSize(w, h, facing);
    // Only this call clears stable.
    stable = false;
  }

  public void lockStableTime(boolean locked) {
    if (locked) {
      // With stableSince at the maximum int value, the elapsed check in isStableForTime fails
      // until an update restarts tracking and overwrites it; passing false does nothing.
      stableSince = 0x7fffffff;
    }
  }

  public void update(byte[] data) {
    // A restart stores the frame as reference, starts tracking at the centre and stamps both
    // timestamps, so elapsed stable time begins from zero.
    if (!tracking) {
      lastUpdateTime = stableSince = System.currentTimeMillis();
      source.setFrameData(data);
      source.startTracking(center, center);
      source.setObjectFound(true);
      tracking = true;
      return;
    }
    source.setFrame(data);

    if (source.updateMovement()) {
      currentDistance = FeatureExtractor.distance(source.getTargetPoint(false), center);
      // Before stable, reaching stableDistance sets stable and ends the track; once stable, moving
      // lostDistance or more ends the track, while smaller moves refresh lastUpdateTime.
      if (!stable) {
        if (currentDistance >= stableDistance) {
          stable = true;
          tracking = false;
          lastUpdateTime = System.currentTimeMillis();
        }
      } else {
        if (currentDistance >= lostDistance) {
          tracking = false;
        } else {
          lastUpdateTime = System.currentTimeMillis();
        }
      }
      DetectionConfig.logger.verbose("Stable tracking distance from center:" + (currentDistance / 300), new Object[0]);
    } else {
      currentDistance = Integer.MAX_VALUE;
      tracking = false;
      DetectionConfig.logger.verbose("Stable tracking lost.", new Object[0]);
    }
  }

  public boolean isStable() {
    return stable;
  }

  public boolean isStableForTime() {
    // True only while a track is running and more than 350 ms passed between its start and the
    // latest in-range update.
    return stable && tracking && lastUpdateTime - stableSince > keepStableTime;
  }

  public void stopTracking() {
    tracking = false;
  }
}
