/*
 * Turns a TextLayout and its text into an engine bitmap in two steps. First it draws with
 * Android's StaticLayout onto a platform bitmap: the stroke pass, then the fill pass, both with
 * the same width and alignment. Then it copies that bitmap into a new BitmapEx through the
 * engine's Canvas and recycles the platform bitmap. Callers reach it through one lazily made
 * instance.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.models.TextLayout;

/**
 * Renders the text of a TextLayout into a new bitmap of the layout's size, inside its padding
 * and with its alignment. Vertical layouts put one character per line.
 */
public class TextBitmapRenderer {
    /**
     * This is created on the first getInstance call, and the synchronized getter makes sure only
     * one is built.
     */
    private static TextBitmapRenderer instance;

    private TextBitmapRenderer() {
    }

    public static synchronized TextBitmapRenderer getInstance() {
        if (instance == null) {
            instance = new TextBitmapRenderer();
        }
        return instance;
    }

    /**
     * Returns null for empty text or a layout without size. The stroke, when given, is drawn
     * under the fill.
     */
    public BitmapEx renderText(TextLayout layout, String text, Paint paint, Paint strokePaint) {
        int width = layout.getWidth();
        int height = layout.getHeight();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || paint == null) {
            return null;
        }
        // A layout without padding is drawn with zero padding on every side.
        Rect padding = layout.getPadding() != null ? layout.getPadding() : new Rect();
        // The wrap width is the width minus the left and right padding, at least 1. Example: width
        // 200 with padding 10 and 10 wraps at 180, and padding wider than the layout wraps at 1.
        int textWidth = Math.max(1, width - padding.left - padding.right);
        String content = text;
        if (layout.isVertical()) {
            StringBuilder builder = new StringBuilder();
            // Example: "abc" becomes "a\nb\nc".
            for (int i = 0; i < text.length(); i++) {
                if (i > 0) {
                    builder.append('\n');
                }
                builder.append(text.charAt(i));
            }
            content = builder.toString();
        }
        Layout.Alignment alignment = toAlignment(layout.getAlignment());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Text starts at the top-left padding corner, and lines past the bitmap height are cut off
        // at its edge.
        canvas.translate(padding.left, padding.top);
        if (strokePaint != null) {
            drawLayout(canvas, content, strokePaint, textWidth, alignment, layout.getFontSize());
        }
        drawLayout(canvas, content, paint, textWidth, alignment, layout.getFontSize());

        // The engine bitmap gets a 1:1 copy of the whole platform bitmap, with no paint.
        BitmapEx result = BitmapEx.createBitmap(width, height, BitmapEx.Config.ARGB_8888);
        com.alvaza.graphics.Canvas target = new com.alvaza.graphics.Canvas(result);
        target.drawBitmap(bitmap, new Rect(0, 0, width, height), new RectF(0, 0, width, height), null);
        // Only the engine copy is returned, so the platform bitmap is released here.
        bitmap.recycle();
        return result;
    }

    private void drawLayout(Canvas canvas, String content, Paint paint, int width,
                            Layout.Alignment alignment, int fontSize) {
        // Working on a TextPaint copy means the font size change does not touch the caller's
        // paint. A font size of zero or less keeps the paint's own size.
        TextPaint textPaint = new TextPaint(paint);
        if (fontSize > 0) {
            textPaint.setTextSize(fontSize);
        }
        // The line spacing multiplier is 1 with no extra spacing, and no font padding is added.
        StaticLayout staticLayout = new StaticLayout(content, textPaint, width, alignment, 1.0f, 0f, false);
        staticLayout.draw(canvas);
    }

    /**
     * Left maps to the text start and right to the text end. Every other value, null included,
     * centres the text.
     */
    private Layout.Alignment toAlignment(TextLayout.Alignment alignment) {
        if (alignment == TextLayout.Alignment.left) {
            return Layout.Alignment.ALIGN_NORMAL;
        } else if (alignment == TextLayout.Alignment.right) {
            return Layout.Alignment.ALIGN_OPPOSITE;
        }
        return Layout.Alignment.ALIGN_CENTER;
    }
}
