package com.samsung.android.camera.core2.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.net.URI;
import java.util.Locale;

/**
 * The wrapper class having the extra data which relates to the file
 * It behaves same like a File object.
 */
@SuppressWarnings({"java:S1192"})
public class ImageFile extends File {

    // Rejects a null file here, because the constructor reads its absolute path before any other
    // check.
    public static ImageFile wrap(@NonNull File file, ImageInfo imageInfo) {

        ConditionChecker.checkNotNull(file, "file");
        return new ImageFile(file, imageInfo);
    }

    // Never null and never replaced. The constructors and setImageInfo copy fields into it, so
    // later edits to the caller's ImageInfo do not show here.
    private final ImageInfo mImageInfo = new ImageInfo();

    /**
     * A generator to copy of file and extra data instance.
     * This member is only used by wrap()
     *
     * @param file   the file to be set. This constructor will not receive null.
     * @param imageInfo the data included in a file to be copied.
     */
    protected ImageFile(File file, ImageInfo imageInfo) {

        // A relative file becomes absolute in the wrapper.
        super(file.getAbsolutePath());

        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public ImageFile(File parent, @NonNull String child, ImageInfo imageInfo) {

        super(parent, child);
        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public ImageFile(@NonNull String pathname, ImageInfo imageInfo) {

        super(pathname);
        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public ImageFile(String parent, @NonNull String child, ImageInfo imageInfo) {

        super(parent, child);
        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public ImageFile(@NonNull URI uri, ImageInfo imageInfo) {

        super(uri);
        if (imageInfo != null) {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    public @NonNull ImageInfo getImageInfo() {

        return mImageInfo;
    }

    // Null clears the fields instead of dropping the object, so getImageInfo() stays non-null and
    // references already held by callers see the change.
    public void setImageInfo(@Nullable ImageInfo imageInfo) {

        if (imageInfo == null) {
            mImageInfo.clear();
        } else {
            mImageInfo.copyFrom(imageInfo);
        }
    }

    @Override
    public @NonNull String toString() {

        return String.format(
                Locale.UK,
                "%s - path(%s), size(%s), format(%s), timestamp(%d)",
                this.getClass().getSimpleName(),
                super.toString(),
                mImageInfo.getSize(),
                mImageInfo.getFormat(),
                mImageInfo.getTimestamp());
    }
}
