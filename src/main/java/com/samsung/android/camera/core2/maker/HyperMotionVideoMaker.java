/*
 * Hyper-motion video maker built on VideoMakerBase that asks for YUV preview callbacks and JPEG
 * first-composite picture callbacks, and identifies itself with its own log tag and
 * MAKER_INDEX_HYPER_MOTION_VIDEO.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Hyper motion video maker
 */
class HyperMotionVideoMaker extends VideoMakerBase {

    private static final CLog.Tag HYPER_MOTION_VIDEO_TAG = new CLog.Tag(HyperMotionVideoMaker.class.getSimpleName());

    public HyperMotionVideoMaker(@NonNull Handler cb, @Nullable Context context) {
        super(cb, context);

        // These are set after super(), so they replace any formats the base constructor assigned.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return HYPER_MOTION_VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_HYPER_MOTION_VIDEO;
    }
}
