/*
 * Loads and plays short camera sounds through a SoundPool and tracks audio focus and the
 * forced-shutter-sound rule. Each job, whether computing the forced flag, building the pool,
 * loading, playing or stopping, runs as a Runnable on one single-threaded executor, so they run in
 * the order they were queued. initialize must run before any other use: it creates the executor
 * and queues the forced-sound check before pool creation, so the pool's stream type sees the
 * computed flag. Sound ids index two arrays by enum ordinal, one for loaded sample ids and one for
 * the last playing stream ids. release drains the queue, lets a recent sound finish, then frees
 * the pool and gives up audio focus.
 */
package com.samsung.android.spacear.camera;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseIntArray;

import com.samsung.android.camera.feature.Feature;
import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.SoundManager;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.util.Util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides sound related information and interface
 */
class SoundManagerImpl implements SoundManager {
    private static final String TAG = "SoundManager";

    /**
     * Upper bound on how many sounds the pool plays at once.
     */
    private static final int MAX_STREAMS = 3;
    /**
     * Milliseconds a just-started sound is allowed to keep playing before release tears the pool
     * down.
     */
    private static final long MAX_WAITING_TIME_FOR_PLAYBACK = 600L;

    /**
     * Maps each SoundId ordinal to its raw resource; it is filled once when the class loads.
     */
    private static final SparseIntArray mSoundResId = initializeSoundResIdArray();

    /**
     * Stream id returned by the most recent play of each sound, used by StopSoundRunnable to stop
     * that specific playback.
     */
    private final int[] mStreamId = new int[SoundId.values().length];
    /**
     * Sample id returned by SoundPool.load for each sound. A zero entry means not loaded yet, and
     * releaseSoundPool resets all entries to zero.
     */
    private final int[] mSoundPoolId = new int[SoundId.values().length];

    private final CameraContext mCameraContext;

    private ThreadPoolExecutor mThreadPool;
    /**
     * Volatile because it is assigned on the executor thread but null-checked on the caller's
     * thread in isPlaySoundAvailable and stopSound.
     */
    private volatile SoundPool mSoundPool;
    private AudioManager mAudioManager;

    /**
     * Set when the network country code is non-empty and is neither "kr" nor "jp". When set, it
     * cancels the forced shutter sound.
     */
    private boolean mIsForcedSoundWaiverCondition = false;
    private volatile boolean mIsShutterSoundForced = false;
    /**
     * Time of the last play, written on the executor thread and read in release to work out the
     * remaining playback wait.
     */
    private long mLastPlayTimeStamp = 0;
    /**
     * Turns audio focus gains (full or transient) and losses (full or transient) into app-local
     * broadcasts; any other change code is only logged.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.v(TAG, "onAudioFocusChange : " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    ArLocalBroadcastManager.send(mCameraContext.getContext(), new Intent("camera.action.AUDIOFOCUS_GAIN"));
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    ArLocalBroadcastManager.send(mCameraContext.getContext(), new Intent("camera.action.AUDIOFOCUS_LOSS"));
                    break;
                default:
                    Log.w(TAG, "Unknown audio focus change code," + focusChange);
            }
        }
    };

    SoundManagerImpl(CameraContext cameraContext) {
        mCameraContext = cameraContext;
    }

    @Override
    public void abandonAudioFocus() {
        Log.v(TAG, "abandonAudioFocus");
        if (mAudioManager == null) {
            // The AudioManager is fetched lazily in every public entry point, since any of them
            // may be called first.
            mAudioManager = (AudioManager) mCameraContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    @Override
    public boolean isAudioRecordingActive() {
        boolean actve;
        if (mAudioManager == null) {
           mAudioManager = (AudioManager) mCameraContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        // Passes -1 to the platform-specific semIsRecordActive query and returns its answer
        // unchanged.
        actve = mAudioManager.semIsRecordActive(-1);
        return actve;
    }

    @Override
    public boolean isMusicActive() {
        boolean actve;
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mCameraContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        actve = mAudioManager.isMusicActive();
        return actve;
    }

    @Override
    public void playSound(SoundId soundId, int loop) {

        // The enum ordinal doubles as the index into mSoundResId, mSoundPoolId and mStreamId.
        int sessionId = soundId.ordinal();
        Log.v(TAG, "playSound - soundId:" + soundId.ordinal() + ", loop:" + loop);

        if (!isPlaySoundAvailable()) {
            Log.v(TAG, "playSound : play sound is not available. Return.");
            return;
        }

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mCameraContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        int streamType;
        // Recording start and stop read their volume from the notification stream; every other
        // sound uses the music stream value.
        if (soundId == SoundManager.SoundId.RECORDING_START || soundId == SoundManager.SoundId.RECORDING_STOP) {
            streamType = AudioManager.STREAM_NOTIFICATION;
        } else {
            streamType = AudioManager.STREAM_MUSIC;
        }
        float volume = mAudioManager.semGetSituationVolume(streamType, 0);

        // The load is queued before the play on the same single thread, so PlaySoundRunnable runs
        // only after LoadSoundRunnable has waited up to its timeout for the sample.
        if (!isLoaded(sessionId)) {
            mThreadPool.execute(new LoadSoundRunnable(sessionId));
        }
        mThreadPool.execute(new PlaySoundRunnable(sessionId, volume, loop));
   }

   @Override
   public void requestAudioFocus() {
        Log.v(TAG, "requestAudioFocus");
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mCameraContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void stopSound(SoundId soundId) {
        int streamId = soundId.ordinal();
        Log.v(TAG, "stopSound - soundId:" + streamId);
        // Stopping is skipped when the pool was never built or has already been released.
        if (mSoundPool == null) {
            Log.w(TAG, "stopSound - mSoundPool is null");
            return;
        }

        mThreadPool.execute(new StopSoundRunnable(streamId));
    }

    void initialize() {
        // One thread with an unbounded queue makes every sound task run strictly in submission
        // order.
        mThreadPool = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        checkForcedShutterSound();
        initializeSoundPool();
    }

    boolean isShutterSoundForced() {
        return mIsShutterSoundForced;
    }

    void release() {
        Log.d(TAG, "release");
        if (mThreadPool == null) {
            Log.w(TAG, "release - mThreadPool is null");
            return;
        }

        mThreadPool.shutdown();
        boolean result = false;
        // Keeps waiting in one-second steps until every queued task has finished. An interrupt is
        // logged and the wait continues.
        while (!result) {
            try {
                result = mThreadPool.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Log.e(TAG, "awaitTermination of sound manager thread pool interrupted.");
            }
        }

        long waitingTime = System.currentTimeMillis() - mLastPlayTimeStamp;
        // Remaining wait is the window minus the time since the last play. Example: a play 200 ms
        // ago gives 600 − 200 = 400 ms of sleep. A gap of 600 ms or more, or a negative gap, gives
        // no wait.
        waitingTime = (waitingTime < MAX_WAITING_TIME_FOR_PLAYBACK) && (waitingTime >= 0) ? MAX_WAITING_TIME_FOR_PLAYBACK - waitingTime : 0L;

        if (waitingTime != 0L) {
            Log.d(TAG, "release : need to wait(" + waitingTime + ")");
            try {
                Thread.sleep(waitingTime);
            } catch (InterruptedException e) {
                Log.e(TAG, "release : InterruptedException.");
            }
        }

        Log.d(TAG, "release : terminated.");

        // The pool is released only after the executor has terminated, so no queued task can touch
        // it afterward.
        releaseSoundPool();
        abandonAudioFocus();
    }

    void switchAudioChannelDirection(int deviceOrientation) {
        Log.v(TAG, "switchAudioChannelDirection : " + deviceOrientation);

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mCameraContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        // Orientations 90 and 180 set the "tx_inversion" audio parameter to 1; every other value
        // sets it to 0.
        if (deviceOrientation == 90 || deviceOrientation == 180)  {
            mAudioManager.setParameters("tx_inversion=1");
        } else {
            mAudioManager.setParameters("tx_inversion=0");
        }
    }

    private static SparseIntArray initializeSoundResIdArray() {
        SparseIntArray array = new SparseIntArray();
        array.append(SoundId.SINGLE_SHUTTER.ordinal(), R.raw.shutter);
        array.append(SoundId.RECORDING_START.ordinal(), R.raw.cam_start);
        array.append(SoundId.RECORDING_STOP.ordinal(), R.raw.cam_stop);
        array.append(SoundId.SCENE_EDIT_DONE.ordinal(), R.raw.motion_sound_finishedit_done_01);
        array.append(SoundId.SCENE_OBJ_PICKING.ordinal(), R.raw.motion_sound_hey_picking);
        array.append(SoundId.SCENE_TEXT_EXTRUSION_CHANGE.ordinal(), R.raw.motion_sound_looking_tap_to_change_text);
        return array;
    }

    private void checkForcedShutterSound() {
        Runnable target = () -> {
            TelephonyManager tm = (TelephonyManager) mCameraContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = tm.getNetworkCountryIso();
            // The waiver depends only on the current network country code; an empty code does not
            // set it.
            if (!countryCode.equals("kr") && !countryCode.equals("jp") && !countryCode.equals("")) {
                mIsForcedSoundWaiverCondition = true;
            }

            // For the owner user, the forced flag comes from the system setting, with 1 meaning
            // forced. For other users, it comes from the build's country features.
            if (Util.isOwner()) {
                int chinaShutterSoundForcedKeyVal = Settings.System.getInt(mCameraContext.getContext().getContentResolver(),
                        "csc_pref_camera_forced_shuttersound_key",0);
                mIsShutterSoundForced = chinaShutterSoundForcedKeyVal == 1;
            } else {
                mIsShutterSoundForced = Feature.COUNTRY_JAPAN || Feature.COUNTRY_KOREA;
            }

            // The waiver always wins. Example: a device that is forced by setting but on a network
            // reporting "us" ends up not forced.
            mIsShutterSoundForced = mIsShutterSoundForced && (!mIsForcedSoundWaiverCondition);
            Log.d(TAG, "checkForcedShutterSound : ForcedShutterSound = " + mIsShutterSoundForced);
        };
        mThreadPool.execute(target);
    }

    private void initializeSoundPool() {
        Runnable target = () -> {
            // Pool creation is skipped if a pool already exists.
            if (mSoundPool != null) {
                return;
            }

            AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .semAddAudioTag("CAMERA");
            // This reads the flag computed by checkForcedShutterSound, which is queued ahead of
            // this task on the same single thread.
            if (isShutterSoundForced()) {
                audioAttributesBuilder.setLegacyStreamType(AudioManager.semGetStreamType(5));
            } else {
                audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);
            }
            AudioAttributes audioAttributes = audioAttributesBuilder.build();
            mSoundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(audioAttributes).build();
        };
        mThreadPool.execute(target);
    }

    private boolean isLoaded(int sessionId) {
        return mSoundPoolId[sessionId] != 0;
    }

    private boolean isPlaySoundAvailable() {
        CameraSettings settings = mCameraContext.getCameraSettings();
        // During a call, sounds are suppressed unless the shutter sound is forced.
        if (settings.getCallStatus() == CameraSettings.CALL_STATUS_ON && !isShutterSoundForced()) {
            Log.v(TAG, "isPlaySoundAvailable : There is ongoing call.");
            return false;
        }
        // The pool is built asynchronously, so a play requested right after initialize can be
        // dropped here.
        if (mSoundPool == null) {
            Log.w(TAG, "isPlaySoundAvailable : SoundPool is null.");
            return false;
        }
        if (mThreadPool == null) {
            Log.w(TAG, "isPlaySoundAvailable : Queue is not running.");
            return false;
        }
        return true;
    }

    private void releaseSoundPool() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
            for (int i = 0; i < SoundId.values().length; i++) {
                mSoundPoolId[i] = 0;
            }
        }
    }

    private class StopSoundRunnable implements Runnable {
        private int mSoundId;

        StopSoundRunnable(int soundId) {
            mSoundId = soundId;
        }

        @Override
        public void run() {
            // Stops the stream recorded by the last play of this sound. A sound never played still
            // has its initial stream id of 0.
            mSoundPool.stop(mStreamId[mSoundId]);
            Log.v(TAG, "SoundPool.stop - channelId:"  + mStreamId[mSoundId]);

        }
    }

    private class LoadSoundRunnable implements Runnable, SoundPool.OnLoadCompleteListener {
        private static final int LOAD_TIMEOUT = 1;
        private CountDownLatch mLatch;
        private int mIndex;

        LoadSoundRunnable(int sessionId) {
            mIndex = sessionId;
            mLatch = new CountDownLatch(1);
        }

        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            mLatch.countDown();
        }

        @Override
        public void run() {
            // A fresh latch is made on every run so a countdown from an earlier load cannot
            // release this wait.
            mLatch = new CountDownLatch(1);
            mSoundPool.setOnLoadCompleteListener(this);
            // The pool's single load listener is pointed at this task before load is called, so
            // the completion callback counts down this task's latch.
            mSoundPoolId[mIndex] = mSoundPool.load(mCameraContext.getContext(), mSoundResId.get(mIndex), 0);
            try {
                // Waits at most LOAD_TIMEOUT seconds; on timeout the following play task still
                // runs with whatever sample id was stored.
                mLatch.await(LOAD_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException is occurred while loading sound.");
            }
        }
    }

    private class PlaySoundRunnable implements Runnable {
        private int mSoundId;
        private float mVolume;
        private int mLoop;

        PlaySoundRunnable(int soundId, float volume, int loop) {
            mSoundId = soundId;
            mVolume = volume;
            mLoop = loop;
        }

        @Override
        public void run() {
            // Plays at the same volume on both channels, priority 0, the caller's loop count and
            // normal rate, and records the stream id for stopSound.
            mStreamId[mSoundId] = mSoundPool.play(mSoundPoolId[mSoundId], mVolume, mVolume, 0, mLoop, 1);
            // This timestamp drives the playback wait in release.
            mLastPlayTimeStamp = System.currentTimeMillis();
            Log.v(TAG, "SoundPool.play - streamId :" + mStreamId[mSoundId]);
        }
    }
}
