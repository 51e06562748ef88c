/*
 * A bundle maps typed Key constants to values in a ConcurrentHashMap. Producers fill it with put
 * or one of the obtain factories, and consumers read it with get using the same Key constant. put
 * and remove return the bundle so calls can be chained. The generic Key type ties each value's
 * class to its key, which is what makes the unchecked cast in get hold.
 */
package com.samsung.android.camera.core2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed key/value side channel that goes with a picture or a preview frame from the makers
 * through the processors to the nodes. Safe to share between threads; null values are not kept.
 */
public class ExtraBundle {
    /** {@link com.samsung.android.camera.core2.processor.ProcessRequest.ProcessType#IMMEDIATE_PROCESS} */
    public static final int PROCESS_TYPE_IMMEDIATE_PROCESS = 0;
    /** {@link com.samsung.android.camera.core2.processor.ProcessRequest.ProcessType#POST_PROCESS} */
    public static final int PROCESS_TYPE_POST_PROCESS = 1;

    /**
     * Keys are matched by instance, not name, so a value is readable only through the same
     * constant it was stored under. A new Key with an equal name finds nothing.
     */
    public static final Key<CamCapability> INFO_CAMCAPABILITY = new Key<>("info.camCapability");
    public static final Key<Integer> INFO_PROCESSED_OPTION = new Key<>("info.processedOption");
    public static final Key<Integer> INFO_CAPTURE_TYPE = new Key<>("info.captureType");
    public static final Key<Size> INFO_RESULT_CAPTURE_SIZE = new Key<>("info.resultCaptureSize");
    public static final Key<Integer> PROCESSOR_INFO_PROCESS_TYPE = new Key<>("processor.info.processType");
    public static final Key<Integer> PROCESS_FAIL_INFO = new Key<>("process.failInfo");
    public static final Key<Pair<Integer, Map<Integer, byte[]>>> SEF_CONTROL_PROCESS = new Key<>("sef.control.process");
    public static final Key<Integer> SEF_INFO_SAVE_DATA_TYPE = new Key<>("sef.info.saveDataType");
    public static final Key<Boolean> JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE = new Key<>("jpeg.info.needKeepOriginImage");
    public static final Key<ImageBuffer> DATA_EXTRA_IMAGE_BUFFER = new Key<>("data.extraImageBuffer");
    public static final Key<Rect[]> DATA_FACES = new Key<>("data.faces");
    public static final Key<int[]> DATA_FACE_IDS = new Key<>("data.faceIds");
    public static final Key<float[]> DATA_FACE_OUTLINE_POINT = new Key<>("data.faceOutlinePoint");
    public static final Key<File> MULTI_PICTURE_DATA_RESULT_FILE = new Key<>("multiPicture.data.resultFile");
    public static final Key<DirectBuffer> MULTI_PICTURE_DATA_EXTRA_IMAGE = new Key<>("multiPicture.data.extraImage");
    public static final Key<ImageBuffer> MULTI_PICTURE_DATA_CONFIDENCE = new Key<>("multiPicture.data.confidence");
    public static final Key<ImageBuffer> MULTI_PICTURE_DATA_TOF_DEPTH = new Key<>("multiPicture.data.tofDepth");
    public static final Key<Integer> MULTI_PICTURE_INFO_SEQUENCE_ID = new Key<>("multiPicture.info.sequenceId");
    public static final Key<Integer> MULTI_PICTURE_INFO_MAX_INPUT_COUNT = new Key<>("multiPicture.info.maxInputCount");
    public static final Key<Integer> MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT = new Key<>("multiPicture.info.maxYuvInputCount");
    public static final Key<Boolean> MULTI_PICTURE_INFO_MAIN_PHYSICAL_ID = new Key<>("multiPicture.info.mainPhysicalId");
    public static final Key<byte[]> NIGHT_INFO_PROCESS_RESULT = new Key<>("night.info.processResult");
    public static final Key<Integer> BOKEH_INFO_SEF_TYPE = new Key<>("bokeh.info.sefType");
    public static final Key<Face[]> SINGLE_BOKEH_INFO_PREVIEW_FACES = new Key<>("singleBokeh.info.previewFaces");
    public static final Key<Size> SINGLE_BOKEH_INFO_PREVIEW_SIZE = new Key<>("singleBokeh.info.previewSize");
    public static final Key<Integer> SINGLE_BOKEH_INFO_PREVIEW_STATUS = new Key<>("singleBokeh.info.previewStatus");
    public static final Key<Boolean> SINGLE_BOKEH_INFO_NEED_CROP_PICTURE = new Key<>("singleBokeh.info.needCropPicture");
    public static final Key<Boolean> SINGLE_BOKEH_INFO_RELIGHT_SUPPORTED = new Key<>("singleBokeh.info.relightSupported");
    public static final Key<byte[]> SINGLE_BOKEH_DATA_PREVIEW_COLOR = new Key<>("singleBokeh.data.previewColor");
    public static final Key<Integer> SINGLE_BOKEH_DATA_PREVIEW_COLOR_FORMAT = new Key<>("singleBokeh.data.previewColorFormat");
    public static final Key<int[][]> SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_X = new Key<>("singleBokeh.data.previewLandmarkX");
    public static final Key<int[][]> SINGLE_BOKEH_DATA_PREVIEW_LANDMARK_Y = new Key<>("singleBokeh.data.previewLandmarkY");
    public static final Key<Boolean> DUAL_BOKEH_INFO_RELIGHT_SUPPORTED = new Key<>("dualBokeh.info.relightSupported");
    public static final Key<Integer> BEAUTY_CONTROL_PREVIEW_BRIGHTEN = new Key<>("beauty.control.previewBrighten");
    public static final Key<Integer> CONTROL_PREVIEW_SENSOR_CAPTURE_EV = new Key<>("control.previewSensorCaptureEv");
    /** The maker's private settings, keyed by MakerPrivateKey. Readers view the map with their own key type. */
    @SuppressWarnings("rawtypes")
    public static final Key<ConcurrentHashMap> CONTROL_MAKER_PRIVATE_KEYS = new Key<>("control.makerPrivateKeys");
    public static final Key<Bitmap> WATERMARK_DATA_BITMAP = new Key<>("watermark.data.bitmap");

    /**
     * ConcurrentHashMap accepts no null keys or values. A null key passed to get, put or remove
     * throws NullPointerException.
     */
    private final ConcurrentHashMap<Key<?>, Object> mMap = new ConcurrentHashMap<>();

    public ExtraBundle() {
    }

    /**
     * Each call returns a fresh bundle; nothing is pooled or reused.
     */
    public static ExtraBundle obtain() {
        return new ExtraBundle();
    }

    /**
     * @param copy bundle whose entries are copied (shallow); null gives an empty bundle
     */
    public static ExtraBundle obtain(ExtraBundle copy) {
        ExtraBundle bundle = new ExtraBundle();
        if (copy != null) {
            // The copied values are the same objects as in the source bundle. If the source
            // changes during the copy, those changes may or may not appear in the new bundle.
            bundle.mMap.putAll(copy.mMap);
        }
        return bundle;
    }

    public static <T> ExtraBundle obtain(Key<T> key, T value) {
        // A null value leaves the new bundle empty, because put turns null into a removal.
        return new ExtraBundle().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        // Returns null for an absent key. The cast holds because only put(Key<T>, T) stores
        // entries.
        return (T) mMap.get(key);
    }

    /**
     * Puts a value; a null value removes the key.
     */
    public <T> ExtraBundle put(Key<T> key, T value) {
        // Null is mapped to removal because the backing map would reject a null value.
        if (value == null) {
            mMap.remove(key);
        } else {
            mMap.put(key, value);
        }
        return this;
    }

    public ExtraBundle remove(Key<?> key) {
        mMap.remove(key);
        return this;
    }

    @Override
    public String toString() {
        // Keys print by name through Key.toString. The order of entries is whatever the map
        // iterates.
        return "ExtraBundle" + mMap;
    }

    /**
     * Key of a value of type T. Keys are compared by identity.
     */
    public static class Key<T> {
        /**
         * Used only for display and logging; it plays no part in lookup.
         */
        private final String mName;

        public Key(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
