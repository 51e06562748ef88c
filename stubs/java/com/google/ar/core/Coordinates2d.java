/* Stand-in for ARCore's Coordinates2d (com.google.ar.core is not served). */
package com.google.ar.core;

public enum Coordinates2d {
    VIEW, IMAGE_NORMALIZED, TEXTURE_NORMALIZED, OPENGL_NORMALIZED_DEVICE_COORDINATES
}
