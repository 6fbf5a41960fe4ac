package com.ve.demo;

import static com.ve.demo.ToolTestMedia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.alvaza.models.Scene;
import com.dalrivio.lite.demo.RemovewatermarkActivity;
import com.dalrivio.lite.fragment.OSDToolFragment;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.SelectMediaActivityTest;
import com.dalrivio.publik.fragment.VideoSelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * C15: Tool > mosaic opens the album for a video (request 2014); the pick opens the watermark
 * removal screen in OSD mode with its tool panel (which sees the screen as its EditorHost), and
 * the panel's confirm exports, which the licence check refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MosaicToolTest {

    @Test
    public void videoOpensTheMosaicToolWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(SelectMediaActivityTest.TestMediaStore.class).create(MediaStore.AUTHORITY);
        File dir = new File(app.getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        String clip = video(dir, "clip.mp4", 640, 360, 3000, System.currentTimeMillis());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbTool).performClick();
        idle();
        main.findViewById(R.id.mosaic).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(albumStart);
        assertEquals(2014, albumStart.requestCode);
        assertEquals(SelectMediaActivity.class.getName(), albumStart.intent.getComponent().getClassName());

        // The album (videos): the clip picked
        SelectMediaActivity album = Robolectric.buildActivity(SelectMediaActivity.class, albumStart.intent).setup().get();
        GridView grid = null;
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoSelectFragment && fragment.getView() != null) {
                grid = (GridView) fragment.getView().findViewById(com.dalrivio.publik.R.id.gridVideosSelector);
            }
        }
        assertNotNull(grid);
        ListAdapter adapter = waitForItems(grid, 1);
        adapter.getView(0, null, grid).performClick();
        album.findViewById(com.dalrivio.publik.R.id.btnAlbumNext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());

        // The pick opens the screen in OSD mode, for a result that goes to MainActivity's export path
        ShadowActivity.IntentForResult toolStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(toolStart);
        assertEquals(RemovewatermarkActivity.class.getName(), toolStart.intent.getComponent().getClassName());
        assertEquals(MainActivity.EDIT_REQUEST_CODE, toolStart.requestCode);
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
