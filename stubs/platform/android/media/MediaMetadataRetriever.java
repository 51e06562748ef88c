/* Stand-in: the Samsung framework's members of android.media.MediaMetadataRetriever (merged into android-all by tools/PlatformMerger). */
package android.media;

public class MediaMetadataRetriever {
    /** Samsung's frame size hint for getFrameAtTime: frames come at their own size here. */
    public void semSetVideoSize(int width, int height, boolean keepRatio, boolean cropToFit) {
    }
}
