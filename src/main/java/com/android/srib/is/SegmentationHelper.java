/*
 * Owns a master mask bitmap and an InteractiveSegmentation engine, and relays the engine's results
 * to the caller's SegmentationListener. processIS re-initialises the engine with each new bitmap,
 * rebuilding a black master mask sized to that bitmap, then passes the clicks and calls
 * validateEngine. Each mask the engine reports through InteractiveSegListener is drawn onto the
 * master mask, and the master mask is handed on.
 */
package com.android.srib.is;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class SegmentationHelper {
    private static final String TAG = "SegmentationHelper";
    private Context mContext;
    private Bitmap mInputBitmap;
    private SegmentationListener mListener;
    private Bitmap mMasterMask;

    private InteractiveSegmentation mInteractiveSeg;

    public SegmentationHelper(Context context, SegmentationListener listener) {
        mContext = context;
        mListener= listener;
        init();
    }

    public void init() {
        // Starts as a 400 by 400 black mask; initInteractiveSegmentation replaces it with one
        // sized to the input.
        mMasterMask = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        mMasterMask.eraseColor(Color.BLACK);

        mInteractiveSeg = new InteractiveSegmentation(mContext, new InteractiveSegListener() {
            @Override
            public void onMaskResult(Bitmap bitmap) {
                // Drawn at the origin with no paint over the current master mask, so pixels
                // outside the result's bounds keep their earlier values. The listener receives the
                // master mask object itself on every update.
                final Canvas canvas = new Canvas(mMasterMask);
                canvas.drawBitmap(bitmap,0,0, null);
                Log.d(TAG, "Segmentation Mask updated");
                mListener.onMaskUpdated(mMasterMask);
            }
        });

        Log.d(TAG,"Interactive Segmentation Object Created");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    public void initInteractiveSegmentation(Bitmap bitmap) {
        Log.d(TAG,"Inside initInteractiveSegmentation");

        if(mContext == null) {
            Log.d(TAG,"Context null");
            return;
        }

        mInputBitmap = bitmap;
        // A fresh mask on each call means every processIS starts from black; for example, a
        // 1024x768 input gives a 1024x768 mask.
        mMasterMask = Bitmap.createBitmap(mInputBitmap.getWidth(), mInputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        mMasterMask.eraseColor(Color.BLACK);
        Log.d(TAG,"Master mask created.");

        mInteractiveSeg.init(bitmap);
    }

    public void reset() {
        mMasterMask.eraseColor(Color.BLACK);

        // The listener gets a new all-white bitmap of the mask's size, while the master mask
        // itself is cleared to black.
        Bitmap bitmap = Bitmap.createBitmap(mMasterMask.getWidth(), mMasterMask.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        mListener.onMaskUpdated(bitmap);
    }

    public void processIS(Bitmap bitmap, ArrayList<Point> interactions){
        if(mContext == null) {
            Log.d(TAG,"Context null");
            return;
        }

        // Runs before passClicks so the engine and the master mask match this bitmap before clicks
        // arrive.
        initInteractiveSegmentation(bitmap);

        mInteractiveSeg.passClicks(interactions);
        mInteractiveSeg.validateEngine();
    }

    public void onDestroy() {
        if(mInteractiveSeg != null) {
            mInteractiveSeg.onDestroy();
        }
    }


    /**
     * Lets the engine deliver each mask result back to the helper.
     */
    public interface InteractiveSegListener {
        void onMaskResult(Bitmap bitmap);
    }
}
