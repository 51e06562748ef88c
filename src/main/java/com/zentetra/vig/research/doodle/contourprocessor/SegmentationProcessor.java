/*
 * Turns an ARGB pixel image into a segmentation mask by sending it to the shared ISSDKWrapper and
 * blocking until the SDK's callback delivers the mask bitmap. The constructor creates and
 * initializes the wrapper with this object as the listener, so onMaskUpdated fills the shared
 * aMask reference that processImage polls. processImage returns the mask's pixels as a
 * CustomImage, or null if creating the bitmap or reading the pixels throws. onDestroy drops the
 * wrapper instance.
 */
package com.zentetra.vig.research.doodle.contourprocessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;

import com.android.srib.is.SegmentationListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.vecmath.Vector2d;

public class SegmentationProcessor implements SegmentationListener {
    private static final String TAG = SegmentationProcessor.class.getSimpleName();

    /**
     * The SDK callback writes this and the thread in processImage reads it; AtomicReference makes
     * the callback's write visible to the polling loop.
     */
    private AtomicReference<Bitmap> aMask = new AtomicReference<>(null);
    // Image to be processed
    private Bitmap imageBitmap, maskBitmap;

    public SegmentationProcessor(Context context) {
        ISSDKWrapper.newInstance(context.getAssets(), context);
        // init receives this object as the SegmentationListener, which is how onMaskUpdated gets
        // called.
        ISSDKWrapper.getInstance().init(context, this);
    }

    public CustomImage processImage(CustomImage srcImage, ArrayList<Vector2d> interestPoints) {
        Log.d(TAG, "Processing Image. RGB buffer size " + srcImage.data.length + " " + srcImage.width + " " + srcImage.height);

        ArrayList<Point> points = new ArrayList<>();
        try {
            // srcImage.data must hold at least width*height ARGB ints; otherwise createBitmap
            // throws and null is returned.
            imageBitmap = Bitmap.createBitmap(srcImage.data, srcImage.width, srcImage.height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error in creating imagebuffer : " + e.getMessage());
            return null;
        }


        Log.d(TAG, "create bitmap");

        // Only the image center is sent as the interest point, e.g. a 640x480 image gives (320,
        // 240).
        points.add(new Point(srcImage.width / 2, srcImage.height / 2));

        Log.d(TAG, "Size of interest points : " + points.size());

        // Request the SDK for image segmentation. The results will be received via the
        // onMaskUpdated callback.
        aMask.set(null);
        ISSDKWrapper.getInstance().segmentImage(imageBitmap, points);

        // Busy-wait until the mask arrives.
        while (aMask.get() == null) {

        }

        try {
            // Reads the whole mask, with a row stride equal to its width, into one row-major ARGB
            // int array, so pixel (x, y) lands at index y*width + x.
            int[] pixels = new int[aMask.get().getWidth()*aMask.get().getHeight()];
            aMask.get().getPixels(pixels, 0, aMask.get().getWidth(), 0, 0, aMask.get().getWidth(), aMask.get().getHeight());
            return new CustomImage(pixels, aMask.get().getWidth(), aMask.get().getHeight());

        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error : " + e.getMessage());
            return  null;
        }
    }

    // Callback called to learn that the segmented image has become available.
    @Override
    public void onMaskUpdated(final Bitmap bitmap) {
        Log.d(TAG, "Mask received.");
        // A non-null bitmap ends the wait loop in processImage; a null bitmap leaves it waiting.
        aMask.set(bitmap);
    }

    protected void onDestroy() {
        // Clears the shared wrapper reference without deinitializing it, so a later
        // SegmentationProcessor constructor creates a fresh instance.
        ISSDKWrapper.getInstance().releaseInstance();
    }

    /**
     * Create a File for saving an image
     */
    private File getFileName(String prefix) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/_SegmentationData");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
        String mImageName = prefix + "_" + timeStamp + ".jpg";
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }

    private void storeImage(Bitmap image) {
        storeImage(image, "IMG");
    }

    private void storeMask(Bitmap image) {
        storeImage(image, "MASK");
    }

    private void storeImage(Bitmap image, String prefix) {
        Log.d(TAG, "Saving image.");

        File mediaFile = getFileName(prefix);

        if (mediaFile == null) {
            Log.d(TAG, "Error creating media file, check storage permissions: ");
            return;
        }
        Log.d(TAG, "Path for saving image : " + mediaFile.getAbsolutePath().toString());
        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }
    }
}
