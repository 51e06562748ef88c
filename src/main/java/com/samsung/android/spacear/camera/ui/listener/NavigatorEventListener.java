/*
 * Callbacks for navigator events: create-emoji selection, click, long press on a view, and
 * selection by position.
 */
package com.samsung.android.spacear.camera.ui.listener;

import android.view.View;

public interface NavigatorEventListener {
    void onCreateMyEmojiItemSelected();

    void onNavigatorItemClicked();

    void onNavigatorItemLongPressed(View view);

    void onNavigatorItemSelected(int position);
}
