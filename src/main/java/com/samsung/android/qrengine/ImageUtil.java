/*
 * Static helpers that move pixel data between Android Bitmaps and raw layouts: three-byte RGB,
 * four-byte-per-pixel arrays, YUV 4:2:0 frames (a flat array or an android.media.Image), JPEG
 * bytes and ARGB int arrays. Bitmaps can also be rotated, scaled, cropped and saved as JPEG. No
 * state is shared; each method works only on its arguments. The YUV converters write four bytes
 * per pixel with 255 last, the layout ARGB8888bytes2Bitmap strips back to three bytes. Both
 * methods taking an Image close it before returning, so callers must not use it afterwards.
 */
package com.samsung.android.qrengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class ImageUtil {
    public ImageUtil() {
    }

    /**
     * Reads the first width*height*3 bytes as R, G, B triples in row-major order and builds an
     * opaque ARGB_8888 Bitmap.
     */
    public static Bitmap RGB888bytes2Bitmap(byte[] bytes, int width, int height) {
        int[] colorData = new int[width * height];

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int index = y * width + x;
                int i = index * 3;
                byte r = bytes[i + 0];
                byte g = bytes[i + 1];
                byte b = bytes[i + 2];
                // The masks undo byte sign extension: (byte) 0xC8 is -56, and -56 << 16 is
                // 0xFFC80000, which the 0xFF0000 mask cuts to 0x00C80000. The leading constant
                // 0xFF000000 sets full alpha.
                int color = -16777216 | r << 16 & 16711680 | g << 8 & '\uff00' | b & 255;
                colorData[index] = color;
            }
        }

        return Bitmap.createBitmap(colorData, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The fourth byte of every group of four is dropped in place, so the caller's array no longer
     * holds four-byte data afterwards.
     */
    public static Bitmap ARGB8888bytes2Bitmap(byte[] bytes, int width, int height) {
        removeAlpha(bytes);
        return RGB888bytes2Bitmap(bytes, width, height);
    }

    /**
     * Keeps bytes whose index is not 3 mod 4, compacting them to the front: A0 A1 A2 A3 B0 B1 B2
     * B3 starts A0 A1 A2 B0 B1 B2. The array length is unchanged and its tail keeps its old bytes.
     */
    public static void removeAlpha(byte[] bytes) {
        int j = 0;
        int len = bytes.length;

        for (int i = 1; i <= len; ++i) {
            if (i % 4 != 0) {
                bytes[j] = bytes[i - 1];
                ++j;
            }
        }

    }

    public static Bitmap adjustPhotoRotation(Bitmap bm, int orientationDegree) {
        Matrix m = new Matrix();
        m.setRotate((float) orientationDegree, (float) bm.getWidth() / 2.0F, (float) bm.getHeight() / 2.0F);
        float targetX = 0.0F;
        float targetY = 0.0F;
        // Target is where the source's top-left corner must land: at 90 degrees (x, y) maps to (h
        // - y, x), at 270 to (y, w - x), and at any other angle the placement is the one for a
        // 180-degree turn, (w - x, h - y).
        if (orientationDegree == 90) {
            targetX = (float) bm.getHeight();
            targetY = 0.0F;
        } else if (orientationDegree == 270) {
            targetX = 0.0F;
            targetY = (float) bm.getWidth();
        } else {
            targetX = (float) bm.getWidth();
            targetY = (float) bm.getHeight();
        }

        float[] values = new float[9];
        m.getValues(values);
        // Matrix entries 2 and 5 are the x and y translation, i.e. where the source origin maps
        // now; the post-translation moves it exactly onto the target.
        float x1 = values[2];
        float y1 = values[5];
        m.postTranslate(targetX - x1, targetY - y1);
        // Width and height are swapped except at 180 degrees. Pixels the rotated image does not cover stay transparent.
        Bitmap rotatedBitmap = orientationDegree == 180 ? Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(bm.getHeight(), bm.getWidth(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(rotatedBitmap);
        canvas.drawBitmap(bm, m, paint);
        return rotatedBitmap;
    }

    /**
     * Each axis is scaled on its own, so aspect ratio is not kept: 100x50 to 200x200 gives factors
     * 2 and 4. Smaller targets shrink the image.
     */
    public static Bitmap enlarge(Bitmap bitmap, float targetWidth, float targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = targetWidth / (float) width;
        float scaleHeight = targetHeight / (float) height;
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Writes a quality-100 JPEG named fileName.jpg in the external storage root and returns that
     * path, or null if any exception occurs while creating, writing or closing it; an existing
     * file is overwritten.
     */
    public static String save(Bitmap bitmap, String fileName) {
        String myJpgPath = Environment.getExternalStorageDirectory().toString() + "/" + fileName + ".jpg";
        System.out.println(myJpgPath);

        try {
            File file = new File(myJpgPath);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("ImageUtil", "save file fail");
            return null;
        }

        return myJpgPath;
    }

    /**
     * The source is a Y plane of width*height bytes, then a quarter-size plane read as U at
     * frameSize and one read as V at frameSize*5/4; argbData must hold width*height*4 bytes.
     */
    public static void YUV_420P_bytes_2_ARGB_8888_bytes(byte[] argbData, byte[] yuv, int width, int height) {
        long startTime = System.currentTimeMillis();
        int frameSize = width * height;
        int uvRowStride = width / 2;
        int uvStartPos = frameSize;
        int vStartPos = frameSize + frameSize / 4;
        int uvPre = 0;
        int pos = 0;
        int index = 0;

        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                pos = i * width + j;
                int Y = yuv[pos] & 255;
                Y -= 16;
                if (Y < 0) {
                    Y = 0;
                }

                // Each 2x2 luma block shares one chroma sample: for width 4, pixel at row 1,
                // column 3 uses index 0 * 2 + 1 = 1.
                index = i / 2 * uvRowStride + j / 2;
                int V = (yuv[vStartPos + index] & 255) - 128;
                int U = (yuv[uvStartPos + index] & 255) - 128;
                // Fixed-point BT.601 with coefficients scaled by 1024 (1.164 becomes 1192, 1.596
                // becomes 1634); clamping to 262143, which is 2^18 - 1, makes the shift by 10
                // yield 0 to 255.
                int c = 1192 * Y;
                int b = c + 1634 * V;
                int a = c - 833 * V - 400 * U;
                c += 2066 * U;
                if (b < 0) {
                    b = 0;
                } else if (b > 262143) {
                    b = 262143;
                }

                if (a < 0) {
                    a = 0;
                } else if (a > 262143) {
                    a = 262143;
                }

                if (c < 0) {
                    c = 0;
                } else if (c > 262143) {
                    c = 262143;
                }

                // Bytes go out as the V-weighted term (red in BT.601), the green term, the
                // U-weighted term, then 255.
                argbData[uvPre++] = (byte) (b >> 10);
                argbData[uvPre++] = (byte) (a >> 10);
                argbData[uvPre++] = (byte) (c >> 10);
                argbData[uvPre++] = -1;
            }
        }

        System.out.println("YUV420PToARGB8888 cost:" + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Turns each luma byte into four output bytes, using each plane's row and pixel strides to
     * find its shared chroma sample. Output length is the Y buffer size times four, so any row
     * padding there is converted too.
     */
    public static byte[] fixedYuv420pImage2_ARGB_8888__Bytes(Image image) {
        int arr_cap = 0;
        int arr_offset = 0;
        int planeNumber = image.getPlanes().length;
        int[] planeArr = new int[planeNumber];

        for (int y = 0; y < planeNumber; ++y) {
            ByteBuffer byteBuffer = image.getPlanes()[y].getBuffer();
            if (byteBuffer != null) {
                System.out.println("byte buffer size: " + byteBuffer.remaining());
                planeArr[y] = byteBuffer.remaining();
            }
        }

        arr_cap = planeArr[0];
        byte[] dataimg = new byte[arr_cap * 4];
        // ratio is only printed; the conversion does not use it.
        int ratio = planeArr[0] / planeArr[1];
        System.out.println("ratio: " + ratio);
        Image.Plane[] planes = image.getPlanes();
        int yValue = 0;

        for (int x = 0; x < arr_cap; ++x) {
            yValue = (planes[0].getBuffer().get(x) & 255) - 16;
            int remaining = planes[1].getBuffer().remaining();
            // With Y row stride 640, chroma row stride 640 and pixel stride 2, x = 1283 is row 2,
            // column 3, giving 1 * 640 + 1 * 2 = 642.
            int uvIndex = x / planes[0].getRowStride() / 2 * planes[1].getRowStride() + x % planes[0].getRowStride() / 2 * planes[1].getPixelStride();
            int v = 0;
            int u = 0;
            // Absolute get(int) leaves the position alone, so remaining stays the same each pass;
            // an index at or past it leaves the chroma value 0.
            if (remaining > uvIndex) {
                v = (planes[1].getBuffer().get(uvIndex) & 255) - 128;
            }

            remaining = planes[2].getBuffer().remaining();
            if (remaining > uvIndex) {
                u = (planes[2].getBuffer().get(uvIndex) & 255) - 128;
            }

            // chroma samples are interleaved, so odd chroma indices take them in swapped order
            if (uvIndex % 2 == 1) {
                int temp = v;
                v = u;
                u = temp;
            }

            if (yValue < 0) {
                yValue = 0;
            }

            int b = 1192 * yValue;
            int r = b + 1634 * v;
            int g = b - 833 * v - 400 * u;
            b += 2066 * u;
            if (r < 0) {
                r = 0;
            } else if (r > 262143) {
                r = 262143;
            }

            if (g < 0) {
                g = 0;
            } else if (g > 262143) {
                g = 262143;
            }

            if (b < 0) {
                b = 0;
            } else if (b > 262143) {
                b = 262143;
            }

            dataimg[arr_offset++] = (byte) (r >> 10);
            dataimg[arr_offset++] = (byte) (g >> 10);
            dataimg[arr_offset++] = (byte) (b >> 10);
            dataimg[arr_offset++] = -1;
        }

        image.close();
        return dataimg;
    }

    /**
     * Packs the whole Y buffer into a width*height*3/2 array, then one byte per chroma sample from
     * each later plane in plane order. If the planes hold more bytes than that, put throws
     * BufferOverflowException.
     */
    public static byte[] yuv420pImage2Bytes(Image image) {
        byte[] data = null;
        ByteBuffer buffer = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 3 / 2);
        int planeNumber = image.getPlanes().length;
        int[] arr = new int[planeNumber];

        for (int i = 0; i < planeNumber; ++i) {
            ByteBuffer byteBuffer = image.getPlanes()[i].getBuffer();
            if (byteBuffer != null) {
                System.out.println("byte buffer size: " + byteBuffer.remaining());
                arr[i] = byteBuffer.remaining();
                if (i == 0) {
                    buffer.put(byteBuffer);
                } else if (arr[0] == arr[1] * 2 || arr[0] == (arr[1] + 1) * 2) {
                    for (int j = 0; j < byteBuffer.remaining(); j += 2) {
                        buffer.put(byteBuffer.get(j));
                    }
                } else if (arr[0] == arr[1] * 4) {
                    buffer.put(byteBuffer);
                }
            }
        }

        image.close();
        System.out.println(buffer.array().length);
        // The backing array is returned at full capacity, however much was filled.
        data = buffer.array();
        return data;
    }

    /**
     * Gives null for null input, and BitmapFactory gives null for bytes it cannot decode.
     */
    public static Bitmap jpegBytesToBitmap(byte[] jpegbytes) {
        Bitmap resultBitmap = null;
        if (jpegbytes != null) {
            resultBitmap = BitmapFactory.decodeByteArray(jpegbytes, 0, jpegbytes.length);
        }

        return resultBitmap;
    }

    /**
     * Drops alpha and writes R, G, B per pixel: 0x80102030 becomes 0x10, 0x20, 0x30.
     */
    public static byte[] argbIntArray_to_rgbByteArray(int[] argbArr) {
        byte[] rgbhas3bytesPerPixel = new byte[argbArr.length * 3];
        byte r = 0;
        byte g = 0;
        byte b = 0;

        for (int i = 0; i < argbArr.length; ++i) {
            r = (byte) ((argbArr[i] & 16711680) >> 16);
            g = (byte) ((argbArr[i] & '\uff00') >> 8);
            b = (byte) (argbArr[i] & 255);
            rgbhas3bytesPerPixel[i * 3] = r;
            rgbhas3bytesPerPixel[i * 3 + 1] = g;
            rgbhas3bytesPerPixel[i * 3 + 2] = b;
        }

        return rgbhas3bytesPerPixel;
    }

    /**
     * getPixels with stride equal to width packs rows with no gaps, so pixel (x, y) sits at y *
     * width + x.
     */
    public static byte[] bitmapToRGBbytes(Bitmap mbitmap) {
        int[] temp = new int[mbitmap.getWidth() * mbitmap.getHeight()];
        mbitmap.getPixels(temp, 0, mbitmap.getWidth(), 0, 0, mbitmap.getWidth(), mbitmap.getHeight());
        System.out.println("temp size :" + temp.length);
        System.out.println("bitmap size :" + mbitmap.getWidth() + ": " + mbitmap.getHeight());
        byte[] rgbhas3bytesPerPixel = argbIntArray_to_rgbByteArray(temp);
        return rgbhas3bytesPerPixel;
    }

    /**
     * Same extraction as argbIntArray_to_rgbByteArray but blue first: 0xFF102030 becomes 0x30,
     * 0x20, 0x10.
     */
    public static byte[] argbIntArray_to_bgrByteArray(int[] argbArr) {
        byte[] rgbhas3bytesPerPixel = new byte[argbArr.length * 3];
        byte r = 0;
        byte g = 0;
        byte b = 0;

        for (int i = 0; i < argbArr.length; ++i) {
            r = (byte) ((argbArr[i] & 16711680) >> 16);
            g = (byte) ((argbArr[i] & '\uff00') >> 8);
            b = (byte) (argbArr[i] & 255);
            rgbhas3bytesPerPixel[i * 3] = b;
            rgbhas3bytesPerPixel[i * 3 + 1] = g;
            rgbhas3bytesPerPixel[i * 3 + 2] = r;
        }

        return rgbhas3bytesPerPixel;
    }

    public static byte[] bitmapToBGRbytes(Bitmap mbitmap) {
        int[] temp = new int[mbitmap.getWidth() * mbitmap.getHeight()];
        mbitmap.getPixels(temp, 0, mbitmap.getWidth(), 0, 0, mbitmap.getWidth(), mbitmap.getHeight());
        System.out.println("temp size :" + temp.length);
        System.out.println("bitmap size :" + mbitmap.getWidth() + ": " + mbitmap.getHeight());
        byte[] rgbhas3bytesPerPixel = argbIntArray_to_bgrByteArray(temp);
        return rgbhas3bytesPerPixel;
    }

    /**
     * Right and bottom are exclusive, so (10, 20, 30, 50) gives a 20x30 crop; createBitmap throws
     * IllegalArgumentException if the rectangle leaves the source.
     */
    public static Bitmap rectBitmap(Bitmap bitmap, int left, int top, int right, int bottom) {
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top, null, false);
    }
}
