package com.ve.demo;

import static com.ve.demo.ToolTestMedia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.pro.VideoEditActivity;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.publik.CoverActivity;
import com.dalrivio.publik.cache.DraftDbManagerTest;
import com.dalrivio.publik.fragment.PhotoSelectFragment;
import com.dalrivio.publik.model.MediaCoverInfo;
import com.dalrivio.publik.picture.EditPictureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/**
 * Through the app: Tool > Cover opens the album (request 2008), the clip picked there opens
 * the cover screen (FunctionHandler). A picture from the album, through the picture editor, is
 * made the cover; the cover goes on with the clip to the editor, and the draft it keeps shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverToolTest {

    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pictureCoverGoesWithTheClipToTheEditorAndItsDraft() throws Exception {
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        DraftDbManagerTest.clearDrafts(app);
        File dir = albumDir();
        long now = System.currentTimeMillis();
        String clip = video(dir, "clip.mp4", 640, 360, 3000, now - 1000);
        String picture = picture(dir, "picture.png", now);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickVideoForTool(main, R.id.cover, 2008);

        // The clip opens the cover screen in its shape, under the tool's id
        ShadowActivity.IntentForResult coverStart = started(main, CoverActivity.class, 2008);
        assertEquals(640 / 360f, coverStart.intent.getFloatExtra("asp", 0), 0.001f);
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, coverStart.intent).setup().get();
        idle();
        assertFalse(cover.isFinishing());

        // A picture cover: picked in the album, opened in the picture editor, which hands back
        // the picture it saves (its save is not run here: the gallery insert decodes through
        // ImageDecoder, which Robolectric's legacy graphics can't do from a file, and native
        // graphics aborted the JVM now and then in this test)
        cover.findViewById(com.dalrivio.publik.R.id.btn_cover_photo).performClick();
        cover.findViewById(com.dalrivio.publik.R.id.iv_cover).performClick();
        ShadowActivity.IntentForResult photoStart = shadowOf(cover).getNextStartedActivityForResult();
        assertNotNull(photoStart);
        assertEquals(612, photoStart.requestCode);
        shadowOf(cover).receiveResult(photoStart.intent, Activity.RESULT_OK, pickFirst(photoStart, PhotoSelectFragment.class));
        ShadowActivity.IntentForResult editStart = started(cover, EditPictureActivity.class, 613);
        assertEquals(picture, editStart.intent.getStringExtra("picture_path"));
        String coverPath = picture;
        shadowOf(cover).receiveResult(editStart.intent, Activity.RESULT_OK, new Intent().putExtra("picture_path", coverPath));
        idle();

        // Saved: the cover screen hands back the picture as the cover
        cover.findViewById(com.dalrivio.publik.R.id.btnExport).performClick();
        idle();
        assertTrue(cover.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cover).getResultCode());
        MediaCoverInfo info = shadowOf(cover).getResultIntent().getParcelableExtra("extra_cover");
        assertEquals(coverPath, info.getCover().getPath());
        shadowOf(main).receiveResult(coverStart.intent, Activity.RESULT_OK, shadowOf(cover).getResultIntent());

        // The cover goes on with the clip: the editor opens them, whose result goes to MainActivity
        ShadowActivity.IntentForResult editorStart = started(main, VideoEditActivity.class, MainActivity.EDIT_REQUEST_CODE);
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, editorStart.intent).setup().get();
        idle();
        assertFalse(editor.isFinishing());
        assertEquals(1, editor.getScenes().size());
        assertEquals(clip, editor.getScenes().get(0).getAllMedia().get(0).getMediaPath());

        // Leaving keeps a draft whose picture is the cover
        editor.onBackPressed();
        waitUntilFinishing(editor);
        List<IShortVideoInfo> drafts = SdkEntry.getDraftList(app);
        assertEquals(1, drafts.size());
        // (the draft keeps its own copy of the picture)
        File draftCover = new File(drafts.get(0).getCover());
        assertEquals(new File(coverPath).getName(), draftCover.getName());
        assertTrue(draftCover.isFile());
    }
}
