/*
 * Builds the front camera's beauty, human tracking, face landmark, facial attribute and face
 * recognition nodes through NodeFactory, puts them into three NodeChains, and links the landmark
 * and tracking output ports to the attribute and recognition input ports. It then checks two
 * things: one preview frame passes through both preview chains unchanged, and one picture pushed
 * into the background chain makes four callbacks fire. The order is fixed: create, chain and
 * connect first, then initialize, then wait for activation, and only then process.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.ImageBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shadows.nodes.ShadowNativeNode;

/**
 * The front camera's nodes and chains, made and linked as the AR photo maker makes them, start
 * and pass preview frames; the background chain's results reach every callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNativeNode.class)
public class FrontCameraChainTest {
    static {
        // Runs once when the class loads, before any test method, so every node created below sees
        // the device that NodeTestSupport installs.
        NodeTestSupport.installDevice();
    }

    /**
     * Each latch starts at one and is counted down by a single callback, so one result is enough
     * for its await to return true. Any later result leaves it at zero.
     */
    private final CountDownLatch mLandmarks = new CountDownLatch(1);
    private final CountDownLatch mTracking = new CountDownLatch(1);
    private final CountDownLatch mAttributes = new CountDownLatch(1);
    /**
     * Reaches zero only through the recognition node, which gets its input solely from the
     * landmark node's FR port, connected below.
     */
    private final CountDownLatch mFeatures = new CountDownLatch(1);

    @Test
    public void initialisesAndPassesPreviewFrames() throws Exception {
        // This capability goes into the beauty, tracking and landmark init params; the attribute
        // and recognition nodes get only the size.
        CamCapability camCapability = NodeTestSupport.frontCamera();
        Size previewSize = NodeTestSupport.PREVIEW_SIZE;

        // Every beauty callback is empty, so this node is checked only through isActivated and
        // through what its preview chain returns.
        BeautyNodeBase beautyNode = NodeFactory.create(BeautyNodeBase.class,
                new BeautyNodeBase.BeautyInitParam(previewSize, camCapability), new BeautyNodeBase.NodeCallback() {
                    @Override
                    public void onPreviewProcessResult(int result, Object data) {
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onSwFaceDetection(Face[] faces) {
                    }

                    @Override
                    public void onRelightData(RelightTransformData[] relightTransformData) {
                    }
                });
        // This is the one node the polling loop below waits on.
        beautyNode.initialize(true, true);
        beautyNode.setPreviewBeautyEnable(true);
        // The same tracking node is placed in two chains, background and tracking preview, and
        // also feeds the attribute node through its FA port.
        HumanTrackingNodeBase humanTrackingNode = NodeFactory.create(HumanTrackingNodeBase.class,
                new HumanTrackingNodeBase.HumanTrackingInitParam(previewSize, camCapability),
                new HumanTrackingNodeBase.NodeCallback() {
                    @Override
                    public void onHumanTrackingData(byte[] data, Rect[] faces, Rect[] bodies) {
                        mTracking.countDown();
                    }
                });
        FaceLandmarkNodeBase faceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                new FaceLandmarkNodeBase.FaceLandmarkInitParam(previewSize, camCapability),
                new FaceLandmarkNodeBase.NodeCallback() {
                    @Override
                    public void onFaceLandmarkData(byte[] data) {
                        mLandmarks.countDown();
                    }
                });
        // Built from the size alone. Its single FA input is fed by both the landmark and the
        // tracking node, so an attribute result can come through either path.
        FacialAttributeNodeBase facialAttributeNode = NodeFactory.create(FacialAttributeNodeBase.class, previewSize,
                new FacialAttributeNodeBase.NodeCallback() {
                    @Override
                    public void onFacialAttributeResult(long frameNumber, byte[] result) {
                        mAttributes.countDown();
                    }

                    @Override
                    public void onError(int result) {
                    }
                });
        FaceRecognitionNodeBase faceRecognitionNode = NodeFactory.create(FaceRecognitionNodeBase.class, previewSize,
                new FaceRecognitionNodeBase.NodeCallback() {
                    @Override
                    public void onExtractFeatureData(FaceRecognitionFeatureData[] featureData) {
                        mFeatures.countDown();
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                });

        // The integer and port type in each Key set the chain apart. The trailing {} makes each
        // Key an anonymous subclass of NodeChain.Key.
        NodeChain<Image, Image> previewChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {});
        previewChain.addNode(beautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);
        // Takes ImageBuffer and returns Void. It holds the landmark node first and the tracking
        // node second, both on the background preview port.
        NodeChain<ImageBuffer, Void> bgChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(3, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
        bgChain.addNode(faceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
        bgChain.addNode(humanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
        NodeChain<Image, Image> trackingPreviewChain = new NodeChain<>(new NodeChain.Key<Image, Image>(2, Node.PORT_TYPE_PREVIEW) {});
        trackingPreviewChain.addNode(humanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_PREVIEW);
        // Ports must be connected before initialize. Otherwise the attribute and recognition nodes
        // would have no input and their latches would time out.
        Node.connectPort(faceLandmarkNode.OUTPUTPORT_CUSTOM_FA, facialAttributeNode.INPUTPORT_CUSTOM_FA);
        Node.connectPort(faceLandmarkNode.OUTPUTPORT_CUSTOM_FR, faceRecognitionNode.INPUTPORT_CUSTOM_FR);
        Node.connectPort(humanTrackingNode.OUTPUTPORT_CUSTOM_FA, facialAttributeNode.INPUTPORT_CUSTOM_FA);

        // The private settings that enable them (ENABLE_*) start the other nodes.
        humanTrackingNode.initialize(true);
        faceLandmarkNode.initialize(true);
        facialAttributeNode.initialize(true);
        faceRecognitionNode.initialize(true);
        // As its private setting (FACIAL_ATTRIBUTE_EXPRESSION_MODE) does: no mode, no attributes.
        facialAttributeNode.setFacialExpressionMode(true);
        // Polls every 10 ms until the beauty node is active or five seconds have passed. The
        // assertion after the loop then requires all five nodes to be active.
        long deadline = System.currentTimeMillis() + 5000;
        while (!beautyNode.isActivated() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(beautyNode.isActivated() && humanTrackingNode.isActivated() && faceLandmarkNode.isActivated()
                && facialAttributeNode.isActivated() && faceRecognitionNode.isActivated());

        // A frame time passes before the next frame.
        ShadowSystemClock.advanceBy(Duration.ofMillis(33));
        Image frame = NodeTestSupport.previewFrame(1000L);
        // Each preview chain must hand back the very Image object it was given.
        assertSame(frame, previewChain.process(frame));
        assertSame(frame, trackingPreviewChain.process(frame));
        // The background chain is fed an ImageBuffer of preview size, not the frame, and its Void
        // result is dropped. The landmark node is in no other chain, so the landmark, attribute
        // and recognition results can start only from this call.
        bgChain.process(NodeTestSupport.picture(previewSize));

        // Each await returns false after five seconds, so a missing callback fails its own
        // assertion. A latch already at zero returns true at once, which means the order of the
        // waits does not change the outcome.
        assertTrue(mLandmarks.await(5, TimeUnit.SECONDS));
        assertTrue(mTracking.await(5, TimeUnit.SECONDS));
        assertTrue(mAttributes.await(5, TimeUnit.SECONDS));
        assertTrue(mFeatures.await(5, TimeUnit.SECONDS));
    }
}
