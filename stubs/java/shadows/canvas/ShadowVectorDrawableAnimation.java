/*
 * Stand-in for the render thread's part in an animated vector drawable (android.graphics.drawable.AnimatedVectorDrawable):
 * on a device the hardware renderer runs the drawable's animation once its view is drawn, and the animation's start and
 * end come back to the drawable's callbacks (the recording panel shows its pause and stop buttons at the start
 * animation's end). Robolectric has no render thread, so its render-thread animator never starts: the drawable runs
 * the animation on the UI thread instead, as it does itself when it is drawn on a software canvas.
 */
package shadows.canvas;

import android.graphics.drawable.AnimatedVectorDrawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.graphics.drawable.AnimatedVectorDrawable$VectorDrawableAnimatorRT", isInAndroidSdk = false)
public class ShadowVectorDrawableAnimation {
    @RealObject private Object animator;

    @Implementation
    protected void start() {
        AnimatedVectorDrawable drawable = ReflectionHelpers.getField(animator, "mDrawable");
        drawable.forceAnimationOnUI();
        drawable.start();
    }
}
