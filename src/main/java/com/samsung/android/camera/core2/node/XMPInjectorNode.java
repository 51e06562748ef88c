package com.samsung.android.camera.core2.node;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageFile;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class XMPInjectorNode extends Node {
    private static final CLog.Tag XMP_INJECTOR_TAG = new CLog.Tag(XMPInjectorNode.class.getSimpleName());

    /**
     * The two commands differ only in their id (0 and 1). The argument types must stay in step
     * with the nativeCall arguments below.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_INJECT_XMP_FOR_HORIZONTAL_IMAGE_TO_FILE = new NativeNode.Command<Integer>(0, String.class, Size.class, int.class) {
    };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_INJECT_XMP_FOR_VERTICAL_IMAGE_TO_FILE = new NativeNode.Command<Integer>(1, String.class, Size.class, int.class) {
    };

    private XMPConfiguration mXMPConfiguration;
    private final NodeCallback mNodeCallback;

    public XMPInjectorNode(NodeCallback callback) {
        super(270, XMP_INJECTOR_TAG, true);

        ConditionChecker.checkNotNull(callback, "callback");

        mNodeCallback = callback;
    }

    /**
     * Requests the native module to inject XMP with the set parameters into the picture file.
     *
     * @param picture A ImageFile.
     * @param bundle A ExtraBundle.
     * @return An ImageFile.
     */
    @Override
    public synchronized ImageFile processPicture(ImageFile picture, ExtraBundle bundle) {
        CLog.i(XMP_INJECTOR_TAG, "processPicture E");

        int res;

        // A configuration must be set before the first picture. setXMPConfiguration rejects null,
        // so this only happens before that call.
        if (mXMPConfiguration == null) {
            CLog.e(XMP_INJECTOR_TAG, "processPicture X: failed because XMPConfiguration is null");
            mNodeCallback.onError();
            return null;
        }

        try {
            // imageType picks the native command. Both take the file path, cropped size and full
            // size in that order, matching the types declared in the Command definitions.
            switch (mXMPConfiguration.imageType) {
                case XMPConfiguration.HORIZONTAL_IMAGE_TYPE:
                    res = nativeCall(NATIVE_COMMAND_INJECT_XMP_FOR_HORIZONTAL_IMAGE_TO_FILE,
                            picture.getAbsolutePath(),
                            mXMPConfiguration.croppedSize,
                            mXMPConfiguration.fullSize);
                    // Any non-zero native result counts as failure. Every failure path reports
                    // onError and returns null, which stops the file from going further.
                    if (res != 0) {
                        CLog.e(XMP_INJECTOR_TAG, "processPicture X: failed NATIVE_COMMAND_INJECT_XMP_FOR_HORIZONTAL_IMAGE_TO_FILE (%d)", res);
                        mNodeCallback.onError();
                        return null;
                    }
                    break;

                case XMPConfiguration.VERTICAL_IMAGE_TYPE:
                    res = nativeCall(NATIVE_COMMAND_INJECT_XMP_FOR_VERTICAL_IMAGE_TO_FILE,
                            picture.getAbsolutePath(),
                            mXMPConfiguration.croppedSize,
                            mXMPConfiguration.fullSize);
                    if (res != 0) {
                        CLog.e(XMP_INJECTOR_TAG, "processPicture X: failed - NATIVE_COMMAND_INJECT_XMP_FOR_VERTICAL_IMAGE_TO_FILE (%d)", res);
                        mNodeCallback.onError();
                        return null;
                    }
                    break;
                default:
                    CLog.e(XMP_INJECTOR_TAG, "processPicture X: failed due to unknown imageType(%d)", mXMPConfiguration.imageType);
                    mNodeCallback.onError();
                    return null;
            }
        } catch (InvalidOperationException e) {
            CLog.e(XMP_INJECTOR_TAG, "processPicture X: fail - " + e);
            mNodeCallback.onError();
            return null;
        }

        CLog.i(XMP_INJECTOR_TAG, "processPicture X");

        return picture;
    }

    /**
     * Set the XMP configuration.
     *
     * @param xmpConfiguration XMP related configuration.
     * @see XMPConfiguration
     */
    public synchronized void setXMPConfiguration(XMPConfiguration xmpConfiguration) {
        CLog.v(XMP_INJECTOR_TAG, "setXMPConfiguration - %s", xmpConfiguration);

        ConditionChecker.checkNotNull(xmpConfiguration, "xmpConfiguration");

        mXMPConfiguration = xmpConfiguration;
    }

    /**
     * NodeCallback interface for informing error state of XMPInjectorNode
     */
    public interface NodeCallback {
        /**
         * Notifies the error which occurred at XMPInjectorNode
         */
        void onError();
    }

    /**
     * XMP Information class
     */
    public static class XMPConfiguration {
        public final Size croppedSize;
        public final int fullSize;
        public final int imageType;

        public static final int HORIZONTAL_IMAGE_TYPE = 0;
        public static final int VERTICAL_IMAGE_TYPE = 1;

        /**
         * XMPConfiguration class is used for setting information of XMP
         *
         * @param croppedSize cropped size.
         * @param fullSize full size.
         * @param imageType The direction of the image, horizontal direction or vertical direction
         * @see ImageType
         */
        public XMPConfiguration(Size croppedSize, int fullSize, @ImageType int imageType) {
            // No value is validated here. croppedSize may be null and imageType may be outside the
            // two constants, which processPicture reports as an unknown type.
            this.croppedSize = croppedSize;
            this.fullSize = fullSize;
            this.imageType = imageType;
        }

        /**
         * @return String of XMPConfiguration
         */
        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - croppedSize(%s), fullSize(%d), imageType(%d)",
                    getClass().getName(), croppedSize, fullSize, imageType);
        }

        /**
         * ImageType of XMPConfiguration class indicates the type of image as follows:
         * <p> - {@link XMPConfiguration#HORIZONTAL_IMAGE_TYPE} is for the horizontal image
         * <p> - {@link XMPConfiguration#VERTICAL_IMAGE_TYPE} is for the vertical image
         *
         * @see XMPConfiguration#imageType
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ImageType {
        }
    }
}
