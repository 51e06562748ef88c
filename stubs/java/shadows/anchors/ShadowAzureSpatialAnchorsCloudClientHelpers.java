/*
 * Stand-in for the native frame provider of the Azure Spatial Anchors client (libazurespatialanchorsjni):
 * tracked frames go to the client stand-in (NativeLibrary), which never asks for camera pixels or planes.
 */
package shadows.anchors;

import android.content.Context;

import com.microsoft.azure.spatialanchors.NativeLibrary;
import com.microsoft.internal.AzureSpatialAnchorsCloudClientHelpers;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.FloatBuffer;

@Implements(AzureSpatialAnchorsCloudClientHelpers.class)
public class ShadowAzureSpatialAnchorsCloudClientHelpers {
    @Implementation
    protected static void SetupARCoreNative(Context context, String deviceId, Boolean isDebuggerAttached, String networkType) {
    }

    @Implementation
    protected static int TrySetSensorToCameraPose(FloatBuffer buffer) {
        return 1;
    }

    @Implementation
    protected static int OnFrameUpdateNoImage(long timestamp, FloatBuffer cameraPoseAndIntrinsicsBuffer, int maxImageSize) {
        NativeLibrary.frameUpdated();
        return 0;
    }
}
