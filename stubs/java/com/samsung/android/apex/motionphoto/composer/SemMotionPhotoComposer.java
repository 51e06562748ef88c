/* Stand-in: the Samsung framework's motion photo composer (a system service that joins the seconds of
   video before a shot to the picture). Only its listener interface is used. */
package com.samsung.android.apex.motionphoto.composer;

public class SemMotionPhotoComposer {
    public interface OnInfoListener {
        void onInfo(int what, int extra1, int extra2, Object data);
    }
}
