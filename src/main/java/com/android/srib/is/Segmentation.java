/*
 * Gives callers one entry point for segmentation. init builds a SegmentationHelper bound to the
 * caller's listener. segmentImage forwards a bitmap and click points to that helper, and deinit
 * releases it. init must run first, since the other two calls use the helper it creates.
 */
package com.android.srib.is;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;

public class Segmentation {
    public static final String VERSION = "0.0.3";
    private static final String TAG = "InteractiveSegmentation";
    private static Segmentation instance = null;

    private SegmentationHelper mSegHelper;

    protected Segmentation(
            AssetManager assetManager,
            Context context
    ) {
        Log.d(TAG,"Creating InteractiveSegmentation instance");
        if(instance != null)
            throw new RuntimeException("Cannot create, please use getInstance");

        Log.d(TAG, "SDK Version " + VERSION);
    }

    /**
     * Destroys any earlier helper before replacing it, so calling init again releases the previous
     * engine. The method always returns true.
     */
    public boolean init(Context context, SegmentationListener listener){
        Log.d(TAG,"In init() ");
        if(mSegHelper != null)
            mSegHelper.onDestroy();
        mSegHelper = new SegmentationHelper(context, listener);

        return true;
    }

    public void deinit(){
        Log.d(TAG,"In deninit()");
        mSegHelper.onDestroy();
    }

    public void segmentImage(Bitmap mBitmap, ArrayList<Point> interactions){
        Log.d(TAG,"<<<<<<<<<< segmentImage Starts >>>>>>>>>>");

        // Results are not returned here; they reach the listener passed to init.
        mSegHelper.processIS(mBitmap, interactions);

        Log.d(TAG,"<<<<<<<<<< segmentImage Ends >>>>>>>>>>");
    }

}
