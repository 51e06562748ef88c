/*
 * Writes EXIF or maker-note data into a JPEG picture through a native command chosen from the
 * stored ExifConfiguration. setExifConfiguration must come before processPicture. The
 * configuration is kept by reference and reused for every later picture until it is replaced, so
 * edits to its public fields affect later calls. Each failure calls NodeCallback.onError and
 * returns null: a missing configuration, missing metadata, an unknown write type, a native
 * exception or a null result.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.JpegUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExifManageNode extends Node {
    private static final CLog.Tag EXIF_MANAGE_TAG = new CLog.Tag(ExifManageNode.class.getSimpleName());

    /**
     * These are the only writeType values processPicture accepts. Any other value fails.
     */
    public static final int WRITE_EXIF_TYPE = 100;
    public static final int WRITE_MAKERNOTE_TYPE = 101;

    /**
     * Both commands take the picture, its capacity and the metadata, and differ only in key (1 or
     * 2). The empty bodies let Command read the DirectBuffer return type.
     */
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WRITE_EXIF =
            new NativeNode.Command<DirectBuffer>(1, DirectBuffer.class, Integer.class,
                    JpegUtils.JpegMetadata.class) {
            };
    private static final NativeNode.Command<DirectBuffer> NATIVE_COMMAND_WRITE_MAKERNOTE =
            new NativeNode.Command<DirectBuffer>(2, DirectBuffer.class, Integer.class,
                    JpegUtils.JpegMetadata.class) {
            };

    /**
     * Source-only marker on writeType, with no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    private ExifConfiguration mExifConfiguration;
    private final NodeCallback mNodeCallback;

    public interface NodeCallback {
        void onError();
    }

    public static class ExifConfiguration {
        @TYPE
        public int writeType;
        public JpegUtils.JpegMetadata jpegMetadata;
    }

    public ExifManageNode(NodeCallback callback) {
        super(240, EXIF_MANAGE_TAG, true);
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
    }

    public synchronized void setExifConfiguration(ExifConfiguration exifConfiguration) {
        ConditionChecker.checkNotNull(exifConfiguration, "exifConfiguration");
        mExifConfiguration = exifConfiguration;
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extra) {
        CLog.i(EXIF_MANAGE_TAG, "processPicture E");
        DirectBuffer ret;

        if (mExifConfiguration == null) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture X: failed because exifConfiguration is null");
            mNodeCallback.onError();
            return null;
        }

        if (mExifConfiguration.jpegMetadata == null) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture X: failed because jpegMetadata is null");
            mNodeCallback.onError();
            return null;
        }

        try {
            switch (mExifConfiguration.writeType) {
                case WRITE_EXIF_TYPE:
                    // picture.capacity() is autoboxed to Integer to match the command's second
                    // argument class.
                    ret = nativeCall(NATIVE_COMMAND_WRITE_EXIF, picture, picture.capacity(),
                            mExifConfiguration.jpegMetadata);
                    break;
                case WRITE_MAKERNOTE_TYPE:
                    ret = nativeCall(NATIVE_COMMAND_WRITE_MAKERNOTE, picture, picture.capacity(),
                            mExifConfiguration.jpegMetadata);
                    break;
                // For example, a new ExifConfiguration whose writeType was never set holds 0 and
                // fails here.
                default:
                    CLog.e(EXIF_MANAGE_TAG, "processPicture X: failed due to unknown write type " +
                            mExifConfiguration.writeType);
                    mNodeCallback.onError();
                    return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError();
            return null;
        }

        if (ret == null) {
            CLog.e(EXIF_MANAGE_TAG, "processPicture X: failed to write exif or makerNote");
            mNodeCallback.onError();
            return null;
        }

        CLog.i(EXIF_MANAGE_TAG, "processPicture X");
        // The native result is wrapped with the input picture's image info.
        return ImageBuffer.wrap(ret, picture.getImageInfo());
    }
}
