/*
 * Configures a slow-motion video maker that keeps SlowMotionVideoMakerBase behaviour but sends the
 * main preview callback as YUV_420_888 and builds a preview callback configuration holding only
 * the main entry.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.container.SessionConfig;
import com.samsung.android.camera.core2.util.CLog;

class ProSlowMotionVideoMaker extends SlowMotionVideoMakerBase {
    private static final CLog.Tag PRO_SLOWMOTION_VIDEO_TAG = new CLog.Tag(ProSlowMotionVideoMaker.class.getSimpleName());

    public ProSlowMotionVideoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
    }

    @Override
    protected SessionConfig.PreviewCbConfigCollector createPreviewCbConfig() {
        SessionConfig.ImageCbConfig previewCbConfig = new SessionConfig.ImageCbConfig(
                mMainPreviewCbImageFormat, mMainPreviewCbSize, mMainPreviewCbOption);

        // The second preview callback configuration is passed as null, so only the main one is set
        // up.
        return new SessionConfig.PreviewCbConfigCollector(previewCbConfig, null);
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_SLOWMOTION_VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        // Returns the same index as ProVideoMaker.
        return MAKER_INDEX_PRO_VIDEO;
    }

}
