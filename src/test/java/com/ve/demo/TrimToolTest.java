package com.ve.demo;

import static com.ve.demo.ToolTestMedia.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.pro.VideoEditActivity;
import com.dalrivio.publik.TrimMediaActivity;
import com.dalrivio.publik.ui.extrangseekbar.TrimRangeSeekbarPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * Through the app: Tool > Trim opens the album (request 2009), the clip picked there opens the
 * trim screen (FunctionHandler); the range dragged there and confirmed goes on to the editor as
 * the clip's trim points.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimToolTest {

    /**
     * Drags the bar from one x to another, as a finger does.
     */
    private static void drag(TrimRangeSeekbarPlus bar, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, toX, 0, 0));
        idle();
    }

    @Test
    public void draggedRangeGoesToTheEditorAsTheClipsTrim() throws Exception {
        addAvcEncoder();
        Context app = RuntimeEnvironment.getApplication();
        String clip = video(albumDir(), "clip.mp4", 640, 360, 3000, System.currentTimeMillis());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickVideoForTool(main, R.id.trim, 2009);

        // The pick opens the trim screen with the clip, under the tool's id
        ShadowActivity.IntentForResult trimStart = started(main, TrimMediaActivity.class, 2009);
        Scene scene = trimStart.intent.getParcelableExtra("intent_extra_scene");
        assertEquals(clip, scene.getAllMedia().get(0).getMediaPath());

        // The left handle dragged to about 1 s, the right one to about 2.5 s, then confirmed
        TrimMediaActivity trim = Robolectric.buildActivity(TrimMediaActivity.class, trimStart.intent)
                .setup().get();
        idle();
        assertFalse(trim.isFinishing());
        TrimRangeSeekbarPlus bar = (TrimRangeSeekbarPlus) trim.findViewById(com.dalrivio.publik.R.id.m_extRangeSeekBar);
        assertEquals(3000, bar.getDuration());
        assertEquals(3000, bar.getSelectedMaxValue());
        int hand = app.getResources().getDimensionPixelSize(com.dalrivio.publik.R.dimen.handWidth);
        float track = bar.getWidth() - 2 * hand;
        assertTrue(track > 0);
        drag(bar, hand / 2f, hand + track / 3);
        drag(bar, hand + track + hand / 2f, hand + track * 2.5f / 3);
        assertEquals(1000, bar.getSelectedMinValue(), 30);
        assertEquals(2500, bar.getSelectedMaxValue(), 30);
        trim.findViewById(com.dalrivio.publik.R.id.ivSure).performClick();
        assertTrue(trim.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        shadowOf(main).receiveResult(trimStart.intent, Activity.RESULT_OK, shadowOf(trim).getResultIntent());

        // The trimmed Scene goes on to the editor, whose result goes to MainActivity's export path
        ShadowActivity.IntentForResult editStart = started(main, VideoEditActivity.class, MainActivity.EDIT_REQUEST_CODE);
        ArrayList<Scene> scenes = editStart.intent.getParcelableArrayListExtra("intent_extra_scene");
        assertEquals(1, scenes.size());
        MediaObject media = scenes.get(0).getAllMedia().get(0);
        assertEquals(clip, media.getMediaPath());
        assertEquals(bar.getSelectedMinValue() / 1000f, media.getTrimStart(), 0.001f);
        assertEquals(bar.getSelectedMaxValue() / 1000f, media.getTrimEnd(), 0.001f);

        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, editStart.intent).setup().get();
        idle();
        assertFalse(editor.isFinishing());
        assertEquals(1.5f, editor.getScenes().get(0).getDuration(), 0.05f);
    }
}
