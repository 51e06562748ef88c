/*
 * Holds one click: its coordinate pair, whether it is positive, its order index and whether it was
 * simulated; the three-argument constructor sets simulated to false.
 */
package com.android.srib.is;

public class Click {
    public float[] coords;
    public boolean isSimulated;
    public boolean is_positive;
    public int indx;

    public Click(float[] coords, boolean is_positive, int indx,
                 boolean isSimulated) {
        this.coords = coords;
        this.is_positive = is_positive;
        this.indx = indx;
        this.isSimulated = isSimulated;
    }

    public Click(float[] coords, boolean is_positive, int indx) {
        this.coords = coords;
        this.is_positive = is_positive;
        this.indx = indx;
        this.isSimulated = false;
    }

    /**
     * Reads only the first two coordinates; for example, coords {12, 30} with indx 2 gives {12,
     * 30, 2.0}.
     */
    public float[] coords_and_indx() {
        float[] r = new float[3];
        r[0] = coords[0];
        r[1] = coords[1];
        r[2] = indx;
        return r;
    }

    @Override
    public String toString() {
        return "Click : " + coords[0] + "," + coords[1] + ", isPositive: " + is_positive;
    }

}
