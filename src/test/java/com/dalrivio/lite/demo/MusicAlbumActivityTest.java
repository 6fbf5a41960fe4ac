package com.dalrivio.lite.demo;

import static com.ve.demo.ToolTestMedia.addAvcEncoder;
import static com.ve.demo.ToolTestMedia.idle;
import static com.ve.demo.ToolTestMedia.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.publik.SelectMediaActivityTest;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.ve.config.AppSettings;
import com.ve.demo.VEConfigHandler;
import com.ve.stub.CatalogueServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * No SDK call or handler of the app opens the music album, so it is started as its intent
 * asks (the picked paths under "extra_media_list"), with the editors' catalogue configuration.
 * A template from the catalogue (the stand-in server) is applied, the text tab opens on the
 * screen's preview, and the export is refused by the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicAlbumActivityTest {

    private static String base;

    @BeforeClass
    public static void startServer() throws IOException {
        base = CatalogueServer.start(0);
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void catalogueTemplateAndTextOnThePhotosWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(SelectMediaActivityTest.TestMediaStore.class).create(MediaStore.AUTHORITY);
        // The editors' catalogue urls, at the stand-in's port
        AppSettings.appDataUrl = base + "/filemanage2/public/filemanage/file/appData";
        AppSettings.typeDataUrl = base + "/filemanage2/public/filemanage/file/typeData";
        new VEConfigHandler(app).initEditorUIAndExportConfig(new AppSettings(), 0);
        File dir = new File(app.getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        ArrayList<String> photos = new ArrayList<>();
        photos.add(picture(dir, "one.png", System.currentTimeMillis()));
        photos.add(picture(dir, "two.png", System.currentTimeMillis()));

        Intent intent = new Intent(app, MusicAlbumActivity.class);
        intent.putStringArrayListExtra("extra_media_list", photos);
        final MusicAlbumActivity album = Robolectric.buildActivity(MusicAlbumActivity.class, intent).setup().get();
        idle();
        assertFalse(album.isFinishing());
        assertEquals(2, album.getSceneList().size());
        assertEquals(photos.get(1), album.getSceneList().get(1).getAllMedia().get(0).getMediaPath());
        // The bundled default template's animation is in the preview's build
        final List<?> built = ReflectionHelpers.getField(ReflectionHelpers.getField(album, "previewVideo"),
                "aeFragments");
        waitUntil(() -> !built.isEmpty());
        assertEquals(1, built.size());

        // The template tab lists the catalogue's first sort; its first template is downloaded
        // and applied to the photos in place of the bundled default
        final RecyclerView templates = album.findViewById(R.id.rv_ae);
        waitUntil(() -> templates.getAdapter() != null && templates.getAdapter().getItemCount() >= 2);
        assertEquals(2, templates.getAdapter().getItemCount());
        idle();
        templates.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitUntil(() -> {
            AETemplateInfo applied = ReflectionHelpers.getField(album, "aeTemplate");
            return applied != null && "template1".equals(applied.getName()) && applied.getAEFragmentInfo() != null;
        });
        assertEquals("template1", ((AETemplateInfo) ReflectionHelpers.getField(album, "aeTemplate")).getName());
        // and so is the downloaded template's
        assertEquals(1, built.size());

        // The text tab: the subtitle panel opens over the screen's preview
        album.findViewById(R.id.rb_word).performClick();
        idle();
        SubtitleFragment text = null;
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SubtitleFragment) {
                text = (SubtitleFragment) fragment;
            }
        }
        assertNotNull(text);
        assertTrue(text.isVisible());
        assertSame(album, ReflectionHelpers.getField(text, "playerControl"));
        assertEquals(View.VISIBLE, album.findViewById(R.id.fl_fragment_container).getVisibility());
        album.findViewById(R.id.rb_lottie).performClick();
        idle();

        // Export: the licence check refuses it and the user is told so
        album.findViewById(R.id.btnRight).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.export_failed_by_appverify), ShadowToast.getTextOfLatestToast());
        assertFalse(album.isFinishing());
        assertNull(shadowOf(album).getResultIntent());
    }
}
