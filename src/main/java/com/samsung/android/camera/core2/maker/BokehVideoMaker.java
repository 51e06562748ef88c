/*
 * Runs bokeh video through VideoMakerBase unchanged. It sets only a YUV preview callback format
 * and a JPEG format for the first compressed picture, and adds its own log tag and the
 * MAKER_INDEX_BOKEH_VIDEO index.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

class BokehVideoMaker extends VideoMakerBase {
    private static final CLog.Tag BOKEH_VIDEO_TAG = new CLog.Tag(BokehVideoMaker.class.getSimpleName());

    public BokehVideoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
    }
    @Override
    protected CLog.Tag getMakerTag() {
        return BOKEH_VIDEO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_BOKEH_VIDEO;
    }
}
