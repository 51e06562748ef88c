/*
 * Suggests crop windows for an image in one of two ways. It scores a 300x300 RGB copy of the
 * bitmap with a SmartCropper engine and filters the scores against face, person and pet
 * rectangles. In lite mode it works from image size and those rectangles alone, via computeCrops.
 * poInit picks the mode and creates the engine once, and release drops it. Every engine access
 * runs under one static lock. Faces given with a 90, 180 or 270 direction are rotated inside the
 * caller's own list.
 */
package co.miveza.mgcsc.v2.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import co.miveza.mgcsc.apis.MivezaSmartCropInterface;
import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.entities.PixelBuffer;
import co.miveza.mgcsc.v2.Config2;
import co.miveza.mgcsc.v2.VersionInfo;
import co.miveza.mgcsc.v2.crop.CropCalculator;
import co.miveza.mgcsc.v2.crop.SmartCropper;
import co.miveza.mgcsc.v2.util.BitmapUtils;
import co.miveza.mgcsc.v2.util.CvAnalyzer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MivezaSmartCrop implements MivezaSmartCropInterface {
    /**
     * Created only by poInit in non-lite mode. It is null in lite mode and is cleared by release
     * or by a failed init.
     */
    private SmartCropper engine;
    /**
     * Static, so one lock serializes engine creation, release and scoring across every instance,
     * even though each instance holds its own engine.
     */
    private static final Object lock = new Object();
    /**
     * Set on every poInit call before the engine check. A later lite init therefore switches to
     * geometry-only crops without releasing an engine already held.
     */
    private boolean liteMode;

    public MivezaSmartCrop() {
    }

    public SmartCropper getEngine() {
        return this.engine;
    }

    @Override
    public String engine() {
        return VersionInfo.engineName();
    }

    /**
     * The bitmap is scaled to 300x300 for analysis. The score is the one for the window covering
     * the whole bitmap, or 0 if the engine returns no such window. Lite mode has no engine and
     * gives 0.
     */
    @Override
    public float getFullImageScore(Bitmap bitmap) {
        if (this.liteMode) {
            return 0.0F;
        }
        Bitmap scaledBitmap;
        if (bitmap.getWidth() != 300 || bitmap.getHeight() != 300) {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
        } else {
            scaledBitmap = bitmap;
        }

        PixelBuffer buffer = CvAnalyzer.fromBitmap(scaledBitmap);
        buffer.toRgbBytes();
        // Recycles only the scaled copy made above. When the bitmap is already 300x300, the
        // caller's own bitmap is in use and is left alone. Its pixels were already taken out by
        // toRgbBytes.
        if (bitmap.getWidth() != 300 || bitmap.getHeight() != 300) {
            scaledBitmap.recycle();
        }

        List<CropWindow> scores;
        synchronized (lock) {
            // Passes -1 for both output sizes, the same values getTopScoreCropsForFacePet sends
            // when it drops a 3:1 request.
            scores = this.engine.cropImage(buffer.rgbBytes, buffer.width, buffer.height, bitmap.getWidth(), bitmap.getHeight(), -1, -1);
        }

        Iterator<CropWindow> iterator = scores.iterator();

        while (iterator.hasNext()) {
            CropWindow cropWindow = iterator.next();
            // Compares against the original bitmap size, which is also passed to the engine. The
            // first window spanning (0, 0, width, height) wins.
            if (cropWindow.left == 0 && cropWindow.right == bitmap.getWidth() && cropWindow.top == 0 && cropWindow.bottom == bitmap.getHeight()) {
                return cropWindow.score;
            }
        }

        return 0.0F;
    }

    @Override
    public List<CropWindow> getMultipleCrops(Bitmap bitmap, int outputWidth, int outputHeight, List<Rect> faces, List<Rect> persons, List<Rect> pets, int direction) {
        // The debug text is only logged by appendDebugInfo and takes no part in the result.
        StringBuilder debug = new StringBuilder("getMultipleCrops:");
        appendDebugInfo(debug, outputWidth, outputHeight, faces, persons, pets, direction);
        Config2.logger.debug("ACME_SC: liteEngine:" + this.liteMode, new Object[0]);
        if (this.liteMode) {
            List<CropWindow> crops = computeCrops(bitmap.getWidth(), bitmap.getHeight(), outputWidth, outputHeight, faces, persons, pets, direction, true);
            // If computeCrops gives no windows, one full-bitmap window with score 0 is added, so
            // the caller gets at least one crop.
            if (crops == null || crops.size() == 0) {
                crops.add(new CropWindow(0, 0, bitmap.getWidth(), bitmap.getHeight(), 0.0));
            }

            return crops;
        } else if ((faces == null || faces.size() <= 1) && (persons == null || persons.size() <= 1)) {
            List<CropWindow> topScores = getTopScoreCropsForFacePet(bitmap, outputWidth, outputHeight, faces, persons, pets, direction);
            return topScores != null && topScores.size() > 0 ? topScores.subList(0, 1) : topScores;
        } else {
            synchronized (lock) {
                Bitmap scaledBitmap;
                boolean recycleScaled;
                if (bitmap.getWidth() != 300 || bitmap.getHeight() != 300) {
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
                    recycleScaled = true;
                } else {
                    scaledBitmap = bitmap;
                    recycleScaled = false;
                }

                PixelBuffer buffer = CvAnalyzer.fromBitmap(scaledBitmap);
                buffer.toRgbBytes();
                if (recycleScaled) {
                    scaledBitmap.recycle();
                }

                List<CropWindow> scores = this.engine.cropImage(buffer.rgbBytes, buffer.width, buffer.height, bitmap.getWidth(), bitmap.getHeight(), outputWidth, outputHeight);
                // A separate list holding the same windows goes to the fallback selection, so the
                // two selections never share one list object.
                List<CropWindow> scoreCopy = new ArrayList<>(scores);
                // Only faces are rotated, in the caller's list. For 90 and 270 the bitmap height
                // is passed as the original width, and the bitmap width as the original height.
                if (direction != 0 && (direction == 90 || direction == 180 || direction == 270)) {
                    rotateRois(faces, direction == 180 ? bitmap.getWidth() : bitmap.getHeight(), direction == 180 ? bitmap.getHeight() : bitmap.getWidth(), direction);
                }

                List<CropWindow> topPersonScores = CropCalculator.selectCropsForFaces(scores, outputWidth, outputHeight, bitmap, 2, faces, persons);
                // When the face selection yields fewer than two windows, the first window from the
                // rect-based selection is appended.
                if (topPersonScores.size() <= 1) {
                    topPersonScores.add(CropCalculator.selectCropsWithRectsSimple(scoreCopy, outputWidth, outputHeight, bitmap, 5, faces, persons, pets, true).get(0));
                }

                CropCalculator.snapToAspectRatios(topPersonScores, bitmap.getWidth(), bitmap.getHeight());
                return topPersonScores;
            }
        }
    }

    @Override
    public List<CropWindow> getMultipleCropsLite(int imageWidth, int imageHeight, int outputWidth, int outputHeight, List<Rect> faces, List<Rect> persons, List<Rect> pets, int direction) {
        StringBuilder debug = new StringBuilder("getMultipleCropsLite:");
        appendDebugInfo(debug, outputWidth, outputHeight, faces, persons, pets, direction);
        return computeCrops(imageWidth, imageHeight, outputWidth, outputHeight, faces, persons, pets, direction, true);
    }

    @Override
    public List<CropWindow> getTopScoreCrops(Bitmap bitmap, int outputWidth, int outputHeight) {
        // No rects are passed, so computeCrops always takes its full-image branch here.
        if (this.liteMode) {
            return computeCrops(bitmap.getWidth(), bitmap.getHeight(), outputWidth, outputHeight, null, null, null, 0, false);
        }
        synchronized (lock) {
            System.currentTimeMillis();
            Bitmap scaledBitmap;
            boolean recycleScaled;
            if (bitmap.getWidth() != 300 || bitmap.getHeight() != 300) {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
                recycleScaled = true;
            } else {
                scaledBitmap = bitmap;
                recycleScaled = false;
            }

            PixelBuffer buffer = CvAnalyzer.fromBitmap(scaledBitmap);
            buffer.toRgbBytes();
            if (recycleScaled) {
                scaledBitmap.recycle();
            }

            List<CropWindow> scores = this.engine.cropImage(buffer.rgbBytes, buffer.width, buffer.height, bitmap.getWidth(), bitmap.getHeight(), outputWidth, outputHeight);
            System.currentTimeMillis();
            List<CropWindow> topScores = CropCalculator.selectTopCrops(scores, outputWidth, outputHeight, bitmap, 5);
            double angleRadians = 0;
            // Tilt is measured on the top crop only. It is cut out with rotation and fitted into
            // 300x300, and the angle of its detected lines is read as degrees and converted to
            // radians. For example, 3 degrees gives about 0.0524.
            if (!topScores.isEmpty()) {
                CropWindow topCrop = topScores.get(0);
                Bitmap croppedBitmap = BitmapUtils.cropRotated(bitmap, topCrop);
                Bitmap scaledCropped = BitmapUtils.scaleToFit(croppedBitmap, 300, 300);
                PixelBuffer croppedBuffer = CvAnalyzer.fromBitmap(scaledCropped);
                scaledCropped.recycle();
                double rms = CvAnalyzer.lineAngle(CvAnalyzer.detectLines(croppedBuffer).lines);
                angleRadians = Math.PI * rms / 180;
                croppedBitmap.recycle();
                scaledCropped.recycle();
            }

            for (CropWindow window : topScores) {
                // Every returned window gets the top crop's angle.
                window.angle = angleRadians;
                if (outputWidth > 0 && outputHeight > 0) {
                    float windowWidth = window.right - window.left;
                    float windowHeight = window.bottom - window.top;
                    float windowAspect = windowWidth / windowHeight;
                    float targetAspect = outputWidth / (float) outputHeight;
                    // Trims the window symmetrically to the output aspect. For a 400x300 window
                    // and 1:1 output, targetWidth is 300 and delta is 100, so left and right each
                    // move in by 50. An odd delta such as 101 moves each side by 50, leaving one
                    // extra pixel. Aspects are compared as exact floats, and a tiny mismatch may
                    // round to a delta of 0.
                    if (windowAspect != targetAspect) {
                        if (targetAspect > windowAspect) {
                            float targetHeight = windowWidth / targetAspect;
                            int delta = Math.round(windowHeight - targetHeight);
                            window.top += delta / 2;
                            window.bottom -= delta / 2;
                        } else {
                            float targetWidth = windowHeight * targetAspect;
                            int delta = Math.round(windowWidth - targetWidth);
                            window.left += delta / 2;
                            window.right -= delta / 2;
                        }
                    }
                }
            }

            return topScores;
        }
    }

    @Override
    public List<CropWindow> getTopScoreCrops(Bitmap bitmap, int outputWidth, int outputHeight, List<Rect> faces, List<Rect> persons, List<Rect> pets, int direction) {
        StringBuilder debug = new StringBuilder("getTopScoreCrops:");
        appendDebugInfo(debug, outputWidth, outputHeight, faces, persons, pets, direction);
        return getTopScoreCropsForFacePet(bitmap, outputWidth, outputHeight, faces, persons, pets, direction);
    }

    @Override
    public List<CropWindow> getTopScoreCropsLite(int width, int height, int outputWidth, int outputHeight, List<Rect> faces, List<Rect> persons, List<Rect> pets, int direction) {
        StringBuilder debug = new StringBuilder("getTopScoreCropsLite:");
        appendDebugInfo(debug, outputWidth, outputHeight, faces, persons, pets, direction);
        return computeCrops(width, height, outputWidth, outputHeight, faces, persons, pets, direction, false);
    }

    private List<CropWindow> computeCrops(int width, int height, int outputWidth, int outputHeight, List<Rect> faces, List<Rect> persons, List<Rect> pets, int direction, boolean returnMultiple) {
        List<CropWindow> crops;
        // Rotation changes the caller's faces list before any copy is made, so the caller also
        // sees the rotated rects afterwards.
        if (direction != 0) {
            if (direction == 90 || direction == 180 || direction == 270){
                rotateRois(faces, direction == 180 ? width : height, direction == 180 ? height : width, direction);
            }
        }

        // With no faces, persons or pets at all, the crops come from image size and output size
        // only.
        if (faces == null || faces.isEmpty()) {
            if (persons == null || persons.isEmpty()) {
                if (pets == null || pets.isEmpty()) {
                    crops = CropCalculator.fullImageCrops(width, height, outputWidth, outputHeight);
                    CropCalculator.snapToAspectRatios(crops, width, height);
                    Config2.logger.debug("center crops num: " + crops.size(), new Object[0]);
                    for (CropWindow crop : crops) {
                        Config2.logger.debug("center crop: " + crop.left + ", " + crop.top + ", " + crop.right + ", " + crop.bottom, new Object[0]);
                    }
                    return crops;
                }
            }
        }

        // A null list counts here, but an empty one does not. For example, null faces with one
        // person take the multi-crop path, while an empty faces list with one person goes to
        // cropsForRects.
        if (returnMultiple && (faces == null || faces.size() > 1 || persons == null || persons.size() > 1)) {
            // generatePersonCrops gets copies of each Rect, so it cannot change the caller's
            // rects; the fallback below uses the original lists.
            List<Rect> faceRects = new ArrayList<>();
            if (faces != null) {
                for (Rect rect : faces) {
                    faceRects.add(new Rect(rect));
                }
            }

            List<Rect> personRects = new ArrayList<>();
            if (persons != null) {
                for (Rect rect : persons) {
                    personRects.add(new Rect(rect));
                }
            }

            crops = CropCalculator.generatePersonCrops(width, height, outputWidth, outputHeight, 2, faceRects, personRects);
            // When fewer than two windows come back, the first window from cropsForRects is
            // appended.
            if (crops.size() <= 1) {
                List<CropWindow> result = CropCalculator.cropsForRects(width, height, outputWidth, outputHeight, faces, persons, pets);
                crops.add(result.get(0));
            }
        } else {
            crops = CropCalculator.cropsForRects(width, height, outputWidth, outputHeight, faces, persons, pets);
        }

        CropCalculator.snapToAspectRatios(crops, width, height);
        Config2.logger.debug("final crops num: " + crops.size(), new Object[0]);
        for (CropWindow crop : crops) {
            Config2.logger.debug("final crop: " + crop.left + ", " + crop.top + ", " + crop.right + ", " + crop.bottom, new Object[0]);
        }

        return crops;
    }

    public List<CropWindow> getTopScoreCropsForFacePet(Bitmap bitmap, int outputWidth, int outputHeight, List<Rect> faces, List<Rect> persons, List<Rect> pets, int direction) {
        Config2.logger.debug("ACME_SC: liteEngine:" + this.liteMode, new Object[0]);
        if (this.liteMode) {
            return computeCrops(bitmap.getWidth(), bitmap.getHeight(), outputWidth, outputHeight, faces, persons, pets, direction, false);
        } else {
            synchronized (lock) {
                System.currentTimeMillis();
                Bitmap scaledBitmap;
                boolean recycleScaled;
                if (bitmap.getWidth() != 300 || bitmap.getHeight() != 300) {
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
                    recycleScaled = true;
                } else {
                    scaledBitmap = bitmap;
                    recycleScaled = false;
                }

                PixelBuffer buffer = CvAnalyzer.fromBitmap(scaledBitmap);
                buffer.toRgbBytes();
                if (recycleScaled) {
                    scaledBitmap.recycle();
                }

                // A 3:1 request on a wider-than-tall bitmap with no rects asks the engine for
                // 24x10 while selecting against 3:1. Any other 3:1 request sends -1 for all four
                // sizes.
                boolean useLandscape = outputWidth == 3 && outputHeight == 1 && bitmap.getWidth() > bitmap.getHeight() && (faces == null || faces.isEmpty()) && (persons == null || persons.isEmpty()) && (pets == null || pets.isEmpty());
                int targetWidth;
                int targetHeight;
                if (useLandscape) {
                    targetHeight = 1;
                    targetWidth = 3;
                    outputHeight = 10;
                    outputWidth = 24;
                } else if (outputWidth == 3 && outputHeight == 1) {
                    targetWidth = -1;
                    targetHeight = -1;
                    outputWidth = -1;
                    outputHeight = -1;
                } else {
                    targetWidth = outputWidth;
                    targetHeight = outputHeight;
                }

                List<CropWindow> scores = this.engine.cropImage(buffer.rgbBytes, buffer.width, buffer.height, bitmap.getWidth(), bitmap.getHeight(), outputWidth, outputHeight);
                System.currentTimeMillis();
                // Faces are rotated only after the engine call, which never receives them. The
                // selection below then uses the rotated faces.
                if (direction != 0) {
                    if (direction == 90 || direction == 180 || direction == 270){
                        rotateRois(faces, direction == 180 ? bitmap.getWidth() : bitmap.getHeight(), direction == 180 ? bitmap.getHeight() : bitmap.getWidth(), direction);
                    }
                }

                List<CropWindow> topScores = CropCalculator.selectCropsWithRectsSimple(scores, targetWidth, targetHeight, bitmap, 5, faces, persons, pets, true);
                for (CropWindow window : topScores) {
                    // The angle is reset to 0 on each window, whereas getTopScoreCrops measures a
                    // tilt.
                    window.angle = 0;
                }

                CropCalculator.snapToAspectRatios(topScores, bitmap.getWidth(), bitmap.getHeight());
                return topScores;
            }
        }
    }

    @Override
    public boolean init(Context context) {
        return this.init(context, false);
    }

    @Override
    public boolean init(Context context, boolean useLiteEngine) {
        String dbPath = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "/vendor/saiv/best_composition_db/SmartCrop.miveza.db" : "/system/saiv/best_composition_db/SmartCrop.miveza.db";
        boolean success = poInit(context, dbPath, useLiteEngine);
        return success;
    }

    public String modelVersion() {
        return VersionInfo.smartCropVersion();
    }

    /**
     * In lite mode this returns true at once without creating an engine. Otherwise the
     * bitmap-scoring methods need this call to have returned true.
     */
    boolean poInit(Context context, String dbPath, boolean liteEngine) {
        Config2.logger.info(String.format("init SC Version: %s, DB Version: %s, liteEngine: %b", this.sdkVersion(), this.modelVersion(), liteEngine), new Object[0]);
        this.liteMode = liteEngine;
        if (liteEngine) {
            return true;
        } else {
            synchronized (lock) {
                // An existing engine is kept and true is returned, even if dbPath differs from the
                // one it was created with.
                if (this.engine != null) {
                    return true;
                } else {
                    boolean isInit = false;

                    try {
                        File file = new File(dbPath);
                        // A missing database file returns false without creating an engine.
                        // liteMode has already been set to false.
                        if (!file.exists()) {
                            return false;
                        }

                        this.engine = new SmartCropper();
                        this.engine.init(context, dbPath);
                        isInit = true;
                    } catch (Exception e) {
                        // Any failure during creation or init discards the partly set-up engine.
                        e.printStackTrace();
                        this.engine = null;
                        isInit = false;
                    }

                    return isInit;
                }
            }
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            // A second call finds the engine null and does nothing. liteMode is left as it was.
            if (this.engine != null) {
                this.engine.release();
                this.engine = null;
            }

        }
    }

    @Override
    public String sdkVersion() {
        return "2.60";
    }

    @Override
    public void useGPU(boolean on) {
        // A static setting on SmartCropper, not tied to this instance or its engine.
        SmartCropper.setGpuEnabled(on);
    }

    private void appendDebugInfo(StringBuilder sb, int outputWidth, int outputHeight, List<Rect> faces, List<Rect> persons, List<Rect> pets, int direction) {
        sb.append(String.format(Locale.ENGLISH, "expW:%d, expH:%d, rotation:%d\n", outputWidth, outputHeight, direction));
        sb.append("faceRois");
        appendRois(sb, faces);
        sb.append("personRois");
        appendRois(sb, persons);
        sb.append("petRois");
        appendRois(sb, pets);
        Config2.logger.info(sb.toString(), new Object[0]);
    }

    private void appendRois(StringBuilder builder, List<Rect> rects) {
        // A null list appends nothing, not even a newline. The next label then follows directly,
        // for example "faceRoispersonRois(1):" when faces is null.
        if (rects == null) {
            return;
        }

        builder.append("(").append(rects.size()).append("):");
        for (Rect rect : rects) {
            builder.append(rect).append(",");
        }

        builder.append("\n");
    }

    private void rotateRois(List<Rect> rects, int originalWidth, int originalHeight, int degrees) {
        // Replaces each element in place with set, so the list must allow set. Null or empty lists
        // are left alone, and applying this twice rotates twice.
        if (rects != null && rects.size() > 0) {
            for (int i = 0; i < rects.size(); ++i) {
                rects.set(i, BitmapUtils.rotateRect(rects.get(i), originalWidth, originalHeight, degrees));
            }
        }

    }
}
