/*
 * Bridges ARCore and the native spatial-anchors library: a static initializer loads the native
 * code, setupARCore passes it device details and starts App Center telemetry, and processFrame
 * sends it each frame's camera pose and intrinsics, plus the camera's Y plane when the native side
 * asks for it. The private helpers that take anchors, sessions and planes copy poses and plane
 * data into caller buffers in native byte order. sessionStarted resets two timing summaries, one
 * for frames sent with pixels and one for frames sent without. processFrame updates them, and
 * sessionStopped logs and emits the ones that counted frames. The static staging arrays and
 * buffers are reused on every call, so frame calls must not overlap.
 */
package com.microsoft.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.analytics.AnalyticsTransmissionTarget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AzureSpatialAnchorsCloudClientHelpers
{
    /**
     * Tries the JNI library first and falls back to the NDK build; if that also fails, the error
     * propagates and the class cannot initialize.
     */
    static
    {
        try
        {
            @SuppressWarnings("SpellCheckingInspection")
            final String libName = "azurespatialanchorsjni";
            System.loadLibrary(libName);
        }
        catch (final UnsatisfiedLinkError e)
        {
            // Fall back to the NDK library name.
            @SuppressWarnings("SpellCheckingInspection")
            final String libName = "azurespatialanchorsndk";
            System.loadLibrary(libName);
        }
    }

    private static final String TAG = "AzureSpatialAnchorsCloudClientJAVA";
    
    /**
     * Set by setupARCore and read there only to give telemetry the app's package name.
     */
    private static Context contextForARCore;

    /**
     * Null until setupARCore runs, so logTelemetryEvent drops any event sent before then.
     */
    private static AnalyticsTransmissionTarget telemetry;
    /**
     * Per-session timing for frames whose Y plane went to native code; the next field holds the
     * same figures for pose-only frames.
     */
    private static ProjectionLayerProcessFrameSessionSummary projectionLayerProcessFrameSessionSummaryWithPixels
        = new ProjectionLayerProcessFrameSessionSummary();
    private static ProjectionLayerProcessFrameSessionSummary projectionLayerProcessFrameSessionSummaryWithoutPixels
        = new ProjectionLayerProcessFrameSessionSummary();

    private native static void SetupARCoreNative(Context context, String deviceId, Boolean isDebuggerAttached, String networkType);

    /**
     * Returns 1 once the native side accepts the pose; any other value makes processFrame retry on
     * a later frame.
     */
    private native static int TrySetSensorToCameraPose(FloatBuffer buffer);
    private static boolean haveSetSensorToCameraPose = false;

    /**
     * A zero return means the frame needs no image; any other value makes processFrame acquire the
     * camera image.
     */
    private native static int OnFrameUpdateNoImage(long timestamp, FloatBuffer cameraPoseAndIntrinsicsBuffer, int maxImageSize);
    private native static int OnFrameUpdateWithImage(long timestamp, int frameWidth, int frameHeight, ByteBuffer yRowMajorBuffer, int maxImageSize);
    private native static int OnFramePlanesUpdate(long timestamp, FloatBuffer planesBuffer, int maxPlanesCount);
    private native static int ResetFrameProviderTrackingSession();
    private native static int AreFramePlanesRequired();

    /**
     * Camera record layout in floats: 16 column-major pose values at 0–15, focal length at 16–17
     * and principal point at 18–19, which is 20 floats or 80 bytes in all.
     */
    private static final int floatsOffset = 0;
    private static final int floatsPoseToWorldColumnMajorCount = 16;
    private static final int floatsPoseToWorldColumnMajorOffset =
        floatsOffset;
    private static final int floatsFocalLengthCount = 2;
    private static final int floatsFocalLengthOffset =
        floatsPoseToWorldColumnMajorOffset + floatsPoseToWorldColumnMajorCount;
    private static final int floatsPrincipalPointCount = 2;
    private static final int floatsPrincipalPointOffset =
        floatsFocalLengthOffset + floatsFocalLengthCount;

    /**
     * Each plane record holds 16 pose floats plus extent X and extent Z, so it is 18 floats long.
     */
    private static final int planesFloatsExtentsCount = 2;

    private static final int cameraPoseAndIntrinsicsFloatsCount =
        floatsPoseToWorldColumnMajorCount + floatsFocalLengthCount + floatsPrincipalPointCount;
    /**
     * Direct buffers in native order let native code read them in place; the float arrays are
     * staging copies that are filled first and then bulk-put into the buffers.
     */
    private static final FloatBuffer cameraPoseAndIntrinsicsFloatBuffer =
        ByteBuffer.allocateDirect(4 * cameraPoseAndIntrinsicsFloatsCount).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private static final float[] cameraPoseAndIntrinsicsFloats =
        new float[cameraPoseAndIntrinsicsFloatsCount];

    /**
     * planeFloats holds 10 × 18 = 180 floats, and getPlanes copies the whole array, so the buffer
     * it is given needs 720 bytes.
     */
    private static final int maxPlanes = 10;
    private static final int planeFloatsCount =
        floatsPoseToWorldColumnMajorCount + planesFloatsExtentsCount;
    private static final float[] planeFloats =
        new float[maxPlanes * planeFloatsCount];

    private static final int sensorToCameraPoseColumnMajorCount =
        floatsPoseToWorldColumnMajorCount;
    private static final FloatBuffer sensorToCameraPoseFloatBuffer =
        ByteBuffer.allocateDirect(4 * sensorToCameraPoseColumnMajorCount).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private static final float[] sensorToCameraPoseFloats =
        new float[sensorToCameraPoseColumnMajorCount];

    /**
     * Call this before frames flow. Native setup receives the device ID, debugger state and
     * network type. TelemetryHelpers then starts App Center with Analytics before this class
     * fetches its own transmission target.
     */
    public static void setupARCore(Context context)
    {
        SetupARCoreNative(
            context, 
            getDeviceId(context), 
            getIsDebuggerAttached(), 
            getNetworkType(context));

        contextForARCore = context;

        TelemetryHelpers.setupTelemetry(context);

        telemetry = Analytics.getTransmissionTarget("<APPCENTER_TRANSMISSION_TARGET_TOKEN>");
        telemetry.getPropertyConfigurator().setAppName(contextForARCore.getPackageName());
    }

    /**
     * Clears both summaries so the new session's statistics start empty under its ID.
     */
    public static void sessionStarted(String sessionId)
    {
        resetProjectionLayerProcessFrameSessionSummary(sessionId);
    }

    /**
     * Only summaries that counted frames are emitted and logged. They are not reset here, so the
     * next sessionStarted clears them.
     */
    public static void sessionStopped()
    {
        if (projectionLayerProcessFrameSessionSummaryWithPixels.totalFrameCount > 0)
        {
            logTelemetryEvent(projectionLayerProcessFrameSessionSummaryWithPixels);
            logProjectionLayerProcessFrameSessionSummary(projectionLayerProcessFrameSessionSummaryWithPixels);
        }

        if (projectionLayerProcessFrameSessionSummaryWithoutPixels.totalFrameCount > 0)
        {
            logTelemetryEvent(projectionLayerProcessFrameSessionSummaryWithoutPixels);
            logProjectionLayerProcessFrameSessionSummary(projectionLayerProcessFrameSessionSummaryWithoutPixels);
        }
    }

    private static void logProjectionLayerProcessFrameSessionSummary(ProjectionLayerProcessFrameSessionSummary summary)
    {
        Log.i(
            "AzureSpatialAnchorsCloudClientHelpers",
            String.format("[ProjectionLayerProcessFrameSessionSummary] %s (hasP = %s, count = %d, min = %d, max = %d, avg = %f)",
                    summary.sessionId,
                    summary.hasPixels ? "yes" : "no",
                    summary.totalFrameCount,
                    summary.minProcessingDurationMS,
                    summary.maxProcessingDurationMS,
                    summary.avgProcessingDurationMS));
    }

    /**
     * min starts at Integer.MAX_VALUE and max at 0, so the first recorded frame sets both.
     */
    private static void resetProjectionLayerProcessFrameSessionSummary(String sessionId)
    {
        projectionLayerProcessFrameSessionSummaryWithPixels.sessionId = sessionId;
        projectionLayerProcessFrameSessionSummaryWithPixels.hasPixels = true;
        projectionLayerProcessFrameSessionSummaryWithPixels.projectionName = "Java";
        projectionLayerProcessFrameSessionSummaryWithPixels.avgProcessingDurationMS = 0;
        projectionLayerProcessFrameSessionSummaryWithPixels.maxProcessingDurationMS = 0;
        projectionLayerProcessFrameSessionSummaryWithPixels.minProcessingDurationMS = Integer.MAX_VALUE;
        projectionLayerProcessFrameSessionSummaryWithPixels.totalFrameCount = 0;

        projectionLayerProcessFrameSessionSummaryWithoutPixels.sessionId = sessionId;
        projectionLayerProcessFrameSessionSummaryWithoutPixels.hasPixels = false;
        projectionLayerProcessFrameSessionSummaryWithoutPixels.projectionName = "Java";
        projectionLayerProcessFrameSessionSummaryWithoutPixels.avgProcessingDurationMS = 0;
        projectionLayerProcessFrameSessionSummaryWithoutPixels.maxProcessingDurationMS = 0;
        projectionLayerProcessFrameSessionSummaryWithoutPixels.minProcessingDurationMS = Integer.MAX_VALUE;
        projectionLayerProcessFrameSessionSummaryWithoutPixels.totalFrameCount = 0;
    }

    /**
     * Example: with 2 frames averaging 10 ms, a 16 ms frame gives (2 × 10 + 16) / 3 = 12 and a
     * count of 3; min and max change only if 16 falls outside them.
     */
    private static void updateProjectionLayerProcessFrameSessionSummary(int durationMS, boolean hasPixels)
    {
        ProjectionLayerProcessFrameSessionSummary summary = hasPixels
            ? projectionLayerProcessFrameSessionSummaryWithPixels
            : projectionLayerProcessFrameSessionSummaryWithoutPixels;

        // Running average including the current frame.
        summary.avgProcessingDurationMS =
            ((summary.totalFrameCount * summary.avgProcessingDurationMS) + durationMS) / (summary.totalFrameCount + 1);

        // The count rises only after the average is computed, because the old average must be
        // weighted by the old count.
        ++summary.totalFrameCount;

        if (durationMS < summary.minProcessingDurationMS)
        {
            summary.minProcessingDurationMS = durationMS;
        }

        if (durationMS > summary.maxProcessingDurationMS)
        {
            summary.maxProcessingDurationMS = durationMS;
        }
    }

    /**
     * Returns an ID made of the Android ID and the build serial number.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static String getDeviceId(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // A missing ANDROID_ID becomes the text "null", so the ID keeps the same shape.
        androidId = androidId != null ? androidId : "null";

        String deviceSerialNumber = null;
        // Any failure here, such as a denied permission, leaves the serial null.
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                deviceSerialNumber = Build.class.getField(Build.SERIAL).get(null).toString();
            }
            else
            {
                deviceSerialNumber = Build.getSerial();
            }
        }
        catch (Exception ignore)
        {
        }

        // Both a null serial and an "unknown" serial become "null"; for example, no ANDROID_ID and
        // serial "unknown" gives "a:null,s:null".
        String generatedUniqueId = "a:" + androidId + ",s:" + ((!"unknown".equals(deviceSerialNumber) && deviceSerialNumber != null) ? deviceSerialNumber : "null");
        return generatedUniqueId;
    }

    private static Boolean getIsDebuggerAttached()
    {
        return Debug.isDebuggerConnected();
    }

    /**
     * Returns "wifi", "mobile", "notConnected" or "unknown". Wi-Fi wins when both transports are
     * present, other transports stay "unknown", and any exception keeps "unknown".
     */
    private static String getNetworkType(Context context)
    {
        // Default to unknown
        String networkType = "unknown";

        try {
          ConnectivityManager connManager = (ConnectivityManager)
              context.getSystemService(Context.CONNECTIVITY_SERVICE);
          Network activeNetwork = connManager.getActiveNetwork();
          NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(activeNetwork);

          if (activeNetwork != null) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
              networkType = "wifi";
            }
            else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
              networkType = "mobile";
            }
          }
          else {
            networkType = "notConnected";
          }
        }
        catch (Exception ignore) {
            // Swallow exception and use default network type.
        }

        return networkType;
    }

    private static void logTelemetryEvent(ITelemetryPayload payload)
    {
        if (telemetry != null)
        {
            Map<String, String> properties = payload.getProperties();
            // The event name is this prefix plus the payload's simple class name, so a session
            // summary is tracked as ...ClientSDK.ProjectionLayerProcessFrameSessionSummary.
            telemetry.trackEvent("Microsoft.SpatialAnchor.ClientSDK." + payload.getClass().getSimpleName(), properties);
        }
    }

    /**
     * Writes the anchor's 4×4 pose as 16 floats (64 bytes) from position 0 in native order, so the
     * buffer must have that much room.
     */
    private static void getAnchorToWorldPose(Anchor nativeAnchor, ByteBuffer poseColumnMajorBuffer)
    {
        poseColumnMajorBuffer.order(ByteOrder.nativeOrder());
        poseColumnMajorBuffer.position(0);

        float[] poseMatrix = new float[16];
        nativeAnchor.getPose().toMatrix(poseMatrix, 0);

        for(int i = 0; i<16; i++)
        {
            poseColumnMajorBuffer.putFloat(poseMatrix[i]);
        }
    }

    private static boolean isAnchorLocatable(Anchor nativeAnchor)
    {
        // Only TRACKING counts; PAUSED and STOPPED anchors are reported as not locatable.
        return nativeAnchor.getTrackingState() == TrackingState.TRACKING;
    }

    private static int getAnchorHashCode(Anchor nativeAnchor)
    {
        return nativeAnchor.hashCode();
    }

    /**
     * The parameters arrive quaternion first, but Pose takes translation and then rotation, so
     * they are regrouped into two arrays.
     */
    private static Anchor createAnchorFromPose(Session session, float qx, float qy, float qz, float qw, float tx, float ty, float tz)
    {
        float[] q = new float[]{ qx, qy, qz, qw };
        float[] v = new float[]{ tx, ty, tz };

        Pose pose = new Pose(v, q);

        return session.createAnchor(pose);
    }

    private static int getPlanes(Session session, ByteBuffer planesBuffer, int maxPlanesCount)
    {
        // Clamps the request to the 10 records that planeFloats can hold.
        maxPlanesCount = maxPlanesCount > maxPlanes ? maxPlanes: maxPlanesCount;

        planesBuffer.order(ByteOrder.nativeOrder());
        planesBuffer.position(0);

        int planesCount = 0;
        for (Plane plane : session.getAllTrackables(Plane.class))
        {
            // Skips planes that were merged into another plane, so each surface is reported once.
            if (plane.getSubsumedBy() != null)
            {
                continue;
            }

            int offsetStart = planesCount * planeFloatsCount;
            int offset = offsetStart + floatsPoseToWorldColumnMajorCount;
            // Record i starts at float i × 18; for example, the third plane's pose fills 36–51 and
            // its extents fill 52–53.
            plane.getCenterPose().toMatrix(planeFloats, offsetStart); // Plane Center Pose

            planeFloats[offset + 0] = plane.getExtentX();
            planeFloats[offset + 1] = plane.getExtentZ();

            // The pre-increment counts the record just written before it is compared with the
            // limit.
            if(++planesCount == maxPlanesCount)
            {
                break;
            }
        }

        // The float view is made after the order is set, so it also writes in native order.
        // Records past planesCount are left over from earlier calls and must be ignored.
        FloatBuffer floatsBuffer = planesBuffer.asFloatBuffer();
        floatsBuffer.put(planeFloats);

        return planesCount;
    }

    public static void processFrame(Session session, Frame frame)
    {
        // Wall-clock start for the duration stored in the summaries; a frame that throws records
        // no duration.
        long processFrameStartTime = System.currentTimeMillis();

        Camera camera = frame.getCamera();

        Image image = null;

        try
        {
            // Frame timestamps are in nanoseconds, and native code receives milliseconds.
            long timestamp = TimeUnit.NANOSECONDS.toMillis(frame.getTimestamp());
            camera.getPose().toMatrix(cameraPoseAndIntrinsicsFloats, floatsPoseToWorldColumnMajorOffset);

            // Retried on every frame until the native side accepts the pose.
            if (!haveSetSensorToCameraPose)
            {
                setSensorToCameraPose(frame, camera);
            }

            CameraIntrinsics cameraIntrinsics = camera.getImageIntrinsics();
            cameraIntrinsics.getFocalLength(cameraPoseAndIntrinsicsFloats, floatsFocalLengthOffset);
            cameraIntrinsics.getPrincipalPoint(cameraPoseAndIntrinsicsFloats, floatsPrincipalPointOffset);

            // Rewinds before the bulk put so the 20 floats land at index 0 on every frame.
            cameraPoseAndIntrinsicsFloatBuffer.position(0);
            cameraPoseAndIntrinsicsFloatBuffer.put(cameraPoseAndIntrinsicsFloats);

            // We always send the cameraPoseAndIntrinsicsFloatBuffer.
            // We sniff the return to tell if we're going to ask for the Y-buffer.
            int result =
                OnFrameUpdateNoImage(
                    timestamp,
                    cameraPoseAndIntrinsicsFloatBuffer,
                    Integer.MAX_VALUE);

            // result == 0 means no image is needed for this frame.
            if (result == 0)
            {
                updateProjectionLayerProcessFrameSessionSummary((int)(System.currentTimeMillis() - processFrameStartTime), false);
                return;
            }

            try
            {
                // A NotYetAvailableException leaves image null, and the frame is then counted as
                // pose-only.
                image = frame.acquireCameraImage();
            }
            catch (NotYetAvailableException e)
            {
                e.printStackTrace();
            }

            if (image == null)
            {
                updateProjectionLayerProcessFrameSessionSummary((int)(System.currentTimeMillis() - processFrameStartTime), false);
                return;
            }

            // Only YUV_420_888 is accepted; its first plane is luminance.
            if (image.getFormat() != ImageFormat.YUV_420_888)
            {
                throw new UnsupportedOperationException("We only support YUV 4:2:0 8bpp");
            }

            int frameWidth = image.getWidth();
            int frameHeight = image.getHeight();
            Image.Plane yPlane = image.getPlanes()[0];
            int yPixelStride = yPlane.getPixelStride();
            int yRowStride = yPlane.getRowStride();
            ByteBuffer yRowMajorBuffer = yPlane.getBuffer();

            // Native code receives only width and height, so the Y bytes must be tightly packed,
            // with pixel stride 1 and row stride equal to width (640 bytes per row for an image
            // 640 pixels wide).
            if (yPixelStride != 1 || yRowStride != frameWidth)
            {
                throw new UnsupportedOperationException("We only support contiguous memory for the Y channel");
            }

            // The return value is not checked; the frame is counted as having pixels.
            OnFrameUpdateWithImage(
                timestamp,
                frameWidth,
                frameHeight,
                yRowMajorBuffer,
                Integer.MAX_VALUE);

            updateProjectionLayerProcessFrameSessionSummary((int)(System.currentTimeMillis() - processFrameStartTime), true);
        }
        finally
        {
            // Closing in finally releases the image even when a format check throws, so later
            // frames can acquire images.
            if (image != null)
            {
                image.close();
            }
        }
    }

    private static void setSensorToCameraPose(Frame frame, Camera camera)
    {
        Pose sensorPose = frame.getAndroidSensorPose();
        Pose cameraPose = camera.getPose();
        // Composing the inverse camera pose with the sensor pose gives the sensor pose in the
        // camera's frame.
        Pose sensorToCameraPose = cameraPose.inverse().compose(sensorPose);

        sensorToCameraPose.toMatrix(sensorToCameraPoseFloats, floatsPoseToWorldColumnMajorOffset);

        sensorToCameraPoseFloatBuffer.position(0);
        sensorToCameraPoseFloatBuffer.put(sensorToCameraPoseFloats);

        if (TrySetSensorToCameraPose(sensorToCameraPoseFloatBuffer) == 1)
        {
            haveSetSensorToCameraPose = true;
        }
    }

    @SuppressWarnings("unused")
    public static void resetFrameProviderTrackingSession()
    {
        // The native return value is discarded.
        ResetFrameProviderTrackingSession();
    }
}
