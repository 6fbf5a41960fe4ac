/*
 * Draws a five-point curve editor: a masked lower strip, a grid with a dashed diagonal guide, a
 * row of labels with a value readout for each point, and a smooth curve through points whose
 * heights the user drags. onDraw computes bottomY, seeds the points on first layout and then draws
 * the mask, grid, labels and curve, in that order. drawCurve asks buildControlPoints and
 * addControlPoints for cubic Bézier handles, so the curve passes through every point. onTouchEvent
 * reads the bottomY and textBaseline left by the last draw to pick a point to drag or a label to
 * tap, then redraws.
 */
package com.dalrivio.lite.demo.editpicture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.lite.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CurveView extends View {
    private Context context;
    private Paint curvePaint;
    private Paint textPaint;
    private Paint maskPaint;
    /**
     * Horizontal margin on both sides, replaced in init by 20dp; the grid columns, the point x
     * positions and the labels are all measured from it.
     */
    private float padding = 10;
    private int bottomOffset = 200;//去除底部空间
    /**
     * Top of the editing area (48dp in init); dragged y values are clamped between this and
     * bottomY.
     */
    private float topBound;
    /**
     * Recomputed on every onDraw as the view height minus bottomOffset, so the touch handler uses
     * the value from the most recent draw.
     */
    private float bottomY;
    private int type = 0; // 0 合成；1 红； 2 绿； 3 蓝
    /**
     * Five (x, y) pairs stored flat: indices 0/1 are the start, 2–7 the three middle points and
     * 8/9 the end. An empty list means the defaults are laid out again on the next draw.
     */
    private ArrayList<Float> points = new ArrayList<>();
    /**
     * Sixteen floats rebuilt before each curve draw, read in pairs as the two handles of each of
     * the four cubic segments.
     */
    private ArrayList<Float> controlPoints = new ArrayList<>();
    private Path gridPath;
    private Path curvePath;
    private Paint guidePaint;
    private Path guidePath;
    private Rect rect;

    private int[] colors;
    /**
     * Set while drawing the labels and read by onTouchEvent to decide whether a tap landed on the
     * label row.
     */
    private int textBaseline;
    private DecimalFormat decimalFormat;
    private float tension = 0.5f;//0-1。数值越大，曲线拉伸越大

    public CurveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CurveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * clearPoints leaves the list empty, so the default points are placed in onDraw once the width
     * and height are known.
     */
    private void init(Context context) {
        this.context = context;
        padding = CoreUtils.dip2px(this.context, 20);
        bottomOffset = CoreUtils.dip2px(this.context, 200);
        topBound = CoreUtils.dip2px(this.context, 48);
        rect = new Rect();
        curvePath = new Path();
        decimalFormat = new DecimalFormat("0.00");
        clearPoints();

        colors = new int[]{Color.WHITE, Color.RED, Color.GREEN, Color.BLUE};
        guidePaint = new Paint();
        guidePaint.setColor(Color.WHITE);
        guidePaint.setAntiAlias(true);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(3);
        // Dash pattern of 10 px drawn and 10 px skipped.
        guidePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        curvePaint = new Paint();
        curvePaint.setAntiAlias(true);
        curvePaint.setStyle(Paint.Style.STROKE);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(CoreUtils.dpToPixel(20));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(ContextCompat.getColor(this.context, R.color.veliteuisdk_transparent_white));

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(ContextCompat.getColor(this.context, R.color.veliteuisdk_transparent_black80));
        maskPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 绘制下半部遮罩
     */
    private void drawMask(Canvas canvas) {
        // Covers everything from bottomY to the bottom of the view, which is where the label row
        // sits.
        rect.set(0, (int) bottomY, getWidth(), getHeight());
        canvas.drawRect(rect, maskPaint);
    }

    /**
     * 绘制底部选项和各点数值
     */
    private void drawLabels(Canvas canvas, int offsetX) {
        textPaint.setTextSize(CoreUtils.dpToPixel(16));
        // Puts the baseline one full font height (bottom minus top) below bottomY, so the labels
        // sit under the editing area.
        textBaseline = (int) (bottomY + (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top));
        textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_transparent_white));
        // Every branch draws the same five labels at multiples of offsetX, shows only the one
        // matching type in full white and the fifth in orange; a type outside 0–3 draws none of
        // them.
        if (type == 0) {
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_white));
            canvas.drawText("弯曲", padding + offsetX, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_transparent_white));
            canvas.drawText("红", padding + offsetX * 2, textBaseline, textPaint);
            canvas.drawText("绿", padding + offsetX * 3, textBaseline, textPaint);
            canvas.drawText("蓝", padding + offsetX * 4, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_main_orange));
            canvas.drawText("重置", padding + offsetX * 5, textBaseline, textPaint);
        } else if (type == 1) {
            canvas.drawText("弯曲", padding + offsetX, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_white));
            canvas.drawText("红", padding + offsetX * 2, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_transparent_white));
            canvas.drawText("绿", padding + offsetX * 3, textBaseline, textPaint);
            canvas.drawText("蓝", padding + offsetX * 4, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_main_orange));
            canvas.drawText("重置", padding + offsetX * 5, textBaseline, textPaint);
        } else if (type == 2) {
            canvas.drawText("弯曲", padding + offsetX, textBaseline, textPaint);
            canvas.drawText("红", padding + offsetX * 2, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_white));
            canvas.drawText("绿", padding + offsetX * 3, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_transparent_white));
            canvas.drawText("蓝", padding + offsetX * 4, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_main_orange));
            canvas.drawText("重置", padding + offsetX * 5, textBaseline, textPaint);
        } else if (type == 3) {
            canvas.drawText("弯曲", padding + offsetX, textBaseline, textPaint);
            canvas.drawText("红", padding + offsetX * 2, textBaseline, textPaint);
            canvas.drawText("绿", padding + offsetX * 3, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_white));
            canvas.drawText("蓝", padding + offsetX * 4, textBaseline, textPaint);
            textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_main_orange));
            canvas.drawText("重置", padding + offsetX * 5, textBaseline, textPaint);
        }

        textPaint.setTextSize(CoreUtils.dpToPixel(12));
        textPaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_transparent_white));
        // Gives each point's height as a fraction of the editing area: a y at bottomY gives 0.00,
        // a y at topBound gives 1.00, and halfway between gives 0.50.
        String s = decimalFormat.format((bottomY - points.get(1)) * 1f / (bottomY - topBound));
        // The readouts sit at 0.5, 1.5, … 4.5 × offsetX, the middles of the grid columns rather
        // than the points' own x positions, and 10 px above the baseline line.
        canvas.drawText(s, padding + offsetX / 2f, bottomY - 10, textPaint);

        s = decimalFormat.format((bottomY - points.get(3)) * 1f / (bottomY - topBound));
        canvas.drawText(s, padding + offsetX / 2f * 3, bottomY - 10, textPaint);

        s = decimalFormat.format((bottomY - points.get(5)) * 1f / (bottomY - topBound));
        canvas.drawText(s, padding + offsetX / 2f * 5, bottomY - 10, textPaint);

        s = decimalFormat.format((bottomY - points.get(7)) * 1f / (bottomY - topBound));
        canvas.drawText(s, padding + offsetX / 2f * 7, bottomY - 10, textPaint);

        s = decimalFormat.format((bottomY - points.get(9)) * 1f / (bottomY - topBound));
        canvas.drawText(s, padding + offsetX / 2f * 9, bottomY - 10, textPaint);
    }

    /**
     * Builds the two handles around the middle point at index i+2. The slope a comes from the
     * neighbours at i and i+4, and the line through the middle point with that slope gives the
     * handles. Example: for (0,100), (50,50), (100,0) at tension 0.5 the slope is -1 and b is 100,
     * which gives handles (25,75) and (75,25).
     */
    private void addControlPoints(int i) {
        float a = (points.get(1 + i + 4) - points.get(1 + i)) / (points.get(i + 4) - points.get(i));
        float b = points.get(1 + i + 2) - a * points.get(i + 2);

        // Each handle moves a tension fraction of the horizontal gap toward its neighbour, so the
        // tangent at the middle point stays parallel to the chord between its neighbours.
        float x1 = points.get(i + 2) - tension * (points.get(i + 2) - points.get(i));
        float y1 = a * x1 + b;

        float x2 = points.get(i + 2) + tension * (points.get(i + 4) - points.get(i + 2));
        float y2 = a * x2 + b;

        controlPoints.add(x1);
        controlPoints.add(y1);
        controlPoints.add(x2);
        controlPoints.add(y2);
    }

    /**
     * The order is the start point, then a before and after handle for each middle point, then the
     * end point. Using the endpoints as their own outer handles makes the first and last segments
     * leave and arrive along the inner handle's direction.
     */
    private void buildControlPoints() {
        controlPoints.clear();

        controlPoints.add(points.get(0));
        controlPoints.add(points.get(1));

        // i takes the values 0, 2 and 4, which places handles around the points whose x values are
        // at indices 2, 4 and 6.
        for (int i = 0; i < 5; i = i + 2) {
            addControlPoints(i);
        }

        controlPoints.add(points.get(8));
        controlPoints.add(points.get(9));
    }

    /**
     * 绘制曲线编辑部分
     */
    private void drawCurve(Canvas canvas) {
        // Rebuilt on every draw because dragging changes the y values the handles are derived
        // from.
        buildControlPoints();
        curvePaint.setStrokeWidth(6);
        curvePaint.setColor(colors[type]);

        curvePath.reset();
        curvePath.moveTo(points.get(0), points.get(1));
        // Each segment pairs the after-handle of its start point with the before-handle of its end
        // point, read four floats apart in controlPoints.
        curvePath.cubicTo(controlPoints.get(0), controlPoints.get(1), controlPoints.get(2), controlPoints.get(3), points.get(2), points.get(3));
        curvePath.cubicTo(controlPoints.get(4), controlPoints.get(5), controlPoints.get(6), controlPoints.get(7), points.get(4), points.get(5));
        curvePath.cubicTo(controlPoints.get(8), controlPoints.get(9), controlPoints.get(10), controlPoints.get(11), points.get(6), points.get(7));
        curvePath.cubicTo(controlPoints.get(12), controlPoints.get(13), controlPoints.get(14), controlPoints.get(15), points.get(8), points.get(9));
        canvas.drawPath(curvePath, curvePaint);
    }

    /**
     * 绘制网格
     */
    private void drawGrid(Canvas canvas, int offsetX) {
        // Built on the first draw and reused after that, with the bottomY and offsetX values from
        // that draw.
        if (gridPath == null) {
            gridPath = new Path();
            gridPath.moveTo(padding, topBound);
            gridPath.lineTo(padding, bottomY);

            gridPath.moveTo(padding + offsetX * 1, topBound);
            gridPath.lineTo(padding + offsetX * 1, bottomY);
            gridPath.moveTo(padding + offsetX * 2, topBound);
            gridPath.lineTo(padding + offsetX * 2, bottomY);
            gridPath.moveTo(padding + offsetX * 3, topBound);
            gridPath.lineTo(padding + offsetX * 3, bottomY);
            gridPath.moveTo(padding + offsetX * 4, topBound);
            gridPath.lineTo(padding + offsetX * 4, bottomY);

            // Six vertical lines in total (five column boundaries plus the right edge), then a
            // horizontal line along bottomY.
            gridPath.moveTo(getWidth() - padding, topBound);
            gridPath.lineTo(getWidth() - padding, bottomY);


            gridPath.moveTo(padding, bottomY);
            gridPath.lineTo(getWidth() - padding, bottomY);

        }
        curvePaint.setStrokeWidth(3);
        curvePaint.setColor(ContextCompat.getColor(context, R.color.veliteuisdk_transparent_white));
        canvas.drawPath(gridPath, curvePaint);

        // A diagonal from the bottom-left to the top-right corner of the editing area, the same
        // line the default points lie on.
        if (guidePath == null) {
            guidePath = new Path();
            guidePath.moveTo(padding, bottomY);
            guidePath.lineTo(getWidth() - padding, topBound);
        }
        canvas.drawPath(guidePath, guidePaint);
    }

    /**
     * Empties the points so the next onDraw lays out the default diagonal again; this is how the
     * reset label works.
     */
    public void clearPoints() {
        points.clear();
        invalidate();
    }


    public int getType() {
        return type;
    }

    private float downX;
    private float downY;
    private int touchTolerance = 40;
    private boolean hasMoved;
    private int touchRangeY = 300; //纵向触摸范围
    private long downTime;
    private int dragTarget; // 0 无；1-3 中间点；4 起点；5 终点

    /**
     * 1. clearPoints、type是外部调用实时更新
     * 2. 绘制path
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bottomY = getHeight() - bottomOffset;
        // Width of one of five columns, cut to an int. For example, a width of 1080 with 40 px
        // padding gives 200.
        int offsetX = (int) ((getWidth() - padding * 2) / 5);
        // The defaults lie on the diagonal: x at 0, 1.25, 2.5, 3.75 columns and the right edge,
        // with heights at 0, 25, 50, 75 and 100% of the area. Example with padding 40, offsetX
        // 200: x = 40, 290, 540, 790, 1040.
        if (points.size() == 0) {
            points.add(padding);
            points.add(bottomY);
            points.add(padding + offsetX * 1.25f);
            points.add(topBound + (bottomY - topBound) * 0.75f);
            points.add(padding + offsetX * 2.5f);
            points.add(topBound + (bottomY - topBound) * 0.5f);
            points.add(padding + offsetX * 3.75f);
            points.add(topBound + (bottomY - topBound) * 0.25f);
            points.add(getWidth() - padding);
            points.add(topBound);
        }

        // Points must exist before drawLabels reads them, and the curve is drawn last so it lies
        // over the grid.
        drawMask(canvas);
        drawGrid(canvas, offsetX);
        drawLabels(canvas, offsetX);
        drawCurve(canvas);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures with two or more pointers are ignored but still consumed.
        if (event.getPointerCount() < 2) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hasMoved = false;
                    downTime = System.currentTimeMillis();
                    downX = event.getX();
                    downY = event.getY();
                    dragTarget = 0;
                    float viewWidth = getWidth() - padding * 2;
                    // A drag can only start inside the editing area; touches on the label row
                    // below bottomY always leave dragTarget at 0.
                    if (downY <= bottomY && downY >= topBound) {
                        // The middle points are picked by horizontal band (20–40%, 40–60% and
                        // 60–80% of the inner width) and a vertical distance under touchRangeY
                        // pixels. With padding 40 and inner width 1000 the first band is 240–440,
                        // which holds the default x of 290.
                        if (downX > padding + viewWidth * 0.2f && downX < padding + viewWidth * 0.4f
                                && Math.abs(downY - points.get(3)) < touchRangeY) {
                            dragTarget = 1;
                        } else if (downX > padding + viewWidth * 0.4f && downX < padding + viewWidth * 0.6f
                                && Math.abs(downY - points.get(5)) < touchRangeY) {
                            dragTarget = 2;
                        } else if (downX > padding + viewWidth * 0.6f && downX < padding + viewWidth * 0.8f
                                && Math.abs(downY - points.get(7)) < touchRangeY) {
                            dragTarget = 3;
                        } else if (Math.abs(downX - points.get(0)) < touchTolerance && Math.abs(downY - points.get(1)) < touchRangeY) {
                            dragTarget = 4;
                        } else if (Math.abs(downX - points.get(8)) < touchTolerance && Math.abs(downY - points.get(9)) < touchRangeY) {
                            dragTarget = 5;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Despite its name, this holds the finger's y, truncated to a whole pixel.
                    float curX = (int) event.getY();
                    // Clamped so a dragged point never leaves the band from topBound to bottomY;
                    // only y values change, and the x positions stay fixed.
                    curX = Math.min(bottomY, Math.max(topBound, curX));
                    if (dragTarget == 1) {
                        points.set(3, curX);
                    } else if (dragTarget == 2) {
                        points.set(5, curX);
                    } else if (dragTarget == 3) {
                        points.set(7, curX);
                    } else if (dragTarget == 4) {
                        points.set(1, curX);
                    } else if (dragTarget == 5) {
                        points.set(9, curX);
                    } else if (!hasMoved && (Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10)) {
                        hasMoved = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // A tap counts only if no point was grabbed, the finger did not move and it
                    // lifted within 1000 ms; a cancel is handled the same as a lift.
                    if (dragTarget == 0 && !hasMoved && (System.currentTimeMillis() - downTime) < 1000) {
                        float offsetX = (getWidth() - padding * 2) / 5;
                        // The tap must land within touchTolerance of textBaseline, then it is
                        // matched to the label drawn at padding plus 1–5 column widths.
                        if (Math.abs(downY - textBaseline) < touchTolerance) {
                            if (Math.abs(downX - offsetX - padding) < touchTolerance) {
                                type = 0;
                            } else if (Math.abs(downX - offsetX * 2 - padding) < touchTolerance) {
                                type = 1;
                            } else if (Math.abs(downX - offsetX * 3 - padding) < touchTolerance) {
                                type = 2;
                            } else if (Math.abs(downX - offsetX * 4 - padding) < touchTolerance) {
                                type = 3;
                            } else if (Math.abs(downX - offsetX * 5 - padding) < touchTolerance) {
                                clearPoints();
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Redraws after every single-pointer event so drags show up right away.
            invalidate();
        }
        // Returning true keeps this view receiving the move and up events of the gesture.
        return true;
    }

    /**
     * The type picks the curve colour from colors and decides which label is highlighted.
     */
    public void setType(int type) {
        this.type = type;
        invalidate();
    }
}
