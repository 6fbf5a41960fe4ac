package com.dalrivio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alvaza.models.Scene;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.publik.utils.StoragePaths;
import com.synerel.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The full editor (issue 15): two pictures the test writes are opened through SdkEntry.editMedia,
 * the editor shows them as its two scenes, and leaving it keeps a draft in the draft list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoEditActivityTest {
    private Application app;
    private ArrayList<String> mPaths = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app's settings (VIP state for the export watermark), as the Application sets them up.
        AppConfig.init(app);
        CoreConfigStore.saveConfig(app, new CoreConfig(app.getFilesDir().getPath(), "any-key", "any-secret", "", false));
        CoreConfigStore.initialize(app);
        StoragePaths.initStorage(app, app.getExternalFilesDir("ve"));
        mPaths.add(writePicture("red.png", Color.RED));
        mPaths.add(writePicture("blue.png", Color.BLUE));
    }

    private String writePicture(String name, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getExternalFilesDir("pictures"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private VideoEditActivity openEditor() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(SdkEntry.editMedia(host, mPaths, 102));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(VideoEditActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(VideoEditActivity.class, started.intent);
        VideoEditActivity editor = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void editorShowsBothPicturesOnItsTimeline() throws Exception {
        VideoEditActivity editor = openEditor();
        assertFalse(editor.isFinishing());
        List<Scene> scenes = editor.getScenes();
        assertEquals(2, scenes.size());
        assertEquals(mPaths.get(0), scenes.get(0).getAllMedia().get(0).getMediaPath());
        assertEquals(mPaths.get(1), scenes.get(1).getAllMedia().get(0).getMediaPath());
    }

    @Test
    public void leavingKeepsADraft() throws Exception {
        VideoEditActivity editor = openEditor();
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        List<IShortVideoInfo> drafts = SdkEntry.getDraftList(app);
        assertNotNull(drafts);
        assertEquals(1, drafts.size());
        assertNotNull(VEAPI.getInstance());
    }
}
