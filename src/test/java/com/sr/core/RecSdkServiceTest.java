package com.sr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sr.core.activity.VerifyActivity;
import com.welnelin.api.CaptureInfo;
import com.welnelin.api.CaptureManager;
import com.welnelin.api.StateListener;
import com.welnelin.utils.ShadowNativeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The recorder service's side of a start (jobs B1, E2): it asks for screen capture first, and a
 * licence refusal from the capture core reaches the app as failure -9 with the core's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNativeUtil.class})
public class RecSdkServiceTest {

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
    public void startWithoutCaptureGrantOpensVerifyActivity() {
        Application app = RuntimeEnvironment.getApplication();
        RecSdkConfig config = new RecSdkConfig();
        config.setVideoPath(app.getCacheDir() + "/Video_test.mp4");
        Intent start = new Intent(app, RecSdkService.class);
        start.putExtra("com.srsdk.messageType", 2);
        start.putExtra("intent_extra_rec_config", config);

        Robolectric.buildService(RecSdkService.class, start).create().startCommand(0, 1);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedCaptureGrantReportsMinus5() {
        Application app = RuntimeEnvironment.getApplication();
        collect(app);
        Intent refused = new Intent(app, RecSdkService.class);
        refused.putExtra(CaptureManager.SR_AUTH_RESULT, CaptureManager.RESULT_AUTH_FAILED);

        Robolectric.buildService(RecSdkService.class, refused).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        assertEquals(6, messages.get(0).getIntExtra("com.srsdk.messageType", 0));
        assertEquals(-5, messages.get(0).getIntExtra("result", 0));
    }

    @Test
    public void licenceRefusalReachesTheAppAsMinus9() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        collect(app);
        CaptureManager.initilize(app, "app-id", "app-secret", "licence-key", false);
        RecSdkService service = Robolectric.buildService(RecSdkService.class).create().get();
        Field field = RecSdkService.class.getDeclaredField("stateListener");
        field.setAccessible(true);
        StateListener serviceListener = (StateListener) field.get(service);

        new CaptureManager(app).start(new CaptureInfo(), serviceListener, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        Intent failure = messages.get(0);
        assertEquals(6, failure.getIntExtra("com.srsdk.messageType", 0));
        assertEquals(-9, failure.getIntExtra("result", 0));
        assertEquals("This feature is not yet available!", failure.getStringExtra("result_msg"));
    }
}
