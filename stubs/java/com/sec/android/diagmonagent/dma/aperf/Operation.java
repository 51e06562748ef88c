/* Stand-in: the DiagMon agent's performance operation, a named, numbered measurement handed to the
   agent's provider as a Parcelable. */
package com.sec.android.diagmonagent.dma.aperf;

import android.os.Parcel;
import android.os.Parcelable;

public class Operation implements Parcelable {
    private final String mOpName;
    private final int mOpId;

    public Operation(String opName, int opId) {
        mOpName = opName;
        mOpId = opId;
    }

    public String getOpName() {
        return mOpName;
    }

    public int getOpId() {
        return mOpId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOpName);
        dest.writeInt(mOpId);
    }
}
