package com.dalrivio.lite.demo.ae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideoView;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.RecorderTemplateActivity;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.lite.fragment.AEPageFragment;
import com.dalrivio.lite.fragment.AESamePageFragment;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.model.ISortApi;
import com.google.android.material.tabs.TabLayout;
import com.ve.demo.ToolTestMedia;
import com.ve.stub.CatalogueServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The template lists, with the catalogue stand-in behind them. No screen of the app opens them:
 * they are started here as an SDK caller would, once the catalogue urls are set. Both list their
 * templates of the first sort; a tap opens the template's detail page, whose button downloads the
 * template and asks the album for its pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class AETemplateListTest {

    private static final String PATH = "/filemanage2/public/filemanage/file/";
    private static String base;

    private AEDetailActivity detail;
    private AETemplateInfo template;

    @BeforeClass
    public static void startServer() throws IOException {
        base = CatalogueServer.start(0);
    }

    /**
     * The detail page's swipe hint repeats for ever, so frames run only as the clock moves (the
     * choreographer paused), a frame at a time.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static <T> T waitFor(String what, Callable<T> value) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + what);
    }

    /**
     * The list's tabs, its first sort's page showing count templates; the one at index (named
     * name) is tapped, which opens its detail page (kept in detail and template), and there its
     * button. Returns the screen started after the download.
     */
    private ShadowActivity.IntentForResult useTemplate(final FragmentActivity list, String firstTab,
            final Class<? extends Fragment> page, int count, int index, String name, boolean sameStyle)
            throws Exception {
        final TabLayout tabs = list.findViewById(R.id.tabLayout);
        waitFor("tabs", () -> tabs.getTabCount() == 2);
        assertEquals(firstTab, tabs.getTabAt(0).getText().toString());
        final RecyclerView grid = waitFor("first page", () -> {
            for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
                ISortApi sort = (ISortApi) fragment.getArguments().getSerializable("ae_type_bean");
                if (page.isInstance(fragment) && "60".equals(sort.getId()) && fragment.getView() != null) {
                    return (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
                }
            }
            return null;
        });
        waitFor("templates", () -> grid.getAdapter().getItemCount() == count);
        RecyclerView.ViewHolder item = grid.getAdapter().createViewHolder(grid, index);
        grid.getAdapter().bindViewHolder(item, index);
        assertEquals(name, ((TextView) item.itemView.findViewById(R.id.tvTitle)).getText().toString());

        item.itemView.performClick();
        ShadowActivity.IntentForResult detailStart = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull(detailStart);
        assertEquals(AEDetailActivity.class.getName(), detailStart.intent.getComponent().getClassName());
        assertEquals(index, detailStart.intent.getIntExtra("param_ae_position", -1));
        assertEquals(sameStyle, detailStart.intent.getBooleanExtra("param_same_style", !sameStyle));
        ArrayList<AETemplateInfo> templates = detailStart.intent.getParcelableArrayListExtra("param_data");
        template = templates.get(index);
        assertEquals(name, template.getName());

        detail = Robolectric.buildActivity(AEDetailActivity.class, detailStart.intent).setup().get();
        RecyclerView pages = detail.findViewById(R.id.rvAEList);
        RecyclerView.ViewHolder holder = pages.getAdapter().createViewHolder(pages, 0);
        pages.getAdapter().bindViewHolder(holder, index);
        assertEquals(name, ((TextView) holder.itemView.findViewById(R.id.aeTvTitle)).getText().toString());
        TextView button = holder.itemView.findViewById(R.id.btnPreview);
        assertEquals(detail.getString(sameStyle ? R.string.veliteuisdk_same_style : R.string.veliteuisdk_one_key_make),
                button.getText().toString());
        button.performClick();

        ShadowActivity.IntentForResult next = waitFor("next screen",
                () -> shadowOf(detail).getNextStartedActivityForResult());
        assertTrue(new File(AEDetailActivity.getTemplatePath(template)).isFile());
        return next;
    }

    private static void assertAlbum(ShadowActivity.IntentForResult start, int pictures) {
        assertEquals(SelectMediaActivity.class.getName(), start.intent.getComponent().getClassName());
        assertEquals(601, start.requestCode);
        assertEquals(pictures, start.intent.getIntExtra("param_limit_photo", -1));
    }

    /**
     * The album (asked for one picture) returns a picture, which opens the preview of the
     * downloaded template (named name); returns it once the template is loaded.
     */
    private AEPreviewActivity previewWithPicture(ShadowActivity.IntentForResult albumStart, String name)
            throws Exception {
        assertAlbum(albumStart, 1);
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<MediaObject> picked = new ArrayList<>();
        picked.add(new MediaObject(picture.getAbsolutePath()));
        shadowOf(detail).receiveResult(albumStart.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra_media_list", picked));

        ShadowActivity.IntentForResult previewStart = shadowOf(detail).getNextStartedActivityForResult();
        assertNotNull(previewStart);
        assertEquals(AEPreviewActivity.class.getName(), previewStart.intent.getComponent().getClassName());
        assertEquals(600, previewStart.requestCode);
        AETemplateInfo filled = previewStart.intent.getParcelableExtra("param_ae");
        assertEquals(name, filled.getName());
        ArrayList<MediaObject> media = previewStart.intent.getParcelableArrayListExtra("param_ae_media");
        assertEquals(picture.getAbsolutePath(), media.get(0).getMediaPath());
        final AEPreviewActivity preview = Robolectric.buildActivity(AEPreviewActivity.class, previewStart.intent)
                .setup().get();
        waitFor("template loaded", () -> ReflectionHelpers.getField(preview, "fragmentInfo"));
        waitFor("playing", () -> ((VirtualVideoView) ReflectionHelpers.getField(preview, "previewView")).isPlaying());
        assertFalse(preview.isFinishing());
        return preview;
    }

    /**
     * Export, with the watermark (no VIP): the licence check refuses it.
     */
    private static void exportIsRefused(AEPreviewActivity preview) throws Exception {
        ToolTestMedia.addAvcEncoder();
        preview.findViewById(R.id.btnRight).performClick();
        idle();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("toast", () -> ShadowToast.getLatestToast());
        assertEquals(preview.getString(R.string.export_failed_by_appverify), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(preview).getResultCode());
    }

    /**
     * The template gallery ("videoae" templates): the picked picture opens the preview of the
     * downloaded template, where its slot is rotated and mirrored in the template crop; the
     * export the licence check refuses.
     */
    @Test
    public void galleryTemplateIsFilledAndItsExportRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BaseSdkEntry.getSdkService().initConfiguration(null, new UIConfiguration.Builder()
                .setResouceTypeUrl(base + PATH + "typeData").setAEUrl(base + PATH + "appData").get());
        AEListActivity list = Robolectric.buildActivity(AEListActivity.class).setup().get();
        ShadowActivity.IntentForResult albumStart = useTemplate(list, "热门", AEPageFragment.class, 3, 2,
                "template5", false);
        final AEPreviewActivity preview = previewWithPicture(albumStart, "template5");

        // The slot's picture in the template crop: a quarter turn and a left-right mirror go back
        // into the slot
        RecyclerView slots = preview.findViewById(R.id.recyclerViewMedia);
        RecyclerView.ViewHolder slot = slots.getAdapter().createViewHolder(slots, 0);
        slots.getAdapter().bindViewHolder(slot, 0);
        slot.itemView.performClick();
        ShadowActivity.IntentForResult cropStart = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(AECropRotateMirrorActivity.class.getName(), cropStart.intent.getComponent().getClassName());
        final AECropRotateMirrorActivity crop = Robolectric.buildActivity(AECropRotateMirrorActivity.class,
                cropStart.intent).setup().get();
        for (int id : new int[]{R.id.ivRotate, R.id.ivMirrorLeftright, R.id.ivSure}) {
            waitFor("crop ready", () -> ReflectionHelpers.getField(crop, "cropReady"));
            crop.findViewById(id).performClick();
        }
        assertTrue(crop.isFinishing());
        shadowOf(preview).receiveResult(cropStart.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        MediaObject edited = ((ArrayList<MediaObject>) ReflectionHelpers.getField(preview, "mediaList")).get(0);
        assertEquals(90, edited.getShowAngle());
        assertEquals(FlipType.FLIP_TYPE_HORIZONTAL, edited.getFlipType());

        exportIsRefused(preview);
    }

    /**
     * With the templates' url but no sort url, the gallery has no sorts to list, so it says so
     * and closes.
     */
    @Test
    public void galleryWithoutSortUrlCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BaseSdkEntry.getSdkService().initConfiguration(null, new UIConfiguration.Builder()
                .setAEUrl(base + PATH + "appData").get());
        AEListActivity list = Robolectric.buildActivity(AEListActivity.class).setup().get();
        assertTrue(list.isFinishing());
        assertEquals(list.getString(R.string.veliteuisdk_load_http_failed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The same-style list ("recorderAE" templates) opens the detail page to record along; a
     * template with a picture asks the album for it first, then plays in the AE preview, whose
     * export the licence check refuses.
     */
    @Test
    public void sameStyleTemplateIsFilledAndItsExportRefused() throws Exception {
        BaseSdkEntry.getSdkService().initConfiguration(null, new UIConfiguration.Builder()
                .setResouceTypeUrl(base + PATH + "typeData").setFilterUrl(base + PATH + "appData").get());
        AESameListActivity list = Robolectric.buildActivity(AESameListActivity.class).setup().get();
        ShadowActivity.IntentForResult albumStart = useTemplate(list, "Popular", AESamePageFragment.class, 3, 1,
                "template2", true);
        exportIsRefused(previewWithPicture(albumStart, "template2"));
    }

    /**
     * A same-style template with no picture or video slots goes straight to recording.
     */
    @Test
    public void sameStyleTemplateWithoutSlotsGoesToRecording() throws Exception {
        BaseSdkEntry.getSdkService().initConfiguration(null, new UIConfiguration.Builder()
                .setResouceTypeUrl(base + PATH + "typeData").setFilterUrl(base + PATH + "appData").get());
        AESameListActivity list = Robolectric.buildActivity(AESameListActivity.class).setup().get();
        ShadowActivity.IntentForResult recordStart = useTemplate(list, "Popular", AESamePageFragment.class, 3, 2,
                "template6", true);
        assertEquals(RecorderTemplateActivity.class.getName(), recordStart.intent.getComponent().getClassName());
        assertEquals(602, recordStart.requestCode);
    }

    /**
     * A same-style page closed before its view was made (its tab never shown) goes without a crash.
     */
    @Test
    public void samePageClosedBeforeItsView() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AESamePageFragment page = AESamePageFragment.newInstance(new ISortApi(), base + PATH + "appData");
        host.getSupportFragmentManager().beginTransaction().add(page, "page")
                .setMaxLifecycle(page, Lifecycle.State.CREATED).commitNow();
        assertNull(page.getView());
        host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        assertFalse(page.isAdded());
    }
}
