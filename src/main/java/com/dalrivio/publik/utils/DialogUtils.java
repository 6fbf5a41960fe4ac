/*
 * Builds alert, list and message dialogs on AlertDialog, a spinner loading dialog recorded in
 * sLoadingDialog, a ProgressDialog3 bar dialog, and toasts. Most public methods only forward to
 * showDialog, createAlertDialog, showLoading, dismissDialog or showToast, so a change in behaviour
 * belongs in those five. Alert, list and bar dialogs are never recorded, so dismissDialog leaves
 * them open and the caller closes them through the returned reference. All methods create or touch
 * views, so they must run on the UI thread.
 */
package com.dalrivio.publik.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dalrivio.publik.ui.ProgressDialog3;

/**
 * Dialogs of the UI SDK's screens. One loading dialog is shown at a time: every showLoading /
 * showProgress variant replaces the one on screen, and every dismiss variant closes it.
 */
public class DialogUtils {

    /**
     * Written only by showLoading and showProgressWithCancel, each after dismissDialog has cleared
     * it, so it refers to at most one loading dialog at a time.
     */
    private static Dialog sLoadingDialog;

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
        // show() comes before the lookups below because the message view and the buttons exist
        // only once the dialog's content has been created.
        AlertDialog dialog = builder.show();
        // android.R.id.message is the TextView that holds the builder's message; the null check
        // covers a layout without it.
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            // Lets the spans in the message take clicks
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Zero keeps the theme's button colours; any other colour goes on both buttons.
        if (buttonColor != 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);
        }
        return dialog;
    }

    public static Dialog showDialog(Context context, String title, CharSequence message,
                                    String negative, DialogInterface.OnClickListener negativeListener,
                                    String positive, DialogInterface.OnClickListener positiveListener) {
        return showDialog(context, title, message, negative, negativeListener, positive, positiveListener, 0);
    }

    // Confirm dialogs: a title (none when empty), a message, a negative and a positive button (a
    // button without text is left out, one without listener just closes the dialog). The create
    // forms and the forms with a cancel flag return the dialog for the caller to show; the
    // others show it.

    /**
     * The full form: subMessage (when not blank) stands on a line under message, and gravity (0
     * for the theme's) places the text.
     */
    public static Dialog createAlertDialog(Context context, String title, String message, String subMessage,
                                           String negative, DialogInterface.OnClickListener negativeListener,
                                           String positive, DialogInterface.OnClickListener positiveListener,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                           final int gravity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        String text = message;
        // A sub-message of only spaces is ignored. Example: message "Delete?" with subMessage "  "
        // gives "Delete?", while subMessage "Can't undo" gives "Delete?\nCan't undo".
        if (!TextUtils.isEmpty(subMessage) && !TextUtils.isEmpty(subMessage.trim())) {
            // When the message is blank, the sub-message stands alone rather than under an empty
            // first line.
            text = TextUtils.isEmpty(message) || TextUtils.isEmpty(message.trim())
                    ? subMessage : message + "\n" + subMessage;
        }
        builder.setMessage(text);
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, negativeListener);
        }
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, positiveListener);
        }
        builder.setCancelable(cancelable);
        // The cancel listener runs only when the dialog is cancelled, for example by the back key;
        // a button tap dismisses it without calling this listener.
        builder.setOnCancelListener(cancelListener);
        // create() rather than show(): these forms leave showing to the caller.
        final AlertDialog dialog = builder.create();
        // The message view exists only once the dialog is shown, so gravity is set from an
        // OnShowListener, again on every show. An OnShowListener the caller sets later replaces
        // this one, and the gravity is lost.
        if (gravity != 0) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    // Uses the outer dialog reference; d is that same dialog.
                    TextView messageView = dialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setGravity(gravity);
                    }
                }
            });
        }
        return dialog;
    }

    public static Dialog createAlertDialog(Context context, String title, String message,
                                           String negative, DialogInterface.OnClickListener negativeListener,
                                           String positive, DialogInterface.OnClickListener positiveListener,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // A null subMessage and gravity 0 leave the message alone, in the theme's placement.
        return createAlertDialog(context, title, message, null, negative, negativeListener,
                positive, positiveListener, cancelable, cancelListener, 0);
    }

    public static Dialog createAlertDialog(Context context, String title, String message,
                                           String negative, DialogInterface.OnClickListener negativeListener,
                                           String positive, DialogInterface.OnClickListener positiveListener) {
        // Defaults: cancelable, with no cancel listener.
        return createAlertDialog(context, title, message, negative, negativeListener,
                positive, positiveListener, true, null);
    }

    public static Dialog createDialog(Context context, String title, String message,
                                      String negative, DialogInterface.OnClickListener negativeListener,
                                      String positive, DialogInterface.OnClickListener positiveListener,
                                      boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // The same call as the nine-argument createAlertDialog, as are create,
        // createConfirmDialog, showConfirmDialog and the nine-argument showAlertDialog below.
        return createAlertDialog(context, title, message, negative, negativeListener,
                positive, positiveListener, cancelable, cancelListener);
    }

    public static Dialog create(Context context, String title, String message,
                                String negative, DialogInterface.OnClickListener negativeListener,
                                String positive, DialogInterface.OnClickListener positiveListener,
                                boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return createAlertDialog(context, title, message, negative, negativeListener,
                positive, positiveListener, cancelable, cancelListener);
    }

    public static Dialog createConfirmDialog(Context context, String title, String message,
                                             String negative, DialogInterface.OnClickListener negativeListener,
                                             String positive, DialogInterface.OnClickListener positiveListener,
                                             boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return createAlertDialog(context, title, message, negative, negativeListener,
                positive, positiveListener, cancelable, cancelListener);
    }

    public static Dialog showConfirmDialog(Context context, String title, String message,
                                           String negative, DialogInterface.OnClickListener negativeListener,
                                           String positive, DialogInterface.OnClickListener positiveListener,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return createAlertDialog(context, title, message, negative, negativeListener,
                positive, positiveListener, cancelable, cancelListener);
    }

    public static Dialog showAlertDialog(Context context, String title, String message,
                                         String negative, DialogInterface.OnClickListener negativeListener,
                                         String positive, DialogInterface.OnClickListener positiveListener,
                                         boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return createAlertDialog(context, title, message, negative, negativeListener,
                positive, positiveListener, cancelable, cancelListener);
    }

    public static Dialog showAlertDialog(Context context, String title, String message, String subMessage,
                                         String negative, DialogInterface.OnClickListener negativeListener,
                                         String positive, DialogInterface.OnClickListener positiveListener,
                                         boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                         int gravity) {
        return createAlertDialog(context, title, message, subMessage, negative, negativeListener,
                positive, positiveListener, cancelable, cancelListener, gravity);
    }

    public static Dialog showMessageDialog(Context context, String title, String message, String subMessage,
                                           String negative, DialogInterface.OnClickListener negativeListener,
                                           String positive, DialogInterface.OnClickListener positiveListener,
                                           boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                           int gravity) {
        return createAlertDialog(context, title, message, subMessage, negative, negativeListener,
                positive, positiveListener, cancelable, cancelListener, gravity);
    }

    public static Dialog showAlertDialog(Context context, String title, String message,
                                         String negative, DialogInterface.OnClickListener negativeListener,
                                         String positive, DialogInterface.OnClickListener positiveListener) {
        // Builds through the seven-argument createAlertDialog (cancelable, no cancel listener).
        // Unlike the forms with a cancel flag, it shows the dialog before returning it.
        Dialog dialog = createAlertDialog(context, title, message, negative, negativeListener,
                positive, positiveListener);
        dialog.show();
        return dialog;
    }

    public static Dialog showAlert(Context context, String title, String message,
                                   String negative, DialogInterface.OnClickListener negativeListener,
                                   String positive, DialogInterface.OnClickListener positiveListener) {
        // The same dialog as showAlertDialog, already on screen when returned.
        return showAlertDialog(context, title, message, negative, negativeListener, positive, positiveListener);
    }

    /**
     * Shows a list of items; a tap calls listener with the item's index and closes the dialog.
     */
    public static Dialog showListDialog(Context context, String title, String[] items,
                                        DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setItems(items, listener);
        // show() creates and shows in one step, so the caller gets the list already on screen.
        return builder.show();
    }

    // The loading dialog: a spinner and a message.

    public static Dialog showLoading(Context context, String message, boolean cancelable,
                                     DialogInterface.OnCancelListener cancelListener) {
        // Closes the recorded loading dialog first, so a second call does not leave the first one
        // on screen with nothing left to close it.
        dismissDialog();
        ProgressDialog dialog = new ProgressDialog(context);
        // Indeterminate: a spinner with no numbers, and the message beside it.
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        // cancelable decides only the back key; touches outside never close this dialog.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        // Fires on a back-key cancel only; dismissDialog closes the dialog without calling it.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        // Recorded after show(), so any later dismiss variant can close this dialog.
        sLoadingDialog = dialog;
        return dialog;
    }

    public static Dialog showLoading(Context context, int messageId, boolean cancelable,
                                     DialogInterface.OnCancelListener cancelListener) {
        // The string is resolved before anything else, so an unknown id throws
        // Resources.NotFoundException while the current loading dialog is still open.
        return showLoading(context, context.getString(messageId), cancelable, cancelListener);
    }

    /**
     * A loading dialog the back key closes (set an OnCancelListener on it to hear of that).
     */
    public static Dialog showLoading(Context context, String message) {
        // Cancelable, with no listener.
        return showLoading(context, message, true, null);
    }

    public static Dialog showLoading(Context context, int messageId) {
        return showLoading(context, context.getString(messageId));
    }

    public static Dialog showLoadingDialog(Context context, String message, boolean cancelable,
                                           DialogInterface.OnCancelListener cancelListener) {
        // Forwards unchanged to the four-argument showLoading, as showCancelableLoading and the
        // four-argument showProgressDialog do.
        return showLoading(context, message, cancelable, cancelListener);
    }

    public static Dialog showLoadingDialog(Context context, int messageId) {
        return showLoading(context, messageId);
    }

    public static Dialog showCancelableLoading(Context context, int messageId, boolean cancelable,
                                               DialogInterface.OnCancelListener cancelListener) {
        return showLoading(context, messageId, cancelable, cancelListener);
    }

    /**
     * showProgress and the one-id showProgressDialog end in the showLoading form that the back key
     * closes.
     */
    public static Dialog showProgress(Context context, String message) {
        return showLoading(context, message);
    }

    public static Dialog showProgress(Context context, int messageId) {
        return showLoading(context, messageId);
    }

    public static Dialog showProgressDialog(Context context, String message, boolean cancelable,
                                            DialogInterface.OnCancelListener cancelListener) {
        return showLoading(context, message, cancelable, cancelListener);
    }

    public static Dialog showProgressDialog(Context context, int messageId) {
        return showLoading(context, messageId);
    }

    /**
     * A loading dialog with a cancel button that calls listener (then closes); the back key does
     * not close it.
     */
    public static Dialog showProgressWithCancel(Context context, int messageId, final View.OnClickListener listener) {
        // Same order as showLoading: close the old dialog, show the new one, then record it.
        dismissDialog();
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getString(messageId));
        // The back key and outside touches do nothing here; the cancel button is the user's way
        // out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // android.R.string.cancel is the platform's own localized Cancel label.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // With a null listener the button only closes the dialog.
                        if (listener != null) {
                            // Gives the listener the dialog's negative Button as the clicked View.
                            // The dialog then dismisses itself, and sLoadingDialog still points at
                            // it until the next dismiss or loading call, where isShowing is false
                            // and it is just dropped.
                            listener.onClick(((ProgressDialog) d).getButton(which));
                        }
                    }
                });
        dialog.show();
        sLoadingDialog = dialog;
        return dialog;
    }

    /**
     * Closes the loading dialog, if one is shown.
     */
    public static void dismissDialog() {
        // The field is cleared before dismiss, so the reference is dropped even if dismiss throws.
        Dialog dialog = sLoadingDialog;
        sLoadingDialog = null;
        // A dialog already closed by its button or the back key is only forgotten.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // Its window went with a finished activity.
            }
        }
    }

    public static void dismissLoading() {
        // dismissLoading, dismissLoadingDialog and dismissProgress all end here, so any of them
        // closes a dialog that any loading variant showed.
        dismissDialog();
    }

    public static void dismissLoadingDialog() {
        dismissDialog();
    }

    public static void dismissProgress() {
        dismissDialog();
    }

    /**
     * A dialog with the message, a bar the caller drives (setMax, setProgress) and a cancel button
     * (ProgressDialog3.setProgressCancelListener); it is not part of the loading dialog above. The
     * bar is always determinate, so indeterminate is not used.
     */
    public static ProgressDialog3 showProgressDialog(Context context, String message, boolean indeterminate,
                                                     boolean cancelable,
                                                     DialogInterface.OnCancelListener cancelListener) {
        // ProgressDialog3 takes its message when built. No field holds this dialog, so the caller
        // keeps the returned reference to drive the bar and to dismiss it.
        ProgressDialog3 dialog = new ProgressDialog3(context, message);
        dialog.setCancelable(cancelable);
        // Called only when cancelable lets the back key close the dialog.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog3 showProgressDialog(Context context, int messageId, boolean indeterminate,
                                                     boolean cancelable,
                                                     DialogInterface.OnCancelListener cancelListener) {
        // Resolves the resource and forwards every other argument unchanged.
        return showProgressDialog(context, context.getString(messageId), indeterminate, cancelable, cancelListener);
    }

    /**
     * A toast of the title (none when empty) over the message.
     */
    public static void showToast(Context context, String title, String message, int duration) {
        // Joins the parts on a newline only when both are present. Example: title "Saved" with
        // message "In Gallery" gives "Saved\nIn Gallery"; an empty title gives just the message,
        // and an empty message gives just the title.
        String text = TextUtils.isEmpty(title) ? message
                : TextUtils.isEmpty(message) ? title : title + "\n" + message;
        // duration goes straight to Toast, so it takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast.makeText(context, text, duration).show();
    }

    /**
     * As showToast with string resources; titleId 0 for no title.
     */
    public static void showToast(Context context, int titleId, int messageId, int duration) {
        // An id of 0 becomes a null string, which showToast treats as empty; messageId 0 with a
        // title shows the title alone.
        showToast(context, titleId != 0 ? context.getString(titleId) : null,
                messageId != 0 ? context.getString(messageId) : null, duration);
    }

    public static void show(Context context, int titleId, int messageId, int duration) {
        // The same toast as the resource form of showToast.
        showToast(context, titleId, messageId, duration);
    }
}
