package com.ve.demo;

import static com.ve.demo.ToolTestMedia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.RectF;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.lite.demo.CompressActivity;
import com.dalrivio.lite.demo.SpliceActivity;
import com.dalrivio.publik.fragment.VideoPhotoSelectFragment;
import com.dalrivio.publik.utils.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tool > Compress (2017) and Tool > Splice (its album, 1022, then SdkEntry.splice): the picks open
 * their screens, and the export, with the watermark, is refused by the licence check: the screen
 * says so and stays, with no result.
 */
@RunWith(RobolectricTestRunner.class)
public class CompressSpliceToolTest {

    /**
     * Export, with the watermark (no VIP here): the licence refuses it.
     */
    private static void exportIsRefused(Activity tool) {
        tool.findViewById(com.dalrivio.lite.R.id.btnRight).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(tool.getString(com.dalrivio.lite.R.string.export_failed_by_appverify),
                ShadowToast.getTextOfLatestToast());
        assertFalse(tool.isFinishing());
        assertEquals(0, shadowOf(tool).getResultCode());
    }

    @Test
    public void videoIsCompressedToHalfItsSizeWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        String clip = video(albumDir(), "clip.mp4", 640, 360, 3000, System.currentTimeMillis());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickVideoForTool(main, R.id.compress, 2017);

        // The pick opens the compress screen, whose result goes to MainActivity's export path
        ShadowActivity.IntentForResult toolStart = started(main, CompressActivity.class, MainActivity.EDIT_REQUEST_CODE);
        MediaObject media = toolStart.intent.getParcelableExtra("extra_media_list");
        assertEquals(clip, media.getMediaPath());
        CompressActivity tool = Robolectric.buildActivity(CompressActivity.class, toolStart.intent).setup().get();
        idle();
        assertFalse(tool.isFinishing());
        assertEquals("640×360 → 320×180",
                ((TextView) tool.findViewById(com.dalrivio.lite.R.id.tvSize)).getText().toString());

        // The file is asked for in the compress folder, which drops its ".nomedia" for galleries
        File noMedia = new File(StoragePaths.getCompressDir(), ".nomedia");
        assertTrue(noMedia.exists());
        exportIsRefused(tool);
        assertFalse(noMedia.exists());
    }

    @Test
    public void picksAreSplicedIntoOneFrameWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        File dir = albumDir();
        long now = System.currentTimeMillis();
        String picture = picture(dir, "picture.png", now - 2000);
        String clip = video(dir, "clip.mp4", 640, 360, 3000, now - 1000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbTool).performClick();
        idle();
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
        main.findViewById(R.id.splice).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(albumStart);
        assertEquals(1022, albumStart.requestCode);
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK,
                pick(albumStart, VideoPhotoSelectFragment.class, 2));

        // The picks open the splice screen, whose result goes to MainActivity's export path
        ShadowActivity.IntentForResult toolStart = started(main, SpliceActivity.class, MainActivity.EDIT_REQUEST_CODE);
        ArrayList<String> picked = toolStart.intent.getStringArrayListExtra("extra_media_list");
        assertEquals(2, picked.size());
        assertTrue(picked.contains(picture) && picked.contains(clip));
        SpliceActivity tool = Robolectric.buildActivity(SpliceActivity.class, toolStart.intent).setup().get();
        idle();
        assertFalse(tool.isFinishing());

        // Both stand side by side in one frame, the picture as long as the video; the second
        // layout puts one above the other
        Scene scene = ReflectionHelpers.getField(tool, "scene");
        List<MediaObject> media = scene.getAllMedia();
        assertEquals(2, media.size());
        assertEquals(new RectF(0, 0, 0.5f, 1), media.get(0).getShowRectF());
        assertEquals(new RectF(0.5f, 0, 1, 1), media.get(1).getShowRectF());
        assertEquals(3f, scene.getDuration(), 0.01f);
        RadioGroup modes = tool.findViewById(com.dalrivio.lite.R.id.rgSpliceMode);
        assertEquals(2, modes.getChildCount());
        modes.getChildAt(1).performClick();
        idle();
        media = ((Scene) ReflectionHelpers.getField(tool, "scene")).getAllMedia();
        assertEquals(new RectF(0, 0, 1, 0.5f), media.get(0).getShowRectF());
        assertEquals(new RectF(0, 0.5f, 1, 1), media.get(1).getShowRectF());

        exportIsRefused(tool);
    }
}
