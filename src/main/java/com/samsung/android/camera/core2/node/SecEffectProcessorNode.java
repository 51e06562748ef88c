/*
 * Applies a selectable image filter to captured pictures as one node of a processing pipeline, and
 * for compressed input also keeps the unfiltered original on disk and records it so the effect can
 * be linked back to it. setEffectMode loads the filter list for a mode and setEffect picks one
 * filter and its intensity from that list; both need onInitialized to have created the filter
 * manager and buffered processor, and onDeinitialized releases them. processPicture either filters
 * a YUV buffer directly or, for JPEG or format -1 input, saves the compressed bytes to a hidden
 * directory, attaches JSON metadata and a hash key to the extra bundle, inserts a provider row,
 * and filters the YUV buffer carried in the bundle. In face-shape correction mode, the largest
 * detected face's normalized rectangle is passed to the filter before processing. Mode, filter and
 * intensity are shared state guarded by the synchronized methods.
 */
package com.samsung.android.camera.core2.node;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.net.Uri;
import android.os.SemSystemProperties;
import android.os.UserHandle;
import android.util.Pair;
import android.util.Size;

import com.google.common.hash.Hashing;
import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.util.SDCardStorageVolumeManager;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.filter.SemFilter;
import com.samsung.android.camera.filter.SemFilterBufferedProcessor;
import com.samsung.android.camera.filter.SemFilterManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.json.JSONObject;

public class SecEffectProcessorNode extends Node {
    private static final CLog.Tag SEC_EFFECT_PROCESSOR_TAG = new CLog.Tag(SecEffectProcessorNode.class.getSimpleName());
    private final NodeCallback mNodeCallback;
    private CamCapability mCamCapability;
    private SemFilterManager mSemFilterManager;
    private SemFilterBufferedProcessor mSemFilterBufferedProcessor;
    /**
     * Filters for basic mode, loaded by setEffectMode; setEffect matches entries by both name and
     * package.
     */
    private List<SemFilter> mSemFilterList;
    /**
     * Filters for user-generated mode, loaded by setEffectMode; setEffect matches entries by name
     * only.
     */
    private List<SemFilter> mSemMyFilterList;
    /**
     * Stays EFFECT_MODE_NONE until setEffectMode accepts a value, and selects the branch taken by
     * setEffect and processPicture.
     */
    private int mEffectMode;
    private String mFilterName;
    /**
     * Position of the chosen filter in its list, -1 when none; processPicture logs it plus one.
     */
    private int mFilterIndex;
    /**
     * Caller's intensity; the filter and the metadata get this times FILTER_INTENSITY_INTERVAL, so
     * 5 becomes 50.
     */
    private int mFilterIntensity;
    /**
     * True when the chosen filter came from the user-generated list; getSefValue then adds a LUT
     * hash to the metadata.
     */
    private boolean mIsUserGenerated;
    private final SDCardStorageVolumeManager mSDCardStorageVolumeManager;
    /**
     * Read once at construction and written as sepVersion in the metadata JSON.
     */
    private final String mSepVersion;
    private Context mContext;
    /**
     * Target of insertToDB, which records each saved original with its hash key.
     */
    private static final Uri NON_DESTRUCTION_URI = Uri.parse("content://secmedia/nondestruction");

    /**
     * getSefValue decodes the file named after the filter with SEL_EXT here as a bitmap and hashes
     * its pixels.
     */
    private static final String MY_FILTER_DIR = "/data/DownFilters/MyFilter";
    private static final String SEL_EXT = ".sel";

    public static final int EFFECT_MODE_FACE_SHAPE_CORRECTION = 447;
    /**
     * ERROR_UNKNOWN and EFFECT_MODE_NONE share 0; the BASIC and USER_GENERATED values equal the
     * argument setEffectMode passes to getAvailableFilters for them.
     */
    private final int ERROR_UNKNOWN = 0;
    private final int EFFECT_MODE_NONE = 0;
    private final int EFFECT_MODE_BASIC = 100;
    private final int EFFECT_MODE_USER_GENERATED = 102;
    /**
     * Written as filterType in the metadata: the GPU type for basic filters, the my-filter type
     * for user-generated ones.
     */
    private final int NON_DESTRUCTIVE_GPU_FILTER_TYPE = 1;
    private final int NON_DESTRUCTIVE_MY_FILTER_TYPE = 2;
    /**
     * Originals go below this path, in a subdirectory named by the user id or, for SD-card
     * destinations, by secondary and the card's fs uuid.
     */
    private final String HIDDEN_FILE_DIRECTORY = "/data/sec/photoeditor/";

    /**
     * Scale between the caller's intensity steps and the filter's intensity parameter, applied in
     * setEffect and processPicture.
     */
    int FILTER_INTENSITY_INTERVAL = 10;

    /**
     * Starts with no mode and no filter (index -1); the filter manager and processor only exist
     * after onInitialized, so setEffectMode and setEffect fail until then.
     */
    public SecEffectProcessorNode(CamCapability camCapability, NodeCallback nodeCallback, Context context) {
        super(310, SEC_EFFECT_PROCESSOR_TAG, false);
        mEffectMode = EFFECT_MODE_NONE;
        mFilterName = null;
        mFilterIndex = -1;
        mIsUserGenerated = false;
        mCamCapability = camCapability;
        mNodeCallback = nodeCallback;
        mContext = context;
        mSDCardStorageVolumeManager = new SDCardStorageVolumeManager(mContext);
        mSepVersion = SemSystemProperties.get("ro.build.version.sep");
    }

    /**
     * Replaces the fallback capability used by face-shape correction when the extra bundle carries
     * none.
     */
    public void reconfigure(CamCapability capability) {
        mCamCapability = capability;
    }

    synchronized public int getEffectMode() {
        return mEffectMode;
    }

    /**
     * Loads the filter list for the mode, or for face-shape correction installs a filter right
     * away; mEffectMode changes only when a value is accepted, so an invalid mode keeps the
     * previous one.
     */
    synchronized public void setEffectMode(int effectMode) {
        if (mSemFilterBufferedProcessor == null) {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode fail : not initialized");
            return;
        }
        switch (effectMode) {
            case EFFECT_MODE_BASIC:
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode - EFFECT_MODE_BASIC");
                // The list is reloaded on every call, and setEffect needs it loaded before it runs
                // in this mode.
                mSemFilterList = mSemFilterManager.getAvailableFilters(100);
                break;
            case EFFECT_MODE_USER_GENERATED:
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode - EFFECT_MODE_USER_GENERATED");
                mSemMyFilterList = mSemFilterManager.getAvailableFilters(102);
                break;
            case EFFECT_MODE_FACE_SHAPE_CORRECTION:
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode - EFFECT_MODE_FACE_SHAPE_CORRECTION");
                List<SemFilter> filterList = mSemFilterManager.getAvailableFilters(101);
                // get(0) needs a non-empty list; an empty one throws IndexOutOfBoundsException
                // before the mode is stored.
                mSemFilterBufferedProcessor.setFilter(filterList.get(0));
                break;
            default:
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffectMode fail - invalid effect mode");
                return;
        }

        mEffectMode = effectMode;
    }

    /**
     * Finds the filter matching the identifiers in the current mode's list, sets it on the
     * processor and passes intensity as "intensity=" plus value times 10, e.g. 7 gives
     * intensity=70. mFilterIntensity changes even when no filter matches or the mode is invalid,
     * while name and index change only on a match, so processPicture can pair a new intensity with
     * the earlier filter.
     */
    synchronized public void setEffect(String filterId, String packageName, int filterIntensity) {
        if (mSemFilterBufferedProcessor == null) {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffect fail : not initialized");
            return;
        }
        mFilterIntensity = filterIntensity;

        // The first entry matching both name and package wins.
        if (mEffectMode == EFFECT_MODE_BASIC) {
            boolean isFilterIdFound = false;
            int filterIndex = 0;

            for (int i=0; i < mSemFilterList.size(); i++) {
                CLog.v(SEC_EFFECT_PROCESSOR_TAG, "mSemFilterList %d : FilterName %s, FilterPackage %s", i,
                        mSemFilterList.get(i).getFilterName(), mSemFilterList.get(i).getPackageName());
            }

            for (int j=0; j < mSemFilterList.size(); j++) {
                if (Objects.equals(mSemFilterList.get(j).getFilterName(), filterId) &&
                        Objects.equals(mSemFilterList.get(j).getPackageName(), packageName)) {
                    isFilterIdFound = true;
                    filterIndex = j;
                    break;
                }
            }

            // On a miss, the filter set earlier stays on the processor.
            if (isFilterIdFound) {
                mFilterName = filterId;
                mFilterIndex = filterIndex;
                mIsUserGenerated = false;
                mSemFilterBufferedProcessor.setFilter(mSemFilterList.get(filterIndex));
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffect - FilterName : %s, FilterPackage : %s, Index %d",
                        filterId, packageName, filterIndex);
                mSemFilterBufferedProcessor.setFilterParameter("intensity=" + filterIntensity * FILTER_INTENSITY_INTERVAL);
            } else {
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "Could not find a matching filterID(%s, %s) in FilterList.", filterId, packageName);
            }
            return;
        } else if (mEffectMode == EFFECT_MODE_USER_GENERATED) {
            boolean isFilterIdFound = false;
            int filterIndex = 0;

            for (int i=0; i < mSemMyFilterList.size(); i++) {
                CLog.v(SEC_EFFECT_PROCESSOR_TAG, "mSemMyFilterList %d : %s", i, mSemMyFilterList.get(i).getFilterName());
            }

            for (int j=0; j < mSemMyFilterList.size(); j++) {
                if (Objects.equals(mSemMyFilterList.get(j).getFilterName(), filterId)) {
                    isFilterIdFound = true;
                    filterIndex = j;
                    break;
                }
            }

            if (isFilterIdFound) {
                mFilterName = filterId;
                mFilterIndex = filterIndex;
                mIsUserGenerated = true;
                mSemFilterBufferedProcessor.setFilter(mSemMyFilterList.get(filterIndex));
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "setEffect - FilterName %s, Index %d", filterId, filterIndex);
                mSemFilterBufferedProcessor.setFilterParameter("intensity=" + filterIntensity * FILTER_INTENSITY_INTERVAL);
            } else {
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "Could not find a matching filterID(%s) in MyFilterList.", filterId);
            }
            return;
        } else {
            // Any other mode, face-shape correction included, clears name and index, so later
            // metadata carries no filter name and the log shows index 0.
            mFilterName = null;
            mFilterIndex = -1;
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "setEffect fail - invalid effect mode");
            return;
        }
    }

    /**
     * Returns the filtered buffer, the unfiltered input, or null when the size is missing. YUV
     * input is filtered directly; JPEG or format -1 input is saved to disk as the original and the
     * YUV companion from the extra bundle is filtered instead. An invalid mode, a non-front lens
     * or no usable face yields the unfiltered buffer.
     */
    @Override
    synchronized public ImageBuffer processPicture(ImageBuffer imageBuffer, ExtraBundle extra) {
        CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture E");
        ImageInfo info = imageBuffer.getImageInfo();
        int format = info.getFormat();
        Size pictureSize = info.getSize();
        ImageInfo.StrideInfo strideInfo = info.getStrideInfo();
        TotalCaptureResult captureResult = info.getCaptureResult();

        // A missing size is reported through the callback and null is returned instead of a
        // buffer.
        if (pictureSize == null) {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "processPicture X: failed because pictureSize is null");
            mNodeCallback.onError(ERROR_UNKNOWN);
            return null;
        }

        ImageBuffer output = null;

        ImageBuffer inputBuffer = imageBuffer;

        // save origin image before applying effect
        if (format == ImageFormat.NV21 || format == ImageFormat.YUV_420_888) {
            // Starting output at the input lets modes that skip filtering pass the picture through
            // unchanged.
            output = inputBuffer;
        } else if (format == ImageFormat.JPEG || format == -1) {
            // the compressed picture is stored as origin image, the effect is applied to the buffer from extra
            if (extra.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER) == null) {
                // Without a YUV companion there is nothing to filter, so the compressed input is
                // returned and no original is saved.
                CLog.e(SEC_EFFECT_PROCESSOR_TAG, "processPicture fail - unsupported format = " + format);
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture X");
                return inputBuffer;
            }

            // By default the directory is per user; when the result file lies on the SD card and
            // volume info loaded after the refresh, the secondary directory keyed by the card's fs
            // uuid is used.
            String directory = HIDDEN_FILE_DIRECTORY + UserHandle.semGetMyUserId();
            if (extra.get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE) != null) {
                mSDCardStorageVolumeManager.refreshSDCardStorageVolumeInfo();
                SDCardStorageVolumeManager.SDCardStorageAwareFile sdCardStorageAwareFile =
                        new SDCardStorageVolumeManager.SDCardStorageAwareFile(extra.get(ExtraBundle.MULTI_PICTURE_DATA_RESULT_FILE));
                if (sdCardStorageAwareFile.isSDCardStorageFile && SDCardStorageVolumeManager.isSdCardStorageVolumeInfoLoaded()) {
                    directory = HIDDEN_FILE_DIRECTORY + "secondary" + '/' + SDCardStorageVolumeManager.getSdCardStorageVolumeFsUuid();
                }
            }

            // A random UUID without dashes gives a 32 hex character name; the extension is .jpg
            // for JPEG and .heic for format -1.
            String orgFileName = UUID.randomUUID().toString().replace("-", "") + (format == ImageFormat.JPEG ? ".jpg":".heic");

            // saveToFile for origin image
            File orgFile = FileUtils.createFile(new File(directory, orgFileName));
            FileUtils.saveToFile(imageBuffer, orgFile);

            // origin image is saved here, so it need not be kept
            extra.put(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, false);

            // for hash value
            String orgFilePath = directory + '/' + orgFileName;
            // SHA-256 hex of the saved path, then a slash and the buffer capacity, e.g. 64 hex
            // characters followed by /2457600; the same key goes into the provider row and onto
            // the picture, linking the two.
            final String hashKey = Hashing.sha256().hashString(orgFilePath, StandardCharsets.UTF_8)
                    .toString() +'/' + imageBuffer.capacity();

            CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture - save origin image : " + (mFilterIndex + 1) + ":" +
                    mFilterIntensity * FILTER_INTENSITY_INTERVAL + ":" + mIsUserGenerated + ", hashKey : " + hashKey);
            // If the JSON builds, the bundle gets a pair of 4 and a map with the JSON at key 0 and
            // the hash key at key 1; if getSefValue returns null nothing is attached, but the
            // provider row is still inserted.
            Optional.ofNullable(getSefValue(orgFilePath, mIsUserGenerated, mFilterName, mFilterIntensity * FILTER_INTENSITY_INTERVAL)).ifPresent(
                    value -> {
                        extra.put(ExtraBundle.SEF_CONTROL_PROCESS, new Pair<>(
                                4,
                                new HashMap<Integer, byte[]>() {{
                                    put(0, value.getBytes());
                                    put(1, hashKey.getBytes());
                                }}));
                    });
            insertToDB(hashKey, orgFilePath, imageBuffer.capacity());
            // From here the companion YUV buffer replaces the compressed one: it is marked
            // YUV_420_888, removed from the bundle and rewound so processImage reads from the
            // start.
            imageBuffer = extra.get(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER);
            imageBuffer.getImageInfo().setFormat(ImageFormat.YUV_420_888);
            extra.remove(ExtraBundle.DATA_EXTRA_IMAGE_BUFFER);
            imageBuffer.rewind();
            output = imageBuffer;

            inputBuffer = imageBuffer;
            // This re-reads the compressed picture's stride info, which only the log below uses;
            // processImage takes strides from the buffer it is given.
            strideInfo = info.getStrideInfo();
        } else {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "processPicture fail - unsupported format = " + format);
            CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture X");
            return inputBuffer;
        }

        // Both list-based modes filter with the filter chosen in setEffect, with no further
        // checks.
        if (mEffectMode == EFFECT_MODE_BASIC || mEffectMode == EFFECT_MODE_USER_GENERATED) {
            CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture: effect mode=%d, filterId=%s, intensity=%d, picture size=%s, %s",
                    mEffectMode, mFilterName, mFilterIntensity, pictureSize, strideInfo);
            output = processImage(inputBuffer);
        } else if (mEffectMode == EFFECT_MODE_FACE_SHAPE_CORRECTION) {
            if (mSemFilterBufferedProcessor != null) {
                CamCapability camCapability = extra.get(ExtraBundle.INFO_CAMCAPABILITY);
                // Capability from the extra bundle wins; the one from the constructor or
                // reconfigure is the fallback.
                camCapability = Optional.ofNullable(camCapability).orElse(mCamCapability);

                // Correction runs only for front-facing lenses; other lenses get the unfiltered
                // output.
                if (camCapability.getLensFacing() == CameraMetadata.LENS_FACING_FRONT) {
                    Integer sensorStreamType = null;
                    // With sensor crop support, the stream type in the result selects the active
                    // array size; otherwise null is passed.
                    if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                        sensorStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                    }
                    Face[] faces = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
                    // set has flip info
                    boolean hasFlip = false;
                    Integer flipModeInResult = SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE);
                    if (flipModeInResult != null) {
                        hasFlip = flipModeInResult.equals(1); // 1 means METADATA_SCALER_FLIP_MODE_HORIZONTAL_FLIP
                    }

                    // Face bounds are in active-array coordinates, so this size is used both to
                    // mirror and to normalize them.
                    Rect activeArraySize = camCapability.getSensorInfoActiveArraySize(sensorStreamType);
                    boolean isActivated = setFaceInfo(faces, activeArraySize, hasFlip);

                    // processImage runs only when setFaceInfo accepted a face and set its
                    // parameters.
                    if (isActivated) {
                        output = processImage(inputBuffer);
                    }
                }
            }
        } else {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "processPicture fail - invalid effect mode");
        }

        CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture X");
        return output;
    }

    /**
     * Picks the face with the largest bounds, mirrors it horizontally when flipped, normalizes it
     * to the active array and passes face count and rectangle to the filter. Returns false when
     * not activated, when faces is null or empty, or when there is no processor. Example: faces of
     * 100x100 and 120x80 have areas 10000 and 9600, so the first is chosen.
     */
    public boolean setFaceInfo(Face[] faces, Rect activeArraySize, boolean hasFlip) {
        boolean isActivated = isActivated();

        if (!isActivated) {
            return false;
        }

        if (null == faces) {
            CLog.w(SEC_EFFECT_PROCESSOR_TAG, "faces is null");
            return false;
        }

        if (faces.length == 0) {
            CLog.w(SEC_EFFECT_PROCESSOR_TAG, "faces.length is 0");
            return false;
        }

        boolean isVerified = false;

        if (mSemFilterBufferedProcessor != null) {
            isVerified = true;

            // setFilterParameter for selected face info
            int pivotArea = 0;
            Rect selectedFaceRect = faces[0].getBounds();

            // This keeps the face with the largest bounds area. On ties the earlier face is kept.
            // If all areas are 0, faces[0] is used.
            for (Face face : faces) {
                int size = face.getBounds().width() * face.getBounds().height();
                if (size > pivotArea) {
                    selectedFaceRect = face.getBounds();
                    pivotArea = size;
                }
            }

            if (hasFlip) {
                // mirror the face rect when the result is flipped
                CalculationUtils.convertRectToHorizontalFlippedRect(selectedFaceRect,
                        new Size(activeArraySize.width(), activeArraySize.height()));
            }

            // normalize face rect against the active array
            CalculationUtils.convertRectImageBaseToNormalizeArrayBase(selectedFaceRect,
                    activeArraySize.width(), activeArraySize.height());
            CLog.i(SEC_EFFECT_PROCESSOR_TAG, "normalize face rect : " + selectedFaceRect);

            // Locale.UK gives plain ASCII digits whatever the device locale; PP is always 1.
            mSemFilterBufferedProcessor.setFilterParameter(String.format(Locale.UK,
                    "FA=%d,LE=%d,TO=%d,RI=%d,BO=%d,PP=%d",
                    faces.length,
                    selectedFaceRect.left,
                    selectedFaceRect.top,
                    selectedFaceRect.right,
                    selectedFaceRect.bottom,
                    1));
        }
        return isVerified;
    }

    /**
     * Copies the whole buffer into an array, runs the current filter with width, height, row
     * stride and height slice, and wraps the result in a new buffer. The input is rewound after
     * the copy so callers can read it again, and the output is rewound so consumers read from the
     * start.
     */
    private ImageBuffer processImage(ImageBuffer inputBuffer) {
        byte[] inputData;
        byte[] outputData;

        final ImageInfo info = inputBuffer.getImageInfo();
        final Size pictureSize = info.getSize();
        final ImageInfo.StrideInfo strideInfo = info.getStrideInfo();

        inputData = new byte[inputBuffer.capacity()];
        inputBuffer.get(inputData);
        inputBuffer.rewind();

        FileUtils.dumpImageIfEnabled(inputData, "EffectBeforeAppliedImage", info);

        // apply the selected filter
        outputData = mSemFilterBufferedProcessor.processImage(inputData,
                                pictureSize.getWidth(),
                                pictureSize.getHeight(),
                                1,
                                strideInfo.getRowStride(),
                                strideInfo.getHeightSlice(),
                                false
                                );

        FileUtils.dumpImageIfEnabled(outputData, "EffectAfterAppliedImage", info);
        ImageInfo outputInfo = new ImageInfo(inputBuffer.getImageInfo());
        // Output keeps the input's metadata, but its stride info is rebuilt from the picture size
        // alone.
        outputInfo.setStrideInfo(new ImageInfo.StrideInfo(pictureSize));

        // Sized to what the filter returned, not to the input's capacity.
        ImageBuffer output = ImageBuffer.allocate(outputData.length, outputInfo);
        output.put(outputData);
        output.rewind();

        return output;
    }

    /**
     * Builds nested JSON: an inner object with filterIndication, filterType and alphaValue, plus
     * myFilterLUT for user filters, is serialized and stored as effectValue beside originalPath
     * and sepVersion. Any exception, including a .sel file that decodeFile cannot read and returns
     * as null, is logged and yields null.
     */
    public String getSefValue(String originalImagePath, boolean isUserGenerated, String filterIndication, int alphaValue) {
        String result = null;
        try {
            JSONObject effects = new JSONObject();

            // add my filter's LUT
            int filterType = NON_DESTRUCTIVE_GPU_FILTER_TYPE;
            if (isUserGenerated) {
                filterType = NON_DESTRUCTIVE_MY_FILTER_TYPE;
                Bitmap bm = BitmapFactory.decodeFile(MY_FILTER_DIR + '/' + filterIndication + SEL_EXT);
                byte[] data = new byte[bm.getByteCount()];
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture - bitmap.getByteCount() : " + bm.getByteCount());
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.rewind();
                bm.copyPixelsToBuffer(buffer);

                // SHA-256 hex of the raw pixel bytes, so files with identical pixels give the same
                // value.
                String lut = Hashing.sha256().hashBytes(data).toString();

                effects.put("myFilterLUT", lut);
                CLog.i(SEC_EFFECT_PROCESSOR_TAG, "processPicture - myFilterLUT : " + lut + ", : " + MY_FILTER_DIR + '/' + filterIndication + SEL_EXT);
            }

            // With no filter chosen this is null, and org.json's put with a null value removes the
            // key, so it is left out.
            effects.put("filterIndication", filterIndication);
            effects.put("filterType", filterType);
            effects.put("alphaValue", alphaValue);

            // effectValue is held as a string, so readers must parse the JSON a second time.
            String effectValue = effects.toString();

            JSONObject object = new JSONObject();
            object.put("originalPath", originalImagePath);
            object.put("effectValue", effectValue);
            object.put("sepVersion",mSepVersion);
            result = object.toString();
        } catch (Exception e) {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "getEffectValue is failed : " + e.toString());
        }
        return result;
    }

    /**
     * Writes one row with hash key, original path and byte size. A null URI is only logged and
     * exceptions are caught, so a failed insert does not stop processPicture.
     */
    private void insertToDB(String hash, String originalImagePath, int imageSize) {
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("path", originalImagePath);
        values.put("_size", imageSize);
        Uri uri = null;
        try {
            CLog.i(SEC_EFFECT_PROCESSOR_TAG, "insertToDB : start");
            uri = mContext.getContentResolver().insert(NON_DESTRUCTION_URI, values);
            if(uri == null) {
                CLog.w(SEC_EFFECT_PROCESSOR_TAG, "insertToDB is failed : result uri is null");
            }
            CLog.i(SEC_EFFECT_PROCESSOR_TAG, "insertToDB : end ("+ uri +")");
        } catch (Exception e) {
            CLog.e(SEC_EFFECT_PROCESSOR_TAG, "insertToDB is failed : " + e);
        }
    }

    /**
     * Drops the manager and releases the processor; mode and filter fields keep their values, but
     * setEffectMode and setEffect fail until onInitialized runs again.
     */
    @Override
    protected void onDeinitialized() {
        super.onDeinitialized();
        mSemFilterManager = null;
        CLog.v(SEC_EFFECT_PROCESSOR_TAG, "onDeinitialized : mSemFilterBufferedProcessor = " + mSemFilterBufferedProcessor);
        if(mSemFilterBufferedProcessor != null) {
            mSemFilterBufferedProcessor.release();
            mSemFilterBufferedProcessor = null;
        }
    }

    /**
     * Creates a new manager and processor with no filter set; filter lists and choice are not
     * reapplied, so setEffectMode and setEffect must run again to set a filter.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParameters) {
        super.onInitialized(initParameters);
        mSemFilterManager = new SemFilterManager(mContext);
        mSemFilterBufferedProcessor = new SemFilterBufferedProcessor();
        CLog.v(SEC_EFFECT_PROCESSOR_TAG, "onInitialized : mSemFilterBufferedProcessor = " + mSemFilterBufferedProcessor);
        mSemFilterBufferedProcessor.initialize();
    }

    /**
     * Gets ERROR_UNKNOWN when processPicture finds no picture size.
     */
    public interface NodeCallback {
        void onError(int error);
    }
}
