/*
 * Builds its buttons in code. setItems clears the group, adds one equal-width button per string
 * and checks the requested one. Only then does it install the listener that turns a button id back
 * into an index for CheckListener. The checked colour is read only inside setItems, so
 * setCheckedColor must be called first to take effect.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A row of text choices built from a string array; the checked one is drawn in the checked
 * colour and reported by index.
 */
public class ExtRadioGroup extends RadioGroup {
    private CheckListener mListener;
    private int mCheckedColor = Color.WHITE;

    public ExtRadioGroup(Context context) {
        this(context, null);
    }

    public ExtRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setCheckedColor(int color) {
        mCheckedColor = color;
    }

    public void setIListener(CheckListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the choices by items and checks the one at index, without a report.
     */
    public void setItems(int index, String[] items) {
        // Removing the listener first keeps the rebuild and the initial check() from being
        // reported.
        setOnCheckedChangeListener(null);
        removeAllViews();
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{mCheckedColor, Color.WHITE});
        for (int i = 0; i < items.length; i++) {
            RadioButton button = new RadioButton(getContext());
            // Ids start at 1: index 2 gets id 3, and the listener subtracts 1 to report 2 again.
            button.setId(i + 1);
            button.setText(items[i]);
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(colors);
            // A width of 0 with weight 1 shares the row equally among the buttons.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // An index outside the array leaves no button checked.
        if (index >= 0 && index < items.length)
            check(index + 1);
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checkedId of -1, which RadioGroup passes when the check is cleared, is not
                // reported.
                if (mListener != null && checkedId > 0)
                    mListener.onChecked(checkedId - 1);
            }
        });
    }

    public interface CheckListener {
        void onChecked(int index);
    }
}
