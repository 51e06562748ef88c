package com.samsung.android.camera.core2.node;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.camera2.params.Face;

import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import shadows.nodes.ShadowNativeNode;

/**
 * A node reaches its native library only while initialized, and binds it again when it starts
 * again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNativeNode.class)
public class NodeLifecycleTest {
    static {
        NodeTestSupport.installDevice();
    }

    @Test
    public void nativeCallsWorkOnlyWhileTheNodeIsInitialized() throws Exception {
        BeautyNodeBase.BeautyInitParam param =
                new BeautyNodeBase.BeautyInitParam(NodeTestSupport.PREVIEW_SIZE, NodeTestSupport.frontCamera());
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
        assertThrows(InvalidOperationException.class, () -> beautyNode.reconfigure(param));

        beautyNode.initialize(false);
        assertTrue(beautyNode.isInitialized());
        assertFalse(beautyNode.isActivated());
        beautyNode.reconfigure(param);

        beautyNode.deinitialize();
        assertTrue(beautyNode.isDeInitialized());
        assertThrows(InvalidOperationException.class, () -> beautyNode.reconfigure(param));

        beautyNode.initialize(true);
        assertTrue(beautyNode.isActivated());
        beautyNode.reconfigure(param);
    }
}
