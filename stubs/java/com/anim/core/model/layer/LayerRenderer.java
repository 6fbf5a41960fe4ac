// Stand-in for com.anim.core.model.layer.LayerRenderer of the renamed animation renderer (not
// served by any registry): one layer of an animation. Written from its callers (KeylightEffect,
// MosaicEffect). The stand-in renders nothing: zero size, and draw reports nothing drawn.
package com.anim.core.model.layer;

import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;

public class LayerRenderer {
    private boolean split;

    public void prepare(boolean split) {
        this.split = split;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public boolean draw(Canvas canvas, Paint paint) {
        return false;
    }
}
