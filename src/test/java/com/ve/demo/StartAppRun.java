package com.ve.demo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would: the splash, its consent dialog (agreed), the 2 s timer, then
 * the main screen, and prints what each tab shows. Run it alone with
 * mvn -q test -Dtest=StartAppRun (its name keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppRun {

    @Test
    public void start() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("== Splash\n" + ScreenPrinter.print(splash.get().getWindow().getDecorView()));

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("== Consent dialog\n" + ScreenPrinter.print(dialog.getWindow().getDecorView()));
            // The user taps Agree.
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        // The splash timer runs on its own thread in real time and posts to the main thread.
        Intent next = null;
        long end = System.currentTimeMillis() + 6000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull("the splash did not open the main screen", next);
        assertTrue(splash.get().isFinishing());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.get().getWindow().getDecorView();
        System.out.println("== Main screen\n" + ScreenPrinter.print(root));
        int[] tabs = {R.id.rbTool, R.id.rbMine};
        for (int tab : tabs) {
            root.findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== Main screen, tab " + root.getResources().getResourceEntryName(tab) + "\n"
                    + ScreenPrinter.print(root));
        }
    }
}
