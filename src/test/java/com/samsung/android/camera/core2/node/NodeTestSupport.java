/*
 * Shared fixtures for the node tests: a system property pointing at the test feature file, a
 * front-camera CamCapability registered with Robolectric's camera service, a packed NV21
 * ImageBuffer and a 64x48 preview Image. installDevice must run before node classes load.
 * frontCamera needs a Robolectric environment because it goes through the application context's
 * CameraManager. The preview frame cuts its Y, U and V planes out of one direct buffer so that the
 * chroma planes interleave in NV21 order.
 */
package com.samsung.android.camera.core2.node;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.util.Size;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The device the node tests run on: a front camera and a vendor library list naming the
 * front-camera families (test resource nodes/floating_feature.xml), and camera frames.
 */
final class NodeTestSupport {
    /**
     * 64x48 gives 3072 luma bytes and a 4608-byte NV21 frame.
     */
    static final Size PREVIEW_SIZE = new Size(64, 48);

    private NodeTestSupport() {
    }

    /** Points the floating features at the test device; call before any node class loads. */
    static void installDevice() {
        try {
            // A missing resource makes getResource return null, and a resource inside a jar cannot
            // become a File. Either failure surfaces as the IllegalStateException below.
            File features = new File(NodeTestSupport.class.getResource("/nodes/floating_feature.xml").toURI());
            System.setProperty("sem.floating_feature.file", features.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call returns a new CamCapability but registers camera id "1" with the same
     * CameraManager. The sensor reports a 640x480 active array, orientation 270 and only the
     * backward-compatible capability.
     */
    static CamCapability frontCamera() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        CameraManager manager = (CameraManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("1", characteristics);
        return new CamCapability(manager, "1");
    }

    /** A packed NV21 picture whose luma counts up. */
    static ImageBuffer picture(Size size) {
        // NV21 holds width*height luma bytes plus half that again of interleaved chroma. For 64x48
        // that is 3072 + 1536 = 4608.
        int length = size.getWidth() * size.getHeight() * 3 / 2;
        ImageInfo info = new ImageInfo(size, ImageFormat.YUV_420_888, 1000L, null, new ImageInfo.StrideInfo(size));
        ImageBuffer picture = ImageBuffer.allocate(length, info);
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is its index cut to 8 bits, so values run 0..127, then -128..-1, and the
            // pattern repeats every 256 bytes.
            data[i] = (byte) i;
        }
        picture.put(data);
        picture.rewind();
        return picture;
    }

    /** A YUV_420_888 preview frame with NV21-ordered chroma planes. */
    static Image previewFrame(long timestamp) {
        return new PreviewFrame(PREVIEW_SIZE.getWidth(), PREVIEW_SIZE.getHeight(), timestamp);
    }

    private static final class PreviewFrame extends Image {
        private final int mWidth;
        private final int mHeight;
        private final long mTimestamp;
        private final Plane[] mPlanes;

        PreviewFrame(int width, int height, long timestamp) {
            mWidth = width;
            mHeight = height;
            mTimestamp = timestamp;
            // The whole frame lives in one direct buffer. Each plane is a duplicate of it, so all
            // planes share its memory.
            ByteBuffer data = ByteBuffer.allocateDirect(width * height * 3 / 2);
            ByteBuffer luma = data.duplicate();
            luma.limit(width * height);
            // V starts right after luma and U one byte later, so with pixel stride 2 the chroma
            // bytes alternate V, U, which is NV21 order. For 64x48, V starts at 3072 and U at
            // 3073.
            ByteBuffer v = data.duplicate();
            v.position(width * height);
            ByteBuffer u = data.duplicate();
            u.position(width * height + 1);
            // slice puts each plane's position 0 at its start offset. Luma is capped at
            // width*height bytes, while the chroma slices run to the end of the buffer (1536 and
            // 1535 bytes for 64x48). Planes are listed Y, U, V, each with row stride width.
            mPlanes = new Plane[]{new FramePlane(luma.slice(), width, 1), new FramePlane(u.slice(), width, 2),
                    new FramePlane(v.slice(), width, 2)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return mPlanes;
        }

        /**
         * close does nothing, so the frame stays readable after a consumer closes it.
         */
        @Override
        public void close() {
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        FramePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            mBuffer = buffer;
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            // The same buffer object is returned on every call, so position changes made by one
            // reader carry over to later getBuffer calls.
            return mBuffer;
        }
    }
}
