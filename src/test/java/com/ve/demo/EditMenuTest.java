/*
 * Drives MainActivity and the editor end to end under Robolectric, which only records activity
 * starts, so each step builds the started activity from its intent and hands its result back by
 * hand with receiveResult. The helpers chain: openEditor picks two album items and returns the
 * editor via startEditor; leaveAndReopen backs out, finds the drafts page with find and taps its
 * only row; addFromAlbum feeds the editor new media. Scene order is compared through order's list
 * of first media paths. Two tests clear the draft database first, because leaveAndReopen expects
 * exactly one listed draft.
 */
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
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.Scene;
import com.dalrivio.pro.EditorClipToolsTest;
import com.dalrivio.pro.EditorTabToolsTest;
import com.dalrivio.pro.VideoEditActivity;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.publik.ExtPhotoActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.SortMediaActivity;
import com.dalrivio.publik.cache.DraftDbManagerTest;
import com.dalrivio.publik.fragment.BackgroundNewFragment;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.fragment.PhotoSelectFragment;
import com.dalrivio.publik.fragment.ProportionFragment;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.dalrivio.publik.fragment.VideoPhotoSelectFragment;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.VideoOb;
import com.ve.stub.CatalogueServer;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Through the app: Tool > "Edit video" opens the album (request 102), the two pictures
 * picked there open the editor with them on its timeline; leaving it keeps a draft that the Mine
 * tab's drafts page lists, reopens in the editor and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class EditMenuTest {

    /**
     * Checks both the target class and the request code before building, so a start aimed at the
     * wrong screen fails here rather than later; a finishing editor after setup and idle means it
     * turned the intent down.
     */
    private static VideoEditActivity startEditor(ShadowActivity.IntentForResult start, int requestCode) {
        assertNotNull(start);
        assertEquals(VideoEditActivity.class.getName(), start.intent.getComponent().getClassName());
        assertEquals(requestCode, start.requestCode);
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, start.intent).setup().get();
        idle();
        assertFalse(editor.isFinishing());
        return editor;
    }

    /**
     * Only each scene's first media is read, so a scene holding several media counts once, by its
     * first path; the list keeps timeline order, which lets the sort and append checks compare
     * positions.
     */
    private static List<String> order(List<Scene> scenes) {
        List<String> paths = new ArrayList<>();
        for (Scene scene : scenes) {
            paths.add(scene.getAllMedia().get(0).getMediaPath());
        }
        return paths;
    }

    /**
     * Depth-first: each fragment is tested before its children, so the first match in that order
     * wins; null comes back when no fragment or descendant matches, which callers turn into an
     * assertNotNull failure.
     */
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

    /**
     * Tool > "Edit video": the album opens (request 102); its first two items picked open the editor.
     */
    private static VideoEditActivity openEditor(MainActivity main) throws InterruptedException {
        // The Tool tab is selected before its edit entry is tapped.
        main.findViewById(R.id.rbTool).performClick();
        idle();
        main.findViewById(R.id.menu_edit).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(albumStart);
        assertEquals(MainActivity.EDIT_REQUEST_CODE, albumStart.requestCode);
        assertEquals(SelectMediaActivity.class.getName(), albumStart.intent.getComponent().getClassName());
        // The album is built from the recorded intent, since the start itself only queued it; its
        // fragments are searched recursively because the all-media page may be a child fragment.
        SelectMediaActivity album = Robolectric.buildActivity(SelectMediaActivity.class, albumStart.intent).setup().get();
        VideoPhotoSelectFragment allPage = find(album.getSupportFragmentManager().getFragments(),
                VideoPhotoSelectFragment.class);
        assertNotNull(allPage);
        GridView grid = (GridView) allPage.getView().findViewById(com.dalrivio.publik.R.id.gridVideosSelector);
        // Waits for at least two grid items, then taps positions 0 and 1, which become the
        // editor's two scenes.
        ListAdapter adapter = waitForItems(grid, 2);
        adapter.getView(0, null, grid).performClick();
        adapter.getView(1, null, grid).performClick();
        album.findViewById(com.dalrivio.publik.R.id.btnAlbumNext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        // Passing the album's own result intent to main is what makes main start the editor, read
        // next from main's queue.
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        return startEditor(shadowOf(main).getNextStartedActivityForResult(), MainActivity.EDIT_REQUEST_CODE);
    }

    /**
     * Back leaves the editor with a draft, which Mine > Drafts lists alone; its item is tapped.
     */
    private static RecyclerView.ViewHolder leaveAndReopen(MainActivity main, VideoEditActivity editor)
            throws InterruptedException {
        // Back on the editor saves the draft; the loop polls up to 200 times at 50 ms, about 10 s,
        // idling between sleeps so background work can post its finish.
        editor.onBackPressed();
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(editor.isFinishing());
        idle();
        // The drafts page is looked up among main's fragments, so it must already be attached when
        // the editor finishes.
        DraftFragment drafts = find(main.getSupportFragmentManager().getFragments(), DraftFragment.class);
        assertNotNull(drafts);
        RecyclerView list = (RecyclerView) drafts.getView().findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> items = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        assertEquals(1, items.getItemCount());
        // The single row is created with view type 0 and bound to position 0 by hand, then tapped;
        // the holder is returned so callers can reach its delete button and its adapter.
        RecyclerView.ViewHolder item = items.createViewHolder(list, 0);
        items.bindViewHolder(item, 0);
        item.itemView.performClick();
        return item;
    }

    @Test
    public void editMenuOpensTheEditorWhoseDraftIsListedReopenedAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DraftDbManagerTest.clearDrafts(app);
        File dir = albumDir();
        long now = System.currentTimeMillis();
        // A set, because this test checks which pictures reach the timeline, not their order.
        HashSet<String> picked = new HashSet<>(Arrays.asList(picture(dir, "first.png", now - 2000),
                picture(dir, "second.png", now - 1000)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The picks open the editor with both on its timeline
        VideoEditActivity editor = openEditor(main);
        assertEquals(picked, new HashSet<>(order(editor.getScenes())));

        // Leaving keeps a draft; the drafts page lists it, a tap reopens the editor with the
        // draft's two pictures
        RecyclerView.ViewHolder item = leaveAndReopen(main, editor);
        // The adapter is kept from the holder so the row count can be rechecked after the delete.
        RecyclerView.Adapter<?> items = item.getBindingAdapter();
        VideoEditActivity reopened = startEditor(shadowOf(main).getNextStartedActivityForResult(),
                DraftFragment.REQUEST_EDIT);
        assertEquals(picked, new HashSet<>(order(reopened.getScenes())));

        // Its delete button, confirmed, removes it
        item.itemView.findViewById(R.id.btnDelete).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // In this confirmation dialog the negative button is the one that deletes.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Zero rows left shows the draft is gone from the page's own adapter, not only from
        // storage.
        assertEquals(0, items.getItemCount());
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The editor's add button: the album of pictures (request 500), whose first tile makes a text
     * card; what it hands back goes into the editor.
     */
    private static void addFromAlbum(VideoEditActivity editor, int tile) throws InterruptedException {
        // The add button opens the picture album under request 500; tile 0 starts the text-card
        // screen under request 105, whose result goes back to the album, which then finishes with
        // RESULT_OK itself.
        editor.findViewById(com.dalrivio.pro.R.id.iv_add).performClick();
        ShadowActivity.IntentForResult albumStart = started(editor, SelectMediaActivity.class, 500);
        SelectMediaActivity album = Robolectric.buildActivity(SelectMediaActivity.class, albumStart.intent).setup().get();
        PhotoSelectFragment page = find(album.getSupportFragmentManager().getFragments(), PhotoSelectFragment.class);
        GridView grid = (GridView) page.getView().findViewById(com.dalrivio.publik.R.id.gridVideosSelector);
        waitForItems(grid, 2).getView(tile, null, grid).performClick();
        if (tile == 0) {
            ShadowActivity.IntentForResult cardStart = started(album, ExtPhotoActivity.class, 105);
            ExtPhotoActivity card = Robolectric.buildActivity(ExtPhotoActivity.class, cardStart.intent).setup().get();
            ((EditText) card.findViewById(com.dalrivio.publik.R.id.etExtPhotoText)).setText("Chapter one");
            card.findViewById(com.dalrivio.publik.R.id.btnExtPhotoDone).performClick();
            shadowOf(album).receiveResult(cardStart.intent, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        } else {
            // Any other tile is a plain pick, confirmed with the album's Next button.
            album.findViewById(com.dalrivio.publik.R.id.btnAlbumNext).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        // The album's result reaches the editor only through this hand-off; idle lets the editor
        // insert the new scene.
        shadowOf(editor).receiveResult(albumStart.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        idle();
    }

    /**
     * With edits: two clips copied, the copy deleted, the two swapped, a 1:1 canvas, a caption, a
     * red background, a text card and a picture added, a catalogue filter; the draft the editor
     * keeps is listed in Mine > Drafts and reopens with all of them.
     */
    @Test
    public void draftWithEditsIsListedAndReopensWithThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DraftDbManagerTest.clearDrafts(app);
        // Points the filter catalogue at the stub server's returned URL, so the filter tab later
        // lists and downloads from it.
        System.setProperty("ve.catalogue.url", CatalogueServer.start(0));
        File dir = albumDir();
        long now = System.currentTimeMillis();
        video(dir, "first.mp4", 320, 240, 4000, now - 2000);
        video(dir, "second.mp4", 320, 240, 6000, now - 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoEditActivity editor = openEditor(main);
        // The two clips' paths in timeline order, the baseline every later order check is built
        // from.
        List<String> clips = order(editor.getScenes());

        // The clip menu: copy, delete (the copy), sort (swap the two), canvas 1:1
        EditorClipToolsTest.openClipMenu(editor);
        EditorClipToolsTest.click(editor, com.dalrivio.pro.R.id.vef_copy);
        // Copy adds a third scene; delete then removes it, confirmed with the positive button,
        // leaving two.
        assertEquals(3, editor.getScenes().size());
        EditorClipToolsTest.click(editor, com.dalrivio.pro.R.id.vef_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        EditorClipToolsTest.click(editor, com.dalrivio.pro.R.id.vef_sort);
        ShadowActivity.IntentForResult sortStart = started(editor, SortMediaActivity.class, 13);
        SortMediaActivity sort = Robolectric.buildActivity(SortMediaActivity.class, sortStart.intent).setup().get();
        EditorClipToolsTest.dragFirstOntoSecond(sort);
        sort.findViewById(com.dalrivio.publik.R.id.ivSure).performClick();
        shadowOf(editor).receiveResult(sortStart.intent, Activity.RESULT_OK, shadowOf(sort).getResultIntent());
        idle();
        // The drag swaps the two clips, so [first, second] is expected back as [second, first].
        Collections.reverse(clips);
        assertEquals(clips, order(editor.getScenes()));
        EditorClipToolsTest.openClipMenu(editor);
        EditorClipToolsTest.click(editor, com.dalrivio.pro.R.id.vef_canvas);
        ProportionFragment canvas = EditorClipToolsTest.shown(editor, ProportionFragment.class);
        canvas.requireView().findViewById(com.dalrivio.publik.R.id.rbProportion1x1).performClick();
        canvas.requireView().findViewById(com.dalrivio.publik.R.id.ivSure).performClick();
        idle();
        // Back: the main tabs
        editor.onBackPressed();
        idle();

        // The main menu: a caption, a red background, a text card and a picture, a filter
        SubtitleFragment caption = EditorTabToolsTest.startCaption(editor);
        ((EditText) caption.requireView().findViewById(com.dalrivio.publik.R.id.subtitle_et)).setText("Hello there");
        EditorTabToolsTest.click(caption, com.dalrivio.publik.R.id.ivAddSubSure);
        EditorTabToolsTest.click(caption, com.dalrivio.publik.R.id.btnRight);
        // Read before the panel opens, so the next assertion can show that opening alone changes
        // nothing.
        int noColor = editor.getScenes().get(0).getBackgroundColor();
        EditorClipToolsTest.click(editor, com.dalrivio.pro.R.id.rb_background);
        View background = EditorClipToolsTest.shown(editor, BackgroundNewFragment.class).requireView();
        // Opening the panel leaves the clip's background as it was
        assertEquals(noColor, editor.getScenes().get(0).getBackgroundColor());
        background.findViewById(com.dalrivio.publik.R.id.btn_color).performClick();
        // Touches near the start of the colour strip; the reopened draft's first scene is later
        // expected to be Color.RED.
        EditorClipToolsTest.touch(background.findViewById(com.dalrivio.publik.R.id.cds_color), 0.01f);
        background.findViewById(com.dalrivio.publik.R.id.ivSure).performClick();
        idle();
        String picture = picture(dir, "third.png", now);
        // Tile 0 makes the text card, tile 1 adds third.png, created just before so the album
        // lists it.
        addFromAlbum(editor, 0);
        addFromAlbum(editor, 1);
        FilterFragmentLookup filters = EditorTabToolsTest.openTab(editor, com.dalrivio.pro.R.id.rb_filter, FilterFragmentLookup.class);
        RecyclerView filterList = filters.requireView().findViewById(com.dalrivio.publik.R.id.recyclerViewFilter);
        EditorTabToolsTest.waitFor("the filters are listed", () -> filterList.getChildCount() > 0);
        filterList.getChildAt(0).performClick();
        EditorTabToolsTest.waitFor("the filter is downloaded", () -> filters.getLookupConfig() != null
                && filters.getLookupConfig().getFilterFilePath() != null);
        EditorTabToolsTest.click(filters, com.dalrivio.publik.R.id.ivSure);
        // Expected: the swapped clips, then the card, then the picture; the card has no path known
        // in advance, so its slot takes the editor's own value and only its position is checked.
        clips.add(null);
        clips.add(picture);
        List<String> edited = order(editor.getScenes());
        clips.set(2, edited.get(2));
        assertEquals(clips, edited);

        // Listed in Mine > Drafts, the draft reopens the editor with all of it
        leaveAndReopen(main, editor);
        VideoEditActivity reopened = startEditor(shadowOf(main).getNextStartedActivityForResult(),
                DraftFragment.REQUEST_EDIT);
        List<Scene> scenes = reopened.getScenes();
        assertEquals(clips, order(scenes));
        // The clips keep their sound (the sort gives them the edit's volume)
        assertEquals(100, scenes.get(1).getAllMedia().get(0).getMixFactor());
        assertEquals(Color.RED, scenes.get(0).getBackgroundColor());
        // Scene 2 is the text card; its tag keeps the card picture through the draft.
        assertNotNull(((VideoOb) scenes.get(2).getAllMedia().get(0).getTag()).getExtpic());
        // Proportion and caption are read from the VEAPI singleton, which holds the project of the
        // editor opened last, the reopened one.
        ShortVideoInfoImp project = VEAPI.getInstance().getShortVideoInfo();
        assertEquals(1f, project.getCurProportion(), 0.001f);
        assertEquals("Hello there", project.getWordInfoList().get(0).getText());
        // Every scene, card and picture included, must carry the filter's lookup config.
        for (Scene scene : scenes) {
            assertNotNull(((VideoOb) scene.getAllMedia().get(0).getTag()).getMediaParamImp().getLookupConfig());
        }
    }

    /**
     * A tool with no screen of its own (Filter, request 2012) opens the editor with the pick.
     */
    @Test
    public void filterToolOpensTheEditor() throws Exception {
        // The picture is added to the album, but the pick is built by hand below instead of
        // running the album screen.
        String path = picture(albumDir(), "only.png", System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbTool).performClick();
        idle();
        main.findViewById(R.id.filter).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2012, albumStart.requestCode);
        // The hand-built result carries just the one path under album_result, in place of the
        // album screen's result.
        Intent pick = new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Arrays.asList(path)));
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK, pick);
        VideoEditActivity editor = startEditor(shadowOf(main).getNextStartedActivityForResult(),
                MainActivity.EDIT_REQUEST_CODE);
        assertEquals(new HashSet<>(Arrays.asList(path)), new HashSet<>(order(editor.getScenes())));
    }
}
