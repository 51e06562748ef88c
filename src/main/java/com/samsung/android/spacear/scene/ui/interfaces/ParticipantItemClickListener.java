/*
 * Callback with no arguments, fired when an invite item is selected.
 */
package com.samsung.android.spacear.scene.ui.interfaces;

public interface ParticipantItemClickListener {

    void onInviteItemSelected();

}
