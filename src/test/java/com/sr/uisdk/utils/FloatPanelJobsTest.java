package com.sr.uisdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

/**
 * What the floating panel opens (jobs B4 screenshot, B6 face-cam): the edge button is tapped, the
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
        field.set(null, null);
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        SrConfig.init(app);
        ShadowSettings.setCanDrawOverlays(true);
        windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        FloatWindowController.getInstance().show2(app);
    }

    @After
    public void tearDown() {
        FloatWindowController.getInstance().hide();
    }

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
        FloatWindow button = null;
        for (View view : windows.getViews()) {
            if (view instanceof FloatWindow) {
                button = (FloatWindow) view;
            }
        }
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

    @Test
    public void b4_shotFromTheToolsAsksForScreenCapture() {
        openPanel().findViewById(R.id.float_tools).performClick();
        window(R.id.swShot).findViewById(R.id.swShot).performClick();
        assertNull(window(R.id.swShot));

        // The shot goes to the recorder service, which first asks Android for screen capture.
        Intent shot = shadowOf(app).getNextStartedService();
        assertNotNull(shot);
        assertEquals(100, shot.getIntExtra("com.srsdk.messageType", 0));
        assertEquals(0, shot.getIntExtra("intent_action", -1));
        Robolectric.buildService(RecSdkService.class, shot).create().startCommand(0, 1);
        Intent verify = shadowOf(app).getNextStartedActivity();
        assertNotNull(verify);
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
    }

    @Test
    public void b6_faceCamNeedsTheCameraPermission() {
        MainSRFloatWindow panel = openPanel();

        // Without the camera permission the panel says so and opens nothing.
        panel.findViewById(R.id.float_camera).performClick();
        assertEquals(app.getString(R.string.permission_camera_error), ShadowToast.getTextOfLatestToast());
        assertNull(window(R.id.ivCameraClose));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        panel.findViewById(R.id.float_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View camera = window(R.id.ivCameraClose);
        assertNotNull(camera);
        assertTrue(RecordFlags.getInstance().isEnabled());

        camera.findViewById(R.id.ivCameraClose).performClick();
        assertNull(window(R.id.ivCameraClose));
        assertEquals(false, RecordFlags.getInstance().isEnabled());
    }
}
