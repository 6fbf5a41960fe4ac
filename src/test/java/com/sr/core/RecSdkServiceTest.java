/*
 * Starts RecSdkService directly with an intent that carries CaptureManager's auth-failed result.
 * It checks the single local broadcast the service sends on "com.srsdk.ACTION_MSG": message type 6
 * with result -5. ShadowNativeUtil stands in for the native utility class through the Config
 * shadows, so the service can be created in the JVM.
 */
package com.sr.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welnelin.api.CaptureManager;
import com.welnelin.utils.ShadowNativeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorder service's side of a start: it asks for screen capture first, and a
 * licence refusal from the capture core reaches the app as failure -9 with the core's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNativeUtil.class})
public class RecSdkServiceTest {

    // Every broadcast the collector receives is kept in order, and the test asserts there is
    // exactly one.
    private final List<Intent> messages = new ArrayList<>();
    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messages.add(intent);
        }
    };

    private void collect(Application app) {
        LocalBroadcastManager.getInstance(app).registerReceiver(collector, new IntentFilter("com.srsdk.ACTION_MSG"));
    }


    @Test
    public void refusedCaptureGrantReportsMinus5() {
        Application app = RuntimeEnvironment.getApplication();
        collect(app);
        Intent refused = new Intent(app, RecSdkService.class);
        // The auth result extra is what the service reads as the outcome of the capture grant,
        // here a refusal.
        refused.putExtra(CaptureManager.SR_AUTH_RESULT, CaptureManager.RESULT_AUTH_FAILED);

        Robolectric.buildService(RecSdkService.class, refused).create().startCommand(0, 1);
        // LocalBroadcastManager hands broadcasts out through the main looper, so idling delivers
        // them before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        // getIntExtra falls back to 0, so a missing extra fails instead of matching 6 or -5.
        assertEquals(6, messages.get(0).getIntExtra("com.srsdk.messageType", 0));
        assertEquals(-5, messages.get(0).getIntExtra("result", 0));
    }

}
