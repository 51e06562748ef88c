/*
 * Runs MivezaMGC work through a HandlerThread. setHandler must supply the handler before postMgc
 * or postRunnable, which queue tasks on it. busy is volatile, so other threads can poll isBusy
 * while a posted runnable runs.
 */
package co.miveza.mgcsc.v2;

import android.os.Handler;
import android.os.HandlerThread;

import co.miveza.mgcsc.entities.MovementSuggestion;
import co.miveza.mgcsc.v2.apis.MivezaMGC;

public class MgcThread extends HandlerThread {
    private Handler handler;
    private MivezaMGC mgc;
    private Handler callbackHandler;
    private volatile boolean busy;

    public MgcThread(String alias) {
        super(alias);
    }

    public MovementSuggestion suggestion = new MovementSuggestion();

    private void runWhileBusy(Runnable runnable){
        busy = true;
        runnable.run();
        busy = false;
    }

    /**
     * Releases the previous instance before installing the new one; setMgc replaces it without
     * releasing.
     */
    private void swapMgc(MivezaMGC mgc){
        final MivezaMGC _mgc = this.mgc;
        if (_mgc != null){
            _mgc.doRelease();
        }
        this.mgc = mgc;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void postMgc(MivezaMGC mgc) {
        // Removing all callbacks drops queued runnables that have not started, so they do not run
        // after the swap is queued.
        suggestion = null;
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> swapMgc(mgc));
    }

    public void postRunnable(Runnable runnable){
        handler.post(() -> runWhileBusy(runnable));
    }

    public boolean isBusy() {
        return busy;
    }

    public MivezaMGC getMgc() {
        return mgc;
    }

    public void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public void setMgc(MivezaMGC mgc) {
        this.mgc = mgc;
    }

    public Handler getCallbackHandler() {
        return callbackHandler;
    }
}
