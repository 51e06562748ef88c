/*
 * Slow-motion video maker that uses SlowMotionVideoMakerBase as is, adding only its own log tag
 * and reporting MAKER_INDEX_SSM_VIDEO as its index.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.util.CLog;

/**
 * FrcSlowMotion video maker
 */
class FrcSlowMotionVideoMaker extends SlowMotionVideoMakerBase {

    private static final CLog.Tag FRC_SLOWMOTION_VIDEO_TAG =
            new CLog.Tag(FrcSlowMotionVideoMaker.class.getSimpleName());

    public FrcSlowMotionVideoMaker(@NonNull Handler cb, @Nullable Context context) {
        super(cb, context);
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return FRC_SLOWMOTION_VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        // This index is how the maker identifies itself.
        return MAKER_INDEX_SSM_VIDEO;
    }

}
