/*
 * Robolectric tests of what the floating panel opens. setUp clears FloatWindowController's
 * singleton and shows its edge button, and openPanel() taps that button to get a
 * MainSRFloatWindow. The screenshot test walks through the full flow twice: the tools window, the
 * service start to RecSdkService, then VerifyActivity's consent request answered with a Projection
 * binder. It ends with a saved file, a notification and a result card. The face-cam test checks
 * the camera-permission gate and RecordFlags. The last test hides the controller with the panel
 * open.
 */
package com.sr.uisdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sr.core.RecSdkService;
import com.sr.core.activity.VerifyActivity;
import com.sr.uisdk.R;
import com.sr.uisdk.widget.FloatWindow;
import com.sr.uisdk.widget.MainSRFloatWindow;
import com.synerel.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the floating panel opens (screenshot, face-cam): the edge button is tapped, the
 * panel's buttons are used.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatPanelJobsTest {
    private Application app;
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() throws Exception {
        // A singleton that keeps the previous test's window manager
        Field field = FloatWindowController.class.getDeclaredField("instance");
        field.setAccessible(true);
        // Setting the static field to null makes getInstance() below create a controller tied to
        // this test's application.
        field.set(null, null);
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        SrConfig.init(app);
        ShadowSettings.setCanDrawOverlays(true);
        windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Each test begins with the edge button on screen; tearDown hides it again.
        FloatWindowController.getInstance().show(app);
    }

    @After
    public void tearDown() {
        FloatWindowController.getInstance().hide();
    }

    /**
     * Returns the first attached window that contains the given child id, or null when no window
     * does.
     */
    private View window(int childId) {
        for (View view : windows.getViews()) {
            if (view.findViewById(childId) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Taps the edge button, which opens the panel.
     */
    private MainSRFloatWindow openPanel() {
        // The loop keeps the last FloatWindow in the list, if there is more than one.
        FloatWindow button = null;
        for (View view : windows.getViews()) {
            if (view instanceof FloatWindow) {
                button = (FloatWindow) view;
            }
        }
        // A down and an up at the same point 50 ms apart make a tap, not a drag.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        for (View view : windows.getViews()) {
            if (view instanceof MainSRFloatWindow) {
                return (MainSRFloatWindow) view;
            }
        }
        throw new AssertionError("the panel did not open");
    }

    /**
     * Android's side of screen capture: the projection its consent screen grants. It tells the
     * app's callbacks when it is stopped, as the system does.
     */
    private static class Projection extends IMediaProjection.Stub {
        /**
         * Set by start() and called by stop(). stop() relies on start() having been called first.
         */
        private IMediaProjectionCallback callback;

        @Override
        public void start(IMediaProjectionCallback callback) {
            // Keeps the callback so that stop() can report the end of the projection back to the
            // app.
            this.callback = callback;
        }

        @Override
        public void stop() throws RemoteException {
            callback.onStop();
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            // Returns the virtual-display flags unchanged.
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }

    @Test
    public void twoShotsFromTheToolsEachAskSaveAndShowTheirCard() throws Exception {
        // The broadcast manager keeps the first test's application; here it is this test's.
        Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        context.set(LocalBroadcastManager.getInstance(app), app);
        // The folder where the shots are expected; its file count must grow by one each round.
        File shots = app.getExternalFilesDir("Shot");
        // The service is created once and reused, so the second round runs against the state left
        // by the first.
        ServiceController<RecSdkService> service = null;
        for (int i = 1; i <= 2; i++) {
            openPanel().findViewById(R.id.float_tools).performClick();
            window(R.id.swShot).findViewById(R.id.swShot).performClick();
            // Tapping the shot switch closes the tools window.
            assertNull(window(R.id.swShot));

            // The shot goes to the recorder service, which asks Android for screen capture: each
            // shot anew, as Android 14 lets a projection capture once.
            Intent shot = shadowOf(app).getNextStartedService();
            // The intent sent to RecSdkService carries message type 100 and intent_action 0; the
            // defaults of 0 and -1 keep a missing extra from passing.
            assertEquals(100, shot.getIntExtra("com.srsdk.messageType", 0));
            assertEquals(0, shot.getIntExtra("intent_action", -1));
            if (service == null) {
                service = Robolectric.buildService(RecSdkService.class, shot).create();
            }
            // The loop counter is passed as the start id, so each round's start has its own id.
            service.withIntent(shot).startCommand(0, i);
            Intent verify = shadowOf(app).getNextStartedActivity();
            assertNotNull(verify);
            assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
            VerifyActivity consent = Robolectric.buildActivity(VerifyActivity.class, verify).setup().get();
            Bundle grant = new Bundle();
            // The granted Binder is put under the extra key that the platform's
            // MediaProjectionManager reads the projection from.
            grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection());
            shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().putExtras(grant));
            // VerifyActivity passes the grant on as a new service start, which is fed to the same
            // service.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, i);
            // The frame is read 300 ms after the capture starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

            assertEquals(i, shots.list().length);
            // Notification id 2 is read on both rounds, so the second shot's notification replaces
            // the first.
            Notification notification = shadowOf((NotificationManager) app.getSystemService(
                    Context.NOTIFICATION_SERVICE)).getNotification(2);
            assertEquals(app.getString(R.string.shot_success),
                    notification.extras.getString(Notification.EXTRA_TITLE));
            View card = window(R.id.tvSrInfo);
            assertEquals(app.getString(R.string.shot_success),
                    ((TextView) card.findViewById(R.id.tvSrInfo)).getText().toString());
            // Closing the card keeps window(R.id.tvSrInfo) from finding this card in the next
            // round.
            card.findViewById(R.id.ivClose).performClick();
        }
    }

    @Test
    public void faceCamNeedsTheCameraPermission() {
        MainSRFloatWindow panel = openPanel();

        // Without the camera permission the panel says so and opens nothing.
        panel.findViewById(R.id.float_camera).performClick();
        assertEquals(app.getString(R.string.permission_camera_error), ShadowToast.getTextOfLatestToast());
        assertNull(window(R.id.ivCameraClose));

        // Once the camera permission is granted, the same button adds the camera window and turns
        // on RecordFlags.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        panel.findViewById(R.id.float_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View camera = window(R.id.ivCameraClose);
        assertNotNull(camera);
        assertTrue(RecordFlags.getInstance().isEnabled());

        camera.findViewById(R.id.ivCameraClose).performClick();
        assertNull(window(R.id.ivCameraClose));
        // Closing the camera window removes it and turns RecordFlags off again.
        assertEquals(false, RecordFlags.getInstance().isEnabled());
    }

    @Test
    public void hidingTheOpenPanelLeavesNothingOnScreen() {
        openPanel();
        FloatWindowController.getInstance().hide();
        // Hiding the controller with the panel open must also remove the panel, leaving zero
        // views.
        assertEquals(0, windows.getViews().size());
    }
}
