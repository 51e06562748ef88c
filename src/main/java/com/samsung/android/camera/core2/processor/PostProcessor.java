/*
 * Runs camera post-processing in the background. process() receives each capture request. Draft
 * images are encoded and saved on a single-thread executor. Resource and error requests are pushed
 * onto a shared request stack, and PostProcessThread drains that stack one sequence at a time
 * through node chains from the NodeController. When a sequence's final buffer arrives, the worker
 * writes it to the media databases and the file system and reports it through ProcessCallback. Two
 * locks guard the shared state: mRequestStackLock covers the stack, the progress counters and the
 * exit state, and the monitor of mSequenceIdDraftImageFileInfoMap covers the draft bookkeeping. At
 * startup the worker rebuilds final images from draft files left under the secure directory. The
 * constructor binds PostProcessService and starts the worker. pause() and resume() gate when the
 * next sequence may start; tryDeinitialize() and tryRecycle() ask the worker to exit or cancel
 * that request.
 */
package com.samsung.android.camera.core2.processor;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SemSystemProperties;
import android.provider.MediaStore;
import android.util.Size;
import android.util.SparseArray;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DraftImageFileInfo;
import com.samsung.android.camera.core2.container.DynamicShotInfo.DynamicShotMode;
import com.samsung.android.camera.core2.database.DatabaseHelper;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;
import com.samsung.android.camera.core2.processor.nodeContoller.PppNodeController;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager.SDCardStorageAwareFile;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.DirectBufferPool;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.MemoryUtils;
import com.samsung.android.camera.core2.util.MutableReference;
import com.samsung.android.camera.core2.util.SEFInterface;
import com.samsung.android.camera.core2.util.SEFInterface.SefParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PostProcessor extends ProcessorBase {
    private static final String CLASS_NAME = PostProcessor.class.getSimpleName();

    private static final CLog.Tag TAG = new CLog.Tag(CLASS_NAME);

    private static final Path ROOT_DATA_DIRECTORY_PATH = Paths.get("/data");

    /**
     * Draft images and their sidecar files are written here. In recovery, a secure media row whose
     * data path still lies under this directory is treated as an unfinished draft.
     */
    private static final Path SECURE_DIRECTORY_PATH =
            ROOT_DATA_DIRECTORY_PATH.resolve("sec/camera");

    /**
     * Provider that receives the draft row written by SavingDraftImageTask, or the final row when
     * a sequence has no draft. The id of its row is copied into the core2 table as sec_media_id.
     */
    private static final Uri SEC_MEDIA_PROVIDER_URI =
            Uri.parse("content://secmedia/media");

    /**
     * Upper bound on how long the worker waits for process() to finish building a
     * PostProcessRequest before it runs the chain. On timeout it only logs and continues.
     */
    private static final int CREATE_PPP_REQUEST_LATCH_WAIT_TIMEOUT_MILLIS = 500;

    /**
     * IDs of sequences that process() has seen and that endSequence or errorSequence has not yet
     * removed. add returns false for a sequence already present, so each sequence is logged once.
     * The size is reported by getNumberOfSequenceStacked.
     */
    private final Set<Integer> mSequenceMap = Collections.synchronizedSet(new HashSet<>());

    /**
     * Map to retrieve FileInfo of draft image by sequence ID
     * Map's key is sequence ID. Map's value is File Info of draft image saved in SECURE_DIRECTORY_PATH
     */
    @GuardedBy("mSequenceIdDraftImageFileInfoMap")
    private final SparseArray<DraftImageFileInfo> mSequenceIdDraftImageFileInfoMap =
            new SparseArray<>();

    /**
     * Map to retrieve handle request of draft image by sequence ID
     * Map's key is sequence ID. Map's value is the type of handling for draft image saved in SECURE_DIRECTORY_PATH
     */
    @GuardedBy("mSequenceIdDraftImageFileInfoMap")
    private final SparseArray<DraftImageHandleRequest> mLateDraftImageHandleRequestMap =
            new SparseArray<>();

    @NonNull
    private final Context mContext;

    @NonNull
    private final ActivityManager mActivityManager;

    @NonNull
    private final SDCardStorageVolumeManager mSDCardStorageVolumeManager;

    @NonNull
    private final DirectBufferPool mProcessMemoryBufferPool;

    @NonNull
    private final DirectBufferPool mProcessFileBufferPool;

    /**
     * Guards mRequestStack, mProcessedRequestCount, mTotalRequestCount and every write of
     * mThreadExitState. The paired condition is signalled when a request is added or the exit
     * state changes, which wakes waitAndGetRequest.
     */
    private final ReentrantLock mRequestStackLock = new ReentrantLock();

    /**
     * Pending post-process requests. The worker takes them with poll(). printPostProcessState
     * reads the stack as a list of per-sequence lists. setForcedCurrentSequenceComplete is called
     * after an error or an incomplete merge.
     */
    private final ProcessSequenceStack<PostProcessRequest> mRequestStack =
            new ProcessSequenceStack<>();

    private final Condition mRequestStackCondition = mRequestStackLock.newCondition();

    /**
     * Decides when every request of a sequence has arrived. Only process() calls it.
     */
    private final ProcessRequestCollectionTracker mProcessRequestCollectionTracker =
            new ProcessRequestCollectionTracker();

    /**
     * Pairs the collection outcome of a sequence with its draft-image event, so that
     * onRequestCollectionCompleted or onRequestCollectionStopped fires only after both have
     * happened.
     */
    private final ProcessCallbackSequencer mProcessCallbackSequencer =
            new ProcessCallbackSequencer();

    /**
     * A single thread, so draft saves run one after another in submission order. endThread shuts
     * it down with a 5000 ms grace period. After that, saveDraftImage logs and drops rejected
     * tasks.
     */
    private final ScheduledExecutorService mSavingDraftImageThreadPool =
            Executors.newSingleThreadScheduledExecutor();

    @NonNull
    private final PostProcessThread mPostProcessThread;

    @NonNull
    private final PostProcessorServiceConnection mServiceConnection =
            new PostProcessorServiceConnection();

    /**
     * Written only through changeThreadExitState while mRequestStackLock is held. It is volatile
     * because cancelExitRequest and requestExit run on caller threads.
     */
    private volatile PostProcessThreadExitState mThreadExitState = PostProcessThreadExitState.NONE;

    /**
     * Starts with a count of zero, so the worker's first await returns at once. process() replaces
     * it with a fresh one-count latch around each request build. The worker awaits whichever latch
     * is current when it reaches that point.
     */
    private CountDownLatch mCreatePostProcessRequestLatch = new CountDownLatch(0);

    /**
     * Requests finished since the stack was last empty. It is incremented under mRequestStackLock
     * and reset to zero in endSequence once the stack drains.
     */
    private int mProcessedRequestCount;

    /**
     * Expected number of requests across the stacked sequences. countTotalRequest grows and
     * shrinks it, and it is the denominator of the progress sent to the service.
     */
    private int mTotalRequestCount;

    @Nullable
    private ProcessCallback mProcessorCallback;

    @Nullable
    private ProcessorStatusCallback mProcessorStatusCallback;

    /**
     * Set by notifyProcessorActive and cleared in endSequence when the stack empties. This makes
     * onProcessorActive and onProcessorReady alternate once per busy period.
     */
    private boolean mIsPostProcessorActivated = false;

    /**
     * Enabled by checkEnableLogging. When true, the worker logs the stack contents after each
     * processed request.
     */
    private boolean mEnablePPPDump = false;

    /**
     * Order matters. The service is bound first, and a failed bind throws before any pool or
     * thread exists. The worker thread starts last, so every final field is assigned before run()
     * reads it.
     */
    public PostProcessor(@NonNull Context context) {
        super(new PppNodeController(context));

        PLog.i(TAG, "PostProcess(context %s)", context);

        mContext = context;
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        PLog.i(TAG, "bindService");
        // BIND_AUTO_CREATE creates the service if needed, but the Messenger only arrives later in
        // onServiceConnected. Messages sent before then are logged and dropped by sendMessage.
        boolean isServiceBound = context.bindService(new Intent(context, PostProcessService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
        if (!isServiceBound) {
            throw new InvalidOperationException("PostProcessor can't bind service");
        }

        // The dump flag is read only on non-user builds or product-development devices. Otherwise
        // it stays false.
        if(!Build.TYPE.equals("user") || Debug.semIsProductDev()) {
            checkEnableLogging();
        }
        MotionPhotoManager.getInstance().onCreate();
        mSDCardStorageVolumeManager = new SDCardStorageVolumeManager(mContext);
        mProcessMemoryBufferPool = new DirectBufferPool(mContext);
        // A second pool built with its own sizing arguments. It is passed next to the memory pool
        // whenever a PostProcessRequest is created.
        mProcessFileBufferPool = new DirectBufferPool(mContext, 1, 2);

        mPostProcessThread = new PostProcessThread();
        mPostProcessThread.start();
    }

    /**
     * Only "T" or "t" turns the dump on. Any other value, including the default "F" used when the
     * property is unset, leaves it off.
     */
    private void checkEnableLogging(){
        String logSystemProp = "log.tag.CAMERA_PPP_DUMP";
        String defaultVal = "F";
        String value = SemSystemProperties.get(logSystemProp, defaultVal);
        boolean enablePPPDump = value.equals("T") || value.equals("t");
        mEnablePPPDump = enablePPPDump;
        PLog.i(TAG, "checkEnableLogging - %b",enablePPPDump);
    }

    /**
     * Blocks the caller until no sequence is being processed, then marks the worker PAUSED and
     * deinitializes the node controller if it was initialized. The next sequence cannot start
     * until resume or resumeAfter runs.
     */
    public void pause() {
        mPostProcessThread.waitForNextSequenceState(PostProcessSequenceState.PAUSED);
        CLog.i(TAG, "PostProcessor paused");
    }

    public void resume() {
        // Wakes a worker blocked before a sequence. If a sequence is already processing, this only
        // records PROCESSING as the next state, so a pause() that is still waiting ends without
        // pausing.
        mPostProcessThread.notifySequenceStateChanged(PostProcessSequenceState.PAUSED, 0);
        CLog.i(TAG, "PostProcessor resumed");
    }

    /**
     * Same as resume but runs after delay milliseconds. It returns the scheduled future so the
     * caller can cancel it, or null when delay is zero or the scheduler has already shut down.
     */
    @Nullable
    public ScheduledFuture<?> resumeAfter(long delay) {
        return mPostProcessThread.notifySequenceStateChanged(PostProcessSequenceState.PAUSED, delay);
    }

    /**
     * Only marks an exit as requested and unpauses the worker. The thread leaves its loop only
     * when it finds the stack empty, so requests already queued are processed first.
     */
    public void tryDeinitialize() {
        PLog.i(TAG, "tryDeinitialize");
        mPostProcessThread.requestExit();
    }

    /**
     * Returns false when the worker has already reached EXIT, meaning this PostProcessor can no
     * longer be used. Otherwise any pending exit request is withdrawn.
     */
    public boolean tryRecycle() {
        final boolean isCanceled = mPostProcessThread.cancelExitRequest();
        PLog.i(TAG, "tryRecycle - " + isCanceled);
        return isCanceled;
    }

    /**
     * Runs on the caller's thread. Collection tracking and callback sequencing come first, then
     * the request is dispatched by usage: drafts go to the draft executor, and resource and error
     * requests go onto the stack for the worker.
     */
    public void process(@NonNull ProcessRequest<ImageBuffer> processRequest) {
        PLog.i(TAG, "%s process sequenceId %d processCount %d/%d",
                processRequest.getUsage(),
                processRequest.getSequenceId(),
                processRequest.getCurrentProcessCount(),
                processRequest.getTotalProcessCount());

        // When this request completes the set, the collection-completed event goes to the
        // sequencer. The callback fires now only if the draft event has already happened;
        // otherwise it waits for that event.
        if (mProcessRequestCollectionTracker.trackAndCheckIfCollected(processRequest)) {
            mProcessCallbackSequencer.forwardCallbackByRequestCollectionCompleted(
                    processRequest.getSequenceId(),
                    mProcessorCallback);
        } else if (NodeController.isSupportIncompleteMerge(processRequest.getMode())
                && (processRequest.getUsage() == ProcessRequest.Usage.ERROR)
                && (processRequest.getError() == 0)) {
            mProcessCallbackSequencer.forwardCallbackByRequestCollectionStopped(
                    processRequest.getSequenceId(),
                    mProcessorCallback);
        }

        // This reads the usage after trackAndCheckIfCollected, which may already have called
        // discardErrorUsage on an error request.
        switch (processRequest.getUsage()) {
            case DRAFT_IMAGE:
                saveDraftImage(processRequest);
                break;
            case RESOURCE_IMAGE:
            case ERROR:
                PostProcessRequest request;
                try {
                    // The latch is replaced before the build and counted down in finally, even if
                    // asPostProcessRequest throws. The worker's await therefore never waits on a
                    // build that has ended.
                    mCreatePostProcessRequestLatch = new CountDownLatch(1);
                    request = PostProcessRequest.asPostProcessRequest(
                            mNodeController.getNodeChainKey(processRequest.getMode()),
                            processRequest,
                            mProcessMemoryBufferPool,
                            mProcessFileBufferPool,
                            mContext.getFilesDir());
                } finally {
                    mCreatePostProcessRequestLatch.countDown();
                }
                // Reached only when the build succeeded. An exception from asPostProcessRequest
                // propagates out of process() after the latch is released.
                addPostProcessRequestAndNotify(request);
                break;
            default:
                break;
        }

        if (mSequenceMap.add(processRequest.getSequenceId())) {
            PLog.i(TAG, "process(sequence id %d) - number of sequence stacked : %d",
                    processRequest.getSequenceId(), mSequenceMap.size());
        }
    }

    /**
     * Rejection only happens after endThread has shut the executor down. In that case the draft is
     * dropped with a warning, and no draft event reaches the sequencer.
     */
    private void saveDraftImage(@NonNull ProcessRequest<ImageBuffer> processRequest) {
        try {
            mSavingDraftImageThreadPool.submit(new SavingDraftImageTask(processRequest));
        } catch (RejectedExecutionException e) {
            PLog.w(TAG, "can't submit SavingDraftImageTask with sequence(id %d)",
                    processRequest.getSequenceId());
        }
    }

    /**
     * The add, the signal and the count update happen under the same lock, so the worker never
     * sees a request whose count is still missing from mTotalRequestCount.
     */
    private void addPostProcessRequestAndNotify(@NonNull PostProcessRequest request) {
        mRequestStackLock.lock();
        try {
            mRequestStack.add(request);
            mRequestStackCondition.signal();
            countTotalRequest(request);
        } finally {
            mRequestStackLock.unlock();
        }
    }

    /**
     * Keeps the progress denominator consistent. The first request of a sequence (current count 1)
     * adds the sequence's total. An error in a mode without incomplete merge removes the requests
     * that will now never arrive. For example, total 5 adds 5, and an error at current 3 subtracts
     * 5 - 3 = 2, leaving 3. An error with current count 0 changes nothing.
     */
    @GuardedBy("mRequestStackLock")
    private void countTotalRequest(@NonNull PostProcessRequest request) {
        if ((request.isErrorRequest()) && (!NodeController.isSupportIncompleteMerge(request.getMode()))) {
            if (request.getCurrentProcessCount() > 0) {
                mTotalRequestCount -= (request.getTotalProcessCount() - request.getCurrentProcessCount());
            }
        } else {
            if (request.getCurrentProcessCount() == 1) {
                mTotalRequestCount += request.getTotalProcessCount();
            }
        }
    }

    public int getNumberOfSequenceStacked() {
        return mSequenceMap.size();
    }

    /**
     * Scans only the top level of the secure directory. Subdirectories are skipped and unreadable
     * entries are ignored. Names must carry the prefix written at creation and end in jpg, jpeg
     * or heic.
     */
    private void recoveryDraftImageFiles() {
        // With no secure directory there can be no leftover drafts, so startup skips the walk.
        if (!Files.exists(SECURE_DIRECTORY_PATH)) {
            return;
        }

        // Refreshed before the walk so that replacedUri can map SD-card results to their volume
        // while recovering.
        mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();

        try {
            Files.walkFileTree(SECURE_DIRECTORY_PATH, new FileVisitor<Path>() {
                // Only the file name is matched, not the full path. The real draft files, which
                // lack the prefix, are reached through their sidecars.
                private final PathMatcher mDraftImageFileMatcher = FileSystems.getDefault()
                        .getPathMatcher("regex:^(!@#\\$%\\^).+\\.(jpg|jpeg|heic)$");

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Subdirectories are never entered; only the secure directory itself is.
                    return dir.equals(SECURE_DIRECTORY_PATH) ? FileVisitResult.CONTINUE :
                            FileVisitResult.SKIP_SUBTREE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (mDraftImageFileMatcher.matches(file.getFileName())) {
                        recoveryDraftImageFile(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            PLog.e(TAG, "recoveryDraftImageFiles is failed : " + e);
        }
    }

    /**
     * Parses a sidecar file. Its fields are separated by "||" in the order SavingDraftImageTask
     * writes them: replaced URI, an unused slot, real draft path, final result path, core2 URI and
     * secure media URI. For example, "u1||null||r||d||u2||u3" splits into six fields. An
     * unreadable sidecar, or one with fewer than four fields, is deleted without recovery.
     */
    private void recoveryDraftImageFile(@NonNull Path fakeDraftImageFilePath) {
        String[] fakeDraftImageFileData;
        try {
            final String fileData = new String(Files.readAllBytes(fakeDraftImageFilePath),
                    StandardCharsets.UTF_8);
            fakeDraftImageFileData = fileData.split("\\|\\|");
        } catch (Exception e) {
            PLog.e(TAG, "recoveryDraftImageFile is failed : can't read %s, %s",
                    fakeDraftImageFilePath, e);
            FileUtils.deleteFiles(fakeDraftImageFilePath);
            return;
        }

        if (fakeDraftImageFileData.length < 4) {
            PLog.e(TAG, "recoveryDraftImageFile is failed : %s has invalid data with Elements %s",
                    fakeDraftImageFilePath, Arrays.toString(fakeDraftImageFileData));
            FileUtils.deleteFiles(fakeDraftImageFilePath);
            return;
        }

        final Uri replacedUri = Uri.parse(fakeDraftImageFileData[0]);
        final Path realDraftImageFilePath = Paths.get(fakeDraftImageFileData[2]);
        final Path resultImageFilePath = Paths.get(fakeDraftImageFileData[3]);
        // Older or truncated sidecars may stop after the result path. The missing URIs become
        // null, and the DB steps that need them are skipped or receive null.
        final Uri core2Uri = (fakeDraftImageFileData.length > 4) ?
                Uri.parse(fakeDraftImageFileData[4]) : null;
        final Uri secMPUri = (fakeDraftImageFileData.length > 5) ?
                Uri.parse(fakeDraftImageFileData[5]) : null;

        recoveryDraftImageFile(new DraftImageFileInfo(
                replacedUri,
                core2Uri,
                secMPUri,
                realDraftImageFilePath,
                fakeDraftImageFilePath,
                resultImageFilePath));
    }

    /**
     * Decides from the secure media row whether the draft still needs recovering. If so, it writes
     * the draft's bytes out as the final image under a unique name and updates both databases. On
     * success the draft and sidecar are deleted. On failure the rows are deleted, and so are the
     * files once the row deletion succeeds.
     */
    private void recoveryDraftImageFile(@NonNull DraftImageFileInfo draftImageFileInfo) {
        PLog.i(TAG, "recoveryDraftImageFile E");

        final Path dataPath = PostProcessDBHelper.getDataPathFromDB(mContext,
                draftImageFileInfo.secMPUri);

        // A missing row, or a data path outside the secure directory, is taken to mean the final
        // image already replaced the draft. Only the leftover draft files are removed.
        if ((dataPath == null) || (!dataPath.startsWith(SECURE_DIRECTORY_PATH))) {
            PLog.i(TAG, "recoveryDraftImageFile : skip complete result file %s",
                    (dataPath == null) ? " - dataPath is null" : draftImageFileInfo.replacedUri);
            FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                    draftImageFileInfo.fakeDraftImageFilePath);
            return;
        }

        final Path newResultImageFilePath;
        try {
            // The final name is made unique first, then given the draft's extension, so a HEIC
            // draft is recovered with a heic file extension.
            final String regenerateResultFileName = FileUtils.regenerateFileNameIfExists(
                    draftImageFileInfo.resultImageFilePath.toString());
            final Path resultImageFilePath = new File(regenerateResultFileName).toPath();
            final String draftImageFileExtension = FileUtils.extractFileExtension(
                    draftImageFileInfo.realDraftImageFilePath.toString());
            newResultImageFilePath = FileUtils.convertFileExtension(resultImageFilePath,
                    draftImageFileExtension);
        } catch (Exception e) {
            PLog.e(TAG, "recoveryDraftImageFile is failed : can't create result file because " + e);
            // Without a usable result name the core2 row is dropped, but the draft files are left
            // on disk.
            if (draftImageFileInfo.core2Uri != null) {
                PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.core2Uri);
            }
            return;
        }

        final ContentValues newResultFileValues = new ContentValues();

        mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();

        final SDCardStorageAwareFile newResultImageSDFile =
                new SDCardStorageAwareFile(newResultImageFilePath.toFile());

        PostProcessDBHelper.setContentFileValues(
                newResultFileValues,
                newResultImageSDFile,
                newResultImageSDFile,
                false);

        final ContentValues secMpContentValues = new ContentValues(newResultFileValues);
        // The row goes to the external images collection, with the URI rewritten for the SD-card
        // volume or the primary volume. The secure media URI is passed so insertMediaDB can relate
        // the two rows.
        final Uri resultUriInMediaDB = PostProcessDBHelper.insertMediaDB(
                mContext,
                secMpContentValues,
                replacedUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        newResultImageSDFile.isSDCardStorageFile),
                draftImageFileInfo.secMPUri);

        try {
            // Without a media row the draft file is simply moved to its final path. With a row,
            // its bytes are copied into the row's content, and the draft is deleted further down.
            if (resultUriInMediaDB == null) {
                Files.move(draftImageFileInfo.realDraftImageFilePath,
                        newResultImageFilePath,
                        StandardCopyOption.REPLACE_EXISTING);
            } else {
                FileUtils.saveFromFileToUri(mContext,
                        draftImageFileInfo.realDraftImageFilePath,
                        resultUriInMediaDB);
                PLog.i(TAG, "recoveryDraftImageFile : recovery is done for %s",
                        draftImageFileInfo.replacedUri);
            }
        } catch (Exception e) {
            PLog.e(TAG, "recoveryDraftImageFile is failed : " + e);
            // The files are deleted only after the secure media row was removed, so a row never
            // points at a deleted file.
            if (PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.secMPUri)) {
                FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                        draftImageFileInfo.fakeDraftImageFilePath,
                        newResultImageFilePath);
            }
            PostProcessDBHelper.deleteToDB(mContext, draftImageFileInfo.core2Uri);
            return;
        }

        FileUtils.deleteFiles(draftImageFileInfo.realDraftImageFilePath,
                draftImageFileInfo.fakeDraftImageFilePath);

        PostProcessDBHelper.updateCore2DB(mContext, draftImageFileInfo, newResultFileValues, resultUriInMediaDB);
        PostProcessDBHelper.updateMpDB(mContext, resultUriInMediaDB, draftImageFileInfo.secMPUri, secMpContentValues);
        PLog.i(TAG, "recoveryDraftImageFile X");
    }

    /**
     * Points a MediaStore URI at the volume that will hold the file. SD-card files have the first
     * external segment replaced by the card's filesystem UUID, or get null when the card info is
     * not loaded. Other files have the first "external" replaced by "external_primary". A null
     * input returns null.
     */
    @Nullable
    private Uri replacedUri(@Nullable Uri uri, boolean isExtended) {
        if (uri == null) {
            return null;
        }

        if (isExtended) {
            final boolean isSdCardStorageVolumeInfoLoaded =
                    SDCardStorageVolumeManager.isSdCardStorageVolumeInfoLoaded();

            if (isSdCardStorageVolumeInfoLoaded) {
                return Uri.parse(uri.toString().replaceFirst("external|external_primary",
                        SDCardStorageVolumeManager.getSdCardStorageVolumeFsUuid()));
            } else {
                PLog.e(TAG, "replacedUri is failed for %s : sd card storage volume info isn't loaded",
                        uri);
                return null;
            }
        } else {
            return Uri.parse(uri.toString().replaceFirst("external",
                    "external_primary"));
        }
    }

    public void prepareMotionPhotoPPP(int sequenceId, long motionPhotoTimeStamp,
            int motionPhotoPhysicalOrientation) {
        MotionPhotoManager.getInstance().prepareMotionPhotoPPP(sequenceId, motionPhotoTimeStamp,
                motionPhotoPhysicalOrientation);
    }

    /**
     * Read by the worker and by the draft executor without a lock, so a change takes effect for
     * callbacks made after it is seen.
     */
    public void setProcessorCallback(@Nullable ProcessCallback callback) {
        mProcessorCallback = callback;
    }

    public void setProcessorStatusCallback(@Nullable ProcessorStatusCallback callback) {
        mProcessorStatusCallback = callback;
    }

    private void sendProcessProgressCallback(@NonNull ProcessResult<ImageBuffer> processResult,
                                             int progressPercentage) {
        if (mProcessorCallback != null) {
            mProcessorCallback.onProcessProgress(processResult, progressPercentage);
        } else {
            PLog.w(TAG, "can't invoke onProcessProgress, callback is null");
        }
    }

    private void sendProcessErrorCallback(int sequenceId) {
        if (mProcessorCallback != null) {
            mProcessorCallback.onProcessError(sequenceId);
        } else {
            PLog.w(TAG, "can't invoke onProcessError, callback is null");
        }
    }

    /**
     * One bit per expected request of a sequence, kept until every bit is set, then dropped.
     * Duplicate requests set the same bit again and are not counted twice.
     */
    private static class ProcessRequestCollectionTracker {

        private static class CollectionTrackInfo {
            private final int mCollectionCount;
            private final BitSet mCollectionChecker;

            private CollectionTrackInfo(int collectionCount) {
                mCollectionCount = collectionCount;
                mCollectionChecker = new BitSet(collectionCount);
            }

            private void collect(int index) {
                mCollectionChecker.set(index);
            }

            private boolean isCollected() {
                return mCollectionChecker.cardinality() >= mCollectionCount;
            }

            /**
             * BitSet.get(0, n - 1) copies bits 0 through n - 2, which are the resource slots. With
             * a total process count of 3, n is 4, and this is true once bits 0, 1 and 2 are set,
             * whatever the draft bit holds.
             */
            private boolean isCollectedExceptLast() {
                return mCollectionChecker.get(0, mCollectionCount - 1).cardinality() >= (mCollectionCount - 1);
            }
        }

        /**
         * Map to track collect status of process request by sequence ID
         * Map's key is sequence ID. Map's value is object to track process request collected or not collected
         */
        private final SparseArray<CollectionTrackInfo> mCollectStatus = new SparseArray<>();

        /**
         * Track the collection status of process request with process request's sequence ID
         *
         * @param processRequest specific request for process Core2
         * @return boolean value indicating that all requests are collected
         */
        private synchronized boolean trackAndCheckIfCollected(@NonNull ProcessRequest<?> processRequest) {
            CollectionTrackInfo collectionTrackInfo = mCollectStatus.get(processRequest.getSequenceId());
            if (collectionTrackInfo == null) {
                // One slot more than the process count, for the draft image. A total of 3 gives
                // slots 0 to 2 for resources 1 to 3, and slot 3 for the draft.
                collectionTrackInfo = new CollectionTrackInfo(processRequest.getTotalProcessCount() + 1);
                mCollectStatus.put(processRequest.getSequenceId(), collectionTrackInfo);
            }

            // The draft image takes the last slot, resource images take the slots before it.
            switch (processRequest.getUsage()) {
                case DRAFT_IMAGE:
                    collectionTrackInfo.collect(processRequest.getTotalProcessCount());
                    break;
                case RESOURCE_IMAGE:
                    collectionTrackInfo.collect(processRequest.getCurrentProcessCount() - 1);
                    break;
                case ERROR:
                    // An error that arrives after every resource image counts as the missing draft
                    // slot, and its error usage is discarded. An earlier error sets no bit, so the
                    // set can never complete from it.
                    if (collectionTrackInfo.isCollectedExceptLast()) {
                        collectionTrackInfo.collect(processRequest.getTotalProcessCount());
                        processRequest.discardErrorUsage();
                    }
                    break;
            }
            final boolean isCollected = collectionTrackInfo.isCollected();
            if (isCollected) {
                // remove entry for the sequence id after requests are collected
                // because no more request can be processed for the sequence id
                mCollectStatus.remove(processRequest.getSequenceId());
            }
            return isCollected;
        }
    }

    /**
     * Two events must meet for each sequence: the collection outcome (completed or stopped) and
     * the draft event (saved or skipped). Whichever comes first is parked in mSequenceConditions.
     * The second removes the entry and fires the parked or current collection callback. For
     * example, if the draft is saved first, a later completed event returns true and
     * onRequestCollectionCompleted fires right away.
     */
    private static class ProcessCallbackSequencer {

        private static class SequenceCondition {
            private final boolean isDraftImageSaved;
            private final boolean isRequestCollectionCompleted;
            private final boolean isRequestCollectionStopped;

            private SequenceCondition(final boolean isDraftImageSaved, final boolean isRequestCollectionCompleted, final boolean isRequestCollectionStopped) {
                this.isDraftImageSaved = isDraftImageSaved;
                this.isRequestCollectionCompleted = isRequestCollectionCompleted;
                this.isRequestCollectionStopped = isRequestCollectionStopped;
            }
        }

        private final SparseArray<SequenceCondition> mSequenceConditions = new SparseArray<>();

        /**
         * @param sequenceId request for sequence id for process Core2
         * @return isDraftImageSaved
         */
        private synchronized boolean requestCollectionCompleted(int sequenceId) {
            SequenceCondition sequenceCondition = mSequenceConditions.get(sequenceId);
            final boolean isDraftImageSaved;
            if (sequenceCondition != null) {
                isDraftImageSaved = sequenceCondition.isDraftImageSaved;
                mSequenceConditions.remove(sequenceId);
            } else {
                isDraftImageSaved = false;
                mSequenceConditions.put(sequenceId, new SequenceCondition(false, true, false));
            }
            return isDraftImageSaved;
        }

        /**
         * @param sequenceId request for sequence id for process Core2
         * @return isDraftImageSaved
         */
        private synchronized boolean requestCollectionStopped(int sequenceId) {
            SequenceCondition sequenceCondition = mSequenceConditions.get(sequenceId);
            final boolean isDraftImageSaved;
            if (sequenceCondition != null) {
                isDraftImageSaved = sequenceCondition.isDraftImageSaved;

                mSequenceConditions.remove(sequenceId);
            } else {
                isDraftImageSaved = false;
                mSequenceConditions.put(sequenceId, new SequenceCondition(false, false, true));
            }
            return isDraftImageSaved;
        }

        @Nullable
        private synchronized SequenceCondition draftImageSaved(int sequenceId) {
            SequenceCondition sequenceCondition = mSequenceConditions.get(sequenceId);
            if (sequenceCondition != null) {
                mSequenceConditions.remove(sequenceId);
            } else {
                mSequenceConditions.put(sequenceId, new SequenceCondition(true, false, false));
            }
            return sequenceCondition;
        }

        private void forwardCallbackByRequestCollectionCompleted(final int sequenceId, @Nullable ProcessCallback processCallback) {
            if (requestCollectionCompleted(sequenceId)) {
                if (processCallback != null) {
                    processCallback.onRequestCollectionCompleted(sequenceId);
                } else {
                    PLog.w(TAG, "can't invoke onRequestCollectionCompleted, callback is null");
                }
            }
        }

        private void forwardCallbackByRequestCollectionStopped(final int sequenceId, @Nullable ProcessCallback processCallback) {
            if (requestCollectionStopped(sequenceId)) {
                if (processCallback != null) {
                    processCallback.onRequestCollectionStopped(sequenceId);
                } else {
                    PLog.w(TAG, "can't invoke onRequestCollectionStopped, callback is null");
                }
            }
        }

        /**
         * onDraftPictureSaved is always attempted before the sequencer check, so the client sees
         * the draft before the collection callback for that sequence.
         */
        private void forwardCallbackByDraftImageSaved(final int sequenceId, @Nullable Uri uri, @NonNull File file, @Nullable ProcessCallback processCallback) {
            if (processCallback != null) {
                processCallback.onDraftPictureSaved(sequenceId, uri, file);
            } else {
                PLog.w(TAG, "can't invoke onDraftPictureSaved, callback is null");
            }
            forwardCallbackByDraftImage(sequenceId, processCallback);
        }

        private void forwardCallbackByDraftImageSkipped(final int sequenceId, @Nullable ProcessCallback processCallback) {
            forwardCallbackByDraftImage(sequenceId, processCallback);
        }

        /**
         * A null entry is the normal first-arrival case; the warning only records that the
         * collection callback is deferred. An entry with neither collection flag fires nothing.
         */
        private void forwardCallbackByDraftImage(final int sequenceId, @Nullable ProcessCallback processCallback) {
            SequenceCondition sequenceCondition = draftImageSaved(sequenceId);
            if (sequenceCondition != null) {
                if (processCallback != null) {
                    if (sequenceCondition.isRequestCollectionCompleted) {
                        processCallback.onRequestCollectionCompleted(sequenceId);
                    } else if (sequenceCondition.isRequestCollectionStopped){
                        processCallback.onRequestCollectionStopped(sequenceId);
                    }
                } else {
                    PLog.w(TAG, "can't invoke callback apis, callback is null");
                }
            } else {
                PLog.w(TAG, "SequenceCondition is null");
            }
        }
    }

    /**
     * Outcome of a sequence's processing loop, which endSequence uses to choose the cleanup.
     * INCOMPLETE_MERGE means an error request still produced a final image.
     */
    private enum ErrorInSequence {
        NONE,
        ERROR,
        INCOMPLETE_MERGE
    }

    /**
     * What to do with a sequence's draft once processing has decided: recover it as the final
     * image, or delete it. It is parked in mLateDraftImageHandleRequestMap when the draft is not
     * yet stored.
     */
    private enum DraftImageHandleRequest {
        RECOVERY,
        REMOVE
    }

    /**
     * The single worker that owns node chain creation and processing. mThreadState, with its lock
     * and condition, tracks the thread lifecycle for cancelExitRequest. mSequenceState, with the
     * fair mSequenceLock and two conditions, gates the start of each sequence against pause()
     * callers.
     */
    class PostProcessThread extends Thread {

        private final ReentrantLock mThreadStateLock = new ReentrantLock();

        private final Condition mThreadStateCond = mThreadStateLock.newCondition();

        /**
         * A fair lock, so pause() callers and the worker take the sequence state in the order they
         * asked.
         */
        private final ReentrantLock mSequenceLock = new ReentrantLock(true);

        private final Condition mSequencePauseCond = mSequenceLock.newCondition();

        private final Condition mSequenceProcessingCond = mSequenceLock.newCondition();

        /**
         * Deletes draft files 10000 ms after the final image was written through a descriptor. It
         * is cancelled and purged in endThread.
         */
        private final Timer mDraftImageFileDeleteTimer = new Timer();

        private final ScheduledExecutorService mSequenceStateNotifyThreadPool =
                Executors.newScheduledThreadPool(1);

        private volatile PostProcessThreadState mThreadState = PostProcessThreadState.INIT;

        private volatile PostProcessSequenceState mSequenceState = PostProcessSequenceState.IDLE;

        /**
         * The state the last waiter wants. signalSequenceWaitCondition can overwrite it while a
         * waiter is blocked, and the waiter then adopts whatever value it finds when it wakes.
         */
        private volatile PostProcessSequenceState mNextSequenceState = PostProcessSequenceState.IDLE;

        PostProcessThread() {
            super();

            setName("PostProcessThread");
        }

        /**
         * Startup housekeeping runs on the worker before the loop: old log and temp files are
         * removed, leftover drafts are recovered and expired DB data is cleared. Each loop
         * iteration handles exactly one sequence, from its first request to endSequence.
         */
        @Override
        public void run() {
            PLog.w(TAG, "PostProcessThread - run thread");

            PLog.removeExceededPLogFiles();
            PostProcessRequest.removeProcessTempFiles(mContext.getFilesDir());

            recoveryDraftImageFiles();
            PostProcessDBHelper.clearExpiredData(mContext);

            while (true) {
                // The thread is IDLE only while waiting for a new sequence. Entering IDLE also
                // wakes a cancelExitRequest that is waiting on CANCELED_EXIT.
                changeThreadState(PostProcessThreadState.IDLE);
                final MutableReference<PostProcessThreadExitState> exitState =
                        new MutableReference<>(PostProcessThreadExitState.NONE);

                final PostProcessRequest firstRequest = waitAndGetRequest(exitState);

                // A null return only happens when the stack is empty and an exit state is set. A
                // cancelled request restarts the wait; a real exit request tears everything down
                // and ends the thread.
                if (firstRequest == null) {
                    if (PostProcessThreadExitState.CANCELED_REQUEST == exitState.get()) {
                        continue;
                    }
                    endThread();
                    break;
                }
                // A sequence that starts with an error has nothing to process. Its draft is
                // recovered, its stacked requests are marked complete, and no chain is built.
                if (firstRequest.isErrorRequest()) {
                    PLog.e(TAG,
                            "PostProcessThread - detect error request(sequence id %d, dsMode %s, reason %s), when start Sequence",
                            firstRequest.getSequenceId(),
                            DynamicShotMode.getDsModeName(
                                    firstRequest.getMode()),
                            firstRequest.getErrorReason());
                    errorSequence(firstRequest.getSequenceId(), firstRequest.getMode());
                    continue;
                }

                // The status callback fires before any pause wait, so the client sees the
                // processor as active even while a sequence is held back by pause().
                notifyProcessorActive();
                changeThreadState(PostProcessThreadState.RUNNING);
                // Blocks while paused; resume() or resumeAfter() releases it.
                waitForNextSequenceState(PostProcessSequenceState.PROCESSING);

                PLog.i(TAG, "PostProcessThread - start sequence(id %d, mode %s)",
                        firstRequest.getSequenceId(),
                        DynamicShotMode.getDsModeName(
                                firstRequest.getMode()));

                // The service is asked to go foreground for each sequence. endSequence and
                // endThread stop it once the stack is empty or the thread exits.
                startForegroundService();

                // The first request's key, format, image info and capability build and configure
                // the chain used for the whole sequence. Later requests reuse it through their own
                // node chain key.
                mNodeController.createNodeChain(firstRequest.getNodeChainKey(),
                        firstRequest.getResultFormat(),
                        firstRequest.getImageInfo(),
                        firstRequest.getCamCapability());

                mNodeController.configureNodeChain(firstRequest.getNodeChainKey(),
                        firstRequest.getResultFormat(),
                        firstRequest.getImageInfo(),
                        firstRequest.getCamCapability(),
                        firstRequest.getExtraBundle());

                //Process Sequence
                PostProcessRequest request = firstRequest;
                ErrorInSequence errorInSequence = ErrorInSequence.NONE;
                while (true) {
                    final ProcessResult<ImageBuffer> processResult;
                    try {
                        CLog.i(CLog.PERFORMANCE_TAG, "Capture" +
                                        " - PostProcessor Process(sequenceId %d, processCount %d/%d, mode %s) : Start[%d]",
                                request.getSequenceId(),
                                request.getCurrentProcessCount(),
                                request.getTotalProcessCount(),
                                DynamicShotMode.getDsModeName(
                                        request.getMode()),
                                System.currentTimeMillis());

                        // Waits for any request build still running in process(). An interrupt or
                        // a timeout is only logged, and processing continues anyway.
                        try {
                            if (!mCreatePostProcessRequestLatch.await(
                                    CREATE_PPP_REQUEST_LATCH_WAIT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                                CLog.w(CLog.PERFORMANCE_TAG, "PostProcessThread" +
                                        " - can't wait for creating Post Process Request is done for %d ms", CREATE_PPP_REQUEST_LATCH_WAIT_TIMEOUT_MILLIS);
                            }
                        } catch (InterruptedException e) {
                            CLog.w(CLog.PERFORMANCE_TAG, "Interrupted while waiting Create PostProcessRequest latch.");
                        }

                        processResult =
                                PostProcessor.super.process(request.getNodeChainKey(),
                                        request, ImageBuffer.class);

                        CLog.i(CLog.PERFORMANCE_TAG, "Capture" +
                                        " - PostProcessor Process : End[%d]",
                                System.currentTimeMillis());

                        // Error requests are exempt from the check, since they may legitimately
                        // end the sequence with or without data.
                        if (!request.isErrorRequest()) {
                            verifyProcessResult(processResult);
                        }
                    } catch (IllegalArgumentException | InvalidOperationException e) {
                        PLog.e(TAG,
                                "PostProcessThread - error occurred during sequenceId %d, processCount %d/%d, dsMode %s : %s",
                                request.getSequenceId(),
                                request.getCurrentProcessCount(),
                                request.getTotalProcessCount(),
                                DynamicShotMode.getDsModeName(
                                        request.getMode()), e);
                        errorInSequence = ErrorInSequence.ERROR;
                        // On the last frame of a super night mode, the client still gets
                        // onProcessCompleted with null data and the intended result file, so it is
                        // not left waiting.
                        if (request.getCurrentProcessCount() == request.getTotalProcessCount() &&
                                PublicMetadata.isSuperNightDsMode(request.getMode())) {
                            ProcessCallback callback = mProcessorCallback;
                            if (callback != null) {
                                PLog.w(TAG, "PostProcessThread" +
                                        " - onProcessCompleted : exception during super night processing (sequence id %d)",
                                        request.getSequenceId());
                                callback.onProcessCompleted(new ProcessResult<>(
                                                request.getNodeChainKey(),
                                                null,
                                                request.mBundle,
                                                request.mSequenceId,
                                                request.getCurrentProcessCount(),
                                                request.getTotalProcessCount()),
                                        request.getResultFile());
                            }
                        }
                        if (request.isErrorRequest()) {
                            PLog.e(TAG,
                                    "PostProcessThread - exception during processing error request(sequence id %d)",
                                    request.getSequenceId());
                            break;
                        }
                        // After a failure the remaining requests of the sequence are still taken
                        // off the stack and released. For example, a failure at 2 of 5 consumes up
                        // to 3 more, stopping early at an error request. These waits never return
                        // null.
                        final int leftRequestCount = request.getTotalProcessCount() - request.getCurrentProcessCount();
                        for (int leftRequestIndex = 0; leftRequestIndex < leftRequestCount; ++leftRequestIndex) {
                            PLog.e(TAG, "PostProcessThread - leftRequestCount = %d/%d", leftRequestIndex, leftRequestCount);
                            final PostProcessRequest leftRequest = waitAndGetRequest(null);
                            endRequest(leftRequest);
                            if (leftRequest.isErrorRequest()) {
                                PLog.e(TAG, "PostProcessThread - detect error request(sequence id %d, dsMode %s, reason %s) during internal error",
                                        request.getSequenceId(),
                                        DynamicShotMode.getDsModeName(request.getMode()),
                                        request.getErrorReason());
                                break;
                            }
                        }

                        break;
                    } finally {
                        // Each request's data and watermark bitmap are released whether processing
                        // succeeded, failed or broke out of the loop.
                        endRequest(request);
                    }

                    if(mEnablePPPDump){
                        printPostProcessState();
                    }
                    // Progress for this sequence is current over total, so request 2 of 4 reports
                    // 50.
                    sendProcessProgressCallback(processResult, CalculationUtils.percentage(
                            request.getCurrentProcessCount(), request.getTotalProcessCount()));

                    countProcessedRequestAndNotifyProgress();

                    // Data appears only on the final request, or on an error request in a mode
                    // that merges incomplete sets. In the merge case, progress is forced to 100
                    // percent before the image is saved.
                    if (processResult.getData() != null) {
                        if (request.isErrorRequest()) {
                            sendProcessProgressCallback(processResult, CalculationUtils.percentage(
                                    request.getTotalProcessCount(), request.getTotalProcessCount()));
                            setProgressAndNotify(mTotalRequestCount, mTotalRequestCount);
                            errorInSequence = ErrorInSequence.INCOMPLETE_MERGE;
                        }
                        final int processedOption = Optional.ofNullable(request.getExtraBundle().get(ExtraBundle.INFO_PROCESSED_OPTION)).orElse(0);
                        completeSequence(request.getResultFile(),
                                request.getCamCapability(), processResult, processedOption);
                        break;
                    }

                    // Blocks until the next request arrives. The exit check is skipped, since a
                    // sequence in progress must be finished.
                    request = waitAndGetRequest(null);

                    if (request.isErrorRequest()) {
                        PLog.e(TAG,
                                "PostProcessThread - detect error request(sequence id %d, dsMode %s, reason %s) in sequence",
                                request.getSequenceId(),
                                DynamicShotMode.getDsModeName(
                                        request.getMode()),
                                request.getErrorReason());
                        // In a mode that supports incomplete merge, the error request is not a
                        // stop. The loop runs it through the chain like any other request.
                        if (!NodeController.isSupportIncompleteMerge(request.getMode())) {
                            errorInSequence = ErrorInSequence.ERROR;
                            break;
                        }
                    }
                }
                // Uses the last request taken. After a failure this is the request that failed,
                // not any drained one.
                endSequence(request.getSequenceId(),
                        request.getMode(), errorInSequence);
            }
            PLog.w(TAG, "PostProcessThread - exit thread");
        }

        @Override
        protected void finalize() {
            PLog.i(TAG, "PostProcessThread - finalize");
            endThread();
        }

        /**
         * Debug dump. For each stacked sequence it logs the first request's mode data with
         * remaining, total, memory-backed and file-backed frame counts, followed by grand totals.
         */
        private void printPostProcessState() {
            ProcessSequenceStack<PostProcessRequest> processSequenceStack = mRequestStack;

            CLog.i(TAG, "============================================================" +
                    " [PPP STATE] " +
                    "============================================================");
            int remainedFramesCntAll = 0;
            int totalFramesCntAll = 0;

            for (int i = 0; i < processSequenceStack.lengthOfSequences(); i++) {
                int stackSize = processSequenceStack.get(i).size();

                if (stackSize > 0) {
                    PostProcessRequest baseRequest = processSequenceStack.get(i).get(0);
                    int sequenceId = baseRequest.getSequenceId();
                    int dsMode = baseRequest.getMode();
                    int extraInfo = baseRequest.getExtraInfo();
                    // A missing size prints as 0 X 0, and a missing shooting mode prints as 0.
                    Size size = Optional.ofNullable(baseRequest.getImageInfo().getSize())
                            .orElse(new Size(0, 0));
                    int shootingMode = Optional.ofNullable(SemCaptureResult.get(baseRequest.getImageInfo()
                            .getCaptureResult(), SemCaptureResult.CONTROL_SHOOTING_MODE))
                            .orElse(0);
                    int totalFramesCnt = baseRequest.mTotalProcessCount;
                    int remainedFramesCntBySequenceId = stackSize;

                    int remainedMemoryFramesCnt = 0;
                    int remainedFileFramesCnt = 0;
                    for (int j = 0; j < stackSize; j++) {
                        if (processSequenceStack.get(i).get(j)
                                .getSavingType() == PostProcessRequest.SavingType.MEMORY) {
                            remainedMemoryFramesCnt++;
                        } else if (processSequenceStack.get(i).get(j)
                                .getSavingType() == PostProcessRequest.SavingType.FILE) {
                            remainedFileFramesCnt++;
                        }
                    }

                    totalFramesCntAll += totalFramesCnt;
                    remainedFramesCntAll += remainedFramesCntBySequenceId;

                    CLog.i(TAG, "[PPP STATE] process(sequence id %d) - " +
                                    "shootingMode: %d, dsMode: %s, extra info: 0x%X, size: %d X %d, " +
                                    "remained frames count: %d, total frames count: %d, memory frames: %d, " +
                                    "file frames: %d",
                            sequenceId, shootingMode,
                            DynamicShotMode.getDsModeName(dsMode), extraInfo, size.getWidth(),
                            size.getHeight(), remainedFramesCntBySequenceId, totalFramesCnt,
                            remainedMemoryFramesCnt, remainedFileFramesCnt);
                }
            }

            CLog.i(TAG, "[PPP STATE] Stacked sequences: %d, remained frames count: %d, total frames count: %d",
                    processSequenceStack.lengthOfSequences(), remainedFramesCntAll,
                    totalFramesCntAll);

            CLog.i(TAG, "============================================================" +
                    " [PPP STATE] " +
                    "============================================================");
        }

        /**
         * Saves a sequence's final image. Under the draft lock it fixes a unique result path and
         * settles the draft's fate, so the draft executor cannot store or recover it concurrently.
         * Then it writes the image either into the draft's rows or into fresh ones, broadcasts the
         * new picture and reports completion.
         */
        private void completeSequence(File file, final CamCapability camCapability, ProcessResult<ImageBuffer> processResult, int processedOption) {
            final int sequenceId = processResult.getSequenceId();
            PLog.i(TAG, "PostProcessThread - completeSequence(sequenceId %d)", sequenceId);

            final Path resultFilePath;
            final DraftImageFileInfo draftImageFileInfo;

            synchronized (mSequenceIdDraftImageFileInfoMap) {
                PLog.i(TAG, "PostProcessThread - completeSequence : synchronized(mSequenceIdDraftImageFileInfoMap) E");
                draftImageFileInfo = mSequenceIdDraftImageFileInfoMap.get(sequenceId);

                try {
                    if(file == null) {
                        throw new InvalidOperationException("resultFile is null");
                    }
                    String newFilePath = FileUtils.regenerateFileNameIfExists(file.getAbsolutePath());
                    resultFilePath = new File(newFilePath).toPath();
                } catch (Exception e) {
                    PLog.e(TAG, "PostProcessThread - completeSequence is failed" +
                                    " : can't create resultFile(%s) because %s",
                            (file == null) ? "null" : file.toPath(), e);
                    // Without a result path the draft is recovered, or marked for recovery if it
                    // is still being saved, so the user keeps at least the draft image.
                    prepareRecoverySequence(sequenceId, DraftImageHandleRequest.RECOVERY);
                    sendProcessErrorCallback(sequenceId);
                    return;
                }

                // The final image will replace the draft, so the stored draft entry is dropped. If
                // the draft is not stored yet, a late REMOVE makes SavingDraftImageTask delete it
                // when it finishes.
                prepareRecoverySequence(sequenceId, DraftImageHandleRequest.REMOVE);

                PLog.i(TAG, "PostProcessThread - completeSequence : synchronized(mSequenceIdDraftImageFileInfoMap) X");
            }

            Uri resultUri = null;

            mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();

            final SDCardStorageAwareFile resultSDFile =
                    new SDCardStorageAwareFile(resultFilePath.toFile());

            final Uri resultUriInSecureMP = replacedUri(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    resultSDFile.isSDCardStorageFile);

            final ContentValues resultImageValues =
                    PostProcessDBHelper.createContentValues(
                            resultSDFile,
                            processResult.getData().getImageInfo(),
                            resultSDFile,
                            false,
                            processResult.getExtraBundle().get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE),
                            processResult.getData().capacity());

            // With a draft, the final image reuses the draft's secure media row and updates the
            // core2 row. A null URI means saving failed, and recovery and the error callback have
            // already been handled.
            if (draftImageFileInfo != null) {
                resultUri = saveImage(processResult, resultUriInSecureMP, draftImageFileInfo.secMPUri, draftImageFileInfo, resultImageValues, resultSDFile.path, camCapability, processedOption, true);
                if (resultUri == null) { return; }
            } else {
                PLog.i(TAG, "PostProcessThread - completeSequence : draftImageFileInfo is null");

                // Without a draft, a secure media row is created for the final image itself, and
                // the core2 table is not touched.
                final Uri p2Uri = PostProcessDBHelper.insertToDB(
                        mContext, SEC_MEDIA_PROVIDER_URI, resultImageValues);

                resultUri = saveImage(processResult, resultUriInSecureMP, p2Uri, null, resultImageValues, resultSDFile.path, camCapability, processedOption, false);
                if (resultUri == null) { return; }

                PLog.i(TAG, "PostProcessThread - completeSequence : sequence is done %s", resultFilePath);

                // No draft event will come from the draft task here, so the final image is
                // reported as the saved picture and counts as the draft event for the sequencer.
                mProcessCallbackSequencer.forwardCallbackByDraftImageSaved(sequenceId, resultUri, resultFilePath.toFile(), mProcessorCallback);
            }

            mContext.sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, resultUri));

            ProcessCallback callback = mProcessorCallback;
            if (callback != null) {
                callback.onProcessCompleted(processResult, resultFilePath.toFile());
            } else {
                PLog.w(TAG, "PostProcessThread - completeSequence : can't invoke onProcessCompleted, callback is null");
            }
        }

        /**
         * Writes the final bytes through the provider descriptor when there is one. On success the
         * draft files are deleted after 10000 ms. If the descriptor write fails, the secure media
         * row is deleted and then the drafts. With no descriptor, the row and drafts are removed
         * first and the bytes go straight to resultFilePath.
         */
        boolean saveFileFromUri(ParcelFileDescriptor pfd, Uri p2Uri, @Nullable final DraftImageFileInfo draftImageFileInfo, Path resultFilePath, ImageBuffer result, final int sequenceId) {
            boolean reValue;

            if(pfd != null) {
                if(saveFromImageResult(resultFilePath, result, sequenceId, pfd) == true) {
                    reValue = true;
                    if(draftImageFileInfo != null) {
                        mDraftImageFileDeleteTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                PLog.i(TAG, "saveFileFromUri - delete draftFiles(%s, %s)",
                                        draftImageFileInfo.fakeDraftImageFilePath, draftImageFileInfo.realDraftImageFilePath);
                                FileUtils.deleteFiles(draftImageFileInfo.fakeDraftImageFilePath,
                                        draftImageFileInfo.realDraftImageFilePath);
                            }
                        },10000);
                    }

                } else {
                    PLog.e(TAG, "saveFileFromUri - saveFromImageResult is failed");
                    reValue = false;
                    if(p2Uri != null && PostProcessDBHelper.deleteToDB(mContext, p2Uri)) {
                        if(draftImageFileInfo != null) {
                            FileUtils.deleteFiles(draftImageFileInfo.fakeDraftImageFilePath,
                                    draftImageFileInfo.realDraftImageFilePath);
                        }
                    }
                }
            } else {
                PLog.w(TAG, "saveFileFromUri - insertToDB is failed : try saveFromImageResult");

                if(p2Uri != null && PostProcessDBHelper.deleteToDB(mContext, p2Uri)) {
                    if(draftImageFileInfo != null) {
                        PLog.i(TAG, "saveFileFromUri - delete draftFiles(%s, %s)",
                                draftImageFileInfo.fakeDraftImageFilePath, draftImageFileInfo.realDraftImageFilePath);
                        FileUtils.deleteFiles(draftImageFileInfo.fakeDraftImageFilePath,
                                draftImageFileInfo.realDraftImageFilePath);
                    }
                }
                reValue = saveFromImageResult(resultFilePath, result, sequenceId, null);
            }
            return reValue;
        }

        /**
         * Rewinds first, since earlier steps may have moved the buffer position. Any failure
         * recovers the draft, deletes the partial result file and sends onProcessError before
         * returning false.
         */
        private boolean saveFromImageResult(final Path resultFilePath, final ImageBuffer result,
                                            int sequenceId, @Nullable ParcelFileDescriptor pfd) {
            PLog.i(TAG, "saveFromImageResult E");
            try {
                result.rewind();
                if (pfd == null) {
                    result.get(resultFilePath.toFile());
                } else {
                    result.get(pfd);
                }
            } catch (Exception e) {
                PLog.e(TAG, "saveFromImageResult is failed : " + e);
                prepareRecoverySequence(sequenceId, DraftImageHandleRequest.RECOVERY);
                FileUtils.deleteFiles(resultFilePath);
                sendProcessErrorCallback(sequenceId);
                return false;
            }
            PLog.i(TAG, "saveFromImageResult X");
            return true;
        }

        /**
         * Order: add SEF data, insert the media row, write through its descriptor, store the
         * motion photo, then update the media, secure media and optionally core2 rows. A failed
         * write returns null before any DB update. If the descriptor cannot be opened, the bytes
         * are written directly to the file path.
         */
        private Uri saveImage(ProcessResult<ImageBuffer> processResult, Uri resultUriInSecureMP, @Nullable Uri secMpUri, final DraftImageFileInfo draftImageFileInfo, ContentValues values, Path resultFilePath, CamCapability camCapability, final int processedOption, boolean updateDBNeed) {
            ImageBuffer result = addSefInImage(processResult, values, processResult.getData(), camCapability, processedOption);
            // addSefInImage may return a different buffer, so it is rewound before any write.
            result.rewind();

            Uri resultUriInMediaDB = PostProcessDBHelper.insertMediaDB(
                    mContext, values, resultUriInSecureMP, secMpUri);

            ParcelFileDescriptor pfd = null;
            try {
                pfd = mContext.getContentResolver().
                        openFileDescriptor(resultUriInMediaDB, "rw");

                if(saveFileFromUri(pfd, secMpUri, draftImageFileInfo, resultFilePath, result, processResult.getSequenceId())) {

                    // The motion photo is only stored after the main image has been written
                    // through the same descriptor.
                    storeMotionPhoto(processResult.getSequenceId(), pfd, values, resultFilePath);
                } else{

                    return null;
                }

            } catch (FileNotFoundException e) {
                PLog.e(TAG, "saveImage error - openFileDescriptor fail : " + e);
                if (!saveFileFromUri(null, secMpUri, draftImageFileInfo, resultFilePath, result, processResult.getSequenceId())) {
                    return null;
                }
            } finally{
                // The descriptor is closed on every path, including the early null return.
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        PLog.e(TAG, "saveImage error - FileDescriptor close fail : " + e);
                    }
                }
            }

            PostProcessDBHelper.updateMpDB(mContext, resultUriInMediaDB, secMpUri, values);

            // The secure media row gets a second update only when addContentValuesForUpdateSecMP
            // added fields for it.
            if(PostProcessDBHelper.addContentValuesForUpdateSecMP(values, processResult.getData().getImageInfo(), processResult.getExtraBundle())) {
                PostProcessDBHelper.updateToDB(mContext, secMpUri, values);
            }

            if(updateDBNeed) {
                PostProcessDBHelper.updateCore2DB(mContext, draftImageFileInfo, values, resultUriInMediaDB);
            }

            return resultUriInMediaDB;
        }

        /**
         * Only JPEG results, or results with format -1, receive SEF data; any other format is
         * returned unchanged. The entries added are the capture time when DATE_TAKEN is present,
         * the mobile country code, lens data with the running sensor's name, and a selfie marker
         * for the beauty shooting mode. SIZE is then set to the new capacity.
         */
        ImageBuffer addSefInImage(ProcessResult<ImageBuffer> processResult, ContentValues values, ImageBuffer result, CamCapability camCapability, final int processedOption) {
            int imageFormat = processResult.getData().getImageInfo().getFormat();
            if (imageFormat != -1
                    && imageFormat != ImageFormat.JPEG) {
                return result;
            }

            List<SefParam> sefParamList = new ArrayList<>();
            Optional.ofNullable(values.get(MediaStore.Images.Media.DATE_TAKEN)).ifPresent(utcTime -> {
                sefParamList.add(SEFInterface.insertUTCToSEF((long) utcTime));
            });

            sefParamList.add(SEFInterface.insertMobileCountryCodeDataToSEF(mContext));
            String SensorId = SemCaptureResult.get(processResult.getData().getImageInfo().getCaptureResult(),
                    SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
            // An empty sensor name is used when the result has no running physical ID or no
            // capability is available.
            String SensorName = (SensorId != null && camCapability != null)
                    ? camCapability.getSamsungSensorInfoSensorName(SensorId) : "";
            sefParamList.add(SEFInterface.insertUltraLensWideDataToSEF(processResult.getData()
                    .getImageInfo()
                    .getCaptureResult(), SensorName, processedOption));

            if (Objects.equals(SemCaptureResult.get(result.getImageInfo().getCaptureResult(),
                    SemCaptureResult.CONTROL_SHOOTING_MODE), PublicMetadata.CONTROL_SHOOTING_MODE_BEAUTY)) {
                sefParamList.add(new SefParam(
                        "Front_Cam_Selfie_Info", "Front_Cam_Selfie_Info".getBytes(
                        Charset.defaultCharset()), SEFInterface.FRONT_CAM_SELFIE_INFO));
            }

            result = SEFInterface.addData(result, sefParamList);

            values.put(MediaStore.Images.Media.SIZE, result.capacity());
            return result;
        }

        /**
         * Does nothing unless motion photo is enabled for the sequence. The open descriptor is
         * handed over in a Bundle under "pfd", and SIZE is then reset from the length of the file
         * at resultFilePath.
         */
        void storeMotionPhoto(int sequenceId, ParcelFileDescriptor pfd, ContentValues values, Path resultFilePath) {
            if (!MotionPhotoManager.getInstance().isMotionPhotoEnabled(sequenceId)) {
                return;
            }
            if (pfd != null) {
                CLog.i(TAG, "storeMotionPhoto - MotionPhotoManager : pfd size : " + pfd.getStatSize());
                Bundle bundle = new Bundle();
                bundle.putParcelable("pfd", pfd);
                MotionPhotoManager.getInstance().store(sequenceId, values, bundle);
                values.put(MediaStore.Images.Media.SIZE, resultFilePath.toFile().length());
            } else {
                PLog.w(TAG, "storeMotionPhoto - MotionPhotoManager : pfd is null");
            }
        }

        /**
         * Runs at most once, since later calls find the state already EXIT. Teardown order: motion
         * photo manager, notification and foreground service, pools, node controller, both
         * executors, the delete timer, and finally the service binding.
         */
        private void endThread() {
            PLog.i(TAG, "PostProcessThread - endThread");
            if (!changeThreadState(PostProcessThreadState.EXIT)) {
                return;
            }

            MotionPhotoManager.getInstance().onDestroy();
            cancelNotification();
            stopForegroundService();
            releaseBufferPool(false);
            mNodeController.release();
            shutDownThreadPool(mSequenceStateNotifyThreadPool, "SequenceStateNotifyThreadPool", 3000);
            shutDownThreadPool(mSavingDraftImageThreadPool, "SavingDraftImageThreadPool", 5000);
            mDraftImageFileDeleteTimer.cancel();
            mDraftImageFileDeleteTimer.purge();
            PLog.i(TAG, "unbindService");
            mContext.unbindService(mServiceConnection);
        }

        /**
         * Waits up to timeoutMillis for queued tasks to finish, then cancels the rest with
         * shutdownNow. An interrupt while waiting also forces shutdownNow.
         */
        private void shutDownThreadPool(ScheduledExecutorService threadPool,
                                        String threadPoolName, int timeoutMillis) {
            if (threadPool.isTerminated()) {
                return;
            }

            try {
                threadPool.shutdown();
                if (!threadPool.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    PLog.e(TAG, "PostProcessThread - shutDownThreadPool is failed" +
                                    " : %s can't be terminated in %d millis, try to shutdown forcefully",
                            threadPoolName, timeoutMillis);
                    threadPool.shutdownNow();
                }
            } catch (InterruptedException e) {
                PLog.e(TAG, "PostProcessThread - shutDownThreadPool is failed" +
                                " : getting interrupt during wait for shutdown %s, " +
                                "try to shutdown forcefully",
                        threadPoolName);
                threadPool.shutdownNow();
            }
        }

        /**
         * A repeated request is ignored. The unpause afterwards lets a paused worker leave its
         * pause wait and reach the empty-stack check where it exits.
         */
        void requestExit() {
            PLog.i(TAG, "PostProcessThread - requestExit");
            if (!changeThreadExitState(PostProcessThreadExitState.REQUESTED, true)) {
                return;
            }
            notifySequenceStateChanged(PostProcessSequenceState.PAUSED, 0);
        }

        /**
         * Cancelling depends on the thread state. When IDLE, a CANCELED_REQUEST is posted and the
         * caller waits until the worker re-enters IDLE. During INIT or RUNNING, clearing the exit
         * state is enough. At EXIT nothing can be cancelled. The lock is released while waiting
         * and reacquired before the state is read again.
         */
        boolean cancelExitRequest() {
            boolean isCanceled = true;

            mThreadStateLock.lock();
            try {
                PLog.i(TAG, "PostProcessThread - cancelExitRequest threadState %s", mThreadState);
                switch (mThreadState) {
                    case IDLE:
                        changeThreadExitState(PostProcessThreadExitState.CANCELED_REQUEST, true);
                        mThreadState = PostProcessThreadState.CANCELED_EXIT;
                        break;
                    case INIT:
                    case RUNNING:
                        changeThreadExitState(PostProcessThreadExitState.NONE, false);
                        break;
                    case EXIT:
                        isCanceled = false;
                        break;
                }
                while (mThreadState == PostProcessThreadState.CANCELED_EXIT) {
                    PLog.w(TAG, "PostProcessThread - cancelExitRequest await : threadState %s",
                            mThreadState);
                    mThreadStateCond.awaitUninterruptibly();
                }
                // The worker may have reached EXIT while this caller waited, so the state is
                // checked again after the wait.
                if (PostProcessThreadState.EXIT == mThreadState) {
                    isCanceled = false;
                }
            } finally {
                mThreadStateLock.unlock();
            }

            return isCanceled;
        }

        /**
         * Returns false, without signalling, when the state is unchanged. Taking mRequestStackLock
         * lets waitAndGetRequest see the new state and the signal atomically.
         */
        private boolean changeThreadExitState(@NonNull PostProcessThreadExitState nextState,
                                              boolean needToNotify) {
            mRequestStackLock.lock();
            try {
                if (mThreadExitState == nextState) {
                    return false;
                }

                PLog.i(TAG, "PostProcessThread - changeThreadExitState(nextState %s, notify %b)",
                        nextState, needToNotify);

                mThreadExitState = nextState;
                if (needToNotify) {
                    mRequestStackCondition.signal();
                }
            } finally {
                mRequestStackLock.unlock();
            }

            return true;
        }

        /**
         * Returns false for a repeated state. That makes endThread's teardown run only for the
         * first caller.
         */
        private boolean changeThreadState(@NonNull PostProcessThreadState nextState) {
            mThreadStateLock.lock();
            try {
                if (mThreadState == nextState) {
                    return false;
                }

                PLog.i(TAG, "PostProcessThread - changeThreadState(nextState %s)", nextState);

                mThreadState = nextState;
                mThreadStateCond.signalAll();
            } finally {
                mThreadStateLock.unlock();
            }

            return true;
        }

        private void notifyProcessorActive() {
            if (!mIsPostProcessorActivated) {
                mIsPostProcessorActivated = true;
                if (mProcessorStatusCallback != null) {
                    mProcessorStatusCallback.onProcessorActive();
                } else {
                    PLog.w(TAG, "can't invoke onProcessorActive, callback is null");
                }
            }
        }

        /**
         * Maps the completed state to the waiters it releases. PAUSED wakes a worker waiting to
         * process, and PROCESSING wakes pause() callers waiting for a sequence to end. Any other
         * state throws IllegalStateException.
         */
        @Nullable
        ScheduledFuture<?> notifySequenceStateChanged(@NonNull final PostProcessSequenceState completeState, final long delay) {
            PLog.i(TAG,
                    "PostProcessThread - notifySequenceStateChanged(currentState %s, completeState %s), delay %d",
                    mSequenceState, completeState, delay);

            final Condition signalCond;

            switch (completeState) {
                case PAUSED:
                    signalCond = mSequenceProcessingCond;
                    break;
                case PROCESSING:
                    signalCond = mSequencePauseCond;
                    break;
                default:
                    throw new IllegalStateException("Unexpected completeState: " + completeState);
            }

            if (delay == 0) {
                signalSequenceWaitCondition(signalCond, completeState);
            } else {
                try {
                    return mSequenceStateNotifyThreadPool.schedule(
                            () -> signalSequenceWaitCondition(signalCond, completeState),
                            delay,
                            TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException e) {
                    PLog.w(TAG,
                            "PostProcessThread - notifySequenceStateChanged(completeState %s, delay %d ms), ppp thread is done, return null",
                            completeState, delay);
                }
            }

            return null;
        }

        /**
         * If the worker is idle, or a pause is asked for while processing, nothing is waiting on
         * that condition yet, so only mNextSequenceState is set to the current state. Otherwise
         * the state drops to IDLE and every waiter on the condition is woken.
         */
        private void signalSequenceWaitCondition(@NonNull final Condition signalCond,
                                                 @NonNull final PostProcessSequenceState completeState) {
            mSequenceLock.lock();
            try {
                boolean needToComplete = false;

                switch (mSequenceState) {
                    case PROCESSING:
                        needToComplete = completeState.equals(PostProcessSequenceState.PAUSED);
                        break;
                    case IDLE:
                        needToComplete = true;
                        break;
                }
                if (needToComplete) {
                    mNextSequenceState = mSequenceState;
                    PLog.i(TAG,
                            "PostProcessThread - notifySequenceStateChanged : do nothing already " +
                                    mSequenceState);
                    return;
                }

                PLog.i(TAG, "PostProcessThread - notifySequenceStateChanged : " + mSequenceState + " -> IDLE");
                mSequenceState = PostProcessSequenceState.IDLE;
                signalCond.signalAll();
            } finally {
                mSequenceLock.unlock();
            }
        }

        /**
         * Claims the next state, waits while the opposite state holds, then adopts
         * mNextSequenceState as it stands after the wait. Pausing also deinitializes an
         * initialized node controller. A request for the current state returns at once.
         */
        private void waitForNextSequenceState(@NonNull PostProcessSequenceState nextState) {
            final Condition waitCond;
            final PostProcessSequenceState checkState;

            switch (nextState) {
                case PROCESSING:
                    checkState = PostProcessSequenceState.PAUSED;
                    waitCond = mSequenceProcessingCond;
                    break;
                case PAUSED:
                    checkState = PostProcessSequenceState.PROCESSING;
                    waitCond = mSequencePauseCond;
                    break;
                default:
                    throw new IllegalStateException("Unexpected nextState: " + nextState);
            }

            mSequenceLock.lock();
            try {
                mNextSequenceState = nextState;
                if (mNextSequenceState == mSequenceState) {
                    PLog.i(TAG, "PostProcessThread already SequenceState : " + mSequenceState);
                    return;
                }

                // The loop rechecks after every wake, because signalAll can wake a waiter while
                // another thread has already changed the state.
                while (checkState == mSequenceState) {
                    PLog.w(TAG,
                            "PostProcessThread - waitForNextSequenceState await : checkState %s, sequenceState %s",
                            checkState, mSequenceState);
                    waitCond.awaitUninterruptibly();
                }

                if (mNextSequenceState == PostProcessSequenceState.PAUSED) {
                    if (mNodeController.isInitialized()) {
                        mNodeController.deinitialize();
                    }
                }
                PLog.i(TAG, "PostProcessThread SequenceState : " + mSequenceState + " -> " + mNextSequenceState);
                mSequenceState = mNextSequenceState;
            } finally {
                mSequenceLock.unlock();
            }
        }

        /**
         * With a null argument this never returns null; it blocks until a request exists. With an
         * argument, an empty stack plus a set exit state returns null and reports that state. A
         * cancelled request is reset to NONE so the next wait behaves normally.
         */
        @Nullable
        private PostProcessRequest waitAndGetRequest(
                @Nullable MutableReference<PostProcessThreadExitState> checkThreadExitState) {
            mRequestStackLock.lock();
            try {
                while (true) {
                    final PostProcessRequest request = mRequestStack.poll();
                    if (request != null) {
                        return request;
                    }

                    if (checkThreadExitState != null &&
                            PostProcessThreadExitState.NONE != mThreadExitState) {
                        checkThreadExitState.set(mThreadExitState);
                        if (PostProcessThreadExitState.CANCELED_REQUEST == mThreadExitState) {
                            changeThreadExitState(PostProcessThreadExitState.NONE, false);
                        }
                        return null;
                    }
                    PLog.w(TAG, "PostProcessThread - waitAndGetRequest(checkThreadExitState %b) await",
                            checkThreadExitState != null);
                    mRequestStackCondition.awaitUninterruptibly();
                }
            } finally {
                mRequestStackLock.unlock();
            }
        }

        /**
         * Enforces that only the last request of a sequence yields data. For example, 3 of 3 must
         * have data, while 2 of 3 must have none. A violation throws IllegalArgumentException,
         * which the processing loop treats as an error.
         */
        private void verifyProcessResult(@NonNull ProcessResult<ImageBuffer> result) {
            if (result.getCurrentProcessCount() < result.getTotalProcessCount()) {
                if (result.getData() != null) {
                    throw new IllegalArgumentException("processResult data must be null when currentProcessCount is less than totalProcessCount");
                }
            } else {
                if (result.getData() == null) {
                    throw new IllegalArgumentException("processResult data must not be null when currentProcessCount is equal with totalProcessCount");
                }
            }
        }

        /**
         * Both counters are read under the lock so the pair is consistent, but the service message
         * is sent after the lock is released.
         */
        private void countProcessedRequestAndNotifyProgress() {
            int processedRequestCount;
            int totalRequestCount;
            mRequestStackLock.lock();
            try {
                processedRequestCount = ++mProcessedRequestCount;
                totalRequestCount = mTotalRequestCount;
            } finally {
                mRequestStackLock.unlock();
            }

            PLog.w(TAG,
                    "PostProcessThread - notify progress %d%%, processedRequestCount %d, totalRequestCount %d",
                    CalculationUtils.percentage(processedRequestCount, totalRequestCount),
                    processedRequestCount, totalRequestCount);

            setProgressAndNotify(processedRequestCount, totalRequestCount);
        }

        /**
         * Frees the request's data and recycles any watermark bitmap carried in its extras. Runs
         * once per request the worker takes from the stack on the paths above.
         */
        private void endRequest(PostProcessRequest request) {
            request.releaseData();
            Bitmap watermarkDataBitmap = request.getExtraBundle().get(ExtraBundle.WATERMARK_DATA_BITMAP);
            if (watermarkDataBitmap != null) {
                watermarkDataBitmap.recycle();
            }
        }

        private void releaseBufferPool(boolean exceptCoreBuffer) {
            mProcessMemoryBufferPool.releaseBuffers(exceptCoreBuffer);
            mProcessFileBufferPool.releaseBuffers(exceptCoreBuffer);
        }

        /**
         * Removes the sequence, recovers its draft or marks it for recovery, marks the sequence's
         * stacked requests complete, and reports onProcessError.
         */
        private void errorSequence(final int sequenceId, final int dsMode) {
            PLog.e(TAG, "PostProcessThread - error sequence(id %d, dsMode 0x%X)", sequenceId, dsMode);
            if (mSequenceMap.remove(sequenceId)) {
                PLog.i(TAG, "errorSequence(sequence id %d) - number of sequence stacked : %d",
                        sequenceId, mSequenceMap.size());
            }
            prepareRecoverySequence(sequenceId, DraftImageHandleRequest.RECOVERY);
            mRequestStack.setForcedCurrentSequenceComplete();
            sendProcessErrorCallback(sequenceId);
        }

        /**
         * Settles a draft under the draft lock. A stored draft is recovered when asked and removed
         * in every case. A draft not yet stored gets its handling parked, and SavingDraftImageTask
         * applies it when it finishes saving.
         */
        private void prepareRecoverySequence(final int sequenceId, final DraftImageHandleRequest draftImageHandleRequest) {
            synchronized (mSequenceIdDraftImageFileInfoMap) {
                if (mSequenceIdDraftImageFileInfoMap.contains(sequenceId)) {
                    if (draftImageHandleRequest == DraftImageHandleRequest.RECOVERY) {
                        recoveryDraftImageFile(mSequenceIdDraftImageFileInfoMap.get(sequenceId));
                    }
                    mSequenceIdDraftImageFileInfoMap.remove(sequenceId);
                } else {
                    mLateDraftImageHandleRequestMap.put(sequenceId, draftImageHandleRequest);
                }
            }
        }

        /**
         * Ends the base node sequence before waking pause() callers, so a pause deinitializes only
         * after the chain is done. Error cleanup follows. If the stack is then empty, counters
         * reset, onProcessorReady fires, the service is stopped and the pools are released,
         * keeping core buffers when the device memory level is at least 3.
         */
        private void endSequence(int sequenceId, int dsMode,
                                 ErrorInSequence errorInSequence) {
            PLog.i(TAG, "PostProcessThread - end sequence(id %d, dsMode 0x%X, errorInSequence %s)",
                    sequenceId, dsMode, errorInSequence);
            boolean isRequestStackEmpty;
            if (mSequenceMap.remove(sequenceId)) {
                PLog.i(TAG, "endSequence(sequence id %d) - number of sequence stacked : %d",
                        sequenceId, mSequenceMap.size());
            }

            PostProcessor.super.endSequence();

            // Releases any pause() caller blocked until this sequence finished.
            notifySequenceStateChanged(PostProcessSequenceState.PROCESSING, 0);

            if (errorInSequence == ErrorInSequence.ERROR) {
                errorSequence(sequenceId, dsMode);
            } else if (errorInSequence == ErrorInSequence.INCOMPLETE_MERGE) {
                mRequestStack.setForcedCurrentSequenceComplete();
            }

            mRequestStackLock.lock();
            try {
                isRequestStackEmpty = mRequestStack.isEmpty();
                PLog.i(TAG, "PostProcessThread - end sequence : isRequestStackEmpty = " +
                        isRequestStackEmpty);
                if (isRequestStackEmpty) {
                    mProcessedRequestCount = 0;
                    mTotalRequestCount = 0;

                    mIsPostProcessorActivated = false;
                    if (mProcessorStatusCallback != null) {
                        mProcessorStatusCallback.onProcessorReady();
                    } else {
                        PLog.w(TAG, "can't invoke onProcessorReady, callback is null");
                    }
                }
            } finally {
                mRequestStackLock.unlock();
            }

            if (isRequestStackEmpty) {
                cancelNotification();
                stopForegroundService();
                // The node controller is also deinitialized when MemoryUtils reports that the
                // solution must be deinitialized.
                releaseBufferPool((MemoryUtils.getDeviceMemoryLevel() >= 3));
                if (MemoryUtils.isNeedDeinitSolution(mActivityManager)) {
                    mNodeController.deinitialize();
                }
            }
        }

        private void startForegroundService() {
            mServiceConnection.sendMessage(PostProcessService.MSG_START_FOREGROUND, 0, 0);
        }

        private void stopForegroundService() {
            mServiceConnection.sendMessage(PostProcessService.MSG_STOP_FOREGROUND, 0, 0);
        }

        /**
         * Passes raw counts as arg1 and arg2; computing the percentage is left to the service.
         */
        private void setProgressAndNotify(int processedRequestCount, int totalRequestCount) {
            mServiceConnection.sendMessage(PostProcessService.MSG_SET_PROGRESS, processedRequestCount, totalRequestCount);
        }

        private void cancelNotification() {
            mServiceConnection.sendMessage(PostProcessService.MSG_CANCEL_NOTIFICATION, 0, 0);
        }
    }

    /**
     * Holds the service Messenger between onServiceConnected and a disconnect or dead binding.
     * sendMessage logs and drops messages whenever it is null.
     */
    private static class PostProcessorServiceConnection implements ServiceConnection {

        Messenger mService = null;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PLog.i(TAG, "PostProcessorServiceConnection - onServiceConnected E : component %s", name);

            mService = new Messenger(service);
            PLog.i(TAG, "PostProcessorServiceConnection - onServiceConnected X", name);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            PLog.i(TAG, "PostProcessorServiceConnection - onServiceDisconnected(component %s)", componentName);

            mService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            PLog.e(TAG, "PostProcessorServiceConnection - onBindingDied(component %s)", name);

            mService = null;
        }

        public Messenger getService() {
            return mService;
        }

        public void sendMessage(int what, int arg1, int arg2)
        {
            PLog.v(TAG, "PostProcessorServiceConnection - sendMessage (%d, %d, %d) = ",
                    what, arg1, arg2);

            if(mService != null) {
                Message msg = Message.obtain(null, what, arg1, arg2);
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    PLog.e(TAG, "PostProcessorServiceConnection: fail to send msg - " +
                            e.getMessage());
                }
            }
            else {
                PLog.e(TAG, "PostProcessorServiceConnection: sendMessage - fail");
            }
        }

    }

    /**
     * REQUESTED makes an idle worker exit. CANCELED_REQUEST makes an idle worker loop back to
     * waiting and is then reset to NONE.
     */
    private enum PostProcessThreadExitState {
        NONE, CANCELED_REQUEST, REQUESTED
    }

    /**
     * CANCELED_EXIT is set only by cancelExitRequest while the worker is IDLE. The worker's next
     * IDLE transition clears it.
     */
    private enum PostProcessThreadState {
        INIT, IDLE, CANCELED_EXIT, RUNNING, EXIT
    }

    /**
     * PROCESSING while a sequence runs, PAUSED after pause() settles, and IDLE after a signal has
     * released waiters.
     */
    private enum PostProcessSequenceState {
        IDLE, PROCESSING, PAUSED,
    }

    /**
     * Saves a sequence's draft image into the secure directory and registers it in the databases
     * so it can be recovered if the final image is never written. It captures everything needed
     * from the request at construction, because run() happens later on the draft executor.
     */
    private class SavingDraftImageTask implements Runnable {
        private final int mSequenceId;
        private ImageBuffer mBuffer;
        private final Path mResultFilePath;
        private final CamCapability mCamCapability;
        private final ExtraBundle mExtraBundle;

        /**
         * Reads the result file from MULTI_PICTURE_DATA_RESULT_FILE in the extras. The buffer from
         * ImageBuffer.copyFrom is released at the end of run().
         */
        private SavingDraftImageTask(@NonNull ProcessRequest<ImageBuffer> processRequest) {
            mSequenceId = processRequest.getSequenceId();
            mBuffer = ImageBuffer.copyFrom(processRequest.getData());
            mResultFilePath = processRequest.getExtraBundle().get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE).toPath();
            mCamCapability = processRequest.getCamCapability();
            mExtraBundle = processRequest.getExtraBundle();
        }

        @Override
        public void run() {
            PLog.i(TAG, "saveDraftImageTask - run E");
            Path realDraftImageFilePath = null;
            Path fakeDraftImageFilePath = null;
            Uri resultUri = null;
            Uri p2Uri = null;
            Uri resultUriInSecureMP = null;

            try {
                final String regenerateFileName;
                final String extension;
                final ImageInfo imageInfo;

                try {
                    FileUtils.createDirectories(SECURE_DIRECTORY_PATH);
                } catch (Exception e) {
                    PLog.e(TAG, "SavingDraftImageTask - create secure directory is failed : " + e);
                    throw new InvalidOperationException("can't create secureDirectory");
                }

                mBuffer.rewind();
                // Encodes the draft through its own draft JPEG chain, separate from the sequence
                // chain the worker uses.
                PostProcessor.super.mNodeController.createDraftJpegProcessingNodeChain(mCamCapability);
                PostProcessor.super.mNodeController.configureDraftJpegProcessingNodeChain(mBuffer.getImageInfo(), mCamCapability, mExtraBundle);
                mBuffer = PostProcessor.super.mNodeController.getNodeChain(NodeController.NODE_CHAIN_KEY_DRAFT_JPEG).processFull(ImageBuffer.class,
                        mBuffer, mExtraBundle);

                if (mBuffer == null) {
                    throw new InvalidOperationException("NODE_CHAIN_KEY_DRAFT_JPEG - processFull fail : buffer is null");
                }

                imageInfo = mBuffer.getImageInfo();
                CLog.i(TAG, "saveDraftImageTask - draftJpegSize  : " + mBuffer.capacity());

                // HEIC output keeps a heic extension; anything else is saved as jpg.
                extension = (imageInfo.getFormat() == ImageFormat.HEIC) ? "heic" : "jpg";

                try {
                    // The draft name is the result file name from FileUtils.getFileName followed
                    // by "_temp" and the extension, made unique before the file is created.
                    regenerateFileName = String.format(Locale.UK, "%s_temp.%s",
                            FileUtils.getFileName(mResultFilePath), extension);
                    realDraftImageFilePath = FileUtils.regeneratePathIfExistsAndCreate(SECURE_DIRECTORY_PATH.resolve(
                            regenerateFileName), "rw-rw----");
                } catch (Exception e) {
                    PLog.e(TAG, "saveDraftImageTask - realDraftImageFile's regenerate file path is failed : " + e);
                    throw new InvalidOperationException("can't create realDraftImageFilePath");
                }

                mBuffer.rewind();
                mBuffer.get(realDraftImageFilePath.toFile());

                // the fake draft file keeps the data needed to recover the real draft file
                try {
                    // The sidecar carries the fixed prefix that recoveryDraftImageFiles matches,
                    // followed by the real draft's file name.
                    fakeDraftImageFilePath =
                            FileUtils.createFile(SECURE_DIRECTORY_PATH.resolve(String.format(Locale.UK, "!@#$%%^%s",
                                    realDraftImageFilePath.getFileName())), "rw-rw----");
                } catch (Exception e) {
                    PLog.e(TAG, "saveDraftImageTask - fakeDraftImageFile's createFile is failed : " + e);
                    throw new InvalidOperationException("can't create fakeDraftImageFilePath");
                }

                synchronized (mSequenceIdDraftImageFileInfoMap) {
                    PLog.i(TAG, "saveDraftImageTask - synchronized(mSequenceIdDraftImageFileInfoMap) E");

                    final DraftImageHandleRequest draftImageHandleRequest = mLateDraftImageHandleRequestMap.get(mSequenceId);
                    // The final image was saved before this draft finished, so the draft is
                    // deleted and only the skipped event is sent. The buffer is still released by
                    // finally.
                    if (draftImageHandleRequest == DraftImageHandleRequest.REMOVE) {
                        PLog.w(TAG, "saveDraftImageTask - get late draft image and remove");
                        FileUtils.deleteFiles(realDraftImageFilePath, fakeDraftImageFilePath);
                        mLateDraftImageHandleRequestMap.remove(mSequenceId);
                        mProcessCallbackSequencer.forwardCallbackByDraftImageSkipped(mSequenceId, mProcessorCallback);
                        return;
                    }

                    mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();
                    final SDCardStorageAwareFile draftSDFile = new
                            SDCardStorageAwareFile(fakeDraftImageFilePath.toFile()),
                            resultSDFile = new SDCardStorageAwareFile(mResultFilePath.toFile());

                    // The secure media row is built from the sidecar file and the intended result
                    // file. The flag passed as true marks it as a draft entry.
                    final ContentValues draftContentValues = PostProcessDBHelper.createContentValues(
                            draftSDFile,
                            imageInfo,
                            resultSDFile,
                            true,
                            null,
                            mBuffer.capacity());

                    resultUriInSecureMP = PostProcessDBHelper.insertToDB(mContext,SEC_MEDIA_PROVIDER_URI, draftContentValues);

                    // The core2 row records the secure media row id, or -1 when that insert
                    // failed.
                    draftContentValues.put("sec_media_id",
                            resultUriInSecureMP != null ? ContentUris.parseId(resultUriInSecureMP) : -1L);

                    p2Uri = PostProcessDBHelper.insertToDB(
                            mContext, DatabaseHelper.CORE2_FILES_TABLE_URI, draftContentValues);

                    resultUri = replacedUri(resultUriInSecureMP, resultSDFile.isSDCardStorageFile);

                    final DraftImageFileInfo draftImageFileInfo = new DraftImageFileInfo(
                            resultUri,
                            p2Uri,
                            resultUriInSecureMP,
                            realDraftImageFilePath,
                            fakeDraftImageFilePath,
                            mResultFilePath);
                    // The sequence already failed, so the draft becomes the final image now and is
                    // never stored in the map.
                    if (draftImageHandleRequest == DraftImageHandleRequest.RECOVERY) {
                        PLog.w(TAG, "saveDraftImageTask - get late draft image and recovery");
                        recoveryDraftImageFile(draftImageFileInfo);
                        mLateDraftImageHandleRequestMap.remove(mSequenceId);
                    } else {
                        mSequenceIdDraftImageFileInfoMap.put(mSequenceId, draftImageFileInfo);
                    }

                    PLog.i(TAG, "saveDraftImageTask - synchronized(mSequenceIdDraftImageFileInfoMap) X");
                }
            } catch (Exception e) {
                PLog.e(TAG, "saveDraftImageTask is failed : " + e);
                FileUtils.deleteFiles(realDraftImageFilePath, fakeDraftImageFilePath);
                mProcessCallbackSequencer.forwardCallbackByDraftImageSkipped(mSequenceId, mProcessorCallback);
                return;
            } finally {
                // mBuffer may now be the chain's output rather than the constructor's buffer, and
                // whichever one it holds is released. A null chain result leaves nothing to
                // release.
                if (mBuffer != null) {
                    mBuffer.release();
                }
            }

            try {
                // Fields are written in the order recoveryDraftImageFile expects. The second slot
                // is always the text "null", and null URIs are written as "null". A write failure
                // is only logged, so the sidecar may stay empty.
                final String fakeDraftImageFileData = String.format(Locale.UK,
                        "%s||%s||%s||%s||%s||%s",
                        resultUri,
                        null,
                        realDraftImageFilePath,
                        mResultFilePath,
                        p2Uri,
                        resultUriInSecureMP);
                PLog.v(TAG, "saveDraftImageTask - fakeDraftImageFileData : " + fakeDraftImageFileData);
                Files.write(fakeDraftImageFilePath,
                        fakeDraftImageFileData.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.WRITE);
            } catch (Exception e) {
                PLog.e(TAG, "saveDraftImageTask is failed during writing fakeDraftImageFile : " + e);
            }

            // Sent with the secure media URI after both files and DB rows exist. It counts as the
            // draft event for this sequence in the callback sequencer.
            mProcessCallbackSequencer.forwardCallbackByDraftImageSaved(mSequenceId, resultUriInSecureMP, mResultFilePath.toFile(), mProcessorCallback);

            PLog.i(TAG, "saveDraftImageTask - run X");
        }
    }
}
