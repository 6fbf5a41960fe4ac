package com.ve.demo;

import static com.ve.demo.ToolTestMedia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.dalrivio.pro.VideoEditActivity;
import com.dalrivio.pro.scene.SceneEditor;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.ui.edit.ThumbNailLineGrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The two Tool-tab entries that reach the editor by an album of their own: Join (request 2006,
 * at least two picks) and Split (the editor's request 102, then the clip cut in two). The
 * other editor tools (2002-2005, 2007, 2010-2013, 2015, 2016) take the album and route of the
 * filter tool (EditMenuTest) with only their id changed, and the editor reads no tool id, so
 * they are not repeated here.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinSplitToolTest {

    private File mDir;

    @Before
    public void setUp() {
        mDir = albumDir();
    }

    /**
     * Taps the Tool-tab button; the album it opens (all media, at least limitMin items) under
     * requestCode picks the first count items of its shown page and hands them back.
     */
    private static void pickInAlbum(MainActivity main, int button, int requestCode, int limitMin, int count)
            throws InterruptedException {
        main.findViewById(R.id.rbTool).performClick();
        idle();
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(albumStart);
        assertEquals(requestCode, albumStart.requestCode);
        assertEquals(SelectMediaActivity.class.getName(), albumStart.intent.getComponent().getClassName());
        assertEquals(0, albumStart.intent.getIntExtra("album_format_type", -1));
        assertEquals(limitMin, albumStart.intent.getIntExtra("param_limit_min", -1));

        SelectMediaActivity album = Robolectric.buildActivity(SelectMediaActivity.class, albumStart.intent).setup().get();
        GridView grid = null;
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden() && fragment.getView() != null
                    && fragment.getView().findViewById(com.dalrivio.publik.R.id.gridVideosSelector) != null) {
                grid = (GridView) fragment.getView().findViewById(com.dalrivio.publik.R.id.gridVideosSelector);
            }
        }
        assertNotNull(grid);
        ListAdapter adapter = waitForItems(grid, count);
        for (int i = 0; i < count; i++) {
            adapter.getView(i, null, grid).performClick();
        }
        album.findViewById(com.dalrivio.publik.R.id.btnAlbumNext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
    }

    /**
     * The editor MainActivity started for its export path, open with these media on its timeline.
     */
    private static VideoEditActivity editorWith(MainActivity main, HashSet<String> picked) {
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(start);
        assertNotNull("not the editor: " + start.intent, start.intent.getComponent());
        assertEquals(VideoEditActivity.class.getName(), start.intent.getComponent().getClassName());
        assertEquals(MainActivity.EDIT_REQUEST_CODE, start.requestCode);
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, start.intent).setup().get();
        idle();
        assertFalse(editor.isFinishing());
        List<Scene> scenes = editor.getScenes();
        HashSet<String> paths = new HashSet<>();
        for (Scene scene : scenes) {
            paths.add(scene.getAllMedia().get(0).getMediaPath());
        }
        assertEquals(picked, paths);
        assertEquals(picked.size(), scenes.size());
        return editor;
    }

    /**
     * Join opens the album under 2006, asking for two items at least; the two pictures picked
     * there open the editor as two clips, the join between them being where its transitions go.
     */
    @Test
    public void joinOpensTheEditorWithTheTwoPickedPictures() throws Exception {
        long now = System.currentTimeMillis();
        HashSet<String> picked = new HashSet<>(Arrays.asList(picture(mDir, "first.png", now - 2000),
                picture(mDir, "second.png", now - 1000)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickInAlbum(main, R.id.join, 2006, 2, 2);
        editorWith(main, picked);
    }

    /**
     * Split opens the album under the editor's own request code; the video picked there opens
     * the editor, whose Split on the tapped clip cuts it in two at the cursor.
     */
    @Test
    public void splitCutsThePickedVideoInTheEditor() throws Exception {
        HashSet<String> picked = new HashSet<>(Arrays.asList(video(mDir, "clip.mp4", 640, 360, 3000,
                System.currentTimeMillis())));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickInAlbum(main, R.id.splite, MainActivity.EDIT_REQUEST_CODE, 0, 1);
        VideoEditActivity editor = editorWith(main, picked);

        // The clip tapped on the timeline (its scene menu), the cursor at 1.2 s, Split: two clips
        // of the video, cut at the cursor
        ThumbNailLineGrop timeline = (ThumbNailLineGrop) editor.findViewById(com.dalrivio.pro.R.id.thumbnail);
        ThumbNailLineGrop.ThumbNailListener tap = ReflectionHelpers.getField(timeline, "listener");
        tap.onItemSelected(0);
        idle();
        VirtualVideoView player = ReflectionHelpers.getField(editor, "videoView");
        player.seekTo(1.2f);
        idle();
        editor.findViewById(com.dalrivio.pro.R.id.vef_split).performClick();
        idle();
        List<Scene> scenes = editor.getScenes();
        assertEquals(2, scenes.size());
        for (Scene scene : scenes) {
            assertEquals(picked.iterator().next(), scene.getAllMedia().get(0).getMediaPath());
        }
        assertEquals(1.2f, scenes.get(0).getDuration(), 0.05f);
        assertEquals(1.8f, scenes.get(1).getDuration(), 0.05f);
    }

    /**
     * A sped-up, trimmed clip is cut in its own time; the second part ends where the clip did.
     */
    @Test
    public void splitOfASpedUpClipKeepsItsTrimEnd() throws Exception {
        Scene scene = VirtualVideo.createScene();
        MediaObject media = scene.addMedia(video(mDir, "clip.mp4", 640, 360, 3000, System.currentTimeMillis()));
        media.setTimeRange(0.5f, 2.5f);
        media.setSpeed(2f);
        List<Scene> scenes = new ArrayList<>(Arrays.asList(scene));
        new SceneEditor().splitScene(scene, 1f, 0, scenes);
        assertEquals(2, scenes.size());
        assertEquals(1.5f, scenes.get(0).getAllMedia().get(0).getTrimEnd(), 0.001f);
        assertEquals(1.5f, scenes.get(1).getAllMedia().get(0).getTrimStart(), 0.001f);
        assertEquals(2.5f, scenes.get(1).getAllMedia().get(0).getTrimEnd(), 0.001f);
    }
}
