/*
 * Describes one MediaRecorder recording setup as an immutable set of ints and one flag, assembled
 * by the nested Builder. The Builder starts from fixed defaults: MPEG-4 output, surface video
 * source, H.264 at 30 fps, camcorder-source AAC at 48000 Hz with two channels at 256000 bps, and
 * no max duration. It also takes the given frame size. Only the encoder, bitrate, frame rate,
 * recording mode and audio-off can be changed through it. build copies every Builder field into
 * the profile's final fields, and the getters then hand them to the code that configures the
 * recorder.
 */
package com.samsung.android.spacear.camera.engine;

import android.media.MediaRecorder;
import android.util.Log;
import android.util.Size;

import com.samsung.android.spacear.camera.interfaces.Engine;

class MediaRecorderProfile {
    private static final String TAG = "MediaRecorderProfile";
    private static final int KB = 1024;
    /**
     * Decimal kilobit factor used for bitrates, so VIDEO_BITRATE is 14000 * 1000 = 14,000,000 bits
     * per second.
     */
    private static final int Kb = 1000;
    static final int RECORD_AUTHOR_PARAM = 0;
    private static final int VIDEO_BITRATE = 14000 * Kb;
    static final int I_FRAME_INTERVAL_FOR_30 = 1;
    /**
     * One twentieth of the video bitrate, 14,000,000 / 20 = 700,000, which becomes the profile's
     * file size interval.
     */
    private static final int VIDEO_SIZE_INTERVAL = VIDEO_BITRATE / 20;
    static final int DEFAULT_DURATION_INTERVAL = 500;
    static final int AUDIO_CHANNEL_2 = 2;
    static final int AUDIO_CHANNEL_1 = 1;

    static final int AUDIO_SAMPLING_8000 = 8000;
    static final int AUDIO_SAMPLING_48000 = 48000;
    static final int AUDIO_BITRATE_12200 = 12200;
    static final int AUDIO_BITRATE_256000 = 256000;

    private static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.CAMCORDER;
    private static final int DEFAULT_VIDEO_SOURCE = MediaRecorder.VideoSource.SURFACE;
    private static final int DEFAULT_OUTPUT_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
    private static final int DEFAULT_AUDIO_BITRATE = AUDIO_BITRATE_256000;
    private static final int DEFAULT_AUDIO_SAMPLING = AUDIO_SAMPLING_48000;
    private static final int DEFAULT_AUDIO_CHANNEL = AUDIO_CHANNEL_2;
    private static final int DEFAULT_AUDIO_FORMAT = MediaRecorder.AudioEncoder.AAC;
    private static final int DEFAULT_VIDEO_FORMAT = MediaRecorder.VideoEncoder.H264;
    private static final int DEFAULT_RECORDING_MODE = 0;
    private static final int DEFAULT_VIDEO_FRAME_RATE = 30;
    /**
     * Default max duration; the Builder offers no setter for it, so every profile carries -1.
     */
    private static final int DEFAULT_MAX_DURATION = -1;

    private final int mOutputFormat;
    private final int mMaxDuration;
    private final int mRecordingMode;
    private final int mVideoWidth;
    private final int mVideoHeight;
    private final int mVideoEncoder;
    private final int mVideoFrameRate;
    private final int mVideoSource;
    private final int mVideoEncodingBitrate;
    private final int mFileSizeInterval;
    private final int mAudioEncoder;
    private final int mAudioEncodingBitrate;
    private final int mAudioChannels;
    private final int mAudioSamplingRate;
    private final int mAudioSource;
    private final boolean mIsAudioEncodingDisabled;


    /**
     * Mutable staging area for a profile. Each build call yields a new profile, and because values
     * are copied, later setter calls do not alter profiles already built.
     */
    static class Builder implements Engine.MediaRecorderProfileBuilder {
        private int mOutputFormat = DEFAULT_OUTPUT_FORMAT;
        private int mVideoEncoder = DEFAULT_VIDEO_FORMAT;
        private int mAudioEncoder = DEFAULT_AUDIO_FORMAT;
        private int mVideoWidth = 0;
        private int mVideoHeight = 0;
        private int mVideoFrameRate = DEFAULT_VIDEO_FRAME_RATE;
        private int mVideoEncodingBitrate = 0;
        private int mAudioEncodingBitrate = DEFAULT_AUDIO_BITRATE;
        private int mAudioChannels = DEFAULT_AUDIO_CHANNEL;
        private int mAudioSamplingRate = DEFAULT_AUDIO_SAMPLING;
        private int mFileSizeInterval = 0;
        private int mVideoSource = DEFAULT_VIDEO_SOURCE;
        private int mMaxDuration = DEFAULT_MAX_DURATION;
        private int mRecordingMode = DEFAULT_RECORDING_MODE;
        private int mAudioSource = DEFAULT_AUDIO_SOURCE;
        private boolean mIsAudioEncodingDisabled = false;

        /**
         * Takes width and height from size, which must be non-null, and replaces the zero initial
         * bitrate and file size interval with VIDEO_BITRATE and VIDEO_SIZE_INTERVAL. The file size
         * interval stays at 700,000 even if the bitrate is changed later.
         */
        Builder(final Size size) {
            mVideoWidth = size.getWidth();
            mVideoHeight = size.getHeight();
            mVideoEncodingBitrate = VIDEO_BITRATE;
            mFileSizeInterval = VIDEO_SIZE_INTERVAL;
        }

        public MediaRecorderProfile build() {
            return new MediaRecorderProfile(this);
        }

        @Override
        public void disableAudioEncoding() {
            mIsAudioEncodingDisabled = true;
        }

        @Override
        public void recordingMode(final int val) {
            mRecordingMode = val;
        }

        @Override
        public void videoEncoder(final int val) {
            mVideoEncoder = val;
        }

        @Override
        public void videoEncodingBitrate(final int val) throws RuntimeException {
            // The floor is a quarter of the current bitrate, not of the default. Starting from
            // 14,000,000, values below 3,500,000 throw. After setting 4,000,000, the next call
            // rejects only values below 1,000,000. A value equal to the floor is accepted.
            if (val < mVideoEncodingBitrate / 4) {
                throw new RuntimeException("too little encoding bitrate");
            }
            mVideoEncodingBitrate = val;
        }

        @Override
        public void videoFrameRate(final int val) {
            mVideoFrameRate = val;
        }
    }

    /**
     * Private, so profiles come only from Builder.build; it reads the Builder's private fields
     * directly, which the nesting permits.
     */
    private MediaRecorderProfile(final Builder builder) {
        mOutputFormat = builder.mOutputFormat;
        mMaxDuration = builder.mMaxDuration;
        mRecordingMode = builder.mRecordingMode;
        mVideoWidth = builder.mVideoWidth;
        mVideoHeight = builder.mVideoHeight;
        mVideoEncoder = builder.mVideoEncoder;
        mVideoFrameRate = builder.mVideoFrameRate;
        mVideoSource = builder.mVideoSource;
        mVideoEncodingBitrate = builder.mVideoEncodingBitrate;
        mFileSizeInterval = builder.mFileSizeInterval;

        mAudioEncoder = builder.mAudioEncoder;
        mAudioEncodingBitrate = builder.mAudioEncodingBitrate;
        mAudioChannels = builder.mAudioChannels;
        mAudioSamplingRate = builder.mAudioSamplingRate;
        mAudioSource = builder.mAudioSource;
        mIsAudioEncodingDisabled = builder.mIsAudioEncodingDisabled;
    }

    /**
     * Logs every setting at info level except the audio channel count and the audio-disabled flag.
     */
    void dumpProfile() {
        Log.i(TAG, "[Dump] camcorder inner profile");
        Log.i(TAG, "fileFormat = " + mOutputFormat);
        Log.i(TAG, "VideoSource = " + mVideoSource);
        Log.i(TAG, "videoCodec = " + mVideoEncoder);
        Log.i(TAG, "videoBitRate = " + mVideoEncodingBitrate);
        Log.i(TAG, "videoFrameWidth = " + mVideoWidth);
        Log.i(TAG, "videoFrameHeight = " + mVideoHeight);
        Log.i(TAG, "videoFrameRate = " + mVideoFrameRate);
        Log.i(TAG, "FileSizeInterval = " + mFileSizeInterval);
        Log.i(TAG, "AudioSource = " + mAudioSource);
        Log.i(TAG, "audioCodec = " + mAudioEncoder);
        Log.i(TAG, "audioBitRate = " + mAudioEncodingBitrate);
        Log.i(TAG, "audioSampleRate = " + mAudioSamplingRate);
        Log.i(TAG, "MaxDuration = " + mMaxDuration);
        Log.i(TAG, "RecordingMode = " + mRecordingMode);
    }

    int getAudioChannels() {
        return mAudioChannels;
    }

    int getAudioEncoder() {
        return mAudioEncoder;
    }

    int getAudioEncodingBitrate() {
        return mAudioEncodingBitrate;
    }

    int getAudioSamplingRate() {
        return mAudioSamplingRate;
    }

    int getAudioSource() {
        return mAudioSource;
    }

    int getFileSizeInterval() {
        return mFileSizeInterval;
    }

    int getMaxDuration() {
        return mMaxDuration;
    }

    int getOutputFormat() {
        return mOutputFormat;
    }

    int getRecordingMode() {
        return mRecordingMode;
    }

    int getVideoEncoder() {
        return mVideoEncoder;
    }

    int getVideoEncodingBitrate() {
        return mVideoEncodingBitrate;
    }

    int getVideoFrameRate() {
        return mVideoFrameRate;
    }

    int getVideoHeight() {
        return mVideoHeight;
    }

    int getVideoSource() {
        return mVideoSource;
    }

    int getVideoWidth() {
        return mVideoWidth;
    }

    /**
     * Set only by Builder.disableAudioEncoding; the audio encoder, bitrate, channel and sampling
     * values stay at their defaults even when this is true.
     */
    boolean isAudioEncodingDisabled() {
        return mIsAudioEncodingDisabled;
    }
}
