/*
 * Wraps packed ARGB int pixels with their width and height. toRgbBytes fills rgbBytes with 3 bytes
 * per pixel, and copy gives a buffer with its own pixel array.
 */
package co.miveza.mgcsc.entities;

public class PixelBuffer {
	public final int[] pixels;
	public final int height;
	public final int width;
	public byte[] rgbBytes;

	public PixelBuffer(final int w, final int h) {
		this(new int[w * h], w, h);
	}

	public PixelBuffer(final int[] pixels, final int w, final int h) {
		this.pixels = pixels;
		this.width = w;
		this.height = h;
		this.rgbBytes = null;
	}

	// Packed ARGB pixels to interleaved RGB bytes
	public void toRgbBytes() {
		// Allocates a fresh array on every call, replacing any earlier result.
		rgbBytes = new byte[width * height * 3];
		for (int i = 0; i < this.pixels.length; i++) {
			// Shifting drops alpha and splits the channels, e.g. 0xFF336699 becomes the bytes
			// 0x33, 0x66, 0x99.
			rgbBytes[i * 3] = (byte) ((pixels[i] >> 16) & 0xff);
			rgbBytes[i * 3 + 1] = (byte) ((pixels[i] >> 8) & 0xff);
			rgbBytes[i * 3 + 2] = (byte) ((pixels[i]) & 0xff);
		}
	}

	public void setPixels(final int[] pixels) {
		// Copies this buffer's length from the source, so the source needs at least width * height
		// elements.
		System.arraycopy(pixels, 0, this.pixels, 0, this.pixels.length);
	}

	public PixelBuffer copy() {
		// The new buffer gets a new pixel array, but its rgbBytes start null until toRgbBytes runs
		// again.
		final PixelBuffer buffer = new PixelBuffer(width, height);
		buffer.setPixels(pixels);
		return buffer;
	}

	@Override
	public Object clone() {
		return copy();
	}
}
