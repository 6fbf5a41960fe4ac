/*
 * Builds small zip archives in the app's cache folder "ae" and checks what AETemplateParser.parse
 * reads from them. The zip helper writes each entry from a name and content pair. One test parses
 * a full config.json and checks every mapped field, the stored paths and the empty defaults. The
 * other test checks that an archive with no config gives null.
 */
package com.dalrivio.lite.ae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalrivio.lite.ae.model.AETemplateInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A camera template as it comes from the catalogue: a zip holding a folder with config.json and
 * the animation (data.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AETemplateParserTest {
    /**
     * Folder that every test archive is written to; the expected unpacked paths are built from it.
     */
    private File dir;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        dir = new File(app.getCacheDir(), "ae");
        dir.mkdirs();
    }

    /**
     * Entries alternate between name and content, so an odd count would fail at entries[i + 1].
     */
    private File zip(String name, String... entries) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void parsesTheConfigOfTheUnzippedTemplate() throws Exception {
        File file = zip("t1.zip",
                "t1/config.json", "{\"name\":\"Party\",\"version\":\"2\",\"width\":720,\"height\":1280,"
                        + "\"duration\":5.5,\"picture\":3,\"text\":1,\"video\":0,\"repeat\":true,"
                        + "\"preprocess\":[{\"type\":\"segment\"}]}",
                "t1/data.json", "{\"v\":\"5.5.0\",\"w\":720,\"h\":1280,\"layers\":[]}");

        // Parse takes the archive's path, not an already unpacked folder.
        AETemplateInfo info = AETemplateParser.parse(file.getPath());

        assertNotNull(info);
        assertEquals("Party", info.getName());
        assertEquals("2", info.getVersion());
        // The config's duration of 5.5 is expected as 5500, so seconds become milliseconds.
        assertEquals(5500, info.getDuration());
        // Width over height, 720 / 1280 = 0.5625, checked within 1e-6 because it is a float.
        assertEquals(720 / 1280f, info.getAspectRatio(), 1e-6);
        assertEquals(3, info.getPictureNum());
        assertEquals(1, info.getTextCount());
        // The expected 3 equals the picture count here; the one text slot is not added to it.
        assertEquals(3, info.getMediaCount());
        assertTrue(info.getTemplateType());
        assertEquals(file.getPath(), info.getLocalPath());
        // The archive's own t1 folder is expected inside a folder named after the zip, so
        // data.json ends up at ae/t1/t1/data.json.
        assertEquals(new File(dir, "t1/t1/data.json").getAbsolutePath(), info.getDataPath());
        assertEquals(1, info.getPreProcessInfos().size());
        assertTrue(info.getPreProcessInfos().get(0).isSegment());
        assertTrue(info.getBackgroundMediaList().isEmpty());
        assertNull(info.getMusic());
    }

    @Test
    public void aZipWithoutConfigGivesNull() throws Exception {
        File file = zip("t3.zip", "t3/readme.txt", "no template here");
        // The archive holds a t3 folder but no config.json inside it.
        assertNull(AETemplateParser.parse(file.getPath()));
    }
}
