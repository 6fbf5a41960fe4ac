/*
 * obtain pairs a pooled or new wrapper with a graphics canvas, and recycle unbinds it and hands it
 * back, so one wrapper serves many canvases over time. Most calls forward one-to-one to the bound
 * canvas. drawMediaObject builds a matrix from the media object's flip type, normalized show
 * rectangle and angle, then draws the object's MGroup layer through that matrix. Text drawn with
 * an Android Paint collects in a bitmap sized to the clip bounds at lockDrawText, and
 * unLockDrawText draws that bitmap back onto the same bounds and then frees it.
 */
package com.alvaza.utils.aefragment;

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
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.CanvasObject;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.TextLayout;

/**
 * Pooled adapter from CanvasObject onto a com.alvaza.graphics.Canvas. Once no canvas is bound,
 * every canvas call does nothing: void calls return, boolean calls return false, sizes and counts
 * return 0, objects return null. Android-Paint text calls draw only into an off-screen bitmap,
 * between lockDrawText and unLockDrawText.
 */
public class CanvasWrapper implements CanvasObject {

    /**
     * Holds released wrappers for reuse; obtain makes a new instance whenever acquire yields null.
     */
    private static final ObjectPool<CanvasWrapper> pool = new ObjectPool<>(10);
    private Paint paint = new Paint();
    /**
     * The bound target; it is null between recycle and the next obtain, which turns every
     * forwarding call into its no-op fallback.
     */
    private com.alvaza.graphics.Canvas canvas;
    /**
     * Off-screen bitmap for Android-Paint text, created by lockDrawText and recycled by
     * unLockDrawText, by recycle, or by the next lockDrawText.
     */
    private Bitmap textBitmap;

    /**
     * Android canvas over textBitmap; the Android-Paint drawText and drawTextOnPath overloads draw
     * into it and do nothing while it is null.
     */
    private Canvas textCanvas;
    /**
     * Clip bounds captured at lock time; unLockDrawText uses them as the destination rectangle, so
     * the text lands where it was drawn.
     */
    private final Rect textBounds = new Rect();
    private long lockTimeMillis;

    public CanvasWrapper() {
    }

    public CanvasWrapper(com.alvaza.graphics.Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * A null canvas fails here at once, instead of producing a wrapper whose calls would all
     * silently do nothing. The wrapper should be handed back with recycle once drawing ends.
     */
    public static CanvasWrapper obtain(com.alvaza.graphics.Canvas canvas) {

        if (canvas == null) {
            throw new IllegalArgumentException("Canvas cannot be null");
        }

        CanvasWrapper renderer = pool.acquire();

        if (renderer == null) {
            renderer = new CanvasWrapper(canvas);
        }
        // Needed for a pooled wrapper, whose canvas was cleared by recycle; for a new one it
        // repeats what the constructor already set.
        renderer.setCanvas(canvas);

        return renderer;
    }

    /**
     * Maps the layer from full-canvas coordinates into the media object's show rectangle. Because
     * every step is post-concatenated, the steps apply in the order written: flips first, then
     * scale, translate and rotate.
     */
    private void drawLayer(MediaObject mainTrackVideo, MGroup mGroup, com.alvaza.graphics.Paint paint) {
        // The scale factors below divide by these sizes, so a layer as wide and tall as the canvas
        // ends up exactly the size of the show rectangle.
        int clipWidth = canvas.getWidth();
        int clipHeight = canvas.getHeight();

        // Paired with the restore at the end so the matrix set here is bracketed and does not
        // reach later calls on this wrapper.
        canvas.save();

        final Matrix matrix = new Matrix();
        float flips = 1, flipt = 1;
        // 镜像
        if (mainTrackVideo.getFlipType() == FlipType.FLIP_TYPE_VERTICAL
                || mainTrackVideo.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            // Vertical flip: y becomes clipHeight - y, so a point at y = 0 moves to the bottom
            // edge and the layer stays inside the canvas. FLIP_TYPE_VERTICAL_HORIZONTAL also
            // enters the next block, giving both flips.
            flips = 1;
            flipt = -1;
            matrix.postScale(flips, flipt);
            matrix.postTranslate(0, clipHeight);
        }

        if (mainTrackVideo.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL
                || mainTrackVideo.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            // Horizontal flip: x becomes clipWidth - x, mirroring the layer within the canvas
            // width before it is scaled and placed.
            flips = -1;
            flipt = 1;
            matrix.postScale(flips, flipt);
            matrix.postTranslate(clipWidth, 0);
        }

        // Show rectangle edges are fractions of the canvas; on a 1000x500 canvas, (0.1, 0.2, 0.5,
        // 0.6) becomes (100, 100, 500, 300).
        RectF v = mainTrackVideo.getShowRectF();
        // 显示框
        RectF rectBaseVideo = new RectF(v.left * clipWidth,
                v.top * clipHeight, v.right * clipWidth,
                v.bottom * clipHeight);

        // Continuing the example, both factors are 400/1000 = 0.4 and 200/500 = 0.4, so a
        // full-canvas layer shrinks to 400x200 and the translate moves its corner to (100, 100).
        // Adding 0.0f forces float division.
        matrix.postScale(rectBaseVideo.width() / (clipWidth + 0.0f),
                rectBaseVideo.height() / (clipHeight + 0.0f));
        matrix.postTranslate(rectBaseVideo.left, rectBaseVideo.top);
        // Rotation is about the rectangle's center, (300, 200) in the example, and the angle is
        // negated, so getShowAngle is applied with the opposite sign to the matrix rotation.
        matrix.postRotate(-mainTrackVideo.getShowAngle(), rectBaseVideo.centerX(),
                rectBaseVideo.centerY());
        // The layer is drawn at (0, 0) because all of its placement is carried by the matrix.
        canvas.setMatrix(matrix);
        canvas.drawMGroupLayer(mGroup, 0, 0, paint);
        canvas.restore();
    }


    /**
     * Unbinds the canvas, then returns this wrapper to the pool. Don't use it afterwards, because
     * obtain may hand it to another caller. Off-screen text state is cleared here too.
     */
    public void recycle() {
        // Clearing canvas first means any stale reference to this wrapper acts as an unbound
        // wrapper until obtain hands it out again.
        canvas = null;
        // An open text lock is abandoned: its text is not drawn back, and a later unLockDrawText
        // does nothing because textCanvas is null.
        textCanvas = null;
        if (textBitmap != null) {
            textBitmap.recycle();
            textBitmap = null;
        }
        pool.release(this);
    }

    @Override
    public boolean clipPath(Path path) {
        // The && short-circuits, so an unbound wrapper reports false without touching any canvas;
        // every other boolean forward here follows the same pattern.
        return canvas != null && canvas.clipPath(path);
    }

    @Override
    public boolean clipPath(Path path, Region.Op op) {
        return canvas != null && canvas.clipPath(path, op);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        return canvas != null && canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        return canvas != null && canvas.clipRect(left, top, right, bottom, op);
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return canvas != null && canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean clipRect(Rect rect) {
        return canvas != null && canvas.clipRect(rect);
    }

    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        return canvas != null && canvas.clipRect(rect, op);
    }

    @Override
    public boolean clipRect(RectF rectF) {
        return canvas != null && canvas.clipRect(rectF);
    }

    @Override
    public boolean clipRect(RectF rectF, Region.Op op) {
        return canvas != null && canvas.clipRect(rectF, op);
    }

    @Override
    public boolean clipRegion(Region region) {
        return canvas != null && canvas.clipRegion(region);
    }

    @Override
    public boolean clipRegion(Region region, Region.Op op) {
        return canvas != null && canvas.clipRegion(region, op);
    }

    @Override
    public void concat(Matrix matrix) {
        // Void forwards like this one simply drop the call when unbound; nothing is kept to replay
        // on a later canvas.
        if (canvas != null) {
            canvas.concat(matrix);
        }
    }

    @Override
    public void drawARGB(int a, int r, int g, int b) {
        if (canvas != null) {
            canvas.drawARGB(a, r, g, b);
        }
    }

    @Override
    public void drawArc(float left, float top, float right, float bottom, float startAngle,
                        float sweepAngle, boolean useCenter, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint);
        }
    }

    @Override
    public void drawArc(RectF rectF, float startAngle, float sweepAngle, boolean useCenter,
                        com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawArc(rectF, startAngle, sweepAngle, useCenter, paint);
        }
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, float left, float top, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawBitmap(bitmap, left, top, paint);
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmapEx, Rect src, Rect dst, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawBitmap(bitmapEx, src, dst, paint);
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Rect src, RectF dst, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Matrix matrix, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @Override
    public void drawBitmapMesh(BitmapEx bitmapEx, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawBitmapMesh(bitmapEx, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint);
        }
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    @Override
    public void drawColor(int color) {
        if (canvas != null) {
            canvas.drawColor(color);
        }
    }

    @Override
    public void drawColor(int color, PorterDuff.Mode mode) {
        if (canvas != null) {
            canvas.drawColor(color, mode);
        }
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
    }

    @Override
    public void drawLines(float[] pts, int offset, int count, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawLines(pts, offset, count, paint);
        }
    }

    @Override
    public void drawLines(float[] pts, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawLines(pts, paint);
        }
    }

    @Override
    public void drawMediaObject(MediaObject mediaObject, com.alvaza.graphics.Paint paint) {
        // Nothing is drawn unless canvas, object and paint are all present; an object whose MGroup
        // is null is skipped as well.
        if (canvas == null || mediaObject == null || paint == null) {
            return;
        }

        MGroup mGroup = mediaObject.getInternalObj().getMGroup();
        if (mGroup != null)
            drawLayer(mediaObject, mGroup, paint);
    }

    @Override
    public void drawOval(float left, float top, float right, float bottom, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawOval(left, top, right, bottom, paint);
        }
    }

    @Override
    public void drawOval(RectF rectF, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawOval(rectF, paint);
        }
    }

    @Override
    public void drawPaint(com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawPaint(paint);
        }
    }

    @Override
    public void drawPath(Path path, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void drawPoint(float x, float y, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawPoint(x, y, paint);
        }
    }

    @Override
    public void drawPoints(float[] pts, int offset, int count, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawPoints(pts, offset, count, paint);
        }
    }

    @Override
    public void drawPoints(float[] pts, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawPoints(pts, paint);
        }
    }

    @Override
    public void drawRGB(int r, int g, int b) {
        if (canvas != null) {
            canvas.drawRGB(r, g, b);
        }
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void drawRect(Rect rect, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public void drawRect(RectF rectF, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawRect(rectF, paint);
        }
    }

    @Override
    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry,
                              com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawRoundRect(left, top, right, bottom, rx, ry, paint);
        }
    }

    @Override
    public void drawRoundRect(RectF rectF, float rx, float ry, com.alvaza.graphics.Paint paint) {
        if (canvas != null) {
            canvas.drawRoundRect(rectF, rx, ry, paint);
        }

    }

    @Override
    public Canvas drawText(String text, float x, float y, Paint paint) {

        // Returns the off-screen Android canvas, or null when no text lock is open, which tells
        // the caller the text was dropped.
        Canvas canvas1 = textCanvas;
        if (canvas1 != null) {
            canvas1.drawText(text, x, y, paint);
        }
        return canvas1;
    }

    @Override
    public void drawText(Layout layout, int x, int y) {
        Canvas canvas = textCanvas;
        // A Layout draws at its own origin, so the translate inside save and restore places it at
        // (x, y) without shifting later text.
        if (canvas != null && layout != null) {
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();
        }

    }

    @Override
    public void drawText(TextLayout layout, int x, int y, Paint paint) {
        if (layout == null || paint == null) {
            return;
        }

        // Unlike the other text overloads, the TextLayout ones hand the bound graphics canvas to
        // the layout, not the off-screen text canvas, so they do not go through the text lock.
        layout.draw(canvas, x, y, paint);
    }

    @Override
    public void drawText(TextLayout layout, int x, int y, Paint paint, Paint paint2) {
        if (layout == null || paint == null)
            return;
        // Same as the four-argument form with paint2 passed through; only layout and paint are
        // checked for null.
        layout.draw(canvas, x, y, paint, paint2);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {

        // The local copy keeps the null check and the draw on the same reference.
        Canvas canvas = textCanvas;
        if (canvas != null) {
            canvas.drawText(text, start, end, x, y, paint);
        }

    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        Canvas canvas = textCanvas;
        if (canvas != null) {
            canvas.drawText(text, start, end, x, y, paint);
        }
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        Canvas canvas = textCanvas;
        if (canvas != null) {
            canvas.drawText(text, index, count, x, y, paint);
        }
    }

    @Override
    public void drawTextOnPath(String text, android.graphics.Path path, float hOffset, float vOffset, Paint paint) {
        Canvas canvas = textCanvas;
        if (canvas != null) {
            canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
        }
    }

    @Override
    public void drawTextOnPath(char[] text, int index, int count, android.graphics.Path path, float hOffset, float vOffset, Paint paint) {
        Canvas canvas = textCanvas;
        if (canvas != null) {
            canvas.drawTextOnPath(text, index, count, path, hOffset, vOffset, paint);
        }
    }

    @Override
    public Rect getClipBounds() {
        // Null rather than an empty Rect when unbound, so callers must check before reading it.
        return canvas != null ? canvas.getClipBounds() : null;
    }

    @Override
    public boolean getClipBounds(Rect bounds) {
        return canvas != null && canvas.getClipBounds(bounds);
    }

    @Override
    public DrawFilter getDrawFilter() {
        return canvas != null ? canvas.getDrawFilter() : null;
    }

    @Override
    public int getHeight() {
        // Width and height are 0 when unbound; drawLayer and lockDrawText read the bound canvas
        // directly instead.
        return canvas != null ? canvas.getHeight() : 0;
    }

    @Override
    public int getSaveCount() {
        return canvas != null ? canvas.getSaveCount() : 0;
    }

    @Override
    public int getWidth() {
        return canvas != null ? canvas.getWidth() : 0;
    }

    @Override
    public void lockDrawText() {
        // Locking again before unlocking discards the earlier bitmap and any text drawn into it.
        if (textBitmap != null) {
            textBitmap.recycle();
            textBitmap = null;
        }

        com.alvaza.graphics.Canvas canvas = this.canvas;
        // With no canvas bound, no bitmap or text canvas is created here.
        if (canvas != null) {
            lockTimeMillis = System.currentTimeMillis();
            // Example: bounds (50, 20, 350, 220) give a 300x200 bitmap, and the translate by (-50,
            // -20) makes text drawn at (60, 30) land at bitmap pixel (10, 10). An empty clip gives
            // a zero size, which Bitmap.createBitmap rejects with an exception.
            Rect bounds = canvas.getClipBounds();

            textBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            textCanvas = new Canvas(textBitmap);
            textCanvas.translate(-bounds.left, -bounds.top);
            textBounds.set(bounds);
        }
    }

    @Override
    public void restore() {
        if (canvas != null) {
            canvas.restore();
        }
    }

    @Override
    public void restoreToCount(int saveCount) {
        if (canvas != null) {
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void rotate(float degrees) {
        if (canvas != null) {
            canvas.rotate(degrees);
        }
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        if (canvas != null) {
            canvas.rotate(degrees, px, py);
        }
    }

    @Override
    public int save() {
        // Returns 0 when unbound, a count that restoreToCount also ignores in that state.
        return canvas != null ? canvas.save() : 0;
    }

    @Override
    public int save(int saveFlags) {
        return canvas != null ? canvas.save(saveFlags) : 0;
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom, com.alvaza.graphics.Paint paint) {
        return canvas != null ? canvas.saveLayer(left, top, right, bottom, paint) : 0;
    }

    @Override
    public int saveLayer(float left, float top, float right, float bottom, com.alvaza.graphics.Paint paint,
                         int saveFlags) {
        return canvas != null ? canvas.saveLayer(left, top, right, bottom, paint, saveFlags) : 0;
    }

    @Override
    public int saveLayer(RectF bounds, com.alvaza.graphics.Paint paint) {
        return canvas != null ? canvas.saveLayer(bounds, paint) : 0;
    }

    @Override
    public int saveLayer(RectF rectF, com.alvaza.graphics.Paint paint, int saveFlags) {
        return canvas != null ? canvas.saveLayer(rectF, paint, saveFlags) : 0;
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha) {
        return canvas != null ? canvas.saveLayerAlpha(left, top, right, bottom, alpha) : 0;
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha,
                              int saveFlags) {
        return canvas != null ? canvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags)
                : 0;
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha) {
        return canvas != null ? canvas.saveLayerAlpha(bounds, alpha) : 0;
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
        return canvas != null ? canvas.saveLayerAlpha(bounds, alpha, saveFlags) : 0;
    }

    @Override
    public void scale(float sx, float sy) {
        if (canvas != null) {
            canvas.scale(sx, sy);
        }
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        if (canvas != null) {
            canvas.scale(sx, sy, px, py);
        }
    }

    @Override
    public void setDrawFilter(DrawFilter filter) {
        if (canvas != null) {
            canvas.setDrawFilter(filter);
        }
    }

    @Override
    public void setMatrix(Matrix matrix) {
        if (canvas != null) {
            canvas.setMatrix(matrix);
        }
    }

    @Override
    public void skew(float sx, float sy) {
        if (canvas != null) {
            canvas.skew(sx, sy);
        }
    }


    /**
     * Package-private, so outside callers rebind a wrapper only through obtain; it leaves the text
     * lock state untouched.
     */
    void setCanvas(com.alvaza.graphics.Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void translate(float dx, float dy) {
        if (canvas != null) {
            canvas.translate(dx, dy);
        }
    }

    @Override
    public void unLockDrawText() {
        if (textCanvas != null) {
            // Detaching the bitmap before it is recycled keeps textCanvas from pointing at freed
            // pixels.
            textCanvas.setBitmap(null);
            try {
                if (textBitmap != null) {
                    //write canvas

                    if (canvas != null) {
                        // The bitmap was sized to the clip bounds at lock time and is drawn
                        // back onto those same bounds at its own size.
                        canvas.drawBitmap(
                                textBitmap
                                , new Rect(0, 0, textBitmap.getWidth(), textBitmap.getHeight()), new RectF(textBounds)
                                , null
                        );
                    }

                    // Recycled even when no canvas is bound, in which case the collected text is
                    // discarded.
                    textBitmap.recycle();
                    textBitmap = null;
                }
            } finally {
                // Cleared in finally, so a failed draw-back still ends the lock and later text
                // calls become no-ops.
                textCanvas = null;
            }
        }

    }
}
