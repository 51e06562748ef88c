/*
 * Runs MivezaMGC work through a Handler supplied by setHandler, which must be set before updateMgc
 * or postRunnable is called. Each posted job runs inside runWhileBusy so other threads can poll
 * isBusy. updateMgc drops queued work, then swaps and releases engines from the handler's own
 * queue.
 */
package co.miveza.mgcsc;

import android.os.Handler;
import android.os.HandlerThread;

import co.miveza.mgcsc.apis.MivezaMGC;
import co.miveza.mgcsc.entities.MovementSuggestion;

public class MgcThread extends HandlerThread {

  public MovementSuggestion suggestion = new MovementSuggestion();
  /**
   * volatile so threads polling isBusy see the flag set while a posted job runs on the handler's
   * looper.
   */
  private volatile boolean busy;
  private Handler handler;
  private Handler callbackHandler;
  private MivezaMGC mgc;

  public MgcThread(String name) {
    super(name);
  }

  private void runWhileBusy(Runnable r) {
    busy = true;
    r.run();
    busy = false;
  }

  /**
   * Releases the current engine before replacing it; setMgc, by contrast, assigns without
   * releasing.
   */
  private void replaceMgc(MivezaMGC newMgc) {
    if (this.mgc != null) {
      this.mgc.doRelease();
    }
    this.mgc = newMgc;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  public void updateMgc(final MivezaMGC mgc) {
    // Queued jobs are dropped first so none reaches the old engine after the swap; suggestion
    // stays null until reassigned elsewhere.
    suggestion = null;
    handler.removeCallbacksAndMessages(null);
    handler.post(() -> this.replaceMgc(mgc));
  }

  public void postRunnable(Runnable r) {
    handler.post(() -> runWhileBusy(r));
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
