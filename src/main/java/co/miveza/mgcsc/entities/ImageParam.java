/*
 * Bundles per-frame inputs: a head pose, a rectangle, face lists, camera2 detected faces, a
 * bvValue integer and integer afMode, afState, aeState and mode codes.
 */
package co.miveza.mgcsc.entities;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

import java.util.List;

public class ImageParam {
	public HeadPose headPose;
	public Rect cPixelRect;
	public List faces;
	public int bvValue;
	public Face[] detFaces;
	public int afMode;
	public int afState;
	public int aeState;
	public int mode;
}
