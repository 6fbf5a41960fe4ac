/*
 * Checks under Robolectric that a header-only MP4 written by writeMp4 is read by the engine.
 * MediaObject and VirtualVideo.getMediaInfo both report its duration and size, and a clip's echo
 * and reverb arrays and its speed curve survive copy and parceling. A VideoConfig can still be
 * built when the encoder profile list is null, and a missing file is refused. Each test runs after
 * setUp and writes its own file into the cache directory.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.SpeedCurvePoint;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.ve.demo.ToolTestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A video the user picks reaches the engine's MediaObject with the length and size in its file
 * header (as when a clip is added to the editor).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineMediaTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ToolTestMedia.addAvcEncoder();
        // As the app starts the engine: a stored config, then initialize.
        CoreConfigStore.saveConfig(app, new CoreConfig(app.getFilesDir().getPath(), "", "", "", false));
        CoreConfigStore.initialize(app);
    }

    @Test
    public void videoReachesMediaObjectWithItsLengthAndSize() throws Exception {
        // 2500 at the header's time scale of 1000 per second is the 2.5 s the assertions expect.
        File mp4 = writeMp4(new File(app.getCacheDir(), "clip.mp4"), 640, 360, 2500);

        MediaObject media = new MediaObject(mp4.getPath());
        assertEquals(2.5f, media.getIntrinsicDuration(), 0.001f);
        assertEquals(640, media.getWidth());
        assertEquals(360, media.getHeight());

        VideoConfig config = new VideoConfig();
        // getMediaInfo returns the duration in seconds and writes the size into the config passed
        // in, so one call checks both.
        assertEquals(2.5f, VirtualVideo.getMediaInfo(mp4.getPath(), config), 0.001f);
        assertEquals(640, config.getVideoWidth());
        assertEquals(360, config.getVideoHeight());
    }

    @Test
    public void videoWithItsOwnEchoAndReverbIsCopied() throws Exception {
        File mp4 = writeMp4(new File(app.getCacheDir(), "clip.mp4"), 640, 360, 2500);
        MediaObject media = new MediaObject(mp4.getPath());
        // One echo option and one reverb option are given, so the copy must carry arrays of
        // exactly one entry each.
        media.setMusicFilterType(MusicFilterType.MUSIC_FILTER_CUSTOM, 0.6f,
                new MusicFilterType.MusicReverbOption[]{new MusicFilterType.MusicReverbOption(0.2f, 0.5f)},
                new MusicFilterType.MusicReverbOption[]{new MusicFilterType.MusicReverbOption(0.1f, 0.3f)});

        MediaObject copy = media.copy();
        assertEquals(1, copy.getEchoParam().length);
        assertEquals(1, copy.getReverbParam().length);
    }

    @Test
    public void videoKeepsItsSpeedCurveThroughAParcel() throws Exception {
        File mp4 = writeMp4(new File(app.getCacheDir(), "clip.mp4"), 640, 360, 2500);
        VideoObject video = (VideoObject) EnhanceVideoEditor.createClip(app, mp4.getPath());
        video.setSpeedCurve(Arrays.asList(new SpeedCurvePoint(0, 2), new SpeedCurvePoint(1, 2)));
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding to 0 lets CREATOR read from the first
        // byte.
        parcel.setDataPosition(0);
        VideoObject restored = VideoObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // A flat 2x curve halves the 2500 ms clip to 1250 ms.
        assertEquals(1250, restored.getDuration());
        // the curve itself came back: a new range is sped up by it too
        restored.setRange(0, 1000);
        // The 1000 ms range at 2x lasts 500 ms.
        assertEquals(500, restored.getDuration());
    }

    @Test
    public void videoConfigIsMadeWithoutAnAvcEncoderList() {
        // A device whose encoders list no video/avc profiles
        ReflectionHelpers.setStaticField(VideoConfig.class, "codecProfileLevels", null);
        VideoConfig config = new VideoConfig();
        // 640 is the width a new VideoConfig has by default, which it must still reach without the
        // profile list.
        assertEquals(640, config.getVideoWidth());
    }

    @Test
    public void missingFileIsRefusedAsNoImageOrVideo() {
        String path = new File(app.getCacheDir(), "gone.mp4").getPath();
        try {
            new MediaObject(path);
            // fail throws an AssertionError, which the catch below does not take, so the test
            // fails if the constructor returns.
            fail("a missing file must be refused");
        } catch (InvalidArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not image or video"));
        }
        // getMediaInfo gives -1 for a file it cannot read, rather than throwing.
        assertEquals(-1f, VirtualVideo.getMediaInfo(path, new VideoConfig()), 0f);
    }

    /**
     * The smallest MP4 header the engine reads: ftyp, then moov with mvhd and one video trak
     * (tkhd with the size, mdia with mdhd and a "vide" hdlr). No samples.
     */
    public static File writeMp4(File file, int width, int height, int durationMs) throws IOException {
        // In the version 0 layout the fields at 12 and 16 hold the time scale and the duration, so
        // with 1000 the duration counts milliseconds.
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(12, 1000).putInt(16, durationMs);
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        // Width and height go in as 16.16 fixed point, so 640 is written as 640 << 16; the other
        // fields fill the track id, the duration and the values the layout expects.
        tkhd.putInt(0, 3).putInt(12, 1).putInt(20, durationMs)
                .putInt(40, 0x10000).putInt(56, 0x10000).putInt(72, 0x40000000)
                .putInt(76, width << 16).putInt(80, height << 16);
        ByteBuffer mdhd = ByteBuffer.allocate(24);
        mdhd.putInt(12, 1000).putInt(16, durationMs);
        // 25 bytes hold version and flags, a pre-defined field, the handler type at offset 8, and
        // zeros that end with an empty name.
        ByteBuffer hdlr = ByteBuffer.allocate(25);
        hdlr.position(8);
        hdlr.put("vide".getBytes(StandardCharsets.ISO_8859_1));

        byte[] ftyp = box("ftyp", "isom\0\0\2\0isomiso2avc1mp41".getBytes(StandardCharsets.ISO_8859_1));
        byte[] moov = box("moov", box("mvhd", mvhd.array()),
                box("trak", box("tkhd", tkhd.array()),
                        box("mdia", box("mdhd", mdhd.array()), box("hdlr", hdlr.array()))));
        // Try-with-resources closes the stream even if a write fails; the file holds only headers
        // and no media data.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ftyp);
            out.write(moov);
        }
        return file;
    }

    /**
     * Wraps the concatenated parts in a box: a 4-byte big-endian size that counts the 8-byte
     * header itself, then the four-letter type. For example, the 100-byte mvhd body becomes a
     * 108-byte box, and each parent's size includes its children's headers.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteBuffer head = ByteBuffer.allocate(8).putInt(8 + body.size());
        head.put(type.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.array());
        all.write(body.toByteArray());
        return all.toByteArray();
    }
}
