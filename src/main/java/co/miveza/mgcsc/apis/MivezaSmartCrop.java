/*
 * Scores crop windows of a bitmap with a SmartCropper loaded from a database file on the device,
 * then refines them in Java. init loads the engine once, and the crop and score methods expect it
 * to be loaded; they hand it a 300x300 RGB copy of the input. getTopScoreCrops then filters the
 * windows, gives each one a line angle taken from the best window, and trims each to the requested
 * aspect ratio. A static lock keeps loading, release and engine calls from overlapping across all
 * instances.
 */
package co.miveza.mgcsc.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import co.miveza.mgcsc.DetectionConfig;
import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.entities.PixelBuffer;
import co.miveza.mgcsc.motion.CropSelector;
import co.miveza.mgcsc.utils.BitmapUtils;
import co.miveza.mgcsc.utils.FeatureExtractor;
import co.miveza.mgcsc.v2.VersionInfo;
import co.miveza.mgcsc.v2.crop.SmartCropper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MivezaSmartCrop implements MivezaSmartCropInterface {

    /**
     * Null until poInit succeeds and again after release; it is assigned only after
     * SmartCropper.init returns without throwing.
     */
    private SmartCropper cropEngine = null;

    /**
     * Static, so every instance of this class shares one lock.
     */
    private static final Object lock = new Object();

    public SmartCropper getCropEngine() {
        return cropEngine;
    }

    public MivezaSmartCrop() {
    }

    @Override
    public boolean init(Context ctx) {
        String dbFileName = "/vendor/saiv/best_composition_db/SmartCrop.miveza.db";
        return poInit(ctx, dbFileName);
    }

    @Override
    public boolean init(Context ctx, boolean useHighRes) {
        String dbFileName = "/vendor/saiv/best_composition_db/SmartCrop.miveza.db";
        return poInit(ctx, dbFileName);
    }

    /**
     * Returns true at once if an engine is already loaded, and false if the database file is
     * missing or engine setup throws. The engine is built in a local, so a failed init leaves
     * cropEngine null and a later call can try again.
     */
    boolean poInit(Context ctx, String dbFileName) {
        synchronized (lock) {
            if (cropEngine != null) {
                return true;
            }

            try {
                File dbFile = new File(dbFileName);
                if (!dbFile.exists()) {
                    return false;
                }
                SmartCropper engine = new SmartCropper();
                engine.init(ctx, dbFileName);
                cropEngine = engine;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            // A second release does nothing, and init can load a fresh engine afterwards.
            if (cropEngine != null) {
                cropEngine.release();
                cropEngine = null;
            }
        }
    }

    @Override
    public String sdkVersion() {
        return "2.60";
    }

    @Override
    public String engine() {
        return VersionInfo.engineName();
    }

    @Override
    public void useGPU(boolean useGPU) {
        SmartCropper.setGpuEnabled(useGPU);
    }

    @Override
    public List<CropWindow> getTopScoreCrops(Bitmap bitmap, int width, int height) {
        // The caller's bitmap is never recycled here, only a scaled copy made by this method; the
        // original dimensions are still passed to cropImage and CropSelector.
        Bitmap bmp = bitmap;
        synchronized (lock) {
            long perfCheck = System.currentTimeMillis();
            PixelBuffer pixelBuffer;
            boolean bitmapCreated = false;

            // the engine works on a 300x300 image
            if (bitmap.getWidth() != 300 || bitmap.getHeight() != 300) {
                bmp = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
                bitmapCreated = true;
            }
            pixelBuffer = FeatureExtractor.fromBitmap(bmp);

            pixelBuffer.toRgbBytes();
            if (bitmapCreated) bmp.recycle();

            List<CropWindow> out = cropEngine.cropImage(pixelBuffer.rgbBytes, pixelBuffer.width, pixelBuffer.height, bitmap.getWidth(), bitmap.getHeight(), width, height);
            long perfCheckDone = System.currentTimeMillis();

            DetectionConfig.logger.log("MIVEZA_SC: SC process: " + (perfCheckDone - perfCheck) + "ms", new Object[0]);
            // Filters the engine's windows against the target size and the full-size bitmap; an
            // empty result skips the angle step, and an empty list is returned.
            out = CropSelector.selectCropsForBitmap(out, width, height, bitmap, 5);
            double lineAngle = 0;
            // Only the first window feeds the angle: it is cropped and scaled to fit 300x300, and
            // its line features give an angle in degrees, which is converted to radians and stored
            // on every window.
            if (!out.isEmpty()) {
                Bitmap cropped = BitmapUtils.cropBitmap(bitmap, out.get(0));
                Bitmap resized = BitmapUtils.scaleToFit(cropped, 300, 300);
                pixelBuffer = FeatureExtractor.fromBitmap(resized);
                resized.recycle();

                lineAngle = FeatureExtractor.lineAngle(FeatureExtractor.extractFeatures(pixelBuffer).lines);
                lineAngle = lineAngle * Math.PI / 180d;
                cropped.recycle();
                resized.recycle();
            }

            for (CropWindow crop : out) {
                crop.angle = lineAngle;

                // With a target size given, each window shrinks evenly on both sides to match that
                // aspect ratio; a 200x100 window with a 1:1 target has ar0 2 and ar1 1, so wNew is
                // 100, diff is 50, and left and right each move in by 50.
                if (width > 0 && height > 0) {
                    float w = crop.right - crop.left;
                    float h = crop.bottom - crop.top;
                    float ar0 = w / h;
                    float ar1 = width / (float) height;
                    if (ar0 != ar1) {
                        if (ar1 > ar0) {
                            float hNew = w / ar1;
                            float d = h - hNew;
                            // Integer half of the rounded excess: a 100x200 window with a 16:9
                            // target gives hNew 56.25, d 143.75, rounded 144, diff 72, leaving
                            // height 56; an odd excess leaves one extra pixel.
                            int diff = Math.round(d) / 2;

                            crop.top += diff;
                            crop.bottom -= diff;
                        } else {
                            float wNew = h * ar1;
                            float d = w - wNew;
                            int diff = Math.round(d) / 2;

                            crop.left += diff;
                            crop.right -= diff;
                        }
                    }
                }
            }


            return out;
        }
    }

    @Override
    public List<CropWindow> getTopScoreCropsLite(int width, int height, int bvSize, int featureSize, List<Rect> disabledRegions, List<Rect> predefinedRegions, List<Rect> diverseRegions, int regionCount) {
        // Returns one window from 0,0 to width,height with score 0, whatever the other arguments
        // are.
        List<CropWindow> out = new ArrayList<>();
        out.add(new CropWindow(0, 0, width, height, 0.0));
        return out;
    }

    @Override
    public List<CropWindow> getMultipleCrops(Bitmap bitmap, int width, int height, List<Rect> disabledRegions, List<Rect> predefinedRegions, List<Rect> diverseRegions, int regionCount) {
        // Only bitmap, width and height are passed on, so the region lists and regionCount have no
        // effect here.
        return getTopScoreCrops(bitmap, width, height);
    }

    @Override
    public List<CropWindow> getMultipleCropsLite(int width, int height, int bvSize, int featureSize, List<Rect> disabledRegions, List<Rect> predefinedRegions, List<Rect> diverseRegions, int regionCount) {
        List<CropWindow> out = new ArrayList<>();
        out.add(new CropWindow(0, 0, width, height, 0.0));
        return out;
    }

    @Override
    public List<CropWindow> getTopScoreCrops(Bitmap bitmap, int width, int height, List<Rect> disabledRegions, List<Rect> predefinedRegions, List<Rect> diverseRegions, int regionCount) {
        return getTopScoreCrops(bitmap, width, height);
    }

    @Override
    public float getFullImageScore(Bitmap bitmap) {
        boolean bitmapCreated = false;
        PixelBuffer pixelBuffer;

        // the engine works on a 300x300 image
        Bitmap bmp = bitmap;
        // Unlike getTopScoreCrops, scaling and RGB conversion run outside the lock; only the
        // engine call is synchronized.
        if (bitmap.getWidth() != 300 || bitmap.getHeight() != 300) {
            bmp = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
            bitmapCreated = true;
        }
        pixelBuffer = FeatureExtractor.fromBitmap(bmp);

        pixelBuffer.toRgbBytes();
        if (bitmapCreated) bmp.recycle();

        List<CropWindow> out;
        synchronized (lock) {
            // Passes -1 for both target sizes. The result is the score of the window spanning
            // exactly 0,0 to the bitmap's own width and height, or 0 when no such window comes
            // back.
            out = cropEngine.cropImage(pixelBuffer.rgbBytes, pixelBuffer.width, pixelBuffer.height, bitmap.getWidth(), bitmap.getHeight(), -1, -1);
        }
        for (CropWindow crop : out) {
            if (crop.left == 0 && crop.right == bitmap.getWidth() && crop.top == 0 && crop.bottom == bitmap.getHeight()) {
                return (float) crop.score;
            }
        }
        return 0;

    }

}
