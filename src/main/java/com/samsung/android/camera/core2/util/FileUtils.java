/*
 * Static helpers for file work around the camera pipeline. They create files and directories with
 * an optional POSIX permission string, write image data to files, copy a file into a content Uri,
 * pick a free numbered name when a target exists, split names into base and extension, and delete
 * files and directory trees. Debug dumps only happen when a system property is set, and they go
 * into a fixed dump directory that is created on demand. The File and buffer writers log failures
 * and return false or null, or just log in the dump case, while saveFromFileToUri and the Path
 * create helpers throw.
 */
package com.samsung.android.camera.core2.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SemSystemProperties;

import androidx.annotation.NonNull;

import com.samsung.android.camera.core2.exception.InvalidOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

public class FileUtils {
    private static final CLog.Tag TAG = new CLog.Tag(FileUtils.class.getSimpleName());

    /**
     * Returns the file as a new empty file, or null on any failure. An existing file is deleted
     * and recreated, so its old content is lost. For a new file, missing parent directories are
     * made first.
     */
    public static File createFile(File file) {
        if (file == null)
            return null;

        try {
            // The parent check is only needed in the else branch, because an existing file already
            // has a usable parent.
            if (file.exists())
                file.delete();
            else {
                File parentDir = file.getParentFile();

                if (parentDir == null) {
                    CLog.e(TAG, "createFile fail - can't find parentDir");
                    return null;
                }

                if (!parentDir.exists() && !parentDir.mkdirs()){
                    CLog.e(TAG, "createFile fail - can't create parentDir");
                    return null;
                }
            }

            file.createNewFile();
            return file;
        } catch (Exception e) {
            CLog.e(TAG, "createFile fail - " + e);
            return null;
        }
    }

    /**
     * Both dump switches are on only for the values "T" or "t". An unset property falls back to
     * "F", so dumping is off by default.
     */
    public static boolean isDumpPreviewImageEnabled() {
        String property = SemSystemProperties.get("log.tag.CAMERA_PREVIEW_DUMP", "F");
        return property.equals("T") || property.equals("t");
    }

    public static boolean isDumpCaptureImageEnabled() {
        String property = SemSystemProperties.get("log.tag.CAMERA_CAPTURE_DUMP", "F");
        return property.equals("T") || property.equals("t");
    }

    /**
     * Builds a name such as "cap_4000x3000_123456.jpg" from the size and timestamp. Any format
     * other than JPEG gets the "nv21" suffix. Nothing is written unless the capture dump property
     * is on.
     */
    public static void dumpImageIfEnabled(DirectBuffer buffer, String imageName, ImageInfo format) {
        if(isDumpCaptureImageEnabled()) {
            String path = String.format(Locale.UK, "%s_%dx%d_%d.%s"
                    , imageName
                    , format.getSize().getWidth(), format.getSize().getHeight()
                    , format.getTimestamp()
                    , format.getFormat() == ImageFormat.JPEG ? "jpg" : "nv21");
            dumpToFile(buffer, path);
        }
    }

    public static void dumpImageIfEnabled(byte[] buffer, String imageName, ImageInfo format) {
        if(isDumpCaptureImageEnabled()) {
            String path = String.format(Locale.UK, "%s_%dx%d_%d.%s"
                    , imageName
                    , format.getSize().getWidth(), format.getSize().getHeight()
                    , format.getTimestamp()
                    , format.getFormat() == ImageFormat.JPEG ? "jpg" : "nv21");
            dumpToFile(buffer, path);
        }
    }

    /**
     * Unlike the other overloads, this one always uses the "nv21" suffix and ignores the format
     * value.
     */
    public static void dumpImageIfEnabled(ByteBuffer buffer, String imageName, ImageInfo format) {
        if(isDumpCaptureImageEnabled()) {
            String path = String.format(Locale.UK, "%s_%dx%d_%d.%s"
                    , imageName
                    , format.getSize().getWidth(), format.getSize().getHeight()
                    , format.getTimestamp()
                    , "nv21");
            dumpToFile(buffer, path);
        }
    }

    public static void dumpToFile(DirectBuffer buffer, String fileName) {
        if(buffer == null || fileName == null) {
            return;
        }

        // The directory is made before the File is built so the write below can open a path in it.
        // If mkdirs fails, the write fails and is only logged.
        makeDirectory("/data/user/0/com.sec.android.app.camera/files/.dump");
        File file = new File("/data/user/0/com.sec.android.app.camera/files/.dump", fileName);
        try {
            buffer.get(file);
        } catch(Exception e) {
            CLog.e(TAG, "dumpToFile fail - " + e);
        }
    }

    public static void dumpToFile(byte[] buffer, String fileName) {
        if(buffer == null || fileName == null) {
            return;
        }

        makeDirectory("/data/user/0/com.sec.android.app.camera/files/.dump");
        File file = new File("/data/user/0/com.sec.android.app.camera/files/.dump", fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer);
        } catch (IOException e) {
            CLog.e(TAG, "dumpToFile fail - " + e);
        }
    }

    /**
     * FileChannel.write copies from the buffer's position to its limit and advances the position.
     * The caller's buffer is left consumed.
     */
    public static void dumpToFile(ByteBuffer buffer, String fileName) {
        if(buffer == null || fileName == null) {
            return;
        }

        makeDirectory("/data/user/0/com.sec.android.app.camera/files/.dump");
        File file = new File("/data/user/0/com.sec.android.app.camera/files/.dump", fileName);
        try (FileOutputStream out = new FileOutputStream(file);
             FileChannel channel = out.getChannel()){
            channel.write(buffer);
        } catch(IOException e) {
            CLog.e(TAG, "dumpToFile fail - " + e);
        }
    }

    /**
     * Returns true when the directory already exists or mkdirs succeeds. Null input gives false.
     */
    public static boolean makeDirectory(String path) {
        if(path == null)
            return false;

        File dir = new File(path);
        if(!dir.exists())
            return dir.mkdirs();
        else
            return true;
    }

    /**
     * The buffer is rewound first, so the whole content from index 0 to its limit is written,
     * whatever position an earlier reader left.
     */
    public static boolean saveToFile(Image image, File file) {
        if(image == null || file == null)
            return false;
        ByteBuffer buffer = NativeUtils.getByteBufferfromImage(image);
        try (FileOutputStream out = new FileOutputStream(file);
             FileChannel channel = out.getChannel()) {
            channel.write((ByteBuffer)buffer.rewind());
            return true;
        } catch (IOException e) {
            CLog.e(TAG, "saveToFile fail - " + e);
            return false;
        }
    }

    /**
     * Opens the Uri in "rwt" mode, so any existing content is truncated before the copy. Open
     * failures, including a null descriptor that triggers NullPointerException, become
     * IllegalArgumentException. Copy failures become InvalidOperationException. The method
     * therefore returns true or throws, never false.
     */
    public static boolean saveFromFileToUri(@NonNull Context context, @NonNull Path fromFile, @NonNull Uri toUri) throws IllegalArgumentException, InvalidOperationException {
        CLog.i(TAG, "saveFromFileToUri");
        try (ParcelFileDescriptor updateDstFilePfd = context.getContentResolver().openFileDescriptor(toUri, "rwt");
             FileOutputStream out = new FileOutputStream(updateDstFilePfd.getFileDescriptor())) {
            Files.copy(fromFile, out);
        } catch(FileNotFoundException | NullPointerException | SecurityException e) {
            throw new IllegalArgumentException("dst file is invalid - " + e);
        }  catch(IOException e) {
            throw new InvalidOperationException("writing data to dst file is fail - " + e);
        }
        return true;
    }

    public static boolean saveToFile(DirectBuffer buffer, File file) {
        if(buffer == null || file == null)
            return false;

        try {
            buffer.get(file);
            return true;
        } catch (Exception e) {
            CLog.e(TAG, "saveToFile fail - " + e);
            return false;
        }
    }

    public static boolean saveToFile(byte[] buffer, File file) {
        if(buffer == null || file == null)
            return false;

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer);
            return true;
        } catch (IOException e) {
            CLog.e(TAG, "saveToFile fail - " + e);
            return false;
        }
    }

    /**
     * The returned extension keeps its dot: "a.jpg" gives ".jpg". A name with no dot gives just
     * ".".
     */
    public static String getFileExtension(Path f) {
        String fileName = f.getFileName().toString();
        int i = fileName.lastIndexOf('.');
        return (i >= 0) ? fileName.substring(i) : ".";
    }

    /**
     * Unlike the Path overload, a name with no dot is returned whole rather than as ".".
     */
    public static String getFileExtension(String fileName) {
        int mid= fileName.lastIndexOf(".");
        return (mid != -1) ? fileName.substring(mid,fileName.length()) : fileName;
    }

    /**
     * Only the last dot splits the name: "a.b.jpg" gives "a.b", and a name without a dot is
     * returned unchanged.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int mid= fileName.lastIndexOf(".");
        return (mid != -1 )? fileName.substring(0,mid) : fileName;
    }

    /**
     * The dot must be past index 0, so hidden names like ".nomedia" and names without a dot yield
     * orElse[0] or "". For example "IMG.jpg" gives "IMG".
     */
    public static String getFileName(Path f, String... orElse) {
        String fileName = f.getFileName().toString();
        int i = fileName.lastIndexOf('.');
        return (i > 0) ? fileName.substring(0, i) : ((orElse.length > 0) ? orElse[0] : "");
    }

    /**
     * Creates the file atomically through Files.createFile and returns the path that was actually
     * created. If the name is taken it retries as name(0)ext, name(1)ext and so on. For example
     * "a.jpg" is tried as "a.jpg", then "a(0).jpg". After 1000 attempts, the original plus name(0)
     * to name(998), it throws.
     */
    public static Path regeneratePathIfExistsAndCreate(Path originalPath, String... permissions) throws Exception {
        CLog.i(TAG, "regeneratePathIfExistsAndCreate");
        Path filePath = originalPath;
        String fileName = getFileName(filePath);
        String fileExtension = getFileExtension(filePath);
        FileAttribute<Set<PosixFilePermission>> perm = null;

        // Only the first permission string, such as "rw-r-----", is used, and any further ones are
        // ignored.
        if(permissions.length > 0) {
            try {
                perm = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(permissions[0]));
            } catch(ClassCastException e) {
                CLog.e(TAG, "regeneratePathIfExistsAndCreate is failed : " + e);
                throw e;
            }

        }

        for(int i = 0 ; ; i++) {
            try {
                if(perm != null) {
                    Files.createFile(filePath, perm);
                }
                else {
                    Files.createFile(filePath);
                }

                return filePath;
            } catch(FileAlreadyExistsException e) {
                filePath = filePath.getParent().resolve(String.format(Locale.UK, "%s(%d)%s", fileName, i, fileExtension));
                // The limit is checked after the next name is built, so when i reaches 999 the
                // name(999) candidate is built but never tried.
                if(i + 1 >= 1000) {
                    CLog.e(TAG, "regeneratePathIfExistsAndCreate is failed : regenerating path exceed limit");
                    throw new Exception("regenerating path exceed limit");
                }
            } catch(Exception e) {
                CLog.e(TAG, "regeneratePathIfExistsAndCreate is failed : " + e);
                throw e;
            }
        }
    }

    /**
     * Expects at least one '/' in the path, since substring(0, -1) would throw otherwise. Returns
     * the first name that does not exist yet, without creating it. For example, if "/d/a.jpg" and
     * "/d/a(0).jpg" exist, it returns "/d/a(1).jpg".
     */
    public static String regenerateFileNameIfExists(@NonNull String filePathName) {
        File file = new File(filePathName);
        int nextNumber = 0;
        String newFileName;
        String newFilePathName = filePathName;
        String directory = filePathName.substring(0, filePathName.lastIndexOf("/"));
        String fileName = filePathName.substring(filePathName.lastIndexOf("/")+1);

        CLog.d(TAG, "regenerateFileNameIfExists : directory" + directory + " newFileName : " + fileName);
        while(file.exists()){
            newFileName = getFileNameWithoutExtension(fileName.toString()) + "("+nextNumber+")" + (fileName.lastIndexOf(".") != -1 ? getFileExtension(fileName.toString()) : "");
            newFilePathName = directory + "/" + newFileName;
            file = new File(newFilePathName);
            nextNumber++;
            CLog.i(TAG, "New file name created : " + newFileName);
        }
        return newFilePathName;
    }

    /**
     * An existing file is returned as is without error, so the requested permissions are applied
     * only when the file is newly created.
     */
    public static Path createFile(Path originalPath, String... permissions) throws Exception {
        FileAttribute<Set<PosixFilePermission>> perm = null;
        Path filePath = originalPath;

        if(permissions.length > 0) {
            try {
                perm = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(permissions[0]));
            } catch(ClassCastException e) {
                CLog.e(TAG, "createFile is failed : " + e);
                throw e;
            }

        }

        try {
            if(perm != null) {
                Files.createFile(filePath, perm);
            }
            else {
                Files.createFile(filePath);
            }

            return filePath;
        } catch(FileAlreadyExistsException e) {
            return filePath;
        } catch(Exception e) {
            CLog.e(TAG, "createFile is failed : " + e);
            throw e;
        }
    }

    /**
     * Null entries are skipped. Each delete failure is logged as a warning and the loop continues,
     * so one failure does not stop the rest.
     */
    public static void deleteFiles(Path... files) {
        for(Path path : files) {
            if(path == null) {
                continue;
            }
            try {
                Files.deleteIfExists(path);
            } catch(Exception e) {
                CLog.w(TAG, "deleteFiles is failed : " + e);
            }
        }
    }

    /**
     * Missing parent directories are created too. An existing directory is returned without error
     * and its permissions are not changed.
     */
    public static Path createDirectories(Path originalPath, String... permissions) throws Exception {
        FileAttribute<Set<PosixFilePermission>> perm = null;
        Path filePath = originalPath;

        if(permissions.length > 0) {
            try {
                perm = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(permissions[0]));
            } catch(ClassCastException e) {
                CLog.e(TAG, "createFile is failed : " + e);
                throw e;
            }

        }

        try {
            if(perm != null) {
                Files.createDirectories(filePath, perm);
            }
            else {
                Files.createDirectories(filePath);
            }

            return filePath;
        } catch(FileAlreadyExistsException e) {
            return filePath;
        } catch(Exception e) {
            CLog.e(TAG, "createFile is failed : " + e);
            throw e;
        }
    }

    /**
     * Does nothing when the path is missing or is not a directory. Passing true keeps the root
     * directory and removes only what is inside it.
     */
    public static void deleteDirectory(Path path, Boolean... excludeRootDir) {
        try {
            if(!Files.exists(path)){
                return;
            }
            if(!Files.isDirectory(path)){
                return;
            }

        } catch(SecurityException e) {
            CLog.w(TAG, "deleteDirectory is failed : " + e);
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Files.walk yields the start directory first, which is why skip(1) drops only the
            // root.
            if(excludeRootDir.length > 0 && excludeRootDir[0]){
                walk
                        .skip(1) //skip directory
                        .sorted(Comparator.reverseOrder())
                        .forEach((file) -> FileUtils.deleteFiles(file));       //delete inner files
            } else {
                // Reverse lexicographic order puts "d/a/b" before "d/a" before "d", so children
                // are deleted before their parents and each directory is empty when its turn
                // comes.
                walk
                        .sorted(Comparator.reverseOrder())
                        .forEach((file)-> FileUtils.deleteFiles(file));       //delete inner files
            }
        } catch (IOException e) {
            CLog.w(TAG, "deleteDirectory is failed : " + e);
        }
    }

    /**
     * Keeps the dot, so "x/a.jpg" gives ".jpg". A path with no dot makes substring(-1) throw.
     */
    public static String extractFileExtension(String filePath) {
        return filePath.substring(filePath.toString().lastIndexOf("."));
    }

    /**
     * Replaces everything from the last dot onward with newExt, which should carry its own dot.
     * For example, "x/a.jpg" with ".heic" gives "x/a.heic".
     */
    public static Path convertFileExtension(Path filePath, String newExt) {
        String pathString = filePath.toString();
        String convertedPathString = pathString.substring( 0, pathString.lastIndexOf( "." ) ) + newExt;
        return Paths.get(convertedPathString);
    }
}
