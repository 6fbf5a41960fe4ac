/*
 * Checks SrConfig's recording settings under Robolectric against the "sr_config" preferences. The
 * setters clamp out-of-range values and store the clamped value. SrConfig.init is called again
 * after each change it should pick up: a value written straight into the preferences, or a VIP
 * user saved through AppConfig. Each test starts with AppConfig initialised and no user saved.
 */
package com.sr.uisdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.synerel.AppConfig;
import com.synerel.model.UserInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recording settings: kept in the "sr_config" preferences, clamped, and the
 * watermark switched off only for a VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class SrConfigTest {
    /**
     * The application context; the tests and SrConfig share it, so they read and write the same
     * preferences file.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // AppConfig must be initialised before a user can be saved; saving null leaves no VIP
        // user, so each test starts as a non-VIP.
        AppConfig.init(context);
        AppConfig.saveUser(null);
    }

    private SharedPreferences prefs() {
        // Opens the same private preferences file the class under test uses, so the tests can see
        // and seed its stored values.
        return context.getSharedPreferences("sr_config", Context.MODE_PRIVATE);
    }

    @Test
    public void valuesOutOfRangeAreClamped() {
        SrConfig.init(context);
        SrConfig.setOrientation(7);
        SrConfig.setQuality(-4);
        SrConfig.setAudioSource(-3);
        SrConfig.setOsd(9);
        // The expected values show each bound: 7 falls to 2 for orientation, -4 rises to 0 for
        // quality, -3 rises to -1 for audio source, and 9 falls to 1 for osd.
        assertEquals(2, SrConfig.getOrientation());
        assertEquals(0, SrConfig.getQuality());
        assertEquals(-1, SrConfig.getAudioSource());
        assertEquals(1, SrConfig.getOsd());
        // A default of -9 tells a missing key apart from a stored one, so this shows that the
        // clamped value itself was written, under the key spelt "audio_Source".
        assertEquals(2, prefs().getInt("orientation", -9));
        assertEquals(-1, prefs().getInt("audio_Source", -9));
    }

    @Test
    public void watermarkStaysOnUnlessVip() {
        // Seeds the stored osd as 1 before init, so what init reads can be checked while no VIP
        // user is saved.
        prefs().edit().putInt("osd", 1).commit();
        SrConfig.init(context);
        assertEquals(0, SrConfig.getOsd());

        UserInfoBean vip = new UserInfoBean();
        vip.setVip_status(1);
        AppConfig.saveUser(vip);
        // Init runs again after the VIP is saved; the same stored 1 now comes through as the osd
        // value.
        SrConfig.init(context);
        assertEquals(1, SrConfig.getOsd());
    }
}
