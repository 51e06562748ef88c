/*
 * Runs the worker threads for one camera device and hands finished pictures to them. Six fixed
 * HandlerThreads are started and stopped together under one lock, while image-reader threads are
 * created lazily, one per type, under a second lock. sendPictureCallback takes a PictureData that
 * is ready, posts each image group to the picture or thumbnail thread, and closes any image it
 * cannot hand off. It then prunes the device's timestamp-keyed table of pending picture data,
 * removing the entry once fully drained and force-discarding entries more than five seconds older
 * than the current picture. The handler getters return null before startBackgroundHandlerThread
 * and after stopBackgroundHandlerThread.
 */
package com.samsung.android.camera.core2.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.CLog;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.TimeUnit;

class CamDeviceHandlerManager
{
    private static final CLog.Tag TAG = new
            CLog.Tag(CamDeviceHandlerManager.class.getSimpleName());

    /**
     * Compared against picture timestamps, which are in nanoseconds: pending entries more than
     * this far behind the picture being sent are discarded.
     */
    private static final long PENDING_PICTURE_DATA_HOLD_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
    /**
     * Dispatch-time limit in milliseconds for the six fixed handlers; going over it is only
     * logged.
     */
    private static final long HANDLER_EXEC_LIMIT_TIME_MILLIS = TimeUnit.SECONDS.toMillis(5);

    private CamDeviceImpl mCamDeviceImpl;

    /**
     * Each handler is bound to the looper of the matching thread field below; both are set in
     * startBackgroundHandlerThread and nulled in stopBackgroundHandlerThread under
     * mBackgroundHandlerThreadLock.
     */
    private Handler mSendPictureHandler;
    private Handler mSendShutterHandler;
    private Handler mSendSessionCallbackHandler;
    private Handler mBackgroundHandler;
    private Handler mCaptureCallbackHandler;
    private Handler mSendThumbnailHandler;

    private HandlerThread mSendPictureHandlerThread;
    private HandlerThread mSendShutterHandlerThread;
    private HandlerThread mSendSessionCallbackHandlerThread;
    private HandlerThread mBackgroundHandlerThread;
    private HandlerThread mCaptureCallbackHandlerThread;
    private HandlerThread mSendThumbnailHandlerThread;

    /**
     * Guards mImageReaderHandlerThreadMap only, so image-reader lookups are not blocked while the
     * fixed threads are being joined under the other lock.
     */
    private final Object mImageReaderHandlerThreadLock = new Object();

    private final Object mBackgroundHandlerThreadLock = new Object();

    /**
     * At most one thread/handler pair per type; entries are added only by getImageReaderHandler
     * and removed all at once by stopImageReaderHandlerThread.
     */
    private final Map<CamDevice.ImageReaderHandlerType,
            Pair<HandlerThread, Handler>> mImageReaderHandlerThreadMap =
            new EnumMap<>(CamDevice.ImageReaderHandlerType.class);

    /**
     * Keeps the device for the send runnables and for access to its picture-data table; no threads
     * are started here.
     */
    CamDeviceHandlerManager(CamDeviceImpl camDeviceImpl) {
        CLog.v(TAG, "CamDeviceManager");
        mCamDeviceImpl = camDeviceImpl;
    }
    /**
     * Measures the elapsed realtime around each dispatch and logs when it is strictly over the
     * limit; it never interrupts the work. With a 5000 ms limit, a 5200 ms message logs 5000, 5200
     * and the thread name, while exactly 5000 ms logs nothing.
     */
    private static class ExecTimeLoggingHandler extends Handler {
        private static final CLog.Tag TAG = new
                CLog.Tag(ExecTimeLoggingHandler.class.getSimpleName());
        private final long mExecutionTimeLimit;
        public ExecTimeLoggingHandler(Looper looper, long expTimeLimitMs) {
            super(looper);
            mExecutionTimeLimit = expTimeLimitMs;
        }
        @Override
        public void dispatchMessage(Message msg) {
            // dispatchMessage also runs Runnables given to post(), so posted tasks are timed as
            // well as handleMessage work.
            long before = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            long elapsed = SystemClock.elapsedRealtime() - before;
            if (elapsed > mExecutionTimeLimit) {
                CLog.e(TAG, "Execution time exceeds normal range (%d ms) : %d ms for thread (%s)",
                        mExecutionTimeLimit,elapsed, getLooper().getThread().getName());
            }
        }
    }

    /**
     * Each call creates new threads and overwrites the fields without checking for existing ones;
     * stopBackgroundHandlerThread is the only place they are quit.
     */
    void startBackgroundHandlerThread(){
        CLog.i(TAG, "[CAMFWKPI] startBackgroundHandlerThread E");
        synchronized (mBackgroundHandlerThreadLock) {
            // Start background thread
            mBackgroundHandlerThread = new HandlerThread("Background");
            CLog.i(TAG,"startBackgroundHandlerThread for backgroundHandlerThread");
            // The thread must be started before getLooper, which returns null for a thread that is
            // not alive and otherwise waits until the looper is ready.
            mBackgroundHandlerThread.start();
            mBackgroundHandler = new
                    ExecTimeLoggingHandler(mBackgroundHandlerThread.getLooper(), HANDLER_EXEC_LIMIT_TIME_MILLIS);

            mCaptureCallbackHandlerThread = new HandlerThread("CaptureCallback");
            CLog.i(TAG,"startBackgroundHandlerThread for captureCallbackHandlerThread");
            mCaptureCallbackHandlerThread.start();
            mCaptureCallbackHandler = new ExecTimeLoggingHandler(
                    mCaptureCallbackHandlerThread.getLooper(), HANDLER_EXEC_LIMIT_TIME_MILLIS);

            mSendPictureHandlerThread = new HandlerThread("SendPicture");
            CLog.i(TAG,"startBackgroundHandlerThread for sendPictureHandlerThread");
            mSendPictureHandlerThread.start();
            mSendPictureHandler = new ExecTimeLoggingHandler(
                   mSendPictureHandlerThread.getLooper(), HANDLER_EXEC_LIMIT_TIME_MILLIS);

            mSendThumbnailHandlerThread = new HandlerThread("SendThumbnail");
            CLog.i(TAG,"startBackgroundHandlerThread for sendThumbnailHandlerThread");
            mSendThumbnailHandlerThread.start();
            mSendThumbnailHandler = new ExecTimeLoggingHandler(
                    mSendThumbnailHandlerThread.getLooper(), HANDLER_EXEC_LIMIT_TIME_MILLIS);

            mSendShutterHandlerThread = new HandlerThread("SendShutter");
            CLog.i(TAG,"startBackgroundHandlerThread for sendShutterHandlerThread");
            mSendShutterHandlerThread.start();
            mSendShutterHandler = new ExecTimeLoggingHandler(
                    mSendShutterHandlerThread.getLooper(), HANDLER_EXEC_LIMIT_TIME_MILLIS);

            mSendSessionCallbackHandlerThread = new HandlerThread("SendSessionCallback");
            CLog.i(TAG,"startBackgroundHandlerThread for sendSessionCallbackHandlerThread");
            mSendSessionCallbackHandlerThread.start();
            mSendSessionCallbackHandler = new ExecTimeLoggingHandler(
                    mSendSessionCallbackHandlerThread.getLooper(), HANDLER_EXEC_LIMIT_TIME_MILLIS);
        }
        CLog.i(TAG, "[CAMFWKPI] startBackgroundHandlerThread X");
    }

    /**
     * Stops the threads in the order they were started. The lock is held through every join, so a
     * concurrent start waits until all threads have ended. The null checks make a second call do
     * nothing.
     */
    void stopBackgroundHandlerThread(){
        CLog.i(TAG,"stopBackgroundHandlerThread E");
        synchronized (mBackgroundHandlerThreadLock) {
            if (mBackgroundHandlerThread != null) {
                CLog.i(TAG,"stopBackgroundHandlerThread for backgroundThread");
                // quitSafely delivers messages that are already due and drops delayed ones; join
                // then waits for the thread to end.
                mBackgroundHandlerThread.quitSafely();
                try {
                    mBackgroundHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG,"stopBackgroundHandlerThread fail for backgroundThread - " + e);
                    // If waiting is interrupted, the join is abandoned and quit drops whatever is
                    // still queued. The finally block clears both fields either way.
                    mBackgroundHandlerThread.quit();
                }finally {
                    mBackgroundHandlerThread = null;
                    mBackgroundHandler = null;
                }
            }

            if (mCaptureCallbackHandlerThread != null) {
                CLog.i(TAG,"stopBackgroundHandlerThread for captureCallbackHandlerThread");
                mCaptureCallbackHandlerThread.quitSafely();
                try {
                    mCaptureCallbackHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG,"stopBackgroundHandlerThread fail for captureCallbackHandlerThread - " + e);
                    mCaptureCallbackHandlerThread.quit();
                }finally {
                    mCaptureCallbackHandlerThread = null;
                    mCaptureCallbackHandler = null;
                }
            }

            if (mSendPictureHandlerThread != null) {
                CLog.i(TAG,"stopBackgroundHandlerThread for sendPictureHandlerThread");
                mSendPictureHandlerThread.quitSafely();
                try {
                    mSendPictureHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG,"stopBackgroundHandlerThread fail for sendPictureHandlerThread - " + e);
                    mSendPictureHandlerThread.quit();
                }finally{
                    mSendPictureHandlerThread = null;
                    mSendPictureHandler = null;
                }
            }

            if (mSendThumbnailHandlerThread != null) {
                CLog.i(TAG,"stopBackgroundHandlerThread for sendThumbnailHandlerThread");
                mSendThumbnailHandlerThread.quitSafely();
                try {
                    mSendThumbnailHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG,"stopBackgroundHandlerThread fail for sendThumbnailHandlerThread - " + e);
                    mSendThumbnailHandlerThread.quit();
                }finally{
                    mSendThumbnailHandlerThread = null;
                    mSendThumbnailHandler = null;
                }
            }

            if (mSendShutterHandlerThread != null) {
                CLog.i(TAG,"stopBackgroundHandlerThread for sendShutterHandlerThread");
                mSendShutterHandlerThread.quitSafely();
                try {
                    mSendShutterHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG,"stopBackgroundHandlerThread fail for sendShutterHandlerThread - " + e);
                    mSendShutterHandlerThread.quit();
                }finally{
                    mSendShutterHandlerThread = null;
                    mSendShutterHandler = null;
                }
            }

            if (mSendSessionCallbackHandlerThread != null) {
                CLog.i(TAG,"stopBackgroundHandlerThread for sendSessionCallbackHandlerThread");
                mSendSessionCallbackHandlerThread.quitSafely();
                try {
                    mSendSessionCallbackHandlerThread.join();
                } catch (InterruptedException e) {
                    CLog.i(TAG,"stopBackgroundHandlerThread fail for sendSessionCallbackHandlerThread - " + e);
                    mSendSessionCallbackHandlerThread.quit();
                }finally{
                    mSendSessionCallbackHandlerThread = null;
                    mSendSessionCallbackHandler = null;
                }
            }
        }
        CLog.i(TAG,"stopBackgroundHandlerThread X");
    }

    /**
     * Locking on the PictureData makes the readiness check, the posting of its groups and the
     * drain one step for all callers handling the same picture. If it is not ready, the method
     * returns without pruning.
     */
    void sendPictureCallback(CamDeviceUtils.PictureData basePictureData) {
        synchronized (basePictureData) {
            // not ready to send picture callback
            if (!basePictureData.isPossibleToDrainImageGroups()) {
                return;
            }
            CLog.i(TAG, "sendPictureCallback - pictureData timestamp %d", basePictureData.getTimestamp());
            // The handlers are read once into locals, so the null check and the post use the same
            // value even if stopBackgroundHandlerThread clears the fields meanwhile. The logs
            // print the fields, which may already be null.
            final Handler sendPictureHandler = mSendPictureHandler;
            final Handler sendThumbnailHandler = mSendThumbnailHandler;

            // Picture and depth groups go to the SendPicture thread and thumbnails to the
            // SendThumbnail thread. When the handler is null or post returns false because its
            // looper is quitting, no runnable will receive the group, so its image is closed here.
            for (CamDeviceUtils.PictureData.ImageGroup imageGroup : basePictureData.getImageGroups()) {
                switch (imageGroup.getType()) {
                    case CamDeviceUtils.PictureData.ImageGroup.TYPE_PICTURE:
                        // The picture runnable also gets whether a thumbnail target exists, plus
                        // this picture's index and the total count.
                        if (sendPictureHandler == null || !sendPictureHandler.post(
                                new CamDeviceSendPictureRunnable(mCamDeviceImpl, imageGroup,
                                        basePictureData.getCallbackHolder().getCallback(),
                                        basePictureData.hasThumbnailTarget(),
                                        basePictureData.getPictureIndex(),
                                        basePictureData.getTotalPictureCount()))) {
                            CLog.e(TAG, "sendPictureCallback - sendPictureHandler(%s) is null or can't post "
                                    + "imageGroup(timestamp %d) via sendPictureRunnable", mSendPictureHandler,
                                    basePictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                    break;

                    case CamDeviceUtils.PictureData.ImageGroup.TYPE_DEPTH:
                        if (sendPictureHandler == null || !sendPictureHandler.post(
                                new CamDeviceSendPictureDepthRunnable(mCamDeviceImpl, imageGroup,
                                        basePictureData.getCallbackHolder().getPictureDepthCallback()))) {
                            CLog.e(TAG, "sendPictureCallback - sendPictureHandler(%s) is null or can't post "
                                    + "imageGroup(timestamp %d) via sendPictureDepthRunnable", mSendPictureHandler,
                                    basePictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                    break;

                    case CamDeviceUtils.PictureData.ImageGroup.TYPE_THUMBNAIL:
                        if (sendThumbnailHandler == null || !sendThumbnailHandler.post(
                                new CamDeviceSendThumbnailRunnable(mCamDeviceImpl, imageGroup,
                                        basePictureData.getCallbackHolder().getThumbnailCallback()))) {
                            CLog.e(TAG, "sendPictureCallback - sendThumbnailHandler(%s) is null or can't post "
                                    + "imageGroup(timestamp %d) via sendThumbnailRunnable", mSendThumbnailHandler,
                                    basePictureData.getTimestamp());
                            imageGroup.closeImage();
                        }
                        break;

                    // A group of unknown type is logged and closed so its image is not left open.
                    default:
                        CLog.e(TAG, "sendPictureCallback - invalid imageGroup(timestamp %d) type(%d)",
                                basePictureData.getTimestamp(), imageGroup.getType());
                        imageGroup.closeImage();
                        break;
                }
            }

            // Drains with false once every group has been posted or closed; the pruning path below
            // passes true for stale entries.
            basePictureData.drainImageGroups(false);
        }

        // Runs after the lock on this PictureData is released, so other entries are never drained
        // while it is held.
        checkDiscardPictureData(basePictureData);
    }

    /**
     * Uses this picture's timestamp as the current time. For example, at 12,000,000,000 ns the
     * cutoff is 7,000,000,000; headMap excludes the cutoff key, so an entry at 6,900,000,000 is
     * discarded and one at exactly 7,000,000,000 is kept.
     */
    private void checkDiscardPictureData(CamDeviceUtils.PictureData basePictureData){
        final long currentNanos = basePictureData.getTimestamp();

        if (basePictureData.isDrainedAll()) {
            CLog.i(TAG, "checkDiscardPictureData - timestamp(%d) removed at TimestampToPictureDataMappingTable.",
                    basePictureData.getTimestamp());
            // The entry is removed only once all of its groups are drained; otherwise it stays for
            // a later call or is pruned as stale.
            mCamDeviceImpl.getTimestampToPictureDataMappingTable().remove(currentNanos);
        }

        // Timestamps at or below five seconds skip pruning, which also keeps the cutoff above
        // zero.
        if (currentNanos <= PENDING_PICTURE_DATA_HOLD_TIMEOUT_NANOS) {
            return;
        }

        final ConcurrentNavigableMap<Long, CamDeviceUtils.PictureData> headMap =
                mCamDeviceImpl.getTimestampToPictureDataMappingTable().headMap(currentNanos - PENDING_PICTURE_DATA_HOLD_TIMEOUT_NANOS);

        if (headMap.isEmpty()) {
            return;
        }
        else if (headMap.size() > 20) {
            CLog.w(TAG, "checkDiscardPictureData - warning!! there are too many pending picture data : %d",
                   headMap.size());
        }

        for (CamDeviceUtils.PictureData pictureData : headMap.values()) {
            // Stale entries are force-drained before removal so their remaining groups are dealt
            // with rather than silently dropped from the table.
            pictureData.drainImageGroups(true);
            CLog.e(TAG,"checkDiscardPictureData - %s is discarded", pictureData.dumpDebugString());
        }

        // headMap is a live view, so clearing it removes these keys from the device's mapping
        // table.
        headMap.clear();
    }

    /**
     * The first call for a type starts a thread named "IReader-" plus the type. Later calls return
     * the same handler until stopImageReaderHandlerThread runs. The lock ensures that concurrent
     * first calls create only one thread. These handlers are plain Handlers and are not timed.
     */
    Handler getImageReaderHandler(CamDevice.ImageReaderHandlerType type) {
        CLog.i(TAG, "getImageReaderHandler - " + type);
        synchronized (mImageReaderHandlerThreadLock) {
            Pair<HandlerThread, Handler> pair =
                    mImageReaderHandlerThreadMap.get(type);
            if (pair == null) {
                HandlerThread thread = new HandlerThread("IReader-" +
                        type.toString());
                CLog.i(TAG,"startImageReaderHandlerThread-" + type.toString());
                thread.start();
                Handler handler = new Handler(thread.getLooper());
                pair = new Pair<>(thread, handler);
                mImageReaderHandlerThreadMap.put(type, pair);
            }
            return pair.second;
        }
    }

    /**
     * Quits and joins every image-reader thread, then empties the map, so the next
     * getImageReaderHandler starts a fresh thread. Handlers returned earlier stay bound to ended
     * loopers, and post on them returns false.
     */
    void stopImageReaderHandlerThread() {
        CLog.i(TAG,"stopImageReaderHandlerThread E");
        synchronized (mImageReaderHandlerThreadLock) {
            for (Map.Entry<CamDevice.ImageReaderHandlerType, Pair<HandlerThread, Handler>> entry :
                    mImageReaderHandlerThreadMap.entrySet()) {
                CamDevice.ImageReaderHandlerType type = entry.getKey();
                CLog.i(TAG,"stopImageReaderHandlerThread " + type);
                // quitSafely runs already-due messages before the join; on interrupt, quit drops
                // the rest and the loop moves on to the next type.
                HandlerThread thread = entry.getValue().first;
                thread.quitSafely();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    CLog.e(TAG, "stopImageReaderHandlerThread fail for %s - %s",type, e);
                    thread.quit();
                }
            }
            // Cleared after the loop rather than inside it, since removing during the entrySet
            // iteration would break that iteration.
            mImageReaderHandlerThreadMap.clear();
        }
        CLog.i(TAG,"stopImageReaderHandlerThread X");
    }

    /**
     * Each getter returns the field as it is now, which is null before start or after stop, as
     * sendPictureCallback allows for.
     */
    Handler getSendPictureHandler() {
        return mSendPictureHandler;
    }

    Handler getSendShutterHandler() {
        return mSendShutterHandler;
    }

    Handler getSendSessionCallbackHandler() {
        return mSendSessionCallbackHandler;
    }

    Handler getBackgroundHandler() {
        return mBackgroundHandler;
    }

    Handler getCaptureCallbackHandler() {
        return mCaptureCallbackHandler;
    }
}
