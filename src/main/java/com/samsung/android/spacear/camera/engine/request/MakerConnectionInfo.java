package com.samsung.android.spacear.camera.engine.request;

import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.SurfaceData;
import com.samsung.android.spacear.camera.interfaces.Engine;

/**
 * The MakerConnectionInfo class provides connection configurations for Maker.connectCamDevice().
 */
public class MakerConnectionInfo implements Engine.ConnectionInfo {
    /**
     * Preview data and picture size stay null until set. ConnectMakerRequest passes them on
     * without checks.
     */
    private SurfaceData mPreviewSurfaceData = null;
    private Surface mRecorderSurface = null;
    private Size mPictureSize = null;
    /**
     * Created up front so the stream type and fps setters can write into it directly.
     * getParameters returns this same instance.
     */
    private DeviceConfiguration.Parameters mParameters = new DeviceConfiguration.Parameters();
    /**
     * A value of 2 makes ConnectMakerRequest size the preview from the ARCore callback size
     * instead of the surface data. The default is 0.
     */
    private int mArEmojiProcessorMode;
    private int mRenderType = 0;

    /**
     * Set target sensor stream type
     * @param streamType stream type
     */
    @Override
    public void setSensorStreamType(SensorStreamType streamType) {
        // Any type other than FULL, including null, maps to TYPE_CROP.
        if (streamType == SensorStreamType.FULL) {
            mParameters.setStreamType(DeviceConfiguration.Parameters.StreamType.TYPE_FULL);
        } else {
            mParameters.setStreamType(DeviceConfiguration.Parameters.StreamType.TYPE_CROP);
        }
    }

    /**
     * Set preview max fps
     *
     * @param fps max preview fps
     */
    @Override
    public void setVideoMaxFps(int fps) {
        mParameters.setMaxFps(fps);
    }

    /**
     * Get the AR emoji processor mode
     * @return the AR emoji processor mode
     */
    public int getArProcessorMode() {
        return mArEmojiProcessorMode;
    }

    @Override
    public void setArProcessorMode(int arProcessorMode) {
        mArEmojiProcessorMode = arProcessorMode;
    }

    /**
     * Get parameters. Parameters is an object which has primitive or structure type configurations.
     * @return parameters
     */
    public DeviceConfiguration.Parameters getParameters() {
        return mParameters;
    }

    public Size getPictureSize() {
        return mPictureSize;
    }

    @Override
    public void setPictureSize(Size size) {
        mPictureSize = size;
    }

    public SurfaceData getPreviewSurfaceData() {
        return mPreviewSurfaceData;
    }

    public void setPreviewSurfaceData(SurfaceData surfaceData) {
        mPreviewSurfaceData = surfaceData;
    }

    Surface getRecorderSurface() {
        return mRecorderSurface;
    }

    void setRecorderSurface(Surface recorderSurface) {
        mRecorderSurface = recorderSurface;
    }

    public int getRenderType() {
        return mRenderType;
    }

    @Override
    public void setRenderType(int renderType) {
        mRenderType = renderType;
    }
}
