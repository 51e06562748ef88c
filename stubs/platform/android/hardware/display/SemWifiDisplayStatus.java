/* Stand-in: the Samsung framework's android.hardware.display.SemWifiDisplayStatus, the state of
   Wi-Fi display (screen mirroring) connections. */
package android.hardware.display;

public final class SemWifiDisplayStatus {
    private final int mActiveDisplayState;

    public SemWifiDisplayStatus(int activeDisplayState) {
        mActiveDisplayState = activeDisplayState;
    }

    public int getActiveDisplayState() {
        return mActiveDisplayState;
    }
}
