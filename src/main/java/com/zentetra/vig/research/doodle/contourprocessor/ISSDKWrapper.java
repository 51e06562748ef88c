/*
 * Holds one process-wide Segmentation instance, which newInstance creates lazily and getInstance
 * fetches; the overridden lifecycle methods only delegate to the superclass. getInstance returns
 * null until newInstance runs, and again after releaseInstance clears the reference.
 */
package com.zentetra.vig.research.doodle.contourprocessor;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.android.srib.is.Segmentation;
import com.android.srib.is.SegmentationListener;

import java.util.ArrayList;

public class ISSDKWrapper extends Segmentation {

    private static volatile ISSDKWrapper sInstance;

    protected ISSDKWrapper(AssetManager assets, Context context) {
        super(assets, context);
    }

    public static void newInstance(AssetManager assets, Context context) {
        // Double-checked locking on the volatile field creates the instance once; later calls
        // ignore their arguments.
        if (sInstance == null) {
            synchronized (ISSDKWrapper.class) {
                if (sInstance == null) {
                    sInstance = new ISSDKWrapper(assets, context);
                }
            }
        }
    }

    public static ISSDKWrapper getInstance() throws NullPointerException {
        return sInstance;
    }

    @Override
    public boolean init(Context context, SegmentationListener listener) {
        return super.init(context, listener);
    }

    @Override
    public void segmentImage(final Bitmap targetImage, final ArrayList<Point> interestPoints) {
        super.segmentImage(targetImage, interestPoints);
    }

    @Override
    public void deinit() {
        super.deinit();
    }

    public void releaseInstance() {
        // Only drops the static reference; deinit is not called here.
        sInstance = null;
    }
}
