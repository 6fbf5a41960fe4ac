/*
 * Builds AppCompat alert dialogs from string resource ids, shows them at once and returns the
 * shown Dialog so callers can dismiss it. Optional parts go into the builder only for non-zero
 * ids, then show() creates and displays the dialog, and any change that needs its views or window
 * comes after that call.
 */
package com.synerel.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's confirm dialogs. A button whose text id is 0 is left out.
 */
public class SysAlertDialog {

    /**
     * Message dialog with two buttons: the first (positive slot) and the second (negative slot).
     */
    public static Dialog showHLAlertDialog(Context context, int msgId,
                                           int firstId, DialogInterface.OnClickListener firstListener,
                                           int secondId, DialogInterface.OnClickListener secondListener) {
        // Delegates with msgColor 0, so this form never recolours the message.
        return showHLAlertDialog(context, msgId, firstId, firstListener, secondId, secondListener, 0);
    }

    /**
     * As above, with the message drawn in msgColor (0 keeps the theme's colour).
     */
    public static Dialog showHLAlertDialog(Context context, int msgId,
                                           int firstId, DialogInterface.OnClickListener firstListener,
                                           int secondId, DialogInterface.OnClickListener secondListener,
                                           int msgColor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgId);
        if (firstId != 0) {
            builder.setPositiveButton(firstId, firstListener);
        }
        if (secondId != 0) {
            builder.setNegativeButton(secondId, secondListener);
        }
        // show() both creates and displays the dialog, and the message view exists only after it,
        // so the recolouring must follow.
        AlertDialog dialog = builder.show();
        // msgColor goes straight to setTextColor, so it is a colour value such as 0xFFFF0000, not
        // a resource id.
        if (msgColor != 0) {
            // The null check keeps a layout without the framework message view from throwing.
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setTextColor(msgColor);
            }
        }
        return dialog;
    }

    /**
     * Static holder for the titled variant; it keeps no state of its own.
     */
    public static class StaticParams {

        /**
         * Dialog with an optional title (0 for none), a message and up to two buttons.
         */
        public static Dialog showAlertDialog(Context context, int titleId, int msgId,
                                             int posId, DialogInterface.OnClickListener posListener,
                                             int negId, DialogInterface.OnClickListener negListener,
                                             boolean cancelable, boolean canceledOnTouchOutside) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (titleId != 0) {
                builder.setTitle(titleId);
            }
            builder.setMessage(msgId);
            if (posId != 0) {
                builder.setPositiveButton(posId, posListener);
            }
            if (negId != 0) {
                builder.setNegativeButton(negId, negListener);
            }
            // setCancelable is set on the builder, while the touch-outside behaviour is applied to
            // the shown dialog below.
            builder.setCancelable(cancelable);
            AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }
    }
}
