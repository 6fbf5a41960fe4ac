/*
 * Robolectric tests of the recorder fragment that ScreenRecordActivity puts in R.id.contentLayout.
 * setUp turns the overlay permission off and drains the main looper so the fragment's view is
 * ready. The tests then check its rows, the mute switch kept in SrConfig and the "sr_config"
 * preferences, and the overlay dialog shown before recording. They also check a start the licence
 * check stops, and the recording state the fragment mirrors from local broadcasts sent through
 * send(). ShadowNativeUtil is installed for every test in the class.
 */
package com.sr.uisdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sr.uisdk.R;
import com.sr.uisdk.ScreenRecordActivity;
import com.sr.uisdk.api.SdkEntry2;
import com.sr.uisdk.utils.SrConfig;
import com.synerel.AppConfig;
import com.welnelin.utils.ShadowNativeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * The Home tab's recorder screen: its settings rows, the overlay permission asked
 * before recording, the recording state it mirrors from the recorder's broadcasts, and a start
 * that the licence check stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNativeUtil.class})
public class RecordFragmentTest {
    private Application app;
    private ScreenRecordActivity activity;
    // The fragment's root view; every lookup in the tests goes through it.
    private View root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        SrConfig.init(app);
        // With the overlay permission off, a start click meets the permission dialog first unless
        // a test turns it back on.
        ShadowSettings.setCanDrawOverlays(false);
        activity = Robolectric.buildActivity(ScreenRecordActivity.class).setup().get();
        // Lets the fragment transaction and any posted layout work finish before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        root = fragment.getView();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // LocalBroadcastManager delivers on the main looper, so the looper is drained before the
    // caller checks the views.
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheRecorderWithItsSettings() {
        assertEquals(View.VISIBLE, root.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.frameLayout).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.recStartLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.recStartIngLayout).getVisibility());
        assertEquals(app.getString(R.string.sr_orientation_auto), text(R.id.tvOrientation));
        assertEquals(app.getString(R.string.select_sr_size_h), text(R.id.tvQuality));
        // Only the prefix is checked, because the free-space figure depends on the host's disk.
        assertTrue(text(R.id.tvSdSize).startsWith("Free space"));
        assertFalse(((Switch) root.findViewById(R.id.swFloatWind)).isChecked());
    }

    @Test
    public void muteSwitchIsKept() {
        boolean before = SrConfig.isMuted();
        root.findViewById(R.id.ivMute).performClick();
        assertEquals(!before, SrConfig.isMuted());
        // The preference read uses the old value as its default, so only a real write of the
        // flipped value passes.
        assertEquals(!before, app.getSharedPreferences("sr_config", 0).getBoolean("mMuted", before));
    }

    @Test
    public void draggedMuteSwitchIsKept() {
        boolean before = SrConfig.isMuted();
        // A drag of the thumb sets the state without a click.
        ((Switch) root.findViewById(R.id.ivMute)).setChecked(!before);
        assertEquals(!before, SrConfig.isMuted());
    }

    @Test
    public void recordingAsksForTheOverlayFirst() {
        root.findViewById(R.id.startRecord).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.float_button_dialog), message.getText().toString());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.sr_no_float_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceRefusalStartsNothing() {
        ShadowSettings.setCanDrawOverlays(true);
        // Room on the disk, so that only the licence can stop the start.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // init is called here so that the licence check is what stops the start.
        SdkEntry2.init(app, "app-id", "app-secret", "licence-key", null, null, false);
        // Drains what the permission grant and the start have queued.
        shadowOf(app).clearNextStartedActivities();

        root.findViewById(R.id.startRecord).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
        // With the start refused, the start layout stays visible instead of switching to the
        // recording layout.
        assertEquals(View.VISIBLE, root.findViewById(R.id.recStartLayout).getVisibility());
    }

    @Test
    public void followsTheRecorderBroadcasts() {
        // A begin broadcast swaps the start layout for the recording layout.
        send(new Intent("action_record_begin"));
        assertEquals(View.GONE, root.findViewById(R.id.recStartLayout).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.recStartIngLayout).getVisibility());

        // The progress is in milliseconds: 65000 ms is 65 s, shown as 1 minute 5 seconds, "01:05".
        send(new Intent("action_record_status").putExtra("intent_extra_progress", 65000));
        assertEquals("01:05", text(R.id.tvRecordDuration));

        // A failure shows its code in a toast, goes back to the start layout and resets the shown
        // time to "00:00".
        send(new Intent("action_record_failed").putExtra("intent_extra_failed_code", -9));
        assertEquals("Record failed! code :-9！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, root.findViewById(R.id.recStartLayout).getVisibility());
        assertEquals("00:00", text(R.id.tvRecordDuration));
    }

    @Test
    public void pickingAQualityLeavesTheScreenUndimmed() {
        // The quality picker is added as its own window, so it is searched for in the window
        // manager's views rather than in the fragment.
        root.findViewById(R.id.qualityLayout).performClick();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.hdLayout) != null) {
                // The HD entry stores quality 1.
                view.findViewById(R.id.hdLayout).performClick();
            }
        }
        // Advancing the clock by one second lets delayed work from dismissing the picker run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, SrConfig.getQuality());
        // Alpha must be back at exactly 1 once the picker is gone, with zero tolerance.
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
    }
}
