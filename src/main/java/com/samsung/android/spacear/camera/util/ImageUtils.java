/*
 * Static helpers for the camera's image and media work. They decode bitmaps from resources,
 * content URIs, JPEG bytes and camera Image frames, and transform them with RenderScript or Canvas
 * (blur, YUV to RGB, rotation, rounded corners). They also grab a video's first frame as a
 * thumbnail and write encoded image bytes to a directory or a content URI. No state is shared, so
 * calls can come in any order; several methods log failures and return null or false instead of
 * throwing. makeBitmap sizes its decode through computeSampleSize, which builds on
 * computeInitialSampleSize.
 */
package com.samsung.android.spacear.camera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.samsung.android.graphics.spr.SemPathRenderingDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImageUtils {
    public static final String DB_GROUP_ID = "group_id";
    public static final Uri DB_SEC_MEDIA_URI = Uri.parse("content://secmedia/media");
    /**
     * The same directory and file paths appear as literals in
     * RecordingUtil.makeHighLightVideoFile.
     */
    public static final String HIGHLIGHT_VIDEO_METADATA_FILE_PATH = "/data/media/0/DCIM/.metadata";
    public static final String HIGHLIGHT_VIDEO_METADATA_PATH = "/data/media/0/DCIM/.metadata/HighLight.meta";
    protected static final String TAG = "ImageUtils";

    private ImageUtils() {
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size; the input bitmap is left untouched.
     */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        Bitmap bitmapOut = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        // The blur intrinsic is created with a 4-byte-per-pixel element, so a 2-byte RGB_565
        // bitmap is first copied to ARGB_8888 to match it.
        Allocation tmpIn = bitmap.getConfig() == Bitmap.Config.RGB_565 ? Allocation.createFromBitmap(rs, bitmap.copy(Bitmap.Config.ARGB_8888, false)) : Allocation.createFromBitmap(rs, bitmap);
        Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts radii up to 25, so this is close to the strongest blur it
        // offers.
        theIntrinsic.setRadius(24.9f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(bitmapOut);
        rs.destroy();
        return bitmapOut;
    }

    /**
     * Turns the raw factor from computeInitialSampleSize into a usable inSampleSize: a power of
     * two up to 8, otherwise a multiple of 8. For example, 5 is doubled 1, 2, 4, 8 and gives 8,
     * while 10 gives (10 + 7) / 8 * 8 = 16.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        if (initialSize <= 8) {
            int roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
            return roundedSize;
        }
        return ((initialSize + 7) / 8) * 8;
    }

    /**
     * Expects yuv to hold one full frame of width by height in the layout the YuvToRGB intrinsic
     * reads; the input allocation is one-dimensional and sized by the byte count, and the output
     * is a width by height RGBA grid.
     */
    public static Bitmap convertYuvToRGB(Context context, byte[] yuv, int width, int height) {
        Bitmap rgbOutput = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.RGBA_8888(rs));
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(yuv.length);
        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Type inputType = yuvType.create();
        Type outputType = rgbaType.create();
        Allocation in = Allocation.createTyped(rs, inputType, 1);
        Allocation out = Allocation.createTyped(rs, outputType, 1);
        in.copyFrom(yuv);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        out.copyTo(rgbOutput);
        // The result has already been copied into rgbOutput, so every RenderScript object can be
        // released before returning.
        rs.destroy();
        inputType.destroy();
        outputType.destroy();
        yuvToRgbIntrinsic.destroy();
        in.destroy();
        out.destroy();
        return rgbOutput;
    }

    public static String createFileName(long dateTaken) {
        // In this Android pattern, kk is the hour of day from 01 to 24, so names sort by time of
        // capture.
        return DateFormat.format("yyyyMMdd_kkmmss", dateTaken).toString();
    }

    /**
     * Path-rendered drawables cannot be decoded by BitmapFactory, so their rendered bitmap is
     * copied instead; any other resource is decoded from its file.
     */
    public static Bitmap getBitmap(Resources resources, int id) {
        Drawable drawable = resources.getDrawable(id, null);
        return drawable instanceof SemPathRenderingDrawable ? Bitmap.createBitmap(((SemPathRenderingDrawable) drawable).getBitmap()) : BitmapFactory.decodeResource(resources, id);
    }

    /**
     * Same logic as the Resources overload, taking the Resources from the context.
     */
    public static Bitmap getBitmap(Context context, int resourceId) {
        Drawable drawable = context.getResources().getDrawable(resourceId, null);
        return drawable instanceof SemPathRenderingDrawable ? Bitmap.createBitmap(((SemPathRenderingDrawable) drawable).getBitmap()) : BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * Packs the three planes into one array in the order plane 0, plane 2, plane 1, has YuvImage
     * compress it to a full-quality JPEG, then decodes that JPEG back into a bitmap. A null image
     * gives null.
     */
    public static Bitmap getBitmapFromImage(Image image) {
        if (image == null) {
            return null;
        }
        ByteBuffer buffer2 = image.getPlanes()[0].getBuffer();
        ByteBuffer buffer0 = image.getPlanes()[1].getBuffer();
        ByteBuffer buffer1 = image.getPlanes()[2].getBuffer();
        int buffer0Size = buffer2.remaining();
        int buffer1Size = buffer0.remaining();
        int buffer2Size = buffer1.remaining();
        byte[] data = new byte[(buffer0Size + buffer1Size + buffer2Size)];
        // The second and third copies swap plane order: the bytes of plane 2 go straight after
        // plane 0, and plane 1 comes last.
        buffer2.get(data, 0, buffer0Size);
        buffer1.get(data, buffer0Size, buffer2Size);
        buffer0.get(data, buffer0Size + buffer2Size, buffer1Size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The crop rect spans the whole frame and quality 100 keeps the JPEG round trip as close
        // to lossless as the format allows.
        new YuvImage(data, 17, image.getWidth(), image.getHeight(), null).compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, out);
        byte[] imageBytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Returns null when the resolver gives no stream, when opening or closing fails, or when the
     * data cannot be decoded.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getBitmapFromUri : inputStream FileNotFoundException");
        } catch (IOException e2) {
            Log.e(TAG, "getBitmapFromUri : inputStream IOException");
        }
        return bitmap;
    }

    public static Drawable getCircledBitmapDrawable(Resources res, Bitmap srcBitmap) {
        RoundedBitmapDrawable outBitmap = RoundedBitmapDrawableFactory.create(res, srcBitmap);
        outBitmap.setCircular(true);
        outBitmap.setAntiAlias(true);
        return outBitmap;
    }

    /**
     * A storageType of 1 selects the SD card root; any other value selects the primary external
     * storage. Both append the same DCIM subfolder.
     */
    public static String getMediaSavingDir(int storageType) {
        String dir = storageType == 1 ? StorageUtils.getExternalSDStoragePath() + "/DCIM/AR Canvas" : StorageUtils.getExternalStoragePath() + "/DCIM/AR Canvas";
        return dir;
    }

    /**
     * Returns null when the package is not installed, so callers must check the result.
     */
    public static Resources getResources(Context context, String app) {
        try {
            return context.getPackageManager().getResourcesForApplication(app);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to obtain resources for " + app);
            return null;
        }
    }

    /**
     * A zero angle returns the same instance rather than a copy, so callers must not recycle the
     * input and keep the output. For 90 or 270 degrees the result has width and height swapped,
     * because createBitmap sizes the output to the rotated bounds.
     */
    public static Bitmap getRotateBitmap(Bitmap bitmap, int rotateDegrees) {
        if (rotateDegrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate((float) rotateDegrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN so source
     * pixels survive only inside the mask and the corners stay transparent.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent so the area outside the mask has alpha 0 for
        // SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Uses filePath when it is not null and falls back to fileDescriptor only then. Returns the
     * frame at time 0, or null when the retriever throws a RuntimeException.
     */
    public static Bitmap getVideoThumbnail(String filePath, FileDescriptor fileDescriptor, int width, int height, boolean useVideoSize) {
        // release() may declare a checked exception; it is passed on unchanged
        try {
            Bitmap bitmap = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (filePath != null) {
                    retriever.setDataSource(filePath);
                } else {
                    retriever.setDataSource(fileDescriptor);
                }
                retriever.semSetVideoSize(width, height, false, false);
                bitmap = retriever.getFrameAtTime(0);
            } catch (RuntimeException e2) {
                Log.e(TAG, "getVideoThumbnail : " + e2.toString());
            } catch (Throwable th) {
                try {
                    retriever.release();
                } catch (RuntimeException e4) {
                    Log.e(TAG, "getVideoThumbnail : " + e4.toString());
                }
                throw th;
            }
            try {
                retriever.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "getVideoThumbnail : " + e.toString());
            }
            return bitmap;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static Bitmap getVideoThumbnail(String filePath, int width, int height, boolean useVideoSize) {
        return getVideoThumbnail(filePath, null, width, height, useVideoSize);
    }

    /**
     * False for a null config and for any config other than the four listed, such as hardware or
     * half-float bitmaps.
     */
    public static boolean isSupportedConfig(Bitmap bm) {
        Bitmap.Config config = bm.getConfig();
        if (config == null) {
            return false;
        }
        switch (config) {
            case ALPHA_8:
            case ARGB_4444:
            case RGB_565:
            case ARGB_8888:
                return true;
            default:
                return false;
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a sample
     * size chosen so the result has at most maxNumOfPixels pixels. Returns null on undecodable
     * data or on OutOfMemoryError.
     */
    public static Bitmap makeBitmap(byte[] jpegData, int maxNumOfPixels) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
            // BitmapFactory sets outWidth and outHeight to -1 when it cannot parse the header,
            // which marks the data as unusable.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }
            // A minSideLength of -1 means only the pixel budget limits the sample size.
            options.inSampleSize = computeSampleSize(options, -1, maxNumOfPixels);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Got oom exception ", ex);
            return null;
        }
    }

    /**
     * Returns false only when opening or writing the file throws; a failed mkdirs is logged, and
     * the write that follows then fails.
     */
    public static boolean writeImage(String dir, String filename, long time, ByteBuffer imageData) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w(TAG, "Failed to create directory");
        }
        File outFile = new File(dir, filename);
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            // clear() resets position to 0 and limit to capacity, so the whole backing buffer is
            // written, whatever was read from it before.
            out.getChannel().write((ByteBuffer) ((Buffer) imageData).clear());
        } catch (IOException e) {
            Log.e(TAG, "writeImage : failed to write - " + e.getMessage());
            return false;
        }
        // Stamps the file with the capture time given by the caller instead of the time of
        // writing.
        outFile.setLastModified(time);
        return true;
    }

    /**
     * Opens the URI in write mode and writes the buffer from position 0 to its capacity, as
     * writeImage does. A null descriptor or any I/O failure gives false.
     */
    public static boolean writeImageToUri(ContentResolver contentResolver, Uri fileFullPath, ByteBuffer bytes) {
        Log.d(TAG, "writeImageToUri");
        try (ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(fileFullPath, "w", null)) {
            if (parcelFileDescriptor == null) {
                Log.e(TAG, "Failed to write image, file descriptor is null.");
                return false;
            } else {
                new FileOutputStream(parcelFileDescriptor.getFileDescriptor()).getChannel().write((ByteBuffer) ((Buffer) bytes).clear());
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to write image, FileNotFoundException.");
            return false;
        } catch (IOException e2) {
            Log.e(TAG, "Failed to write image, IOException.");
            return false;
        }
        return true;
    }

    /**
     * lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels;
     * upperBound is the largest factor that keeps both sides at or above minSideLength, or 128
     * when there is no side limit. For a 4000 by 3000 image with a budget of 1,000,000 pixels and
     * no side limit, lowerBound is ceil(sqrt(12)) = 4 and upperBound is 128, so 4 is returned.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double h = (double) options.outHeight;
        double w = (double) options.outWidth;
        int lowerBound = maxNumOfPixels < 0 ? 1 : (int) Math.ceil(Math.sqrt((w * h) / ((double) maxNumOfPixels)));
        int upperBound = minSideLength < 0 ? 128 : (int) Math.min(Math.floor(w / ((double) minSideLength)), Math.floor(h / ((double) minSideLength)));
        // When the two limits conflict, the pixel budget wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if (maxNumOfPixels < 0 && minSideLength < 0) {
            return 1;
        }
        if (minSideLength < 0) {
            return lowerBound;
        }
        return upperBound;
    }

    // Rethrows any throwable without wrapping it or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // After erasure the cast is unchecked and never fails, so the original throwable is thrown
        // as is; the RuntimeException return type only lets callers write throw sneakyThrow(x) so
        // the compiler treats the branch as ending.
        throw (T) thrown;
    }
}
