package com.dalrivio.lite.demo;

import static com.ve.demo.ToolTestMedia.addAvcEncoder;
import static com.ve.demo.ToolTestMedia.idle;
import static com.ve.demo.ToolTestMedia.picture;
import static com.ve.demo.ToolTestMedia.video;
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

import com.alvaza.AlvaZa;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.Scene;
import com.alvaza.models.internal.FragTimeLineInfo;
import com.alvaza.models.theme.ThemeInfo;
import com.dalrivio.lite.R;
import com.dalrivio.publik.SelectMediaActivityTest;
import com.dalrivio.publik.fragment.MVFragment;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.ve.demo.VEConfigHandler;
import com.ve.config.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * No SDK call or handler of the app opens the MV maker, so it is started as its intent asks
 * (the picked paths under "extra_media_list"), with the editors' configuration. The picked media
 * are its album, the text tab opens on them, the built-in MV theme tapped puts its animation in
 * the preview, and the export is refused by the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class MVActivityTest {

    @Test
    public void pickedMediaMakeTheAlbumWithTextWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(SelectMediaActivityTest.TestMediaStore.class).create(MediaStore.AUTHORITY);
        new VEConfigHandler(app).initEditorUIAndExportConfig(new AppSettings(), 0);
        File dir = new File(app.getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        ArrayList<String> media = new ArrayList<>();
        media.add(picture(dir, "photo.png", System.currentTimeMillis()));
        media.add(video(dir, "clip.mp4", 640, 360, 3000, System.currentTimeMillis()));

        Intent intent = new Intent(app, MVActivity.class);
        intent.putStringArrayListExtra("extra_media_list", media);
        MVActivity mv = Robolectric.buildActivity(MVActivity.class, intent).setup().get();
        idle();
        assertFalse(mv.isFinishing());

        // The album tab lists the picked media in order (and the add slot)
        mv.findViewById(R.id.rb_album).performClick();
        idle();
        assertEquals(View.VISIBLE, mv.findViewById(R.id.ll_album).getVisibility());
        RecyclerView album = mv.findViewById(R.id.rv_album);
        assertEquals(3, album.getAdapter().getItemCount());
        List<Scene> scenes = mv.getSceneList();
        assertEquals(2, scenes.size());
        assertEquals(media.get(0), scenes.get(0).getAllMedia().get(0).getMediaPath());
        assertEquals(media.get(1), scenes.get(1).getAllMedia().get(0).getMediaPath());

        // The text tab: the subtitle panel opens on the screen's preview and media
        mv.findViewById(R.id.rb_word).performClick();
        idle();
        SubtitleFragment text = null;
        for (Fragment fragment : mv.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SubtitleFragment) {
                text = (SubtitleFragment) fragment;
            }
        }
        assertNotNull(text);
        assertTrue(text.isVisible());
        assertSame(mv, ReflectionHelpers.getField(text, "playerControl"));
        assertEquals(View.VISIBLE, mv.findViewById(R.id.fl_fragment_container).getVisibility());
        // The MV tab: the built-in theme, tapped and tapped again, puts its animation in the
        // preview's build (its one picture layer, read from the theme's unpacked folder)
        mv.findViewById(R.id.rb_lottie).performClick();
        idle();
        MVFragment themes = null;
        for (Fragment fragment : mv.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MVFragment) {
                themes = (MVFragment) fragment;
            }
        }
        assertTrue(themes.isVisible());
        RecyclerView list = themes.requireView().findViewById(R.id.editor12_rv_data);
        List<FragTimeLineInfo> built = ReflectionHelpers.getField(mv.getEditorVideo(), "aeFragments");
        for (int tap = 0; tap < 2; tap++) {
            list.getChildAt(1).performClick();
            for (int i = 0; i < 250 && built.isEmpty(); i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals(1, built.size());
            List<AEFragmentInfo.LayerInfo> layers = built.get(0).getFragment().getLayers();
            assertEquals(1, layers.size());
            assertEquals("background", layers.get(0).getName());
            ThemeInfo theme = AlvaZa.getCurrentMV(mv.getEditorVideo().getCurrentMVId());
            assertEquals(new File(theme.getDirectory(), "images/img_0.png").getPath(), layers.get(0).getPath());
        }

        // Export: the licence check refuses it and the user is told so
        mv.findViewById(R.id.btnRight).performClick();
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(app.getString(R.string.export_failed_by_appverify), ShadowToast.getTextOfLatestToast());
        assertFalse(mv.isFinishing());
        assertNull(shadowOf(mv).getResultIntent());
    }
}
