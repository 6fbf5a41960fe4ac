package com.dalrivio.lite.demo;

import com.dalrivio.lite.R;

/**
 * The lite screens' highlight colour and the trim handles drawn while they are held.
 */
public class ThemeColors {
    /**
     * Highlight (remaining duration, picked items), as Color.parseColor takes it.
     */
    public static final String HIGHLIGHT_COLOR = "#FFFF6A00";

    public static int seekbarHandLeftSelected = R.drawable.vepub_seekbar_hand_left_selected;
    public static int seekbarHandRightSelected = R.drawable.vepub_seekbar_hand_right_selected;
}
