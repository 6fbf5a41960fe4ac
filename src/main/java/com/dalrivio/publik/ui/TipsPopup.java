package com.dalrivio.publik.ui;

import android.widget.PopupWindow;

/**
 * The one tips popup of the subtitle panel; dismiss closes it if it is showing.
 */
public class TipsPopup {
    private static PopupWindow sPopup;

    public static void dismiss() {
        if (sPopup != null && sPopup.isShowing()) {
            sPopup.dismiss();
        }
        sPopup = null;
    }
}
