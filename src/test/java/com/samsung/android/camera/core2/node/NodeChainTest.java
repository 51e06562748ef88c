package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.camera2.params.Face;
import android.media.Image;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.util.ImageBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import shadows.nodes.ShadowNativeNode;

/**
 * Node chains made as the makers make them carry a picture and a preview frame through the beauty
 * node to its output port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNativeNode.class)
public class NodeChainTest {
    static {
        NodeTestSupport.installDevice();
    }

    private final List<String> mErrors = new ArrayList<>();
    private final List<Face[]> mFaceDetections = new ArrayList<>();
    private BeautyNodeBase mBeautyNode;

    @Before
    public void setUp() throws Exception {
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
        pictureChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PICTURE);
        NodeChain<Image, Image> previewChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
        previewChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);
        List<ImageBuffer> received = new ArrayList<>();
        Node.setOutputPortDataCallback(mBeautyNode.OUTPUTPORT_PICTURE, (data, extra) -> received.add(data));

        pictureChain.initialize(true);
        mBeautyNode.setPreviewBeautyEnable(true);
        mBeautyNode.setBeautyFaceRetouchLevel(3);

        ImageBuffer picture = NodeTestSupport.picture(NodeTestSupport.PREVIEW_SIZE);
        byte[] before = new byte[picture.capacity()];
        picture.get(before);
        picture.rewind();
        ImageBuffer result = pictureChain.process(picture);

        assertSame(picture, result);
        assertEquals(List.of(picture), received);
        // The beauty library ran on the picture and reported the faces it found: none.
        assertEquals(1, mFaceDetections.size());
        assertEquals(0, mFaceDetections.get(0).length);
        byte[] after = new byte[result.capacity()];
        result.get(after);
        assertArrayEquals(before, after);
        assertEquals(List.of(), mErrors);

        Image frame = NodeTestSupport.previewFrame(2000L);
        assertSame(frame, previewChain.process(frame));
    }

    @Test
    public void aNodeThatIsNotActivePassesDataOnUnprocessed() {
        NodeChain<ImageBuffer, ImageBuffer> pictureChain = new NodeChain<>(
                new NodeChain.Key<ImageBuffer, ImageBuffer>(0, Node.PORT_TYPE_PICTURE) {});
        pictureChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PICTURE);
        pictureChain.initialize(false);
        mBeautyNode.setBeautyFaceRetouchLevel(3);

        ImageBuffer picture = NodeTestSupport.picture(NodeTestSupport.PREVIEW_SIZE);

        assertSame(picture, pictureChain.process(picture));
        // The beauty library never saw the picture.
        assertEquals(List.of(), mFaceDetections);
        assertTrue(mBeautyNode.isInitialized());
    }
}
