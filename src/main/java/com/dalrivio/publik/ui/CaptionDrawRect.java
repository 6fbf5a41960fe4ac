/*
 * Draws the caption outline as a closed path through four points. With controls on, it draws round
 * buttons on the corners. On a down event, onTouchEvent tests the buttons in a fixed order
 * (delete, edit, alignment, handle, then inside the outline) and picks a touch mode. On later
 * moves it sends the rect listener a box built from the centre of the current points and the
 * outline's side lengths. The view never moves its own points during a drag; the outline is
 * redrawn elsewhere only when new points come in through setListPoint or setDrawRect.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer over the player that outlines the selected caption: four corner points in px (0 top left,
 * 1 top right, 2 bottom right, 3 bottom left) turned by the caption's angle. With the controls shown
 * it has a delete button (corner 0), an edit button (corner 1, when setIsCanvasEditBtn(true); it
 * also turns editMode on), an alignment button (corner 3) and a turn-and-scale handle (corner 2).
 * Dragging inside the outline moves it. Changes go to OnRectChangeListener as the new box (px,
 * unturned), the angle and the scale change of this move (0 when not scaled); a tap that is no
 * drag goes to OnCanvasClickListener.
 */
public class CaptionDrawRect extends View {
    /**
     * These bounds apply to the product of the listener's current scale and the factor of one
     * move, not to the factor alone.
     */
    private static final float MIN_SCALE = 0.2f;
    private static final float MAX_SCALE = 5f;

    /**
     * True while the caption is edited on the canvas (after the edit button); the subtitle panel
     * clears it.
     */
    public boolean editMode = false;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * Private copy of the points. When it is null or has fewer than four points, nothing is drawn
     * and no touch starts a move or a handle drag.
     */
    private ArrayList<PointF> mList;
    private float mAngle;
    private boolean mVisibleUI;
    private boolean mShowControl;
    private boolean mCanvasEditBtn;
    /**
     * Cycles 0, 1, 2 (left, centre, right) on each tap of corner 3; it starts at 0 and nothing
     * outside the class sets it.
     */
    private int mAlign;
    private float mButtonRadius;
    private int mTouchSlop;
    private OnCanvasClickListener mClickListener;
    private OnControlClickListener mControlListener;
    private OnRectChangeListener mRectListener;

    /** What the current touch does: 0 tap, 1 move, 2 turn and scale. */
    private int mTouchMode;
    /**
     * Set once a touch passes the slop or hits a button; it keeps the lift from also counting as a
     * canvas tap.
     */
    private boolean mMoved;
    private float mDownX, mDownY, mLastX, mLastY;
    /**
     * mLastDistance is the finger's distance from the centre at the last accepted scale step. Each
     * move's factor is taken against it, so the factors of a drag chain together.
     */
    private float mLastDistance, mStartAngle, mStartTouchAngle;

    public CaptionDrawRect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets up the paints; called once after construction.
     */
    public void init() {
        float density = getResources().getDisplayMetrics().density;
        // The buttons are 10 dp in radius; near tests a square 1.5 times that on each side of the
        // corner.
        mButtonRadius = 10 * density;
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(density);
        mButtonPaint.setColor(Color.WHITE);
        mIconPaint.setColor(Color.BLACK);
        mIconPaint.setStyle(Paint.Style.STROKE);
        mIconPaint.setStrokeWidth(1.5f * density);
    }

    public void setClickListener(OnCanvasClickListener listener) {
        mClickListener = listener;
    }

    public void setOnControlClickListener(OnControlClickListener listener) {
        mControlListener = listener;
    }

    public void setOnRectChangeListener(OnRectChangeListener listener) {
        mRectListener = listener;
    }

    public void setDrawRect(List<PointF> list) {
        setListPoint(list);
    }

    public void setListPoint(List<PointF> list) {
        if (list == null) {
            mList = null;
        } else {
            // Every point is copied, so later changes to the caller's list or PointF objects do
            // not move the outline.
            mList = new ArrayList<>();
            for (PointF p : list) {
                mList.add(new PointF(p.x, p.y));
            }
        }
        invalidate();
    }

    public ArrayList<PointF> getList() {
        // This returns the internal list, not a copy, so a caller's edits show at the next redraw.
        return mList;
    }

    public void setAngle(float angle) {
        mAngle = angle;
        invalidate();
    }

    public void setVisibleUI(boolean visible) {
        mVisibleUI = visible;
        invalidate();
    }

    public boolean isVisibleUI() {
        return mVisibleUI;
    }

    public void setShowControl(boolean showControl) {
        mShowControl = showControl;
        invalidate();
    }

    public boolean isShowControl() {
        return mShowControl;
    }

    public void setIsCanvasEditBtn(boolean canvasEditBtn) {
        mCanvasEditBtn = canvasEditBtn;
        invalidate();
    }

    public void recycle() {
        // After this, touches still update the view's own state but reach no listener, and nothing
        // is drawn until new points are set.
        mList = null;
        mClickListener = null;
        mControlListener = null;
        mRectListener = null;
    }

    private boolean hasRect() {
        // Points past the fourth are ignored by drawing and by hit tests.
        return mList != null && mList.size() >= 4;
    }

    private PointF center() {
        PointF p0 = mList.get(0);
        PointF p2 = mList.get(2);
        // The centre is the midpoint of diagonal corners 0 and 2, which is right for any turned
        // rectangle, e.g. (0,0) and (100,40) give (50,20).
        return new PointF((p0.x + p2.x) / 2, (p0.y + p2.y) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The outline is hidden when the UI is off or there are too few points, and the buttons
        // are hidden too.
        if (!mVisibleUI || !hasRect()) {
            return;
        }
        mPath.reset();
        mPath.moveTo(mList.get(0).x, mList.get(0).y);
        for (int i = 1; i < 4; i++) {
            mPath.lineTo(mList.get(i).x, mList.get(i).y);
        }
        mPath.close();
        canvas.drawPath(mPath, mLinePaint);
        if (!mShowControl) {
            return;
        }
        float r = mButtonRadius;
        PointF p = mList.get(0);
        // Delete button at corner 0: a circle with a cross.
        canvas.drawCircle(p.x, p.y, r, mButtonPaint);
        canvas.drawLine(p.x - r / 2, p.y - r / 2, p.x + r / 2, p.y + r / 2, mIconPaint);
        canvas.drawLine(p.x - r / 2, p.y + r / 2, p.x + r / 2, p.y - r / 2, mIconPaint);
        // The edit button, a single diagonal stroke, appears only after setIsCanvasEditBtn(true).
        if (mCanvasEditBtn) {
            p = mList.get(1);
            canvas.drawCircle(p.x, p.y, r, mButtonPaint);
            canvas.drawLine(p.x - r / 2, p.y + r / 2, p.x + r / 2, p.y - r / 2, mIconPaint);
        }
        p = mList.get(2);
        canvas.drawCircle(p.x, p.y, r, mButtonPaint);
        // Turn-and-scale handle at corner 2: a circle with a smaller ring.
        canvas.drawCircle(p.x, p.y, r / 2, mIconPaint);
        p = mList.get(3);
        canvas.drawCircle(p.x, p.y, r, mButtonPaint);
        for (int i = 0; i < 3; i++) {
            // The three lines sit at p.y - r/2, p.y and p.y + r/2.
            float y = p.y - r / 2 + i * r / 2;
            // The lines show the alignment: left, centre or right.
            float w = i == 1 ? r / 2 : r;
            // With r = 30, alignment 0 starts every line at p.x - 15 (lengths 30, 15, 30), so
            // their left ends line up. Alignment 1 centres each line on p.x, and alignment 2 ends
            // every line at p.x + 15.
            float left = mAlign == 0 ? p.x - r / 2 : mAlign == 1 ? p.x - w / 2 : p.x + r / 2 - w;
            canvas.drawLine(left, y, left + w, y, mIconPaint);
        }
    }

    private boolean near(PointF p, float x, float y) {
        // The hit area is a square, not a circle; with r = 10 dp, a touch up to 15 dp away on each
        // axis counts.
        float r = mButtonRadius * 1.5f;
        return Math.abs(p.x - x) <= r && Math.abs(p.y - y) <= r;
    }

    private boolean inside(float x, float y) {
        // This reuses the path field that onDraw also resets and rebuilds, so neither one depends
        // on what the other left in it.
        mPath.reset();
        mPath.moveTo(mList.get(0).x, mList.get(0).y);
        for (int i = 1; i < 4; i++) {
            mPath.lineTo(mList.get(i).x, mList.get(i).y);
        }
        mPath.close();
        RectF bounds = new RectF();
        mPath.computeBounds(bounds, true);
        Region region = new Region();
        // The clip region is the path's bounds truncated to ints, so contains tests the pixels of
        // the filled outline.
        region.setPath(mPath, new Region((int) bounds.left, (int) bounds.top,
                (int) bounds.right, (int) bounds.bottom));
        // Touch coordinates are truncated to whole pixels before the test.
        return region.contains((int) x, (int) y);
    }

    /**
     * The unturned box around the centre, from the side lengths of the outline.
     */
    private RectF box(PointF c, float scale) {
        PointF p0 = mList.get(0);
        PointF p1 = mList.get(1);
        PointF p3 = mList.get(3);
        // The width is the length of side 0→1 and the height the length of side 0→3, so turning
        // does not change them. For example, p0 (0,0) and p1 (30,40) give a width of 50 at scale
        // 1.
        float w = (float) Math.hypot(p1.x - p0.x, p1.y - p0.y) * scale;
        float h = (float) Math.hypot(p3.x - p0.x, p3.y - p0.y) * scale;
        return new RectF(c.x - w / 2, c.y - h / 2, c.x + w / 2, c.y + h / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mMoved = false;
                mTouchMode = 0;
                if (mVisibleUI && hasRect()) {
                    // Buttons are tested before the inside of the outline, and the delete corner
                    // wins where hit areas overlap.
                    if (mShowControl && near(mList.get(0), x, y)) {
                        if (mControlListener != null) {
                            mControlListener.onDeleteClick();
                        }
                        // Marking the touch as moved keeps the lift from also sending a canvas
                        // tap.
                        mMoved = true;
                        return true;
                    } else if (mShowControl && mCanvasEditBtn && near(mList.get(1), x, y)) {
                        // editMode turns on even when no control listener is set.
                        editMode = true;
                        if (mControlListener != null) {
                            mControlListener.onEditClick();
                        }
                        mMoved = true;
                        return true;
                    } else if (mShowControl && near(mList.get(3), x, y)) {
                        // The alignment goes 0 → 1 → 2 → 0.
                        mAlign = (mAlign + 1) % 3;
                        invalidate();
                        if (mControlListener != null) {
                            mControlListener.onAlignClick(mAlign);
                        }
                        mMoved = true;
                        return true;
                    } else if (mShowControl && near(mList.get(2), x, y)) {
                        mTouchMode = 2;
                        PointF c = center();
                        // The handle drag records its starting distance, the caption angle and the
                        // finger's screen angle around the centre, so later moves can work
                        // relative to them.
                        mLastDistance = (float) Math.hypot(x - c.x, y - c.y);
                        mStartAngle = mAngle;
                        mStartTouchAngle = (float) Math.toDegrees(Math.atan2(y - c.y, x - c.x));
                    } else if (inside(x, y)) {
                        mTouchMode = 1;
                    }
                }
                // onTouchDown fires only when a move or handle drag starts, which pairs it with
                // onTouchUp below.
                if (mRectListener != null && mTouchMode != 0) {
                    mRectListener.onTouchDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the slop is passed, mMoved stays true for the rest of the touch.
                if (!mMoved && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                // Nothing goes to the listener until the finger passes the slop.
                if (mMoved && mTouchMode != 0 && hasRect() && mRectListener != null) {
                    PointF c = center();
                    if (mTouchMode == 1) {
                        // c is the centre of the points as they are now, shifted by the step since
                        // the previous event only.
                        c.offset(x - mLastX, y - mLastY);
                        mRectListener.onRectChanged(box(c, 1), mAngle, 0);
                    } else {
                        float distance = (float) Math.hypot(x - c.x, y - c.y);
                        // The factor is taken against the last accepted distance, e.g. 100 then
                        // 120 gives 1.2; it is 0 when that distance is 0.
                        float disf = mLastDistance > 0 ? distance / mLastDistance : 0;
                        float scale = mRectListener.getScale();
                        // The caption scale stays between MIN_SCALE and MAX_SCALE.
                        if (disf != 0 && (scale * disf < MIN_SCALE || scale * disf > MAX_SCALE)) {
                            // With a scale of 4.5 and a factor of 1.2, the product 5.4 is over 5,
                            // so the factor becomes 0 and the box goes out at its current size.
                            disf = 0;
                        }
                        if (disf != 0) {
                            // Only accepted steps move the reference distance, so the next move is
                            // measured from the last size that was allowed.
                            mLastDistance = distance;
                        }
                        float touchAngle = (float) Math.toDegrees(Math.atan2(y - c.y, x - c.x));
                        // The angle is absolute from the start of the drag. With a start angle of
                        // 10 and the finger moving from 45° to 90° around the centre, it becomes
                        // 55. Screen y points down, so a clockwise drag raises the angle.
                        mAngle = mStartAngle + touchAngle - mStartTouchAngle;
                        // When the factor is 0, the box is sent at scale 1 and disf 0 tells the
                        // listener there was no scale change.
                        mRectListener.onRectChanged(box(c, disf == 0 ? 1 : disf), mAngle, disf);
                    }
                    mRectListener.onTouchMove();
                    invalidate();
                }
                mLastX = x;
                mLastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // This ends a touch that onTouchDown started, including a cancelled one.
                if (mTouchMode != 0 && mRectListener != null) {
                    mRectListener.onTouchUp();
                }
                // A tap is reported only on a real lift, never on cancel, and with the lift
                // position.
                if (!mMoved && event.getActionMasked() == MotionEvent.ACTION_UP && mClickListener != null) {
                    mClickListener.onCanvasClick(x, y);
                }
                mTouchMode = 0;
                return true;
            default:
                // Every event is claimed so the view keeps receiving the whole gesture.
                return true;
        }
    }

    public interface OnCanvasClickListener {
        void onCanvasClick(float x, float y);
    }

    public interface OnControlClickListener {
        void onDeleteClick();

        void onAlignClick(int align);

        void onEditClick();
    }

    public interface OnRectChangeListener {
        void onTouchDown();

        /**
         * rectF is the unturned box in px, angle the angle in degrees, disf the scale change of
         * this move (0: not scaled).
         */
        boolean onRectChanged(RectF rectF, float angle, float disf);

        void onTouchMove();

        void onTouchUp();

        /**
         * The caption's current scale, which the handle drag multiplies by its factor to test
         * against MIN_SCALE and MAX_SCALE.
         */
        float getScale();
    }
}
