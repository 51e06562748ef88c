/*
 * Writes contour data as plain text files inside a named folder under Android's external storage
 * root. Both writers follow the same path: they ensure the folder exists through createDirectory,
 * resolve the file name inside it, then stream the nested lists out with a PrintWriter. Each
 * contour or character block starts with a "#" line. They return the written file's absolute path,
 * or null when the folder is missing or writing fails.
 */
package com.zentetra.vig.research.doodle.textengine;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.vecmath.Vector3f;

public class TextFileUtils {

    /**
     * Log tag shared by both writers.
     */
    private static String TAG = TextFileUtils.class.getSimpleName();

    /**
     * Throwing here keeps the class static-only, even against reflective instantiation.
     */
    private TextFileUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Uses mkdir, so only the last path level is created and its parent must already exist;
     * failures are only printed, and callers check exists() afterwards to detect them.
     */
    public static void createDirectory(String dirName) {
        try {

            File folder = new File(Environment.getExternalStorageDirectory(), dirName);
            if (!folder.exists()) {
                folder.mkdir();
            }
        } catch (Exception e) {
            System.err.println("Not Able to create Directory" + e);
        }

    }

    public static String writeContoursToFile(String dirName, String fullPathName, ArrayList<ArrayList<Vector3f>> contours) {
        Log.d(TAG, "Creating File " + fullPathName);
        createDirectory(dirName);
        File baseDirectory = new File(Environment.getExternalStorageDirectory(), dirName);
        // Re-checking after createDirectory is how a failed mkdir is caught, since createDirectory
        // reports nothing to its caller.
        if (!baseDirectory.exists()) {
            Log.e(TAG, "Unable to create dir " + baseDirectory.getAbsolutePath());
            return null;
        }
        File file;
        try {
            file = new File(baseDirectory, fullPathName);
        } catch (Exception e) {
            Log.e(TAG, "File is not created " + fullPathName);
            Log.e(TAG, "Exception: " + e);
            return null;
        }

        String path = null;
        // The try-with-resources closes the PrintWriter and FileWriter even when the check below
        // throws.
        try (FileWriter fw = new FileWriter(file.getAbsolutePath());
             PrintWriter out = new PrintWriter(fw)) {
            for (int i = 0; i < contours.size(); ++i) {
                out.printf("#\n");
                ArrayList<Vector3f> ring = contours.get(i);
                for (int j = 0; j < ring.size(); ++j) {
                    Vector3f pt = ring.get(j);
                    // Writes one point per line with %f, for example a point (1, 2.5, 0) becomes
                    // "1.000000 2.500000 0.000000" in a locale using dot decimals.
                    out.printf("%f %f %f\n", pt.x, pt.y, pt.z);
                }
            }
            // PrintWriter swallows IOExceptions, so checkError is the only way a failed write
            // reaches the catch below and leaves path null.
            if (out.checkError()) {
                throw new IOException("Error while writing contour data");
            }
            Log.d(TAG, "Contour Data is Written ");
            path = file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Contour File is not created. Exception " + e);
        }
        Log.d(TAG, "Contour File Processing is Done");
        return path;
    }

    /**
     * Same layout as writeContoursToFile, but each inner list of integers becomes one
     * space-separated line under a "#" header per character.
     */
    public static String writePerCharacterContourToFile(String dirName, String fullPathName, ArrayList<ArrayList<ArrayList<Integer>>> charContours) {
        Log.d(TAG, "Creating File " + fullPathName);
        createDirectory(dirName);
        File baseDirectory = new File(Environment.getExternalStorageDirectory(), dirName);
        if (!baseDirectory.exists()) {
            Log.e(TAG, "Unable to create dir " + baseDirectory.getAbsolutePath());
            return null;
        }
        File file;
        try {
            file = new File(baseDirectory, fullPathName);
        } catch (Exception e) {
            Log.e(TAG, "File is not created " + fullPathName);
            Log.e(TAG, "Exception: " + e);
            return null;
        }
        String path = null;
        try (FileWriter fw = new FileWriter(file.getAbsolutePath());
             PrintWriter out = new PrintWriter(fw)) {
            for (int i = 0; i < charContours.size(); ++i) {
                out.printf("#\n");
                ArrayList<ArrayList<Integer>> ring = charContours.get(i);
                for (int j = 0; j < ring.size(); ++j) {
                    ArrayList<Integer> row = ring.get(j);
                    for (int k = 0; k < row.size(); ++k) {
                        // Each value is followed by a space, so the row [4, 7, 9] is written as "4
                        // 7 9 " before the newline.
                        out.printf("%d ", row.get(k));
                    }
                    out.printf("\n");
                }
            }
            if (out.checkError()) {
                throw new IOException("Error while writing contour data");
            }
            Log.d(TAG, "Contour Data is Written ");
            path = file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Contour File is not created. Exception " + e);
        }
        Log.d(TAG, "Contour File Processing is Done");
        return path;
    }
}
