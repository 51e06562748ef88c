package co.miveza.cv.feature;

/**
 * Native scene matcher of the feature library: keeps the frames handed to storeData (oldest first)
 * and finds a point of a stored frame again in a new frame, in the 300-pixel input space.
 */
public class CGSceneSimilarity {

    static {
        try {
            System.loadLibrary("Feature.miveza");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public native void initialise(int inputSize, int rotation);

    public native void setFrameSize(int width, int height, int inputSize, int orientation);

    public native void storeData(byte[] nv21, int featureCount);

    public native void deleteHead();

    public native void deleteData();

    public native void release();

    /** Returns {x, y, status}; a status of 1 or less means found. */
    public native int[] findPreviousTargetInNewFrame(int index, int x, int y, byte[] nv21, int featureCount, float matchRatio, int threshold);
}
