package com.ve.demo.dialog;

/**
 * Answer of a confirm dialog.
 */
public interface IDialog {
    void onDialogSure();

    void onDialogCancel();
}
