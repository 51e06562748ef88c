/*
 * Lets a span expose one integer style that controllers compare when merging.
 */
package com.samsung.android.spacear.camera.ui.span;

public interface IDynamicSpan {
    int getDynamicStyle();
}
