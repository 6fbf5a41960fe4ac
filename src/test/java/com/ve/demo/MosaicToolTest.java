package com.ve.demo;

import static com.ve.demo.ToolTestMedia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.alvaza.models.Scene;
import com.dalrivio.lite.demo.RemovewatermarkActivity;
import com.dalrivio.lite.fragment.OSDToolFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tool > mosaic opens the album for a video (request 2014); the pick opens the watermark
 * removal screen in OSD mode with its tool panel (which sees the screen as its EditorHost), and
 * the panel's confirm exports, which the licence check refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MosaicToolTest {

    @Test
    public void videoOpensTheMosaicToolWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        String clip = video(albumDir(), "clip.mp4", 640, 360, 3000, System.currentTimeMillis());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickVideoForTool(main, R.id.mosaic, 2014);

        // The pick opens the screen in OSD mode, for a result that goes to MainActivity's export path
        ShadowActivity.IntentForResult toolStart = started(main, RemovewatermarkActivity.class, MainActivity.EDIT_REQUEST_CODE);
        assertEquals("OSD", toolStart.intent.getStringExtra("type"));
        Scene scene = toolStart.intent.getParcelableExtra("intent_extra_scene");
        assertEquals(clip, scene.getAllMedia().get(0).getMediaPath());

        RemovewatermarkActivity tool = Robolectric.buildActivity(RemovewatermarkActivity.class, toolStart.intent)
                .setup().get();
        for (int i = 0; i < 100 && ReflectionHelpers.getField(tool, "osdFragment") == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(tool.isFinishing());
        OSDToolFragment panel = ReflectionHelpers.getField(tool, "osdFragment");
        assertNotNull(panel);
        assertTrue(panel.isAdded());

        // The panel's confirm exports; the licence check refuses
        tool.findViewById(com.dalrivio.lite.R.id.btnRight).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(app.getString(com.dalrivio.lite.R.string.export_failed_by_appverify), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(tool).getResultCode());
    }
}
