/*
 * Drives the SDK's entry points against a real 5 s MP4 that setUp writes after clearing every
 * draft, so each test starts with an empty draft list. editMedia and onEditDraft build the editor
 * Intent and make the given scenes or draft the current editing draft, which tests then read back
 * through VEAPI.getInstance(). Drafts become saved rows only after moveToDraft followed by
 * syncToDB, and getDraftList, deleteDraft and onExportDraft work on those rows and folders.
 * openAlbum both starts the album and rewrites the camera settings that BaseSdkEntry's service
 * hands out.
 */
package com.dalrivio.pro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alvaza.EngineMediaTest;
import com.alvaza.VirtualVideo;
import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.IShortVideoInfo;
import com.dalrivio.api.manager.CameraConfiguration;
import com.dalrivio.api.manager.EditObject;
import com.dalrivio.pro.VideoEditActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.cache.DraftDbManagerTest;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.utils.StoragePaths;
import com.synerel.AppConfig;
import com.ve.demo.ToolTestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor SDK's own calls (editor launch and album, drafts, headless draft
 * export) on a 5 s video the test writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkEntryTest {
    private Application app;
    /**
     * A plain set-up Activity that receives startActivityForResult, so shadowOf(host) can hand
     * back each started Intent together with its request code.
     */
    private Activity host;
    private File video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        ToolTestMedia.addAvcEncoder();
        // The config is saved before initialize runs, the same order startEngine in the editor
        // test keeps.
        CoreConfigStore.saveConfig(app, new CoreConfig(app.getFilesDir().getPath(), "any-key", "any-secret", "", false));
        CoreConfigStore.initialize(app);
        StoragePaths.initStorage(app, app.getExternalFilesDir("ve"));
        // Clearing drafts here is what makes the exact counts of 1 and 0 from getDraftList hold in
        // the tests below.
        DraftDbManagerTest.clearDrafts(app);
        // 640x360 and 5000 ms long; that 5 s length is what a requested trim end of 9 s is cut
        // down to.
        video = EngineMediaTest.writeMp4(new File(app.getExternalFilesDir("media"), "clip.mp4"), 640, 360, 5000);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The caller's range reaches the editor's scene; an end past the file is cut to its length.
     */
    @Test
    public void editObjectRangeReachesTheEditorScene() throws Exception {
        // Trim from 1.5 s to 9 s, with the end past the file's length, under request code 7.
        assertTrue(SdkEntry.editMedia(host, new EditObject(video.getPath(), null, 1.5f, 9f), 7));

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(VideoEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);
        // The scenes travel to the editor inside the Intent under this key.
        ArrayList<Scene> scenes = started.intent.getParcelableArrayListExtra("intent_extra_scene");
        assertEquals(1, scenes.size());
        MediaObject media = scenes.get(0).getAllMedia().get(0);
        assertEquals(1.5f, media.getTrimStart(), 0.001f);
        assertEquals(5f, media.getTrimEnd(), 0.001f);
        // The end is clamped to 5 s, so the scene lasts 5 - 1.5 = 3.5 s.
        assertEquals(3.5f, scenes.get(0).getDuration(), 0.001f);
        // The editing draft holds the same scenes.
        assertSame(scenes.get(0), VEAPI.getInstance().getShortVideoInfo().getSceneList().get(0));
    }

    /**
     * From a context that is no Activity the editor opens in a new task.
     */
    @Test
    public void editorOpensFromAnApplicationContext() throws Exception {
        // An Application is no Activity, so no result can be asked for and the start shows up in
        // shadowOf(app) rather than in any activity's result queue.
        assertTrue(SdkEntry.editMedia(app, new EditObject(video.getPath(), null, 0f, 5f), 7));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(VideoEditActivity.class.getName(), started.getComponent().getClassName());
        // Tested as a bit mask because other flags may be set on the same Intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Reopens the draft that the editMedia call above just made current, again from the
        // application context.
        assertTrue(SdkEntry.onEditDraft(app, VEAPI.getInstance().getShortVideoInfo(), 4));
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * The album gets the type clamped to 0..2; type 2 (pictures) hides the camera's MV and
     * recording. An out-of-range type still opens pictures, but hides nothing in the camera.
     */
    @Test
    public void albumTypeIsClampedAndSetsTheCamera() {
        // The second and third arguments reach the album as param_limit_min 1 and
        // album_format_type 2.
        SdkEntry.openAlbum(host, 1, 2, 11);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SelectMediaActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(11, started.requestCode);
        assertEquals(2, started.intent.getIntExtra("album_format_type", -1));
        assertEquals(1, started.intent.getIntExtra("param_limit_min", -1));
        // Read again after each openAlbum call because each call rewrites the camera
        // configuration.
        CameraConfiguration camera = BaseSdkEntry.getSdkService().getCameraConfig();
        assertTrue(camera.hideMV);
        assertTrue(camera.hideRec);

        // With only three arguments, type 5 is out of range; the album still receives 2, while the
        // camera flags go back to false.
        SdkEntry.openAlbum(host, 5, 12);
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2, started.intent.getIntExtra("album_format_type", -1));
        camera = BaseSdkEntry.getSdkService().getCameraConfig();
        assertFalse(camera.hideMV);
        assertFalse(camera.hideRec);
    }

    /**
     * A saved draft is listed, reopens in the editor as the current draft, is refused once its
     * video is gone, and deleting it removes its row (once) and its folder.
     */
    @Test
    public void savedDraftReopensIsRefusedWithoutItsMediaAndIsDeleted() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(video.getPath());
        // editMedia creates a fresh editing draft; it becomes a saved, listed draft only after
        // moveToDraft and syncToDB.
        assertTrue(SdkEntry.editMedia(host, paths, 3));
        // Drains the editor start so that the next one read below belongs to onEditDraft.
        shadowOf(host).getNextStartedActivityForResult();
        ShortVideoInfoImp draft = VEAPI.getInstance().getShortVideoInfo();
        draft.moveToDraft();
        VEAPI.getInstance().syncToDB();

        List<IShortVideoInfo> list = SdkEntry.getDraftList(app);
        assertEquals(1, list.size());
        IShortVideoInfo saved = list.get(0);
        assertEquals(draft.getId(), saved.getId());

        assertTrue(SdkEntry.onEditDraft(host, saved, 4));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(VideoEditActivity.class.getName(), started.intent.getComponent().getClassName());
        // assertSame shows that the listed object itself becomes the editing draft, with no copy
        // made.
        assertSame(saved, VEAPI.getInstance().getShortVideoInfo());
        assertEquals(video.getPath(), ((ShortVideoInfoImp) saved).getSceneList().get(0).getAllMedia().get(0).getMediaPath());

        assertTrue(video.delete());
        try {
            // With the video deleted, onEditDraft throws before it starts anything, which is why
            // no further Intent is queued.
            SdkEntry.onEditDraft(host, saved, 4);
            fail("a draft whose media is gone must be refused");
        } catch (InvalidArgumentException e) {
            assertEquals("MediaObject is deleted...", e.getMessage());
        }
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        File folder = new File(((ShortVideoInfoImp) saved).getBasePath());
        assertTrue(folder.isDirectory());
        // The first delete removes the row and returns true; the second finds nothing to remove
        // and returns false.
        assertTrue(SdkEntry.deleteDraft(app, saved));
        assertFalse(SdkEntry.deleteDraft(app, saved));
        assertEquals(0, SdkEntry.getDraftList(app).size());
        // The folder goes away asynchronously, so this polls for up to 100 × 20 ms = 2 s before
        // asserting.
        for (int i = 0; i < 100 && folder.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(folder.exists());
    }

    /**
     * The draft being edited is continued in the editor, and clearing it leaves the saved
     * drafts alone.
     */
    @Test
    public void editingDraftIsContinuedAndClearedWithoutTheSavedOnes() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(video.getPath());
        assertTrue(SdkEntry.editMedia(host, paths, 3));
        ShortVideoInfoImp saved = VEAPI.getInstance().getShortVideoInfo();
        // Turns the first editing draft into a saved one, so no editing draft is left.
        saved.moveToDraft();
        VEAPI.getInstance().syncToDB();
        assertFalse(VEAPI.getInstance().existsEditingShortVideo());
        // The second editMedia call makes a new editing draft, and its id is kept to compare with
        // later.
        assertTrue(SdkEntry.editMedia(host, paths, 3));
        int editing = VEAPI.getInstance().getShortVideoInfo().getId();
        // Drops both editor starts so the next one read comes from continueShortVideoEdit.
        shadowOf(host).clearNextStartedActivities();
        assertTrue(VEAPI.getInstance().existsEditingShortVideo());

        VEAPI.getInstance().continueShortVideoEdit(host, 8);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(VideoEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(8, started.requestCode);
        assertEquals(editing, VEAPI.getInstance().getShortVideoInfo().getId());

        // Only the editing draft is cleared; the single saved row with the first draft's id stays.
        VEAPI.getInstance().clearEditingShortVideo();
        assertFalse(VEAPI.getInstance().existsEditingShortVideo());
        assertEquals(1, SdkEntry.getDraftList(app).size());
        assertEquals(saved.getId(), SdkEntry.getDraftList(app).get(0).getId());
    }

    /**
     * A draft exported with no screen ends in the licence refusal, reported to the caller's
     * listener as VirtualVideo reports it; the draft's folder stays. Without a listener nothing
     * is exported.
     */
    @Test
    public void headlessDraftExportReportsTheRefusal() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(video.getPath());
        assertTrue(SdkEntry.editMedia(host, paths, 3));
        ShortVideoInfoImp draft = VEAPI.getInstance().getShortVideoInfo();

        // With a null listener, onExportDraft returns null and nothing is exported.
        assertNull(SdkEntry.onExportDraft(app, draft, null));

        // MIN_VALUE marks that onExportEnd was never called, so it cannot be mistaken for any real
        // result code.
        final int[] end = {Integer.MIN_VALUE, 0};
        final String[] info = {null};
        String path = SdkEntry.onExportDraft(app, draft, new ExportListener() {
            @Override
            public void onExportStart() {
            }

            @Override
            public boolean onExporting(int progress, int max) {
                return true;
            }

            @Override
            public void onExportEnd(int result, int extra, String message) {
                end[0] = result;
                end[1] = extra;
                info[0] = message;
            }
        });
        assertNotNull(path);
        assertTrue(path, path.endsWith(".mp4"));
        // These checks run right after onExportDraft returns, so onExportEnd has already been
        // called by then.
        assertEquals(VirtualVideo.WHAT_CODE_AUTH_FAILED, end[0]);
        // The extra code equals whatever AlvaZaAuth.enableEditorBase() returns.
        assertEquals(AlvaZaAuth.enableEditorBase(), end[1]);
        assertEquals("AlvaZa auth faild", info[0]);
        // The returned path names an output file that the refused export never creates.
        assertFalse(new File(path).exists());
        // Gives any background cleanup time to run before checking that the draft folder is still
        // there.
        Thread.sleep(200);
        assertTrue(new File(draft.getBasePath()).isDirectory());
    }
}
