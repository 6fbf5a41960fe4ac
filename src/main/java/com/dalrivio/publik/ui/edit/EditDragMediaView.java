/*
 * Shows an editable media region as a yellow outline rectangle, rotated about its own centre and
 * shifted by an outside offset. The user moves it with one finger, or scales and rotates it with
 * two. Every gesture works on showRect against a baseline copy in startRect, and each change is
 * reported through DragMediaListener, which also supplies the container size that limits scaling.
 * A two-finger rotation that comes within 5 degrees of a multiple of 90 snaps to it, vibrates and
 * holds for 500 ms through a Handler message. Without a listener, no touch input is handled.
 */
package com.dalrivio.publik.ui.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.dalrivio.publik.utils.TimeUtils;

public class EditDragMediaView extends View {
    /**
     * Unrotated, untranslated bounds in view coordinates; rotation and tranX/tranY are applied
     * only when drawing.
     */
    private RectF showRect;
    private Context context;
    private Matrix matrix;
    private DragMediaListener listener;
    private Paint paint;

    private float tranX = 0; //中心点x方向偏移量
    private float tranY = 0; //中心点y方向偏移量

    private float angle = 0;


    /**
     * Size limits as fractions of the listener's container width or height: at least 5%, at most
     * 300%.
     */
    private final float maxScale = 3;
    private final float minScale = 0.05f;
    /**
     * Finger-down point for one-finger drags; during two-finger gestures, (-1000, -1000) is a
     * marker set after a snap that makes the next move take a fresh baseline.
     */
    private PointF lastPoint = new PointF();
    /**
     * Every move is computed from this baseline rather than from the previous move's result.
     */
    private RectF startRect = new RectF();
    private float moveX;
    private float moveY;

    /**
     * True while a snapped angle is held; cleared by the delayed message, by a pinch beyond 30%,
     * or by a twist over 10 degrees.
     */
    private boolean rotating = false;
    private int startAngle = 0;
    /**
     * Set when a second finger goes down and cleared on the next first-finger down, so
     * single-finger moves left over from a pinch do not drag the rect.
     */
    private boolean multiTouch = false;

    public EditDragMediaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditDragMediaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        showRect = new RectF();
        matrix = new Matrix();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.YELLOW);
    }

    private double startDistance;
    /**
     * Rect angle at the baseline; the new angle is this plus the change in finger angle since
     * startAngle.
     */
    private float startAngleAtScale = 0;
    private float scale = 1f;
    /**
     * Message 22 is posted 500 ms after a snap and ends the hold; removeMessages(22) cancels it
     * when the hold breaks early or the gesture ends.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 22) {
                rotating = false;
            }
            return false;
        }
    });

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showRect.width() <= 0)
            return;

        //变换矩阵
        matrix.reset();
        // The rotation about the rect's centre comes before the translation, so the rect turns in
        // place and is then shifted.
        matrix.postRotate(angle, showRect.centerX(), showRect.centerY());//旋转
        matrix.postTranslate(tranX, tranY); //移动

        canvas.save();
        // setMatrix replaces the canvas transform outright; save/restore brings back the previous
        // one.
        canvas.setMatrix(matrix);
        canvas.drawRect(showRect, paint);
        canvas.restore();
    }

    /**
     * 获取两个触摸点的角度
     */
    private int getPointerAngle(MotionEvent event) {
        // The direction from pointer 0 to pointer 1 in whole degrees, from -180 to 180; pointer 1
        // straight below pointer 0 gives 90, since y grows downward.
        Point p0 = new Point((int) event.getX(0), (int) event.getY(0));
        Point p1 = new Point((int) event.getX(1), (int) event.getY(1));
        float deltaX = p1.x - p0.x;
        float deltaY = p1.y - p0.y;
        double angle = Math.atan2(deltaY, deltaX) * 180.0d / Math.PI;
        return ((int) angle);
    }

    private double getPointerDistance(MotionEvent event) {
        // Distance between the first two pointers using whole-pixel coordinates; (0,0) and (30,40)
        // give 50.
        int x = Math.abs((int) event.getX(0) - (int) event.getX(1));
        int y = Math.abs((int) event.getY(0) - (int) event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null)
            return false;
        int count = event.getPointerCount();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            listener.onTouchStart();
        }
        if (count == 2) {
            int ac = (action & MotionEvent.ACTION_MASK);
            switch (ac) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    rotating = false;
                    multiTouch = true;
                    startAngleAtScale = angle;
                    startRect.set(showRect);
                    startDistance = getPointerDistance(event);
                    startAngle = getPointerAngle(event);

                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting either finger ends the pinch; the remaining finger's moves are then
                    // ignored by the one-pointer branch because multiTouch is set.
                    rotating = false;
                    handler.removeMessages(22);
                    listener.onTouchEnd();
                    return false;

                case MotionEvent.ACTION_MOVE:
                    double distance = getPointerDistance(event);
                    // After a snap, the first move re-baselines so that scale and rotation
                    // continue from the snapped rect and angle; setting lastPoint to (0,0) clears
                    // the marker.
                    if (lastPoint.x == -1000 && lastPoint.y == -1000) {
                        startDistance = distance;
                        startAngle = getPointerAngle(event);
                        startAngleAtScale = angle;
                        startRect.set(showRect);
                        lastPoint.set(0, 0);
                    }

                    // Pinch factor against the baseline: fingers 300 px apart after starting 200
                    // px apart give 1.5.
                    float newScale = (float) (distance / startDistance);
                    if (rotating) {
                        if (newScale < 0.7 || newScale > 1.3) {
                            handler.removeMessages(22);
                            rotating = false;
                            scale = newScale;
                        }
                    } else
                        scale = newScale;

                    // For example, twisting the fingers from 10 to 40 degrees on a rect at 15
                    // degrees gives 45.
                    int newAngle = (int) (startAngleAtScale + (getPointerAngle(event) - startAngle));
                    if (rotating) {
                        if (Math.abs(getPointerAngle(event) - this.startAngle) > 10) {
                            handler.removeMessages(22);
                            rotating = false;
                        }
                    }
                    // 角度接近90度的整数倍时吸附
                    if (!rotating && Math.abs(angle % 90) >= 5 && Math.abs(angle % 90) <= 85) {
                        // Snapping only starts from an angle at least 5 degrees off a multiple of
                        // 90, so a snapped rect is not snapped again until it leaves that zone;
                        // cha keeps newAngle's sign.
                        int cha = newAngle % 90;
                        if (Math.abs(cha) < 5 || Math.abs(cha) > 85) {
                            // Rounds to the nearby multiple: 93 gives 90, 178 gives 180, -2 gives
                            // 0 and -87 gives -90, because integer division truncates toward zero.
                            if (newAngle > 0) {
                                if (cha < 5)
                                    newAngle = (newAngle / 90) * 90;
                                else if (cha > 85)
                                    newAngle = (newAngle / 90) * 90 + 90;
                            } else {
                                if (cha > -5)
                                    newAngle = (newAngle / 90) * 90;
                                else if (cha < -85)
                                    newAngle = (newAngle / 90) * 90 - 90;

                            }
                            // Because rotating is now true, the !rotating block below is skipped
                            // for this move.
                            TimeUtils.vibrate(context);
                            rotating = true;
                            handler.sendEmptyMessageDelayed(22, 500);
                            lastPoint.set(-1000, -1000);
                            angle = newAngle;
                            matrix.reset();
                            matrix.postScale(scale, scale, startRect.centerX(), startRect.centerY());
                            matrix.mapRect(showRect, startRect);
                            listener.onRectChanged(showRect, angle);
                        }
                    }


                    if (!rotating) {
                        angle = newAngle;
                        matrix.reset();
                        matrix.postScale(scale, scale, startRect.centerX(), startRect.centerY());
                        matrix.mapRect(showRect, startRect);
                        // Aspect ratio of the scaled rect, used to keep its proportions when a
                        // size limit is applied.
                        float roate = showRect.width() / showRect.height();
                        // Checked in order (minimum width, minimum height, maximum width, maximum
                        // height), and only the first failing limit is corrected, keeping centre
                        // and aspect; with a 1000 px container, a 40x20 rect becomes 50x25.
                        if (showRect.width() < listener.getContainerWidth() * minScale) {
                            float width = listener.getContainerWidth() * minScale;
                            showRect.set(showRect.centerX() - width / 2, showRect.centerY() - width / roate / 2, showRect.centerX() + width / 2, showRect.centerY() + width / roate / 2);
                        } else if (showRect.height() < listener.getContainerHeight() * minScale) {
                            float height = listener.getContainerHeight() * minScale;

                            showRect.set(showRect.centerX() - height * roate / 2, showRect.centerY() - height / 2, showRect.centerX() + height * roate / 2, showRect.centerY() + height / 2);
                        } else if (showRect.width() > listener.getContainerWidth() * maxScale) {
                            float width = listener.getContainerWidth() * maxScale;
                            showRect.set(showRect.centerX() - width / 2, showRect.centerY() - width / roate / 2, showRect.centerX() + width / 2, showRect.centerY() + width / roate / 2);
                        } else if (showRect.height() > listener.getContainerHeight() * maxScale) {
                            float height = listener.getContainerHeight() * maxScale;
                            showRect.set(showRect.centerX() - height * roate / 2, showRect.centerY() - height / 2, showRect.centerX() + height * roate / 2, showRect.centerY() + height / 2);
                        }
                        // The listener's return value is not used on this path.
                        listener.onRectChanged(showRect, angle);
                    }

                    break;
            }
            invalidate();
            return true;
        } else if (count == 1) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastPoint.set(event.getX(), event.getY());
                    moveX = moveY = 0;
                    startRect.set(showRect);
                    multiTouch = false;
                    invalidate();

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Ignores leftover single-finger moves from a gesture that used two fingers.
                    if (multiTouch) return false;
                    moveX = event.getX() - lastPoint.x;
                    moveY = event.getY() - lastPoint.y;

                    // Moves by the total offset from the finger-down point; down at (100,100) and
                    // now at (130,90) shifts startRect 30 right and 10 up.
                    showRect.set(startRect.left + moveX, startRect.top + moveY,
                            startRect.right + moveX, startRect.bottom + moveY);
                    // The rect has already changed; only the redraw depends on the listener
                    // accepting it.
                    if (listener.onRectChanged(showRect, angle))
                        invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (multiTouch) return false;
                    moveX = moveY = 0;
                    listener.onTouchEnd();
                    invalidate();
                    break;
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the live rect, not a copy, so changes made by the caller alter what is drawn.
     */
    public RectF getShowRect() {
        return showRect;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

    public interface DragMediaListener {
        /**
         * 区域位置变化了
         */
        boolean onRectChanged(RectF data, float angle);

        void onTouchStart();

        void onTouchEnd();

        float getContainerWidth();

        float getContainerHeight();
    }

    public void setListener(DragMediaListener listener) {
        this.listener = listener;
    }

    /**
     * A null rect keeps the current one but still redraws.
     */
    public void setShowRect(RectF showRect) {
        if (showRect != null)
            this.showRect.set(showRect);
        invalidate();
    }

    public void setData(RectF showRect, float angle) {
        if (showRect != null)
            this.showRect.set(showRect);
        this.angle = angle;
        invalidate();
    }

    public void setMoveShowRect(float left, float top, float right, float bottom) {
        showRect.set(left, top, right, bottom);
        invalidate();
    }

    /**
     * Does not redraw; the new offset shows on the next draw.
     */
    public void setTranX(float x, float y) {
        tranX = x;
        tranY = y;
    }

    /**
     * The centre as drawn: rotation is about the rect's own centre, so only the translation moves
     * it.
     */
    public PointF getCenter() {
        return new PointF(showRect.centerX() + tranX, showRect.centerY() + tranY);
    }
}
