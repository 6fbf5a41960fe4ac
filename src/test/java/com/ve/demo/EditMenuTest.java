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
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.Scene;
import com.dalrivio.pro.VideoEditActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.cache.DraftDbManagerTest;
import com.dalrivio.publik.fragment.VideoPhotoSelectFragment;
import com.ve.demo.fragment.DraftFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * C1 and A7 through the app: Tool > "Edit video" opens the album (request 102), the two pictures
 * picked there open the editor with them on its timeline; leaving it keeps a draft that the Mine
 * tab's drafts page lists, reopens in the editor and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class EditMenuTest {

    private static VideoEditActivity startEditor(ShadowActivity.IntentForResult start, int requestCode) {
        assertNotNull(start);
        assertEquals(VideoEditActivity.class.getName(), start.intent.getComponent().getClassName());
        assertEquals(requestCode, start.requestCode);
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, start.intent).setup().get();
        idle();
        assertFalse(editor.isFinishing());
        return editor;
    }

    private static HashSet<String> paths(List<Scene> scenes) {
        HashSet<String> paths = new HashSet<>();
        for (Scene scene : scenes) {
            paths.add(scene.getAllMedia().get(0).getMediaPath());
        }
        return paths;
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager().getFragments(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void editMenuOpensTheEditorWhoseDraftIsListedReopenedAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DraftDbManagerTest.clearDrafts(app);
        File dir = albumDir();
        long now = System.currentTimeMillis();
        HashSet<String> picked = new HashSet<>(Arrays.asList(picture(dir, "first.png", now - 2000),
                picture(dir, "second.png", now - 1000)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbTool).performClick();
        idle();
        main.findViewById(R.id.menu_edit).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(albumStart);
        assertEquals(MainActivity.EDIT_REQUEST_CODE, albumStart.requestCode);
        assertEquals(SelectMediaActivity.class.getName(), albumStart.intent.getComponent().getClassName());

        // The album: both pictures picked
        SelectMediaActivity album = Robolectric.buildActivity(SelectMediaActivity.class, albumStart.intent).setup().get();
        VideoPhotoSelectFragment allPage = find(album.getSupportFragmentManager().getFragments(),
                VideoPhotoSelectFragment.class);
        assertNotNull(allPage);
        GridView grid = (GridView) allPage.getView().findViewById(com.dalrivio.publik.R.id.gridVideosSelector);
        ListAdapter adapter = waitForItems(grid, 2);
        adapter.getView(0, null, grid).performClick();
        adapter.getView(1, null, grid).performClick();
        album.findViewById(com.dalrivio.publik.R.id.btnAlbumNext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());

        // The picks open the editor with both on its timeline
        VideoEditActivity editor = startEditor(shadowOf(main).getNextStartedActivityForResult(),
                MainActivity.EDIT_REQUEST_CODE);
        assertEquals(picked, paths(editor.getScenes()));

        // Leaving keeps a draft; the drafts page lists it
        editor.onBackPressed();
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(editor.isFinishing());
        idle();
        DraftFragment drafts = find(main.getSupportFragmentManager().getFragments(), DraftFragment.class);
        assertNotNull(drafts);
        RecyclerView list = (RecyclerView) drafts.getView().findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> items = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        assertEquals(1, items.getItemCount());

        // Tapping it reopens the editor with the draft's two pictures
        RecyclerView.ViewHolder item = items.createViewHolder(list, 0);
        items.bindViewHolder(item, 0);
        item.itemView.performClick();
        VideoEditActivity reopened = startEditor(shadowOf(main).getNextStartedActivityForResult(),
                DraftFragment.REQUEST_EDIT);
        assertEquals(picked, paths(reopened.getScenes()));

        // Its delete button, confirmed, removes it
        item.itemView.findViewById(R.id.btnDelete).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, items.getItemCount());
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * C11: a tool with no screen of its own (Filter, request 2012) opens the editor with the pick.
     */
    @Test
    public void filterToolOpensTheEditor() throws Exception {
        String path = picture(albumDir(), "only.png", System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbTool).performClick();
        idle();
        main.findViewById(R.id.filter).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2012, albumStart.requestCode);
        Intent pick = new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Arrays.asList(path)));
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK, pick);
        VideoEditActivity editor = startEditor(shadowOf(main).getNextStartedActivityForResult(),
                MainActivity.EDIT_REQUEST_CODE);
        assertEquals(new HashSet<>(Arrays.asList(path)), paths(editor.getScenes()));
    }
}
