/* Stand-in: the Samsung framework's members of android.media.AudioManager (merged into android-all by tools/PlatformMerger). */
package android.media;

public class AudioManager {
    /** Declared so that the calls bind to the stock methods; these bodies are not merged. */
    public int getStreamVolume(int streamType) {
        return 0;
    }

    public int getStreamMaxVolume(int streamType) {
        return 0;
    }

    /** The stream's volume as a fraction of its maximum, whatever the situation. */
    public float semGetSituationVolume(int streamType, int situation) {
        int max = getStreamMaxVolume(streamType);
        return max > 0 ? (float) getStreamVolume(streamType) / max : 0f;
    }

    /** Whether another recorder holds the microphone: none does here. */
    public boolean semIsRecordActive(int source) {
        return false;
    }

    /** Samsung's stream for a sound type: the stock system stream (STREAM_SYSTEM). */
    public static int semGetStreamType(int type) {
        return 1;
    }
}
