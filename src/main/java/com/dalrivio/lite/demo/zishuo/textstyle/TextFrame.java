/*
 * All drawing state is built once in the constructor from the node's values at that time: the
 * TextLayout, the fill paint and an optional outline paint. A frame therefore does not follow
 * later changes to its node. draw hands both paints to the canvas. strokePaint stays null unless
 * the node has both a stroke colour and a non-zero stroke width. The matrix is only stored for the
 * caller and is null until setMatrix is called.
 */
package com.dalrivio.lite.demo.zishuo.textstyle;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.alvaza.graphics.Matrix;
import com.alvaza.models.CanvasObject;
import com.alvaza.models.TextLayout;
import com.dalrivio.publik.model.bean.TextNode;

/**
 * One line of the rotate style: the node's text laid out in a box, drawn with the node's font,
 * colour, shadow and stroke, and the transform that carries it once later lines come in.
 */
public class TextFrame {
    private final int width;
    private final int height;
    private final Rect padding;
    private final TextLayout.Alignment alignment;
    private final TextNode textNode;
    private final TextLayout layout;
    private final Paint paint = new Paint();
    private Paint strokePaint;
    private Matrix matrix;

    public TextFrame(int width, int height, Rect padding, TextLayout.Alignment alignment, TextNode textNode) {
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.alignment = alignment;
        this.textNode = textNode;
        layout = new TextLayout(width, height, textNode.getText(), padding, alignment);

        // The text fills the box height less its padding.
        paint.setAntiAlias(true);
        // Example: height 100 with top and bottom padding 10 gives (100 − 20) × 0.8 = 64; the
        // floor of 1 keeps the size positive when the padding fills the box.
        paint.setTextSize(Math.max(1, (height - padding.top - padding.bottom) * 0.8f));
        if (!TextUtils.isEmpty(textNode.getFontPath())) {
            paint.setTypeface(Typeface.createFromFile(textNode.getFontPath()));
        }
        // Without a colour the text is white; a colour Color.parseColor cannot read throws
        // IllegalArgumentException.
        if (!TextUtils.isEmpty(textNode.getTextColor())) {
            paint.setColor(Color.parseColor(textNode.getTextColor()));
        } else {
            paint.setColor(Color.WHITE);
        }
        if (!TextUtils.isEmpty(textNode.getStrokeColor())) {
            // The stroke colour is used for a shadow offset by 3, 3 as well as for the outline.
            // Its blur radius is shadowSize × 5, and Paint removes the shadow layer when that
            // radius is 0.
            paint.setShadowLayer(textNode.getShadowSize() * 5, 3, 3, Color.parseColor(textNode.getStrokeColor()));
            if (textNode.getStrokeWidth() != 0) {
                // Copied from the fill paint for the same typeface and size, with the shadow
                // cleared so it is drawn only once.
                strokePaint = new Paint(paint);
                strokePaint.clearShadowLayer();
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(Color.parseColor(textNode.getStrokeColor()));
                // A stroke is centred on the glyph outline, so doubling the width leaves the
                // node's width outside the glyph: width 3 gives a 6 px stroke, 3 px of it outside.
                strokePaint.setStrokeWidth(textNode.getStrokeWidth() * 2);
            }
        }
    }

    public void draw(CanvasObject canvasObject, int left, int top) {
        // strokePaint may be null, in which case the canvas gets no outline paint.
        canvasObject.drawText(layout, left, top, paint, strokePaint);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Rect getPadding() {
        return padding;
    }

    public TextLayout.Alignment getAlignment() {
        return alignment;
    }

    public TextNode getTextNode() {
        return textNode;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }
}
