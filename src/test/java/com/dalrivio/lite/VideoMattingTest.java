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
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;
import com.dalrivio.lite.api.SdkEntry;
import com.ve.stub.CatalogueServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * D3: the SDK call silhouette (a video) opens the matting screen on that video; its backgrounds
 * are listed from the catalogue (the stand-in server); its export is refused by the licence check.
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
     * The device's H.264 encoder, which the engine reads when it starts an export.
     */
    private static void addAvcEncoder() {
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        VideoConfig.checkEncoderProfile();
    }

    /**
     * The smallest MP4 header the engine reads: ftyp, then moov with mvhd and one video trak.
     */
    static String video(File dir, String name, int width, int height, int durationMs) throws IOException {
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(12, 1000).putInt(16, durationMs);
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        tkhd.putInt(0, 3).putInt(12, 1).putInt(20, durationMs)
                .putInt(40, 0x10000).putInt(56, 0x10000).putInt(72, 0x40000000)
                .putInt(76, width << 16).putInt(80, height << 16);
        ByteBuffer mdhd = ByteBuffer.allocate(24);
        mdhd.putInt(12, 1000).putInt(16, durationMs);
        ByteBuffer hdlr = ByteBuffer.allocate(25);
        hdlr.position(8);
        hdlr.put("vide".getBytes(StandardCharsets.ISO_8859_1));
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom\0\0\2\0isomiso2avc1mp41".getBytes(StandardCharsets.ISO_8859_1)));
            out.write(box("moov", box("mvhd", mvhd.array()),
                    box("trak", box("tkhd", tkhd.array()),
                            box("mdia", box("mdhd", mdhd.array()), box("hdlr", hdlr.array())))));
        }
        return file.getAbsolutePath();
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        all.write(ByteBuffer.allocate(4).putInt(size).array());
        all.write(type.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] part : parts) {
            all.write(part);
        }
        return all.toByteArray();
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
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        String clip = video(dir, "person.mp4", 640, 360, 3000);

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
}
