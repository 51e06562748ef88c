/*
 * Holds the single current maker, its pending connection info, and a dedicated callback thread on
 * which the maker callbacks registered here are delivered. Requests store the maker and connection
 * info, and ConnectMakerRequest passes this holder's state callback and handler to
 * connectCamDevice. The state callback then builds or clears MakerPublicSettings and forwards
 * connect, disconnect and failure events to the MakerEventListener. The settings sit behind a lock
 * because they are written on the callback thread and read from the callers' threads.
 * startCallbackHandler has to run first, since the setters and the maker factories read
 * mCallbackHandler.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;

public class MakerHolder {

    private static final String STATIC_TAG = "MakerHolder";

    private Handler mCallbackHandler; /// MakerInterface callbacks are to be called in this thread.
    private HandlerThread mCallbackThread; /// MakerInterface callbacks are called in this thread.

    private MakerInterface mMaker;

    /**
     * Read and then cleared by ConnectMakerRequest.
     */
    private MakerConnectionInfo mConnectionInfo;

    /**
     * Non-null only from a connect callback until the next disconnect or failed-connect callback.
     */
    private MakerPublicSettings mMakerSettings; /// Public settings of the connected maker.
    private final Object mMakerSettingsLock = new Object();

    private MakerEventListener mMakerEventListener;

    public MakerHolder(MakerEventListener listener) {
        mMakerEventListener = listener;
    }

    /**
     * Dump last capture result
     */
    public void dumpLastCaptureResult() {
        // Like the callback setters below, this dereferences mMaker without a check, so it throws
        // NullPointerException if setCurrentMaker has not run.
        mMaker.dumpLatestRepeatingCaptureResult();
    }

    /**
     * Set AF information callback which is get invoked when CamDevice detects focus status.
     *
     * @param callback callback to be called
     */
    public void setAfInfoCallback(MakerInterface.AfInfoCallback callback) {
        mMaker.setAfInfoCallback(callback, mCallbackHandler);
    }

    /**
     * Set PictureCallback
     *
     * @param callback callback to be called
     */
    public void setPictureCallback(MakerInterface.PictureCallback callback) {
        mMaker.setPictureCallback(callback, mCallbackHandler);
    }

    /**
     * Set PreviewCallback
     *
     * @param callback callback to be called
     */
    public void setPreviewCallback(MakerInterface.PreviewCallback callback) {
        try {
            // This is the only setter that catches CamAccessException; the failure is logged and
            // the method returns normally.
            mMaker.setMainPreviewCallback(callback, mCallbackHandler);
        } catch (CamAccessException e) {
            Log.e(STATIC_TAG, "Failed to set preview callback : " + e.getMessage());
        }
    }

    /**
     * Set preview snapshot callback
     *
     * @param callback preview snapshot callback
     */
    public void setPreviewSnapShotCallback(MakerInterface.PreviewSnapShotCallback callback) {
        mMaker.setPreviewSnapShotCallback(callback, mCallbackHandler);
    }

    /**
     * Set preview state callback
     *
     * @param callback preview state callback
     */
    public void setPreviewStateCallback(MakerInterface.PreviewStateCallback callback) {
        mMaker.setPreviewStateCallback(callback, mCallbackHandler);
    }

    public void startCallbackHandler() {
        // A second call while the thread exists does nothing.
        if (mCallbackThread != null) return;

        Log.d(STATIC_TAG, "startCallbackHandler");

        // Setup HandlerThread
        mCallbackThread = new HandlerThread("CamDeviceCallbackThread");
        mCallbackThread.start();
        // The handler is bound to the new thread's looper, so everything posted through it runs in
        // order on that one thread.
        mCallbackHandler = new Handler(mCallbackThread.getLooper());
    }

    public void stopCallbackHandler() {
        Log.v(STATIC_TAG, "stopCallbackHandler E");
        if (mCallbackThread != null) {
            // quitSafely lets messages that are already due be handled before the looper stops,
            // and join waits for the thread to end.
            mCallbackThread.quitSafely();
            try {
                mCallbackThread.join();
            } catch (InterruptedException e) {
            }
            // Clearing the reference lets a later startCallbackHandler create a fresh thread; an
            // interrupt during join still reaches this line.
            mCallbackThread = null;
        }
        Log.v(STATIC_TAG, "stopCallbackHandler X");
    }

    public Handler getCallbackHandler() {
        return mCallbackHandler;
    }

    public MakerConnectionInfo getConnectionInfo() {
        return mConnectionInfo;
    }

    public void setConnectionInfo(MakerConnectionInfo connectionInfo) {
        mConnectionInfo = connectionInfo;
    }

    public MakerInterface getCurrentMaker() {
        return mMaker;
    }

    public void setCurrentMaker(MakerInterface currentMaker) {
        // Null is rejected, so once a maker has been set, getCurrentMaker never returns null
        // again.
        if (currentMaker == null) {
            throw new IllegalArgumentException("currentMaker is null");
        }

        mMaker = currentMaker;
    }

    public MakerPublicSettings getMakerPublicSettings() {
        synchronized (mMakerSettingsLock) {
            if (mMakerSettings == null) {
                // Null, with a warning, before the first connect or after a disconnect or failed
                // connect.
                Log.w(STATIC_TAG, "getMakerPublicSettings : mMakerSettings is null!");
            }
            return mMakerSettings;
        }
    }

    public MakerInterface.StateCallback getMakerStateCallback() {
        return mMakerStateCallback;
    }

    public interface MakerEventListener {
        void onConnected();
        void onDisconnected();
        void onConnectFailed();
    }

    /**
     * One instance serves every connect; its methods run on the handler that ConnectMakerRequest
     * takes from this holder.
     */
    private final MakerInterface.StateCallback mMakerStateCallback = new MakerInterface.StateCallback() {

        @Override
        public void onCamDeviceReady(MakerInterface maker, CamDevice camDevice) {
            Log.d(STATIC_TAG, "onCamDeviceReady : " + maker.getClass().getSimpleName());
        }

        @Override
        public void onCamDeviceConnected(MakerInterface maker, CamDevice camDevice) {
            Log.d(STATIC_TAG, "onCamDeviceConnected : " + maker.getClass().getSimpleName());

            synchronized (mMakerSettingsLock) {
                // A new wrapper around the connecting maker replaces any earlier one before the
                // listener is told.
                mMakerSettings = new MakerPublicSettings(maker);
            }

            mMakerEventListener.onConnected();
        }

        @Override
        public void onCamDeviceDisconnected(MakerInterface maker, CamDevice camDevice) {
            Log.d(STATIC_TAG, "onCamDeviceDisconnected : " + maker.getClass().getSimpleName());

            // On disconnect the listener runs first and the settings are cleared afterwards, so
            // during the listener call getMakerPublicSettings still returns the old wrapper.
            mMakerEventListener.onDisconnected();

            synchronized (mMakerSettingsLock) {
                mMakerSettings = null;
            }
        }

        @Override
        public void onCamDeviceConnectFailed(MakerInterface maker, CamDevice camDevice) {
            Log.e(STATIC_TAG, "onCamDeviceConnectFailed : " + maker.getClass().getSimpleName());

            // Same order as on disconnect: notify first, then clear.
            mMakerEventListener.onConnectFailed();

            synchronized (mMakerSettingsLock) {
                mMakerSettings = null;
            }
        }
    };
}
