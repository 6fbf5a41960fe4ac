package com.ve.demo;

import static com.ve.demo.ToolTestMedia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.pro.VideoEditActivity;
import com.dalrivio.publik.CropRotateMirrorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Through the app: Tool > Crop opens the album (request 2001), the clip picked there opens the
 * crop screen (FunctionHandler); its rotated Scene goes on to the editor, whose export is refused
 * by the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class CropToolTest {

    @Test
    public void videoIsRotatedThenEditedWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        String clip = video(albumDir(), "clip.mp4", 640, 360, 3000, System.currentTimeMillis());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickVideoForTool(main, R.id.menu_crop, 2001);

        // The pick opens the crop screen with the clip, under the tool's id
        ShadowActivity.IntentForResult cropStart = started(main, CropRotateMirrorActivity.class, 2001);
        Scene scene = cropStart.intent.getParcelableExtra("intent_extra_scene");
        assertEquals(clip, scene.getAllMedia().get(0).getMediaPath());

        // Rotate once and confirm: the screen hands back the rotated Scene
        CropRotateMirrorActivity crop = Robolectric.buildActivity(CropRotateMirrorActivity.class, cropStart.intent)
                .setup().get();
        idle();
        assertFalse(crop.isFinishing());
        crop.findViewById(com.dalrivio.publik.R.id.ivRotate).performClick();
        idle();
        crop.findViewById(com.dalrivio.publik.R.id.ivSure).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(main).receiveResult(cropStart.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        // The Scene goes on to the editor, whose result goes to MainActivity's export path
        ShadowActivity.IntentForResult editStart = started(main, VideoEditActivity.class, MainActivity.EDIT_REQUEST_CODE);
        ArrayList<Scene> scenes = editStart.intent.getParcelableArrayListExtra("intent_extra_scene");
        assertEquals(1, scenes.size());
        MediaObject media = scenes.get(0).getAllMedia().get(0);
        assertEquals(clip, media.getMediaPath());
        assertEquals(90, media.getShowAngle());

        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, editStart.intent).setup().get();
        idle();
        assertFalse(editor.isFinishing());

        // Export, with the watermark (no VIP here): the licence refuses it
        editor.findViewById(com.dalrivio.pro.R.id.btnRight).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(app.getString(com.dalrivio.pro.R.string.export_failed), ShadowToast.getTextOfLatestToast());
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoEditActivity")) {
            refused |= item.msg.contains(app.getString(com.dalrivio.pro.R.string.export_failed_by_appverify));
        }
        assertTrue(refused);
        assertEquals(0, shadowOf(editor).getResultCode());
    }
}
