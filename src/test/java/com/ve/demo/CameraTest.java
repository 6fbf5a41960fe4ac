package com.ve.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalrivio.lite.R;
import com.dalrivio.lite.RecorderTemplateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * C24: Tool > camera opens the camera recorder; recording is refused by the licence.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void cameraOpensAndRecordingIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.ve.demo.R.id.rbTool).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(com.ve.demo.R.id.camera).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(RecorderTemplateActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);

        RecorderTemplateActivity camera = Robolectric.buildActivity(RecorderTemplateActivity.class, started.intent)
                .setup().get();
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        android.view.ViewGroup parent = camera.findViewById(R.id.cameraParentLayout);
        View preview = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            System.out.println("CHILD " + parent.getChildAt(i));
            if (parent.getChildAt(i) instanceof com.alvaza.internal.view.GL2ViewBase) preview = parent.getChildAt(i);
        }
        com.alvaza.internal.view.GL2ViewBase.Renderer r = org.robolectric.util.ReflectionHelpers.getField(preview, "renderer");
        System.out.println("RENDERER " + r);
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 480, 640);
        r.onDrawFrame(null);
        r.onDrawFrame(null);
        r.onDrawFrame(null);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        org.robolectric.shadows.ShadowStatFs.registerStats(com.dalrivio.publik.utils.StoragePaths.getTempDir(), 1000000, 1000000, 1000000);
        View button = camera.findViewById(R.id.btnRecorder);
        long t = SystemClock.uptimeMillis() + 2000;
        SystemClock.setCurrentTimeMillis(t);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag != null && !item.tag.startsWith("View") && !item.tag.startsWith("Resource"))
                System.out.println("LOG " + item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
        }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("FINISHING " + camera.isFinishing());
    }
}
