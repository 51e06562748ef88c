/*
 * All thirteen values are kept in final fields when the object is built, so the call can run later
 * with exactly those arguments. The nv21 buffer, faces array and region are kept as references, so
 * any changes the caller makes to them before run executes are seen by the call.
 */
package co.miveza.mgcsc.apis;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

/**
 * Holds the arguments of one face-aware MivezaMGC processing call so it can run as a Runnable.
 * run() forwards them unchanged and in order to processingTask.
 */
public final class _$$Lambda$MivezaMGC$15AxGzprz7c0KvTuQox__kK3kAs implements Runnable {
   private final MivezaMGC f$0;
   private final byte[] f$1;
   private final int f$2;
   private final int f$3;
   private final int f$4;
   private final boolean f$5;
   private final Face[] f$6;
   private final Rect f$7;
   private final int f$8;
   private final int f$9;
   private final int f$10;
   private final int f$11;
   private final int f$12;

   public _$$Lambda$MivezaMGC$15AxGzprz7c0KvTuQox__kK3kAs(MivezaMGC mgc, byte[] nv21, int width, int height, int rotation, boolean mirrored, Face[] faces, Rect region, int offsetX, int offsetY, int previewWidth, int previewHeight, int param) {
      this.f$0 = mgc;
      this.f$1 = nv21;
      this.f$2 = width;
      this.f$3 = height;
      this.f$4 = rotation;
      this.f$5 = mirrored;
      this.f$6 = faces;
      this.f$7 = region;
      this.f$8 = offsetX;
      this.f$9 = offsetY;
      this.f$10 = previewWidth;
      this.f$11 = previewHeight;
      this.f$12 = param;
   }

   @Override
   public final void run() {
      // processingTask is static and takes the MivezaMGC instance as its first argument; the
      // fields f$1 to f$12 follow the constructor's parameter order.
      MivezaMGC.processingTask(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
   }
}
