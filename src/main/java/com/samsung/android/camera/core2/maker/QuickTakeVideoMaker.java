/*
 * Quick-take variant of VideoMaker that only changes callback formats, using YUV_420_888 for the
 * main preview and JPEG for the first, second and third compressed picture callbacks, and reports
 * its own tag and maker index.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

public class QuickTakeVideoMaker extends VideoMaker {
    private static final CLog.Tag QUICKTAKE_VIDEO_TAG = new CLog.Tag(QuickTakeVideoMaker.class.getSimpleName());

    protected QuickTakeVideoMaker (Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        // One JPEG format is shared by all three compressed picture callbacks.
        int thumbnailFormat = ImageFormat.JPEG;
        mFirstCompPicCbImageFormat = thumbnailFormat;
        mSecondCompPicCbImageFormat = thumbnailFormat;
        mThirdCompPicCbImageFormat = thumbnailFormat;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return QUICKTAKE_VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_QUICK_TAKE_VIDEO;
    }
}
