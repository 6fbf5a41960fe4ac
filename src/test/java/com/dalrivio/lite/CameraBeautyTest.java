package com.dalrivio.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.alvaza.internal.view.GL2ViewBase;
import com.alvaza.recorder.RecorderManager;
import com.alvaza.recorder.RecorderPreviewUtil;
import com.alvaza.recorder.api.RecorderCore;
import com.dalrivio.lite.api.SdkEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * D10 (camera beauty): the SDK call record opens the camera, whose beauty panel is the job. The
 * camera preview runs, but the licence check refuses the recorder (the preview reports -401 "Auth
 * failed" instead of prepared), so the screen never switches skin beauty on: the panel opens and its
 * slider moves, and the camera's filter gets no skin beauty.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraBeautyTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The skin beauty filter on the camera preview (null while it is off).
     */
    private static Object skinBeauty() {
        Object preview = ReflectionHelpers.getField(RecorderManager.getInstance(), "preview");
        RecorderPreviewUtil util = ReflectionHelpers.getField(preview, "previewUtil");
        return ReflectionHelpers.getField(util.getVisualFilter(), "skinBeauty");
    }

    @Test
    public void beautyPanelOpensButTheLicenceKeepsBeautyOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SdkEntry.record(host, 100);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(started);
        RecorderTemplateActivity camera = Robolectric.buildActivity(RecorderTemplateActivity.class, started.intent)
                .setup().get();
        idle();
        // The GL thread's part: the surface appears, the preview starts and opens the camera
        ViewGroup parent = camera.findViewById(R.id.cameraParentLayout);
        GL2ViewBase preview = (GL2ViewBase) parent.getChildAt(0);
        GL2ViewBase.Renderer renderer = ReflectionHelpers.getField(preview, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 640);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        HandlerThread previewThread = ReflectionHelpers.getField(preview, "handlerThread");
        shadowOf(previewThread.getLooper()).idle();
        idle();
        assertTrue((Boolean) ReflectionHelpers.getField(
                ReflectionHelpers.getField(RecorderManager.getInstance(), "preview"), "previewRunning"));

        // The beauty panel: whitening chosen, the slider moved to a fifth
        camera.findViewById(R.id.btnRecorderBeauty).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_beauty).getVisibility());
        SeekBar slider = camera.findViewById(R.id.sb_beauty);
        // No defaults: they are set only once the camera is prepared
        assertEquals(0, slider.getProgress());
        camera.findViewById(R.id.btn_whitening).performClick();
        assertTrue(camera.findViewById(R.id.btn_whitening).isSelected());
        slider.setProgress(slider.getMax() / 5);
        shadowOf(previewThread.getLooper()).idle();
        idle();

        // Refused: skin beauty never switched on for the camera
        assertFalse(RecorderCore.isBeautyEnabled());
        assertNull(skinBeauty());
        assertFalse(camera.isFinishing());
    }
}
