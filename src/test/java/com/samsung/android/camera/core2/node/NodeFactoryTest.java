/*
 * Checks which concrete class NodeFactory.create returns for each node family under the device
 * NodeTestSupport installs. For the front camera it expects the vendor classes for beauty, human
 * tracking, face landmark, facial attribute and face recognition; for smart scan, MfHdr and UDC it
 * expects their Dummy classes. Every assertion compares getClass with an exact class, so a
 * subclass would fail. The callbacks are empty because only the chosen type is checked.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.beauty.samsung.v4.SecBeautyNode;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.node.faceRecognition.arcsoft.v1.ArcFaceRecognitionNode;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.samsung.v1.FacialAttributeNode;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrDummyNode;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.smartScan.SmartScanDummyNode;
import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.node.udc.samsung.SecUdcDummyNode;
import com.samsung.android.camera.core2.node.udc.samsung.SecUdcNodeBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shadows.nodes.ShadowNativeNode;

/**
 * Uses the same Robolectric runner, application class and ShadowNativeNode shadow as the chain
 * tests, so the factory choices here match the nodes those tests build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNativeNode.class)
public class NodeFactoryTest {
    static {
        // Runs at class load, before any factory call, so every lookup sees the installed device.
        NodeTestSupport.installDevice();
    }

    @Test
    public void createsTheVendorNodeOfEachFrontCameraFamily() throws Exception {
        // Passed to the beauty, tracking and landmark init params; the attribute and recognition
        // families are created from the size alone.
        CamCapability camera = NodeTestSupport.frontCamera();
        Size size = NodeTestSupport.PREVIEW_SIZE;

        assertEquals(SecBeautyNode.class, NodeFactory.create(BeautyNodeBase.class,
                new BeautyNodeBase.BeautyInitParam(size, camera), new BeautyNodeBase.NodeCallback() {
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
                }).getClass());
        // Fully qualified class names are used because these classes are not imported.
        assertEquals(com.samsung.android.camera.core2.node.humanTracking.arcsoft.v2.ArcHumanTrackingNode.class,
                NodeFactory.create(HumanTrackingNodeBase.class,
                        new HumanTrackingNodeBase.HumanTrackingInitParam(size, camera),
                        new HumanTrackingNodeBase.NodeCallback() {
                            @Override
                            public void onHumanTrackingData(byte[] data, Rect[] faces, Rect[] bodies) {
                            }
                        }).getClass());
        assertEquals(com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v2.ArcFaceLandmarkNode.class,
                NodeFactory.create(FaceLandmarkNodeBase.class,
                        new FaceLandmarkNodeBase.FaceLandmarkInitParam(size, camera),
                        new FaceLandmarkNodeBase.NodeCallback() {
                            @Override
                            public void onFaceLandmarkData(byte[] data) {
                            }
                        }).getClass());
        // This create overload takes a Size and a callback instead of an init param.
        assertEquals(FacialAttributeNode.class, NodeFactory.create(FacialAttributeNodeBase.class, size,
                new FacialAttributeNodeBase.NodeCallback() {
                    @Override
                    public void onFacialAttributeResult(long frameNumber, byte[] result) {
                    }

                    @Override
                    public void onError(int result) {
                    }
                }).getClass());
        assertEquals(ArcFaceRecognitionNode.class, NodeFactory.create(FaceRecognitionNodeBase.class, size,
                new FaceRecognitionNodeBase.NodeCallback() {
                    @Override
                    public void onExtractFeatureData(FaceRecognitionFeatureData[] featureData) {
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                }).getClass());
    }

    @Test
    public void givesTheDummyOfEveryFamilyWithoutAVendorLibrary() throws Exception {
        // Used only to build the MfHdr init param below.
        CamCapability camera = NodeTestSupport.frontCamera();
        assertEquals(SmartScanDummyNode.class, NodeFactory.create(SmartScanNodeBase.class,
                NodeTestSupport.PREVIEW_SIZE, new SmartScanNodeBase.NodeCallback() {
                    @Override
                    public void onSmartScanResult(boolean textRegionDetected, float[] region) {
                    }
                }).getClass());
        assertEquals(MfHdrDummyNode.class, NodeFactory.create(MfHdrNodeBase.class,
                new MfHdrNodeBase.MfHdrInitParam(camera), new MfHdrNodeBase.NodeCallback() {
                    @Override
                    public void onError(ExtraBundle bundle) {
                    }

                    @Override
                    public void onProgress(ExtraBundle bundle, int progress) {
                    }
                }).getClass());
        // The last entry of the dummy table: every entry before it loaded.
        assertEquals(SecUdcDummyNode.class, NodeFactory.create(SecUdcNodeBase.class).getClass());
    }
}
