/*
 * Wraps a native metadata object referenced by a long handle, where 0 means none. Serialize and
 * deserialize run native calls only while the handle is non-zero. The overloads that take a view
 * matrix also sync the anchor matrix with the pose, before writing or after reading. Accessors
 * forward the handle unchecked, and destory frees the native object and zeroes the handle.
 */
package com.samsung.android.arscene.metadata;

/**
 * Abstract, with a protected constructor and handle, so a subclass provides the native object by
 * assigning mNativeHandle.
 */
public abstract class MetaData
{
    protected MetaData()
    {

    }

    /* must call destory method for cleanup */
    public void destory()
    {
        // Zeroing after the free makes a repeat call a no-op, and the guarded serialize and
        // deserialize methods then do nothing.
        if(mNativeHandle != 0)
        {
            nDestoryNativeHandle(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    public void serialize(String deserializeData)
    {
        if (mNativeHandle != 0)
        {
            nSerialize(mNativeHandle, deserializeData);
        }
    }

    public void serialize(String jsonData, float [] viewMatrix)
    {
        if(mNativeHandle != 0)
        {
            // The anchor matrix is pushed into the pose first, so the written data reflects the
            // given view matrix.
            nUpdateAnchorMatrixToPose(mNativeHandle, viewMatrix);
            nSerialize(mNativeHandle, jsonData);
        }
    }

    public void deserialize(String jsonData, String deserializeData)
    {
        if(mNativeHandle != 0)
        {
            nDeserialize(mNativeHandle, jsonData, deserializeData);
        }
    }

    /**
     * The data is read in first, and then the loaded anchor is updated from the pose.
     */
    public void deserialize(String jsonData, String deserializeData, float [] viewMatrix)
    {
        if(mNativeHandle != 0)
        {
            nDeserialize(mNativeHandle, jsonData, deserializeData);
            nUpdateAnchorMatrixFromPose(mNativeHandle, viewMatrix);
        }
    }

    public long getNativeHandle()
    {
        return mNativeHandle;
    }

    /**
     * This accessor and those after it skip the zero check and pass whatever handle is held,
     * including 0, to the native method.
     */
    public int getGameNodeType()
    {
        return nGetGameNodeType(getNativeHandle());
    }

    public int getGameNodeState()
    {
        return nGetGameNodeState(getNativeHandle());
    }

    public String getGameNodeID()
    {
        return  nGetGameNodeID(getNativeHandle());
    }

    public String getParentGameNodeID()
    {
        return  nGetParentGameNodeID(getNativeHandle());
    }

    public String getFaceObjectID()
    {
        return nGetFaceObjectID(getNativeHandle());
    }

    public String getFaceID()
    {
        return nGetFaceID(getNativeHandle());
    }

    public void setAnchorType(int type)
    {
        nSetAnchorType(getNativeHandle(), type);
    }

    public void initUserTranslateMatrix()
    {
        nInitUserTranslateMatrix(getNativeHandle());
    }

    public int getAnchorType()
    {
        return nGetAnchorType(getNativeHandle());
    }

    public float[] getAnchorMatrix()
    {
        return nGetAnchorMatrix(getNativeHandle());
    }

    public float[] getUserTranslateMatrix()
    {
        return nGetUserTranslateMatrix(getNativeHandle());
    }

    public float[] getUserRotationMatrix()
    {
        return nGetUserRotationMatrix(getNativeHandle());
    }

    public float[] getUserScaleMatrix()
    {
        return nGetUserScaleMatrix(getNativeHandle());
    }

    public void updateAnchorMatrixFromPose(float[] viewMatrix)
    {
        nUpdateAnchorMatrixFromPose(getNativeHandle(), viewMatrix);
    }

    /**
     * 0 means no native object exists; destory resets it to 0.
     */
    protected long mNativeHandle = 0;

    /**
     * Each static native takes the handle as its first argument, so native code identifies a Java
     * instance only by mNativeHandle.
     */
    protected static native void nDestoryNativeHandle(long nativeHandle);
    protected static native void nSerialize(long nativeHandle, String file);
    protected static native void nDeserialize(long nativeHandle, String jsonPath, String anchorPath);
    protected static native void nSetGameNodeID(long nativeHandle, String gameNodeID);
    protected static native String nGetGameNodeID(long nativeHandle);
    protected static native void nSetParentGameNodeID(long nativeHandle, String gameNodeParentID);
    protected static native String nGetParentGameNodeID(long nativeHandle);
    protected static native void nSetGameNodeState(long nativeHandle, int gameNodeState);
    protected static native int nGetGameNodeState(long nativeHandle);
    protected static native int nGetGameNodeType(long nativeHandle);
    protected static native void nSetAnchorFaceInfo(long nativeHandle, String strFaceID, String strFaceObjectID);
    protected static native String nGetFaceID(long nativeHandle);
    protected static native String nGetFaceObjectID(long nativeHandle);
    protected static native void nSetAnchorType(long nativeHandle, int anchorType);
    protected static native int nGetAnchorType(long nativeHandle);
    protected static native void nSetAnchorMatrix(long nativeHandle, float[] matrixData);
    protected static native float[] nGetAnchorMatrix(long nativeHandle);
    protected static native void nSetTranslateCorrection(long nativeHandle, float[] matrixData);
    protected static native float[] nGetUserTranslateMatrix(long nativeHandle);
    protected static native float[] nGetUserRotationMatrix(long nativeHandle);
    protected static native float[] nGetUserScaleMatrix(long nativeHandle);
    protected static native void nSetRotationCorrection(long nativeHandle, float[] matrixData);
    protected static native void nSetScaleCorrection(long nativeHandle, float fScalebyKnob);
    protected static native void nInitUserTranslateMatrix(long nativeHandle);
    protected static native void nSetCastShadow(long nativeHandle, boolean isShadowEnabled);
    protected static native void nUpdateAnchorMatrixToPose(long nativeHandle, float[] matrixData);
    protected static native void nUpdateAnchorMatrixFromPose(long nativeHandle, float[] matrixData);
}
