/*
 * Wraps a native group meta data handle and offers three ways to get one. Builder creates a fresh
 * native object and writes node ID, anchor type and face info into it. DeserializeBuilder creates
 * one and fills it through deserialize from a path and name. WrapBuilder binds an existing handle
 * without creating a native object. updateMetaData copies anchor settings from another group into
 * an existing instance.
 */
package com.samsung.android.arscene.metadata;

import com.samsung.android.arscene.common.VizARConstants.AnchorType;

/**
 * @class MetaDataGroup
 * @brief define the group of game nodes
 */
public class MetaDataGroup extends MetaData {

    /**
     * @brief Constructor.
     */
    protected MetaDataGroup() {
        // Each instance made this way gets its own newly created native object, stored in the
        // mNativeHandle field inherited from MetaData.
        mNativeHandle = nCreateNativeHandle();
    }

    /**
     * @brief Constructor wrapping an existing native handle.
     * @param nativeHandle
     */
    protected MetaDataGroup(long nativeHandle) {
        // No native object is created here; the given handle, including 0 from a WrapBuilder that
        // was never given a handle, is stored as is.
        mNativeHandle = nativeHandle;
    }

    /* Copy by value */
    public void updateMetaData(MetaDataGroup mdGroup) {
        // The node state is written before anything is read from mdGroup, so a null argument
        // throws only after this call has run. Only anchor type, anchor matrix and face info are
        // copied; the game node ID stays as it was.
        nSetGameNodeState(getNativeHandle(), 2);
        nSetAnchorType(getNativeHandle(), mdGroup.getAnchorType());
        nSetAnchorMatrix(getNativeHandle(), mdGroup.getAnchorMatrix());
        nSetAnchorFaceInfo(getNativeHandle(), mdGroup.getFaceObjectID(), mdGroup.getFaceID());
    }

    private static native long nCreateNativeHandle();

    /**
     * DeserializeBuilder
     */
    public static final class DeserializeBuilder {
        /**
         * Both default to empty strings and reach deserialize unchanged if setDataPath is never
         * called.
         */
        private String mDataPath = "";
        private String mDataName = "";

        public DeserializeBuilder setDataPath(String path, String name) {
            mDataPath = path;
            mDataName = name;
            return this;
        }

        public MetaDataGroup build() {
            if (!checkFields()) {
                return null;
            }

            // Because checkFields always returns true, build never returns null; the native object
            // is created first and then filled by deserialize.
            MetaDataGroup metaData = new MetaDataGroup();
            metaData.deserialize(mDataPath, mDataName);

            return metaData;
        }

        private boolean checkFields() {
            /* Do nothing */
            return true;
        }
    }

    /**
     * @class WrapBuilder
     * @brief define the simple builder for bundling native handle with java instance
     */
    public static final class WrapBuilder {
        /**
         * Stays 0 unless setNativeHandle is called, and build wraps whatever value it holds.
         */
        private long mNativeHandle = 0;

        public WrapBuilder setNativeHandle(long nativeHandle) {
            mNativeHandle = nativeHandle;
            return this;
        }

        public MetaDataGroup build() {
            if (!checkFields()) {
                return null;
            }
            return new MetaDataGroup(mNativeHandle);
        }

        private boolean checkFields() {
            /* Do nothing */
            return true;
        }
    }

    public static final class Builder {
        /**
         * Empty unless setNodeID is called; unlike the JPG, picking and raw mesh builders, no
         * timestamp is added to it.
         */
        private String  mGameNodeID   = "";
        private int     mAnchorType   = AnchorType.SPACE_ANCHOR;
        private String  mFaceObjectID = "";
        private String  mFaceID       = "";

        public Builder setNodeID(String nodeID) {
            mGameNodeID = nodeID;
            return this;
        }

        public Builder setAnchorType(int type) {
            mAnchorType = type;
            return this;
        }

        public Builder setAnchorFaceInfo(String faceObjectID, String faceID) {
            mFaceObjectID = faceObjectID;
            mFaceID       = faceID;
            return this;
        }

        public MetaDataGroup build() {
            if(!checkFields()) {
                return null;
            }

            // Only node ID, anchor type and face info are written; this builder sets no translate,
            // rotation or scale correction.
            MetaDataGroup metaData = new MetaDataGroup();

            // Object Instance State
            nSetGameNodeID(metaData.getNativeHandle(), mGameNodeID);

            nSetAnchorType(metaData.getNativeHandle(),  mAnchorType);
            nSetAnchorFaceInfo(metaData.getNativeHandle(), mFaceObjectID, mFaceID );
            return metaData;
        }

        private boolean checkFields() {
            /* Do nothing */
            return true;
        }
    }
}
