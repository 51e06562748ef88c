/* Stand-in: the Samsung framework's SPR (path rendering) drawable, a vector image drawn to a bitmap.
   Here it is a bitmap drawable; no SPR resources exist, so resources never hand one out. */
package com.samsung.android.graphics.spr;

import android.graphics.drawable.BitmapDrawable;

public class SemPathRenderingDrawable extends BitmapDrawable {
}
