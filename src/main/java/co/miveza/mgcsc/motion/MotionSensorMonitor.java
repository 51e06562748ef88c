/*
 * Turns Android accelerometer, magnetic-field and rotation-vector events into motion and
 * orientation state that other code polls. Every handled event refreshes a stable flag from the
 * pitch of the accelerometer/magnetometer orientation. Rotation-vector events also push a damped
 * heading into a ring buffer, which getHeading averages with recency weights. Accelerometer events
 * measure the jump between consecutive readings and stamp the time whenever it exceeds the strong,
 * tilt, move or slow threshold. The timing queries compare those stamps with the current time;
 * startListening resets them and the first-reading flag before registering.
 */
package co.miveza.mgcsc.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import co.miveza.mgcsc.Logger2;

public class MotionSensorMonitor implements SensorEventListener {
  /**
   * Window in ms within which isRecentStrong still reports a strong jolt.
   */
  private static final long SHAKE_CHECK_DURING = 300;
  public static final int ROTATION_BUFFER_SIZE = 12;
  public static final int PICTH_THRES = 45;
  private static final float VALUE_DRIFT = 0.05f;
  private static final int _DATA_X = 0;
  private static final int _DATA_Y = 1;
  private static final int _DATA_Z = 2;
  public static final float STABLE_THRESHOLD_SHAKE = 2.0f;
  public static final float STABLE_THRESHOLD = 0.3f;
  public static final float STABLE_THRESHOLD_RESET = 1.0f;
  public static final float STABLE_THRESHOLD_RESET_OPT = 1.0f;
  /**
   * These public fields hold the last maxCheck value (change size ×1000) that crossed the move,
   * slow and strong thresholds respectively.
   */
  public double moderateAcceleration;
  public double slightAcceleration;
  public double strongAcceleration;

  private final Object stateLock = new Object();
  /**
   * Previous negated accelerometer reading. While hasLastAcc is false no reading is stored, so the
   * next reading becomes its own baseline.
   */
  private float lastAccX = 0, lastAccY = 0, lastAccZ = 0;
  private boolean hasLastAcc = false;
  private SensorManager sensorManager;
  private Sensor accelSensor;
  private Sensor magneticSensor;
  private Sensor rotationSensor;
  /**
   * Timeouts are in ms. Thresholds are in sensor units ×1000 to match maxCheck, so tiltThreshold
   * 300 is a change of 0.3 m/s².
   */
  private int stillTimeoutMs = 350;
  private int quietTimeoutMs = 60;
  private int tiltThreshold = 300;
  private int moveThreshold = 1000;
  private int slowThreshold = 1000;
  private long lastTiltTime = 0;
  private long lastMoveTime = 0;
  private long lastSlowTime = 0; // Last time a significant change was detected
  /**
   * Pitch limit in degrees; an absolute pitch above it clears the stable flag.
   */
  private long pitchThresholdDeg = 45;
  private long lastStrongTime;
  private int remapMode;
  private Context context;
  /**
   * Peak maxCheck shown in the debug view; it is cleared once it is more than 1500 ms old.
   */
  private double maxAcceleration;
  private long maxAccelTime;
  private TextView debugView;
  private float[] accelValues = new float[3];

  private float[] magneticValues = new float[3];
  private float[] rotationVector = new float[3];
  private float[] orientation = new float[3];

  // History cache
  private final Object historyLock = new Object();
  /**
   * Next slot to write in headingHistory; it wraps to 0 after the last slot.
   */
  private int historyIndex = 0;
  private int strongThreshold = 2000;
  private float[] headingHistory;

  public boolean isStable() {
    return stable.get();
  }

  private float[] historyWeights;

  private static float tiltBaseX;
  private static float tiltBaseY;
  private static float tiltBaseZ;
  private static float tiltBaseW;
  /**
   * Written on each handled sensor event and read by isStable from any caller.
   */
  private AtomicBoolean stable;
  private long lastUpdateTime;
  /**
   * -1 marks that no heading has been taken yet.
   */
  private float lastHeading = -1f;

  public MotionSensorMonitor(Context context) {
    this.context = context;
    remapMode = 0;
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    // getDefaultSensor returns null when the device lacks a sensor, and startListening then skips
    // that sensor.
    accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    stable = new AtomicBoolean(false);
    lastStrongTime = 0;
    initHistory(ROTATION_BUFFER_SIZE);
  }

  private void updateDebugView(double maxCheck) {
    // Both values are divided by 1000, which shows the change in m/s².
    debugView.setText(String.format(Locale.ENGLISH, "%.2f\nMax: %.2f", maxCheck / 1000, maxAcceleration / 1000));
  }

  public void startListening() {
    // Stamping every time to now makes the quiet and timeout checks count from registration
    // instead of from 0.
    resetClock();
    hasLastAcc = false;

    if (accelSensor != null) {
      // The accelerometer and rotation vector use the faster GAME rate; the magnetometer uses
      // NORMAL.
      sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
    }
    // for compass
    if (magneticSensor != null) {
      sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    if (rotationSensor != null) {
      sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
    }
  }

  public void setTiltThreshold(float tiltThreshold) {
    // Seconds-style sensor units are scaled to match maxCheck, for example 0.3 becomes 300.
    this.tiltThreshold = (int) (tiltThreshold * 1000);
  }

  public void setStillTimeout(int stillTimeout) {
    this.stillTimeoutMs = stillTimeout;
  }

  public void setDebugView(final TextView debugView) {
    this.debugView = debugView;
  }

  public void setMoveActive(boolean moveActive) {
    // true zeroes both stamps, so isMoveQuiet and isSlowQuiet report quiet at once. false stamps
    // now, so isMoveQuiet stays false for quietTimeoutMs.
    if (moveActive) {
      lastSlowTime = lastMoveTime = 0;
    } else {
      lastMoveTime = System.currentTimeMillis();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // get data for compass
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        // The values are cloned because the platform may reuse the event's array.
        accelValues = event.values.clone();
        break;

      case Sensor.TYPE_MAGNETIC_FIELD:
        magneticValues = event.values.clone();
        break;

      case Sensor.TYPE_ROTATION_VECTOR:
        rotationVector = event.values.clone();
        break;

      default:
        // Other sensor types leave all state unchanged.
        return;
    }
    float[] R = new float[9];
    float[] rHack = new float[9];
    // Combines the latest stored accelerometer and magnetic readings, whichever one this event
    // updated. When it returns false, orientation keeps its previous values, which start as all
    // zeros.
    boolean success = SensorManager.getRotationMatrix(R, null, accelValues, magneticValues);

    // remap the rotation matrix for the current device orientation
    switch (remapMode) {
      // Mode 0 uses the matrix as is; modes 1–3 swap and negate axes through
      // remapCoordinateSystem. The mode is set by setTSMode.
      case 0:
        rHack = R.clone();
        break;
      case 1:
        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rHack);
        break;
      case 2:
        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, rHack);
        break;
      case 3:
        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, rHack);
        break;
    }

    if (success) {
      SensorManager.getOrientation(rHack, orientation);
    }


    float azimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
    float pitch = orientation[1];
    float roll = orientation[2];

    // compare the tilt value
    double maxPitchRad = Math.toRadians(pitchThresholdDeg);
    // With the default 45° the limit is 0.785 rad: a pitch of 0.9 rad clears the flag, and -0.5
    // rad sets it.
    if (Math.abs(pitch) > maxPitchRad) {
      stable.set(false);
    } else {
      stable.set(true);
    }

    Logger2.verbose("ROT: %.2f, %.2f, %.2f", azimuth, pitch, roll);

    // check for a change in rotation.
    double pitchCheck = Math.abs(pitch);
    double rollCheck = Math.abs(roll);

    // end compass check

    final long currentTime = System.currentTimeMillis();
    lastUpdateTime = currentTime;
    long elapsedTime = 0;

    if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
      float[] quaternion_tmp1 = rotationVector.clone();
      float[] rMat_tmp1 = new float[9];
      float[] rMat_tmp2 = new float[9];
      // Heading takes its own path: the rotation-vector quaternion is remapped with Z in place of
      // Y, and the third orientation angle is taken as the heading.
      SensorManager.getRotationMatrixFromVector(rMat_tmp1, quaternion_tmp1);
      SensorManager.remapCoordinateSystem(rMat_tmp1, SensorManager.AXIS_X, SensorManager.AXIS_Z, rMat_tmp2);
      float[] or = new float[3];
      SensorManager.getOrientation(rMat_tmp2, or);

      // radians to degrees
      float heading = or[2] * 57.29578f;
      // Wraps the heading into [0, 360), for example -30 becomes 330.
      while (heading >= 360.0) {
        heading -= 360.0;
      }
      while (heading < 0) {
        heading += 360.0;
      }
      // Changes under 1.5° are ignored: with a last heading of 100, a new 101 keeps 100, while 102
      // replaces it.
      if (lastHeading == -1 || Math.abs(heading - lastHeading) >= 1.5f) {
        lastHeading = heading;
      }

      synchronized (historyLock) {
        // lastHeading goes into the buffer on every rotation event, even when it is unchanged.
        headingHistory[historyIndex++] = lastHeading;
        historyIndex %= headingHistory.length;
      }
    }

    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      float accX = -accelValues[0];
      float accY = -accelValues[1];
      float accZ = -accelValues[2];
      // The first reading after startListening is its own baseline, so its change is 0.
      if (!hasLastAcc) {
        lastAccX = accX;
        lastAccY = accY;
        lastAccZ = accZ;
        hasLastAcc = true;
      }
      float changeX = accX - lastAccX;
      float changeY = accY - lastAccY;
      float changeZ = accZ - lastAccZ;
      lastAccX = accX;
      lastAccY = accY;
      lastAccZ = accZ;

      Logger2.verbose("ACC: %.2f, %.2f, %.2f", changeX, changeY, changeZ);

      // Size of the change vector ×1000. For example, a change of (0.3, 0.4, 0) has length 0.5,
      // giving 500. That passes the default tiltThreshold of 300 but not the move, slow or strong
      // thresholds of 1000, 1000 and 2000.
      final double maxCheck = 1000 * Math.sqrt(changeX * changeX + changeY * changeY + changeZ * changeZ);
      elapsedTime = currentTime - maxAccelTime;
      // The peak expires 1500 ms after it was set, so the next reading becomes the new peak.
      if (elapsedTime > 1500) {
        maxAcceleration = 0;
      }
      if (maxCheck > maxAcceleration) {
        maxAcceleration = maxCheck;
        maxAccelTime = currentTime;
      }

      if (debugView != null) {
        // post runs the text update on the view's UI thread.
        debugView.post(() -> updateDebugView(maxCheck));
      }

      // Each threshold is checked on its own, so one jolt can stamp several times.
      if (maxCheck > strongThreshold) {
        strongAcceleration = maxCheck;
        lastStrongTime = currentTime;
      }

      if (maxCheck > tiltThreshold) {
        lastTiltTime = currentTime;
      }

      if (maxCheck > moveThreshold) {
        moderateAcceleration = maxCheck;
        lastMoveTime = currentTime;
      }

      if (maxCheck > slowThreshold) {
        slightAcceleration = maxCheck;
        lastSlowTime = currentTime;
      }
    }
  }

  public void setTSMode(int modeTS) {
    remapMode = modeTS;
  }

  public void resetClock() {
    lastSlowTime = lastMoveTime = lastTiltTime = lastUpdateTime = System.currentTimeMillis();
  }

  public long getTimeSinceTilt() {
    return System.currentTimeMillis() - lastTiltTime;
  }

  public boolean isTiltTimedOut() {
    final long elapsed = System.currentTimeMillis() - lastTiltTime;
    // True when no change above tiltThreshold has arrived for more than stillTimeoutMs.
    return elapsed > stillTimeoutMs;
  }

  public boolean isMoveQuiet() {
    return System.currentTimeMillis() - lastMoveTime > quietTimeoutMs;
  }

  public long getTimeSinceMove() {
    return System.currentTimeMillis() - lastMoveTime;
  }


  public void setQuietTimeout(int timeout) {
    quietTimeoutMs = timeout;
  }


  public void setMoveThreshold(float moveThreshold) {
    this.moveThreshold = (int) (moveThreshold * 1000);
  }

  public float getMoveThreshold() {
    return moveThreshold / 1000f;
  }

  public void setSlowThreshold(float slowThreshold) {
    this.slowThreshold = (int) (slowThreshold * 1000);
  }

  public float getSlowThreshold() {
    return slowThreshold / 1000f;
  }

  public void setPitchThreshold(int pitchThreshold) {
    this.pitchThresholdDeg = pitchThreshold;
  }

  public void stopListening() {
    sensorManager.unregisterListener(this);
  }

  public boolean isSlowQuiet() {
    return System.currentTimeMillis() - lastSlowTime > quietTimeoutMs;
  }

  public boolean isRecentStrong() {
    // True for 300 ms after a change above strongThreshold.
    return System.currentTimeMillis() - lastStrongTime < SHAKE_CHECK_DURING;
  }

  public void setStrongThreshold(float strongThreshold) {
    this.strongThreshold = (int) (strongThreshold * 1000);
  }

  public float getStrongThreshold() {
    return strongThreshold / 1000f;
  }

  /**
   * Replaces the ring buffer with zeros of the given length. Slots not yet written count as a
   * heading of 0 in getHeading.
   */
  public void initHistory(int historyLength) {
    synchronized (historyLock) {
      headingHistory = new float[historyLength];
      historyIndex = 0;
      historyWeights = new float[historyLength];
      float wSum = 0;
      for (int i = 0; i < historyLength; i++) {
        // Weight i+1, then normalised: length 12 gives a sum of 78, so the weights run from 1/78
        // to 12/78.
        historyWeights[i] = (float) (Math.pow(i, 1) + 1);
        wSum += historyWeights[i];
      }
      for (int i = 0; i < historyLength; i++) {
        historyWeights[i] /= wSum;
      }
    }
  }

  /**
   * Returns a weighted average of the buffered headings in degrees, with the newest entry weighted
   * most.
   */
  public float getHeading() {
    synchronized (historyLock) {
      boolean fix = false;
      float val;
      final int length = headingHistory.length;
      // Any entry above 270 means the window may span north, so entries under 90 are moved up by
      // 360. This way 350 and 10 average near 360 instead of 180.
      for (float v : headingHistory) {
        if (v > 270) {
          fix = true;
          break;
        }
      }

      float sum = 0;

      for (int i = 0, headingHistoryLength = headingHistory.length; i < headingHistoryLength; i++) {
        val = headingHistory[i];
        if (fix && val < 90) {
          val += 360;
        }
        // The newest entry (slot historyIndex-1) gets idx 0 and takes the largest weight,
        // historyWeights[length-1]. The oldest entry (slot historyIndex) gets idx 1 and takes
        // historyWeights[0].
        int idx = ((i - (historyIndex - 1)) + length) % length;

        sum += val * historyWeights[idx > 0 ? idx - 1 : length + idx - 1];
      }
      // Brings a shifted average back into range, for example 370 becomes 10.
      if (sum > 360) sum -= 360;
      return sum;
    }
  }
}
