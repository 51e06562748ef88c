/*
 * HDR photo maker that inherits all capture behavior from AutoPhotoMaker, changing only its log
 * tag and reporting MAKER_INDEX_HDR as its maker index.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.util.CLog;

/**
 * HDR Maker implementation
 */
class HdrPhotoMaker extends AutoPhotoMaker {

    private static final CLog.Tag HDR_PHOTO_TAG = new CLog.Tag(HdrPhotoMaker.class.getSimpleName());

    public HdrPhotoMaker(@NonNull Handler cb, @Nullable Context context) {
        super(cb, context);
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return HDR_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_HDR;
    }

}
