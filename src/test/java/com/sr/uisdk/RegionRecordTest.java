/*
 * Robolectric tests of SRVipActivity's crop row. setUp clears the saved user, grants the overlay
 * permission and keeps Robolectric's window-manager shadow, so that cropWindow() can find the
 * FloatCropWindow the activity adds. In the VIP test, a user with vip_status 1 opens the crop
 * overlay and confirms it, and no service start follows. In the other test there is no user, so a
 * toast appears and the VIP screen is started for result through the router.
 */
package com.sr.uisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sr.uisdk.utils.SrConfig;
import com.sr.uisdk.widget.FloatCropWindow;
import com.synerel.AppConfig;
import com.synerel.model.UserInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Recording a region of the screen, from the advanced settings' crop row: a VIP picks the
 * region, anyone else is sent to the VIP screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionRecordTest {
    private Application app;
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        // A null user makes each test start as a non-VIP unless it saves one itself.
        AppConfig.saveUser(null);
        SrConfig.init(app);
        // Granting the overlay permission up front keeps a permission prompt from standing between
        // the click and the crop window.
        ShadowSettings.setCanDrawOverlays(true);
        windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * Returns the first FloatCropWindow attached to the window manager, or null once it has been
     * removed.
     */
    private FloatCropWindow cropWindow() {
        for (View view : windows.getViews()) {
            if (view instanceof FloatCropWindow) {
                return (FloatCropWindow) view;
            }
        }
        return null;
    }

    @Test
    public void vipPicksARegionAndTheLicenceRefusesTheStart() {
        UserInfoBean vip = new UserInfoBean();
        vip.setVip_status(1);
        AppConfig.saveUser(vip);
        // Room on the disk, so that only the licence check can stop the start.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        SRVipActivity settings = Robolectric.buildActivity(SRVipActivity.class).setup().get();

        settings.onCropClick(null);
        // Runs the work the click posted to the main looper, so the window is attached before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        FloatCropWindow crop = cropWindow();
        assertNotNull(crop);
        assertEquals(View.VISIBLE, crop.findViewById(R.id.cropView).getVisibility());

        crop.findViewById(R.id.ivSure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes the crop window. Disk space was registered, so the missing service
        // start can only come from the licence check.
        assertNull(cropWindow());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutVipTheVipScreenOpens() throws InterruptedException {
        SRVipActivity settings = Robolectric.buildActivity(SRVipActivity.class).setup().get();
        settings.onCropClick(null);
        // The refusal is shown as a toast at once, and no crop window is added.
        assertEquals(app.getString(R.string.need_vip_unlock), ShadowToast.getTextOfLatestToast());
        assertNull(cropWindow());

        // The router runs its interceptors on a thread of its own before it starts the screen.
        Intent vip = null;
        // Polls up to 200 times with a 10 ms sleep each, about two seconds in all, so the router's
        // background thread has time to post the start.
        for (int i = 0; i < 200 && vip == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            vip = shadowOf(settings).peekNextStartedActivity();
            Thread.sleep(10);
        }
        assertNotNull(vip);
        assertEquals("com.ve.demo.VipActivity", vip.getComponent().getClassName());
        // The same start is also recorded as a request for result, with request code 1011.
        assertEquals(1011, shadowOf(settings).getNextStartedActivityForResult().requestCode);
    }
}
