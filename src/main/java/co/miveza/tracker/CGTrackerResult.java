/*
 * Mutable holder for a tracked box's position, size and whether an object was found.
 */
package co.miveza.tracker;

public class CGTrackerResult {
    public double x;
    public double y;
    public double width;
    public double height;
    public boolean hasObject;
}
