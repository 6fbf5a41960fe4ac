package com.sr.uisdk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

/**
 * Single-choice list of settings. Picking a row dismisses the dialog and then calls the listener
 * with the row's position.
 */
public class ListDialog {
    private AlertDialog dialog;

    /**
     * An empty title shows none; checkedItem outside the list marks no row.
     */
    public ListDialog(Context context, String title, String[] items, int checkedItem,
                      final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        int checked = checkedItem >= 0 && checkedItem < items.length ? checkedItem : -1;
        builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                if (listener != null) {
                    listener.onClick(dialogInterface, which);
                }
            }
        });
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
