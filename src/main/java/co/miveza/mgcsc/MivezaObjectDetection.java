/*
 * Java binding to native object detection in the BestComposition library: initialise from
 * parameter paths, bytes or a database path, run detection on sized JPEG bytes, then release.
 */
package co.miveza.mgcsc;

import co.miveza.mgcsc.clib.ObjectResult;

public class MivezaObjectDetection {

  static {
    try {
      System.loadLibrary("BestComposition.miveza");
    }
    catch (UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
  }

  public static native String version();
  public static native void useGPU(boolean enable);

  public native void initOD(String paramPath, String configPath);
  public native void initOD(byte[] paramData);
  public native ObjectResult[] objectDetection(byte[] JpegBytesData, int w, int h);
  public native void releaseOD();

  public native void initODWithPath(String dbPath, int w, int h);
}
