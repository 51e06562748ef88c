package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * Base of the nodes that merge several pictures into one. Every picture set on INPUTPORT_PICTURE
 * is counted (from 1) before processPicture sees it; the burst ends when the count reaches the
 * maximum input count, or when a null picture asks to stop, and the next picture starts a new
 * burst. The maximum is fixed by the constructor or read from each picture's
 * MULTI_PICTURE_INFO_MAX_INPUT_COUNT.
 */
public abstract class MultiFrameNodeBase extends Node {
    private final boolean mFixedMaxInputCount;
    private int mMaxInputCount;
    private int mCurrentCount;

    protected MultiFrameNodeBase(int id, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(id, nodeTag, hasNativeNode);
        mFixedMaxInputCount = false;
        mMaxInputCount = 1;
        setPictureCoreInterface();
    }

    protected MultiFrameNodeBase(int id, CLog.Tag nodeTag, int maxInputCount) {
        super(id, nodeTag, true);
        mFixedMaxInputCount = true;
        mMaxInputCount = maxInputCount;
        setPictureCoreInterface();
    }

    private void setPictureCoreInterface() {
        INPUTPORT_PICTURE.setCoreInterface(new CoreInterface<ImageBuffer>() {
            @Override
            public boolean needProcess() {
                return needProcessPicture();
            }

            @Override
            public Object process(ImageBuffer picture, ExtraBundle extraBundle) {
                synchronized (MultiFrameNodeBase.this) {
                    if (picture != null) {
                        mCurrentCount++;
                        updateInputCount(extraBundle);
                    }
                    CLog.v(getNodeTag(), "%s - input %d/%d", getBaseClassName(), mCurrentCount, mMaxInputCount);
                    ImageBuffer result = processPicture(picture, extraBundle);
                    if (picture == null || isMaxInputCount()) {
                        mCurrentCount = 0;
                    }
                    return result;
                }
            }
        });
    }

    /**
     * Reads the counts of the burst from the picture's extra data; called for each picture.
     */
    protected void updateInputCount(ExtraBundle extraBundle) {
        if (!mFixedMaxInputCount && extraBundle != null) {
            Integer maxInputCount = extraBundle.get(ExtraBundle.MULTI_PICTURE_INFO_MAX_INPUT_COUNT);
            if (maxInputCount != null) {
                mMaxInputCount = maxInputCount;
            }
        }
    }

    public int getCurrentCount() {
        return mCurrentCount;
    }

    public int getMaxInputCount() {
        return mMaxInputCount;
    }

    public boolean isMaxInputCount() {
        return mCurrentCount >= mMaxInputCount;
    }

    /**
     * A new configuration starts a new burst.
     */
    public void reconfigure(Object initParam) {
        mCurrentCount = 0;
    }

    protected String getBaseClassName() {
        return getClass().getName();
    }

    @Override
    public void deinitialize() {
        mCurrentCount = 0;
        super.deinitialize();
    }

    public enum EffectType {
        FACE_RETOUCHING,
        BASIC_FILTER,
        MY_FILTER;

        public int getMaskBit() {
            return 1 << ordinal();
        }
    }
}
