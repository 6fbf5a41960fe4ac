/*
 * Wraps one Android canvas and forwards each transform, clip, save and draw call to it unchanged.
 * The engine's Matrix, Path, Paint, Region, PorterDuff and DrawFilter types extend their Android
 * counterparts, so they pass straight through without conversion, and BitmapEx arguments are
 * unwrapped with getBitmap() before drawing. The one exception is drawMGroupLayer, which hands the
 * wrapped Android canvas to the native renderer, so nativeInit has to run before media groups are
 * drawn. The wrapped canvas is fixed at construction: either a new Android canvas over a
 * BitmapEx's bitmap, or one supplied inside the package, such as the recording canvas that
 * RenderNode.start wraps.
 */
package com.alvaza.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.MGroup;

/**
 * The engine's canvas. Drawing goes to an Android canvas, over a {@link BitmapEx} or a
 * {@link RenderNode}'s recording; media groups (MGroup) are drawn by the native renderer.
 */
public class Canvas {
    /**
     * Every call below delegates to this canvas; it is final, so one wrapper always targets the
     * same bitmap or recording.
     */
    private final android.graphics.Canvas mCanvas;
    /**
     * Mirrors the filter handed to the Android canvas, so getDrawFilter can return the engine type
     * rather than the Android one.
     */
    private DrawFilter mDrawFilter;

    /**
     * Draws into bitmap.
     */
    public Canvas(BitmapEx bitmap) {
        // The Android canvas draws straight into the BitmapEx's bitmap, so pixels written here
        // show up in that BitmapEx, and getWidth and getHeight report that bitmap's size.
        this(new android.graphics.Canvas(bitmap.getBitmap()));
    }

    /**
     * Draws onto an Android canvas.
     */
    Canvas(android.graphics.Canvas canvas) {
        // Package-private, so only engine code can wrap an existing Android canvas;
        // RenderNode.start uses it for a Picture's recording canvas.
        mCanvas = canvas;
    }

    /**
     * Registers the native side of the canvas; call once before drawing media groups.
     */
    public static native void nativeInit();

    /**
     * Receives the Android canvas itself rather than this wrapper, so the native renderer works
     * against the same matrix, clip and layers.
     */
    private static native void native_drawMGroupLayer(android.graphics.Canvas canvas, MGroup group,
                                                      int x, int y, android.graphics.Paint paint);

    public int getWidth() {
        return mCanvas.getWidth();
    }

    public int getHeight() {
        return mCanvas.getHeight();
    }

    /**
     * Bounds of the current clip in local coordinates, meaning the current matrix is undone; a new
     * Rect is returned on each call.
     */
    public Rect getClipBounds() {
        return mCanvas.getClipBounds();
    }

    /**
     * Fills the caller's Rect instead of allocating one, and returns false when the clip is empty.
     */
    public boolean getClipBounds(Rect bounds) {
        return mCanvas.getClipBounds(bounds);
    }

    /**
     * Depth of the save stack; a fresh canvas reports 1, and a value read here can later be given
     * to restoreToCount to unwind back to it.
     */
    public int getSaveCount() {
        return mCanvas.getSaveCount();
    }

    public DrawFilter getDrawFilter() {
        return mDrawFilter;
    }

    /**
     * The field and the Android canvas are set together, so getDrawFilter always reports the
     * filter that drawing actually uses; null removes the filter.
     */
    public void setDrawFilter(DrawFilter filter) {
        mDrawFilter = filter;
        mCanvas.setDrawFilter(filter);
    }

    /**
     * Returns the save count from before this save, which is the value restoreToCount needs to
     * undo it along with everything saved after it.
     */
    public int save() {
        return mCanvas.save();
    }

    public int save(int saveFlags) {
        return mCanvas.save(saveFlags);
    }

    /**
     * Later draws go to an offscreen layer bounded by the rectangle; the matching restore
     * composites that layer back through paint (its alpha, blend mode and filters), or plainly
     * when paint is null.
     */
    public int saveLayer(float left, float top, float right, float bottom, Paint paint) {
        return mCanvas.saveLayer(left, top, right, bottom, paint);
    }

    public int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags) {
        return mCanvas.saveLayer(left, top, right, bottom, paint, saveFlags);
    }

    public int saveLayer(RectF bounds, Paint paint) {
        return mCanvas.saveLayer(bounds, paint);
    }

    public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
        return mCanvas.saveLayer(bounds, paint, saveFlags);
    }

    /**
     * Acts like saveLayer with a paint whose alpha is alpha, in the range 0..255.
     */
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha) {
        return mCanvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }

    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags) {
        return mCanvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags);
    }

    public int saveLayerAlpha(RectF bounds, int alpha) {
        return mCanvas.saveLayerAlpha(bounds, alpha);
    }

    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
        return mCanvas.saveLayerAlpha(bounds, alpha, saveFlags);
    }

    /**
     * Pops one save or layer. Android treats calling restore more times than save as an error.
     */
    public void restore() {
        mCanvas.restore();
    }

    /**
     * Pops until getSaveCount equals saveCount. For example, if save() returned 1,
     * restoreToCount(1) undoes that save and every save nested after it.
     */
    public void restoreToCount(int saveCount) {
        mCanvas.restoreToCount(saveCount);
    }

    /**
     * Transforms premultiply the current matrix and last until a restore pops the save that
     * preceded them.
     */
    public void translate(float dx, float dy) {
        mCanvas.translate(dx, dy);
    }

    public void scale(float sx, float sy) {
        mCanvas.scale(sx, sy);
    }

    public void scale(float sx, float sy, float px, float py) {
        mCanvas.scale(sx, sy, px, py);
    }

    public void rotate(float degrees) {
        mCanvas.rotate(degrees);
    }

    public void rotate(float degrees, float px, float py) {
        mCanvas.rotate(degrees, px, py);
    }

    public void skew(float sx, float sy) {
        mCanvas.skew(sx, sy);
    }

    /**
     * Premultiplies the current matrix by matrix; the engine Matrix is an Android Matrix, so it is
     * passed directly.
     */
    public void concat(Matrix matrix) {
        mCanvas.concat(matrix);
    }

    /**
     * Replaces the current matrix; null resets it.
     */
    public void setMatrix(Matrix matrix) {
        // Unlike concat, this discards every translate, scale, rotate and skew applied so far,
        // including those made before the last save.
        mCanvas.setMatrix(matrix);
    }

    /**
     * Returns false when the resulting clip is empty, so callers can skip drawing.
     */
    public boolean clipPath(Path path) {
        return mCanvas.clipPath(path);
    }

    public boolean clipPath(Path path, Region.Op op) {
        return mCanvas.clipPath(path, op);
    }

    public boolean clipRect(float left, float top, float right, float bottom) {
        return mCanvas.clipRect(left, top, right, bottom);
    }

    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        return mCanvas.clipRect(left, top, right, bottom, op);
    }

    public boolean clipRect(int left, int top, int right, int bottom) {
        return mCanvas.clipRect(left, top, right, bottom);
    }

    public boolean clipRect(Rect rect) {
        return mCanvas.clipRect(rect);
    }

    public boolean clipRect(Rect rect, Region.Op op) {
        return mCanvas.clipRect(rect, op);
    }

    public boolean clipRect(RectF rect) {
        return mCanvas.clipRect(rect);
    }

    public boolean clipRect(RectF rect, Region.Op op) {
        return mCanvas.clipRect(rect, op);
    }

    public boolean clipRegion(Region region) {
        return mCanvas.clipRegion(region);
    }

    public boolean clipRegion(Region region, Region.Op op) {
        return mCanvas.clipRegion(region, op);
    }

    /**
     * Fills the whole clip region with the colour using source-over blending; each component is
     * 0..255.
     */
    public void drawARGB(int a, int r, int g, int b) {
        mCanvas.drawARGB(a, r, g, b);
    }

    public void drawRGB(int r, int g, int b) {
        mCanvas.drawRGB(r, g, b);
    }

    public void drawColor(int color) {
        mCanvas.drawColor(color);
    }

    /**
     * Fills the clip with the colour, combined with the existing pixels through mode rather than
     * source-over.
     */
    public void drawColor(int color, PorterDuff.Mode mode) {
        mCanvas.drawColor(color, mode);
    }

    public void drawPaint(Paint paint) {
        mCanvas.drawPaint(paint);
    }

    public void drawArc(float left, float top, float right, float bottom, float startAngle,
                        float sweepAngle, boolean useCenter, Paint paint) {
        mCanvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint);
    }

    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        mCanvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
    }

    /**
     * Draws an Android bitmap, e.g. text drawn off-screen.
     */
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        mCanvas.drawBitmap(bitmap, src, dst, paint);
    }

    /**
     * Each BitmapEx overload unwraps to the Android bitmap; here left and top place its top-left
     * corner in local coordinates.
     */
    public void drawBitmap(BitmapEx bitmap, float left, float top, Paint paint) {
        mCanvas.drawBitmap(bitmap.getBitmap(), left, top, paint);
    }

    /**
     * src selects part of the bitmap (null means all of it), and that part is scaled to fill dst.
     */
    public void drawBitmap(BitmapEx bitmap, Rect src, Rect dst, Paint paint) {
        mCanvas.drawBitmap(bitmap.getBitmap(), src, dst, paint);
    }

    public void drawBitmap(BitmapEx bitmap, Rect src, RectF dst, Paint paint) {
        mCanvas.drawBitmap(bitmap.getBitmap(), src, dst, paint);
    }

    /**
     * matrix maps the bitmap's own coordinates before the canvas matrix applies.
     */
    public void drawBitmap(BitmapEx bitmap, Matrix matrix, Paint paint) {
        mCanvas.drawBitmap(bitmap.getBitmap(), matrix, paint);
    }

    /**
     * verts holds (meshWidth + 1) * (meshHeight + 1) x,y pairs starting at vertOffset; for
     * example, a 2x1 mesh needs 6 points, which is 12 floats.
     */
    public void drawBitmapMesh(BitmapEx bitmap, int meshWidth, int meshHeight, float[] verts,
                               int vertOffset, int[] colors, int colorOffset, Paint paint) {
        mCanvas.drawBitmapMesh(bitmap.getBitmap(), meshWidth, meshHeight, verts, vertOffset,
                colors, colorOffset, paint);
    }

    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        mCanvas.drawCircle(cx, cy, radius, paint);
    }

    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        mCanvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    /**
     * Each line takes 4 floats, and count counts floats rather than lines, so 8 floats from offset
     * draw 2 lines.
     */
    public void drawLines(float[] pts, int offset, int count, Paint paint) {
        mCanvas.drawLines(pts, offset, count, paint);
    }

    public void drawLines(float[] pts, Paint paint) {
        mCanvas.drawLines(pts, paint);
    }

    public void drawOval(float left, float top, float right, float bottom, Paint paint) {
        mCanvas.drawOval(left, top, right, bottom, paint);
    }

    public void drawOval(RectF oval, Paint paint) {
        mCanvas.drawOval(oval, paint);
    }

    public void drawPath(Path path, Paint paint) {
        mCanvas.drawPath(path, paint);
    }

    public void drawPoint(float x, float y, Paint paint) {
        mCanvas.drawPoint(x, y, paint);
    }

    /**
     * Each point is an x,y pair, and count counts floats, so 6 floats draw 3 points.
     */
    public void drawPoints(float[] pts, int offset, int count, Paint paint) {
        mCanvas.drawPoints(pts, offset, count, paint);
    }

    public void drawPoints(float[] pts, Paint paint) {
        mCanvas.drawPoints(pts, paint);
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        mCanvas.drawRect(left, top, right, bottom, paint);
    }

    public void drawRect(Rect rect, Paint paint) {
        mCanvas.drawRect(rect, paint);
    }

    public void drawRect(RectF rect, Paint paint) {
        mCanvas.drawRect(rect, paint);
    }

    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry,
                              Paint paint) {
        mCanvas.drawRoundRect(left, top, right, bottom, rx, ry, paint);
    }

    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        mCanvas.drawRoundRect(rect, rx, ry, paint);
    }

    /**
     * Draws a media group (its current frame) at (x, y), with the canvas matrix and clip.
     */
    public void drawMGroupLayer(MGroup group, int x, int y, Paint paint) {
        // Passes the wrapped canvas, so a media group drawn here obeys the matrix, clip and save
        // layers set through this wrapper.
        native_drawMGroupLayer(mCanvas, group, x, y, paint);
    }
}
