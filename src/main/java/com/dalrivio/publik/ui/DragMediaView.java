/*
 * Implements an Android View that displays a frame bitmap built from a bounds rectangle and lets
 * the user move, scale, rotate and flip it on a canvas of known size. Geometry flows one way:
 * setImage turns the current center, angle and scale into rotated corner points through
 * computeCorners, builds the drawing matrix and places the view with layoutFrame. drawContent then
 * paints the flipped bitmap through that matrix, plus the outline and corner icons. onTouchEvent
 * drives this path from one-finger drags, the zoom icon or a two-finger pinch, snapping rotation
 * to multiples of 90 degrees until a Handler message releases the snap. Callers follow changes
 * through four listener interfaces, read the result as canvas fractions, and call release to
 * recycle the bitmaps and drop pending messages.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.models.FlipType;
import com.dalrivio.publik.R;
import com.dalrivio.publik.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class DragMediaView extends View {
    private String tag = "DragMediaView";
    /**
     * hitTest returns these four codes, or 0 when the point is on none of the icons.
     */
    private final int flipArea = 1;
    private final int zoomArea = 2;
    private final int deleteArea = 3;
    private final int copyArea = 4;
    private Context context;
    /**
     * The four corner fields are the same Point objects as the rotated ones, in view-local
     * coordinates that include the icon margin; hitTest and drawIcon read them.
     */
    private Point topLeftCorner;
    private Point topRightCorner;
    private Point bottomLeftCorner;
    private Point bottomRightCorner;
    private Point rotatedBottomLeft;
    private Point rotatedBottomRight;
    private Point rotatedTopLeft;
    private Point rotatedTopRight;
    /**
     * Shift that moves the rotated rectangle from its pivot-centered position into its own
     * bounding box; setImage reuses it in the matrix translation.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Axis-aligned bounding box of the rotated, scaled image, not counting the icon margin.
     */
    private int boxWidth;
    private int boxHeight;
    /**
     * Current layout of this view in parent (canvas) coordinates, including an
     * iconHalfWidth/iconHalfHeight margin on every side.
     */
    private int viewLeft;
    private int viewTop;
    private int viewWidth;
    private int viewHeight;
    /**
     * Copy of the constructor's bounds; its size sets the size of the frame bitmap.
     */
    private final Rect boundsRect;
    private Point pivot;
    private FlipType flipType;
    /**
     * The frame bitmap that is drawn; rebuildBitmaps replaces it, and its size times scale gives
     * the on-screen size.
     */
    private Bitmap originalBitmap;
    private Bitmap backupBitmap;
    /**
     * Public and not read or written anywhere in this class.
     */
    public int status = 0;
    /**
     * 0 when idle, 1 while dragging the body, 4 while dragging the zoom icon to scale and rotate.
     */
    private int touchMode = 0;
    private final float maxScale = 10.0F;
    private final float minScale = 0.5F;
    /**
     * Holds the last touch in parent coordinates for one-finger moves; the pinch path also sets it
     * to (-1000, -1000) as a restart marker.
     */
    private PointF previousPoint = new PointF();
    private PointF currentPoint = new PointF();
    private boolean showDeleteButton = false;
    private Bitmap deleteIcon;
    private Bitmap copyIcon;
    private Paint paint;
    private Point center = new Point(0, 0);
    /**
     * Kept inside 0.5..10 by both touch paths; the literals there are used, not maxScale and
     * minScale.
     */
    private float scale = 1.0F;
    /**
     * Rotation in degrees as passed to setImage; it is not reduced to 0..360, and setAngle stores
     * the negated input.
     */
    private float angle;
    private Matrix matrix;
    private DragMediaView.TouchListener touchListener;
    private boolean controlVisible;
    /**
     * Keyed by draw time; drawContent recycles and empties it before adding the new frame, so
     * after a draw it holds one entry.
     */
    private HashMap<Long, Bitmap> bitmapCache;
    /**
     * Taken from the delete icon in the constructor and used as the margin, the icon offset and
     * the hit radius for every icon.
     */
    private int iconHalfWidth;
    private int iconHalfHeight;
    /**
     * True for a short time after rotation snaps to a multiple of 90 degrees; while set, small
     * rotation and scale changes are ignored.
     */
    private boolean snapping = false;
    /**
     * Pointer span and pointer angle captured when a pinch starts or restarts; the pinch scale and
     * rotation are measured relative to them.
     */
    private double startDistance;
    private int startAngle = 0;
    /**
     * Canvas size in pixels; layoutFrame clamps against it and the getRect methods divide by it.
     */
    private Point canvasSize;
    private Bitmap flipIcon;
    private Bitmap zoomIcon;
    private DragMediaView.ClickListener clickListener;
    private DragMediaView.MirrorListener mirrorListener;
    private DragMediaView.DeleteListener deleteListener;
    /**
     * pinchActive limits pinch updates to moves after a second pointer went down; pinchStarted
     * also blocks one-finger moves for the rest of that gesture, until the next ACTION_DOWN or
     * ACTION_UP.
     */
    private boolean pinchActive = false;
    private boolean pinchStarted = false;
    /**
     * Pinch baselines; in one-finger zoom mode startRotation also serves as the running rotation
     * that accumulates each move's angle.
     */
    private float startRotation = 0.0F;
    private float startScale = 1.0F;
    // Message 22 releases the snap lock set when the rotation snaps to a multiple of 90 degrees.
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 22) {
                DragMediaView.this.snapping = false;
            }

            return false;
        }
    });

    private double toDegrees(double radians) {
        return radians * 180.0 / Math.PI;
    }

    private double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    /**
     * Euclidean distance; the parameters are reused as the difference vector.
     */
    private double distance(float x1, float y1, float x2, float y2) {
        x1 -= x2;
        y1 -= y2;
        return Math.sqrt((double) (x1 * x1 + y1 * y1));
    }

    /**
     * Distance between the first two pointers, using coordinates truncated to whole pixels; it
     * throws if the event has fewer than two pointers, which callers catch.
     */
    private double pointerSpan(MotionEvent event) {
        int dx = Math.abs((int) event.getX(0) - (int) event.getX(1));
        int dy = Math.abs((int) event.getY(0) - (int) event.getY(1));
        return Math.sqrt((double) (dx * dx + dy * dy));
    }

    /**
     * Angle in whole degrees, in -180..180, of the line from pointer 0 to pointer 1; with y
     * pointing down, a larger angle is a clockwise turn on screen.
     */
    private int pointerAngle(MotionEvent event) {
        Point first = new Point((int) event.getX(0), (int) event.getY(0));
        Point second = new Point((int) event.getX(1), (int) event.getY(1));
        float dx = (float) (second.x - first.x);
        return (int) (Math.atan2((double) ((float) (second.y - first.y)), (double) dx) * 180.0 / Math.PI);
    }

    // Returns which control icon lies under the given point, or 0 for none.
    private int hitTest(int x, int y) {
        // Squared distances from the touch to each corner are compared with the squared icon half
        // width, so no square root is needed. With iconHalfWidth 30 the radius is 30 px, and the
        // zoom icon gets 900 + 200 = 1100, about 33 px. Order decides overlaps: flip, then zoom,
        // then delete, then copy. Only the zoom icon is tested when showDeleteButton is false.
        int flipDistance = (x - this.topLeftCorner.x) * (x - this.topLeftCorner.x) + (y - this.topLeftCorner.y) * (y - this.topLeftCorner.y);
        int zoomDistance = (x - this.bottomRightCorner.x) * (x - this.bottomRightCorner.x) + (y - this.bottomRightCorner.y) * (y - this.bottomRightCorner.y);
        int deleteDistance = (x - this.topRightCorner.x) * (x - this.topRightCorner.x) + (y - this.topRightCorner.y) * (y - this.topRightCorner.y);
        int copyDistance = (x - this.bottomLeftCorner.x) * (x - this.bottomLeftCorner.x) + (y - this.bottomLeftCorner.y) * (y - this.bottomLeftCorner.y);
        if (this.showDeleteButton && flipDistance < this.iconHalfWidth * this.iconHalfWidth) {
            return this.flipArea;
        } else if (zoomDistance < this.iconHalfWidth * this.iconHalfWidth + 200) {
            return this.zoomArea;
        } else if (this.showDeleteButton && deleteDistance <= this.iconHalfWidth * this.iconHalfWidth) {
            return this.deleteArea;
        } else {
            return this.showDeleteButton && copyDistance <= this.iconHalfWidth * this.iconHalfWidth ? this.copyArea : 0;
        }
    }

    /**
     * Rotates point about origin by degrees; it changes the passed point in place to
     * origin-relative values. It finds the polar angle per quadrant (the constants are pi/2 and
     * 3pi/2), adds degrees, and converts back with rounding. Example: origin (50,50), point
     * (100,50), 90 degrees: relative (50,0), radius 50, angle 0 becomes 90, giving (0,50), so the
     * result is (50,100). If point equals origin, the origin object itself is returned.
     */
    private Point rotatePoint(Point origin, Point point, float degrees) {
        point.x -= origin.x;
        point.y -= origin.y;
        Point result = new Point();
        double radius = Math.sqrt((double) (point.x * point.x + point.y * point.y));
        if (point.x == 0 && point.y == 0) {
            return origin;
        } else {
            double radians = 0.0;
            if (point.x >= 0 && point.y >= 0) {
                radians = Math.asin((double) point.y / radius);
            } else if (point.x <= 0 && point.y >= 0) {
                radians = Math.asin((double) Math.abs(point.x) / radius) + 1.5707963267948966;
            } else if (point.x <= 0 && point.y <= 0) {
                radians = Math.asin((double) Math.abs(point.y) / radius) + Math.PI;
            } else if (point.x >= 0 && point.y <= 0) {
                radians = Math.asin((double) point.x / radius) + 4.71238898038469;
            }

            radians = this.toRadians(this.toDegrees(radians) + (double) degrees);
            result.x = (int) Math.round(radius * Math.cos(radians));
            result.y = (int) Math.round(radius * Math.sin(radians));
            result.x += origin.x;
            result.y += origin.y;
            return result;
        }
    }

    /**
     * Intersection of the infinite line through otherStart and otherEnd with the line through
     * lineStart and lineEnd, using the usual determinant form and truncating to ints. Callers pass
     * the two diagonals of a rectangle, so the result is its center.
     */
    private Point intersectLines(Point lineStart, Point lineEnd, Point otherStart, Point otherEnd) {
        Point result = new Point(0, 0);
        double numerator = (lineEnd.y - lineStart.y) * (lineStart.x - otherStart.x) - (lineEnd.x - lineStart.x) * (lineStart.y - otherStart.y);
        double denominator = (lineEnd.y - lineStart.y) * (otherEnd.x - otherStart.x) - (lineEnd.x - lineStart.x) * (otherEnd.y - otherStart.y);
        result.x = (int) ((double) otherStart.x + (double) (otherEnd.x - otherStart.x) * numerator / denominator);
        result.y = (int) ((double) otherStart.y + (double) (otherEnd.y - otherStart.y) * numerator / denominator);
        return result;
    }

    /**
     * Widens the box by an icon margin on each side, clamps it so at least an icon-half strip
     * stays on the canvas, writes center from the clamped box, and calls layout. Example: canvas
     * width 1080, margin 30, width 200 and left -250 give right -50 < 30, so left becomes -170 and
     * center.x -70.
     */
    private void layoutFrame(int width, int height, int left, int top) {
        width += this.iconHalfWidth * 2;
        height += this.iconHalfHeight * 2;
        left -= this.iconHalfWidth;
        top -= this.iconHalfHeight;
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewLeft = left;
        this.viewTop = top;
        int minX = this.iconHalfWidth;
        int minY = this.iconHalfHeight;
        int right = this.viewLeft + this.viewWidth;
        int bottom = this.viewTop + this.viewHeight;
        if (this.canvasSize != null) {
            if (right < minX) {
                this.viewLeft = minX - this.viewWidth;
            }

            if (bottom < minY) {
                this.viewTop = minY - this.viewHeight;
            }

            if (this.viewLeft > this.canvasSize.x - minX) {
                this.viewLeft = this.canvasSize.x - minX;
            }

            if (this.viewTop > this.canvasSize.y - minY) {
                this.viewTop = this.canvasSize.y - minY;
            }
        }

        // Writing into this.center changes the Point object the caller passed to setImage or
        // setCenterPoint.
        this.center.x = this.viewLeft + this.viewWidth / 2;
        this.center.y = this.viewTop + this.viewHeight / 2;
        this.layout(this.viewLeft, this.viewTop, this.viewLeft + this.viewWidth, this.viewTop + this.viewHeight);
    }

    /**
     * Rotates the rectangle's four corners around its center, takes their bounding box and shifts
     * the corners into it, plus the icon margin. Example: (0,0,100,50) at 90 degrees: pivot
     * (50,25), box 50 x 100, offset (25-50, 50-25) = (-25,25), so top-left (75,-25) becomes (50,0)
     * plus the margin.
     */
    private void computeCorners(int left, int top, int right, int bottom, float degrees) {
        Point topLeft = new Point(left, top);
        Point topRight = new Point(right, top);
        Point bottomRight = new Point(right, bottom);
        Point bottomLeft = new Point(left, bottom);
        this.pivot = new Point((left + right) / 2, (top + bottom) / 2);
        this.rotatedTopLeft = this.rotatePoint(this.pivot, topLeft, degrees);
        this.rotatedTopRight = this.rotatePoint(this.pivot, topRight, degrees);
        this.rotatedBottomRight = this.rotatePoint(this.pivot, bottomRight, degrees);
        this.rotatedBottomLeft = this.rotatePoint(this.pivot, bottomLeft, degrees);
        // Min and max over the four rotated corners give the axis-aligned box of the rotated
        // rectangle.
        int maxX = this.rotatedTopLeft.x;
        int minX = this.rotatedTopLeft.x;
        if (this.rotatedTopRight.x > maxX) {
            maxX = this.rotatedTopRight.x;
        }

        if (this.rotatedBottomRight.x > maxX) {
            maxX = this.rotatedBottomRight.x;
        }

        if (this.rotatedBottomLeft.x > maxX) {
            maxX = this.rotatedBottomLeft.x;
        }

        if (this.rotatedTopRight.x < minX) {
            minX = this.rotatedTopRight.x;
        }

        if (this.rotatedBottomRight.x < minX) {
            minX = this.rotatedBottomRight.x;
        }

        if (this.rotatedBottomLeft.x < minX) {
            minX = this.rotatedBottomLeft.x;
        }

        int width = maxX - minX;
        int maxY = this.rotatedTopLeft.y;
        int minY = this.rotatedTopLeft.y;
        if (this.rotatedTopRight.y > maxY) {
            maxY = this.rotatedTopRight.y;
        }

        if (this.rotatedBottomRight.y > maxY) {
            maxY = this.rotatedBottomRight.y;
        }

        if (this.rotatedBottomLeft.y > maxY) {
            maxY = this.rotatedBottomLeft.y;
        }

        if (this.rotatedTopRight.y < minY) {
            minY = this.rotatedTopRight.y;
        }

        if (this.rotatedBottomRight.y < minY) {
            minY = this.rotatedBottomRight.y;
        }

        if (this.rotatedBottomLeft.y < minY) {
            minY = this.rotatedBottomLeft.y;
        }

        int height = maxY - minY;
        // The crossing of the diagonals is the rotated rectangle's center; moving it to (width/2,
        // height/2) centers the rectangle in the box.
        Point crossing = this.intersectLines(this.rotatedBottomLeft, this.rotatedTopRight, this.rotatedTopLeft, this.rotatedBottomRight);
        this.offsetX = width / 2 - crossing.x;
        this.offsetY = height / 2 - crossing.y;
        this.rotatedTopLeft.x = this.rotatedTopLeft.x + this.offsetX + this.iconHalfWidth;
        this.rotatedTopRight.x = this.rotatedTopRight.x + this.offsetX + this.iconHalfWidth;
        this.rotatedBottomRight.x = this.rotatedBottomRight.x + this.offsetX + this.iconHalfWidth;
        this.rotatedBottomLeft.x = this.rotatedBottomLeft.x + this.offsetX + this.iconHalfWidth;
        this.rotatedTopLeft.y = this.rotatedTopLeft.y + this.offsetY + this.iconHalfHeight;
        this.rotatedTopRight.y = this.rotatedTopRight.y + this.offsetY + this.iconHalfHeight;
        this.rotatedBottomRight.y = this.rotatedBottomRight.y + this.offsetY + this.iconHalfHeight;
        this.rotatedBottomLeft.y = this.rotatedBottomLeft.y + this.offsetY + this.iconHalfHeight;
        this.boxWidth = width;
        this.boxHeight = height;
        this.topLeftCorner = this.rotatedTopLeft;
        this.topRightCorner = this.rotatedTopRight;
        this.bottomRightCorner = this.rotatedBottomRight;
        this.bottomLeftCorner = this.rotatedBottomLeft;
    }

    /**
     * Recomputes all geometry for a bitmap, center, angle and scale; the order matters because
     * computeCorners sets offsetX, offsetY, boxWidth and boxHeight, which the matrix and
     * layoutFrame then read.
     */
    private void setImage(Bitmap bitmap, Point center, float degrees, float scale) {
        this.originalBitmap = bitmap;
        this.center = center;
        this.angle = degrees;
        int width;
        int height;

        // With no bitmap, getWidth throws a NullPointerException, and a 100 x 100 box is used
        // instead.
        try {
            width = (int) ((float) this.originalBitmap.getWidth() * scale);
            height = (int) ((float) this.originalBitmap.getHeight() * scale);
        } catch (Exception e) {
            width = 100;
            height = 100;
        }

        this.computeCorners(0, 0, width, height, degrees);
        // Scale first, then rotate about the center of the scaled image, then translate by the
        // same offset and margin that computeCorners applied to the corners, so the drawn image
        // lines up with the outline and icons.
        this.matrix = new Matrix();
        this.matrix.setScale(scale, scale);
        this.matrix.postRotate(degrees % 360.0F, (float) (width / 2), (float) (height / 2));
        this.matrix.postTranslate((float) (this.offsetX + this.iconHalfWidth), (float) (this.offsetY + this.iconHalfHeight));
        this.layoutFrame(this.boxWidth, this.boxHeight, this.center.x - this.boxWidth / 2, this.center.y - this.boxHeight / 2);
    }

    /**
     * Runs on each onDraw: it frees the frame kept from the last draw, draws a flipped copy of the
     * bitmap into a new ARGB bitmap, paints that through matrix and caches it to be freed on the
     * next draw. When controls are visible it adds a white outline through the rotated corners and
     * the icons.
     */
    private void drawContent(Canvas canvas) {
        this.recycleCache();
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
        if (this.originalBitmap != null && !this.originalBitmap.isRecycled()) {
            int width = this.originalBitmap.getWidth();
            int height = this.originalBitmap.getHeight();
            Bitmap frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas frameCanvas = new Canvas();
            frameCanvas.drawColor(Color.GRAY);
            frameCanvas.setBitmap(frameBitmap);
            frameCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
            Matrix flipMatrix = new Matrix();
            // Each flip is a mirror scale followed by a translation of the bitmap's height or
            // width, mapping y to height - y or x to width - x. VERTICAL_HORIZONTAL applies both.
            if (this.flipType == FlipType.FLIP_TYPE_VERTICAL || this.flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
                flipMatrix.postScale(1.0F, -1.0F);
                flipMatrix.postTranslate(0.0F, (float) this.originalBitmap.getHeight());
            }

            if (this.flipType == FlipType.FLIP_TYPE_HORIZONTAL || this.flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
                flipMatrix.postScale(-1.0F, 1.0F);
                flipMatrix.postTranslate((float) this.originalBitmap.getWidth(), 0.0F);
            }

            frameCanvas.drawBitmap(this.originalBitmap, flipMatrix, null);
            // The area covers the whole bitmap, so the diagonals cross at its center.
            RectF area = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
            int left = (int) ((float) width * area.left);
            int top = (int) ((float) height * area.top);
            int right = (int) ((float) width * area.right);
            int bottom = (int) ((float) height * area.bottom);
            Point topLeft = new Point(left, top);
            Point topRight = new Point(right, top);
            Point bottomRight = new Point(right, bottom);
            Point bottomLeft = new Point(left, bottom);
            Point crossing = this.intersectLines(bottomLeft, topRight, topLeft, bottomRight);
            frameCanvas.translate((float) crossing.x, (float) crossing.y);
            // Lays the view out again from the current box and center before drawing.
            this.layoutFrame(this.boxWidth, this.boxHeight, this.center.x - this.boxWidth / 2, this.center.y - this.boxHeight / 2);
            canvas.drawBitmap(frameBitmap, this.matrix, this.paint);
            this.bitmapCache.put(System.currentTimeMillis(), frameBitmap);
            if (!this.controlVisible) {
                return;
            }

            this.paint.setStrokeWidth(4.0F);
            this.paint.setColor(Color.WHITE);
            canvas.drawLine((float) this.rotatedTopLeft.x, (float) this.rotatedTopLeft.y, (float) this.rotatedTopRight.x, (float) this.rotatedTopRight.y, this.paint);
            canvas.drawLine((float) this.rotatedTopRight.x, (float) this.rotatedTopRight.y, (float) this.rotatedBottomRight.x, (float) this.rotatedBottomRight.y, this.paint);
            canvas.drawLine((float) this.rotatedBottomRight.x, (float) this.rotatedBottomRight.y, (float) this.rotatedBottomLeft.x, (float) this.rotatedBottomLeft.y, this.paint);
            canvas.drawLine((float) this.rotatedBottomLeft.x, (float) this.rotatedBottomLeft.y, (float) this.rotatedTopLeft.x, (float) this.rotatedTopLeft.y, this.paint);
            // The zoom icon is drawn whenever controls are visible; flip, delete and copy also
            // need showDeleteButton.
            this.drawIcon(canvas, this.zoomIcon, this.bottomRightCorner);
            if (this.showDeleteButton) {
                this.drawIcon(canvas, this.flipIcon, this.topLeftCorner);
                this.drawIcon(canvas, this.deleteIcon, this.topRightCorner);
                this.drawIcon(canvas, this.copyIcon, this.bottomLeftCorner);
            }

        } else {
            Log.e(this.tag, "mOnDraw no has mOriginalBitmap.... ");
        }
    }

    /**
     * Centers the icon on the given corner by subtracting the icon half sizes.
     */
    private void drawIcon(Canvas canvas, Bitmap icon, Point position) {
        if (icon != null && !icon.isRecycled()) {
            canvas.drawBitmap(icon, (float) (position.x - this.iconHalfWidth), (float) (position.y - this.iconHalfHeight), this.paint);
        }
    }

    /**
     * Reapplies the current center, angle and scale, for instance after rebuildBitmaps replaced
     * the bitmap.
     */
    private void refreshImage(boolean redraw) {
        this.setImage(this.originalBitmap, this.center, this.angle, this.scale);
        if (redraw) {
            this.invalidate();
        }

    }

    /**
     * Frees the current bitmap and its backup, then builds a transparent rounded rectangle of
     * boundsRect's size. Its 5-pixel outline is colored only when controls are visible; color 0
     * makes it fully transparent. With zero bounds width or height, originalBitmap stays null.
     * backupBitmap is then a copy of the new bitmap.
     */
    private void rebuildBitmaps() {
        if (this.originalBitmap != null && !this.originalBitmap.isRecycled()) {
            this.originalBitmap.recycle();
            this.originalBitmap = null;
            if (this.backupBitmap != null && !this.backupBitmap.isRecycled()) {
                this.backupBitmap.recycle();
                this.backupBitmap = null;
            }
        }

        if (this.originalBitmap == null && this.boundsRect.width() > 0 && this.boundsRect.height() > 0) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.TRANSPARENT);
            drawable.setCornerRadius(5.0F);
            if (this.controlVisible) {
                drawable.setStroke(5, Color.parseColor("#85B0E9"));
            } else {
                drawable.setStroke(5, 0);
            }

            this.originalBitmap = BitmapUtils.drawableToBitmap(drawable, this.boundsRect.width(), this.boundsRect.height());
        }

        if (this.originalBitmap != null && !this.originalBitmap.isRecycled()) {
            this.backupBitmap = Bitmap.createBitmap(this.originalBitmap);
        }

    }

    /**
     * Recycles every cached frame bitmap, then empties the map.
     */
    private void recycleCache() {
        if (this.bitmapCache.size() > 0) {
            for (Map.Entry<Long, Bitmap> entry : this.bitmapCache.entrySet()) {
                Bitmap bitmap = entry.getValue();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                this.bitmapCache.remove(entry.getKey());
            }

            this.bitmapCache.clear();
        }

    }

    /**
     * Cycles null or NONE to HORIZONTAL, HORIZONTAL to VERTICAL_HORIZONTAL, and any other value
     * (including VERTICAL) to null.
     */
    private void toggleFlip() {
        if (this.flipType == null || this.flipType == FlipType.FLIP_TYPE_NONE) {
            this.flipType = FlipType.FLIP_TYPE_HORIZONTAL;
        } else if (this.flipType == FlipType.FLIP_TYPE_HORIZONTAL) {
            this.flipType = FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL;
        } else {
            this.flipType = null;
        }

        this.updateFlipIcon();
    }

    private void updateFlipIcon() {
        if (this.flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL || this.flipType == FlipType.FLIP_TYPE_VERTICAL) {
            this.flipIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.vepub_velite_matting_lr_dark);
        } else {
            this.flipIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.vepub_velite_matting_lr_dark);
        }
    }

    /**
     * Replaces the center object only when the coordinates differ; otherwise the existing Point is
     * kept.
     */
    private void setCenter(Point center) {
        if (!center.equals(this.center.x, this.center.y)) {
            this.center = center;
        }

    }

    /**
     * Used by drag moves; layoutFrame may clamp the new center against the canvas edges.
     */
    private void setCenterPoint(Point center) {
        this.center = center;
        this.layoutFrame(this.boxWidth, this.boxHeight, this.center.x - this.boxWidth / 2, this.center.y - this.boxHeight / 2);
    }

    /**
     * canvasSize must hold at least two values, width then height. The icon half sizes must be set
     * before setImageStyle, because computeCorners and layoutFrame read them. scale starts at 1,
     * so the initial image is the size of bounds and is centered on bounds. The angle argument is
     * stored as is, unlike setAngle, which negates.
     */
    public DragMediaView(Context context, float angle, int[] canvasSize, Rect bounds, FlipType flipType) {
        super(context);
        this.paint = new Paint();
        this.controlVisible = false;
        this.bitmapCache = new HashMap<>();
        this.context = context;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        // Accessing canvasSize[1] throws if the array holds fewer than two values.
        this.canvasSize = new Point(canvasSize[0], canvasSize[1]);
        this.angle = angle;
        this.paint.setAntiAlias(true);
        this.deleteIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.vepub_velite_matting_delete);
        this.copyIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.vepub_velite_matting_copy);
        this.zoomIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.vepub_velite_matting_zoom);
        this.boundsRect = new Rect(bounds);
        this.setFlipType(flipType);
        this.iconHalfWidth = this.deleteIcon.getWidth() / 2;
        this.iconHalfHeight = this.deleteIcon.getHeight() / 2;
        this.rebuildBitmaps();
        this.setCenter(new Point(bounds.centerX(), bounds.centerY()));
        this.setImageStyle(false);
    }

    public Point getCenter() {
        return this.center;
    }

    /**
     * Returns the current scale factor.
     */
    public float getDisf() {
        return this.scale;
    }

    public FlipType getFlipType() {
        return this.flipType;
    }

    /**
     * Truncates the angle toward zero, e.g. 89.7 becomes 89.
     */
    public int getRotateAngle() {
        return (int) this.angle;
    }

    /**
     * The view's frame minus the icon margin, as fractions of the canvas. This is the axis-aligned
     * box of the rotated image. Example: canvas 1000 x 500, frame (70,20,330,220), margin 20 gives
     * (90,40,310,200), i.e. (0.09, 0.08, 0.31, 0.4).
     */
    public RectF getShowRectF() {
        RectF result = new RectF();
        float canvasWidth = (float) this.canvasSize.x + 0.0F;
        float canvasHeight = (float) this.canvasSize.y + 0.0F;
        Rect frame = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        frame.inset(this.iconHalfWidth, this.iconHalfHeight);
        result.set((float) frame.left / canvasWidth, (float) frame.top / canvasHeight, (float) frame.right / canvasWidth, (float) frame.bottom / canvasHeight);
        return result;
    }

    /**
     * Rotates the drawn top-left and bottom-right corners back by the angle around the view's
     * local center, which equals the image center because the margin is equal on both sides. It
     * then offsets the result into parent coordinates and divides by the canvas size, giving the
     * unrotated image rectangle as canvas fractions.
     */
    public RectF getSrcRectF() {
        Rect frame = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        int rotateAngle = this.getRotateAngle();
        Matrix rotation = new Matrix();
        Point frameCenter = new Point(frame.width() / 2, frame.height() / 2);
        rotation.setRotate((float) (-rotateAngle), (float) frameCenter.x, (float) frameCenter.y);
        float[] mappedTopLeft = new float[]{ 0.0F, 0.0F };
        float[] mappedBottomRight = new float[]{ 0.0F, 0.0F };
        float[] topLeft = new float[]{ (float) this.rotatedTopLeft.x, (float) this.rotatedTopLeft.y };
        float[] bottomRight = new float[]{ (float) this.rotatedBottomRight.x, (float) this.rotatedBottomRight.y };
        rotation.mapPoints(mappedTopLeft, topLeft);
        rotation.mapPoints(mappedBottomRight, bottomRight);
        Rect source = new Rect((int) mappedTopLeft[0], (int) mappedTopLeft[1], (int) mappedBottomRight[0], (int) mappedBottomRight[1]);
        source.offset(frame.left, frame.top);
        float canvasWidth = (float) this.canvasSize.x + 0.0F;
        float canvasHeight = (float) this.canvasSize.y + 0.0F;
        return new RectF((float) source.left / canvasWidth, (float) source.top / canvasHeight, (float) source.right / canvasWidth, (float) source.bottom / canvasHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.drawContent(canvas);
    }

    /**
     * Recycles every bitmap the view holds and removes pending snap-release messages; drawContent
     * skips the image once originalBitmap is recycled.
     */
    public void release() {
        if (this.zoomIcon != null && !this.zoomIcon.isRecycled()) {
            this.zoomIcon.recycle();
        }

        if (this.originalBitmap != null && !this.originalBitmap.isRecycled()) {
            this.originalBitmap.recycle();
        }

        if (this.deleteIcon != null && !this.deleteIcon.isRecycled()) {
            this.deleteIcon.recycle();
        }

        if (this.copyIcon != null && !this.copyIcon.isRecycled()) {
            this.copyIcon.recycle();
        }

        if (this.flipIcon != null && !this.flipIcon.isRecycled()) {
            this.flipIcon.recycle();
        }

        if (this.backupBitmap != null && !this.backupBitmap.isRecycled()) {
            this.backupBitmap.recycle();
        }

        this.recycleCache();
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.controlVisible) {
            int action;
            if (event.getPointerCount() == 2) {
                double span;
                // Masking with ACTION_MASK strips the pointer index.
                action = event.getAction();
                action &= MotionEvent.ACTION_MASK;
                switch (action) {
                    // A second pointer going down records the scale, angle, pointer span and
                    // pointer angle as the pinch baseline.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        this.snapping = false;
                        this.pinchActive = true;
                        this.pinchStarted = true;
                        this.startScale = this.scale;
                        this.startRotation = this.angle;

                        try {
                            this.startDistance = this.pointerSpan(event);
                            this.startAngle = this.pointerAngle(event);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }

                        return true;
                    default:
                        // UP and CANCEL are compared against the raw action; any of these, or the
                        // masked POINTER_UP, ends the pinch and clears the snap.
                        if (action != MotionEvent.ACTION_POINTER_UP && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                            // MOVE has no pointer index bits, so the raw value matches; other
                            // actions are consumed with no change.
                            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                                return true;
                            } else {
                                try {
                                    span = this.pointerSpan(event);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }

                                if (this.pinchActive) {
                                    // (-1000, -1000) marks that the pinch must restart from the current pointers after a snap.
                                    if (this.previousPoint.x == -1000.0F && this.previousPoint.y == -1000.0F) {
                                        // Rebaselining after a snap makes the next ratio and angle
                                        // difference start from the snapped transform.
                                        this.startDistance = span;
                                        this.startAngle = this.pointerAngle(event);
                                        this.startRotation = this.angle;
                                        this.startScale = this.scale;
                                        this.previousPoint.set(0.0F, 0.0F);
                                    }

                                    // Example: start span 200 and current span 300 give ratio 1.5,
                                    // so a start scale of 1 becomes 1.5.
                                    float ratio = (float) (span / this.startDistance);
                                    // During a snap, scale changes only once the span moves more
                                    // than 30 percent from its baseline.
                                    if (this.snapping) {
                                        if (ratio < 0.7 || ratio > 1.3) {
                                            this.handler.removeMessages(22);
                                            this.snapping = false;
                                            this.scale = this.startScale * ratio;
                                        }
                                    } else {
                                        this.scale = this.startScale * ratio;
                                    }

                                    if (this.scale <= 0.5F) {
                                        this.scale = 0.5F;
                                    } else if (this.scale >= 10.0F) {
                                        this.scale = 10.0F;
                                    }

                                    // New rotation is the starting angle plus how far the pointer
                                    // line has turned since the baseline, in whole degrees.
                                    int rotation = (int) (this.startRotation + (float) this.pointerAngle(event) - (float) this.startAngle);
                                    // Turning the pointers more than 10 degrees past the snap
                                    // baseline releases the snap at once.
                                    if (this.snapping && Math.abs(this.pointerAngle(event) - this.startAngle) > 10) {
                                        this.handler.removeMessages(22);
                                        this.snapping = false;
                                    }

                                    // Snapping happens only when the current angle is not already
                                    // within 5 degrees of a multiple of 90 and the new rotation
                                    // is. Rounding goes to the nearer multiple; Java's remainder
                                    // keeps the sign of the dividend. Examples: 87 gives 87 % 90 =
                                    // 87 > 85, so 90; -88 gives -88 % 90 = -88 < -85 and -88 / 90
                                    // = 0, so -90; -3 gives 0.
                                    if (!this.snapping && Math.abs(this.angle % 90.0F) >= 5.0F && Math.abs(this.angle % 90.0F) <= 85.0F && (Math.abs(rotation % 90) < 5 || Math.abs(rotation % 90) > 85)) {
                                        if (rotation > 0) {
                                            if (rotation % 90 < 5) {
                                                rotation = rotation / 90 * 90;
                                            } else if (rotation % 90 > 85) {
                                                rotation = rotation / 90 * 90 + 90;
                                            }
                                        } else if (rotation % 90 > -5) {
                                            rotation = rotation / 90 * 90;
                                        } else if (rotation % 90 < -85) {
                                            rotation = rotation / 90 * 90 - 90;
                                        }

                                        // After snapping, the image is set once at the snapped
                                        // angle; later moves skip setImage until message 22 or a
                                        // threshold releases the snap.
                                        TimeUtils.vibrate(this.context);
                                        this.snapping = true;
                                        this.handler.sendEmptyMessageDelayed(22, 500L);
                                        // Marks the next pinch move to rebaseline from the snapped
                                        // state.
                                        this.previousPoint.set(-1000.0F, -1000.0F);
                                        this.setImage(this.originalBitmap, this.center, (float) rotation, this.scale);
                                        if (this.touchListener != null) {
                                            this.touchListener.onTransformChanged();
                                        }
                                    }

                                    if (!this.snapping) {
                                        this.setImage(this.originalBitmap, this.center, (float) rotation, this.scale);
                                        if (this.touchListener != null) {
                                            this.touchListener.onTransformChanged();
                                        }
                                    }

                                    return true;
                                } else {
                                    return true;
                                }
                            }
                        } else {
                            this.pinchActive = false;
                            this.snapping = false;
                            this.handler.removeMessages(22);
                            return false;
                        }
                }
            } else {
                // Single-pointer events use raw action values, so secondary-pointer actions fall
                // to the default case.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch positions are kept in parent coordinates by adding the view's left
                        // and top, because the view moves under the finger while dragging.
                        this.previousPoint.set(event.getX() + this.viewLeft, event.getY() + this.viewTop);
                        // hitTest takes view-local coordinates, matching the corner points.
                        action = this.hitTest((int) event.getX(), (int) event.getY());
                        // A click is reported for any touch that misses the icons, including a
                        // touch that starts a drag.
                        if (action == 0 && this.clickListener != null) {
                            this.clickListener.onClick(this);
                        }

                        this.snapping = false;
                        this.pinchStarted = false;
                        this.startRotation = this.angle;
                        if (!this.controlVisible) {
                            return false;
                        }

                        if (action == this.flipArea) {
                            this.toggleFlip();
                            this.invalidate();
                            if (this.mirrorListener != null) {
                                this.mirrorListener.onMirror(this, this.flipType);
                            }
                        } else if (action == this.deleteArea) {
                            if (this.deleteListener != null) {
                                this.deleteListener.onDelete(this);
                            }
                        } else if (action == this.zoomArea) {
                            this.touchMode = 4;
                        } else if (action == this.copyArea) {
                            // The copy icon calls the delete listener's onCopy.
                            this.deleteListener.onCopy();
                        } else {
                            this.touchMode = 1;
                        }
                        break;
                    // Clears the snap and mode and reports the end of the transform; a pinch ends
                    // on this event too, once one pointer is left.
                    case MotionEvent.ACTION_UP:
                        this.snapping = false;
                        this.pinchStarted = false;
                        this.touchMode = 0;
                        this.handler.removeMessages(22);
                        if (this.touchListener != null) {
                            this.touchListener.onTransformEnd();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves are ignored once a pinch began in this gesture.
                        if (!this.pinchStarted) {
                            this.currentPoint.set(event.getX() + this.viewLeft, event.getY() + this.viewTop);
                            if (this.touchMode == 4) {
                                // Scale is the touch's distance from the center divided by the
                                // bitmap's half diagonal, so the zoom icon stays under the finger.
                                // Example: a 300 x 400 bitmap has half diagonal 250, and a touch
                                // 375 px from the center gives 1.5.
                                int width = this.originalBitmap.getWidth();
                                int height = this.originalBitmap.getHeight();
                                float halfDiagonal = (float) Math.sqrt((double) ((float) (width * width + height * height) / 4.0F));
                                float newScale = (float) Math.sqrt((double) ((this.currentPoint.x - (float) this.center.x) * (this.currentPoint.x - (float) this.center.x) + (this.currentPoint.y - (float) this.center.y) * (this.currentPoint.y - (float) this.center.y)));
                                newScale /= halfDiagonal;
                                // During a snap, scale changes only after it differs by more than
                                // 0.3.
                                if (this.snapping) {
                                    if ((double) Math.abs(this.scale - newScale) > 0.3) {
                                        this.handler.removeMessages(22);
                                        this.snapping = false;
                                        this.scale = newScale;
                                    }
                                } else {
                                    this.scale = newScale;
                                }

                                if (this.scale <= 0.5F) {
                                    this.scale = 0.5F;
                                } else if (this.scale >= 10.0F) {
                                    this.scale = 10.0F;
                                }

                                // Rotation angle between the previous and current touch, seen from the center.
                                double previousRadius = this.distance(this.previousPoint.x, this.previousPoint.y, (float) this.center.x, (float) this.center.y);
                                double moveLength = this.distance(this.previousPoint.x, this.previousPoint.y, this.currentPoint.x, this.currentPoint.y);
                                double currentRadius = this.distance(this.currentPoint.x, this.currentPoint.y, (float) this.center.x, (float) this.center.y);
                                // Law of cosines over the triangle center, previous touch and
                                // current touch. Values just above 1 from rounding are clamped so
                                // acos does not return NaN.
                                double cosine = (previousRadius * previousRadius + currentRadius * currentRadius - moveLength * moveLength) / (previousRadius * 2.0 * currentRadius);
                                float deltaAngle = (float) (Math.acos(cosine > 1.0 ? 1.0 : cosine) / Math.PI * 180.0);
                                PointF fromVector = new PointF(this.previousPoint.x - (float) this.center.x, this.previousPoint.y - (float) this.center.y);
                                PointF toVector = new PointF(this.currentPoint.x - (float) this.center.x, this.currentPoint.y - (float) this.center.y);
                                // A negative cross product means the touch turned
                                // counter-clockwise on screen (y points down), so the angle
                                // becomes negative.
                                if (fromVector.x * toVector.y - fromVector.y * toVector.x < 0.0F) {
                                    deltaAngle = -deltaAngle;
                                }

                                // The rotation accumulates here, reduced modulo 360, and only
                                // reaches angle through setImage.
                                this.startRotation = (this.startRotation + deltaAngle) % 360.0F;
                                // Rotating more than 10 degrees away from the snapped angle
                                // releases the snap.
                                if (this.snapping && Math.abs(this.startRotation - this.angle) > 10.0F) {
                                    this.handler.removeMessages(22);
                                    this.snapping = false;
                                }

                                // Same snap rule as the pinch path, in floats: it fires only when
                                // leaving a non-aligned angle for one within 5 degrees of a
                                // multiple of 90, and rounds to the nearer multiple.
                                if (!this.snapping && !(Math.abs(this.angle % 90.0F) < 5.0F) && !(Math.abs(this.angle % 90.0F) > 85.0F) && (Math.abs(this.startRotation % 90.0F) < 5.0F || Math.abs(this.startRotation % 90.0F) > 85.0F)) {
                                    if (this.startRotation > 0.0F) {
                                        if (this.startRotation % 90.0F < 5.0F) {
                                            this.startRotation = (float) ((int) (this.startRotation / 90.0F) * 90);
                                        } else if (this.startRotation % 90.0F > 85.0F) {
                                            this.startRotation = (float) ((int) (this.startRotation / 90.0F) * 90 + 90);
                                        }
                                    } else if (this.startRotation % 90.0F > -5.0F) {
                                        this.startRotation = (float) ((int) (this.startRotation / 90.0F) * 90);
                                    } else if (this.startRotation % 90.0F < -85.0F) {
                                        this.startRotation = (float) ((int) (this.startRotation / 90.0F) * 90 - 90);
                                    }

                                    ((Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);
                                    // Message 22 is posted 500 ms later to clear snapping.
                                    this.snapping = true;
                                    this.handler.sendEmptyMessageDelayed(22, 500L);
                                    this.setImage(this.originalBitmap, this.center, (float) ((int) this.startRotation), this.scale);
                                }

                                if (!this.snapping) {
                                    this.setImage(this.originalBitmap, this.center, (float) ((int) this.startRotation), this.scale);
                                }
                            } else if (this.touchMode == 1) {
                                // Adds the move delta to the center in place, then lays the view
                                // out around it.
                                Point movedCenter = this.center;
                                movedCenter.x = (int) ((float) movedCenter.x + (this.currentPoint.x - this.previousPoint.x));
                                movedCenter = this.center;
                                movedCenter.y = (int) ((float) movedCenter.y + (this.currentPoint.y - this.previousPoint.y));
                                this.setCenterPoint(this.center);
                            }

                            // previousPoint advances each move, so rotation and drag deltas are
                            // per event.
                            this.previousPoint.x = this.currentPoint.x;
                            this.previousPoint.y = this.currentPoint.y;
                            if (this.touchListener != null) {
                                this.touchListener.onTransformChanged();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            return true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN && this.clickListener != null) {
                this.clickListener.onClick(this);
            }

            return false;
        }
    }

    /**
     * Stores the negated value, so setAngle(30) makes getRotateAngle return -30.
     */
    public void setAngle(int angle) {
        this.angle = -angle;
        this.setImage(this.originalBitmap, this.center, this.angle, this.scale);
        this.invalidate();
    }

    /**
     * Shows or hides the flip, delete and copy icons, in both drawing and hitTest.
     */
    public void setCDeleBtn(boolean show) {
        this.showDeleteButton = show;
        this.invalidate();
    }

    /**
     * Controls gate touch handling, outline and icons. The frame's outline color is chosen in
     * rebuildBitmaps from this flag, so it changes only at the next setImageStyle call.
     */
    public void setControl(boolean visible) {
        this.controlVisible = visible;
        this.invalidate();
    }

    public void setDelListener(DragMediaView.DeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Changes the flip used by the next draw without redrawing; setType also invalidates.
     */
    public void setFlipType(FlipType flipType) {
        this.flipType = flipType;
        this.updateFlipIcon();
    }

    /**
     * Rebuilds the frame bitmap from boundsRect and reapplies the current geometry; pass true to
     * redraw.
     */
    public void setImageStyle(boolean redraw) {
        this.rebuildBitmaps();
        this.refreshImage(redraw);
    }

    public void setMirrorListener(DragMediaView.MirrorListener listener) {
        this.mirrorListener = listener;
    }

    public void setOnClickListener(DragMediaView.ClickListener listener) {
        this.clickListener = listener;
    }

    public void setTouchListener(DragMediaView.TouchListener listener) {
        this.touchListener = listener;
    }

    public void setType(FlipType flipType) {
        this.flipType = flipType;
        this.updateFlipIcon();
        this.invalidate();
    }

    /**
     * onTransformChanged fires after each geometry update from a drag, zoom or pinch;
     * onTransformEnd fires on the single-pointer ACTION_UP.
     */
    public interface TouchListener {
        void onTransformChanged();

        void onTransformEnd();
    }

    /**
     * Called after the flip icon is tapped, with the new flip type, which may be null.
     */
    public interface MirrorListener {
        void onMirror(DragMediaView view, FlipType flipType);
    }

    /**
     * onDelete and onCopy are called from taps on the delete and copy icons.
     */
    public interface DeleteListener {
        void onCopy();

        void onDelete(DragMediaView view);
    }

    /**
     * Called on ACTION_DOWN outside the icons, or on any ACTION_DOWN while controls are hidden.
     */
    public interface ClickListener {
        void onClick(DragMediaView view);
    }
}
