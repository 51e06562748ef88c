/*
 * Runs video recording for the camera engine. Public calls such as startVideoRecording queue
 * RequestId steps on the engine's request queue, and the InternalEngine.RecordingEventListener
 * callbacks (onPrepareMediaRecorder, onRecordingStarted, onRecordingStopped and the rest)
 * configure the MediaRecorder, save the file and notify the registered listeners. Shared state is
 * mRecordingState plus flags and millisecond counters, which onInfo, the tick handler and the
 * broadcast receiver all update. Above API level Q the output goes to a pending MediaStore row
 * opened as a file descriptor and updateToDB finalises it; on Q and below a temp file is renamed
 * and inserted by insertToDBForVideo. createMediaRecorder must run before onPrepareMediaRecorder,
 * and start must run before ticks or broadcasts are handled.
 */
package com.samsung.android.spacear.camera.engine;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.engine.request.RequestId;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.camera.interfaces.CameraSettings;
import com.samsung.android.spacear.camera.interfaces.Engine;
import com.samsung.android.spacear.camera.interfaces.InternalEngine;
import com.samsung.android.spacear.camera.interfaces.RecordingManager;
import com.samsung.android.spacear.camera.interfaces.SoundManager;
import com.samsung.android.spacear.camera.provider.CallStateManager;
import com.samsung.android.spacear.camera.util.BroadcastUtil;
import com.samsung.android.spacear.camera.util.ImageUtils;
import com.samsung.android.spacear.camera.util.RecordingUtil;
import com.samsung.android.spacear.camera.util.StorageUtils;
import com.samsung.android.spacear.camera.widget.CameraToast;
import com.samsung.android.spacear.common.manager.ArLocalBroadcastManager;
import com.samsung.android.spacear.common.manager.ArLocationManager;
import com.samsung.android.spacear.common.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

/**
 * Acts as the recorder's info and error listener and as the engine's recording callback, so the
 * same state fields are driven both by MediaRecorder events and by queued engine requests.
 */
class RecordingManagerImpl implements RecordingManager, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, InternalEngine.RecordingEventListener {

    private static final String TAG = "RecordingManagerImpl";
    /**
     * Delay in milliseconds between tick-check messages. Each check compares the total time with
     * the last reported value, so a tick can be reported up to this long after a second boundary.
     */
    private static final int CHECK_RECORDING_TICK_TIME_INTERVAL = 100;
    private static final int CHECK_RECORDING_TICK_TIME_MSG = 1;
    /**
     * Equals 2^32 - 1 bytes. It caps setMaxFileSize, and isStopAndRestartRecordingAvailable is
     * true only when the cap was hit, that is, when free storage was at least this large.
     */
    private static final long MAX_VIDEO_FILE_SIZE = (4294967295L);

    /**
     * A copy-on-write list, so the many listener loops iterate over a snapshot and a register or
     * unregister from another thread cannot cause a ConcurrentModificationException.
     */
    private final List<RecordingManagerEventListener> mRecordingManagerEventListeners = new CopyOnWriteArrayList<>();
    /**
     * Guards only the reset, release and null-out of mMediaRecorder, so two threads cannot release
     * the same recorder.
     */
    private final Object mMediaRecorderReleaseLock = new Object();

    private RecordingProgressHandler mRecordingProgressHandler;

    /**
     * Path the recorder writes to before the file is registered. On Q and below it comes from
     * RecordingUtil.createTempVideoFile. Above Q it is replaced by the _data path of the pending
     * MediaStore row.
     */
    private String mTempVideoFilename;
    /**
     * Used as a path without an extension while the engine is in scene-preview recording;
     * createNewVideoPath appends the extension and deletes any file already there.
     */
    private String mScenePreviewFilePath;
    private String mVideoFilenameWithPath;

    /**
     * Set together by createNewVideoPath and read by the MediaStore inserts, so a new path must be
     * created before each insert or the row gets the previous file's name and time.
     */
    private String mInfoTitle;
    private String mInfoDisplayName;
    private String mInfoMimeType;
    private long mInfoDateTaken;

    /**
     * Location taken at prepare time. It is written both into the recorder and into the MediaStore
     * row.
     */
    private Location mLocation;
    private CommonEngine mEngine;
    private CameraContext mCameraContext;
    private CameraSettings mCameraSettings;

    private ParcelFileDescriptor mVideoFileDescriptor;
    /**
     * Holds the pending row's reading and writing URIs and the final file path above Q, until
     * updateToDB copies them into the engine's LastContentData.
     */
    private LastContentData lastContentDataForRecording = new LastContentData();

    /**
     * Null until the first onPrepareMediaRecorder. Several methods check it, and
     * getRemainRecordingTime and updateMaxRecordingTime read it without a check.
     */
    private MediaRecorderProfile mMediaRecorderProfile = null;
    private RecordingState mRecordingState = RecordingState.IDLE;

    private MediaRecorder mMediaRecorder;

    /**
     * Last total time in milliseconds sent through onRecordingTick; checkRecordingTickTime
     * compares against it to decide whether to report again.
     */
    private long mCurrentRecordingTimeInMilliSecond = 0L;
    private long mCurrentRecordingFileSize = 0L;
    /**
     * Milliseconds recorded into the current file, taken from onInfo case 901.
     * mPreviousRecordingTime adds up the earlier files of a stop-and-restart chain.
     */
    private long mCurrentRecordingFileTime = 0L;
    private long mPreviousRecordingTime = 0L;

    /**
     * Free storage capped at MAX_VIDEO_FILE_SIZE, computed by setMaxVideoFileSize before each
     * prepare or restart.
     */
    private long mMaxVideoFileSize = 0;
    private boolean mIsRecordingRestrictedByCallState = false;
    private boolean mIsRecordingTimeLimitedByLowStorage = false;
    private boolean mIsRecordingTimeLimitedByProfile = false;
    private boolean mIsRecordingFailedByVideoCapability = false;
    private boolean mIsRecordingFailedByWifiDisplayNotAllowed = false;

    /**
     * -1 means no limit. Otherwise it is the smaller of the storage-based and profile-based
     * limits, in milliseconds, set by updateMaxRecordingTime.
     */
    private int mMaxRecordingTimeLimitInMS = -1;
    private int mTickInterval = 1000;
    /**
     * Set by onError for extra code -1007. When set, onRecordingStopped deletes the temp file
     * instead of registering the video, then clears the flag.
     */
    private boolean mIsNoInputFrameError = false;

    /**
     * Receives the engine's local broadcasts. It only flips flags or asks listeners to stop or
     * cancel; the actual stop work happens through the request queue.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action = " + action);
            // Every action but call idle is ignored until the first prepare builds a profile.
            // start() reads the call status directly to cover the time before that.
            if (mMediaRecorderProfile == null && !"camera.action.CALL_STATE_IDLE".equals(action)) {
                Log.w(TAG, "onReceive return - MediaRecorderProfile is null");
                return;
            }

            if (action != null) {
                switch (action) {
                    case "camera.action.MEDIA_UNMOUNTED":
                        // Cancels only when a recording is active; in IDLE an unmount needs no
                        // action.
                        if (getRecordingState() != RecordingState.IDLE) {
                            for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                                eventListener.onCancelRecordingRequested();
                            }
                        }
                        break;
                    case "camera.action.SHUTDOWN":
                        for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                            eventListener.onStopRecordingRequested();
                        }
                        break;
                    case "camera.action.AUDIOFOCUS_LOSS":
                        // Audio focus loss stops recording only during a video call; other focus
                        // losses leave recording running.
                        if (CallStateManager.isVTCallOngoing(context)) {
                            for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                                eventListener.onStopRecordingRequested();
                            }
                        }
                        break;
                    // Setting the flag false before calling onRecordingRestricted matters, because
                    // that method returns early on false while the flag is still true.
                    case "camera.action.CALL_STATE_IDLE":
                        mIsRecordingRestrictedByCallState = false;
                        onRecordingRestricted(mIsRecordingRestrictedByCallState);
                        break;
                    case "camera.action.CALL_STATE_OFFHOOK":
                        mIsRecordingRestrictedByCallState = true;
                        onRecordingRestricted(mIsRecordingRestrictedByCallState);
                        break;
                    case "camera.action.CALL_STATE_RINGING":
                        // The toast is posted to the UI thread because the receiver may run off
                        // it; the recording itself goes on while the phone rings.
                        if (getRecordingState() != RecordingState.IDLE) {
                            mCameraContext.getActivity().runOnUiThread(() -> CameraToast.makeText(mCameraContext, R.string.recording_call_rinning_msg, Toast.LENGTH_SHORT).show());
                        }
                        break;
                    case "camera.action.VIDEO_CAPABILITY":
                        // These two flags are only read in handleRecordingError for
                        // ERROR_RECORDING_START_FAIL; the Wi-Fi display flag is checked first, and
                        // both are cleared there or in stop.
                        mIsRecordingFailedByVideoCapability = true;
                        break;
                    case "camera.action.WIFI_DISPLAY_NOT_ALLOWED":
                        mIsRecordingFailedByWifiDisplayNotAllowed = true;
                        break;
                    case "camera.action.HEADSET_PLUG":
                        boolean plugged = intent.getBooleanExtra("microphone_plugged", false);
                        // The profile is non-null here because of the early return above, since
                        // HEADSET_PLUG is not the call-idle action.
                        if (plugged && getRecordingState() != RecordingState.IDLE &&
                                !mMediaRecorderProfile.isAudioEncodingDisabled()) {
                            CameraToast.makeText(mCameraContext, R.string.recording_using_earphone_mic, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Keeps the engine, its camera context and settings; start must still be called before the
     * receiver and tick handler are set up.
     */
    RecordingManagerImpl(CommonEngine engine) {
        mEngine = engine;
        mCameraContext = engine.getCameraContext();
        mCameraSettings = engine.getCameraContext().getCameraSettings();
    }

    /**
     * Swaps the absolute _data path for MediaStore's relative_path column, so the second insert
     * places the file under that folder instead of naming a path directly.
     */
    private static void replaceDataFieldToRelativePath(ContentValues values){
        values.remove("_data");
        values.put("relative_path", "DCIM/AR Canvas");
    }

    @Override
    public void cancelVideoRecording() {
        // The state goes to RECORD_STOPPING first, so isRecordingControlAvailable turns false and
        // onInfo ignores size or duration limits until the queued cancel runs.
        Log.d(TAG, "cancelVideoRecording");
        changeRecordingState(RecordingState.RECORD_STOPPING);
        mEngine.getRequestQueue().addRequest(RequestId.CANCEL_VIDEO_RECORDING);
    }

    @Override
    public void createMediaRecorder() {
        // releaseMediaRecorder always leaves mMediaRecorder null, so a new recorder is always
        // built; any previous one is reset and released first.
        releaseMediaRecorder();

        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
    }

    @Override
    public long getCurrentRecordingFileSize() {
        return mCurrentRecordingFileSize;
    }

    @Override
    public long getCurrentRecordingFileTimeInSecond() {
        // Integer division truncates, so 999 ms reads as 0 s; isPauseRecordingAvailable and
        // isStopRecordingAvailable therefore refuse control during the first second.
        return mCurrentRecordingFileTime / DateUtils.SECOND_IN_MILLIS;
    }

    @Override
    public int getMaxRecordingTimeLimitInSecond() {
        // With no limit (-1) this gives -1 / 1000 = 0 in Java integer division, so callers see 0
        // for both no limit and a limit under one second.
        return mMaxRecordingTimeLimitInMS / 1000;
    }

    @Override
    public RecordingState getRecordingState() {
        return mRecordingState;
    }

    @Override
    public int getRecordingStorage() {
        return mCameraSettings.getStorage();
    }

    @Override
    public int getRemainRecordingTime() {
        // Returns 0 unless the storage status is OK. Needs a built profile, because the bitrates
        // are read from it without a null check.
        int recordingTime = 0;
        int storageStatus = StorageUtils.getUpdatedStorageStatus(getRecordingStorage());
        if (storageStatus == StorageUtils.STORAGE_STATUS_OK) {
            int videoBitrate = mMediaRecorderProfile.getVideoEncodingBitrate();
            // Scales the bitrate for frame rates above 30 using integer division; for example 60
            // fps gives 60 / 30 = 2, doubling the video bitrate before the remaining time is
            // computed.
            if (mMediaRecorderProfile.getVideoFrameRate() > 30) {
                videoBitrate *= (mMediaRecorderProfile.getVideoFrameRate() / 30);
            }
            // Audio bitrate counts only when audio encoding is enabled, matching how
            // onPrepareMediaRecorder skips the audio source and encoder.
            int audioBitrate = mMediaRecorderProfile.isAudioEncodingDisabled() ? 0 : mMediaRecorderProfile.getAudioEncodingBitrate();
            int videoRecordBitrate = videoBitrate + audioBitrate;
            recordingTime = StorageUtils.getRemainTime(getRecordingStorage(), videoRecordBitrate);
        }
        return recordingTime;
    }

    @Override
    public String getScenePreviewFilePath() {
        return mScenePreviewFilePath;
    }

    @Override
    public void setScenePreviewFilePath(String filePath) {
        mScenePreviewFilePath = filePath;
    }

    @Override
    public long getTotalRecordingTime() {
        // Total across the files of a stop-and-restart chain: the earlier files' duration plus the
        // current file's progress. onRecordingStopped and onRecordingCancelled reset both terms to
        // 0.
        return mPreviousRecordingTime + mCurrentRecordingFileTime;
    }

    @Override
    public boolean isAudioRecordingDisabled() {
        if (mMediaRecorderProfile == null) {
            return false;
        }
        return mMediaRecorderProfile.isAudioEncodingDisabled();
    }

    @Override
    public boolean isPauseRecordingAvailable() {
        if (getCurrentRecordingFileTimeInSecond() < 1) {
            return false;
        }
        return isRecordingControlAvailable();
    }

    @Override
    public boolean isRecordingControlAvailable() {
        // Control is refused in the three transition states, so a pause, stop or restart cannot be
        // queued while another transition is still pending.
        return mRecordingState != RecordingState.RECORD_STARTING &&
                mRecordingState != RecordingState.RECORD_STOPPING &&
                mRecordingState != RecordingState.RECORD_RESTARTING;
    }

    @Override
    public boolean isRecordingRestricted() {
        // Checks both the broadcast-driven flag and the live call status, so a call that started
        // before any call-state broadcast still restricts recording.
        if (mIsRecordingRestrictedByCallState || mCameraSettings.getCallStatus() == CameraSettings.CALL_STATUS_ON) {
            Log.d(TAG, "RecordingRestricted - calling");
            return true;
        }
        return false;
    }

    @Override
    public boolean isRecordingTimeLimited() {
        // Only the low-storage case returns true; the profile case is logged but still returns
        // false.
        if (mIsRecordingTimeLimitedByLowStorage) {
            Log.d(TAG, "RecordingTimeLimited - low storage");
            return true;
        }
        if (mIsRecordingTimeLimitedByProfile) {
            Log.d(TAG, "RecordingTimeLimited - recorder profile");
        }
        return false;
    }

    @Override
    public boolean isStopAndRestartRecordingAvailable() {
        // True only when free storage reached the MAX_VIDEO_FILE_SIZE cap, for example 10 GB free
        // gives a cap of 4294967295, and storage is still above the recording threshold, so a new
        // file can follow the current one.
        if (mMaxVideoFileSize < MAX_VIDEO_FILE_SIZE) {
            return false;
        }
        long availableSize = StorageUtils.getAvailableStorage(getRecordingStorage());
        return availableSize >= StorageUtils.LOW_STORAGE_THRESHOLD_FOR_RECORDING;
    }

    @Override
    public boolean isStopRecordingAvailable() {
        if (getCurrentRecordingFileTimeInSecond() < 1) {
            return false;
        }
        return isRecordingControlAvailable();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Only MEDIA_RECORDER_ERROR_UNKNOWN is handled. The engine is told recording failed, and
        // extra code -1007 also marks the file to be deleted at stop.
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            Log.e(TAG, "onError - MEDIA_RECORDER_ERROR_UNKNOWN : " + extra);
            mEngine.handleCameraError(Engine.ERROR_RECORDING_FAIL);
            switch (extra) {
                case -1007:
                    mIsNoInputFrameError = true;
                    break;
            }
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                Log.i(TAG, "onInfo - MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                // Limit events are ignored once a stop or restart is under way, so a limit reached
                // during the transition cannot queue a second stop.
                if (getRecordingState() == RecordingState.RECORD_STOPPING ||
                        getRecordingState() == RecordingState.RECORD_RESTARTING) {
                    Log.w(TAG, "onInfo - returned so recording is stopping or restarting.");
                    return;
                }
                for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                    // Listeners get a last tick with the current totals just before the
                    // max-duration event.
                    eventListener.onRecordingTick(getTotalRecordingTime(), mCurrentRecordingFileSize);
                    eventListener.onRecordingMaxDurationReached();
                }
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                Log.i(TAG, "onInfo - MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                if (getRecordingState() == RecordingState.RECORD_STOPPING ||
                        getRecordingState() == RecordingState.RECORD_RESTARTING) {
                    Log.w(TAG, "onInfo - returned so recording is stopping or restarting.");
                    return;
                }
                for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                    eventListener.onRecordingMaxFileSizeReached();
                }
                break;
            case 901: // duration progress
                // Records the current file's duration in milliseconds. The first report of 0 while
                // starting or restarting is what moves the state to RECORDING and starts the tick
                // loop.
                mCurrentRecordingFileTime = extra;
                Log.i(TAG, "onInfo - MEDIA_RECORDER_INFO_DURATION_PROGRESS " + extra);
                if (extra == 0 &&
                        (getRecordingState() == RecordingState.RECORD_STARTING ||
                                getRecordingState() == RecordingState.RECORD_RESTARTING)) {
                    changeRecordingState(RecordingState.RECORDING);
                    // startRecordingTickTimer sends an initial tick and stops the inactivity
                    // timer; checkRecordingTickTime then reschedules itself every 100 ms while
                    // recording or paused.
                    startRecordingTickTimer();
                    checkRecordingTickTime();
                }
                break;
            case 900: // file size progress
                // The masking reads the int extra as unsigned 32-bit, so for example -1 becomes
                // 4294967295 and file sizes past 2^31 - 1 bytes stay positive.
                mCurrentRecordingFileSize = extra & 0xFFFFFFFFL;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareMediaRecorder() {
        // Uses the upper bound of the engine's effect-recording fps range as the frame rate; the
        // video size comes from the fixed surface size for the current preview ratio.
        Range<Integer> range = mEngine.getCapability().getAvailableEffectRecordingFpsRange();
        int fps = range.getUpper();
        MediaRecorderProfile.Builder recordingProfileBuilder = new MediaRecorderProfile.Builder(
                mCameraContext.calculateFixedSurfaceSize(mCameraContext
                .calculatePreviewLayoutRect(mCameraSettings.getPreviewRatio())));
        Log.v(TAG, "onPrepareMediaRecorder");
        recordingProfileBuilder.videoFrameRate(fps);
        mCameraSettings.getCameraFacing();
        mMediaRecorderProfile = recordingProfileBuilder.build();
        mMediaRecorderProfile.dumpProfile();
        // mMediaRecorder must already exist from createMediaRecorder; every setter below
        // dereferences it.
        mMediaRecorder.setOnInfoListener(this);
        mMediaRecorder.setOnErrorListener(this);

        // The location is read once per prepare; if it is null, no location is written to the
        // recorder or, later, to MediaStore.
        mLocation = ArLocationManager.getInstance(mCameraContext.getContext()).getCurrentLocation(true);
        if (mLocation != null) {
            mMediaRecorder.setLocation((float) mLocation.getLatitude(), (float) mLocation.getLongitude());
        }

        // Above Q, the recorder writes through a descriptor on a pending MediaStore row instead of
        // a plain path.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
            // Temp-file remove
            RecordingUtil.cleanupFile(mTempVideoFilename);
            // createNewVideoPath also refreshes the title, display name, date and MIME fields that
            // tempInsertToDB writes; tempInsertToDB then replaces mTempVideoFilename with the
            // row's _data path.
            mTempVideoFilename = createNewVideoPath(getRecordingStorage(), "video/mp4");
            // Clearing before the insert means that when tempInsertToDB fails the writing URI is
            // null, no descriptor is opened and setOutputFile is not called on this path.
            lastContentDataForRecording.clear();
            tempInsertToDB();
            Uri uri =  lastContentDataForRecording.getContentUriForWriting();
            // Any descriptor left from an earlier prepare is closed before a new one replaces it.
            closeFileDescriptor();
            try {
                if (uri != null) {
                    mVideoFileDescriptor = mCameraContext.getContext().getContentResolver().openFileDescriptor(uri, "rw");
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG,"file not found:" + e.getMessage());
            }

            if(mVideoFileDescriptor != null) {
                mMediaRecorder.setOutputFile(mVideoFileDescriptor.getFileDescriptor());
            }
        } else {
            mMediaRecorder.setOutputFile(mTempVideoFilename);
        }

        // The size cap must be computed before setMaxFileSize. setMaxFileSize rejects bad values
        // with IllegalArgumentException, which is logged so prepare can continue.
        setMaxVideoFileSize();
        try {
            mMediaRecorder.setMaxFileSize(mMaxVideoFileSize);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setMaxFileSize failed (maxFileSize: " + mMaxVideoFileSize + ")");
        }
        // The sources are set before setOutputFormat, and the frame rate, size, bitrates and
        // encoders after it, as the MediaRecorder state order requires.
        mMediaRecorder.setVideoSource(mMediaRecorderProfile.getVideoSource());

        if (!mMediaRecorderProfile.isAudioEncodingDisabled()) {
            mMediaRecorder.setAudioSource(mMediaRecorderProfile.getAudioSource());
        }

        mMediaRecorder.semSetAuthor(0);
        mMediaRecorder.semSetDurationInterval(500);

        mMediaRecorder.setOutputFormat(mMediaRecorderProfile.getOutputFormat());

        // Computes the combined storage and profile limit into mMaxRecordingTimeLimitInMS, which
        // setMaxDuration uses just below; -1 leaves the duration unlimited.
        updateMaxRecordingTime(mMediaRecorderProfile.getMaxDuration());

        mMediaRecorder.setMaxDuration(mMaxRecordingTimeLimitInMS);
        mMediaRecorder.semSetRecordingMode(mMediaRecorderProfile.getRecordingMode());
        mMediaRecorder.setVideoFrameRate(mMediaRecorderProfile.getVideoFrameRate());
        mMediaRecorder.setVideoSize(mMediaRecorderProfile.getVideoWidth(), mMediaRecorderProfile.getVideoHeight());
        mMediaRecorder.setVideoEncodingBitRate(mMediaRecorderProfile.getVideoEncodingBitrate());


        mMediaRecorder.setVideoEncoder(mMediaRecorderProfile.getVideoEncoder());

        mMediaRecorder.setAudioEncodingBitRate(mMediaRecorderProfile.getAudioEncodingBitrate());
        mMediaRecorder.setAudioChannels(mMediaRecorderProfile.getAudioChannels());
        mMediaRecorder.setAudioSamplingRate(mMediaRecorderProfile.getAudioSamplingRate());

        // The audio encoder is set only when an audio source was set above; the audio bitrate,
        // channel and rate setters run either way.
        if (!mMediaRecorderProfile.isAudioEncodingDisabled()) {
            mMediaRecorder.setAudioEncoder(mMediaRecorderProfile.getAudioEncoder());
        }

        // Always returns true; failures above are only logged.
        return true;
    }

    @Override
    public void onRecordingCancelled() {
        Log.d(TAG, "onRecordingCancelled");
        // Audio focus is released first, then the recorder and descriptor, and then both the temp
        // and final files are deleted, so a cancel leaves no file behind.
        mCameraContext.getSoundManager().abandonAudioFocus();

        releaseMediaRecorder();
        closeFileDescriptor();
        clearFileResources();
        changeRecordingState(RecordingState.IDLE);
        // The event is posted to the UI thread and runs later, after the counters below have been
        // reset.
        mEngine.postToUiThread(() -> {
            for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                eventListener.onRecordingEvent(RecordingEvent.RECORD_CANCELLED);
            }
        });
        mCurrentRecordingTimeInMilliSecond = 0;
        mCurrentRecordingFileSize = 0;
        mCurrentRecordingFileTime = 0;
        mPreviousRecordingTime = 0;
        notifyRecordingInfo(false);
    }

    @Override
    public void onRecordingFailed(int errorCode) {
        Log.e(TAG, "onRecordingFailed : " + errorCode);
        // All error codes go to handleRecordingError, which releases the recorder and descriptor
        // before choosing a reaction per code.
        handleRecordingError(errorCode);
    }

    @Override
    public void onRecordingPaused() {
        Log.d(TAG, "onRecordingPaused");
        // Only the state and listeners are updated here. The tick loop keeps running while paused,
        // since checkRecordingTickTime reschedules in RECORD_PAUSING too.
        changeRecordingState(RecordingState.RECORD_PAUSING);
        mEngine.postToUiThread(() -> {
            for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                eventListener.onRecordingEvent(RecordingEvent.RECORD_PAUSED);
            }
        });
    }

    @Override
    public void onRecordingRestarted() {
        Log.d(TAG, "onRecordingRestarted");
        // Gives the AR processor the new recorder's input surface, since the previous recorder was
        // released and its surface detached.
        if (mEngine.getARProcessor().isArProcessorActivated()) {
            Surface surface = mMediaRecorder.getSurface();
            if (surface != null) {
                mEngine.getARProcessor().setRecordingSurface(surface);
            }
        }

        if (mRecordingProgressHandler != null) {
            // Stops the pending tick check and folds the finished file's duration into
            // mPreviousRecordingTime, so ticks keep counting from the chain's total.
            if (mRecordingProgressHandler.hasMessages(CHECK_RECORDING_TICK_TIME_MSG)) {
                mRecordingProgressHandler.removeMessages(CHECK_RECORDING_TICK_TIME_MSG);
            }
            mPreviousRecordingTime += mCurrentRecordingFileTime;
        }

        if (mMaxRecordingTimeLimitInMS != -1) {
            // Shifts the limit by the earlier time so it applies to the total; for example a 60000
            // ms limit after a 30000 ms first file becomes 90000 ms.
            mMaxRecordingTimeLimitInMS += mPreviousRecordingTime;
        }
    }

    @Override
    public void onRecordingResumed() {
        Log.d(TAG, "onRecordingResumed");
        changeRecordingState(RecordingState.RECORDING);
        mEngine.postToUiThread(() -> {
            for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                eventListener.onRecordingEvent(RecordingEvent.RECORD_RESUMED);
            }
        });
    }

    @Override
    public void onRecordingStarted() {
        Log.d(TAG, "onRecordingStarted");
        // Broadcasts the recording-on info first; this does nothing if no profile has been built
        // yet.
        notifyRecordingInfo(true);
        // When AR processing is active, its output is routed into the recorder's input surface.
        if (mEngine.getARProcessor().isArProcessorActivated()) {
            Surface surface = mMediaRecorder.getSurface();
            if (surface != null) {
                mEngine.getARProcessor().setRecordingSurface(surface);
            }
        }

        // Listeners get RECORD_STARTED for normal recordings and for recaptures, but not for plain
        // scene-preview recordings.
        if (!mEngine.isScenePreviewRecording() || mEngine.isRecaptureRecording()) {
            mEngine.postToUiThread(() -> {
                for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                    eventListener.onRecordingEvent(RecordingEvent.RECORD_STARTED);
                }
            });
        }
    }

    @Override
    public void onRecordingStopAndRestarting() {
        Log.d(TAG, "onRecordingRestarting");
        // The old recorder is released before registerVideo so the finished file is closed before
        // it is renamed and registered.
        releaseMediaRecorder();
        registerVideo();
        // On Q and below a new temp file is made here; above Q the next prepare creates it through
        // the pending MediaStore row.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
            mTempVideoFilename = RecordingUtil.createTempVideoFile(getRecordingStorage());
        }
        setMaxVideoFileSize();
        // The next file's final path is computed now, which also refreshes the title and date
        // fields used by the DB inserts.
        mVideoFilenameWithPath = createNewVideoPath(getRecordingStorage(), "video/mp4");
    }

    @Override
    public void onRecordingStopped() {
        Log.d(TAG, "onRecordingStopped");
        // A finished recapture clears both scene-preview flags, so later recordings use the normal
        // directory in createNewVideoPath.
        if (mEngine.isRecaptureRecording()) {
            mEngine.setIsScenePreviewRecording(false);
            mEngine.setIsRecaptureRecording(false);
        }
        mCameraContext.getSoundManager().playSound(SoundManager.SoundId.RECORDING_STOP, 0);
        mCameraContext.getSoundManager().abandonAudioFocus();
        // After a -1007 recorder error the file is deleted rather than registered, and the flag is
        // cleared for the next recording.
        if (mIsNoInputFrameError) {
            closeFileDescriptor();
            RecordingUtil.cleanupFile(mTempVideoFilename);
            mTempVideoFilename = null;
            mIsNoInputFrameError = false;
        } else {
            registerVideo();
        }

        changeRecordingState(RecordingState.IDLE);
        mEngine.postToUiThread(() -> {
            for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                eventListener.onRecordingEvent(RecordingEvent.RECORD_STOPPED);
            }
        });

        // The counters are reset after the stopped event is posted, so the UI handler reads the
        // reset values when it runs.
        mCurrentRecordingTimeInMilliSecond = 0;
        mCurrentRecordingFileSize = 0;
        mCurrentRecordingFileTime = 0;
        mPreviousRecordingTime = 0;
        notifyRecordingInfo(false);
    }

    @Override
    public void pauseVideoRecording() {
        Log.d(TAG, "pauseVideoRecording");
        mEngine.getRequestQueue().addRequest(RequestId.PAUSE_VIDEO_RECORDING);
    }

    @Override
    public void prepareVideoRecording() {
        Log.d(TAG, "prepareVideoRecording");
        mEngine.getRequestQueue().addRequest(RequestId.PREPARE_MEDIA_RECORDER);
    }

    @Override
    public void register(RecordingManagerEventListener eventListener) {
        Log.v(TAG, "register : " + eventListener);
        // Duplicate listeners are ignored, so each listener gets each event once.
        if (!mRecordingManagerEventListeners.contains(eventListener)) {
            mRecordingManagerEventListeners.add(eventListener);
        }
    }

    @Override
    public void releaseMediaRecorder() {
        Log.d(TAG, "releaseMediaRecorder");
        synchronized (mMediaRecorderReleaseLock) {
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        }
        // After the recorder is gone the AR processor's recording surface is cleared, so it stops
        // rendering into a released surface.
        if (mEngine.getARProcessor().isArProcessorActivated()) {
            mEngine.getARProcessor().setRecordingSurface(null);
        }
    }

    @Override
    public void resumeVideoRecording() {
        Log.d(TAG, "resumeVideoRecording");
        mEngine.getRequestQueue().addRequest(RequestId.RESUME_VIDEO_RECORDING);
    }

    @Override
    public void start() {
        Log.v(TAG, "start");
        // The handler is created here and set to null in stop, so ticks only run between start and
        // stop.
        mRecordingProgressHandler = new RecordingProgressHandler(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera.action.AUDIOFOCUS_LOSS");
        // PREVIEW_TIMEOUT is registered but has no case in onReceive.
        intentFilter.addAction("camera.action.PREVIEW_TIMEOUT");
        intentFilter.addAction("camera.action.MEDIA_UNMOUNTED");
        intentFilter.addAction("camera.action.HEADSET_PLUG");
        intentFilter.addAction("camera.action.CALL_STATE_IDLE");
        intentFilter.addAction("camera.action.CALL_STATE_OFFHOOK");
        intentFilter.addAction("camera.action.CALL_STATE_RINGING");
        intentFilter.addAction("camera.action.VIDEO_CAPABILITY");
        intentFilter.addAction("camera.action.WIFI_DISPLAY_NOT_ALLOWED");
        ArLocalBroadcastManager.register(mCameraContext.getContext(), mLocalBroadcastReceiver, intentFilter);

        // The call-restriction flag is seeded from the current call status, because call-state
        // broadcasts only report later changes.
        changeRecordingState(RecordingState.IDLE);
        mIsRecordingRestrictedByCallState = false;
        if (mCameraSettings.getCallStatus() == CameraSettings.CALL_STATUS_ON) {
            mIsRecordingRestrictedByCallState = true;
        }
    }

    @Override
    public void startVideoRecording() {
        Log.d(TAG, "startVideoRecording");
        // Only an IDLE manager can start; requests in any other state are logged and dropped.
        if (mRecordingState != RecordingState.IDLE) {
            Log.d(TAG, "It cannot be run in the current state.(" + mRecordingState + ")");
            return;
        }

        mCameraContext.getSoundManager().requestAudioFocus();
        mCameraContext.getSoundManager().playSound(SoundManager.SoundId.RECORDING_START, 0);
        // RECORD_STARTING lasts until onInfo reports a duration of 0, which moves the state to
        // RECORDING.
        changeRecordingState(RecordingState.RECORD_STARTING);

        // Above Q no temp path is made here; onPrepareMediaRecorder creates it through the pending
        // MediaStore row.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
            mTempVideoFilename = RecordingUtil.createTempVideoFile(getRecordingStorage());
        }
        mVideoFilenameWithPath = createNewVideoPath(getRecordingStorage(), "video/mp4");

        // The three requests run in order: configure the recorder, notify that it is prepared,
        // then start it.
        mEngine.getRequestQueue().addRequest(RequestId.PREPARE_MEDIA_RECORDER);
        mEngine.getRequestQueue().addRequest(RequestId.NOTIFY_START_VIDEO_RECORDING_PREPARED);
        mEngine.getRequestQueue().addRequest(RequestId.START_VIDEO_RECORDING);
    }

    @Override
    public void stop() {
        // Unregisters the receiver and resets the flags and limits that start and prepare set up
        // again.
        if (mLocalBroadcastReceiver != null) {
            ArLocalBroadcastManager.unregister(mCameraContext.getContext(), mLocalBroadcastReceiver);
        }
        mIsRecordingRestrictedByCallState = false;
        mIsRecordingFailedByVideoCapability = false;
        mIsRecordingFailedByWifiDisplayNotAllowed = false;
        mTickInterval = 1000;
        mMaxRecordingTimeLimitInMS = -1;
        // Clearing the weak reference makes any tick message still queued do nothing, since
        // handleMessage returns when the reference is empty.
        if (mRecordingProgressHandler != null) {
            mRecordingProgressHandler.clear();
            mRecordingProgressHandler = null;
        }
        // Deletes any temp file not yet registered.
        RecordingUtil.cleanupFile(mTempVideoFilename);
        mTempVideoFilename = null;
    }

    @Override
    public void stopAndRestartVideoRecording() {
        Log.d(TAG, "stopAndRestartVideoRecording");
        // RESTARTING is set before queueing, so onInfo ignores size and duration limits and
        // isRecordingRestarting reports true until the new file starts.
        changeRecordingState(RecordingState.RECORD_RESTARTING);
        // Stop, then rebuild the maker and recorder, restart the preview and start a new file. The
        // order is set by the queue, and PREPARE_MEDIA_RECORDER must come before
        // START_VIDEO_RECORDING.
        mEngine.getRequestQueue().addRequest(RequestId.STOP_VIDEO_RECORDING);
        mEngine.getRequestQueue().addRequest(RequestId.START_CONNECTING_MAKER);
        mEngine.getRequestQueue().addRequest(RequestId.PREPARE_MAKER);
        mEngine.getRequestQueue().addRequest(RequestId.PREPARE_MEDIA_RECORDER);
        mEngine.getRequestQueue().addRequest(RequestId.CONNECT_MAKER);
        mEngine.getRequestQueue().addRequest(RequestId.PREPARE_START_PREVIEW);
        mEngine.getRequestQueue().addRequest(RequestId.START_PREVIEW);
        mEngine.getRequestQueue().addRequest(RequestId.START_VIDEO_RECORDING);
    }

    @Override
    public void stopVideoRecording() {
        Log.d(TAG, "stopVideoRecording");
        changeRecordingState(RecordingState.RECORD_STOPPING);
        mEngine.getRequestQueue().addRequest(RequestId.STOP_VIDEO_RECORDING);
        // The recorder release is queued after the stop, so stop handling runs before the recorder
        // is torn down.
        mEngine.getRequestQueue().addRequest(RequestId.RELEASE_MEDIA_RECORDER);
    }

    @Override
    public void unregister(RecordingManagerEventListener eventListener) {
        Log.v(TAG, "unregister in " + mRecordingState + " state");
        // Removing a listener that is not registered has no effect.
        mRecordingManagerEventListeners.remove(eventListener);
    }

    MediaRecorder getMediaRecorder() {
        return mMediaRecorder;
    }

    boolean isRecordingRestarting() {
        return getRecordingState() == RecordingState.RECORD_RESTARTING;
    }

    /**
     * Same chain as stopAndRestartVideoRecording, but the camera is also closed and reopened with
     * the same camera id between stopping the preview and rebuilding the maker.
     */
    void restartVideoRecordingOnEsdError() {
        Log.d(TAG, "restartVideoRecordingOnEsdError");
        changeRecordingState(RecordingState.RECORD_RESTARTING);
        mEngine.getRequestQueue().addRequest(RequestId.STOP_VIDEO_RECORDING);
        mEngine.getRequestQueue().addRequest(RequestId.STOP_PREVIEW);
        mEngine.getRequestQueue().addRequest(RequestId.CLOSE_CAMERA, mCameraSettings.getCameraId());
        mEngine.getRequestQueue().addRequest(RequestId.OPEN_CAMERA, mCameraSettings.getCameraId());
        mEngine.getRequestQueue().addRequest(RequestId.START_CONNECTING_MAKER);
        mEngine.getRequestQueue().addRequest(RequestId.PREPARE_MAKER);
        mEngine.getRequestQueue().addRequest(RequestId.PREPARE_MEDIA_RECORDER);
        mEngine.getRequestQueue().addRequest(RequestId.CONNECT_MAKER);
        mEngine.getRequestQueue().addRequest(RequestId.PREPARE_START_PREVIEW);
        mEngine.getRequestQueue().addRequest(RequestId.START_PREVIEW);
        mEngine.getRequestQueue().addRequest(RequestId.START_VIDEO_RECORDING);
    }

    /**
     * The only writer of mRecordingState, so every transition is logged with its old and new
     * state.
     */
    private void changeRecordingState(RecordingState state) {
        Log.d(TAG, "changeRecordingState : " + mRecordingState.name() + " -> " + state.name());
        mRecordingState = state;
    }

    private void checkRecordingTickTime() {
        // Reports when at least mTickInterval ms passed since the last report or the whole second
        // changed; for example a last report of 900 and a total of 1000 gives 0 vs 1 seconds, so a
        // tick is sent.
        if (getTotalRecordingTime() - mCurrentRecordingTimeInMilliSecond >= mTickInterval ||
                (getTotalRecordingTime() / 1000 != mCurrentRecordingTimeInMilliSecond / 1000)) {
            mCurrentRecordingTimeInMilliSecond = getTotalRecordingTime();
            for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                eventListener.onRecordingTick(mCurrentRecordingTimeInMilliSecond, mCurrentRecordingFileSize);
            }
        }
        // The check reschedules itself every 100 ms only while recording or paused; any other
        // state ends the loop until onInfo starts it again.
        if (getRecordingState() == RecordingState.RECORDING ||
                getRecordingState() == RecordingState.RECORD_PAUSING) {
            if (mRecordingProgressHandler != null) {
                mRecordingProgressHandler.sendEmptyMessageDelayed(CHECK_RECORDING_TICK_TIME_MSG, CHECK_RECORDING_TICK_TIME_INTERVAL);
            }
        }
    }

    /**
     * Deletes both the temp and the final file and forgets their paths. Used on cancel and on a
     * failed stop.
     */
    private void clearFileResources() {
        RecordingUtil.cleanupFile(mTempVideoFilename);
        mTempVideoFilename = null;
        RecordingUtil.cleanupFile(mVideoFilenameWithPath);
        mVideoFilenameWithPath = null;
    }

    private void closeFileDescriptor() {
        try {
            // Close errors are ignored, and the field is nulled either way, so a later call is a
            // no-op.
            if (mVideoFileDescriptor != null) {
                mVideoFileDescriptor.close();
            }
        } catch (IOException e) {
        }

        mVideoFileDescriptor = null;
    }

    private String createNewVideoPath(int storage, String mimeType) {
        String path;
        String directory;
        // In scene-preview recording the configured preview path is used as the base, and no
        // directory is created.
        if (mEngine.isScenePreviewRecording()) {
            directory = getScenePreviewFilePath();
        } else {
            directory = RecordingUtil.createVideoDirectory(storage);
            // If the directory cannot be created, null is returned and the mInfo fields keep their
            // previous values.
            if (directory == null) {
                Log.e(TAG, "recording directory make fail");
                return null;
            }
        }

        String extension;
        String mime;

        // Only "video/3gpp" gives .3gp; any other MIME type falls back to .mp4.
        if (mimeType.equals("video/3gpp")) {
            extension = ".3gp";
            mime = "video/3gpp";
        } else {
            extension = ".mp4";
            mime = "video/mp4";
        }

        long currentTimeMillis = Util.getCurrentTimeInMillis();
        Date date = new Date(currentTimeMillis);
        final String DATE_FORMAT = "yyyyMMdd_kkmmss";
        String title = DateFormat.format(DATE_FORMAT, date).toString();
        String displayName = title + extension;

        if (mEngine.isScenePreviewRecording()) {
            // The scene-preview file is overwritten each time: any existing file at that path is
            // deleted first.
            path = directory + extension;
            File scenePrevFile = new File(path);
            if (scenePrevFile.exists() && scenePrevFile.delete()) {
                Log.d(TAG, "delete successful");
            }
        } else {
            path = directory + "/" + displayName;
            File file = new File(path);
            // The date is reset to the same time on each try, so the title stays the same and only
            // the index changes: "<title>.mp4" is followed by "<title>(0).mp4", "<title>(1).mp4"
            // and so on, while displayName keeps the name without an index.
            for (int index = 0; file.exists(); index++) {
                Log.w(TAG, "Duplicated file name found");
                date.setTime(currentTimeMillis);
                title = DateFormat.format(DATE_FORMAT, date).toString();
                path = directory + "/" + title + "(" + index + ")" + extension;
                displayName = title + extension;
                Log.i(TAG, "New file name created");
                file = new File(path);
            }
        }

        // These fields are what the MediaStore inserts read, so the last call to this method
        // decides the row's name, date and MIME type.
        mInfoTitle = title;
        mInfoDisplayName = displayName;
        mInfoDateTaken = currentTimeMillis;
        mInfoMimeType = mime;

        return path;
    }

    private String getFileNameFromUri(Context context, Uri uri) {
        String fileName = null;
        // Reads the _data column of the row; returns null for a null or empty cursor. The
        // try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"},
                null, null, null)) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    fileName = cursor.getString(cursor.getColumnIndex("_data"));
                }
            }
        }

        return fileName;
    }

    private void handleRecordingError(int errorCode) {
        Log.e(TAG, "handleRecordingError : " + errorCode);
        // The recorder and descriptor are released for every code before the per-code handling.
        releaseMediaRecorder();
        closeFileDescriptor();

        switch (errorCode) {
            case Engine.ERROR_PREPARE_MEDIA_RECORDER_PROFILE_FAIL:
                // A profile failure just finishes the activity while the camera is running, with
                // no error dialog.
                if (mCameraContext.isRunning()) {
                    mCameraContext.getActivity().finish();
                }
                break;
            case Engine.ERROR_RECORDING_STOP_FAIL:
                // A failed stop deletes both files, resets the counters and tells listeners
                // recording stopped before finishing with ERROR_RECORDING_FAIL.
                clearFileResources();
                mCurrentRecordingTimeInMilliSecond = 0;
                mCurrentRecordingFileSize = 0;
                mCurrentRecordingFileTime = 0;
                mPreviousRecordingTime = 0;
                if (mCameraContext.isRunning()) {
                    for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                        eventListener.onRecordingEvent(RecordingEvent.RECORD_STOPPED);
                    }
                    mCameraContext.finishOnError(Engine.ERROR_RECORDING_FAIL);
                }
                break;
            case Engine.ERROR_RECORDING_START_FAIL:
                // The Wi-Fi display flag is checked first and clears both flags, so a capability
                // failure reported at the same time shows no dialog.
                if (mIsRecordingFailedByWifiDisplayNotAllowed) {
                    mIsRecordingFailedByWifiDisplayNotAllowed = false;
                    mIsRecordingFailedByVideoCapability = false;

                    if (mCameraContext.getActivity().isFinishing()) {
                        Log.w(TAG, "Return, camera is finishing");
                        return;
                    }

                    // A cancel is requested only when a recording is still active; IDLE and
                    // RECORD_STOPPING need none.
                    if (getRecordingState() == RecordingState.IDLE
                            || getRecordingState() == RecordingState.RECORD_STOPPING)
                        break;

                    for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                        eventListener.onCancelRecordingRequested();
                    }
                    break;
                }

                // The capability case cancels any active recording and shows the start-fail dialog
                // instead of finishing; any other start failure finishes with
                // ERROR_RECORDING_FAIL.
                if (mIsRecordingFailedByVideoCapability) {
                    mIsRecordingFailedByVideoCapability = false;

                    if (mCameraContext.getActivity().isFinishing()) {
                        Log.w(TAG, "Return, camera is finishing");
                        return;
                    }

                    if (getRecordingState() != RecordingState.IDLE
                            && getRecordingState() != RecordingState.RECORD_STOPPING) {
                        for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                            eventListener.onCancelRecordingRequested();
                        }
                    }
                    mCameraContext.showCameraDialog(CameraContext.DialogId.ERROR_RECORDING_START_FAIL);
                } else {
                    mCameraContext.finishOnError(Engine.ERROR_RECORDING_FAIL);
                }
                break;
            case Engine.ERROR_RECORDING_FAIL:
                if (mCameraContext.isRunning()) {
                    mCameraContext.finishOnError(Engine.ERROR_RECORDING_FAIL);
                }
                break;
            default:
                Log.e(TAG, "handleRecordingError - Unknown Error");
                if (mCameraContext.isRunning()) {
                    mCameraContext.finishOnError(Engine.ERROR_RECORDING_FAIL);
                }
                break;
        }
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions thrown in the body propagate without a throws
     * clause. This insert is the Q-and-below path and writes the full row, including the absolute
     * _data path.
     */
    @SneakyThrows
    private void insertToDBForVideo() {
        Log.v(TAG, "insertDBForVideo start");

        ContentValues values = new ContentValues();
        LastContentData lastContentData = (LastContentData) mEngine.getLastContentData();
        values.put("title", mInfoTitle);
        values.put("_display_name", mInfoDisplayName);
        values.put("datetaken", mInfoDateTaken);
        values.put("mime_type", mInfoMimeType);
        values.put("_data", StorageUtils.replaceSDStoragePath(mVideoFilenameWithPath, StorageUtils.STORAGE_PATH_TYPE_FOR_DB_ACCESS));
        values.put("recordingtype", "0");
        // The size and duration are read from the path the engine's LastContentData reports, not
        // from mVideoFilenameWithPath.
        File videoFile = new File(lastContentData.getFilePath());
        values.put("_size", videoFile.length());
        Size previewSize = mCameraContext.calculateFixedSurfaceSize(mCameraContext
                .calculatePreviewLayoutRect(mCameraSettings.getPreviewRatio()));
        values.put("resolution", previewSize.getWidth() + "x" + previewSize.getHeight());
        values.put("width", previewSize.getWidth());
        values.put("height", previewSize.getHeight());
        values.put("video_codec_info", "H.264");
        values.put("audio_codec_info", "AAC");
        if (mLocation != null) {
            values.put("latitude", (float) mLocation.getLatitude());
            values.put("longitude", (float) mLocation.getLongitude());
        }

        MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(lastContentData.getFilePath());
            values.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "setDataSource failed");
            // If the file cannot be read, the duration falls back to the current file's progress
            // in milliseconds.
            values.put("duration", mCurrentRecordingFileTime);
        } finally {
            retriever.release();
        }

        try {
            Uri tempUri = StorageUtils.getContentUri(
                    Uri.parse("content://media/external/video/media"),
                    getRecordingStorage());
            // The inserted URI becomes the engine's reading URI; when the insert fails it is not
            // set.
            lastContentData.setContentUriForReading(mCameraContext.getContext().getContentResolver().insert(tempUri, values));
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Not enough space in database");
            CameraToast.makeText(mCameraContext, R.string.low_database_storage_view_text, Toast.LENGTH_SHORT).show();
        } catch (UnsupportedOperationException | IllegalStateException | SecurityException e) {
            Log.e(TAG, "insert failed");
            // For insert failures of these types the file is handed to the media scanner through a
            // broadcast instead.
            mCameraContext.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mVideoFilenameWithPath))));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "ContentResolver insert failed");
        }

        Log.v(TAG, "insertDBForVideo end");
    }

    private void notifyRecordingInfo(boolean isRecording) {
        if (mMediaRecorderProfile == null) {
            Log.d(TAG, "notifyRecordingInfo return - MediaRecorder is not prepared yet");
            return;
        }
        if (isRecording) {
            // The broadcast carries camera type 0 for the back camera and 1 for any other facing.
            int cameraType = mCameraSettings.getCameraFacing() == CameraSettings.CAMERA_FACING_BACK ? 0 : 1;
            BroadcastUtil.notifyRecordingInfo(mCameraContext.getContext(), "Camera_recording", true, cameraType);
        } else {
            BroadcastUtil.notifyCameraInfo(mCameraContext.getContext(), "Camera_recording", false);
        }
    }

    private void onRecordingRestricted(boolean restricted) {
        if (restricted) {
            Log.v(TAG, "onRecordingRestricted : true");
            for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                eventListener.onRecordingRestricted(true);
            }
        } else {
            // A false report is dropped while a call still restricts recording, so listeners are
            // told about an end of restriction only once the call flag is clear.
            if (mIsRecordingRestrictedByCallState) {
                return;
            }
            Log.v(TAG, "onRecordingRestricted : false");
            for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
                eventListener.onRecordingRestricted(false);
            }
        }
    }

    private void registerVideo() {
        Log.v(TAG, "registerVideo");

        // The temp file is renamed to the final path. Only on success is the final path recorded,
        // in lastContentDataForRecording above Q or through the engine below.
        if (RecordingUtil.renameVideoFile(mTempVideoFilename, mVideoFilenameWithPath)) {
            RecordingUtil.makeHighLightVideoFile(mVideoFilenameWithPath);
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                lastContentDataForRecording.setFilePath(mVideoFilenameWithPath);
            } else {
                mEngine.setVideoFilePath(mVideoFilenameWithPath);
            }
        }

        // Any remaining temp file is deleted and its path forgotten whether or not the rename
        // worked.
        RecordingUtil.cleanupFile(mTempVideoFilename);
        mTempVideoFilename = null;

        RecordingUtil.validateFile(mVideoFilenameWithPath);

        String fileName = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            fileName = lastContentDataForRecording.getFilePath();
        } else {
           fileName = mEngine.getLastContentData().getFilePath();
        }

        // With no recorded file path the method returns before any DB write, descriptor close or
        // thumbnail.
        if (fileName == null) {
            Log.e(TAG, "mCurrentVideoFilename NULL");
            return;
        }
        // Above Q the pending row made at prepare is updated; on Q and below a new row is
        // inserted.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            updateToDB();
        } else {
            insertToDBForVideo();
        }

        // The descriptor is closed only after the DB write.
        closeFileDescriptor();

        Bitmap bitmap = updateVideoThumbnail();

        // Listeners get the engine's LastContentData and the thumbnail on the UI thread; the
        // bitmap may be null.
        mEngine.postToUiThread(() -> mEngine.getGenericEventListener().onVideoSaved(mEngine.getLastContentData(), bitmap));
    }

    private void setMaxVideoFileSize() {
        // Example: 10 GB free is capped to 4294967295 bytes, while 2 GB free is used as is.
        mMaxVideoFileSize = StorageUtils.getAvailableStorage(getRecordingStorage());
        if (mMaxVideoFileSize > MAX_VIDEO_FILE_SIZE) {
            mMaxVideoFileSize = MAX_VIDEO_FILE_SIZE;
        }
    }

    private void startRecordingTickTimer() {
        // Stops the inactivity timer and sends an initial tick with file size 0, before the
        // periodic checks begin.
        mCameraContext.stopInactivityTimer();
        for (RecordingManagerEventListener eventListener : mRecordingManagerEventListeners) {
            eventListener.onRecordingTick(getTotalRecordingTime(), 0L);
        }
    }

    private void tempInsertToDB() {
        Log.i(TAG, "tempInsertToDB start");
        ContentValues values = new ContentValues();
        // is_pending 1 marks the MediaStore rows as pending until updateToDB sets it to 0 after
        // recording.
        values.put("is_pending", 1);
        values.put("title", mInfoTitle);
        values.put("_display_name", mInfoDisplayName);
        values.put("mime_type", mInfoMimeType);
        values.put("media_type", 3);
        // _data is the temp path here; the second insert replaces it with relative_path.
        values.put("_data", StorageUtils.replaceSDStoragePath(mTempVideoFilename, StorageUtils.STORAGE_PATH_TYPE_FOR_DB_ACCESS));
        values.put("recordingtype", "0");
        Size previewSize = mCameraContext.calculateFixedSurfaceSize(mCameraContext
                .calculatePreviewLayoutRect(mCameraSettings.getPreviewRatio()));
        values.put("resolution", previewSize.getWidth() + "x" + previewSize.getHeight());
        values.put("width", previewSize.getWidth());
        values.put("height", previewSize.getHeight());
        values.put("video_codec_info", "H.264");
        values.put("audio_codec_info", "AAC");

        Uri tempUri = null;
        Uri tempInners = null;
        try {
            // The first insert goes to the ImageUtils.DB_SEC_MEDIA_URI table; its row id becomes
            // group_id on the second row, which links the two.
            tempUri = StorageUtils.getContentUri(ImageUtils.DB_SEC_MEDIA_URI, getRecordingStorage());
            tempUri = mCameraContext.getContext().getContentResolver().insert(tempUri, values);
            values.put("group_id", ContentUris.parseId(tempUri));

            // The keys in DB_SEC_MP_RECORDING_KEY_ARRAY are removed before the second insert into
            // the standard video table.
            for (int i = 0; i < DB_SEC_MP_RECORDING_KEY_ARRAY.length; i++) {
                values.remove(DB_SEC_MP_RECORDING_KEY_ARRAY[i]);
            }

            replaceDataFieldToRelativePath(values);

            tempInners = StorageUtils.getContentUri(
                    Uri.parse("content://media/external/video/media"),
                    getRecordingStorage());

            tempInners = mCameraContext.getContext().getContentResolver().insert(tempInners, values);
            // URIs are only replaced after both inserts succeed. On any caught failure, the URIs
            // cleared by prepare stay unset. The writing URI is the one prepare opens for
            // output.
            lastContentDataForRecording.clear();
            lastContentDataForRecording.setContentUriForReading(tempUri);
            lastContentDataForRecording.setContentUriForWriting(tempInners);

            // The temp path becomes the _data path MediaStore assigned to the second row, or null
            // if the row cannot be read.
            mTempVideoFilename = getFileNameFromUri(mCameraContext.getContext(), tempInners);
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Not enough space in database");
            Toast.makeText(mCameraContext.getContext(), R.string.low_database_storage_view_text, Toast.LENGTH_SHORT).show();
        } catch (UnsupportedOperationException | IllegalStateException | SecurityException e) {
            Log.e(TAG, "insert failed");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "ContentResolver insert failed");
        }
        Log.i(TAG, "tempInsertToDB end");
    }

    private void updateMaxRecordingTime(int timeLimitInDuration) {
        // Reset to -1 first, so each call starts from no limit and the first applicable limit
        // always wins before the smaller-of comparison.
        mMaxRecordingTimeLimitInMS = -1;
        int videoRecordBitrate = mMediaRecorderProfile.getVideoEncodingBitrate() +
                (mMediaRecorderProfile.isAudioEncodingDisabled() ? 0
                        : mMediaRecorderProfile.getAudioEncodingBitrate());
        // Remaining storage time in seconds, converted to milliseconds at the bitrate of video
        // plus any audio.
        int timeLimitInStorage = StorageUtils.getRemainTime(getRecordingStorage(), videoRecordBitrate) * 1000;

        // Under one hour (3600000 ms) of storage counts as low. For example 1200 s left gives
        // 1200000 ms, which becomes the limit.
        if (timeLimitInStorage < 3600000) {
            mIsRecordingTimeLimitedByLowStorage = true;
        } else {
            mIsRecordingTimeLimitedByLowStorage = false;
        }

        if (timeLimitInDuration != -1) {
            mIsRecordingTimeLimitedByProfile = true;
        } else {
            mIsRecordingTimeLimitedByProfile = false;
        }

        if (mIsRecordingTimeLimitedByLowStorage) {
            if (mMaxRecordingTimeLimitInMS == -1) {
                mMaxRecordingTimeLimitInMS = timeLimitInStorage;
            } else if (timeLimitInStorage < mMaxRecordingTimeLimitInMS) {
                mMaxRecordingTimeLimitInMS = timeLimitInStorage;
            }
        }

        // A profile limit other than -1 replaces a larger storage limit; for example a 600000 ms
        // profile limit beats 1200000 ms of storage.
        if (mIsRecordingTimeLimitedByProfile) {
            if (mMaxRecordingTimeLimitInMS == -1) {
                mMaxRecordingTimeLimitInMS = timeLimitInDuration;
            } else if (timeLimitInDuration < mMaxRecordingTimeLimitInMS) {
                mMaxRecordingTimeLimitInMS = timeLimitInDuration;
            }
        }
        Log.v(TAG, "updateMaxRecordingTime : " + mMaxRecordingTimeLimitInMS);
    }

    /**
     * Finalises the pending row made by tempInsertToDB: clears is_pending, sets the time taken and
     * location, and reads the duration and rotation from the finished file.
     */
    @SneakyThrows
    private void updateToDB(){
        Log.i(TAG, "updateToDB start");
        ContentValues values = new ContentValues();
        values.put("is_pending", 0);
        values.put("datetaken", Util.getCurrentTimeInMillis());
        values.remove("_data");
        MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        if (mLocation != null) {
            values.put("latitude", (float) mLocation.getLatitude());
            values.put("longitude", (float) mLocation.getLongitude());
        }
        try {
            retriever.setDataSource(lastContentDataForRecording.getFilePath());
            values.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            values.put("orientation", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (RuntimeException ex) {
            Log.e(TAG, "setDataSource failed.");
            // If the file cannot be read, the duration falls back to the current file's progress
            // in milliseconds, and no orientation is written.
            values.put("duration", mCurrentRecordingFileTime);
        } finally {
            retriever.release();
        }
        try {
            // The update targets the writing URI from tempInsertToDB; update failures are logged
            // or shown as a low-storage toast, and the engine data below is set either way.
            mCameraContext.getContext().getContentResolver().update(lastContentDataForRecording.getContentUriForWriting(), values, null, null);
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Not enough space in database");
            Toast.makeText(mCameraContext.getContext(), R.string.low_database_storage_view_text, Toast.LENGTH_SHORT).show();
        } catch (UnsupportedOperationException | IllegalStateException | SecurityException e) {
            Log.e(TAG, "update failed");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "ContentResolver update failed");
        }

        // The engine's last content data takes the pending row's URIs and the final path, which is
        // what registerVideo passes to onVideoSaved.
        LastContentData lastContentData = (LastContentData) mEngine.getLastContentData();
        lastContentData.setContentUriForReading(lastContentDataForRecording.getContentUriForReading());
        lastContentData.setContentUriForWriting(lastContentDataForRecording.getContentUriForWriting());
        lastContentData.updateLastContentData(null, lastContentDataForRecording.getFilePath(), 0);
        Log.i(TAG, "updateToDB end");
    }

    private Bitmap updateVideoThumbnail() {
        Log.d(TAG, "updateVideoThumbnail");
        // The thumbnail is made from the final file at the preview surface size and passed to the
        // thumbnail processor when it is not null.
        Size size = mCameraContext.calculateFixedSurfaceSize(mCameraContext
                .calculatePreviewLayoutRect(mCameraSettings.getPreviewRatio()));
        int width = size.getWidth();
        int height = size.getHeight();
        Bitmap bitmap = ImageUtils.getVideoThumbnail(mVideoFilenameWithPath, width, height, true);
        if (bitmap != null) {
            mEngine.getThumbnailProcessor().process(bitmap, 0);
        } else {
            Log.w(TAG, "video thumbnail is not updated because bitmap is null");
        }
        return bitmap;
    }

    /**
     * Runs tick checks on the main looper. The weak reference lets queued messages outlive the
     * manager without keeping it in memory.
     */
    private static class RecordingProgressHandler extends Handler {
        private final WeakReference<RecordingManagerImpl> mRecordingManager;

        private RecordingProgressHandler(RecordingManagerImpl recordingManager) {
            super(Looper.getMainLooper());
            mRecordingManager = new WeakReference<>(recordingManager);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordingManagerImpl recordingManager = mRecordingManager.get();
            if (recordingManager == null) return;

            switch (msg.what) {
                case CHECK_RECORDING_TICK_TIME_MSG:
                    // State is checked again because a message can arrive after recording stopped;
                    // only RECORDING and RECORD_PAUSING continue the loop.
                    if (recordingManager.getRecordingState() == RecordingState.RECORDING ||
                            recordingManager.getRecordingState() == RecordingState.RECORD_PAUSING) {
                        recordingManager.checkRecordingTickTime();
                    }
                    break;
                default:
            }
        }

        /**
         * Empties the weak reference so any message still queued is ignored.
         */
        private void clear() {
            mRecordingManager.clear();
        }
    }
}
