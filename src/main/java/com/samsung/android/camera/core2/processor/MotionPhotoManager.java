/*
 * Keeps one process-wide link to a motion photo composer and maps each capture sequence id to the
 * store id the composer returns from prepareStore. store passes the image's content values to the
 * composer, then blocks on a Condition of the shared lock until onInfo reports completion or
 * cancellation, or the timeout passes. onCreate binds the composer and clears old state, and
 * onDestroy releases it. Once the composer is released, prepare and store only log and return.
 */
package com.samsung.android.camera.core2.processor;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.LongSparseArray;

import com.samsung.android.apex.motionphoto.composer.SemMotionPhotoComposer;
import com.samsung.android.apex.motionphoto.composer.SemMotionPhotoComposerHolder;
import com.samsung.android.camera.core2.util.CLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MotionPhotoManager implements SemMotionPhotoComposer.OnInfoListener {
    /**
     * Upper bound on how long store blocks for the composer's callback; after ten seconds store
     * carries on as if the store had finished.
     */
    private static final int MOTION_PHOTO_COMPLETE_TIMEOUT_MILLIS = 10000; // ms
    private static final String DB_SEF_TYPE = "sef_file_type";
    private static final int MOTION_PHOTO_DATA = 2608;
    private static final String MOTION_PHOTO_COMPOSER_REF_TAG = "CameraMotionPhotoComposerReferenceTag";
    private static final CLog.Tag TAG = new CLog.Tag("MotionPhotoManager");

    /**
     * Keyed by composer store id; store adds an entry just before calling the composer and removes
     * it after the wait, so onInfo can find the waiter to wake.
     */
    private final LongSparseArray<Condition> mStoreCompletedConditionDepot = new LongSparseArray<>();
    /**
     * Sequence id to composer store id. It is filled by prepareMotionPhotoPPP and emptied only by
     * init, so a present entry means motion photo is on for that sequence.
     */
    private final Map<Integer, Long> mMotionPhotoInfoMap = new ConcurrentHashMap<>();
    /**
     * Store ids the composer reported as canceled; the waiting store call reads each one and
     * removes it.
     */
    private final ArrayList<Long> mStoreCanceledList = new ArrayList<>();
    private ReentrantLock mLock = new ReentrantLock();


    private SemMotionPhotoComposerHolder mMotionPhotoComposerHolder = null;

    /**
     * The holder class is loaded on the first getInstance call, so class initialization builds the
     * single instance lazily and thread-safely.
     */
    private static class LazyHolder {
        private static final MotionPhotoManager INSTANCE = new MotionPhotoManager();
    }

    public static MotionPhotoManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public boolean isMotionPhotoEnabled(int sequenceId) {
        if (sequenceId < 0) {
            CLog.e(TAG, "isMotionPhotoEnabled -  Invalid sequence id(" + sequenceId + ")");
            return false;
        }
        return mMotionPhotoInfoMap.get(sequenceId) != null;
    }

    public void onCreate() {
        CLog.i(TAG, "onCreate");

        mLock.lock();
        try {
            // Binding happens only once, so a repeated onCreate keeps the existing composer but
            // still clears the sequence and cancel state.
            if (mMotionPhotoComposerHolder == null) {
                mMotionPhotoComposerHolder = SemMotionPhotoComposerHolder.bindComposerWithTag(MOTION_PHOTO_COMPOSER_REF_TAG);
                mMotionPhotoComposerHolder.setOnInforListener(this);
            }
            init();
        } finally {
            mLock.unlock();
        }
    }

    public void onDestroy() {
        CLog.i(TAG, "onDestroy");

        mLock.lock();
        try {
            if (mMotionPhotoComposerHolder != null) {
                // The listener is detached before release. Nulling the field makes later prepare
                // and store calls return early.
                mMotionPhotoComposerHolder.setOnInforListener(null);
                mMotionPhotoComposerHolder.release();
                mMotionPhotoComposerHolder = null;
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onInfo(int what, int extra1, int extra2, Object data) {
        CLog.i(TAG, "onInfo - what " + what + " ext1 " + extra1 + " data " + data);
        long referenceId;
        Condition storeCompletedCondition;
        mLock.lock();
        try {
            // Both branches take mLock, which the waiting store call gives up inside await, so a
            // signal runs only while that thread is parked.
            if (what == 10010) { // APEX_INFO_STORE_COMPLETED
                referenceId = ((Bundle) data).getLong("id");
                storeCompletedCondition = mStoreCompletedConditionDepot.get(referenceId);
                if (storeCompletedCondition != null) {
                    // wake up the waiting store call
                    storeCompletedCondition.signal();
                } else {
                    CLog.w(TAG, "APEX_INFO_STORE_COMPLETED : storeCompletedCondition is null");
                }
            } else if (what == 10011) { // APEX_INFO_STORE_CANCELED
                referenceId = ((Bundle) data).getLong("id");
                storeCompletedCondition = mStoreCompletedConditionDepot.get(referenceId);
                if (storeCompletedCondition != null) {
                    CLog.w(TAG, "APEX_INFO_STORE_CANCELED : req id - " + referenceId);
                    // The id is recorded before signaling so the woken store call sees the cancel
                    // and skips tagging the content values.
                    mStoreCanceledList.add(referenceId);
                    // wake up the waiting store call
                    storeCompletedCondition.signal();
                } else {
                    CLog.w(TAG, "APEX_INFO_STORE_CANCELED : storeCompletedCondition is null");
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    public void prepareMotionPhotoPPP(int sequenceId, long mpTimeStamp, int orientation) {
        mLock.lock();
        try {
            if (mMotionPhotoComposerHolder != null) {
                long mpProcessId = mMotionPhotoComposerHolder.prepareStore(orientation, mpTimeStamp);
                // A negative id from prepareStore means failure. Nothing is mapped, so
                // isMotionPhotoEnabled stays false and store refuses this sequence.
                if (mpProcessId < 0) {
                    CLog.e(TAG, "prepareMotionPhotoPPP - prepareMotionPhoto failed (" + sequenceId + ")");
                    return;
                }
                mMotionPhotoInfoMap.put(sequenceId, mpProcessId);
                CLog.i(TAG, "prepareMotionPhotoPPP - " + sequenceId + "," + mpProcessId + "," + orientation);

            } else {
                CLog.e(TAG, "prepareMotionPhotoPPP - Returned, because mMotionPhotoComposerHolder is already released (" + sequenceId + ")");
                return;
            }
        } catch (RemoteException re) {
            CLog.e(TAG, "prepareMotionPhotoPPP - prepareMotionPhoto failed (" + sequenceId + ") : " + re);
            return;
        } finally {
            mLock.unlock();
        }
    }

    public boolean store(int sequenceId, ContentValues cv, Bundle bundle)  {
        if (sequenceId < 0) {
            CLog.e(TAG, "store - invalid sequenceId : " + sequenceId);
            return false;
        }
        boolean stored = false;
        mLock.lock();
        try {
            // A missing entry becomes -1, so a single negative check covers both an absent and a
            // failed preparation.
            long mpProcessId = Optional.ofNullable(mMotionPhotoInfoMap.get(sequenceId)).orElse((long) -1);
            if (mpProcessId < 0) {
                CLog.e(TAG, "store - mp info is not exist (" + sequenceId + ")");
                return false;
            }

            Condition storeCompletedCondition;
            if (mMotionPhotoComposerHolder == null) {
                CLog.e(TAG, "store - Returned, because mMotionPhotoComposerHolder is already released (" + sequenceId + "," + mpProcessId + ")");
                return false;
            }

            CLog.i(TAG, "store E - " + sequenceId + "," + mpProcessId);
            String path = cv.getAsString("_data");
            // The condition and its depot entry are set up while mLock is held and before the
            // composer call, so a completion callback cannot arrive before the waiter is
            // registered.
            storeCompletedCondition = mLock.newCondition();
            mStoreCompletedConditionDepot.put(mpProcessId, storeCompletedCondition);

            bundle.putLong("id", mpProcessId);
            bundle.putParcelable("key-value", cv);
            bundle.putString("writable-path", path);
            bundle.putBoolean("skip-db-update", true);

            mMotionPhotoComposerHolder.store(bundle);
            CLog.i(TAG, "store - wait ...");
            // await releases mLock while waiting, which lets onInfo in. A timeout is only logged,
            // and the method still goes on to return true.
            if (!storeCompletedCondition.await(MOTION_PHOTO_COMPLETE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                CLog.w(TAG, "store - wait timeout");
            }

            if (mStoreCanceledList.contains(mpProcessId)) {
                CLog.w(TAG, "store - canceled");
                // mpProcessId is a long, which cannot narrow to an int index, so this call removes
                // the boxed value rather than a position.
                mStoreCanceledList.remove(mpProcessId);
            } else {
                // Only a store that was not canceled gets the type column set in the caller's
                // content values.
                cv.put(DB_SEF_TYPE, MOTION_PHOTO_DATA);
            }

            mStoreCompletedConditionDepot.remove(mpProcessId);
            stored = true;
        } catch (RemoteException | InterruptedException e) {
            CLog.e(TAG, "store - store failed : " + e);
        } finally {
            mLock.unlock();
        }
        CLog.i(TAG, "store X");
        return stored;
    }

    private void init() {
        CLog.i(TAG, "init");
        mMotionPhotoInfoMap.clear();
        mStoreCanceledList.clear();
    }
}
