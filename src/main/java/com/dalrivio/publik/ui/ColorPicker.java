package com.dalrivio.publik.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.sr.uisdk.ui.ColorDragScrollView;

/**
 * Colour picker of the editing panels: the picking view of ColorpickerView, and the listener the
 * colour rows (ColorDragView, ColorDragScrollView) report the touched colour and its index to.
 */
public class ColorPicker extends ColorpickerView {
    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The colour touched and its index in the row.
     */
    public interface ColorChangeListener extends ColorDragScrollView.ColorChangedListener {
    }
}
