/*
 * Describes a text box by its size, padding, alignment and text. It draws the box by asking
 * TextBitmapRenderer for a bitmap of the text and placing that bitmap on the canvas.
 */
package com.alvaza.models;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.Canvas;
import com.alvaza.utils.aefragment.TextBitmapRenderer;

public final class TextLayout {
    private Rect padding = new Rect();
    private Alignment alignment;
    private int width;
    private int height;
    private boolean vertical;
    private int fontSize = 0;
    private String textContent;

    /**
     * 水平方向对齐方式
     */
    public enum Alignment {
        /**
         * 右对齐
         */
        right,
        /**
         * 居中对齐
         */
        center,
        /**
         * 左对齐
         */
        left,
    }


    public TextLayout(int width, int height, String textContent, Rect padding, Alignment alignment) {
        this.width = width;
        this.height = height;
        this.textContent = textContent;
        // Stores the caller's Rect itself in place of the empty default, so later changes to that
        // Rect show through getPadding.
        this.padding = padding;
        this.alignment = alignment;
    }

    public final void draw(Canvas canvas, int x, int y, Paint paint) {
        // Draws without a stroke paint.
        draw(canvas, x, y, paint, null);
    }

    public final void draw(Canvas canvas, int x, int y, Paint paint, Paint strokePaint) {
        // The bitmap is drawn at its own size with its top-left corner at x, y, then recycled, so
        // each draw renders afresh. A null result draws nothing.
        final BitmapEx bitmap = TextBitmapRenderer.getInstance().renderText(this, getTextContent(), paint, strokePaint);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, new RectF(x, y, x + bitmap.getWidth(), bitmap.getHeight() + y), null);
            bitmap.recycle();
        }
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getHeight() {
        return height;
    }

    public Rect getPadding() {
        return padding;
    }

    public String getTextContent() {
        return textContent;
    }

    public int getWidth() {
        return width;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}
