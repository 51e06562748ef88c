/*
 * Drives nodes through NodeChain and through direct calls. The cases are: the beauty node on a
 * picture chain and a preview chain, the same node left inactive, a SecHeifNode whose capture
 * result has no thumbnail size, an AgifNode whose target folder is missing, and an
 * ExternalJpegNode asked to crop a bokeh picture to its valid region. Callbacks append to lists,
 * so each test checks both what the node returned and what it reported. setUp builds a fresh
 * beauty node before every test.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.net.Uri;
import android.util.Rational;
import android.util.Size;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.jpeg.ExternalJpegNode;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import shadows.nodes.ShadowNativeNode;

/**
 * Node chains made as the makers make them carry a picture and a preview frame through the beauty
 * node to its output port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNativeNode.class)
public class NodeChainTest {
    static {
        // Runs once at class load, so the device NodeTestSupport installs is in place before setUp
        // creates any node.
        NodeTestSupport.installDevice();
    }

    /**
     * JUnit 4 creates a new instance for each test, so both lists start empty in every test.
     * onError adds "beauty" here, and each onSwFaceDetection call adds its array to
     * mFaceDetections.
     */
    private final List<String> mErrors = new ArrayList<>();
    private final List<Face[]> mFaceDetections = new ArrayList<>();
    private BeautyNodeBase mBeautyNode;

    @Before
    public void setUp() throws Exception {
        // Made through the factory for the front camera at preview size. Only the error and
        // face-detection callbacks record anything.
        mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                new BeautyNodeBase.BeautyInitParam(NodeTestSupport.PREVIEW_SIZE, NodeTestSupport.frontCamera()),
                new BeautyNodeBase.NodeCallback() {
                    @Override
                    public void onPreviewProcessResult(int result, Object data) {
                    }

                    @Override
                    public void onError() {
                        mErrors.add("beauty");
                    }

                    @Override
                    public void onSwFaceDetection(Face[] faces) {
                        mFaceDetections.add(faces);
                    }

                    @Override
                    public void onRelightData(RelightTransformData[] relightTransformData) {
                    }
                });
    }

    @Test
    public void carriesAPictureAndAPreviewFrameThroughTheBeautyNode() {
        NodeChain<ImageBuffer, ImageBuffer> pictureChain = new NodeChain<>(
                new NodeChain.Key<ImageBuffer, ImageBuffer>(0, Node.PORT_TYPE_PICTURE) {});
        // The same node is added to a picture chain here and to a preview chain below, each on its
        // own port type.
        pictureChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PICTURE);
        NodeChain<Image, Image> previewChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
        previewChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);
        List<ImageBuffer> received = new ArrayList<>();
        // Collects every buffer that leaves the beauty node's picture output port, so the test can
        // count exactly what was emitted.
        Node.setOutputPortDataCallback(mBeautyNode.OUTPUTPORT_PICTURE, (data, extra) -> received.add(data));

        // Only the picture chain is initialized. The preview chain is used below without its own
        // initialize call.
        pictureChain.initialize(true);
        mBeautyNode.setPreviewBeautyEnable(true);
        mBeautyNode.setBeautyFaceRetouchLevel(3);

        ImageBuffer picture = NodeTestSupport.picture(NodeTestSupport.PREVIEW_SIZE);
        // get(before) moves the read position to the end, so rewind sets it back to zero; without
        // it the node would be handed a buffer already read to its end.
        byte[] before = new byte[picture.capacity()];
        picture.get(before);
        picture.rewind();
        ImageBuffer result = pictureChain.process(picture);

        // The same buffer object must come back and must have been emitted to the port exactly
        // once.
        assertSame(picture, result);
        assertEquals(List.of(picture), received);
        // The beauty library ran on the picture and reported the faces it found: none.
        assertEquals(1, mFaceDetections.size());
        assertEquals(0, mFaceDetections.get(0).length);
        // Bytes equal to the snapshot show the node returned the picture's pixels unchanged for
        // this picture.
        byte[] after = new byte[result.capacity()];
        result.get(after);
        assertArrayEquals(before, after);
        assertEquals(List.of(), mErrors);

        Image frame = NodeTestSupport.previewFrame(2000L);
        // A preview frame stamped 2000 must also come back as the same object.
        assertSame(frame, previewChain.process(frame));
    }

    @Test
    public void aNodeThatIsNotActivePassesDataOnUnprocessed() {
        NodeChain<ImageBuffer, ImageBuffer> pictureChain = new NodeChain<>(
                new NodeChain.Key<ImageBuffer, ImageBuffer>(0, Node.PORT_TYPE_PICTURE) {});
        pictureChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PICTURE);
        // The chain is initialized with false. The node still reports initialized below, yet
        // processing leaves the picture to the chain's output untouched.
        pictureChain.initialize(false);
        mBeautyNode.setBeautyFaceRetouchLevel(3);

        ImageBuffer picture = NodeTestSupport.picture(NodeTestSupport.PREVIEW_SIZE);

        // The picture comes back as the same object, and no face-detection callback fires.
        assertSame(picture, pictureChain.process(picture));
        // The beauty library never saw the picture.
        assertEquals(List.of(), mFaceDetections);
        assertTrue(mBeautyNode.isInitialized());
    }

    @Test
    public void aHeifNodeTakesAPictureWhoseCaptureResultHasNoThumbnailSize() throws Exception {
        // Each onError code is appended here; the test expects exactly one, 0.
        List<Integer> heifErrors = new ArrayList<>();
        // A back camera with the exposure step and aperture that the HEIF's EXIF reads.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{1.8f});
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        CameraManager manager = (CameraManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CAMERA_SERVICE);
        // Registers these characteristics as camera "0", the id that CamCapability is built from
        // below.
        shadowOf(manager).addCamera("0", characteristics);
        // Built directly rather than through NodeFactory, with a capability read from the
        // registered back camera.
        SecHeifNode heifNode = new SecHeifNode(new CamCapability(manager, "0"), new SecHeifNode.NodeCallback() {
            @Override
            public void onThumbnail(DirectBuffer thumbnail, int imageFormat, Size thumbnailSize) {
            }

            @Override
            public void onError(int errorCode) {
                heifErrors.add(errorCode);
            }

            @Override
            public void onProgress(int percentage) {
            }
        });
        NodeChain<ImageBuffer, ImageBuffer> pictureChain = new NodeChain<>(
                new NodeChain.Key<ImageBuffer, ImageBuffer>(0, Node.PORT_TYPE_PICTURE) {});
        pictureChain.addNode(heifNode, SecHeifNode.class, Node.PORT_TYPE_PICTURE);
        pictureChain.initialize(true);

        // The camera's capture result, like the stand-in camera's, names no JPEG thumbnail size.
        TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), 0);
        // Reaches the CameraMetadataNative held in the result's mResults field and stores a sensor
        // timestamp of 1000. The ImageInfo below carries the same 1000.
        ReflectionHelpers.<CameraMetadataNative>getField(result, "mResults").set(CaptureResult.SENSOR_TIMESTAMP, 1000L);
        Size size = NodeTestSupport.PREVIEW_SIZE;
        ImageBuffer picture = NodeTestSupport.picture(size);
        // Gives the picture its size, the YUV_420_888 format, timestamp 1000, the capture result
        // and strides computed from the size.
        picture.setImageInfo(new ImageInfo(size, ImageFormat.YUV_420_888, 1000L, result, new ImageInfo.StrideInfo(size)));

        // The encoder stand-in writes no HEIF, so the node reports that and passes the picture on.
        assertSame(picture, pictureChain.process(picture));
        // Exactly one error, with code 0, is reported, and the same buffer is still returned.
        assertEquals(List.of(0), heifErrors);
    }

    @Test
    public void anAgifWhoseFileCannotBeWrittenIsNotReportedAsTaken() throws Exception {
        List<Uri> completed = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        // A 32x24 GIF size. Completion, progress and thumbnail reports are captured so the test
        // can check which of them happen.
        AgifNode agifNode = new AgifNode(new Size(32, 24), 10, new AgifNode.NodeCallback() {
            @Override
            public void onComplete(Uri result, Size pictureSize) {
                completed.add(result);
            }

            @Override
            public void onProgress(int count) {
                progress.add(count);
            }

            @Override
            public void onThumbnail(ByteBuffer bb, Size imageSize) {
            }
        }, ApplicationProvider.getApplicationContext());
        agifNode.initialize(true);
        // The folder the GIF was to go in is gone.
        File gone = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "gone/agif.gif");
        // Preparing still succeeds; the missing folder shows up only when the picture is stopped.
        assertTrue(agifNode.prepareTakePicture(Uri.fromFile(gone), 100));

        TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), 0);
        Size size = NodeTestSupport.PREVIEW_SIZE;
        ImageBuffer picture = NodeTestSupport.picture(size);
        picture.setImageInfo(new ImageInfo(size, ImageFormat.YUV_420_888, 1000L, result, new ImageInfo.StrideInfo(size)));
        // Node.set pushes the picture straight into the node's input port, with no chain involved.
        Node.set(agifNode.INPUTPORT_PICTURE, picture);
        agifNode.stopPicture();

        // One progress report with count 1 for the one picture. No file appears, and onComplete is
        // never called.
        assertEquals(List.of(1), progress);
        assertFalse(gone.exists());
        assertEquals(List.of(), completed);
    }

    @Test
    public void theJpegNodeEncodesOnlyTheValidRegionOfABokehPicture() throws Exception {
        List<Integer> jpegErrors = new ArrayList<>();
        // Built directly. Its errors are collected, and the test expects the list to stay empty.
        ExternalJpegNode jpegNode = new ExternalJpegNode(new JpegNodeBase.NodeCallback() {
            @Override
            public void onError(int errorCode) {
                jpegErrors.add(errorCode);
            }

            @Override
            public void onThumbnail(DirectBuffer buffer, int imageFormat, Size size) {
            }

            @Override
            public void onProgress(int percent) {
            }
        });
        jpegNode.initialize(true);
        // A default CompressConfiguration is set before any picture is encoded.
        jpegNode.setCompressConfiguration(new JpegNodeBase.CompressConfiguration());
        // A grey picture, bright only inside the valid region the capture reports.
        Size size = NodeTestSupport.PREVIEW_SIZE;
        // Rect spans x 16 to 47 and y 8 to 39, since right and bottom are exclusive, giving a
        // 32x32 region.
        Rect region = new Rect(16, 8, 48, 40);
        ImageBuffer picture = NodeTestSupport.picture(size);
        byte[] nv21 = new byte[picture.capacity()];
        for (int i = 0; i < nv21.length; i++) {
            int x = i % size.getWidth(), y = i / size.getWidth();
            // Rows below the image height are chroma bytes and are set to the neutral 128. Luma is
            // 200 inside the region and 30 outside. For example, x=16,y=8 gets 200, while x=48,y=8
            // gets 30 because contains excludes the right edge.
            nv21[i] = (byte) (y >= size.getHeight() ? 128 : region.contains(x, y) ? 200 : 30);
        }
        picture.put(nv21);
        picture.rewind();
        TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), 0);
        CameraMetadataNative metadata = ReflectionHelpers.getField(result, "mResults");
        metadata.set(CaptureResult.SENSOR_TIMESTAMP, 1000L);
        // The valid region travels in the capture result, and the bundle flag below asks the node
        // to crop the picture to it.
        metadata.set(SemCaptureResult.SCALER_VALID_IMAGE_REGION, region);
        picture.getImageInfo().setCaptureResult(result);
        ExtraBundle bundle = new ExtraBundle();
        bundle.put(ExtraBundle.SINGLE_BOKEH_INFO_NEED_CROP_PICTURE, true);

        // Called directly with the bundle rather than through a chain.
        ImageBuffer jpeg = jpegNode.processPicture(picture, bundle);

        assertEquals(List.of(), jpegErrors);
        // The JPEG's reported size must be 32x32, the region's width and height.
        assertEquals(new Size(region.width(), region.height()), jpeg.getImageInfo().getSize());
        byte[] encoded = new byte[jpeg.capacity()];
        jpeg.get(encoded);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(encoded));
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // getRGB & 0xff is the blue channel. With neutral chroma, luma 200 decodes near
                // 200 and luma 30 near 30, so a threshold of 150 fails on any pixel kept from
                // outside the region.
                assertTrue("bright at " + x + "," + y, (image.getRGB(x, y) & 0xff) > 150);
            }
        }
    }
}
