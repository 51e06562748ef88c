/*
 * Copies the image data of an incoming request out of the caller's buffer so it can be processed
 * later. The data goes into a buffer rented from a memory pool or, when that pool gives none, into
 * a numbered temp file. The constructor fixes the saving type once. NONE is used for invalid
 * requests or failed file writes, SKIP when the extra bundle holds fail info 2, and otherwise
 * MEMORY or FILE. getData rebuilds an ImageBuffer from that storage, and releaseData frees it at
 * most once, also from finalize. Padded YUV_420_888 data is repacked to NV21 before storing, and
 * the stored stride info is reset to match.
 */
package com.samsung.android.camera.core2.processor;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.DirectBufferPool;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class PostProcessRequest extends ProcessRequestImpl<ImageBuffer> {

    private static final CLog.Tag TAG = new CLog.Tag(PostProcessRequest.class.getSimpleName());

    private static final String TEMP_FILE_DIRECTORY_NAME = "post_process_temp";
    private static final String TEMP_FILE_NAME = "pp_request_temp_data_%d.tmp";
    /**
     * Process-wide counter shared by all instances; saveToTempFile numbers file names with its
     * value modulo 1000000, so names repeat after a million files.
     */
    private static final AtomicInteger TEMP_FILE_INDEX = new AtomicInteger();

    private final NodeChain.Key<ImageBuffer, ImageBuffer> mNodeChainKey;
    private final DirectBufferPool mMemoryBufferPool;
    private final DirectBufferPool mFileBufferPool;

    private final ImageInfo mImageInfo;
    private final SavingType mSavingType;
    private final Path mTempFilePath;
    private final int mDataSize;
    /**
     * Rented from mMemoryBufferPool. It is null for error requests or when the pool had none.
     * releaseData returns it only for MEMORY, since SKIP hands it back in the constructor.
     */
    private final DirectBuffer mRentBuffer;
    /**
     * Filled lazily by loadFromTempFile for FILE requests and reused by later getData calls;
     * releaseData returns it to mFileBufferPool.
     */
    private DirectBuffer mFileTempRentBuffer;
    /**
     * Set by releaseData; after that, getData returns null and further releases do nothing.
     */
    private boolean mIsDataReleased;

    private PostProcessRequest(ProcessRequest<ImageBuffer> request, NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                               DirectBufferPool memoryBufferPool, DirectBufferPool fileBufferPool, File fileTempDir) {
        // Takes every field of the source request, so mData, mBundle, mUsage and the counts read
        // below come from it.
        super(request.getProcessType(),
                request.getMode(), request.getExtraInfo(), request.getResultFormat(), request.getUsage(),
                request.getError(), request.getErrorReason(), request.getData(), request.getExtraBundle(),
                request.getCamCapability(), request.getSequenceId(),
                request.getCurrentProcessCount(), request.getTotalProcessCount());
        mNodeChainKey = nodeChainKey;
        mMemoryBufferPool = memoryBufferPool;
        mFileBufferPool = fileBufferPool;


        // An invalid request keeps no data: storage fields are null, the size is 0 and the type
        // NONE, so isErrorRequest reports true.
        String invalidMsg = getErrorMsg();
        if (invalidMsg != null) {
            PLog.e(TAG, "create error request : %s, sequenceId %d, processCount %d/%d",
                    invalidMsg, mSequenceId, mCurrentProcessCount, mTotalProcessCount);
            mSavingType = SavingType.NONE;
            mTempFilePath = null;
            mImageInfo = null;
            mDataSize = 0;
            mRentBuffer = null;
            return;
        }

        // get rent buffer
        ImageInfo imageInfo = new ImageInfo(mData.getImageInfo());
        mImageInfo = imageInfo;
        boolean validImgRegion = checkValidImgRegion(request);
        // Padded YUV_420_888 without a differing valid region is stored as packed NV21, so its
        // size comes from getNV21BufferSize rather than from the stride-based size.
        if (imageInfo.getFormat() == ImageFormat.YUV_420_888 && !validImgRegion) {
            mDataSize = ImageUtils.getNV21BufferSize(imageInfo.getSize());
        } else {
            mDataSize = ImageUtils.getBufferSize(imageInfo.getSize(), imageInfo.getFormat(), imageInfo.getStrideInfo());
        }

        ExtraBundle extraBundle = request.getExtraBundle();
        // When the pool calls back with 2, fail info 2 is put in the extra bundle. This needs a
        // mode where both isSuperNightDsMode and isSupportIncompleteMerge hold, a process count
        // above 1 and a non-null bundle.
        DirectBuffer rentBuffer = memoryBufferPool.getBuffer(mDataSize, (val) -> {
            if (val != null && val.equals(2)) {
                if (PublicMetadata.isSuperNightDsMode(request.getMode()) && request.getCurrentProcessCount() > 1 &&
                        NodeController.isSupportIncompleteMerge(request.getMode()) && extraBundle != null) {
                    extraBundle.put(ExtraBundle.PROCESS_FAIL_INFO, 2);
                }
            }
        });
        mRentBuffer = rentBuffer;

        // Fail info 2 makes the request SKIP. The rented buffer goes straight back to the pool,
        // and getData later serves a 1x1 placeholder instead of the image.
        if (extraBundle != null && extraBundle.get(ExtraBundle.PROCESS_FAIL_INFO) != null) {
            if (extraBundle.get(ExtraBundle.PROCESS_FAIL_INFO).equals(2)) {
                if (rentBuffer != null) {
                    memoryBufferPool.returnBuffer(rentBuffer);
                }
                mSavingType = SavingType.SKIP;
                mTempFilePath = null;
                return;
            }
        }

        if (rentBuffer != null) {
            // save to rent buffer
            mSavingType = SavingType.MEMORY;
            // Rewound before writing so the copy starts at position 0, and rewound after so the
            // buffer is ready to read when getData wraps it.
            rentBuffer.rewind();

            // Packed data, or data with a differing valid image region, is copied as is; only
            // padded YUV_420_888 is repacked, and any other padded format throws.
            if (imageInfo.getStrideInfo().isPackedFormat() || validImgRegion) {
                rentBuffer.put(mData);
            } else {
                switch (imageInfo.getFormat()) {
                    case ImageFormat.YUV_420_888: //convert to packed yuv
                        ImageUtils.convertNV21ToPackedNV21(mData, ImageBuffer.wrap(rentBuffer, null));
                        // Reset to the packed layout of the image size so readers of getImageInfo
                        // match the repacked bytes.
                        imageInfo.setStrideInfo(new ImageInfo.StrideInfo(imageInfo.getSize()));
                        break;
                    default:
                        throw new InvalidOperationException(String
                                .format(Locale.UK, "padded image format(%d) is not supported in PostProcessRequest",
                                        imageInfo.getFormat()));
                }
            }
            rentBuffer.rewind();
            mTempFilePath = null;
        } else {
            // save to file buffer
            if (imageInfo.getStrideInfo().isPackedFormat() || validImgRegion) {
                // No memory buffer was rented, so the data is written to a numbered file under
                // fileTempDir/post_process_temp instead.
                mTempFilePath = saveToTempFile(fileTempDir.toPath().resolve(TEMP_FILE_DIRECTORY_NAME), mData);
            } else {
                switch (imageInfo.getFormat()) {
                    case ImageFormat.YUV_420_888: //convert to packed yuv
                        // Heap buffer of mDataSize, the NV21 size, that holds the repacked bytes
                        // only until they are written to the file.
                        ImageBuffer packedNV21Buffer = ImageBuffer.allocate(mDataSize, null);
                        ImageUtils.convertNV21ToPackedNV21(mData, packedNV21Buffer);
                        mTempFilePath = saveToTempFile(fileTempDir.toPath().resolve(TEMP_FILE_DIRECTORY_NAME),
                                packedNV21Buffer);
                        imageInfo.setStrideInfo(new ImageInfo.StrideInfo(imageInfo.getSize()));
                        packedNV21Buffer.release();
                        break;
                    default:
                        throw new InvalidOperationException(String
                                .format(Locale.UK, "padded image format(%d) is not supported in PostProcessRequest",
                                        imageInfo.getFormat()));
                }
            }

            // saveToTempFile returns null when creating or writing the file fails, which leaves
            // this request as an error request.
            if (mTempFilePath != null) {
                mSavingType = SavingType.FILE;
            } else {
                PLog.e(TAG, "create error request : can't create tempFile");
                mSavingType = SavingType.NONE;
            }
        }
    }

    public static PostProcessRequest asPostProcessRequest(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                                                          ProcessRequest<ImageBuffer> request,
                                                          DirectBufferPool memoryBufferPool,
                                                          DirectBufferPool fileBufferPool, File fileTempDir) {
        return new PostProcessRequest(request, nodeChainKey, memoryBufferPool, fileBufferPool, fileTempDir);
    }

    /**
     * Deletes the post_process_temp subdirectory that saveToTempFile writes into; a null directory
     * is ignored.
     */
    public static void removeProcessTempFiles(File fileTempDir) {
        if (fileTempDir == null) {
            return;
        }
        final Path tempDirPath = fileTempDir.toPath().resolve(TEMP_FILE_DIRECTORY_NAME);
        FileUtils.deleteDirectory(tempDirPath, true);
    }

    /**
     * Checks in order for error usage, null data and a missing result file in the bundle, and
     * returns the first reason found; null means the request is valid.
     */
    private String getErrorMsg() {
        if (Usage.ERROR == mUsage) {
            return "error usage";
        }

        if (mData == null) {
            return "data is null";
        }

        if (mBundle.get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE) == null) {
            return "result file is null";
        }

        return null;
    }

    /**
     * True only when the capability prefers the valid image region and the capture result holds a
     * valid rect whose width or height differs from the image. For a 4000x3000 image, a 3990x3000
     * region gives true and a 4000x3000 region gives false.
     */
    private boolean checkValidImgRegion(ProcessRequest<ImageBuffer> request) {
        if (!(request.getCamCapability().getSamsungFeatureValidImageRegionPriority())) {
            return false;
        }

        Rect validImgRegion = SemCaptureResult.get(mImageInfo.getCaptureResult(), SemCaptureResult.SCALER_VALID_IMAGE_REGION);
        if (!ImageUtils.isInvalidRect(validImgRegion) &&
                (validImgRegion.width() != mImageInfo.getSize().getWidth() || validImgRegion.height() != mImageInfo.getSize().getHeight())) {
            PLog.i(TAG, "hasValidImgRegion - size" + mImageInfo.getSize() + ", validImgRegion : " + validImgRegion);
            return true;
        }
        return false;
    }

    /**
     * Frees the buffers and temp file if releaseData was never called.
     */
    @Override
    protected void finalize() {
        releaseData();
    }

    public NodeChain.Key<ImageBuffer, ImageBuffer> getNodeChainKey() {
        return mNodeChainKey;
    }

    public ImageInfo getImageInfo() {
        return mImageInfo;
    }

    public SavingType getSavingType() {
        return mSavingType;
    }

    /**
     * NONE covers both invalid requests and failed file saves; SKIP does not count as an error.
     */
    public boolean isErrorRequest() {
        return SavingType.NONE == mSavingType;
    }

    /**
     * getErrorMsg requires this entry, so any request that was valid at construction had it set
     * then.
     */
    public File getResultFile() {
        return mBundle.get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE);
    }

    /**
     * Synchronized with releaseData. MEMORY wraps the rented buffer, whose contents belong to the
     * pool again after release. FILE rereads the file on each call, SKIP allocates a new 1x1
     * image, and NONE gives null.
     */
    @Override
    public synchronized ImageBuffer getData() {
        if (mIsDataReleased) {
            return null;
        }

        ImageBuffer imageBuffer;
        switch (mSavingType) {
            case MEMORY:
                imageBuffer = ImageBuffer.wrap(mRentBuffer, mImageInfo);
                break;
            case FILE:
                imageBuffer = loadFromTempFile();
                break;
            case SKIP:
                // The placeholder keeps the original format but has size 1x1 with packed strides,
                // so later steps receive a minimal image of the same format.
                ImageInfo skipImageInfo = new ImageInfo();
                Size skipSize = new Size(1, 1);
                skipImageInfo.setSize(skipSize);
                skipImageInfo.setFormat(mImageInfo.getFormat());
                skipImageInfo.setStrideInfo(new ImageInfo.StrideInfo(skipSize));
                PLog.i(TAG, "getData - skip : " + skipImageInfo);

                ImageBuffer buffer = ImageBuffer.allocate(
                        ImageUtils.getBufferSize(skipSize, mImageInfo.getFormat(), skipImageInfo.getStrideInfo()),
                        skipImageInfo);
                imageBuffer = buffer;
                break;
            default:
                imageBuffer = null;
                break;
        }

        return imageBuffer;
    }

    /**
     * Undoes what the constructor stored. MEMORY returns its buffer, and FILE returns any load
     * buffer and deletes the file. SKIP and NONE hold nothing to free.
     */
    public synchronized void releaseData() {
        if (mIsDataReleased) {
            return;
        }

        switch (mSavingType) {
            case MEMORY:
                mMemoryBufferPool.returnBuffer(mRentBuffer);
                break;
            case FILE:
                if (mFileTempRentBuffer != null) {
                    mFileBufferPool.returnBuffer(mFileTempRentBuffer);
                    mFileTempRentBuffer = null;
                }
                deleteTempFile(mTempFilePath);
                break;
            default:
                break;
        }
        mIsDataReleased = true;
    }

    /**
     * Failures are only logged, so a release still completes and marks the data released.
     */
    private void deleteTempFile(Path tempFilePath) {
        try {
            Files.delete(tempFilePath);
        } catch (Exception e) {
            PLog.w(TAG, "deleteTempFile is failed : " + e);
        }
    }

    /**
     * Creates the directory if it is absent, then a numbered file, and writes the whole buffer
     * from position 0. For example, counter value 1000005 gives pp_request_temp_data_5.tmp.
     * Returns null if the file can't be created or written; a failed directory creation is only
     * logged.
     */
    private Path saveToTempFile(Path dirPath, DirectBuffer directBuffer) {
        if (!Files.exists(dirPath)) {
            try {
                FileUtils.createDirectories(dirPath);
            } catch (Exception e) {
                PLog.e(TAG, "saveToTempFile - createDirectories is failed : " + e);
            }
        }

        Path tempFilePath = null;
        try {
            tempFilePath = FileUtils.regeneratePathIfExistsAndCreate(dirPath.resolve(
                    String.format(Locale.UK, TEMP_FILE_NAME, TEMP_FILE_INDEX.getAndIncrement() % 1000000)),
                    "rwxrwxrwx");
        } catch (Exception e) {
            PLog.e(TAG, "saveToTempFile - regeneratePathIfExistsAndCreate is failed : " + e);
        }

        if (tempFilePath != null) {
            try {
                directBuffer.rewind();
                directBuffer.get(tempFilePath.toFile());
                // Rewound again after writing so the source buffer is left at position 0.
                directBuffer.rewind();
                PLog.i(TAG, "saveToTempFile : " + tempFilePath);
            } catch (Exception e) {
                PLog.e(TAG, "saveToTempFile is failed : " + e);
                return null;
            }
        } else {
            PLog.e(TAG, "saveToTempFile is failed : can't create tempFile");
        }
        return tempFilePath;
    }

    /**
     * On first use, rents a buffer of mDataSize from the file pool, or allocates one if the pool
     * has none, and keeps it for later calls. Each call rereads the whole file into it and returns
     * null if reading fails.
     */
    private ImageBuffer loadFromTempFile() {
        if (mFileTempRentBuffer == null) {
            mFileTempRentBuffer = mFileBufferPool.getBuffer(mDataSize, null);
        }
        if (mFileTempRentBuffer == null) {
            mFileTempRentBuffer = DirectBuffer.allocate(mDataSize);
        }
        try {
            mFileTempRentBuffer.rewind();
            mFileTempRentBuffer.put(mTempFilePath.toFile());
            mFileTempRentBuffer.rewind();
        } catch (Exception e) {
            CLog.e(TAG, "loadFromFile is failed : " + e);
            return null;
        }

        CLog.i(TAG, "loadFromTempFile : " + mTempFilePath);
        return ImageBuffer.wrap(mFileTempRentBuffer, mImageInfo);
    }

    /**
     * NONE holds no data, MEMORY uses a rented pool buffer, FILE uses a temp file, and SKIP drops
     * the data and serves a 1x1 placeholder.
     */
    enum SavingType {
        NONE, MEMORY, FILE, SKIP;
    }

}
