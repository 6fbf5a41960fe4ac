/*
 * Exercises RecSdkManager's static commands end to end. Each command starts RecSdkService with an
 * intent; deliver takes that intent from the shadow application and runs it in a service
 * controller. Results come back to the shared callback, which writes each one as a string into
 * calls. The tests cover a start that asks for the capture grant through VerifyActivity and then
 * fails with -9, and a start with an empty path. They also cover a second start while the grant is
 * pending, pause and resume with nothing recording, and the service's notification with its start
 * button.
 */
package com.sr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.sr.core.activity.VerifyActivity;
import com.sr.uisdk.R;
import com.sr.uisdk.ScreenRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorder's public commands (RecSdkManager to RecSdkService and back as the callback)
 * and the recording notification. The app's start (AppImpl) has initialised the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class RecSdkManagerTest {
    private Application app;
    /**
     * Callback events are stored in order as "begin", "duration n", "success [paths]" or "code
     * message", so a null message shows up as the word null.
     */
    private final List<String> calls = new ArrayList<>();
    private final RecSdkManager.RecSdkCallback callback = new RecSdkManager.RecSdkCallback() {
        @Override
        public void onSuccess(ArrayList<String> pathList) {
            calls.add("success " + pathList);
        }

        @Override
        public void onFailed(int code, String errorMsg) {
            calls.add(code + " " + errorMsg);
        }

        @Override
        public String getClipPath() {
            return null;
        }

        @Override
        public void onRecordBegin() {
            calls.add("begin");
        }

        @Override
        public void onRecordDuration(int duration) {
            calls.add("duration " + duration);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only the output path is set; every other recorder setting keeps the RecSdkConfig defaults.
     */
    private RecSdkConfig config(String path) {
        RecSdkConfig config = new RecSdkConfig();
        config.setVideoPath(path);
        return config;
    }

    /**
     * Runs the intent that the last command sent to the service in the given service.
     */
    private ServiceController<RecSdkService> deliver(ServiceController<RecSdkService> service) {
        // getNextStartedService takes the intent off the shadow's queue, so each deliver uses up
        // one command, and a deliver with no new command fails assertNotNull.
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        // With null a new service is built and created for the intent; passing the controller back
        // sends the command to the same instance, which keeps whatever state an earlier command
        // left.
        if (service == null) {
            service = Robolectric.buildService(RecSdkService.class, sent).create();
        }
        // The command runs with flags 0 and start id 1.
        service.withIntent(sent).startCommand(0, 1);
        // Idling lets results that the service posts to the main looper reach the callback before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void startAsksForCaptureThenTheLicenceRefuses() {
        RecSdkManager.startRecord(app, config(app.getCacheDir() + "/Video_test.mp4"), callback);
        ServiceController<RecSdkService> service = deliver(null);

        // No capture grant yet: the service asks Android for one.
        Intent verify = shadowOf(app).getNextStartedActivity();
        // Without a grant the next started activity must be VerifyActivity.
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, verify).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The extras a granted capture request would return are fed back to VerifyActivity as the
        // result of the activity it started for a result.
        Intent data = new Intent().putExtra("projection", "token");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // VerifyActivity then starts the service with the grant, and delivering it into the same
        // controller continues the pending start.
        deliver(service);

        // The grant reaches the capture core, whose licence check refuses: -9 with its message.
        assertEquals(1, calls.size());
        assertEquals("-9 This feature is not yet available!", calls.get(0));
        assertFalse(RecSdkManager.isShooting());
    }

    @Test
    public void startWithoutAnOutputPathFails() {
        RecSdkManager.startRecord(app, config(""), callback);
        deliver(null);
        assertEquals(1, calls.size());
        assertEquals("-1 path is null", calls.get(0));
        // An empty path fails with -1 before any activity is started, so no grant is asked for.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void secondStartWhileWaitingForTheGrantIsRefused() {
        RecSdkManager.startRecord(app, config(app.getCacheDir() + "/Video_test.mp4"), callback);
        ServiceController<RecSdkService> service = deliver(null);
        // The second start goes to the same service instance while the first still waits for its
        // grant.
        RecSdkManager.startRecord(app, config(app.getCacheDir() + "/Video_test2.mp4"), callback);
        deliver(service);
        assertEquals(1, calls.size());
        // Only one entry is expected, because the first start has reported nothing yet; the
        // refusal is -2 with a null message.
        assertEquals("-2 null", calls.get(0));
    }

    @Test
    public void pauseWithNothingRecordingIsRefused() {
        // Results go to the callback of the last start, here one that failed.
        RecSdkManager.startRecord(app, config(""), callback);
        deliver(null);
        // Clearing drops the -1 of the failed start, so the entries are counted from the pause on.
        calls.clear();
        RecSdkManager.pauseRecord(app);
        deliver(null);
        assertEquals(1, calls.size());
        assertEquals("-3 null", calls.get(0));
        RecSdkManager.resumeRecord(app);
        deliver(null);
        // Resume with nothing paused adds -4 as the second entry, after the -3 from pause.
        assertEquals("-4 null", calls.get(1));
    }

    @Test
    public void notificationStartIsRefusedByTheLicence() {
        // The service's foreground notification while nothing records: the start button shows.
        RecSdkService service = Robolectric.buildService(RecSdkService.class).create().get();
        // Creating the service alone is expected to put it in the foreground with a notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("12", notification.getChannelId());
        // apply inflates the RemoteViews into a real view tree, so the visibility of each part can
        // be checked.
        View content = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, content.findViewById(R.id.notification_start).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.recordLayout).getVisibility());
        // A tap on the notification body opens ScreenRecordActivity.
        assertEquals(ScreenRecordActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Its start button: the licence check refuses, so no recording is started.
        Intent start = shadowOf(NoticationReceiver.getStartPendingIntent(app)).getSavedIntent();
        // The receiver is called directly with the intent behind the start button's PendingIntent,
        // as a tap would deliver it.
        new NoticationReceiver().onReceive(app, start);
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no start command reached the service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
