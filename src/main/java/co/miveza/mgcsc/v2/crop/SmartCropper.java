/*
 * Wraps a native smart-crop engine: init picks an engine mode from the native library's version
 * string, cropImage runs it on an image and returns crop windows scaled to the output size, and
 * release frees it. Versions null, 1.1 and 1.2 use legacy mode, which shares one engine tracked by
 * the static nativeReleased flag, while other versions keep their own instanceBuffer handle. Calls
 * go init, then cropImage, then release, and cropImage returns an empty list whenever no engine is
 * ready.
 */
package co.miveza.mgcsc.v2.crop;

import android.content.Context;

import co.miveza.mgcsc.MivezaBestComposition;
import co.miveza.mgcsc.MivezaSmartCrop;
import co.miveza.mgcsc.entities.CropWindow;
import co.miveza.mgcsc.v2.ChunkCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmartCropper {

    /**
     * The two chunk lengths ChunkCodec uses to cut the model file; the first also sets the length
     * for path-based init.
     */
    private static final int[] chunkSizes = new int[]{19626948, 13427};
    // true while the shared legacy native engine is not initialized
    private static boolean nativeReleased = true;
    public static final int INPUT_SIZE = 300;
    /**
     * When set, init does nothing, so cropper stays null and cropImage returns an empty list.
     */
    public static boolean disabled = false;
    private MivezaSmartCrop cropper;
    private ByteBuffer instanceBuffer;
    private boolean legacyMode;

    /**
     * Relative aspect-ratio gap truncated to one decimal: a 400x300 window against ratio 1.0 gives
     * 0.333, then 3.33, cast to 3, so 0.3, and windows in the same 10% band tie.
     */
    private static float computeRatioGap(CropWindow cropWindow, float desiredRatio) {
        float aspectRatio = (float) (cropWindow.right - cropWindow.left) / (float) (cropWindow.bottom - cropWindow.top);
        return (int) (Math.abs(aspectRatio - desiredRatio) / desiredRatio * 10) / 10f;
    }

    /**
     * Records each window's 1-based native order in rank, then sorts in place by gap ascending
     * and, for equal gaps, by score descending.
     */
    private static List<CropWindow> rankByRatio(List<CropWindow> cropWindows, int sw, int sh) {
        float desiredRatio = sw / (float) sh;

        for (int i = 0; i < cropWindows.size(); i++) {
            CropWindow cropWindow = cropWindows.get(i);
            float ratioGap = computeRatioGap(cropWindow, desiredRatio);
            cropWindow.ratioGap = ratioGap;
            cropWindow.rank = i + 1;
        }

        Collections.sort(cropWindows, new Comparator<CropWindow>() {
            @Override
            public int compare(CropWindow a, CropWindow b) {
                if (a.ratioGap < b.ratioGap) {
                    return -1;
                } else {
                    if (a.ratioGap == b.ratioGap) {
                        if (a.score > b.score) {
                            return -1;
                        }
                        if (a.score == b.score) {
                            return 0;
                        }
                    }

                    return 1;
                }
            }
        });
        return cropWindows;
    }

    public static void setGpuEnabled(boolean enabled) {
        MivezaSmartCrop.useGPU(enabled);
    }

    public List<CropWindow> cropImage(
            byte[] data,
            int width,
            int height,
            int outWidth,
            int outHeight,
            int ratioWidth, int ratioHeight) {

        List<CropWindow> r = new ArrayList<>();
        if (cropper == null) {
            return r;
        }
        // legacy native engine not initialized
        if (legacyMode && nativeReleased) {
            return r;
        }

        co.miveza.mgcsc.clib.CropWindow[] cropWindows;
        if (legacyMode) {
            cropWindows = cropper.getTopScoreCrops(data, width, height, -1, -1);
        } else {
            if (instanceBuffer == null) return r;
            cropWindows = cropper.getTopScoreCropsWithInstance(data, width, height, -1, -1, instanceBuffer);
        }

        // Native coordinates are in input pixels; width 300 and outWidth 1200 give scaleW 4, which
        // maps a left edge of 50 to 200.
        float scaleW = (float) outWidth / width;
        float scaleH = (float) outHeight / height;
        for (co.miveza.mgcsc.clib.CropWindow cropWindow : cropWindows) {
            r.add(new CropWindow(
                    Math.round(cropWindow.left * scaleW),
                    Math.round(cropWindow.top * scaleH),
                    Math.round(cropWindow.right * scaleW),
                    Math.round(cropWindow.bottom * scaleH),
                    cropWindow.angle,
                    cropWindow.score
            ));
        }

        // Windows are ranked only when both ratio parts are positive; otherwise they keep the
        // native order.
        if (ratioWidth > 0 && ratioHeight > 0) {
            r = rankByRatio(r, ratioWidth, ratioHeight);
        }

        return r;
    }

    public void release() {
        if (cropper != null) {
            if (legacyMode) {
                cropper.releaseSC();
            } else if (instanceBuffer != null) {
                cropper.releaseSCWithInstance(instanceBuffer);
            }
        }
        cropper = null;
        instanceBuffer = null;
        // nativeReleased is static, so releasing any legacy instance makes every legacy instance
        // return empty results until init runs again.
        if (legacyMode) {
            nativeReleased = true;
        }
    }

    public void init(Context context, String modelPath) {
        if (disabled) {
            return;
        }

        String version = null;
        try {
            // Catching both Exception and Error means a failed version lookup leaves version null,
            // which selects legacy mode.
            version = MivezaBestComposition.version();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        if (version == null || version.equals("1.1") || version.equals("1.2")) {
            legacyMode = true;
        } else {
            legacyMode = false;
        }

        cropper = new MivezaSmartCrop();

        // Legacy and 1.3 get two temp-file paths from splitting the model, and 1.4 to 1.10 get the
        // decoded first chunk as bytes. Any other version gets the model path with offset 0 and
        // the first chunk's length.
        if (legacyMode) {
            String[] splits = ChunkCodec.splitToTempFiles(modelPath, chunkSizes);
            cropper.initSC(splits[0], splits[1]);
        } else if (version != null) {
            switch (version) {
                case "1.3":
                    String[] splits = ChunkCodec.splitToTempFiles(modelPath, chunkSizes);
                    instanceBuffer = cropper.initSCWithInstance(splits[0], splits[1]);
                    break;
                case "1.4":
                case "1.5":
                case "1.6":
                case "1.7":
                case "1.8":
                case "1.9":
                case "1.10":
                    byte[] bytes = ChunkCodec.decodeFirstChunk(modelPath, chunkSizes, 0);
                    instanceBuffer = cropper.initSCWithInstance(bytes);
                    break;
                default:
                    instanceBuffer = cropper.initSCWithPath(modelPath, 0, chunkSizes[0]);
                    break;
            }
        }

        // Marks the shared legacy engine as ready, which cropImage checks before running.
        if (legacyMode) {
            nativeReleased = false;
        }
    }
}
