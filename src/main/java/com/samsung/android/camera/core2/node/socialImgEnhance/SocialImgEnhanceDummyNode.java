package com.samsung.android.camera.core2.node.socialImgEnhance;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Placeholder used when no social image enhance library is configured: node id -1, no native node, pictures
 * pass through.
 */
public class SocialImgEnhanceDummyNode extends SocialImgEnhanceNodeBase {
    private static final CLog.Tag SOCIAL_IMG_ENHANCE_DUMMY_TAG = new CLog.Tag(SocialImgEnhanceDummyNode.class.getSimpleName());

    public SocialImgEnhanceDummyNode() {
        super(-1, SOCIAL_IMG_ENHANCE_DUMMY_TAG, false);
    }
}
