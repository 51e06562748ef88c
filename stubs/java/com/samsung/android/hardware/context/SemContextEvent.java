/* Stand-in: the Samsung framework's sensor hub context event: the service it comes from and, for
   auto rotation, the angle. */
package com.samsung.android.hardware.context;

public class SemContextEvent {
    public SemContext semContext;
    private SemContextAutoRotation mAutoRotation;

    public SemContextEvent(SemContext semContext, SemContextAutoRotation autoRotation) {
        this.semContext = semContext;
        mAutoRotation = autoRotation;
    }

    public SemContextAutoRotation getAutoRotationContext() {
        return mAutoRotation;
    }
}
