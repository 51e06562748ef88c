/*
 * Loads the native BestComposition library and exposes its version string.
 */
package co.miveza.mgcsc;

public class MivezaBestComposition {

  static {
    try {
      System.loadLibrary("BestComposition.miveza");
    }
    catch (UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
  }

  public static native String version();
}
