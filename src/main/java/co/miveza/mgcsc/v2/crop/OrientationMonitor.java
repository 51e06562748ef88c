/*
 * Tracks device tilt, a smoothed heading and the size of sudden accelerometer changes from Android
 * sensor callbacks. onSensorChanged caches the latest accelerometer, magnetic and rotation-vector
 * values. It derives pitch from the accelerometer and magnetic matrix to switch the active flag
 * with hysteresis, pushes a heading into a ring buffer on rotation-vector events, and stamps shake
 * timestamps on accelerometer events. Callers poll isActive, getSmoothedHeading and the isStable,
 * isQuiet and isRecentSpike checks, which compare those timestamps with the current time. start
 * registers the listeners and resets the timestamps, so it comes before polling; stop unregisters
 * them.
 */
package co.miveza.mgcsc.v2.crop;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrientationMonitor implements SensorEventListener {
    /**
     * Length in ms of the window after a spike during which isRecentSpike reports true.
     */
    private static final long SHAKE_CHECK_DURING = 300L;
    public static final float STABLE_THRESHOLD = 5.0f;
    public static final float STABLE_THRESHOLD_SHAKE = 2.0f;
    public static final float STABLE_THRESHOLD_RESET = 1.0f;
    public static final int ROTATION_BUFFER_SIZE = 12;
    private static final int _DATA_X = 0;
    private static final int _DATA_Y = 1;
    private static final int _DATA_Z = 2;
    private final static float VALUE_DRIFT = (float) 0.05;
    public static final float STABLE_THRESHOLD_RESET_OPT = STABLE_THRESHOLD_RESET;
    public static final int PICTH_THRES_TH2 = 48;
    public static final int PICTH_THRES_TH1 = 42;
    public static final int PICTH_THRES_DEGREE = 45;
    private static float scratchA;
    private static float scratchB;
    private static float scratchC;
    private static float scratchD;
    // Shake sensitivity parameters
    public double levelC;
    private SensorManager sensorManager;
    private Sensor accelSensor;
    private Sensor magnetSensor;
    private Sensor rotationSensor;
    private AtomicBoolean active;
    /**
     * levelA, levelB and levelC hold the last delta that exceeded the medium, weak and spike
     * thresholds respectively; they keep that value until a later delta replaces it.
     */
    public double levelA;
    public double levelB;
    /**
     * Time the current on-screen maximum was recorded; maxShake goes back to 0 once this is more
     * than 1500 ms old.
     */
    private long maxShakeTime;
    private TextView display;
    private double maxShake;
    private double pitchDegrees;
    private Context context;
    /**
     * Selects the axis remap applied before reading pitch: 0 means none, and 1 to 3 pick the three
     * remaps in onSensorChanged.
     */
    private int rotationMode;
    /**
     * Previous negated accelerometer sample, meaningful only while hasLastAcc is true.
     */
    private float lastX = 0, lastY = 0, lastZ = 0;
    private boolean hasLastAcc = false;
    private int stableWindowMs = 50;     // 50 ms window for stability
    private int quietWindowMs = 60;      // 60 ms for quiet detection
    /**
     * Thresholds are in the same units as delta, which is sensor units times 1000; the setters
     * multiply their float argument by 1000, so setStrongThreshold(5f) stores 5000.
     */
    private int strongThreshold = 5000;
    private int mediumThreshold = 1000;
    private int weakThreshold = 1000;
    private int spikeThreshold = 2000;
    // Timestamps for event timing
    private long lastStrongTime = 0;
    private long lastMediumTime = 0;
    private long lastWeakTime = 0;
    private long lastMotionTime;
    private long lastSpikeTime = 0;
    // Rotation parameters
    private float[] accelValues = new float[3];
    private float[] magnetValues = new float[3];
    private float[] rotationVector = new float[3];
    private float[] orientation = new float[3];
    /**
     * Pitch limits in degrees: pitchThreshold applies to the first reading, after which a pitch
     * below the low limit re-activates and one above the high limit deactivates.
     */
    private long pitchThreshold = 45;
    private long pitchThresholdLow = 42;
    private long pitchThresholdHigh = 48;
    private final Object headingLock = new Object();
    private final Object valueLock = new Object();
    private int headingIndex = 0;
    /**
     * Ring of recent headings in degrees, guarded by headingLock; headingIndex is the slot the
     * next heading goes into, so the slot before it (mod length) holds the newest.
     */
    private float[] headingHistory;
    private float[] weights;
    /**
     * Starts at -1, outside [0, 360), so the first rotation event always replaces it.
     */
    private float lastHeading = -1f;
    private boolean firstReading = true;

    /**
     * getDefaultSensor returns null when the device lacks a sensor, and start skips registering
     * any null sensor.
     */
    public OrientationMonitor(Context context) {
        this.context = context;
        this.rotationMode = 0;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        active = new AtomicBoolean(false);
        lastSpikeTime = 0;
        initHeadingBuffer(ROTATION_BUFFER_SIZE);
    }

    private void updateDisplay(double value) {
        // Runs through display.post and divides by 1000 to show both the current delta and the
        // running max, so a delta of 2500 shows as 2.50.
        display.setText(String.format(Locale.ENGLISH, "%.2f\nMax: %.2f", value / 1000, maxShake / 1000));
    }

    public void start() {
        // Setting all timestamps to now makes isStable and the quiet checks report false for their
        // first window. Clearing hasLastAcc makes the next accelerometer sample a fresh baseline.
        resetTimes();
        hasLastAcc = false;
        if (accelSensor != null) {
            sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        if (magnetSensor != null) {
            sensorManager.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void setStrongThreshold(float strongThreshold) {
        this.strongThreshold = (int) (strongThreshold * 1000);
    }

    public void setStableWindow(int value) {
        stableWindowMs = value;
    }

    public void setPitchThresholds(int th, int th1, int th2) {
        pitchThreshold = th;
        pitchThresholdLow = th1;
        pitchThresholdHigh = th2;
    }

    public void setDisplay(TextView text) {
        display = text;
    }

    /**
     * true sets the medium and weak times to 0, so both quiet checks pass at once; false restarts
     * only the medium quiet window from now and leaves the weak one alone.
     */
    public void resetTimers(boolean medium) {
        long now = System.currentTimeMillis();
        if (medium) {
            lastMediumTime = 0;
            lastWeakTime = 0;
        } else {
            lastMediumTime = now;
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setMediumThreshold(float mediumThreshold) {
        this.mediumThreshold = (int) (mediumThreshold * 1000);
    }

    public void setQuietWindow(int quietWindowMs) {
        this.quietWindowMs = quietWindowMs;
    }

    public long timeSinceStrongMillis() {
        return System.currentTimeMillis() - lastStrongTime;
    }

    public void setWeakThreshold(float value) {
        this.weakThreshold = (int) (value * 1000);
    }

    /**
     * Each weight is i+1 divided by the total, so for size 12 the weights run from 1/78 to 12/78
     * and sum to 1; the new history starts as zeros.
     */
    public void initHeadingBuffer(int size) {
        synchronized (headingLock) {
            headingHistory = new float[size];
            headingIndex = 0;
            weights = new float[size];
            float totalWeight = 0f;
            for (int i = 0; i < size; i++) {
                weights[i] = (float) (Math.pow(i, 1) + 1);
                totalWeight += weights[i];
            }
            for (int i = 0; i < size; i++) {
                weights[i] /= totalWeight;
            }
        }
    }

    public void resetTimes() {
        long now = System.currentTimeMillis();
        lastStrongTime = now;
        lastMediumTime = now;
        lastWeakTime = now;
        lastMotionTime = now;
    }

    public void setSpikeThreshold(float value) {
        this.spikeThreshold = (int) (value * 1000);
    }

    public void setRotationMode(int mode) {
        this.rotationMode = mode;
    }

    public void enable() {
        this.firstReading = true;
        active.set(true);
    }

    public boolean isActive() {
        return active.get();
    }

    /**
     * Returns the weighted mean of the ring, with the newest heading weighted most. If any entry
     * is above 270, entries below 90 are raised by 360 so headings on both sides of north average
     * together, and a sum above 360 is brought back into range.
     */
    public float getSmoothedHeading() {
        synchronized (headingLock) {
            float sum = 0;
            boolean shift = false;
            for (float head : headingHistory) {
                if (head > 270) {
                    shift = true;
                    break;
                }
            }
            int n = headingHistory.length;
            int total = headingHistory.length;
            for (int j = 0; j < total; j++) {
                float reading = headingHistory[j];

                if (shift && reading < 90) {
                    reading += 360;
                }

                // pos maps the newest slot (headingIndex-1) to n and the oldest (headingIndex) to
                // 1, so weights[pos-1] grows with recency; for n=12 and headingIndex=5, j=4 gives
                // pos 12 and j=5 gives pos 1.
                int pos = (j - (headingIndex - 1) + n) % n;
                if (pos == 0) pos = n;
                sum += reading * weights[pos - 1];
            }
            // A weighted sum of 365, for example from mixing 350 with a lifted 20 (380), comes
            // back as 5.
            if (sum > 360) {
                sum -= 360;
            }
            return sum;
        }
    }

    public boolean isStable() {
        // True once more than stableWindowMs have passed since the last delta above
        // strongThreshold.
        return (System.currentTimeMillis() - lastStrongTime) > stableWindowMs;
    }

    public boolean isQuietMedium() {
        return (System.currentTimeMillis() - lastMediumTime) > quietWindowMs;
    }

    public boolean isQuietWeak() {
        return (System.currentTimeMillis() - lastWeakTime) > quietWindowMs;
    }

    public boolean isRecentSpike() {
        // lastSpikeTime starts at 0 and start does not reset it, so this stays false until the
        // first spike.
        return (System.currentTimeMillis() - lastSpikeTime) < SHAKE_CHECK_DURING;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event refreshes only its own sensor's cached values, and other sensor types return
        // early. The pitch below is recomputed on every handled event from whatever accelerometer
        // and magnetic values are cached.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accelValues = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magnetValues = event.values.clone();
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                rotationVector = event.values.clone();
                break;
            default:
                return;
        }

        float[] R = new float[9];
        // getRotationMatrix returns false when its inputs are unusable, for example while the
        // accelerometer array is still all zeros.
        boolean hasRotation = SensorManager.getRotationMatrix(R, null, accelValues, magnetValues);
        float[] remapped = new float[9];
        switch (rotationMode) {
            case 0: // No remap
                remapped = R.clone();
                break;
            case 1:
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
                break;
            case 2:
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remapped);
                break;
            case 3:
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapped);
                break;
            default:
                break;
        }

        // Without a matrix the orientation array keeps its previous angles, so pitch reuses the
        // last good reading, or zero before any.
        if (hasRotation) SensorManager.getOrientation(remapped, orientation);
        float azimuth = orientation[0];
        float pitch = orientation[1];
        float roll = orientation[2];
        double threshold = Math.toRadians(pitchThreshold);
        double th1 = Math.toRadians(pitchThresholdLow);
        double th2 = Math.toRadians(pitchThresholdHigh);

        // While firstReading is true, the state set by enable holds unless pitch exceeds
        // pitchThreshold, which deactivates it and ends the first-reading phase. Afterwards the
        // gap between the low and high limits gives hysteresis: with 42 and 48, a pitch of 45
        // degrees keeps the current state.
        if (firstReading) {
            if (Math.abs(pitch) > threshold) {
                active.set(false);
                firstReading = false;
            }
        } else {
            if (!active.get() && Math.abs(pitch) < th1) {
                active.set(true);
            } else if (active.get() && Math.abs(pitch) > th2) {
                active.set(false);
            }
        }
        pitchDegrees = Math.toDegrees(pitch);

        double pitchDeg = Math.abs(pitch);
        double rollDeg = Math.abs(roll);
        long now = System.currentTimeMillis();
        lastMotionTime = now;

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotMat = rotationVector.clone();
            float[] R1 = new float[9];
            float[] R2 = new float[9];
            SensorManager.getRotationMatrixFromVector(R1, rotMat);
            SensorManager.remapCoordinateSystem(R1, SensorManager.AXIS_X, SensorManager.AXIS_Z, R2);
            float[] orientationAngles = new float[3];
            SensorManager.getOrientation(R2, orientationAngles);
            // After the Y axis is remapped to Z, the third orientation angle is turned from
            // radians into degrees and wrapped into [0, 360), so -90 becomes 270.
            float heading = orientationAngles[2] * 57.29578f;
            while (heading >= 360) {
                heading -= 360;
            }
            while (heading < 0) {
                heading += 360;
            }

            // A change under 1.5 degrees keeps the previous heading, so small jitter does not move
            // the value pushed into the ring; the ring still gets one entry per rotation event.
            if (lastHeading == -1f || Math.abs(heading - lastHeading) >= 1.5f) {
                lastHeading = heading;
            }

            synchronized (headingLock) {
                headingHistory[headingIndex++] = lastHeading;
                headingIndex %= headingHistory.length;
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Negating the axes does not change delta, which depends only on differences. The
            // first accelerometer event after start is the baseline, so its delta is 0.
            float x = -accelValues[0];
            float y = -accelValues[1];
            float z = -accelValues[2];
            if (!hasLastAcc) {
                lastX = x;
                lastY = y;
                lastZ = z;
                hasLastAcc = true;
            }
            float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
            lastX = x;
            lastY = y;
            lastZ = z;

            // Magnitude of the change times 1000: a change of (3, 4, 0) gives 5000, which is not
            // above the default strongThreshold of 5000 but exceeds the medium, weak and spike
            // defaults.
            double delta = Math.sqrt(dx * dx + dy * dy + dz * dz) * 1000;

            // Once the displayed max is more than 1500 ms old it drops to 0, so the current delta
            // becomes the new max.
            if (now - maxShakeTime > 1500) {
                maxShake = 0;
            }
            if (delta > maxShake) {
                maxShake = delta;
                maxShakeTime = now;
            }

            if (display != null) {
                // post queues the text update on the TextView's UI thread.
                display.post(() -> updateDisplay(delta));
            }
            // check shake levels
            if (delta > spikeThreshold) {
                levelC = delta;
                lastSpikeTime = now;
            }
            // Each threshold is checked on its own, so one large delta can update several
            // timestamps.
            if (delta > strongThreshold) {
                lastStrongTime = now;
            }
            if (delta > mediumThreshold) {
                levelA = delta;
                lastMediumTime = now;
            }
            if (delta > weakThreshold) {
                levelB = delta;
                lastWeakTime = now;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
