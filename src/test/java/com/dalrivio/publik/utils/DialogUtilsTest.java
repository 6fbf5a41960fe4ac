/*
 * Checks the progress dialog that DialogUtils.showProgressWithCancel opens over a started
 * activity. Its negative button must be visible. A click on that button must reach the given
 * listener exactly once and leave the dialog no longer showing.
 */
package com.dalrivio.publik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.dalrivio.publik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The loading dialogs (a plain Application: the dialogs need no app set-up).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogUtilsTest {

    /**
     * The dubbing progress (as the caption panel shows it) has a cancel button the user can tap.
     */
    @Test
    public void progressWithCancelIsClosedByItsButton() {
        // setup takes the activity through create, start and resume, so the dialog has a live
        // window to show in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener count clicks that the test reads
        // afterwards.
        final int[] clicks = new int[1];
        // The cast to ProgressDialog, a subclass of AlertDialog, gives access to getButton.
        ProgressDialog dialog = (ProgressDialog) DialogUtils.showProgressWithCancel(activity, R.string.dubbing_txt,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clicks[0]++;
                    }
                });
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // Idling the main looper runs any click handling or dismissal that was posted, before the
        // assertions read the results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
        assertFalse(dialog.isShowing());
    }
}
