package com.samsung.android.camera.core2.container;

import android.graphics.Rect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * It contains the hand gesture information.
 *
 */
public class HandGestureInfo {
    public static final int HAND_GESTURE_LENGTH = 8;

    /**
     * Source-only marker with no members; it does not restrict the int values accepted at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HandGestureType {
    }

    private final int mHandGestureType;
    private final Rect mHandGestureRect;

    public HandGestureInfo(@HandGestureType int handGestureType, Rect handGestureRect) {
        mHandGestureType = handGestureType;
        mHandGestureRect = handGestureRect;
    }

    /**
     * Converts an int array of hand gesture information into HandGestureInfo objects and returns them.
     *
     * @param meta an int array of hand gesture information
     * @return a list whose element type is HandGestureInfo
     */
    public static List<HandGestureInfo> unMarshal(int[] meta) {
        List<HandGestureInfo> handGestureInfoList = new ArrayList<>();
        if (meta == null) {
            return handGestureInfoList;
        }
        // A length that is not a multiple of 8 drops every record, not just the tail: 17 ints give
        // an empty list, while 16 ints give two entries.
        if (meta.length % HandGestureInfo.HAND_GESTURE_LENGTH > 0) {
            return handGestureInfoList;
        }
        for (int i = 0; i < meta.length; i = i + HandGestureInfo.HAND_GESTURE_LENGTH) {
            // Each 8-int record is type, then left, top, right, bottom; the last three ints are
            // not read.
            HandGestureInfo handGestureInfo = new HandGestureInfo(meta[i],
                    new Rect(meta[i + 1], meta[i + 2], meta[i + 3], meta[i + 4]));
            handGestureInfoList.add(handGestureInfo);
        }
        return handGestureInfoList;
    }

    public int getHandGestureType() {
        return mHandGestureType;
    }

    public Rect getHandGestureRect() {
        return mHandGestureRect;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "HandGestureType = %d, HandGestureRect = %s", mHandGestureType, mHandGestureRect);
    }
}
