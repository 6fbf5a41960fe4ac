package com.dalrivio.lite.ae;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvaza.models.MediaObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A template picture cut to its ratio and segmented on the device. The segmentation library
 * is a stand-in that finds no foreground, so the caller is told to keep its own picture (null) and
 * the picture is left as it was. (BaiduAiUtil.process always asks a web host for a token first,
 * so it is not run here.)
 */
@RunWith(RobolectricTestRunner.class)
public class HuaweiSegmenterTest {

    @Test
    public void noForegroundKeepsThePicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getFilesDir(), "person.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        FileOutputStream out = new FileOutputStream(picture);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MediaObject media = new MediaObject(picture.getAbsolutePath());

        assertNull(HuaweiSegmenter.segmentForeground(context, media, 1f, "Segment"));
        assertTrue(media.getClipRect().isEmpty());
        assertTrue(picture.isFile());
        HuaweiSegmenter.release();
    }
}
