/* Stand-in for ARCore's ArImage (com.google.ar.core is not served): an image ARCore hands out. */
package com.google.ar.core;

import android.media.Image;

public abstract class ArImage extends Image {
}
