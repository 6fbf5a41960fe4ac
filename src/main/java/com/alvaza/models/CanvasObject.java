/*
 * Declares the surface a custom draw works with. It offers Canvas-like clip, transform, save and
 * draw calls, typed with the engine's own Path, Region, Matrix, PorterDuff, DrawFilter, BitmapEx
 * and Paint. drawMediaObject draws a MediaObject with an engine Paint. Only the text calls take
 * android.graphics.Paint, and lockDrawText and unLockDrawText bracket them.
 */
package com.alvaza.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.DrawFilter;
import com.alvaza.graphics.Matrix;
import com.alvaza.graphics.Path;
import com.alvaza.graphics.PorterDuff;
import com.alvaza.graphics.Region;

/**
 * What a custom draw ({@link CustomDrawObject}) draws on: the engine's canvas calls, the drawing of
 * a media object, and text drawn with Android paints. Text calls with an Android Paint are buffered
 * between lockDrawText and unLockDrawText.
 */
public interface CanvasObject {

    boolean clipPath(Path path);

    /**
     * These overloads take the engine's Region.Op; the overloads without an Op leave the combining
     * rule to the implementation.
     */
    boolean clipPath(Path path, Region.Op op);

    boolean clipRect(float left, float top, float right, float bottom);

    boolean clipRect(float left, float top, float right, float bottom, Region.Op op);

    boolean clipRect(int left, int top, int right, int bottom);

    boolean clipRect(Rect rect);

    boolean clipRect(Rect rect, Region.Op op);

    boolean clipRect(RectF rectF);

    boolean clipRect(RectF rectF, Region.Op op);

    boolean clipRegion(Region region);

    boolean clipRegion(Region region, Region.Op op);

    void concat(Matrix matrix);

    void drawARGB(int a, int r, int g, int b);

    /**
     * Plain Paint in this file is android.graphics.Paint, imported above. The engine's Paint is
     * written with its full name in every shape and bitmap call to keep the two apart.
     */
    void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, com.alvaza.graphics.Paint paint);

    void drawArc(RectF rectF, float startAngle, float sweepAngle, boolean useCenter, com.alvaza.graphics.Paint paint);

    /**
     * The only bitmap call that takes an Android Bitmap; the other drawBitmap overloads and
     * drawBitmapMesh take BitmapEx.
     */
    void drawBitmap(Bitmap bitmap, Rect src, RectF dst, com.alvaza.graphics.Paint paint);

    void drawBitmap(BitmapEx bitmap, float left, float top, com.alvaza.graphics.Paint paint);

    void drawBitmap(BitmapEx bitmapEx, Rect src, Rect dst, com.alvaza.graphics.Paint paint);

    void drawBitmap(BitmapEx bitmap, Rect src, RectF dst, com.alvaza.graphics.Paint paint);

    void drawBitmap(BitmapEx bitmap, Matrix matrix, com.alvaza.graphics.Paint paint);

    void drawBitmapMesh(BitmapEx bitmapEx, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, com.alvaza.graphics.Paint paint);

    void drawCircle(float cx, float cy, float radius, com.alvaza.graphics.Paint paint);

    void drawColor(int color);

    void drawColor(int color, PorterDuff.Mode mode);

    void drawLine(float startX, float startY, float stopX, float stopY, com.alvaza.graphics.Paint paint);

    void drawLines(float[] pts, int offset, int count, com.alvaza.graphics.Paint paint);

    void drawLines(float[] pts, com.alvaza.graphics.Paint paint);

    /**
     * The only call here that takes a model object rather than a graphics primitive; it is drawn
     * through the engine Paint.
     */
    void drawMediaObject(MediaObject mediaObject, com.alvaza.graphics.Paint paint);

    void drawOval(float left, float top, float right, float bottom, com.alvaza.graphics.Paint paint);

    void drawOval(RectF rectF, com.alvaza.graphics.Paint paint);

    void drawPaint(com.alvaza.graphics.Paint paint);

    void drawPath(Path path, com.alvaza.graphics.Paint paint);

    void drawPoint(float x, float y, com.alvaza.graphics.Paint paint);

    void drawPoints(float[] pts, int offset, int count, com.alvaza.graphics.Paint paint);

    void drawPoints(float[] pts, com.alvaza.graphics.Paint paint);

    void drawRGB(int r, int g, int b);

    void drawRect(float left, float top, float right, float bottom, com.alvaza.graphics.Paint paint);

    void drawRect(Rect rect, com.alvaza.graphics.Paint paint);

    void drawRect(RectF rectF, com.alvaza.graphics.Paint paint);

    void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, com.alvaza.graphics.Paint paint);

    void drawRoundRect(RectF rectF, float rx, float ry, com.alvaza.graphics.Paint paint);

    /**
     * The only draw call with a return value, an Android Canvas; every other text overload returns
     * nothing.
     */
    Canvas drawText(String text, float x, float y, Paint paint);

    /**
     * The only text call with no Paint argument, since an android.text.Layout carries its own
     * paint.
     */
    void drawText(Layout layout, int x, int y);

    /**
     * TextLayout is this package's type, unlike android.text.Layout. It comes with one Android
     * paint here and two in the next overload.
     */
    void drawText(TextLayout layout, int x, int y, Paint paint);

    void drawText(TextLayout layout, int x, int y, Paint paint, Paint paint2);

    void drawText(CharSequence text, int start, int end, float x, float y, Paint paint);

    void drawText(String text, int start, int end, float x, float y, Paint paint);

    void drawText(char[] text, int index, int count, float x, float y, Paint paint);

    /**
     * The path here is android.graphics.Path, not the engine Path that clipPath and drawPath take,
     * so a path built for one cannot be passed to the other.
     */
    void drawTextOnPath(String text, android.graphics.Path path, float hOffset, float vOffset, Paint paint);

    void drawTextOnPath(char[] text, int index, int count, android.graphics.Path path, float hOffset, float vOffset, Paint paint);

    Rect getClipBounds();

    boolean getClipBounds(Rect bounds);

    DrawFilter getDrawFilter();

    int getHeight();

    int getSaveCount();

    int getWidth();

    /**
     * Starts the span in which text calls with an Android Paint are buffered; pair each call with
     * unLockDrawText.
     */
    void lockDrawText();

    void restore();

    void restoreToCount(int saveCount);

    void rotate(float degrees);

    void rotate(float degrees, float px, float py);

    /**
     * save and every saveLayer variant return an int, the same type getSaveCount returns and
     * restoreToCount takes.
     */
    int save();

    int save(int saveFlags);

    int saveLayer(float left, float top, float right, float bottom, com.alvaza.graphics.Paint paint);

    int saveLayer(float left, float top, float right, float bottom, com.alvaza.graphics.Paint paint, int saveFlags);

    int saveLayer(RectF bounds, com.alvaza.graphics.Paint paint);

    int saveLayer(RectF rectF, com.alvaza.graphics.Paint paint, int saveFlags);

    /**
     * Alpha is an int here, unlike the 0~1 float alpha of AnimationObject, so the two values
     * cannot be passed interchangeably.
     */
    int saveLayerAlpha(float left, float top, float right, float bottom, int alpha);

    int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags);

    int saveLayerAlpha(RectF bounds, int alpha);

    int saveLayerAlpha(RectF bounds, int alpha, int saveFlags);

    void scale(float sx, float sy);

    void scale(float sx, float sy, float px, float py);

    void setDrawFilter(DrawFilter filter);

    void setMatrix(Matrix matrix);

    void skew(float sx, float sy);

    void translate(float dx, float dy);

    /**
     * Closes the text span opened by lockDrawText.
     */
    void unLockDrawText();
}
