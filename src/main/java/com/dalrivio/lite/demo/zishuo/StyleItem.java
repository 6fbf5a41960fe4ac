/*
 * Pairs a text label with a TextEffect; the fragment's style list forwards the picked item's
 * effect.
 */
package com.dalrivio.lite.demo.zishuo;

import com.dalrivio.lite.demo.zishuo.textstyle.TextEffect;

public class StyleItem {
    private String text;
    private TextEffect style;

    public String getText() {
        return text;
    }

    public TextEffect getStyle() {
        return style;
    }
}
