/* Stand-in: the Samsung framework's members of android.os.storage.StorageVolume (merged into android-all by tools/PlatformMerger). */
package android.os.storage;

public final class StorageVolume {
    /** Declared so that the call binds to the stock method; this body is not merged. */
    public String getPath() {
        return null;
    }

    public String semGetPath() {
        return getPath();
    }
}
