/*
 * Drives real node classes through their lifecycle under Robolectric, with native calls routed to
 * ShadowNativeNode, and checks what each state allows. The beauty test walks one node from before
 * its start, through initialized but inactive, deinitialized, and initialized and active,
 * asserting that reconfigure is refused outside initialization. The other two tests install
 * InitRecordingNativeNode, whose static fields outlive a single test. So each of those tests sets
 * sInitResult before building nodes, and the facing test also clears sInits.
 */
package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceRestoration.FaceRestorationNodeBase;
import com.samsung.android.camera.core2.node.faceRestoration.arcsoft.v1.ArcFaceRestorationNode;
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
import com.samsung.android.camera.core2.node.highRes.arcsoft.v1.ArcHighResNode;
import com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase;
import com.samsung.android.camera.core2.node.superResolution.arcsoft.v2.ArcSuperResolutionNode;
import com.samsung.android.camera.core2.node.superResolutionRaw.SuperResolutionRawNodeBase;
import com.samsung.android.camera.core2.node.superResolutionRaw.arcsoft.v1.ArcSuperResolutionRawNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shadows.nodes.ShadowNativeNode;

/**
 * A node reaches its native library only while initialized, and binds it again when it starts
 * again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNativeNode.class)
public class NodeLifecycleTest {
    static {
        // A static block runs before any test method builds a node, which is the order
        // installDevice requires.
        NodeTestSupport.installDevice();
    }

    @Test
    public void nativeCallsWorkOnlyWhileTheNodeIsInitialized() throws Exception {
        BeautyNodeBase.BeautyInitParam param =
                new BeautyNodeBase.BeautyInitParam(NodeTestSupport.PREVIEW_SIZE, NodeTestSupport.frontCamera());
        // Built through NodeFactory rather than a constructor. The callbacks do nothing because
        // the test checks only state flags and thrown exceptions.
        BeautyNodeBase beautyNode = NodeFactory.create(BeautyNodeBase.class, param, new BeautyNodeBase.NodeCallback() {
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

        // A setting tried before the start is kept, not refused.
        beautyNode.setBeautyFaceRetouchLevel(2);
        // Unlike the retouch setter above, reconfigure before initialize must throw
        // InvalidOperationException.
        assertThrows(InvalidOperationException.class, () -> beautyNode.reconfigure(param));

        // initialize(false) initializes without activating, and reconfigure is accepted in that
        // state.
        beautyNode.initialize(false);
        assertTrue(beautyNode.isInitialized());
        assertFalse(beautyNode.isActivated());
        beautyNode.reconfigure(param);

        beautyNode.deinitialize();
        assertTrue(beautyNode.isDeInitialized());
        // After deinitialize, reconfigure is refused again, just as it was before the first start.
        assertThrows(InvalidOperationException.class, () -> beautyNode.reconfigure(param));

        // A deinitialized node can be started again. Passing true both initializes and activates
        // it, and reconfigure works once more.
        beautyNode.initialize(true);
        assertTrue(beautyNode.isActivated());
        beautyNode.reconfigure(param);
    }

    @Test
    @Config(shadows = InitRecordingNativeNode.class)
    public void aNodeWhoseEngineFailsToStartIsNotInitialized() throws Exception {
        // Every key-100 call now returns Boolean.FALSE in place of the shadow's own result. The
        // field is static, so it stays set until another test changes it.
        InitRecordingNativeNode.sInitResult = Boolean.FALSE;
        CamCapability camera = NodeTestSupport.frontCamera();
        Node faceRestoration = new ArcFaceRestorationNode(camera,
                new FaceRestorationNodeBase.NodeCallback() {
                    @Override
                    public void onProgress(ExtraBundle extraBundle, int progress) {
                    }

                    @Override
                    public void onError(ExtraBundle extraBundle) {
                    }
                });
        // High res wraps the camera in an init param, while face restoration above takes it
        // directly.
        Node highRes = new ArcHighResNode(new HighResNodeBase.HighResInitParam(camera),
                new HighResNodeBase.NodeCallback() {
                    @Override
                    public void onProgress(ExtraBundle extras, int progress) {
                    }

                    @Override
                    public void onError(ExtraBundle extras) {
                    }
                });

        // With the engine reporting failure, both calls are expected to return normally and leave
        // each node deinitialized.
        faceRestoration.initialize(true);
        highRes.initialize(true);
        assertTrue(faceRestoration.isDeInitialized());
        assertTrue(highRes.isDeInitialized());
    }

    @Test
    @Config(shadows = InitRecordingNativeNode.class)
    public void superResolutionEnginesStartWithTheLensFacing() throws Exception {
        // Null makes key-100 calls return what ShadowNativeNode returns, undoing a false left by
        // the failure test if it ran first. sInits is cleared so that only this test's calls are
        // counted.
        InitRecordingNativeNode.sInitResult = null;
        InitRecordingNativeNode.sInits.clear();
        CamCapability camera = NodeTestSupport.frontCamera();
        Node superResolution = new ArcSuperResolutionNode(
                new SuperResolutionNodeBase.SuperResolutionInitParam(camera),
                new SuperResolutionNodeBase.NodeCallback() {
                    @Override
                    public void onProgress(ExtraBundle bundle, int progress) {
                    }

                    @Override
                    public void onError(ExtraBundle bundle) {
                    }
                });
        Node superResolutionRaw = new ArcSuperResolutionRawNode(
                new SuperResolutionRawNodeBase.SuperResolutionRawInitParam(camera),
                new SuperResolutionRawNodeBase.NodeCallback() {
                    @Override
                    public void onProgress(ExtraBundle extraBundle, int progress) {
                    }

                    @Override
                    public void onError(ExtraBundle extraBundle) {
                    }
                });

        // Each initialize(true) is expected to make exactly one key-100 call, so sInits ends with
        // two entries in call order.
        superResolution.initialize(true);
        superResolutionRaw.initialize(true);
        // Each recorded entry keeps only nArgs arguments, so a one-element entry means the lens
        // facing was the sole argument. It is LENS_FACING_FRONT because frontCamera sets that
        // characteristic.
        Object[] frontFacing = {CameraCharacteristics.LENS_FACING_FRONT};
        assertArrayEquals(new Object[][]{frontFacing, frontFacing}, InitRecordingNativeNode.sInits.toArray());
    }

    /** The stand-in native side, keeping the arguments of each init command (key 100). */
    @Implements(NativeNode.class)
    public static class InitRecordingNativeNode extends ShadowNativeNode {
        /**
         * One entry per key-100 call, in call order. It is static because Robolectric creates the
         * shadow instances, so tests reach it only through the class.
         */
        static final List<Object[]> sInits = new ArrayList<>();
        /** When set, what each init command returns. */
        static Boolean sInitResult;

        @Implementation
        @Override
        protected Object _nativeCall(long ref, int key, long retNewTypeConverter, int nArgs,
                                     long arg0GetTypeConverter, long arg1GetTypeConverter, long arg2GetTypeConverter,
                                     Object arg0, Object arg1, Object arg2) {
            // The parent shadow runs first for every key, so calls behave as under plain
            // ShadowNativeNode except for the value returned for key 100.
            Object result = super._nativeCall(ref, key, retNewTypeConverter, nArgs, arg0GetTypeConverter,
                    arg1GetTypeConverter, arg2GetTypeConverter, arg0, arg1, arg2);
            if (key != 100) {
                return result;
            }
            // copyOf trims the three fixed argument slots to nArgs; for example, nArgs 1 keeps
            // just {arg0}. Above 3 it would pad with nulls.
            sInits.add(Arrays.copyOf(new Object[]{arg0, arg1, arg2}, nArgs));
            return sInitResult != null ? sInitResult : result;
        }
    }
}
