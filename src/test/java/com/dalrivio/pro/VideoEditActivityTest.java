package com.dalrivio.pro;

import static com.ve.demo.ToolTestMedia.addAvcEncoder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvaza.EngineMediaTest;
import com.alvaza.models.Scene;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.fragment.WatermarkFragment;
import com.dalrivio.publik.cache.DraftDbManagerTest;
import com.dalrivio.publik.utils.DisplayConfig;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The full editor: two pictures the test writes are opened through SdkEntry.editMedia,
 * the editor shows them as its two scenes, leaving it keeps a draft in the draft list, and an
 * export ends in the licence refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoEditActivityTest {
    private Application app;
    private ArrayList<String> mPaths = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startEngine(app);
        addAvcEncoder();
        DraftDbManagerTest.clearDrafts(app);
        mPaths.add(writePicture(app, "red.png", Color.RED));
        mPaths.add(writePicture(app, "blue.png", Color.BLUE));
    }

    /**
     * The engine, settings and storage as the Application starts them, with storage granted.
     */
    public static void startEngine(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app's settings (VIP state for the export watermark), as the Application sets them up.
        AppConfig.init(app);
        CoreConfigStore.saveConfig(app, new CoreConfig(app.getFilesDir().getPath(), "any-key", "any-secret", "", false));
        CoreConfigStore.initialize(app);
        StoragePaths.initStorage(app, app.getExternalFilesDir("ve"));
    }

    public static String writePicture(Application app, String name, int color) throws IOException {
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

    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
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

    /**
     * Export: a user without VIP chooses to export with the watermark; the licence stand-in refuses
     * and the editor tells the user the export failed.
     */
    @Test
    public void exportEndsInTheLicenceRefusal() throws Exception {
        VideoEditActivity editor = openEditor();
        editor.findViewById(R.id.btnRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(editor.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    /**
     * Own watermark: the tab opens its panel, whose add button opens the album (request 676); the
     * picked picture shows on the preview, and after Sure it is the project's watermark.
     */
    @Test
    public void ownWatermarkIsPickedAndKept() throws Exception {
        VideoEditActivity editor = openEditor();
        View panel = openWatermarkPanel(editor);
        assertNotNull(panel);
        panel.findViewById(R.id.rb_alpha).performClick();
        ShadowActivity.IntentForResult album = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SelectMediaActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(676, album.requestCode);
        String mark = writePicture(app, "mark.png", Color.GREEN);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(mark);
        shadowOf(editor).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));
        // The picture's thumbnail is made on a pool thread, then it shows over the preview
        ViewGroup preview = editor.findViewById(R.id.linear_words);
        for (int i = 0; i < 100 && preview.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, preview.getChildCount());
        panel.findViewById(R.id.ivSure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mark, editor.getGraffitiListHolder().getWatermark().getMediaObject().getMediaPath());
        assertEquals(0, preview.getChildCount());
    }

    /**
     * Two fingers on the timeline with pointer ids 1 and 2 (the first of three was lifted), gap
     * apart on one line.
     */
    private static MotionEvent pinch(int action, float gap) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i + 1;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + gap * i;
            at[i].y = 20;
        }
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Spreading the fingers on the timeline from 100 to 200 px apart zooms it in by half.
     */
    @Test
    public void pinchWithALaterFingerZoomsTheTimeline() throws Exception {
        VideoEditActivity editor = openEditor();
        View timeline = editor.findViewById(R.id.ed_thumbnail);
        float before = DisplayConfig.zoomScale;
        timeline.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        timeline.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
        float zoomed = DisplayConfig.zoomScale;
        DisplayConfig.setZoomScale(before);
        assertEquals(before / 2, zoomed, 0.001f);
    }

    /**
     * Own watermark replaced by a clip whose picture can't be taken: the replace does nothing, and
     * after Sure the first picture is still the project's watermark.
     */
    @Test
    public void watermarkStaysWhenItsReplacementHasNoPicture() throws Exception {
        VideoEditActivity editor = openEditor();
        View panel = openWatermarkPanel(editor);
        String mark = writePicture(app, "mark.png", Color.GREEN);
        pickWatermark(editor, panel, R.id.rb_alpha, mark);
        File clip = EngineMediaTest.writeMp4(new File(app.getCacheDir(), "clip.mp4"), 320, 240, 2000);
        pickWatermark(editor, panel, R.id.rb_replace, clip.getPath());
        panel.findViewById(R.id.ivSure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mark, editor.getGraffitiListHolder().getWatermark().getMediaObject().getMediaPath());
    }

    /**
     * Taps the watermark tab and returns the view of the panel it shows.
     */
    private static View openWatermarkPanel(VideoEditActivity editor) {
        editor.findViewById(R.id.rb_watermark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = null;
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WatermarkFragment && fragment.isVisible()) {
                panel = fragment.requireView();
            }
        }
        return panel;
    }

    /**
     * Taps the button that opens the album and returns path from it; the thumbnail is made on a
     * pool thread.
     */
    private static void pickWatermark(Activity editor, View panel, int button, String path) throws Exception {
        panel.findViewById(button).performClick();
        ShadowActivity.IntentForResult album = shadowOf(editor).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(path);
        shadowOf(editor).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Storage asked for and only partly granted: the editor says so and closes without setting up
     * its timeline.
     */
    @Test
    public void partlyGrantedStorageClosesTheEditorUnbuilt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoEditActivity editor = openEditor();
        editor.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED});
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.permission_external_storage_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, editor.getScenes().size());
    }

    /**
     * Play runs the project to its end; play again starts it over and keeps playing.
     */
    @Test
    public void playAgainAfterTheEndStartsOver() throws Exception {
        VideoEditActivity editor = openEditor();
        editor.findViewById(R.id.player).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(editor.isPlaying());
        editor.findViewById(R.id.player).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(editor.isPlaying());
    }

    @Test
    public void leavingKeepsADraft() throws Exception {
        VideoEditActivity editor = openEditor();
        editor.onBackPressed();
        // The draft is written on a pool thread; its end comes back to the editor's handler,
        // which then closes the editor.
        waitUntilFinishing(editor);
        assertTrue(editor.isFinishing());
        List<IShortVideoInfo> drafts = SdkEntry.getDraftList(app);
        assertNotNull(drafts);
        assertEquals(1, drafts.size());
    }
}
