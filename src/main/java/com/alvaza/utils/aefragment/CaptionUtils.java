package com.alvaza.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.alvaza.caption.CaptionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry and text measuring helpers for CaptionView.
 */
public class CaptionUtils {
    private static final float MIN_TEXT_SIZE = 8;
    private static final float MAX_TEXT_SIZE = 400;

    /**
     * Rotates point around center by degrees (clockwise on screen, y pointing down).
     */
    public static Point rotatePoint(Point center, Point point, float degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        int dx = point.x - center.x;
        int dy = point.y - center.y;
        int x = (int) Math.round(center.x + dx * cos - dy * sin);
        int y = (int) Math.round(center.y + dx * sin + dy * cos);
        return new Point(x, y);
    }

    /**
     * Crossing of the diagonals a-b and c-d, which is the centre of a (rotated) rectangle. Falls
     * back to the mean of the four points when the diagonals are parallel.
     */
    public static Point getCenter(Point a, Point b, Point c, Point d) {
        double x1 = a.x, y1 = a.y, x2 = b.x, y2 = b.y;
        double x3 = c.x, y3 = c.y, x4 = d.x, y4 = d.y;
        double denominator = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (Math.abs(denominator) < 1e-6) {
            return new Point((a.x + b.x + c.x + d.x) / 4, (a.y + b.y + c.y + d.y) / 4);
        }
        double det1 = x1 * y2 - y1 * x2;
        double det2 = x3 * y4 - y3 * x4;
        double x = (det1 * (x3 - x4) - (x1 - x2) * det2) / denominator;
        double y = (det1 * (y3 - y4) - (y1 - y2) * det2) / denominator;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * Sets the largest text size at which text, laid out at width with the alignment, fits into
     * width x height.
     */
    public static void fitTextSize(int width, int height, CharSequence text, TextPaint paint,
                                   Layout.Alignment alignment) {
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
            return;
        }
        float low = MIN_TEXT_SIZE;
        float high = MAX_TEXT_SIZE;
        float original = paint.getTextSize();
        while (high - low > 0.5f) {
            float mid = (low + high) / 2;
            paint.setTextSize(mid);
            StaticLayout layout = new StaticLayout(text, paint, width, alignment, 1.0f, 0f, false);
            int layoutWidth = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                layoutWidth = Math.max(layoutWidth, (int) Math.ceil(layout.getLineWidth(i)));
            }
            if (layout.getHeight() <= height && layoutWidth <= width) {
                low = mid;
            } else {
                high = mid;
            }
        }
        paint.setTextSize(low > 0 ? low : original);
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * True for text of one paragraph, without line breaks.
     */
    public static boolean isPlainText(String text) {
        return text == null || (text.indexOf('\n') < 0 && text.indexOf('\r') < 0);
    }

    public static int getTextHash(String text) {
        return text == null ? 0 : text.hashCode();
    }

    /**
     * Bounds of one text line: the paint's line height, at least lineHeight when the paint has no
     * size yet, and the width of one wide glyph.
     */
    public static void measureTextBounds(TextPaint paint, int lineHeight, Rect out) {
        if (paint.getTextSize() <= 0) {
            paint.setTextSize(lineHeight);
        }
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int height = metrics.descent - metrics.ascent;
        out.set(0, 0, (int) Math.ceil(paint.measureText("W")), height);
    }

    /**
     * Splits content at line breaks and wraps every paragraph to wrapWidth.
     */
    public static List<String> splitLines(String content, TextPaint paint, int wrapWidth) {
        List<String> lines = new ArrayList<>();
        if (content == null) {
            return lines;
        }
        String[] paragraphs = content.split("\n", -1);
        for (String paragraph : paragraphs) {
            if (paragraph.length() == 0) {
                lines.add(paragraph);
                continue;
            }
            int start = 0;
            while (start < paragraph.length()) {
                int count = paint.breakText(paragraph, start, paragraph.length(), true, wrapWidth, null);
                if (count <= 0) {
                    count = 1;
                }
                lines.add(paragraph.substring(start, start + count));
                start += count;
            }
        }
        return lines;
    }

    /**
     * Stretches the frame bitmap like a nine-patch to the caption size grown by extraWidth x
     * extraHeight. padding holds the stretchable area of src (left, top, right, bottom as
     * coordinates); the corners outside it keep their size.
     */
    public static Bitmap stretchBitmap(int captionWidth, int captionHeight, CaptionView.SaveState saveState,
                                       Bitmap src, Rect padding, int extraWidth, int extraHeight) {
        int width = Math.max(1, captionWidth + extraWidth);
        int height = Math.max(1, captionHeight + extraHeight);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (src == null || src.isRecycled()) {
            return result;
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int left = Math.max(0, Math.min(padding.left, srcW));
        int top = Math.max(0, Math.min(padding.top, srcH));
        int right = Math.max(left, Math.min(padding.right, srcW));
        int bottom = Math.max(top, Math.min(padding.bottom, srcH));
        int rightW = srcW - right;
        int bottomH = srcH - bottom;
        // Corners wider than the target are scaled down with the rest.
        if (left + rightW > width || top + bottomH > height) {
            canvas.drawBitmap(src, null, new Rect(0, 0, width, height), paint);
            return result;
        }
        int[] sx = {0, left, right, srcW};
        int[] sy = {0, top, bottom, srcH};
        int[] dx = {0, left, width - rightW, width};
        int[] dy = {0, top, height - bottomH, height};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                Rect s = new Rect(sx[col], sy[row], sx[col + 1], sy[row + 1]);
                Rect d = new Rect(dx[col], dy[row], dx[col + 1], dy[row + 1]);
                if (!s.isEmpty() && !d.isEmpty()) {
                    canvas.drawBitmap(src, s, d, paint);
                }
            }
        }
        return result;
    }
}
