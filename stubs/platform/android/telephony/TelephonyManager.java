/* Stand-in: the Samsung framework's members of android.telephony.TelephonyManager (merged into android-all by tools/PlatformMerger). */
package android.telephony;

public class TelephonyManager {
    /** The call state of one subscription: idle (CALL_STATE_IDLE), no call runs here. */
    public int semGetCallState(int subscriptionId) {
        return 0;
    }

    public boolean semIsVideoCall() {
        return false;
    }
}
