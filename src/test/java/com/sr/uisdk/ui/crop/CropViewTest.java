package com.sr.uisdk.ui.crop;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The crop frame used to pick a recording region (job B9) and to crop media (job C4).
 */
@RunWith(RobolectricTestRunner.class)
public class CropViewTest {

    private CropView newView() {
        CropView view = new CropView(RuntimeEnvironment.getApplication());
        view.initCrop(new RectF(), new RectF(0, 0, 1000, 2000), 0);
        return view;
    }

    @Test
    public void emptyFrameCoversTheBounds() {
        CropView view = newView();
        assertEquals(new RectF(0, 0, 1000, 2000), view.getCrop());
        assertEquals(new RectF(0, 0, 1, 1), view.getCropF());
    }

    @Test
    public void aspectRatioGivesTheLargestCentredFrame() {
        CropView view = newView();
        view.applySquare();
        assertEquals(new RectF(0, 500, 1000, 1500), view.getCrop());
        assertEquals(new RectF(0, 0.25f, 1, 0.75f), view.getCropF());
        // 16:9 is given as height over width.
        view.setAspectRatio(1, 0.5625f);
        assertEquals(new RectF(0, 718.75f, 1000, 1281.25f), view.getCrop());
        view.applyDefaultCrop();
        assertEquals(new RectF(0, 0, 1000, 2000), view.getCrop());
    }

    @Test
    public void draggingMovesTheFrameInsideTheBounds() {
        CropView view = newView();
        view.applySquare();
        final List<String> events = new ArrayList<>();
        view.setIcropListener(new CropView.CropListener() {
            @Override
            public void onCropClick() {
                events.add("click");
            }

            @Override
            public void onCropChanged() {
                events.add("changed");
            }
        });
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 1000, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 500, 2000, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 500, 2000, 0));
        // Stopped at the bottom edge.
        assertEquals(new RectF(0, 1000, 1000, 2000), view.getCrop());

        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 500, 1500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 500, 1500, 0));
        assertEquals(2, events.size());
        assertEquals("changed", events.get(0));
        assertEquals("click", events.get(1));
    }
}
