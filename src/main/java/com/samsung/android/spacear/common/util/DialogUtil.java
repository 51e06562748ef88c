/*
 * Builds, without showing, an AlertDialog with a title, a message and two buttons whose labels are
 * string resource ids.
 */
package com.samsung.android.spacear.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class DialogUtil {
    public static AlertDialog createAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveListener,
                                             DialogInterface.OnClickListener negativeListener, int positiveStrRes, int negativeStrRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveStrRes, positiveListener);
        builder.setNegativeButton(negativeStrRes, negativeListener);

        AlertDialog alertDialog = builder.create();

        // User can close dialog by pressing "Back" key
        alertDialog.setOnKeyListener((di, i, event) -> {
            // The check is on the key code alone, so it matches both the press and the release of
            // Back.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                alertDialog.dismiss();
            }
            // Returning false leaves the event unconsumed, so the dialog's default key handling
            // still runs.
            return false;
        });

        return alertDialog;
    }
}
