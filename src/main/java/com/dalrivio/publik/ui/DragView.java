/*
 * Keeps a watermark's centre and scale as fractions of the frame and rebuilds its pixel box from
 * them whenever it draws or handles a touch. The box is a quarter of the frame's width times disf,
 * with the bitmap's aspect ratio. onDraw turns the canvas about the box centre, and onTouchEvent
 * turns each touch back the other way before hit-testing the corners. A move changes the centre;
 * the handle sets the scale and angle from values saved at touch down. Listeners hear of a delete,
 * a mirror, each applied change and the end of a drag.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.alvaza.models.FlipType;

/**
 * A watermark image over the preview frame that the user moves, turns and scales. The centre and
 * the boxes are fractions of the frame (0..1); the scale (disf) multiplies a base width of a
 * quarter of the frame. With setControl(true) the box shows a delete button (top left), a mirror
 * button (top right) and a turn-and-scale handle (bottom right).
 */
public class DragView extends View {
    /**
     * Image width at scale 1, as a fraction of the frame width.
     */
    private static final float BASE_WIDTH = 0.25f;
    /**
     * The scale limits apply only to handle drags; setSize and the constructor take any value.
     */
    private static final float MIN_DISF = 0.2f;
    private static final float MAX_DISF = 3f;

    /**
     * The array is stored as given, not copied: index 0 is the width and 1 the height. A null
     * array or a size of 0 falls back to the view's own size.
     */
    private final int[] mFrameSize;
    private final PointF mCenter = new PointF(0.5f, 0.5f);
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final float mButtonRadius;
    private Bitmap mBitmap;
    /**
     * Whole degrees; each handle step truncates the angle.
     */
    private int mAngle;
    private float mDisf;
    private FlipType mFlipType;
    private boolean mControl;
    private OnDelListener mDelListener;
    private OnMirrorListener mMirrorListener;
    private TouchListener mTouchListener;

    /** What the current touch does: 0 none, 1 move, 2 turn and scale. */
    private int mTouchMode;
    private float mLastX, mLastY;
    private float mStartDistance, mStartDisf, mStartAngle, mStartTouchAngle;

    public DragView(Context context, int angle, float disf, int[] frameSize, PointF center, String path,
                    FlipType flipType) {
        super(context);
        mFrameSize = frameSize;
        mAngle = angle;
        mDisf = disf;
        // A null flip becomes none; setFlipType does not do this conversion.
        mFlipType = flipType == null ? FlipType.FLIP_TYPE_NONE : flipType;
        if (center != null) {
            mCenter.set(center);
        }
        mButtonRadius = 12 * getResources().getDisplayMetrics().density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mButtonPaint.setColor(Color.WHITE);
        mIconPaint.setColor(Color.BLACK);
        mIconPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mIconPaint.setStyle(Paint.Style.STROKE);
        // The constructor loads with keepSize false, so a given scale of 0 or less becomes 1.
        setImageStyle(path, false);
    }

    /**
     * Loads the image at path; with keepSize false the scale goes back to 1 when none was given.
     */
    public void setImageStyle(String path, boolean keepSize) {
        Bitmap old = mBitmap;
        mBitmap = path == null ? null : decode(path);
        // The old bitmap is recycled once the new one is decoded, unless both are the same object,
        // so it cannot be drawn again.
        if (old != null && old != mBitmap && !old.isRecycled()) {
            old.recycle();
        }
        // With keepSize true, even a scale of 0 or less is kept, which gives an empty or inverted
        // box.
        if (!keepSize && mDisf <= 0) {
            mDisf = 1f;
        }
        invalidate();
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles until both sides, divided by it, are at most 1024. For 3000×2000: 1
        // gives 3000, 2 gives 1500, and 4 gives 750 and 500, so the sample is 4.
        while (options.outWidth / sample > 1024 || options.outHeight / sample > 1024) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // decodeFile returns null when the file cannot be decoded; onDraw then draws only the
        // controls.
        return BitmapFactory.decodeFile(path, options);
    }

    public void setControl(boolean control) {
        mControl = control;
        invalidate();
    }

    public void setSize(float disf) {
        mDisf = disf;
        invalidate();
    }

    public float getDisf() {
        return mDisf;
    }

    public void setAngle(int angle) {
        mAngle = angle;
        invalidate();
    }

    public int getRotateAngle() {
        return mAngle;
    }

    /**
     * Moves the centre to pf (fractions of the frame).
     */
    public void setCenter(PointF pf) {
        mCenter.set(pf);
        invalidate();
    }

    public void setFlipType(FlipType flipType) {
        mFlipType = flipType;
        invalidate();
    }

    public FlipType getFlipType() {
        return mFlipType;
    }

    public void setDelListener(OnDelListener listener) {
        mDelListener = listener;
    }

    public void setMirrorListener(OnMirrorListener listener) {
        mMirrorListener = listener;
    }

    public void setTouchListener(TouchListener listener) {
        mTouchListener = listener;
    }

    private float frameWidth() {
        // The frame size wins when it is set; otherwise the view's current width is used, which is
        // 0 before layout.
        return mFrameSize != null && mFrameSize[0] > 0 ? mFrameSize[0] : getWidth();
    }

    private float frameHeight() {
        return mFrameSize != null && mFrameSize[1] > 0 ? mFrameSize[1] : getHeight();
    }

    /**
     * The unturned image box in px.
     */
    private RectF boxPx() {
        // With a 1080 px frame and disf 1.5, the width is 1080 × 0.25 × 1.5 = 405. A 200×100
        // bitmap then gives a height of 202.5, and with no bitmap the box is square.
        float w = frameWidth() * BASE_WIDTH * mDisf;
        float h = mBitmap == null || mBitmap.getWidth() == 0 ? w
                : w * mBitmap.getHeight() / mBitmap.getWidth();
        // The centre's fractions become px using the frame size, not the view size.
        float cx = mCenter.x * frameWidth();
        float cy = mCenter.y * frameHeight();
        return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    private RectF toFraction(RectF px) {
        float fw = frameWidth();
        float fh = frameHeight();
        // With no usable frame size, the result is an empty rect rather than a division by zero.
        if (fw <= 0 || fh <= 0) {
            return new RectF();
        }
        return new RectF(px.left / fw, px.top / fh, px.right / fw, px.bottom / fh);
    }

    /**
     * The image box before turning, as fractions of the frame.
     */
    public RectF getSrcRectF() {
        return toFraction(boxPx());
    }

    /**
     * The box the turned image covers, as fractions of the frame.
     */
    public RectF getShowRectF() {
        RectF box = boxPx();
        Matrix matrix = new Matrix();
        // mapRect returns the upright bounds of the turned box, e.g. a 100×50 box at 90° gives
        // 50×100 around the same centre.
        matrix.setRotate(mAngle, box.centerX(), box.centerY());
        matrix.mapRect(box);
        return toFraction(box);
    }

    public void recycle() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF box = boxPx();
        canvas.save();
        // The whole box and its buttons are drawn turned about the box centre, while boxPx itself
        // stays unturned.
        canvas.rotate(mAngle, box.centerX(), box.centerY());
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // A sign of -1 mirrors that axis; both signs are -1 for a flip in both directions.
            float sx = mFlipType == FlipType.FLIP_TYPE_HORIZONTAL
                    || mFlipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL ? -1 : 1;
            float sy = mFlipType == FlipType.FLIP_TYPE_VERTICAL
                    || mFlipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL ? -1 : 1;
            mMatrix.reset();
            // The bitmap is scaled to fill the box exactly, with negative factors mirroring it
            // about its origin.
            mMatrix.setScale(box.width() / mBitmap.getWidth() * sx, box.height() / mBitmap.getHeight() * sy,
                    0, 0);
            // After a mirror, the bitmap's origin has to land on the opposite edge. With sx = -1,
            // bitmap x = 0 maps to box.right and the full bitmap width maps to box.left.
            mMatrix.postTranslate(sx < 0 ? box.right : box.left, sy < 0 ? box.bottom : box.top);
            canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
        }
        if (mControl) {
            canvas.drawRect(box, mBorderPaint);
            float r = mButtonRadius;
            // Delete: a cross.
            canvas.drawCircle(box.left, box.top, r, mButtonPaint);
            canvas.drawLine(box.left - r / 2, box.top - r / 2, box.left + r / 2, box.top + r / 2, mIconPaint);
            canvas.drawLine(box.left - r / 2, box.top + r / 2, box.left + r / 2, box.top - r / 2, mIconPaint);
            // Mirror: a vertical bar.
            canvas.drawCircle(box.right, box.top, r, mButtonPaint);
            canvas.drawLine(box.right, box.top - r / 2, box.right, box.top + r / 2, mIconPaint);
            // Turn and scale: a ring.
            canvas.drawCircle(box.right, box.bottom, r, mButtonPaint);
            canvas.drawCircle(box.right, box.bottom, r / 2, mIconPaint);
        }
        canvas.restore();
    }

    /**
     * Maps a touch into the unturned box's frame.
     */
    private float[] unrotate(float x, float y, RectF box) {
        Matrix matrix = new Matrix();
        // Rotating by -angle about the same centre undoes onDraw's turn, so touches can be
        // compared with the unturned corners.
        matrix.setRotate(-mAngle, box.centerX(), box.centerY());
        float[] pts = {x, y};
        matrix.mapPoints(pts);
        return pts;
    }

    private boolean near(float[] p, float x, float y) {
        float r = mButtonRadius * 1.5f;
        // The hit area is a square reaching 1.5 radii on each axis, not a circle.
        return Math.abs(p[0] - x) <= r && Math.abs(p[1] - y) <= r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF box = boxPx();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] p = unrotate(x, y, box);
                mTouchMode = 0;
                // The buttons are tested first (delete, mirror, handle) and the box last, so the
                // delete corner wins where hit areas overlap.
                if (mControl && near(p, box.left, box.top)) {
                    if (mDelListener != null) {
                        mDelListener.onDelete(this);
                    }
                    // The touch mode stays 0, so the rest of this gesture changes nothing and the
                    // lift calls no listener.
                    return true;
                } else if (mControl && near(p, box.right, box.top)) {
                    // This toggles only the horizontal flip and keeps the vertical one: none ↔
                    // horizontal, vertical ↔ both. Any other value, including null, becomes
                    // horizontal.
                    mFlipType = mFlipType == FlipType.FLIP_TYPE_HORIZONTAL ? FlipType.FLIP_TYPE_NONE
                            : mFlipType == FlipType.FLIP_TYPE_VERTICAL ? FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL
                            : mFlipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL ? FlipType.FLIP_TYPE_VERTICAL
                            : FlipType.FLIP_TYPE_HORIZONTAL;
                    invalidate();
                    if (mMirrorListener != null) {
                        mMirrorListener.onMirror(this, mFlipType);
                    }
                    return true;
                } else if (mControl && near(p, box.right, box.bottom)) {
                    mTouchMode = 2;
                    // The distance and angle use the raw screen touch around the box centre, not
                    // the unturned point, so they follow the finger as seen.
                    mStartDistance = (float) Math.hypot(x - box.centerX(), y - box.centerY());
                    mStartDisf = mDisf;
                    mStartAngle = mAngle;
                    mStartTouchAngle = (float) Math.toDegrees(Math.atan2(y - box.centerY(), x - box.centerX()));
                } else if (box.contains(p[0], p[1])) {
                    mTouchMode = 1;
                } else {
                    // Returning false outside the box leaves the touch to views below, and this
                    // view gets no more events from the gesture.
                    return false;
                }
                mLastX = x;
                mLastY = y;
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == 1 && frameWidth() > 0 && frameHeight() > 0) {
                    // The step becomes a fraction of the frame, e.g. 50 px across a 1000 px frame
                    // moves the centre by 0.05.
                    mCenter.offset((x - mLastX) / frameWidth(), (y - mLastY) / frameHeight());
                } else if (mTouchMode == 2 && mStartDistance > 0) {
                    float distance = (float) Math.hypot(x - box.centerX(), y - box.centerY());
                    // The scale is absolute from the start of the drag, e.g. start 1, start
                    // distance 100 and now 150 give 1.5. It is held between 0.2 and 3.
                    mDisf = Math.max(MIN_DISF, Math.min(MAX_DISF, mStartDisf * distance / mStartDistance));
                    float touchAngle = (float) Math.toDegrees(Math.atan2(y - box.centerY(), x - box.centerX()));
                    // The cast truncates toward zero, e.g. 37.8 becomes 37.
                    mAngle = (int) (mStartAngle + touchAngle - mStartTouchAngle);
                } else {
                    // When nothing was applied, no redraw happens and the listener is not called.
                    return true;
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                if (mTouchListener != null) {
                    mTouchListener.onChanged(this);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onTouchUp fires only after a move or handle drag started, whether the touch ends
                // by a lift or a cancel.
                if (mTouchMode != 0 && mTouchListener != null) {
                    mTouchListener.onTouchUp(this);
                }
                mTouchMode = 0;
                return true;
            default:
                return true;
        }
    }

    public interface OnDelListener {
        void onDelete(DragView dragView);
    }

    public interface OnMirrorListener {
        void onMirror(DragView dragView, FlipType flipType);
    }

    public interface TouchListener {
        void onTouchUp(DragView dragView);

        void onChanged(DragView dragView);
    }
}
