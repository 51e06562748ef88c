package co.miveza.mgcsc.clib;

/**
 * A scored crop window as the native smart-crop engine returns it, in pixels of its input.
 * Separate from entities.CropWindow, the Java-side result.
 */
public class CropWindow {
	public float left;
	public float top;
	public float right;
	public float bottom;
	public double angle;
	public float score;

	public CropWindow(float left, float top, float right, float bottom, double angle, float score) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.angle = angle;
		this.score = score;
	}
}
