/*
 * Robolectric tests of SRVipActivity's settings rows. setUp stores effect 0 and noise level 0
 * before building the activity, so the rows read from the first entry of their string arrays. Two
 * tests drive the AlertDialog list pickers. Picking an effect must update SrConfig, the row text
 * and the "sr_config" preferences together. Cancelling the microphone permission request must
 * leave the stored audio source as it was.
 */
package com.sr.uisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sr.uisdk.utils.SrConfig;
import com.synerel.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Advanced recording settings: the rows show the kept choices, and picking from a list
 * keeps the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class SRVipActivityTest {
    private Application app;
    private SRVipActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        AppConfig.saveUser(null);
        SrConfig.init(app);
        // These are set before the activity is built, because the rows read SrConfig when the
        // activity is set up.
        SrConfig.setEffect(0);
        SrConfig.setNs(0);
        activity = Robolectric.buildActivity(SRVipActivity.class).setup().get();
    }

    /**
     * Reads the text currently shown in a TextView of the activity by its id.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheKeptChoices() {
        String[] effects = app.getResources().getStringArray(R.array.sr_effect);
        String[] levels = app.getResources().getStringArray(R.array.sr_ns_level);
        String[] sources = app.getResources().getStringArray(R.array.sr_audiosource);
        String[] watermark = app.getResources().getStringArray(R.array.sr_watermark);
        assertEquals(effects[0], text(R.id.tvEffectValue));
        assertEquals(levels[0], text(R.id.tvNsValue));
        // The audio array is indexed one place past the stored value, so a stored -1 shows the
        // array's first entry.
        assertEquals(sources[SrConfig.getAudioSource() + 1], text(R.id.tvAudioValue));
        assertEquals(watermark[0], text(R.id.tvOsdValue));
    }

    @Test
    public void pickingAnEffectKeepsIt() {
        activity.onEffectClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        // The effect dialog lists 12 choices; the test picks the tenth, index 9.
        assertEquals(12, list.getCount());
        shadowOf(list).performItemClick(9);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(9, SrConfig.getEffect());
        assertEquals(app.getResources().getStringArray(R.array.sr_effect)[9], text(R.id.tvEffectValue));
        // The default of -1 makes a missing write fail, because the expected value is 9.
        assertEquals(9, app.getSharedPreferences("sr_config", 0).getInt("effect", -1));
    }

    @Test
    public void cancelledMicrophoneRequestKeepsTheAudioSource() {
        SrConfig.setAudioSource(-1);
        activity.onAudioClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 2 leads the activity to ask for a permission. The result for it arrives below under
        // request code 602.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();

        // The request is cancelled: Android answers with empty arrays.
        activity.onRequestPermissionsResult(602, new String[0], new int[0]);
        // With no grant in the result, the -1 stored before the click is left unchanged.
        assertEquals(-1, SrConfig.getAudioSource());
    }
}
