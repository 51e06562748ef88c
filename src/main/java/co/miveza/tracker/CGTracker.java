/*
 * Declares native entry points for an object tracker in a shared library, loaded when the class
 * initialises; a load failure is only printed, so later native calls throw UnsatisfiedLinkError.
 */
package co.miveza.tracker;

public class CGTracker {

    public native boolean beginTracking (byte[] data, double x, double y, double width, double height);
    public native CGTrackerResult updateTracking(byte[] data, int imageRotationDegree);
    public native void endTracking();

    public native void setFrameSize(double x, double y, double width, double height, int cropHeight, int cropWidth);

    public native void initialiseTracking();
    public native boolean isReleased();
    static {
        try {
            System.loadLibrary("Tracking.miveza"); //matches {name} in lib{name}.so

        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

}
