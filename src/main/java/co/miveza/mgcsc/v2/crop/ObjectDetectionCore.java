/*
 * Runs a native object detector on an image and turns its raw predictions into a short, filtered
 * list of labelled boxes in pixel coordinates. init loads the model once, picking a loading route
 * from the native library's version string, and must run before detect, which otherwise returns an
 * empty list. Each prediction is scaled from fractional to pixel coordinates, clamped to the image
 * and given a per-class score bias. It is then relabelled into a coarser group, tested against a
 * per-label threshold and a minimum size, and pruned by per-label overlap suppression to at most
 * ten results. initialized and gpuEnabled are static, so every instance shares them.
 */
package co.miveza.mgcsc.v2.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import co.miveza.mgcsc.MivezaBestComposition;
import co.miveza.mgcsc.MivezaObjectDetection;
import co.miveza.mgcsc.entities.ObjectResult;
import co.miveza.mgcsc.v2.ChunkCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectDetectionCore {
    public static final int INPUT_SIZE = 300;
    private static final int MAX_RESULTS = 100;
    /**
     * Maps fine-grained detector labels to broader groups. Labels absent here are kept as they
     * are, and anything mapped to "whole image" is dropped from the results.
     */
    private static final Map<String, String> labelMapping = new HashMap<>();
    /**
     * Minimum biased score per label, looked up by the detector's own label before remapping;
     * other labels use defaultThreshold. A value of 1.0 requires score plus bias to exceed 1.0.
     */
    private static final Map<String, Float> classThresholds = new HashMap<>();
    private static final int[] modelKeys = {14591652, 29999};
    public static boolean initialized = false;
    /**
     * Read only by init. setGpuEnabled does not change it, so a later init re-applies this value.
     */
    public static boolean gpuEnabled = false;
    /**
     * Added to a prediction's score according to its class index, so it needs an entry for every
     * index the detector can return.
     */
    private final double[] scoreBias = {0, 0.2, 0, 0.25, 0.435, 0.3, 0, 0, 0.36, 0.436, 0, 0.374, 0, 0.42, 0, 0, 0.36, 0.258, 0.34, 0.36, 0.35, 0, 0.3, 0.2, 0, 0, 0.38, 0, 0, 0, 0.34, 0.27, 0.47, 0.4, 0.25, 0, 0, 0, 0, 0, 0.36, 0.319, 0.409, 0.372, 0, 0.342, 0.321, 0.24, 0.41, 0, 0, 0.3, 0.44, 0.43, 0.42, 0, 0.35, 0, 0.08, 0.4, 0.4, 0, 0, 0.437, 0.371, 0.37, 0.4, 0.45, 0.38, 0, 0, 0.4, 0, 0, 0.405, 0.097, 0, 0.4, 0.429, 0.25, 0.3, 0.42, 0.418, 0.34, 0.305, 0, 0.38, 0.32, 0.36, 0.313, 0.3, 0, 0.33, 0, 0.359, 0, 0.39, 0.346, 0.437, 0.37, 0.4, 0.16, 0, 0.124, 0.387, 0, 0.382, 0.03, 0.118, 0, 0.34, 0, 0.34, 0.05, 0.411, 0.31, 0.351, 0.236, 0.42, 0.1, 0.15, 0, 0, 0.39};

    static {
        labelMapping.put("bird", "animal");
        labelMapping.put("bear", "animal");
        labelMapping.put("cat", "animal");
        labelMapping.put("snake", "animal");
        labelMapping.put("wolf", "animal");
        labelMapping.put("dog", "animal");
        labelMapping.put("monkey", "animal");
        labelMapping.put("pig", "animal");
        labelMapping.put("zebra", "animal");
        labelMapping.put("fish", "animal");
        labelMapping.put("horse", "animal");
        labelMapping.put("elephant", "animal");
        labelMapping.put("child", "person");
        labelMapping.put("baby", "person");
        labelMapping.put("bridge", "building");
        labelMapping.put("barn", "building");
        labelMapping.put("garage", "building");
        labelMapping.put("stadium", "building");
        labelMapping.put("electric guitar", "instrument");
        labelMapping.put("hot dog", "food");
        labelMapping.put("pizza", "food");
        labelMapping.put("candy", "food");
        labelMapping.put("ice cream", "food");
        labelMapping.put("cake", "food");
        labelMapping.put("wine glass", "food");
        labelMapping.put("candle", "food");
        labelMapping.put("baseball", "sports ball");
        labelMapping.put("basketball", "sports ball");
        labelMapping.put("rugby ball", "sports ball");
        labelMapping.put("soccer ball", "sports ball");
        labelMapping.put("tennis ball", "sports ball");
        labelMapping.put("volleyball", "sports ball");
        labelMapping.put("lakeside", "landscape");
        labelMapping.put("beach", "landscape");
        labelMapping.put("basketball court", "landscape");
        labelMapping.put("ocean", "landscape");
        labelMapping.put("grass", "ground");
        labelMapping.put("sidewalk", "ground");
        labelMapping.put("sand", "ground");
        labelMapping.put("car", "transportation");
        labelMapping.put("bus", "transportation");
        labelMapping.put("bicycle", "transportation");
        labelMapping.put("ambulance", "transportation");
        labelMapping.put("airplane", "transportation");
        labelMapping.put("limousine", "transportation");
        labelMapping.put("convertible", "transportation");
        labelMapping.put("snow", "whole image");
        labelMapping.put("football", "whole image");
        labelMapping.put("landscape", "whole image");
        labelMapping.put("laptop", "whole image");
        labelMapping.put("television", "whole image");
        classThresholds.put("fireplace", (float) 1.0);
        classThresholds.put("book", (float) 0.95);
        classThresholds.put("dog", (float) 0.55);
        classThresholds.put("fire hydrant", (float) 0.68);
        classThresholds.put("bus", (float) 0.70);
        classThresholds.put("sunglasses", (float) 0.55);
        classThresholds.put("pig", (float) 0.65);
        classThresholds.put("wolf", (float) 0.70);
        classThresholds.put("football", (float) 0.75);
        classThresholds.put("tree", (float) 0.80);
        classThresholds.put("lakeside", (float) 0.50);
        classThresholds.put("towel", (float) 0.80);
        classThresholds.put("sky", (float) 0.50);
        classThresholds.put("plant", (float) 0.65);
        classThresholds.put("building", (float) 0.60);
        classThresholds.put("necklace", (float) 0.68);
    }

    private float defaultThreshold = 0.55f;

    private MivezaObjectDetection detector;

    /**
     * Greedy non-maximum suppression. It sorts objectResults by score, highest first, then
     * repeatedly keeps the best remaining result and drops each later one of the same label whose
     * intersection-over-union with it exceeds xpOverlap. It sorts and empties the caller's list in
     * place, and it returns as soon as xiNumObject results are kept.
     */
    private static List<ObjectResult> suppressOverlaps(List<ObjectResult> objectResults, double xpOverlap, int xiNumObject) {

        List<ObjectResult> finalResultNMTR = new ArrayList<>();
        Collections.sort(objectResults, new Comparator<ObjectResult>() {
            @Override
            public int compare(ObjectResult ior1, ObjectResult ior2) {
                // --non-increasing order--
                if (ior1.score > ior2.score) return -1;
                else if (ior1.score == ior2.score) return 0;
                else return 1;
            }
        });

        while (objectResults.size() > 0) {
            ObjectResult objectResult = objectResults.get(0);
            RectF rect1 = objectResult.box;

            float left = rect1.left;
            float right = rect1.right;
            float top = rect1.top;
            float bottom = rect1.bottom;
            finalResultNMTR.add(objectResult);
            // Checked before the removal, so when the limit ends the loop early the caller's list
            // still holds the kept item and everything after it.
            if (finalResultNMTR.size() >= xiNumObject) return finalResultNMTR;
            objectResults.remove(0);
            float rect1Area = (right - left) * (bottom - top);

            int n = objectResults.size();
            for (int i = 0; i < n; ) {
                // Only boxes with the same label suppress each other; a person box never removes
                // an overlapping animal box.
                if (!objectResults.get(i).label.equals(objectResult.label)) {
                    i++;
                    continue;
                }
                RectF rect2 = objectResults.get(i).box;
                float xx1, yy1, xx2, yy2, w, h;

                // xx1 and xx2 hold the top and bottom of the intersection, and yy1 and yy2 its
                // left and right. w and h are clamped at zero when the boxes do not meet.
                xx1 = Math.max(rect1.top, rect2.top);
                yy1 = Math.max(rect1.left, rect2.left);
                xx2 = Math.min(rect1.bottom, rect2.bottom);
                yy2 = Math.min(rect1.right, rect2.right);
                w = Math.max(0, yy2 - yy1);
                h = Math.max(0, xx2 - xx1);
                float inter = w * h;

                float rect2Area = (rect2.right - rect2.left) * (rect2.bottom - rect2.top);
                // Intersection over union. For example, two 100x100 boxes offset by 40 px
                // horizontally overlap by 60x100 = 6000, giving a union of 20000 - 6000 = 14000
                // and a ratio of 0.43, so with a limit of 0.5 the second box is kept.
                double overArea = (double) inter / (rect1Area + rect2Area - inter);
                if (overArea <= xpOverlap) {
                    i++;
                } else {
                    objectResults.remove(i);
                    // i stays put after a removal because the next element has shifted into slot
                    // i.
                    n--;
                }
            }
        }
        return finalResultNMTR;
    }

    public static void normalizeResults(List<ObjectResult> objectResults, int srcWidth, int srcHeight) {
    }

    /**
     * Forwards the setting to the native detector at once, without touching gpuEnabled.
     */
    public static void setGpuEnabled(boolean gpu) {
        MivezaObjectDetection.useGPU(gpu);
    }

    private List<ObjectResult> detectObjects(byte[] bytes, int width, int height) {
        List<ObjectResult> objectResults = new ArrayList<>();

        if (detector == null) {
            return objectResults;
        }

        co.miveza.mgcsc.clib.ObjectResult[] predictions = detector.objectDetection(bytes, width, height);
        if (predictions == null) return objectResults;

        for (co.miveza.mgcsc.clib.ObjectResult prediction : predictions) {
            String label = prediction.title;
            // The detector's box coordinates are fractions of the frame; they are scaled to pixels
            // here by editing the prediction's box in place.
            prediction.box.left = prediction.box.left * width;
            prediction.box.right = prediction.box.right * width;
            prediction.box.top = prediction.box.top * height;
            prediction.box.bottom = prediction.box.bottom * height;


            // Clamped to the image bounds before the size test below.
            prediction.box.left = Math.max(prediction.box.left, 0);
            prediction.box.top = Math.max(prediction.box.top, 0);
            prediction.box.right = Math.min(prediction.box.right, width);
            prediction.box.bottom = Math.min(prediction.box.bottom, height);

            // The threshold is chosen from the raw label, before labelMapping renames it; for
            // example, "wolf" uses 0.70 even though it becomes "animal".
            float confidence = defaultThreshold;
            if (classThresholds.containsKey(label)) {
                confidence = classThresholds.get(label);
            }

            if (labelMapping.containsKey(label)) {
                label = labelMapping.get(label);
            }

            if (label.equals("whole image")) {
                continue;
            }

            double biasScore = prediction.score + scoreBias[prediction.index];

            // Keeps predictions whose biased score beats the threshold and whose clamped box
            // covers at least 400 square pixels, such as 20x20 or 10x40.
            if (biasScore > confidence && prediction.box.width() * prediction.box.height() >= 20f * 20) {
                ObjectResult objectResult = new ObjectResult();
                objectResult.box = prediction.box;
                // Capped just below 1 so a large bias cannot push the reported score to 1 or
                // above.
                objectResult.score = Math.min((float) biasScore, 0.999f);
                objectResult.label = label;
                objectResults.add(objectResult);
            }
        }

        // Overlaps above 0.5 IoU within a label are dropped, and at most ten results are returned.
        objectResults = suppressOverlaps(objectResults, 0.5, 10);

        return objectResults;
    }

    /**
     * Repacks the bitmap's ARGB pixels into row-major RGB bytes, three per pixel, with alpha
     * dropped; for example, 0xFF112233 becomes 0x11, 0x22, 0x33.
     */
    public List<ObjectResult> detect(Bitmap bitmap) {
        byte[] bytes;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        bytes = new byte[width * height * 3];
        for (int i = 0; i < width * height; i++) {
            bytes[3 * i] = (byte) ((pixels[i] >> 16) & 0xff);
            bytes[3 * i + 1] = (byte) ((pixels[i] >> 8) & 0xff);
            bytes[3 * i + 2] = (byte) (pixels[i] & 0xff);
        }

        return detectObjects(bytes, width, height);
    }

    public List<ObjectResult> detect(byte[] bytes, int width, int height) {
        return detectObjects(bytes, width, height);
    }

    /**
     * Clears the shared initialized flag so the next init builds a new detector.
     */
    public void release() {
        if (detector != null) {
            detector.releaseOD();
        }
        initialized = false;
    }

    public void init(Context context, String path) {
        // Skips reloading only when the static flag is set and this instance already holds a
        // detector.
        if (initialized && detector != null) return;
        detector = new MivezaObjectDetection();
        MivezaObjectDetection.useGPU(gpuEnabled);
        // the native library version decides how the model is loaded
        String version = null;
        try {
            // Catching Error as well lets a failing native version call leave version null instead
            // of aborting init.
            version = MivezaBestComposition.version();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // an unknown version is loaded like the oldest ones
        switch (version != null ? version : "1.1") {
            // Strings must match exactly, so any version not listed, such as "2.0" or "1.11",
            // loads directly from path with the first key.
            default:
                detector.initODWithPath(path, 0, modelKeys[0]);
                break;
            case "1.1":
            case "1.2":
            case "1.3": {
                // These library versions take the model as two files, so the container at path is
                // first split into temporary files.
                String[] paths = ChunkCodec.splitToTempFiles(path, modelKeys);
                detector.initOD(paths[0], paths[1]);
                break;
            }
            case "1.4":
            case "1.5":
            case "1.6":
            case "1.7":
            case "1.8":
            case "1.9":
            case "1.10":
                // These versions load the model from memory, using the decoded first chunk as a
                // byte array.
                byte[] weightBin = ChunkCodec.decodeFirstChunk(path, modelKeys, 0);
                detector.initOD(weightBin);
                break;
        }
        initialized = true;
    }

}
