/*
 * Applies the maker's public settings when a caller-supplied updater reports a change, then
 * reports the resulting sequence number to the engine's request event listener. The updater edits
 * the settings object held by the MakerHolder, and its boolean result gates every later step. A
 * camera access or invalid-operation failure moves the engine toward SHUTDOWN and discards the
 * request, so no sequence is reported.
 */
package com.samsung.android.spacear.camera.engine.request;

import android.util.Log;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;

class ApplySettingsRequest extends Request {

    private static final String TAG = "ArRequest";

    /**
     * Supplied per request; its update result decides whether applySettings runs at all.
     */
    private InternalEngine.MakerPublicSettingsUpdater mUpdater;

    ApplySettingsRequest(@NonNull MakerHolder makerHolder, @NonNull InternalEngine engine,
                         @NonNull RequestId requestId, @NonNull InternalEngine.MakerPublicSettingsUpdater updater) {
        super(makerHolder, engine, requestId);
        mUpdater = updater;
    }

    @Override
    void execute() {
        // A false result means nothing changed, so neither the maker nor the listener is touched.
        if (!mUpdater.update(mMakerHolder.getMakerPublicSettings())) {
            Log.w(TAG, "ApplySettingsRequest : Returned, no need to update maker public settings");
            return;
        }

        MakerInterface currentMaker = mMakerHolder.getCurrentMaker();

        int seq;
        try {
            // In ARCore mode the maker does not apply settings; report sequence 0.
            seq = mEngine.getARProcessor().isProcessorModeArCore() ? 0 : currentMaker.applySettings();
        }
        catch (CamAccessException e) {
            // The access failure's reason goes to the engine before the state change. The return
            // that follows is required because seq is unassigned on this path.
            Log.e(TAG, "CamAccessException : " + e.getMessage());
            mEngine.handleCamAccessException(e.getReason());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        }
        catch (InvalidOperationException e) {
            Log.e(TAG, "InvalidOperationException : " + e.getMessage());
            setNextState(Engine.State.SHUTDOWN);
            discard();
            return;
        }
        mEngine.getRequestEventListener().onApplySettingsRequested(seq);
    }

    @Override
    boolean isSupportedCaptureState(@NonNull Engine.CaptureState currentCaptureState) {
        // PREPARING is accepted but CAPTURING is not, so a settings request that arrives during a
        // capture fails this check.
        return currentCaptureState == Engine.CaptureState.IDLE
                || currentCaptureState == Engine.CaptureState.RECORDING
                || currentCaptureState == Engine.CaptureState.BACKGROUND_RECORDING
                || currentCaptureState == Engine.CaptureState.PREPARING;
    }

    @Override
    boolean isSupportedState(@NonNull Engine.State currentState) {
        return currentState == Engine.State.PREVIEWING;
    }
}
