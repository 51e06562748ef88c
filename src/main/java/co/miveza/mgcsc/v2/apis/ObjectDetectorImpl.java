/*
 * Wraps a single ObjectDetectionCore behind a static lock. init picks a model path by Android
 * version and hands it to poInit, which builds the core once. detectObject runs detection on a
 * bitmap and logs how long it took. release frees the core so a later init can build a new one.
 * Because the lock is static, initialisation, detection and release are serialized across every
 * instance, while each instance holds its own detector. Detection expects init to have succeeded
 * first.
 */
package co.miveza.mgcsc.v2.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import co.miveza.mgcsc.apis.MivezaObjectDetection2;
import co.miveza.mgcsc.entities.ObjectResult;
import co.miveza.mgcsc.v2.Config2;
import co.miveza.mgcsc.v2.VersionInfo;
import co.miveza.mgcsc.v2.crop.ObjectDetectionCore;

import java.io.File;
import java.util.List;

/**
 * Object detection API backed by ObjectDetectionCore. All access to the core is
 * serialized through a shared lock.
 */
public class ObjectDetectorImpl implements MivezaObjectDetection2 {

    /**
     * Static, so one lock is shared by all instances even though each instance has its own
     * detector.
     */
    private static final Object lock = new Object();
    private ObjectDetectionCore detector;

    /**
     * Loads the model from the vendor partition before Android 10 and from the
     * system partition otherwise. Returns false if the model file is missing.
     */
    public boolean init(Context context) {
        String path = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? "/vendor/saiv/best_composition_db/ObjDet.miveza.db"
                : "/system/saiv/best_composition_db/ObjDet.miveza.db";
        return poInit(context, path);
    }

    /**
     * Returns true at once if a core already exists, so repeated calls do nothing. The core is
     * assigned to the field only after core.init finishes without throwing, so a failed init
     * leaves detector null and a later call retries.
     */
    boolean poInit(Context context, String modelPath) {
        synchronized (lock) {
            if (detector != null) return true;
            try {
                File f = new File(modelPath);
                if (!f.exists()) return false;
                ObjectDetectionCore core = new ObjectDetectionCore();
                core.init(context, modelPath);
                detector = core;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public List<ObjectResult> detectObject(Bitmap srcBmp) {
        synchronized (lock) {
            // Timing starts inside the lock, so the logged milliseconds cover only the detection
            // call, not time spent waiting for the lock.
            long s = System.currentTimeMillis();
            List<ObjectResult> r = detector.detect(srcBmp);
            long e = System.currentTimeMillis();
            Config2.logger.log("MIVEZA_OD: detectObject: " + (e - s) + "ms", new Object[0]);
            return r;
        }
    }

    public String engine() {
        return VersionInfo.engineName();
    }

    public String sdkVersion() {
        return "2.60";
    }

    /**
     * This static setter is not taken under the lock and does not require init to have run.
     */
    public void useGPU(boolean gpuEnable) {
        ObjectDetectionCore.setGpuEnabled(gpuEnable);
    }

    /**
     * Running under the lock keeps release from overlapping a detection. A second call is harmless
     * because it sees null.
     */
    public void release() {
        synchronized (lock) {
            if (detector != null) {
                detector.release();
                detector = null;
            }
        }
    }
}
