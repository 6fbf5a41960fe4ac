/*
 * Checks that ColorDragView works with a two-colour list given through setColorArr. The view is
 * measured with an open width and a fixed 60-pixel height, laid out at its measured width and
 * drawn into a bitmap of that size. A tap near its left end must then pick the first colour.
 */
package com.dalrivio.publik.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The colour strip given its own list of colours in place of the 24 defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorDragViewTest {

    @Test
    public void ownShorterColourListIsLaidOutDrawnAndPicked() {
        ColorDragView strip = new ColorDragView(RuntimeEnvironment.getApplication());
        strip.setColorArr(new int[]{0xFFFF0000, 0xFF00FF00});
        // The width spec is UNSPECIFIED, so the view chooses its own width; the test then lays it
        // out at whatever getMeasuredWidth returns.
        strip.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        strip.layout(0, 0, strip.getMeasuredWidth(), 60);
        // Drawing into a bitmap of the laid-out size runs the draw code over the two-colour list
        // before any touch.
        strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), 60, Bitmap.Config.ARGB_8888)));

        // A tap on the first swatch picks red
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 30, 0));
        // The up event comes 50 ms after the down, at the same point (x 10, y 30), so the pair
        // makes one tap on the first swatch.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 30, 0));
        assertEquals(0xFFFF0000, strip.getColor());
    }
}
