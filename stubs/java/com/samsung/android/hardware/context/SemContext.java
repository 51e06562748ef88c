/* Stand-in: the Samsung framework's sensor hub context: which service an event comes from. */
package com.samsung.android.hardware.context;

public class SemContext {
    private final int mType;

    public SemContext(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
