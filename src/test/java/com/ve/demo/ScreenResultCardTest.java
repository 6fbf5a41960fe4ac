/*
 * Drives the overlay result card through real broadcasts. setUp() points two process-wide
 * singletons at this test's application and allows overlays. send() delivers an intent and drains
 * the main looper so receivers run. windows() finds shown windows by a child id. Because receivers
 * from earlier test applications stay registered, tests count cards before acting and compare
 * counts afterwards instead of expecting exactly one. recordings() reads the database's
 * screen-recording list to check what was kept or removed.
 */
package com.ve.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.sr.uisdk.api.SRReceiver;
import com.ve.demo.dbhelper.DbHelper;
import com.ve.demo.model.VideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The card shown after a recording or a screenshot: the recorder's success broadcast
 * reaches the app's receiver (registered by AppImpl), which shows the card over other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenResultCardTest {
    private Application app;
    /**
     * Shadow of the window manager; its getViews() lists the views added as windows, which is
     * where cards and alerts appear.
     */
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() throws Exception {
        // A singleton that keeps the previous test's application
        Field field = DbHelper.class.getDeclaredField("instance");
        // Clearing the static instance makes the next DbHelper.getInstance(app) build a helper for
        // this application.
        field.setAccessible(true);
        field.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is a singleton that keeps the first test's application and hands
        // it to the receivers; here it is this test's, as in a run of the app.
        Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        context.set(LocalBroadcastManager.getInstance(app), app);
        // Makes Settings.canDrawOverlays report true under Robolectric.
        ShadowSettings.setCanDrawOverlays(true);
        windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    private String newFile(String name) throws Exception {
        // Files go under the app's external "sr" directory; 16 zero bytes just make the file exist
        // with content.
        File file = new File(app.getExternalFilesDir("sr"), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[16]);
        out.close();
        return file.getPath();
    }

    private void send(String action, ArrayList<String> paths) {
        Intent intent = new Intent(action).putStringArrayListExtra("param_sr_path", paths);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so the receivers have run only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shown windows holding the view. Each application a test run made has registered its
     * receiver with the one LocalBroadcastManager, so one result may show several cards.
     */
    private List<View> windows(int childId) {
        List<View> found = new ArrayList<>();
        for (View view : windows.getViews()) {
            if (view.findViewById(childId) != null) {
                found.add(view);
            }
        }
        return found;
    }

    private View window(int childId) {
        List<View> found = windows(childId);
        // First matching window, or null when none is shown.
        return found.isEmpty() ? null : found.get(0);
    }

    private List<String> recordings() {
        List<String> paths = new ArrayList<>();
        // Uses the helper rebuilt for this application after the reset in setUp().
        for (VideoInfo info : DbHelper.getInstance(app).getVideoList(VideoInfo.SCREEN)) {
            paths.add(info.getPath());
        }
        return paths;
    }

    @Test
    public void playKeepsTheRecordingAndOpensIt() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(newFile("Video_1.mp4"));
        paths.add(newFile("Video_1_1.mp4"));
        send(SRReceiver.ACTION_RECORD_SUCCESS, paths);

        // Counted before the tap, since several cards may show; the tap must close exactly one.
        int cards = windows(R.id.tvSrInfo).size();
        View card = window(R.id.tvSrInfo);
        assertNotNull(card);
        assertEquals(app.getString(R.string.sr_record_success),
                ((TextView) card.findViewById(R.id.tvSrInfo)).getText().toString());
        card.findViewById(R.id.ivPlayerState).performClick();

        // Tapping play closes the card and saves both paths as recordings.
        assertEquals(cards - 1, windows(R.id.tvSrInfo).size());
        assertTrue(recordings().containsAll(paths));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(paths, main.getStringArrayListExtra("sr_path"));
        // The extras carry the paths and menu id 2, which the main screen turns into page 2 with
        // Mine and its recordings option checked.
        assertEquals(2, main.getIntExtra("sr_menu_id", 0));

        // The main screen shows Mine > Recordings.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.mainVPager)).getCurrentItem());
        assertTrue(((RadioButton) screen.findViewById(R.id.rbMine)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.rbSR)).isChecked());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheFiles() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(newFile("Video_2.mp4"));
        send(SRReceiver.ACTION_RECORD_SUCCESS, paths);
        // Baseline for this test's cards, which may include cards from earlier applications'
        // receivers.
        int cards = windows(R.id.tvSrInfo).size();
        window(R.id.tvSrInfo).findViewById(R.id.ivDelete).performClick();

        // Changing one's mind brings the card back and keeps the file.
        View alert = window(R.id.sr_delete_title);
        // Opening the alert hides one card.
        assertEquals(cards - 1, windows(R.id.tvSrInfo).size());
        assertEquals(app.getString(R.string.sr_delete_alert_video),
                ((TextView) alert.findViewById(R.id.sr_delete_title)).getText().toString());
        alert.findViewById(R.id.sr_alert_delete_no).performClick();
        // Answering no closes the alert, restores the card count and leaves the file on disk.
        assertNull(window(R.id.sr_delete_title));
        assertEquals(cards, windows(R.id.tvSrInfo).size());
        assertTrue(new File(paths.get(0)).exists());

        window(R.id.tvSrInfo).findViewById(R.id.ivDelete).performClick();
        // Answering yes closes the alert and card, deletes the file and drops it from the
        // recordings.
        window(R.id.sr_delete_title).findViewById(R.id.sr_alert_delete_yes).performClick();
        assertNull(window(R.id.sr_delete_title));
        assertEquals(cards - 1, windows(R.id.tvSrInfo).size());
        assertFalse(new File(paths.get(0)).exists());
        assertFalse(recordings().contains(paths.get(0)));
    }

    @Test
    public void aShotGetsItsCardAndAnEmptyResultNone() throws Exception {
        // An empty recording result shows nothing.
        send(SRReceiver.ACTION_RECORD_SUCCESS, new ArrayList<String>());
        // With an empty path list no card appears, so window() finds nothing.
        assertNull(window(R.id.tvSrInfo));

        // The recorder service's answer to a shot, as its screenshot task sends it.
        String shot = newFile("IMG_1.jpg");
        // Unlike the record action, the shot path travels as a single string extra rather than a
        // list.
        Intent result = new Intent("com.srsdk.ACTION_MSG")
                .putExtra("com.srsdk.messageType", 12)
                .putExtra("result", 0)
                .putExtra("intent_extra_rec_save_file_list", shot)
                .putExtra("intent_action", "0");
        LocalBroadcastManager.getInstance(app).sendBroadcast(result);
        shadowOf(Looper.getMainLooper()).idle();
        // Counted after the shot's cards appear, so closing one must lower it by one.
        int cards = windows(R.id.tvSrInfo).size();
        View card = window(R.id.tvSrInfo);
        assertEquals(app.getString(R.string.sr_shot_success),
                ((TextView) card.findViewById(R.id.tvSrInfo)).getText().toString());
        // Closing keeps the file; a screenshot is no recording.
        card.findViewById(R.id.ivClose).performClick();
        // Closing removes one card, leaves the image file on disk and adds nothing to the
        // recordings list.
        assertEquals(cards - 1, windows(R.id.tvSrInfo).size());
        assertTrue(new File(shot).exists());
        assertFalse(recordings().contains(shot));
    }
}
