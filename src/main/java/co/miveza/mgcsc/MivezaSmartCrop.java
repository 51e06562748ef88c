/*
 * Java binding to the native smart-crop model in the BestComposition library. Callers initialise a
 * network from paths, bytes or a database path, request top-scoring crop windows of a given size
 * for an RGB888 frame, and release the network when done.
 */
package co.miveza.mgcsc;

import co.miveza.mgcsc.clib.CropWindow;

import java.nio.ByteBuffer;

public class MivezaSmartCrop {

  static {
    try {
      System.loadLibrary("BestComposition.miveza");
    } catch (UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
  }

  public static native String version();

  public static native void useGPU(boolean enable);

  public native void initSC(String paramPath, String configPath);

  public native void initSC(byte[] paramData);

  public native CropWindow[] getTopScoreCrops(byte[] RGB888Data, int w, int h, int winW, int winH);

  public native void releaseSC();

  public native void initSCTEST(String paramPath, String configPath);

  public native ByteBuffer initSCTESTWithInstance(String protoPath, String paramPath);

  /**
   * The WithInstance variants return a ByteBuffer handle that getTopScoreCropsWithInstance and
   * releaseSCWithInstance take back, while the other init and release methods take no handle.
   */
  public native ByteBuffer initSCWithInstance(String protoPath, String paramPath);

  public native ByteBuffer initSCWithInstance(byte[] configData);

  public native CropWindow[] getTopScoreCropsWithInstance(byte[] RGB888Data, int w, int h, int winW, int winH, ByteBuffer mNet);

  public native void releaseSCWithInstance(ByteBuffer mNet);

  public native ByteBuffer initSCWithPath(String dbPath, int w, int h);
}
