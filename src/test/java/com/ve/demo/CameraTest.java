/*
 * Walks from the main screen's Tool tab to the camera recorder under Robolectric and checks how
 * the screen handles a licence refusal. The test registers a back camera and grants the
 * permissions. It then drives the preview's GL renderer and handler thread by hand, because
 * Robolectric runs no GL thread and idles no other looper on its own. A shutter tap follows, and
 * the test polls the captured log for the encoder's refusal. The final asserts show the screen is
 * left open and idle, with no recording, no saved file and no toast.
 */
package com.ve.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvaza.internal.view.GL2ViewBase;
import com.alvaza.recorder.api.RecorderCore;
import com.dalrivio.lite.RecorderTemplateActivity;
import com.dalrivio.publik.utils.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * Tool > camera opens the camera recorder; the licence refuses it (the check logs it when the
 * camera is prepared) and a recording ends in the encoder's -401 "auth failed", for which the
 * screen only resets its recording state.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Runs the tasks already queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the log lines Robolectric captured for one tag, matching when a message contains
     * the text anywhere.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cameraOpensAndRecordingIsRefused() throws Exception {
        // Both permissions are granted up front, so the recorder opens without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as facing back, so opening the camera finds a device.
        ShadowCamera.addCameraInfo(0, back);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbTool).performClick();
        idle();
        main.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(RecorderTemplateActivity.class.getName(), started.intent.getComponent().getClassName());
        // The recorder is started for a result under request code 100.
        assertEquals(100, started.requestCode);

        RecorderTemplateActivity camera = Robolectric.buildActivity(RecorderTemplateActivity.class, started.intent)
                .setup().get();
        idle();
        // The GL thread's part: the surface appears, the preview starts and opens the camera
        ViewGroup parent = camera.findViewById(com.dalrivio.lite.R.id.cameraParentLayout);
        // The preview is taken as the parent layout's first child; the cast fails if another view
        // comes first.
        GL2ViewBase preview = (GL2ViewBase) parent.getChildAt(0);
        // The renderer is a private field, read by reflection so its callbacks can be called on
        // the test thread with null GL objects.
        GL2ViewBase.Renderer renderer = ReflectionHelpers.getField(preview, "renderer");
        renderer.onSurfaceCreated(null, null);
        // A 480×640 portrait surface.
        renderer.onSurfaceChanged(null, 480, 640);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // The preview works on its own thread
        HandlerThread previewThread = ReflectionHelpers.getField(preview, "handlerThread");
        // Work the preview posted to its own looper runs first; the main looper is idled next for
        // what comes back.
        shadowOf(previewThread.getLooper()).idle();
        idle();
        assertTrue(logged("RecorderCore", "This feature is not yet available!"));

        // A tap on the shutter starts a recording (with room on the storage)
        ShadowStatFs.registerStats(StoragePaths.getTempDir(), 100000, 100000, 100000);
        // Moves the main looper's clock on 2 s and runs whatever falls due, so delayed start-up
        // work is done before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long now = SystemClock.uptimeMillis();
        // Only a down event at (10, 10) is sent, at the current uptime.
        camera.findViewById(com.dalrivio.lite.R.id.btnRecorder).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The refusal comes back through the preview's thread: wait for it a little
        for (int i = 0; i < 50 && !logged("RecorderCore(R)", "onStartRecord:-401,auth failed"); i++) {
            Thread.sleep(100);
            shadowOf(previewThread.getLooper()).idle();
            idle();
        }

        assertTrue(logged("RecorderCore(R)", "onStartRecord:-401,auth failed"));
        // The refusal must leave both the recorder core and the screen's own flag off.
        assertFalse(RecorderCore.isRecording());
        assertFalse((Boolean) ReflectionHelpers.getField(camera, "mIsRecording"));
        String file = ReflectionHelpers.getField(camera, "mLocalSaveFileName");
        // The save file name may never have been set; if it was, no file may be left on disk.
        assertTrue(file == null || !new File(file).exists());
        // No toast and no finish: as the class comment says, on -401 the screen only resets its
        // recording state.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(camera.isFinishing());
    }
}
