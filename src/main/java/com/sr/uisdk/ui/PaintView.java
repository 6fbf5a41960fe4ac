package com.sr.uisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Free-hand drawing layer. Each finger stroke keeps the colour and width set when it began, so
 * strokes can be undone one by one.
 */
public class PaintView extends View {
    private static final int DEFAULT_COLOR = Color.RED;
    private final List<Stroke> strokes = new ArrayList<>();
    private Stroke current;
    private int paintColor = DEFAULT_COLOR;
    private int strokeWidth = 13;
    private boolean canDraw = false;

    private static class Stroke {
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    /**
     * Back to the default colour, red.
     */
    public void resetColor() {
        paintColor = DEFAULT_COLOR;
    }

    /**
     * Width of the next strokes in pixels.
     */
    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * While false, touches pass through to the views below.
     */
    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }

    /**
     * Removes the last stroke.
     */
    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    /**
     * Removes every stroke.
     */
    public void clear() {
        strokes.clear();
        current = null;
        invalidate();
    }

    /**
     * Removes every stroke and goes back to the default colour.
     */
    public void reset() {
        clear();
        resetColor();
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    /**
     * Writes the strokes, at the view's size on a transparent background, as a PNG.
     */
    public void saveToFile(String path) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawStrokes(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawStrokes(canvas);
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canDraw) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke();
                current.paint.setStyle(Paint.Style.STROKE);
                current.paint.setStrokeJoin(Paint.Join.ROUND);
                current.paint.setStrokeCap(Paint.Cap.ROUND);
                current.paint.setColor(paintColor);
                current.paint.setStrokeWidth(strokeWidth);
                current.path.moveTo(x, y);
                // A tap leaves a dot.
                current.path.lineTo(x + 0.1f, y);
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
        }
        invalidate();
        return true;
    }
}
