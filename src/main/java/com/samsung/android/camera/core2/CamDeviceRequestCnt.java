/*
 * Holds eight integer request counts for a camera device, each fixed once the object exists.
 * Callers get a mutable Builder from create(), chain setters, and call build(), which copies the
 * builder's current values into a new instance. Later setter calls on that builder therefore leave
 * instances already built unchanged. A count that is never set stays 0, the int default, and no
 * value is range-checked, so negative counts pass through unchanged.
 */
package com.samsung.android.camera.core2;

/**
 * Every field is final and there are no setters, so a built instance cannot change and can be
 * shared between threads without copying.
 */
public class CamDeviceRequestCnt {
    private final int mFirstRecordRequestCnt;
    private final int mSecondRecordRequestCnt;
    private final int mMainPreviewCbRequestCnt;
    private final int mSubPreviewCbRequestCnt;
    private final int mMainPreviewRequestCnt;
    private final int mPreviewDepthRequestCnt;
    private final int mArCoreRequestCnt;
    private final int mPreviewExtraRequestCnt;

    /**
     * Only reachable through Builder.build(); it reads the builder's fields one by one at that
     * moment, taking a snapshot rather than keeping a link to the builder.
     */
    private CamDeviceRequestCnt(Builder builder) {
        this.mFirstRecordRequestCnt = builder.mFirstRecordRequestCnt;
        this.mSecondRecordRequestCnt = builder.mSecondRecordRequestCnt;
        this.mMainPreviewCbRequestCnt = builder.mMainPreviewCbRequestCnt;
        this.mSubPreviewCbRequestCnt = builder.mSubPreviewCbRequestCnt;
        this.mMainPreviewRequestCnt = builder.mMainPreviewRequestCnt;
        this.mPreviewDepthRequestCnt = builder.mPreviewDepthRequestCnt;
        this.mArCoreRequestCnt = builder.mArCoreRequestCnt;
        this.mPreviewExtraRequestCnt = builder.mPreviewExtraRequestCnt;
    }

    public int getFirstRecordRequestCnt() {
        return mFirstRecordRequestCnt;
    }

    public int getSecondRecordRequestCnt() {
        return mSecondRecordRequestCnt;
    }

    public int getMainPreviewCbRequestCnt() {
        return mMainPreviewCbRequestCnt;
    }

    public int getSubPreviewCbRequestCnt() {
        return mSubPreviewCbRequestCnt;
    }

    public int getMainPreviewRequestCnt() {
        return mMainPreviewRequestCnt;
    }

    public int getPreviewDepthRequestCnt() {
        return mPreviewDepthRequestCnt;
    }

    public int getArCoreRequestCnt() {
        return mArCoreRequestCnt;
    }

    public int getPreviewExtraRequestCnt() {
        return mPreviewExtraRequestCnt;
    }

    /**
     * The Builder constructor is package-private, so code outside this package must come through
     * here to start a builder.
     */
    public static Builder create() {
        return new Builder();
    }

    /**
     * The builder has no locking, so one instance should be filled from a single thread. For
     * example, create().setMainPreviewRequestCnt(2).setArCoreRequestCnt(1).build() gives a main
     * preview count of 2, an AR core count of 1 and 0 for the other six.
     */
    public static final class Builder {
        private int mFirstRecordRequestCnt;
        private int mSecondRecordRequestCnt;
        private int mMainPreviewCbRequestCnt;
        private int mSubPreviewCbRequestCnt;
        private int mMainPreviewRequestCnt;
        private int mPreviewDepthRequestCnt;
        private int mArCoreRequestCnt;
        private int mPreviewExtraRequestCnt;

        Builder() {
        }

        /**
         * Each setter overwrites the earlier value, so the last call wins, and returns this to
         * allow chaining.
         */
        public Builder setFirstRecordRequestCnt(int firstRecordRequestCnt) {
            this.mFirstRecordRequestCnt = firstRecordRequestCnt;
            return this;
        }

        public Builder setSecondRecordRequestCnt(int secondRecordRequestCnt) {
            this.mSecondRecordRequestCnt = secondRecordRequestCnt;
            return this;
        }

        public Builder setMainPreviewCbRequestCnt(int mainPreviewCbRequestCnt) {
            this.mMainPreviewCbRequestCnt = mainPreviewCbRequestCnt;
            return this;
        }

        public Builder setSubPreviewCbRequestCnt(int subPreviewCbRequestCnt) {
            this.mSubPreviewCbRequestCnt = subPreviewCbRequestCnt;
            return this;
        }

        public Builder setMainPreviewRequestCnt(int mainPreviewRequestCnt) {
            this.mMainPreviewRequestCnt = mainPreviewRequestCnt;
            return this;
        }

        public Builder setPreviewDepthRequestCnt(int previewDepthRequestCnt) {
            this.mPreviewDepthRequestCnt = previewDepthRequestCnt;
            return this;
        }

        public Builder setArCoreRequestCnt(int arCoreRequestCnt) {
            this.mArCoreRequestCnt = arCoreRequestCnt;
            return this;
        }

        public Builder setPreviewExtraRequestCnt(int previewExtraRequestCnt) {
            this.mPreviewExtraRequestCnt = previewExtraRequestCnt;
            return this;
        }

        /**
         * build() may be called repeatedly, and each call returns a separate instance holding the
         * values current at that call.
         */
        public CamDeviceRequestCnt build() {
            return new CamDeviceRequestCnt(this);
        }
    }
}
