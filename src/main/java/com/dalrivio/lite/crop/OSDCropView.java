/*
 * Shows one region's frame with a delete icon and an edit icon on two of its corners, and sorts
 * touches into icon taps or frame drags. A press that lands on an icon is kept away from the base
 * class; it becomes onDelete or onEdit only if the finger is lifted over that same icon. Any other
 * press, with its moves and release, goes to the base class's own handling and to the
 * TouchListener. The OSDListener gets the down point and the release point of every gesture,
 * whether it was a tap or a drag. downIcon carries the pressed icon from the down event to the up
 * event.
 */
package com.dalrivio.lite.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.sr.uisdk.ui.crop.CropView;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame of one region (mosaic, blur, watermark) of the dewatermark tool, built on the crop
 * frame: a delete icon on its top-left corner and an edit icon on its bottom-right corner
 * (edgeIcons 0 and 1), and the touches reported to the tool.
 */
public class OSDCropView extends CropView {
    /**
     * The corner icons: 0 delete, 1 edit.
     */
    public final List<Drawable> edgeIcons = new ArrayList<>();
    /**
     * Side of each icon's square in pixels, 24 dp; at density 2.0 it is 48 px.
     */
    private final int iconSize;
    /**
     * When false only the base frame is skipped; the icons are still drawn.
     */
    private boolean drawSelectionFrame = true;
    private TouchListener touchListener;
    private EdgeListener edgeListener;
    private OSDListener osdListener;
    /**
     * Index of the icon the current gesture started on, or -1 when the press began off the icons.
     */
    private int downIcon = -1;

    public interface TouchListener {
        void onDown();

        void onMove();

        void onUp();
    }

    public interface EdgeListener {
        void onDelete();

        void onEdit();
    }

    /**
     * Every touch in view pixels, for picking another region.
     */
    public interface OSDListener {
        void onTouch(float x, float y);

        void onRelease(float x, float y);
    }

    public OSDCropView(Context context) {
        super(context);
        // The truncating cast gives 42 px at density 1.75 (24 × 1.75).
        iconSize = (int) (24 * getResources().getDisplayMetrics().density);
        // Order matters: index 0 must be delete and index 1 edit, as onTouchEvent maps them. A
        // null entry is skipped by both drawing and hit testing.
        edgeIcons.add(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete));
        edgeIcons.add(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_edit));
    }

    public void setEnableDrawSelectionFrame(boolean enable) {
        drawSelectionFrame = enable;
        invalidate();
    }

    /**
     * Sets the frame and its bounds, both in view pixels (see initCrop).
     */
    public void setCropRect(RectF cropRect, RectF boundsRect, int rotation) {
        initCrop(cropRect, boundsRect, rotation);
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public void setEdgeListener(EdgeListener listener) {
        edgeListener = listener;
    }

    public void setisOSDListener(OSDListener listener) {
        osdListener = listener;
    }

    /**
     * Square of iconSize centred on the top-left corner for index 0 and on the bottom-right corner
     * for any other index. With crop (100,100,300,200) and iconSize 48, index 1 gives
     * (276,176,324,224), so half of each icon lies outside the frame.
     */
    private RectF iconRect(int index) {
        RectF crop = getCrop();
        float cx = index == 0 ? crop.left : crop.right;
        float cy = index == 0 ? crop.top : crop.bottom;
        float half = iconSize / 2f;
        return new RectF(cx - half, cy - half, cx + half, cy + half);
    }

    /**
     * Index 0 is tested first, so it wins where the two squares overlap, which happens when the
     * crop is smaller than iconSize on both sides.
     */
    private int iconAt(float x, float y) {
        for (int i = 0; i < edgeIcons.size(); i++) {
            if (edgeIcons.get(i) != null && iconRect(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawSelectionFrame) {
            super.onDraw(canvas);
        }
        if (getCrop().isEmpty()) {
            return;
        }
        for (int i = 0; i < edgeIcons.size(); i++) {
            Drawable icon = edgeIcons.get(i);
            if (icon != null) {
                RectF r = iconRect(i);
                icon.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                icon.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downIcon = iconAt(x, y);
                if (osdListener != null) {
                    osdListener.onTouch(x, y);
                }
                if (touchListener != null) {
                    touchListener.onDown();
                }
                // Returning true keeps the base class from seeing this down, so no drag or resize
                // starts. Otherwise the break leads to super.onTouchEvent, and its result becomes
                // ours.
                if (downIcon >= 0) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during an icon press are swallowed.
                if (downIcon >= 0) {
                    return true;
                }
                // The base result is ignored and true is returned, so the rest of the gesture
                // keeps arriving.
                super.onTouchEvent(event);
                if (touchListener != null) {
                    touchListener.onMove();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (downIcon >= 0) {
                    // A tap on a corner icon: the icon under the finger at both ends.
                    if (iconAt(x, y) == downIcon && edgeListener != null) {
                        if (downIcon == 0) {
                            edgeListener.onDelete();
                        } else {
                            edgeListener.onEdit();
                        }
                    }
                    // Cleared whether or not the release was over the icon.
                    downIcon = -1;
                } else {
                    super.onTouchEvent(event);
                    if (touchListener != null) {
                        touchListener.onUp();
                    }
                }
                // Sent for icon taps and for drags alike.
                if (osdListener != null) {
                    osdListener.onRelease(x, y);
                }
                return true;
            default:
                // Any other action, such as a cancel, forgets the icon press, so no delete or edit
                // can fire for this gesture. The event still goes to the base class.
                downIcon = -1;
                break;
        }
        return super.onTouchEvent(event);
    }
}
