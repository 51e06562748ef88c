/*
 * Declares the smart-crop API that MivezaSDKLoader.LoadMivezaSmartCrop returns, implemented by
 * MivezaSmartCrop: load with init, ask for crop windows or a whole-image score, then release.
 */
package co.miveza.mgcsc.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import co.miveza.mgcsc.entities.CropWindow;

import java.util.List;

/**
 * MivezaSmartCropInterface: Smart Crop SDK API
 */
public interface MivezaSmartCropInterface {
    boolean init(Context ctx);

    boolean init(Context ctx, boolean useHighRes);

    void release();

    String sdkVersion();

    String engine();

    void useGPU(boolean useGPU);

    List<CropWindow> getTopScoreCrops(Bitmap bitmap, int width, int height);

    /**
     * In MivezaSmartCrop the Lite variants take no image and return one full-frame window of width
     * by height with score 0.
     */
    List<CropWindow> getTopScoreCropsLite(int width, int height, int bvSize, int featureSize, List<Rect> disabledRegions, List<Rect> predefinedRegions, List<Rect> diverseRegions, int regionCount);

    /**
     * In MivezaSmartCrop both region-list overloads forward to getTopScoreCrops(bitmap, width,
     * height).
     */
    List<CropWindow> getMultipleCrops(Bitmap bitmap, int width, int height, List<Rect> disabledRegions, List<Rect> predefinedRegions, List<Rect> diverseRegions, int regionCount);

    List<CropWindow> getMultipleCropsLite(int width, int height, int bvSize, int featureSize, List<Rect> disabledRegions, List<Rect> predefinedRegions, List<Rect> diverseRegions, int regionCount);

    List<CropWindow> getTopScoreCrops(Bitmap bitmap, int width, int height, List<Rect> disabledRegions, List<Rect> predefinedRegions, List<Rect> diverseRegions, int regionCount);

    /**
     * Get the full image score
     *
     * @param bitmap input bitmap
     * @return score for current frame full image
     */
    float getFullImageScore(Bitmap bitmap);
}
