/* Stand-in: the Samsung framework's members of android.media.AudioAttributes (merged into android-all by tools/PlatformMerger). */
package android.media;

public final class AudioAttributes {
    public static class Builder {
        /** Samsung's audio tag for policy routing: no such routing here. */
        public Builder semAddAudioTag(String tag) {
            return this;
        }
    }
}
