/*
 * Robolectric tests of FloatWindowController and the floating windows it manages, found by type in
 * Robolectric's window-manager shadow through find(). The tests check where the edge button is
 * placed and how it is shown and hidden. They build MainSRFloatWindow, FloatToolsWindow and
 * FloatPaintWindow directly with listeners that record each callback in order. They also check the
 * recording time shown on the button. tearDown hides the controller, because the singleton
 * outlives each test.
 */
package com.sr.uisdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sr.uisdk.R;
import com.sr.uisdk.widget.FloatPaintWindow;
import com.sr.uisdk.widget.FloatToolsWindow;
import com.sr.uisdk.widget.FloatWindow;
import com.sr.uisdk.widget.MainSRFloatWindow;
import com.synerel.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The floating controls: the edge button, the panel it expands to, the tools panel
 * and the drawing layer.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowControllerTest {
    private Application app;
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        SrConfig.init(app);
        windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    @After
    public void tearDown() {
        // The controller is a singleton, so hiding it here keeps one test's windows from showing
        // up in the next.
        FloatWindowController.getInstance().hide();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(Class<T> type) {
        List<View> views = windows.getViews();
        for (View view : views) {
            if (type.isInstance(view)) {
                return (T) view;
            }
        }
        return null;
    }

    @Test
    public void showsTheButtonAtTheRightEdge() {
        FloatWindowController.getInstance().show(app);
        assertTrue(FloatWindowController.getInstance().isShown());
        FloatWindow button = find(FloatWindow.class);
        assertNotNull(button);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The window is as wide as the button plus the right-edge padding, both read from
        // dimension resources.
        int expectedWidth = app.getResources().getDimensionPixelSize(R.dimen.float_button_width)
                + app.getResources().getDimensionPixelSize(R.dimen.sr_float_padding_right);
        assertEquals(expectedWidth, params.width);
        // The button is added as an application overlay window type.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);

        FloatWindowController.getInstance().hide();
        assertFalse(FloatWindowController.getInstance().isShown());
        assertEquals(null, find(FloatWindow.class));
    }

    @Test
    public void panelButtonsReachTheirActions() {
        final List<String> actions = new ArrayList<>();
        MainSRFloatWindow panel = new MainSRFloatWindow(app, new MainSRFloatWindow.ActionListener() {
            @Override
            public void onToolsClick() {
                actions.add("tools");
            }

            @Override
            public void onRecordClick() {
                actions.add("record");
            }

            @Override
            public void onCenterMenuClick() {
                actions.add("center");
            }
        }, OverlayParams.createOverlayParams());
        panel.findViewById(R.id.float_tools).performClick();
        panel.findViewById(R.id.float_sr_record).performClick();
        // Only the two clicked buttons are recorded, in click order; the centre menu was never
        // clicked.
        assertEquals(Arrays.asList("tools", "record"), actions);
    }

    @Test
    public void toolsOpenTheDrawingLayer() {
        final List<String> actions = new ArrayList<>();
        FloatToolsWindow tools = new FloatToolsWindow(app, new FloatToolsWindow.ToolsListener() {
            @Override
            public void onShotToggled(boolean active) {
                actions.add("shot " + active);
            }

            @Override
            public void onPaintToggled(boolean active) {
                actions.add("paint " + active);
            }

            @Override
            public void onDismissed() {
                actions.add("dismissed");
            }
        });
        tools.show();
        assertNotNull(find(FloatToolsWindow.class));
        tools.findViewById(R.id.swPaint).performClick();
        // Turning on paint first closes the tools window, so "dismissed" is recorded before "paint
        // true".
        assertEquals(Arrays.asList("dismissed", "paint true"), actions);
        assertEquals(null, find(FloatToolsWindow.class));

        // The paint layer is built with a null listener; the test only checks its own menus and
        // closing.
        FloatPaintWindow paint = new FloatPaintWindow(app, null);
        paint.show();
        assertTrue(paint.isShowing());
        // The colour panel's alpha label starts at "10%".
        assertEquals("10%", ((TextView) paint.findViewById(R.id.tvColorAlphaPercent)).getText().toString());
        paint.findViewById(R.id.sr_paint_color).performClick();
        assertEquals(View.VISIBLE, paint.findViewById(R.id.sr_paint_color_layout).getVisibility());
        // Opening the colour picker hides the paint menu; confirming with ivColorSure brings the
        // menu back.
        assertEquals(View.GONE, paint.findViewById(R.id.sr_paint_menu_layout).getVisibility());
        paint.findViewById(R.id.ivColorSure).performClick();
        assertEquals(View.VISIBLE, paint.findViewById(R.id.sr_paint_menu_layout).getVisibility());
        paint.findViewById(R.id.sr_paint_close).performClick();
        assertFalse(paint.isShowing());
        assertEquals(null, find(FloatPaintWindow.class));
    }

    @Test
    public void recordingShowsTheTimeOnTheButton() {
        FloatWindowController.getInstance().show(app);
        FloatWindowController.getInstance().setRecording(true);
        // 65000 ms is 65 s, shown as "01:05" once recording is on.
        FloatWindowController.getInstance().setProgress(65000);
        FloatWindow button = find(FloatWindow.class);
        TextView time = button.findViewById(R.id.tvFloatDuration);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("01:05", time.getText().toString());
        FloatWindowController.getInstance().setRecording(false);
        // Ending the recording hides the time label again.
        assertEquals(View.GONE, time.getVisibility());
    }
}
