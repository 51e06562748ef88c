/* Stand-in: the Samsung framework's sensor hub context listener. */
package com.samsung.android.hardware.context;

public interface SemContextListener {
    void onSemContextChanged(SemContextEvent event);
}
