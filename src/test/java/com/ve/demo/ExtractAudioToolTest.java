/*
 * Opens a video in the extract-audio tool and checks that an export carrying the watermark ends in
 * the licence refusal. This class's own video method, which adds a sound track to the file,
 * shadows the statically imported one under Java's scoping rules, so the clip used here has both
 * tracks. The test resets ButterKnife's static click guard, runs the tool pick, checks the extract
 * screen receives the clip as a MediaObject, then taps export, confirms the dialog and waits for
 * the failure toast. The refusal is recognised by the licence message in the VirtualAudio log, not
 * by the toast alone.
 */
package com.ve.demo;

import static com.ve.demo.ToolTestMedia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.models.MediaObject;
import com.dalrivio.lite.demo.ExtractSoundActivity;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Tool > extract audio opens the album for a video (request 2020); the pick opens the
 * extract screen (FunctionHandler), and its export, with the watermark, is refused by the licence
 * check: the screen says the export failed and stays, with no result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractAudioToolTest {

    /**
     * The smallest MP4 header the engine reads: ftyp, then moov with mvhd, a video trak and a
     * sound trak.
     */
    private static String video(File dir, String name, int width, int height, int durationMs, long time)
            throws IOException {
        // Only the duration, the given width and height and the two handler names vary; every
        // other byte is fixed, so clips differ just in size and length.
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(12, 1000).putInt(16, durationMs);
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        // Width and height are shifted 16 bits left before being written, e.g. 640 becomes 640 <<
        // 16 = 41943040.
        tkhd.putInt(0, 3).putInt(12, 1).putInt(20, durationMs)
                .putInt(40, 0x10000).putInt(56, 0x10000).putInt(72, 0x40000000)
                .putInt(76, width << 16).putInt(80, height << 16);
        ByteBuffer mdhd = ByteBuffer.allocate(24);
        mdhd.putInt(12, 1000).putInt(16, durationMs);
        ByteBuffer hdlr = ByteBuffer.allocate(25);
        hdlr.position(8);
        hdlr.put("vide".getBytes(StandardCharsets.ISO_8859_1));
        // The second trak differs only in its handler name and an all-zero tkhd; it reuses the
        // same mdhd bytes, so both tracks report the same duration.
        ByteBuffer soundHdlr = ByteBuffer.allocate(25);
        soundHdlr.position(8);
        soundHdlr.put("soun".getBytes(StandardCharsets.ISO_8859_1));
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom\0\0\2\0isomiso2avc1mp41".getBytes(StandardCharsets.ISO_8859_1)));
            out.write(box("moov", box("mvhd", mvhd.array()),
                    box("trak", box("tkhd", tkhd.array()),
                            box("mdia", box("mdhd", mdhd.array()), box("hdlr", hdlr.array()))),
                    box("trak", box("tkhd", new byte[84]),
                            box("mdia", box("mdhd", mdhd.array()), box("hdlr", soundHdlr.array())))));
        }
        // The media store row is what makes the album list the file; the file alone is not enough.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // DATE_MODIFIED is written in seconds and DATE_TAKEN in milliseconds, e.g. a time of 5000
        // ms is stored as 5 and 5000.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, time);
        values.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        // The bucket id is the hash of the folder's absolute path, so every file written to the
        // same folder shares one album bucket.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(dir.getAbsolutePath().hashCode()));
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, dir.getName());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A null row means the insert failed; asserting it stops the test before the album shows
        // nothing.
        assertNotNull(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
        return file.getAbsolutePath();
    }

    @Test
    public void videoOpensExtractAudioWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        String clip = video(albumDir(), "clip.mp4", 640, 360, 3000, System.currentTimeMillis());

        // ButterKnife's click guard is static: a click whose re-enable was still queued when an
        // earlier test ended leaves it shut
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickVideoForTool(main, R.id.exportAudio, 2020);

        // The pick opens the extract screen, whose result goes to MainActivity's export path
        ShadowActivity.IntentForResult toolStart = started(main, ExtractSoundActivity.class, MainActivity.EDIT_REQUEST_CODE);
        MediaObject media = toolStart.intent.getParcelableExtra("extra_media_list");
        assertEquals(clip, media.getMediaPath());

        ExtractSoundActivity tool = Robolectric.buildActivity(ExtractSoundActivity.class, toolStart.intent)
                .setup().get();
        idle();
        assertFalse(tool.isFinishing());

        // Export, with the watermark (no VIP here): the licence refuses it and the screen says
        // the export failed
        tool.findViewById(com.dalrivio.lite.R.id.btnRight).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Polls for the toast up to 100 times at 20 ms, about 2 s, idling between sleeps so the
        // export's failure can post it.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(app.getString(com.dalrivio.lite.R.string.veliteuisdk_export_failed), ShadowToast.getTextOfLatestToast());
        boolean refused = false;
        // The licence message is searched for inside each VirtualAudio log line, so it may appear
        // as part of a longer message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VirtualAudio")) {
            refused |= item.msg.contains(AlvaZaAuth.exportFailedMsg());
        }
        assertTrue("the export ended in the licence refusal", refused);
        assertFalse(tool.isFinishing());
        // A result code of 0 is Activity.RESULT_CANCELED, the value when the screen never set a
        // result.
        assertEquals(0, shadowOf(tool).getResultCode());
    }
}
