package com.ve.demo;

import static com.ve.demo.ToolTestMedia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.MediaObject;
import com.dalrivio.lite.demo.GIFActivity;
import com.dalrivio.publik.SelectMediaActivityTest;
import com.dalrivio.publik.adapter.MediaCheckedAdapter;
import com.dalrivio.publik.fragment.VideoPhotoSelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tool > GIF opens the album (request 2021), the two pictures picked there open GIFActivity
 * (FunctionHandler), where each takes its duration from the picture strip, and its export, with
 * the watermark, is refused by the licence check: the screen says so and stays, with no result.
 */
@RunWith(RobolectricTestRunner.class)
public class GifToolTest {

    @Test
    public void picturesMakeAGifWhoseExportIsRefused() throws Exception {
        addAvcEncoder();
        Robolectric.buildContentProvider(SelectMediaActivityTest.TestMediaStore.class).create(MediaStore.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        long now = System.currentTimeMillis();
        String first = picture(dir, "first.png", now - 2000);
        String second = picture(dir, "second.png", now - 1000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbTool).performClick();
        idle();
        main.findViewById(R.id.btnGIF).performClick();
        ShadowActivity.IntentForResult albumStart = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(albumStart);
        assertEquals(2021, albumStart.requestCode);

        // The album: both pictures picked
        shadowOf(main).receiveResult(albumStart.intent, Activity.RESULT_OK,
                pick(albumStart, VideoPhotoSelectFragment.class, 2));

        // The picks open the GIF screen, whose result goes to MainActivity's export path
        ShadowActivity.IntentForResult gifStart = started(main, GIFActivity.class, MainActivity.EDIT_REQUEST_CODE);
        ArrayList<String> picked = gifStart.intent.getStringArrayListExtra("extra_media_list");
        assertEquals(2, picked.size());
        assertTrue(picked.contains(first) && picked.contains(second));

        GIFActivity gif = Robolectric.buildActivity(GIFActivity.class, gifStart.intent).setup().get();
        idle();
        assertFalse(gif.isFinishing());
        List<MediaObject> mediaList = ReflectionHelpers.getField(gif, "mediaList");
        assertEquals(2, mediaList.size());

        // Both pictures stand in the strip; the second, chosen there, takes its own duration
        // from the time slider (half of its 6 s), then "all" gives it to the first too
        RecyclerView strip = gif.findViewById(com.dalrivio.lite.R.id.rv_data);
        assertTrue(strip.isShown());
        assertEquals(2, strip.getChildCount());
        strip.getChildAt(1).findViewById(com.dalrivio.publik.R.id.cover).performClick();
        SeekBar time = gif.findViewById(com.dalrivio.lite.R.id.sb_time);
        time.setProgress(time.getMax() / 2);
        shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
        idle();
        assertEquals(0.5f, mediaList.get(0).getDuration(), 0.01f);
        assertEquals(3f, mediaList.get(1).getDuration(), 0.01f);
        CheckBox all = gif.findViewById(com.dalrivio.lite.R.id.btn_all);
        assertTrue(all.isShown());
        all.performClick();
        idle();
        assertEquals(3f, mediaList.get(0).getDuration(), 0.01f);

        // Export, with the watermark (no VIP here): the licence refuses it
        gif.findViewById(com.dalrivio.lite.R.id.btnRight).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(app.getString(com.dalrivio.lite.R.string.export_failed_by_appverify), ShadowToast.getTextOfLatestToast());
        assertFalse(gif.isFinishing());
        assertEquals(0, shadowOf(gif).getResultCode());
    }

    /**
     * A fast drag in the picture strip reports a drop two places away: the first picture lands
     * last and the others move up, as the strip shows them.
     */
    @Test
    public void fastDragMovesThePictureWhereItIsDropped() throws Exception {
        Robolectric.buildContentProvider(SelectMediaActivityTest.TestMediaStore.class).create(MediaStore.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "DCIM");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        long now = System.currentTimeMillis();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture(dir, "first.png", now));
        picked.add(picture(dir, "second.png", now));
        picked.add(picture(dir, "third.png", now));
        GIFActivity gif = Robolectric.buildActivity(GIFActivity.class,
                new Intent(app, GIFActivity.class).putStringArrayListExtra("extra_media_list", picked)).setup().get();
        idle();
        RecyclerView strip = gif.findViewById(com.dalrivio.lite.R.id.rv_data);
        MediaCheckedAdapter adapter = (MediaCheckedAdapter) strip.getAdapter();
        RecyclerView.ViewHolder dragged = strip.findViewHolderForAdapterPosition(0);
        adapter.onItemStateChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        adapter.onItemMove(0, 2);
        adapter.onItemCleared(dragged, strip);
        idle();
        List<MediaObject> mediaList = ReflectionHelpers.getField(gif, "mediaList");
        assertEquals(picked.get(1), mediaList.get(0).getMediaPath());
        assertEquals(picked.get(2), mediaList.get(1).getMediaPath());
        assertEquals(picked.get(0), mediaList.get(2).getMediaPath());
    }
}
