package com.dalrivio.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.EngineMediaTest;
import com.alvaza.models.Scene;
import com.dalrivio.lite.api.SdkEntry;
import com.ve.demo.ToolTestMedia;
import com.ve.stub.CatalogueServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The SDK call silhouette (a video) opens the matting screen on that video; its backgrounds
 * are listed from the catalogue (the stand-in server), and a tapped one is downloaded and set behind
 * the clip; its export is refused by the licence check.
 * The screen's catalogue url is fixed in its code (a host on the internet), so the test points it
 * at the stand-in before the screen is created.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMattingTest {

    private static String base;

    @BeforeClass
    public static void startServer() throws IOException {
        base = CatalogueServer.start(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the screen from the intent, its background catalogue at the stand-in server.
     */
    private static VideoMattingActivity open(Intent intent) {
        ActivityController<VideoMattingActivity> controller = Robolectric.buildActivity(VideoMattingActivity.class, intent);
        ReflectionHelpers.setField(controller.get(), "dataUrl", base + "/filemanage2/public/filemanage/file/appData");
        return controller.setup().get();
    }

    @Test
    public void silhouetteOpensTheVideoWithCatalogueBackgroundsAndExportIsRefused() throws Exception {
        ToolTestMedia.addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        String clip = EngineMediaTest.writeMp4(new File(dir, "person.mp4"), 640, 360, 3000).getPath();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SdkEntry.silhouette(host, clip, 1017);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(started);
        VideoMattingActivity matting = open(started.intent);
        assertFalse(matting.isFinishing());

        // The video is the screen's scene, and the preview spans its 3 s
        Scene scene = ReflectionHelpers.getField(matting, "scene");
        assertEquals(clip, scene.getAllMedia().get(0).getMediaPath());
        float duration = ReflectionHelpers.getField(matting, "totalDuration");
        assertEquals(3f, duration, 0.05f);

        // Backgrounds: the local pick and green, then the catalogue's three, newest first
        RecyclerView list = matting.findViewById(R.id.recyclerView);
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < 5; i++) {
            Thread.sleep(20);
            idle();
        }
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(5, adapter.getItemCount());
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 2);
        assertEquals("background3", ((TextView) holder.itemView.findViewById(R.id.editor12_tv_item)).getText().toString());

        // A tapped catalogue background is downloaded, then shown behind the clip from its local file
        holder.itemView.performClick();
        for (int i = 0; i < 200 && scene.getBackground() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(scene.getBackground());
        File background = new File(scene.getBackground().getMediaPath());
        assertTrue(background.isFile());
        assertTrue(background.getName().endsWith(".png"));

        // Next: without VIP the export is offered with the watermark; the licence check refuses it
        matting.findViewById(R.id.btnRight).performClick();
        idle();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(app.getString(R.string.export_failed_by_appverify), ShadowToast.getTextOfLatestToast());
        assertFalse(matting.isFinishing());
        assertNull(shadowOf(matting).getResultIntent());
    }

    /**
     * Opened with no media (a caller's slip), the screen closes in onCreate and builds nothing
     * (Android then goes on to onDestroy, with no onStart or onResume).
     */
    @Test
    public void noMediaClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMattingActivity.class);
        VideoMattingActivity matting = Robolectric.buildActivity(VideoMattingActivity.class, intent).create().get();
        assertTrue(matting.isFinishing());
        assertNull(ReflectionHelpers.getField(matting, "scene"));
    }

    /**
     * Opened on a video that is gone since it was picked, the screen closes in onCreate instead of
     * failing on its empty scene.
     */
    @Test
    public void missingVideoClosesTheScreen() {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(new File(app.getFilesDir(), "gone.mp4").getPath());
        Intent intent = new Intent(app, VideoMattingActivity.class);
        intent.putStringArrayListExtra("extra_media_list", paths);
        ActivityController<VideoMattingActivity> controller = Robolectric.buildActivity(VideoMattingActivity.class, intent);
        ReflectionHelpers.setField(controller.get(), "dataUrl", base + "/filemanage2/public/filemanage/file/appData");
        VideoMattingActivity matting = controller.create().get();
        assertTrue(matting.isFinishing());
    }
}
