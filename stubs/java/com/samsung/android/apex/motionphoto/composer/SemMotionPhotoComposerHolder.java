/* Stand-in: the Samsung framework's handle on the motion photo composer service. That service is part
   of the Samsung camera system and is not rebuilt: no motion photo can be prepared (prepareStore
   answers -1), so the camera saves plain pictures. */
package com.samsung.android.apex.motionphoto.composer;

import android.os.Bundle;
import android.os.RemoteException;

public class SemMotionPhotoComposerHolder {
    public static SemMotionPhotoComposerHolder bindComposerWithTag(String tag) {
        return new SemMotionPhotoComposerHolder();
    }

    public void setOnInforListener(SemMotionPhotoComposer.OnInfoListener listener) {
    }

    public long prepareStore(int orientation, long timestamp) throws RemoteException {
        return -1;
    }

    public void store(Bundle data) throws RemoteException {
        throw new RemoteException("no motion photo composer");
    }

    public void release() {
    }
}
