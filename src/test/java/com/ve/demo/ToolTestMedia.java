package com.ve.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.alvaza.EngineMediaTest;
import com.alvaza.models.VideoConfig;
import com.dalrivio.publik.SelectMediaActivity;
import com.dalrivio.publik.SelectMediaActivityTest;
import com.dalrivio.publik.fragment.VideoSelectFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Media the tool tests write for the album, and the waits they share.
 */
public final class ToolTestMedia {

    private ToolTestMedia() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's H.264 encoder; the engine reads its profiles (again) as it does when it starts.
     * The application started before it was added, so the codec list it read is dropped first.
     */
    public static void addAvcEncoder() {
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
    public static String video(File dir, String name, int width, int height, int durationMs, long time)
            throws IOException {
        File file = EngineMediaTest.writeMp4(new File(dir, name), width, height, durationMs);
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

    /**
     * An MP3 of silence: one MPEG-1 layer III frame header (128 kb/s, 44.1 kHz) and zeros; the
     * engine reads its length from the bit rate, 16 bytes a millisecond.
     */
    public static File mp3(File file, int durationMs) throws IOException {
        byte[] data = new byte[durationMs * 16];
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x44}, 0, data, 0, 4);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static byte[] box(String type, byte[]... parts) throws IOException {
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

    static ListAdapter waitForItems(GridView grid, int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (grid.getAdapter() != null && grid.getAdapter().getCount() >= count) {
                return grid.getAdapter();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the album listed fewer than " + count + " items");
    }

    public static String picture(File dir, String name, long time) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
        values.put(MediaStore.MediaColumns.WIDTH, 64);
        values.put(MediaStore.MediaColumns.HEIGHT, 64);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(dir.getAbsolutePath().hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, dir.getName());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        return file.getAbsolutePath();
    }

    /**
     * The album's folder: the device's media store, with storage granted, lists what is written here.
     */
    public static File albumDir() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(SelectMediaActivityTest.TestMediaStore.class).create(MediaStore.AUTHORITY);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        return dir;
    }

    /**
     * The album opened by start: the first item of its page of that kind is picked and confirmed;
     * what the album hands back is returned.
     */
    static Intent pickFirst(ShadowActivity.IntentForResult start, Class<? extends Fragment> page)
            throws InterruptedException {
        return pick(start, page, 1);
    }

    /**
     * The album opened by start: the first count items of its page of that kind are picked and
     * confirmed; what the album hands back is returned.
     */
    static Intent pick(ShadowActivity.IntentForResult start, Class<? extends Fragment> page, int count)
            throws InterruptedException {
        assertNotNull(start);
        assertEquals(SelectMediaActivity.class.getName(), start.intent.getComponent().getClassName());
        SelectMediaActivity album = Robolectric.buildActivity(SelectMediaActivity.class, start.intent).setup().get();
        GridView grid = null;
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment) && fragment.getView() != null) {
                grid = (GridView) fragment.getView().findViewById(com.dalrivio.publik.R.id.gridVideosSelector);
            }
        }
        assertNotNull(grid);
        ListAdapter adapter = waitForItems(grid, count);
        for (int i = 0; i < count; i++) {
            adapter.getView(i, null, grid).performClick();
        }
        album.findViewById(com.dalrivio.publik.R.id.btnAlbumNext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        return shadowOf(album).getResultIntent();
    }

    /**
     * Tool tab > the tool's button: the album opens under the tool's id, and the clip picked on its
     * video page goes back to the main screen.
     */
    static void pickVideoForTool(MainActivity main, int button, int function) throws InterruptedException {
        main.findViewById(R.id.rbTool).performClick();
        idle();
        // What the start itself asked for (the recorder tab's storage permission request) is left aside
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(albumStart);
        assertEquals(function, albumStart.requestCode);
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK,
                pickFirst(albumStart, VideoSelectFragment.class));
    }

    /**
     * The screen the activity started last: of this class, for a result under this request code.
     */
    static ShadowActivity.IntentForResult started(Activity from, Class<?> screen, int requestCode) {
        ShadowActivity.IntentForResult start = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(start);
        assertEquals(screen.getName(), start.intent.getComponent().getClassName());
        assertEquals(requestCode, start.requestCode);
        return start;
    }
}
