/* Stand-in: the Samsung framework's VoIP call state manager. No VoIP call runs here: always idle. */
package com.samsung.android.voip;

public class SemVoipInterfaceManager {
    public boolean isVoipIdle() {
        return true;
    }
}
