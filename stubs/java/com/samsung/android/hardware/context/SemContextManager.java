/* Stand-in: the Samsung framework's sensor hub context manager (system service "scontext"). This
   machine has no sensor hub: no service is available and no listener is ever called. */
package com.samsung.android.hardware.context;

public class SemContextManager {
    public boolean isAvailableService(int service) {
        return false;
    }

    public boolean registerListener(SemContextListener listener, int service) {
        return false;
    }

    public void unregisterListener(SemContextListener listener, int service) {
    }
}
