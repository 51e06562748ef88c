/* Stand-in: the Samsung framework's members of android.media.MediaRecorder (merged into android-all by tools/PlatformMerger).
   Samsung's extra recorder parameters; the stock recorder has none of them, so they are not applied. */
package android.media;

public class MediaRecorder {
    public void semSetAuthor(int author) {
    }

    public void semSetDurationInterval(int interval) {
    }

    public void semSetRecordingMode(int mode) {
    }
}
