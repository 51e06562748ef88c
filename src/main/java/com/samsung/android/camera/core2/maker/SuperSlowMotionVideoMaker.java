/*
 * Configures a video maker for super slow motion. It uses YUV 420 preview callbacks and JPEG
 * first-composite pictures, has its own log tag and maker index, and marks request errors as
 * intentional.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

class SuperSlowMotionVideoMaker extends VideoMakerBase {
    private static final CLog.Tag SUPER_SLOWMOTION_VIDEO_TAG = new CLog.Tag(SuperSlowMotionVideoMaker.class.getSimpleName());

    public SuperSlowMotionVideoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SUPER_SLOWMOTION_VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SSM_VIDEO;
    }

    /**
     * Returns true for every call.
     */
    @Override
    protected boolean isIntentionalRequestError() {
        return true;
    }
}
