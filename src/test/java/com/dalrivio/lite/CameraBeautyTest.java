package com.dalrivio.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.alvaza.internal.view.GL2ViewBase;
import com.alvaza.models.EffectInfo;
import com.alvaza.recorder.RecorderManager;
import com.alvaza.recorder.RecorderPreviewUtil;
import com.alvaza.recorder.api.IRecorderTextureCallBackEx;
import com.alvaza.recorder.api.RecorderCore;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.lite.segmentation.FaceEffectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera beauty: the SDK call record opens the camera, whose beauty panel is under test. The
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
    public void beautyPanelOpensButTheLicenceKeepsBeautyOff() throws Exception {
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
        // A filter effect can be laid on the running preview
        assertNotNull(RecorderManager.getInstance().createFilterEffectCtrl(new EffectInfo(1)));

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

        // Face lift (and a cut-out template) take each camera frame to ML Kit's face detection and
        // segmentation, which run and find nothing. Robolectric starts none of the manifest's
        // providers: ML Kit's is started here as Android starts it with the app.
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo mlKit = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".mlkitinitprovider", 0);
        assertNotNull(mlKit);
        Robolectric.setupContentProvider(Class.forName(mlKit.name).asSubclass(ContentProvider.class), mlKit.authority);
        camera.findViewById(R.id.btn_facelift).performClick();
        slider.setProgress(slider.getMax() / 2);
        ReflectionHelpers.setStaticField(RecorderTempHandler.class, "mIsSegmentation", true);
        IRecorderTextureCallBackEx frames = ReflectionHelpers.getField(RecorderManager.getInstance(), "textureCallback");
        frames.onGetCameraPreviewSize(640, 480, 90);
        frames.onDrawFrame(1, new float[16], 1);
        FaceEffectManager analyzer = FaceEffectManager.getInstance();
        for (int i = 0; i < 200 && ((Boolean) ReflectionHelpers.getField(analyzer, "detecting")
                || (Boolean) ReflectionHelpers.getField(analyzer, "segmenting")); i++) {
            Thread.sleep(20);
            idle();
        }
        ReflectionHelpers.setStaticField(RecorderTempHandler.class, "mIsSegmentation", false);
        assertFalse((Boolean) ReflectionHelpers.getField(analyzer, "detecting"));
        assertFalse((Boolean) ReflectionHelpers.getField(analyzer, "segmenting"));
    }
}
