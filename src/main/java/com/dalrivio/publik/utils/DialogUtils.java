package com.dalrivio.publik.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialogs of the UI SDK's screens.
 */
public class DialogUtils {

    /**
     * Shows a dialog with a title (none when empty), a message that may hold clickable spans, a
     * negative and a positive button; buttonColor (0 for the theme's) colours both buttons.
     */
    public static Dialog showDialog(Context context, String title, CharSequence message,
                                    String negative, DialogInterface.OnClickListener negativeListener,
                                    String positive, DialogInterface.OnClickListener positiveListener,
                                    int buttonColor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, negativeListener);
        }
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, positiveListener);
        }
        AlertDialog dialog = builder.show();
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            // Lets the spans in the message take clicks
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (buttonColor != 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);
        }
        return dialog;
    }
}
