package com.ve.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;
import com.dalrivio.pro.VideoEditActivity;
import com.dalrivio.publik.CropRotateMirrorActivity;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.SelectMediaActivityTest;
import com.dalrivio.publik.fragment.VideoSelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * C4 through the app: Tool > Crop opens the album (request 2001), the clip picked there opens the
 * crop screen (FunctionHandler); its rotated Scene goes on to the editor, whose export is refused
 * by the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class CropToolTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's H.264 encoder; the engine reads its profiles (again) as it does when it starts.
     * The application started before it was added, so the codec list it read is dropped first.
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
    private static String video(File dir, String name, int width, int height, int durationMs, long time)
            throws IOException {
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
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
        values.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(dir.getAbsolutePath().hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, dir.getName());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertNotNull(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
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

    private static ListAdapter waitForItems(GridView grid, int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (grid.getAdapter() != null && grid.getAdapter().getCount() >= count) {
                return grid.getAdapter();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the album listed fewer than " + count + " items");
    }

    @Test
    public void videoIsRotatedThenEditedWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(SelectMediaActivityTest.TestMediaStore.class).create(MediaStore.AUTHORITY);
        File dir = new File(app.getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        String clip = video(dir, "clip.mp4", 640, 360, 3000, System.currentTimeMillis());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbTool).performClick();
        idle();
        main.findViewById(R.id.menu_crop).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(albumStart);
        assertEquals(2001, albumStart.requestCode);
        assertEquals(SelectMediaActivity.class.getName(), albumStart.intent.getComponent().getClassName());

        // The album (videos): the clip picked
        SelectMediaActivity album = Robolectric.buildActivity(SelectMediaActivity.class, albumStart.intent).setup().get();
        GridView grid = null;
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoSelectFragment && fragment.getView() != null) {
                grid = (GridView) fragment.getView().findViewById(com.dalrivio.publik.R.id.gridVideosSelector);
            }
        }
        assertNotNull(grid);
        ListAdapter adapter = waitForItems(grid, 1);
        adapter.getView(0, null, grid).performClick();
        album.findViewById(com.dalrivio.publik.R.id.btnAlbumNext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());

        // The pick opens the crop screen with the clip, under the tool's id
        ShadowActivity.IntentForResult cropStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(cropStart);
        assertEquals(CropRotateMirrorActivity.class.getName(), cropStart.intent.getComponent().getClassName());
        assertEquals(2001, cropStart.requestCode);
        Scene scene = cropStart.intent.getParcelableExtra("intent_extra_scene");
        assertEquals(clip, scene.getAllMedia().get(0).getMediaPath());

        // Rotate once and confirm: the screen hands back the rotated Scene
        CropRotateMirrorActivity crop = Robolectric.buildActivity(CropRotateMirrorActivity.class, cropStart.intent)
                .setup().get();
        idle();
        assertFalse(crop.isFinishing());
        crop.findViewById(com.dalrivio.publik.R.id.ivRotate).performClick();
        idle();
        crop.findViewById(com.dalrivio.publik.R.id.ivSure).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(main).receiveResult(cropStart.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        // The Scene goes on to the editor, whose result goes to MainActivity's export path
        ShadowActivity.IntentForResult editStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(editStart);
        assertEquals(VideoEditActivity.class.getName(), editStart.intent.getComponent().getClassName());
        assertEquals(MainActivity.EDIT_REQUEST_CODE, editStart.requestCode);
        ArrayList<Scene> scenes = editStart.intent.getParcelableArrayListExtra("intent_extra_scene");
        assertEquals(1, scenes.size());
        MediaObject media = scenes.get(0).getAllMedia().get(0);
        assertEquals(clip, media.getMediaPath());
        assertEquals(90, media.getShowAngle());

        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, editStart.intent).setup().get();
        idle();
        assertFalse(editor.isFinishing());

        // Export, with the watermark (no VIP here): the licence refuses it
        editor.findViewById(com.dalrivio.pro.R.id.btnRight).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(app.getString(com.dalrivio.pro.R.string.export_failed), ShadowToast.getTextOfLatestToast());
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoEditActivity")) {
            refused |= item.msg.contains(app.getString(com.dalrivio.pro.R.string.export_failed_by_appverify));
        }
        assertTrue(refused);
        assertEquals(0, shadowOf(editor).getResultCode());
    }
}
