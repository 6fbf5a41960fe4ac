/*
 * Robolectric tests of how VerifyActivity hands the outcome of the screen-capture consent request
 * on to RecSdkService. The answer() helper builds the activity, which must already have started an
 * activity for result during setup. It then feeds that request a result code and data, and returns
 * the service intent the activity sent. The one test checks that a refusal arrives at the service
 * as -1 with no bundle.
 */
package com.sr.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sr.core.RecSdkService;
import com.welnelin.api.CaptureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Asking Android for screen capture: the answer goes to RecSdkService and the
 * screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {

    /**
     * The checks run in order: there is a pending request for a result, the answer makes the
     * activity finish, and a service start aimed at RecSdkService was recorded. Callers only need
     * to inspect the extras of the returned intent.
     */
    private Intent answer(int resultCode, Intent data) {
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull(request);
        shadow.receiveResult(request.intent, resultCode, data);
        assertTrue(activity.isFinishing());
        Intent sent = shadow.getNextStartedService();
        assertNotNull(sent);
        assertEquals(RecSdkService.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    @Test
    public void refusalGoesToTheServiceAsMinus1() {
        Intent sent = answer(Activity.RESULT_CANCELED, null);
        assertNull(sent.getBundleExtra(CaptureManager.SR_AUTH_BUNDLE));
        // getIntExtra falls back to 0 here, so reading -1 shows the extra was really set, not just
        // missing.
        assertEquals(-1, sent.getIntExtra(CaptureManager.SR_AUTH_RESULT, 0));
    }
}
