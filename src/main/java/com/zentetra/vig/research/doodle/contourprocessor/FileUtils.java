/*
 * Writes a list of 3D contour points to a text file in a folder under external storage, one point
 * per line, and returns the file's absolute path or null. writeContoursToFile first asks
 * createDirectory to make the folder. It then checks that the folder exists before opening the
 * file, because createDirectory swallows its own failures.
 */
package com.zentetra.vig.research.doodle.contourprocessor;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.vecmath.Vector3f;

public class FileUtils {
    private static String TAG = FileUtils.class.getSimpleName();
    /**
     * Throwing here stops the class from being created, even through reflection.
     */
    private FileUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static String writeContoursToFile(final String folderName , final String fileName,
                                                final ArrayList<Vector3f> contourPoints) {
        Log.d(TAG, "Creating File "+fileName);
        // createDirectory uses mkdir, which creates only the last path segment, so the folder's
        // parent directories must already exist; the exists check below is what catches a failed
        // creation.
        createDirectory(folderName);
        File fileDir = new File(Environment.getExternalStorageDirectory() ,folderName);
        if (!fileDir.exists()) {
            Log.e(TAG, "Unable to create dir "+fileDir.getAbsolutePath());
            return null;
        }
        File contourFile;

        try {
            contourFile = new File(fileDir, fileName);
        } catch (Exception e) {
            Log.e(TAG , "File is not created "+fileName);
            Log.e(TAG , "Exception: "+e);
            return null;
        }
        String path = null;
        try (FileWriter fileWriter = new FileWriter(contourFile.getAbsolutePath());
             PrintWriter pw = new PrintWriter(fileWriter)) {
            for (Vector3f p : contourPoints) {
                // Each point becomes one line of three space-separated floats with six decimals,
                // e.g. (1.5, 2, 0) gives "1.500000 2.000000 0.000000".
                pw.printf("%f %f %f\n", p.x, p.y, p.z);
            }
            Log.d(TAG, "Contour Data is Written ");
            // path is set only after every point has been written, so an IOException leaves it
            // null and the method returns null.
            path = contourFile.getAbsolutePath();

        } catch (IOException e) {
            Log.e(TAG , "Contour File is not created. Exception "+e);
        }
        Log.d(TAG, "Contour File Processing is Done");
        return path;
    }

    private static void createDirectory(String folderName) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), folderName);
            if (!folder.exists()) {
                folder.mkdir();
            }
        } catch (Exception e) {
            System.err.println("Not Able to create Directory" + e);
        }
    }
}
