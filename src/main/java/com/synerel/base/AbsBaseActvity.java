/*
 * Base activity that forwards analytics events to EventUtils with itself as the context. When the
 * billing connection fails or times out, it shows a blocking error dialog.
 */
package com.synerel.base;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.synerel.R;
import com.synerel.model.KV;
import com.synerel.utils.EventUtils;

public abstract class AbsBaseActvity extends FragmentActivity {

    public static final int RC_VIP = 1011;
    public static final int RC_EXPORT_VIP = 10001;

    public void onEvent(String eventId) {
        EventUtils.onEvent(this, eventId);
    }

    /**
     * When exactly one KV is passed, Java picks this overload over the varargs one below.
     */
    public void onEvent(String eventId, KV v) {
        EventUtils.onEvent(this, eventId, v);
    }

    public void onEvent(String eventId, KV... v) {
        EventUtils.onEvent(this, eventId, v);
    }

    public void onGPlayTimeout() {
        onGPlayError(R.string.connect_gplay_timeout);
    }

    /**
     * Skipped once the activity is destroyed, since a dialog cannot be attached to a dead window.
     * Back presses and outside taps cannot cancel the dialog, so the exit button, which dismisses
     * it and finishes the activity, is the only way out.
     */
    public void onGPlayError(int resId) {
        if (!isDestroyed()) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this,
                            android.R.style.Theme_Material_Light_Dialog_NoActionBar);
            builder.setMessage(resId);
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show().setCanceledOnTouchOutside(false);
        }

    }
}
