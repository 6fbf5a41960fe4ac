/*
 * Lets the user move, rotate and pinch-resize an image view by touch, through its own touch
 * listener. onTouch records the view's frame, the last raw touch point and a drag mode on each
 * first or second finger-down. handleTouchAction then applies each move: a drag in the body shifts
 * the view, a drag near a corner turns it by the angle the finger sweeps around the frame's
 * centre, and a two-finger gesture grows or shrinks the frame. Frames may hang up to overflow
 * pixels beyond the screen size taken from display metrics, and resized frames keep a minimum
 * size. The last raw position is updated after every move, so each step uses the change since the
 * previous event.
 */
package com.dalrivio.publik.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import androidx.appcompat.widget.AppCompatImageView;

public class DragScaleView extends AppCompatImageView implements OnTouchListener {


    public DragScaleView(Context context) {
        super(context);
        setOnTouchListener(this);
        initScreenSize();
    }
    public DragScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        initScreenSize();
    }
    public DragScaleView(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        setOnTouchListener(this);
        initScreenSize();
    }
    private int frameLeft;
    private int frameRight;
    private int frameTop;
    private int frameBottom;

    /**
     * Raw screen position of the previous event; moves and rotations are measured from it.
     */
    protected int lastRawX;
    protected int lastRawY;

    /**
     * Gesture code: one from getDragRegion, 33 for a two-finger pinch, or 0 after a finger lifts.
     */
    private int dragMode;
    /**
     * Rotation in degrees, seeded from the view at ACTION_DOWN and summed over every rotating
     * move.
     */
    private float rotationAngle;
    protected int screenWidth;
    protected int screenHeight;

    // corners (17-20) rotate the view, anywhere else (25) moves it
    protected int getDragRegion(View view,int x, int y) {
        int left = view.getLeft();
        int right = view.getRight();
        int bottom = view.getBottom();
        int top = view.getTop();
        // x and y are local to the view, so right - left - x is the distance from the right edge;
        // being within 80 pixels of two edges counts as a corner.
        if(x <80 && y < 80) {
            return 17;
        } else if(y < 80 && right -left - x <80) {
            return 18;
        } else if(x <80 && bottom -top - y < 80) {
            return 19;
        } else if(right -left - x <80 && bottom -top - y < 80) {
            return 20;
        } else {
            return 25;
        }
    }

    protected void initScreenSize() {
        // 40 pixels are taken off the display height, which lowers the bottom clamp used by
        // moveView and adjustBottom.
        this.screenHeight = this.getResources().getDisplayMetrics().heightPixels -40;
        this.screenWidth = this.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Moves only the frame's left edge by ratioX, no further than overflow left of zero, keeping
     * frameRight - frameLeft at least 200 + 2 * overflow (600 with overflow 200). For example,
     * right 700 with left pushed to 550 resets left to 100. The view argument is not read; callers
     * apply the frame with layout.
     */
    private void adjustLeft(View view,int ratioX) {
        this.frameLeft += ratioX;
        if(this.frameLeft < -this.overflow) {
            this.frameLeft = -this.overflow;
        }
        if(this.frameRight -this.frameLeft -this.overflow * 2 < 200) {
            this.frameLeft = this.frameRight -this.overflow * 2 -200;
        }
    }

    /**
     * Same rule as adjustLeft, applied to the top edge against frameBottom.
     */
    private void adjustTop(View view,int ratioY) {
        this.frameTop += ratioY;
        if(this.frameTop < -this.overflow) {
            this.frameTop = -this.overflow;
        }
        if(this.frameBottom -this.frameTop -this.overflow * 2 < 200) {
            this.frameTop = this.frameBottom -this.overflow * 2 -200;
        }
    }

    /**
     * Same rule as adjustLeft for the right edge, capped at overflow beyond screenWidth; a frame
     * that is too narrow pushes the right edge out.
     */
    private void adjustRight(View view,int ratioX) {
        this.frameRight += ratioX;
        if(this.frameRight > this.screenWidth +this.overflow) {
            this.frameRight = this.screenWidth +this.overflow;
        }
        if(this.frameRight -this.frameLeft -this.overflow * 2 < 200) {
            this.frameRight = this.frameLeft +this.overflow * 2 +200;
        }
    }

    /**
     * Same rule for the bottom edge, capped at overflow beyond screenHeight.
     */
    private void adjustBottom(View view,int ratioY) {
        this.frameBottom += ratioY;
        if(this.frameBottom > this.screenHeight +this.overflow) {
            this.frameBottom = this.screenHeight +this.overflow;
        }

        if(this.frameBottom -this.frameTop -this.overflow * 2 < 200) {
            this.frameBottom = this.frameTop +200 +this.overflow * 2;
        }
    }

    /**
     * Distance between the first two pointers; the event must carry at least two.
     */
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt((double)(x * x + y * y));
    }

    /**
     * Shifts the whole view by the deltas and keeps its size: an edge that would pass overflow
     * beyond zero or beyond the screen size is pinned, and the opposite edge is set from the
     * view's width or height. Unlike the resize cases, it starts from the view's current bounds,
     * not the frame fields.
     */
    private void moveView(View view, int ratioX, int ratioY) {
        int left = view.getLeft() + ratioX;
        int top = view.getTop() + ratioY;
        int right = view.getRight() + ratioX;
        int bottom = view.getBottom() + ratioY;
        if(left < -this.overflow) {
            left = -this.overflow;
            right = left + view.getWidth();
        }

        if(right > this.screenWidth +this.overflow) {
            right = this.screenWidth +this.overflow;
            left = right - view.getWidth();
        }

        if(top < -this.overflow) {
            top = -this.overflow;
            bottom = top + view.getHeight();
        }

        if(bottom > this.screenHeight +this.overflow) {
            bottom = this.screenHeight +this.overflow;
            top = bottom - view.getHeight();
        }

        view.layout(left, top, right, bottom);
    }

    /**
     * Angle swept by the finger around the frame centre between the previous and current raw
     * points; the centre adds the parent's on-screen position to the frame's middle, putting it in
     * the same screen coordinates as raw touches.
     */
    private float calcRotation(MotionEvent event) {
        float x = event.getRawX();
        float centerX = (float)this.lastRawX;
        float y = event.getRawY();
        float centerY = (float)this.lastRawY;
        int[] parentLocation = new int[2];
        ((View)this.getParent()).getLocationOnScreen(parentLocation);
        Point point1 = new Point(parentLocation[0] + this.frameLeft + (this.frameRight -this.frameLeft) / 2, parentLocation[1] + this.frameTop + (this.frameBottom -this.frameTop) / 2);
        Point point2 = new Point(this.lastRawX, this.lastRawY);
        Point point3 = new Point((int)event.getRawX(), (int)event.getRawY());
        // Two equal points would make a side zero and the cosine formula divide by zero, so no
        // rotation is reported.
        if(point2.equals(point1) || point3.equals(point1) || point2.equals(point3)) {
            return 0.0F;
        }
        return this.calcAngle(point1, point2, point3);
    }

    /**
     * Signed angle in degrees from from to to around center, by the law of cosines on squared side
     * lengths. Center (0,0), from (100,0) and to (0,100) give 10000, 10000 and 20000, cosine 0 and
     * 90 degrees. The cross product 100 * 100 - 0 * 0 is positive, so the result is +90, which
     * with y pointing down is the clockwise direction of View.setRotation.
     */
    public float calcAngle(Point center, Point from, Point to) {
        float cx = (float)center.x;
        float cy = (float)center.y;
        float fx = (float)from.x;
        float fy = (float)from.y;
        float tx = (float)to.x;
        float ty = (float)to.y;
        float dist_from_to = (to.x - from.x) * (to.x - from.x) + (to.y - from.y) * (to.y - from.y);
        float dist_from_center = (fx - cx) * (fx - cx) + (fy - cy) * (fy - cy);
        float dist_to_center = (tx - cx) * (tx - cx) + (ty - cy) * (ty - cy);
        boolean flag = (from.x - center.x) * (to.y - center.y) - (from.y - center.y) * (to.x - center.x) > 0;
        double cos_v = (dist_from_center + dist_to_center - dist_from_to) / (2.0D * Math.sqrt((double)dist_from_center) * Math.sqrt((double)dist_to_center));
        // Rounding can push the cosine just past ±1, where acos would return NaN.
        if(cos_v > 1.0D) {
            cos_v = 1.0D;
        } else if(cos_v < -1.0D) {
            cos_v = -1.0D;
        }
        double angle = Math.acos(cos_v);
        return flag? (float)Math.toDegrees(angle): (float)Math.toDegrees(angle) *-1.0F;
    }

    /**
     * Pixels a frame may extend past each screen edge; it also widens the minimum frame size in
     * the adjust methods.
     */
    private int overflow = 200;
    /**
     * Finger spacing at the second finger-down; pinch scale is measured against it.
     */
    private float startDistance = 1.0F;

    protected void handleTouchAction(View view, MotionEvent event, int actionMasked) {
        switch(actionMasked) {
            // Lifting a finger sets mode 0 and falls through to break, so later moves do nothing
            // until a new finger-down.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                this.dragMode = 0;
            case MotionEvent.ACTION_DOWN:
            default:
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas since the previous event, in raw screen pixels.
                int deltaX = (int)event.getRawX() - this.lastRawX;
                int deltaY = (int)event.getRawY() - this.lastRawY;
                switch(this.dragMode) {
                    // All four corner codes rotate the same way; the corner only decides that a
                    // rotation starts.
                    case 17:
                        this.rotationAngle += this.calcRotation(event);
                        view.setRotation(this.rotationAngle);
                        break;
                    case 18:
                        this.rotationAngle += this.calcRotation(event);
                        view.setRotation(this.rotationAngle);
                        break;
                    case 19:
                        this.rotationAngle += this.calcRotation(event);
                        view.setRotation(this.rotationAngle);
                        break;
                    case 20:
                        this.rotationAngle += this.calcRotation(event);
                        view.setRotation(this.rotationAngle);
                        break;
                    case 21:
                        this.adjustTop(view, deltaY);
                        view.layout(this.frameLeft, this.frameTop, this.frameRight, this.frameBottom);
                        break;
                    case 22:
                        this.adjustLeft(view, deltaX);
                        view.layout(this.frameLeft, this.frameTop, this.frameRight, this.frameBottom);
                        break;
                    case 23:
                        this.adjustBottom(view, deltaY);
                        view.layout(this.frameLeft, this.frameTop, this.frameRight, this.frameBottom);
                        break;
                    case 24:
                        this.adjustRight(view, deltaX);
                        view.layout(this.frameLeft, this.frameTop, this.frameRight, this.frameBottom);
                        break;
                    case 25:
                        this.moveView(view, deltaX, deltaY);
                        break;
                    default:
                        break;
                    case 33:
                        // Compares the current finger spacing with the start; each move shifts
                        // every edge by a fiftieth of the implied size change, so width 600 at
                        // scale 1.5 gives (900 - 600) / 50 = 6 pixels per edge. startDistance is
                        // not updated, so fingers held apart keep growing the frame on each move.
                        float distance = this.getDistance(event);
                        float scale = distance / this.startDistance;
                        int xOffset = (int)((float)(this.frameRight - this.frameLeft) * scale - (float)(this.frameRight - this.frameLeft)) / 50;
                        int yOffset = (int)((float)(this.frameBottom - this.frameTop) * scale - (float)(this.frameBottom - this.frameTop)) / 50;
                        // Spacings of 10 pixels or less leave the frame unchanged, though it is
                        // still laid out.
                        if(distance > 10.0F) {
                            this.adjustLeft(view, -xOffset);
                            this.adjustTop(view, -yOffset);
                            this.adjustRight(view, xOffset);
                            this.adjustBottom(view, yOffset);
                        }

                        view.layout(this.frameLeft, this.frameTop, this.frameRight, this.frameBottom);
                }

                // Stored after every move so the next delta and rotation are incremental; in a
                // pinch this is the first pointer's position.
                this.lastRawX = (int)event.getRawX();
                this.lastRawY = (int)event.getRawY();
        }
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always true, so the view consumes the whole gesture.
        boolean pointerCount = true;
        int action = event.getAction();
        // 255 is MotionEvent.ACTION_MASK, which strips the pointer index from multi-touch actions.
        int actionMasked = action & 255;
        switch(actionMasked) {
            case MotionEvent.ACTION_DOWN:
                // A first finger-down snapshots the frame and touch point and picks the mode from
                // where the touch falls inside the view.
                this.frameLeft = view.getLeft();
                this.frameRight = view.getRight();
                this.frameTop = view.getTop();
                this.frameBottom = view.getBottom();
                this.lastRawY = (int)event.getRawY();
                this.lastRawX = (int)event.getRawX();
                this.rotationAngle = view.getRotation();
                this.dragMode = this.getDragRegion(view,(int)event.getX(), (int)event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to pinch mode 33 from the current bounds and records
                // the starting spacing; rotationAngle keeps its value.
                this.frameLeft = view.getLeft();
                this.frameRight = view.getRight();
                this.frameTop = view.getTop();
                this.frameBottom = view.getBottom();
                this.lastRawY = (int)event.getRawY();
                this.lastRawX = (int)event.getRawX();
                this.dragMode = 33;
                this.startDistance = this.getDistance(event);
        }

        // Runs for every action, after the state above is set.
        this.handleTouchAction(view, event, actionMasked);
        this.invalidate();
        return pointerCount;
    }
}
