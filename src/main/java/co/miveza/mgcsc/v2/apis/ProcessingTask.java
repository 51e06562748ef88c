package co.miveza.mgcsc.v2.apis;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

/**
 * Holds every argument by reference, including the frame bytes, which are not copied. It forwards
 * them unchanged to MivezaMGC._lambda$processing$8 when run, so the caller must not reuse data
 * before the task has run.
 */
public final class ProcessingTask implements Runnable {
    private final MivezaMGC mgc;
    private final byte[] data;
    private final int width;
    private final int height;
    private final int orientation;
    private final boolean mirrored;
    private final Face[] faces;
    private final Rect region;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private final int rotation;

    public ProcessingTask(MivezaMGC mgc, byte[] data, int width, int height, int orientation, boolean mirrored, Face[] faces, Rect region, int left, int top, int right, int bottom, int rotation) {
        this.mgc = mgc;
        this.data = data;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.mirrored = mirrored;
        this.faces = faces;
        this.region = region;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.rotation = rotation;
    }

    @Override
    public final void run() {
        MivezaMGC._lambda$processing$8(this.mgc, data, width, height, orientation, mirrored, faces, region, left, top, right, bottom, rotation);
    }
}
