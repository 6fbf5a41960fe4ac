// Stand-in for com.anim.core.FontProvider of the renamed animation renderer (not served by any
// registry). Written from its caller (FontLoader): it provides no font of its own, so the caller
// falls back to the fonts in the assets.
package com.anim.core;

import android.graphics.Typeface;

public class FontProvider {

    public Typeface fetchFont(String fontFamily) {
        return null;
    }

    public String getFontPath(String fontFamily) {
        return null;
    }
}
