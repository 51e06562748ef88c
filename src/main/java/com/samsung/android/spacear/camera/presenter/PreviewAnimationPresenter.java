/*
 * Turns capture and preview events into on-screen preview animations: a shutter effect, a
 * camera-switch transition, an aspect-ratio change with top and bottom bars sliding in, and plain
 * bar sizing otherwise. The callbacks only choose the animation and post a message to VIHandler.
 * VIHandler runs on the main looper and collects the surface size, camera facing, display rotation
 * and orientation before calling the view. For a ratio change, the snapshot callback stores the
 * old preview rectangle in mPreviousPreviewRect, and the later layout change compares it with the
 * new rectangle. The listeners stay registered from start() until stop().
 */
package com.samsung.android.spacear.camera.presenter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.android.spacear.camera.contract.PreviewAnimationContract;
import com.samsung.android.spacear.camera.interfaces.ARProcessor;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.common.util.Util;

import java.lang.ref.WeakReference;

public class PreviewAnimationPresenter extends AbstractPresenter<PreviewAnimationContract.View> implements
        PreviewAnimationContract.Presenter, Engine.PreviewEventListener,
        ARProcessor.ShutterEventListener, ARProcessor.PreviewSnapShotEventListener,
        CameraContext.PreviewLayoutChangedListener {

    private static final String TAG = "PreviewAnimationPresenter";

    /**
     * Message codes for VIHandler.handleMessage, each mapped to exactly one view animation call.
     */
    private static final int MSG_START_SHUTTER_ANIMATION = 1;
    private static final int MSG_START_CAMERA_SWITCHING_ANIMATION = 2;
    private static final int MSG_START_PREVIEW_RATIO_CHANGE_ANIMATION = 3;
    private static final int MSG_START_PREVIEW_TOP_SLIDE_IN_ANIMATION = 4;
    private static final int MSG_START_PREVIEW_BOTTOM_SLIDE_IN_ANIMATION = 5;

    private VIHandler mVIHandler;
    /**
     * Preview rectangle from before a ratio change, captured when its snapshot arrives; both the
     * layout-change comparison and the handler read it afterwards.
     */
    private Rect mPreviousPreviewRect;

    public PreviewAnimationPresenter(CameraContext cameraContext,
            Engine engine,
            PreviewAnimationContract.View view) {
        super(cameraContext, engine, view);
        mPreviousPreviewRect = new Rect();
        mVIHandler = new VIHandler(this);
    }

    /**
     * The area outside the preview is split into a top bar from 0 to the preview top and a bottom
     * bar from the preview bottom to the screen height. A bar stays an empty Rect when the preview
     * reaches that screen edge.
     */
    @Override
    public void onPreviewLayoutChanged() {
        CameraSettings.PreviewAnimationType animationType = mCameraSettings.getPreviewAnimationType();

        Log.v(TAG, "onPreviewLayoutChanged, mCurrentAnimationType = " + animationType);

        Rect previewRect = mCameraContext.getPreviewLayoutRect();

        Rect topRect = new Rect();
        Rect bottomRect = new Rect();

        int screenWidth = Util.getScreenWidthPixels(mCameraContext.getContext());
        int screenHeight = Util.getScreenHeightPixels(mCameraContext.getContext());

        if (previewRect.top > 0) {
            topRect.set(0, 0, screenWidth, previewRect.top);
        }

        if (previewRect.bottom < screenHeight) {
            bottomRect.set(0, previewRect.bottom, screenWidth, screenHeight);
        }

        // Example: the old rectangle spans top 0 to bottom 2400 and the new one spans 300 to 2100.
        // Because 0 < 300, a top slide-in is posted, and because 2400 > 2100, a bottom slide-in is
        // posted. If the new preview is as tall or taller, nothing is posted.
        if (animationType == CameraSettings.PreviewAnimationType.PREVIEW_RATIO_CHANGE) {
            if (mPreviousPreviewRect.top < previewRect.top) {
                mVIHandler.sendMessage(
                        mVIHandler.obtainMessage(MSG_START_PREVIEW_TOP_SLIDE_IN_ANIMATION,
                                previewRect));
            }

            if (mPreviousPreviewRect.bottom > previewRect.bottom) {
                mVIHandler.sendMessage(
                        mVIHandler.obtainMessage(
                                MSG_START_PREVIEW_BOTTOM_SLIDE_IN_ANIMATION, previewRect));
            }
        } else {
            // For any other animation type the bars are sized at once. The top bar always gets the
            // full screen width, even with height 0, while an empty bottom bar gets width 0.
            mView.setTopRectSize(screenWidth, topRect.height());
            mView.setBottomRectSize(bottomRect.width(), bottomRect.height());
        }
    }

    @Override
    public void rotateView(float rotateAngle) {
        // no-op
    }

    @Override
    public void onPreviewSnapShotTaken(Bitmap bitmap) {
        Log.v(TAG, "onPreviewSnapShotTaken" + bitmap);
        startPreviewAnimation(mCameraSettings.getPreviewAnimationType(), bitmap);
    }

    @Override
    public void onShutter() {
        Log.v(TAG, "onShutter");
        mVIHandler.sendEmptyMessage(MSG_START_SHUTTER_ANIMATION);
    }

    /**
     * The running animation is hidden first, because hidePreviewAnimation reads the current type.
     * Resetting the type to NONE afterward stops later snapshots and layout changes from being
     * treated as part of this transition.
     */
    @Override
    public void onStartPreviewCompleted() {
        Log.v(TAG, "onStartPreviewCompleted");
        hidePreviewAnimation();
        mCameraSettings.setPreviewAnimationType(CameraSettings.PreviewAnimationType.NONE);
    }

    @Override
    public void onUIMessageEvent(PresenterEvents.Event uiEvent) {
        // no-op
    }

    @Override
    public void onNormalMessageEvent(PresenterEvents.Event normalEvent) {
        // no-op
    }

    /**
     * Hooks this presenter into preview-started, layout-change, shutter and snapshot callbacks.
     * stop() undoes each of these, clearing the AR processor listeners by setting them to null.
     */
    @Override
    public void start() {
        mEngine.registerPreviewEventListener(this);
        mCameraContext.registerPreviewLayoutChangedListener(this);
        mEngine.getARProcessor().setShutterEventListener(this);
        mEngine.getARProcessor().setPreviewSnapShotEventListener(this);
    }

    @Override
    public void stop() {
        mEngine.unregisterPreviewEventListener(this);
        mCameraContext.unregisterPreviewLayoutChangedListener(this);
        mEngine.getARProcessor().setShutterEventListener(null);
        mEngine.getARProcessor().setPreviewSnapShotEventListener(null);
    }

    /**
     * Closes whichever animation the current type started. NONE has nothing to hide.
     */
    private void hidePreviewAnimation() {
        switch (mCameraSettings.getPreviewAnimationType()) {
            case NONE:
                break;
            case SWITCH_CAMERA:
                mView.hideCameraSwitchAnimation();
                break;
            case PREVIEW_RATIO_CHANGE:
                mView.hidePreviewRatioChangeAnimation(mCameraContext.getPreviewLayoutRect());
                break;
        }
    }

    /**
     * Only SWITCH_CAMERA and PREVIEW_RATIO_CHANGE post work. The snapshot bitmap is carried in
     * msg.obj.
     */
    private void startPreviewAnimation(CameraSettings.PreviewAnimationType type, Bitmap bitmap) {
        switch (type) {
            case NONE:
                break;
            case SWITCH_CAMERA:
                mVIHandler.sendMessage(
                        mVIHandler.obtainMessage(MSG_START_CAMERA_SWITCHING_ANIMATION, bitmap));
                break;
            case PREVIEW_RATIO_CHANGE:
                // The rectangle is copied before posting, because the handler and
                // onPreviewLayoutChanged read mPreviousPreviewRect later as the "before" state of
                // the ratio change.
                mPreviousPreviewRect.set(mCameraContext.getPreviewLayoutRect());
                mVIHandler.sendMessage(
                        mVIHandler.obtainMessage(MSG_START_PREVIEW_RATIO_CHANGE_ANIMATION, bitmap));
                break;
        }
    }

    /**
     * Holds the presenter through a WeakReference, so queued messages do not keep it reachable.
     */
    private static class VIHandler extends Handler {
        private final WeakReference<PreviewAnimationPresenter> mPreviewAnimationPresenter;

        private VIHandler(PreviewAnimationPresenter previewAnimationPresenter) {
            // Bound to the main looper, so every view call runs on the UI thread whichever thread
            // the engine callbacks arrive on.
            super(Looper.getMainLooper());
            mPreviewAnimationPresenter = new WeakReference<>(previewAnimationPresenter);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage :: msg.what = " + msg.what);

            PreviewAnimationPresenter previewAnimationPresenter = mPreviewAnimationPresenter.get();

            // The presenter has already been collected, so the message is dropped.
            if (previewAnimationPresenter == null) {
                Log.w(TAG, "handleMessage - previewAnimationPresenter is not running, return.");
                return;
            }

            // These values are gathered for every message, although only the camera-switch and
            // ratio-change animations use them.
            int fixedWidth = previewAnimationPresenter.mEngine.getFixedSurfaceSize().getWidth();
            int fixedHeight = previewAnimationPresenter.mEngine.getFixedSurfaceSize().getHeight();
            boolean isBackCamera =
                    previewAnimationPresenter.mCameraSettings.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK;
            int displayRotation = Util.getDisplayRotation(previewAnimationPresenter.mCameraContext.getActivity());
            boolean isLandscape = Util.isDeviceLandscape(previewAnimationPresenter.mCameraContext.getActivity());

            switch (msg.what) {
                case MSG_START_SHUTTER_ANIMATION:
                    previewAnimationPresenter.mView.startShutterAnimation();
                    break;
                case MSG_START_CAMERA_SWITCHING_ANIMATION:
                    previewAnimationPresenter.mView.startCameraSwitchAnimation((Bitmap) msg.obj,
                            fixedWidth,  fixedHeight,
                            previewAnimationPresenter.mCameraContext.getPreviewLayoutRect(),
                            isBackCamera, displayRotation, isLandscape);
                    break;
                case MSG_START_PREVIEW_RATIO_CHANGE_ANIMATION:
                    previewAnimationPresenter.mView.startPreviewRatioChangeAnimation((Bitmap) msg.obj,
                            fixedWidth,  fixedHeight, previewAnimationPresenter.mPreviousPreviewRect,
                            isBackCamera, displayRotation, isLandscape);
                    break;
                case MSG_START_PREVIEW_TOP_SLIDE_IN_ANIMATION:
                    // Slide-ins receive the stored old rectangle and the new layout rectangle
                    // carried in msg.obj.
                    previewAnimationPresenter.mView.startPreviewTopRectSlideInAnimation(
                            previewAnimationPresenter.mPreviousPreviewRect, (Rect) msg.obj);
                    break;
                case MSG_START_PREVIEW_BOTTOM_SLIDE_IN_ANIMATION:
                    previewAnimationPresenter.mView.startPreviewBottomRectSlideInAnimation(
                            previewAnimationPresenter.mPreviousPreviewRect, (Rect) msg.obj);
                    break;
            }
        }
    }
}
