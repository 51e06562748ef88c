/*
 * Tracks when the camera's start-preview request takes effect and passes that event on to
 * listeners. onStartPreviewRequested stores the request's sequence id. onPreviewRequestApplied
 * compares each applied id against it; once an id at or after it arrives, it completes
 * START_PREVIEW in the engine's request queue. On the UI thread it then resumes the ARCore session
 * in ARCore mode and notifies the generic, thumbnail and registered preview listeners. The stored
 * id is reset to -1 afterwards, so completion fires once per start request; the other callbacks
 * only log.
 */
package com.samsung.android.spacear.camera.engine;

import android.util.Log;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.spacear.camera.engine.request.RequestId;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.sec.android.app.TraceWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestEventManager implements InternalEngine.RequestEventListener, MakerInterface.PreviewStateCallback {
    /**
     * Marks that no start-preview request is waiting to be applied.
     */
    private static final int INITIAL_START_PREVIEW_SEQUENCE_ID = -1;
    private static final String TAG = "RequestEventManager";
    private final CommonEngine mEngine;
    /**
     * Copy-on-write, so the UI-thread loop iterates a snapshot while listeners are registered or
     * removed from other threads.
     */
    private final List<Engine.PreviewEventListener> mPreviewEventListeners = new CopyOnWriteArrayList<>();
    private int mStartPreviewSequenceId = INITIAL_START_PREVIEW_SEQUENCE_ID;

    RequestEventManager(CommonEngine engine) {
        this.mEngine = engine;
    }

    public void onApplySettingsRequested(int id) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onApplySettingsRequested : ");
        stringBuilder.append(id);
        Log.d(TAG, stringBuilder.toString());
    }

    public void onPreviewRequestApplied(int id, CamDevice device) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onPreviewRequestApplied : sequenceId = ");
        stringBuilder.append(id);
        stringBuilder.append(", mStartPreviewSequenceId = ");
        stringBuilder.append(this.mStartPreviewSequenceId);
        Log.d(TAG, stringBuilder.toString());
        // For example, with a stored id of 5, an applied id of 4 does nothing, and 5 or 7
        // completes the start. While the id is -1 nothing completes.
        boolean previewStarted = this.mStartPreviewSequenceId != INITIAL_START_PREVIEW_SEQUENCE_ID && this.mStartPreviewSequenceId <= id;
        if (previewStarted) {
            TraceWrapper.asyncTraceEnd("StartPreviewRequest", 0);
            Log.i("SpaceARPerformance", "Device - StartPreviewRequest : End[" + System.currentTimeMillis() + "]");
            // The request queue is notified on the callback thread right away; listener
            // notification waits for the UI thread.
            this.mEngine.getRequestQueue().notifyRequest(RequestId.START_PREVIEW);
            this.mEngine.postToUiThread(() -> {
                if (this.mEngine.getARProcessor().isProcessorModeArCore()) {
                    try {
                        // A CameraNotAvailableException from resume() is only logged, and the
                        // listeners below are still notified.
                        if (this.mEngine.getArCoreSession() != null) {
                            Log.d(TAG, "ARCore session resume");
                            this.mEngine.getArCoreSession().resume();
                        }
                    } catch (CameraNotAvailableException e) {
                        StringBuilder errorBuilder = new StringBuilder();
                        errorBuilder.append("ARCore session resume exception : ");
                        errorBuilder.append(e.toString());
                        Log.e(TAG, errorBuilder.toString());
                    }
                }
                if (this.mEngine.getGenericEventListener() != null) {
                    this.mEngine.getGenericEventListener().onStartPreviewCompleted();
                }
                for (Engine.ThumbnailEventListener listener : this.mEngine.getThumbnailEventListeners()) {
                    listener.onThumbnailTaken();
                }
                for (Engine.PreviewEventListener listener2 : this.mPreviewEventListeners) {
                    listener2.onStartPreviewCompleted();
                }
            });
            // The reset happens right after posting, not after the UI work runs, so a later
            // applied id cannot trigger a second completion.
            this.mStartPreviewSequenceId = INITIAL_START_PREVIEW_SEQUENCE_ID;
        }
    }

    public void onPreviewRequestError(int id, CamDevice device) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onPreviewRequestError : ");
        stringBuilder.append(id);
        Log.d(TAG, stringBuilder.toString());
    }

    public void onPreviewRequestRemoved(int id, CamDevice device) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onPreviewRequestRemoved : ");
        stringBuilder.append(id);
        Log.d(TAG, stringBuilder.toString());
    }

    public void onResumeVideoRecordingRequested(int id) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onResumeVideoRecordingRequested : ");
        stringBuilder.append(id);
        Log.d(TAG, stringBuilder.toString());
    }

    public void onStartPreviewRequested(int id) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onStartPreviewRequested : ");
        stringBuilder.append(id);
        Log.d(TAG, stringBuilder.toString());
        // A newer request replaces the stored id, so applied ids below the new one no longer
        // complete the start.
        this.mStartPreviewSequenceId = id;
        this.mEngine.postToUiThread(() -> {
            if (this.mEngine.getGenericEventListener() != null) {
                this.mEngine.getGenericEventListener().onStartPreviewRequested();
            }
        });
    }

    public void onStartVideoRecordingRequested(int id) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onStartVideoRecordingRequested : ");
        stringBuilder.append(id);
        Log.d(TAG, stringBuilder.toString());
    }

    void registerPreviewEventListener(Engine.PreviewEventListener listener) {
        // Adding the same listener twice is ignored; contains() compares with equals().
        if (!this.mPreviewEventListeners.contains(listener)) {
            this.mPreviewEventListeners.add(listener);
        }
    }

    void unregisterPreviewEventListener(Engine.PreviewEventListener listener) {
        this.mPreviewEventListeners.remove(listener);
    }
}
