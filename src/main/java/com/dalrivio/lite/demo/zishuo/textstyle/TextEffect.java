package com.dalrivio.lite.demo.zishuo.textstyle;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;

import com.alvaza.graphics.Matrix;
import com.alvaza.models.CustomDrawObject;
import com.dalrivio.lite.demo.zishuo.ZishuoState;
import com.dalrivio.publik.model.bean.TextNode;

import java.util.ArrayList;

/**
 * Description 字说文字效果: draws the text nodes of ZishuoState over the whole clip. Each subclass
 * finds the node at the given time (seconds) and animates it in; the rotate style also keeps the
 * earlier lines (TextFrame) and moves them with each new one.
 */
public abstract class TextEffect extends CustomDrawObject {

    protected Context hostContext;
    /**
     * ZishuoState's own list, so edits made there are seen at the next draw.
     */
    protected ArrayList<TextNode> textNodes;
    protected Paint textPaint = new Paint();
    protected Rect textBounds = new Rect();
    /**
     * Node found at the drawn time, and the node of the previous draw (-1: none yet).
     */
    protected int currentIndex = 0;
    protected int lastIndex = -1;

    /**
     * Number of entrance styles, cycled by node index.
     */
    protected int styleCount = 1;
    /**
     * Design box the frame geometry is laid out in: 450 x 750, the text line centred at
     * (50, 350, 400, 400).
     */
    protected float scaleX = 450;
    protected float scaleY = 750;
    protected int frameLeft;
    protected int frameTop;
    protected int frameWidth;
    protected int frameHeight;

    protected TextFrame frame;
    /**
     * Earlier lines by the node index they were snapshotted at: frameCache[n] holds the lines
     * shown (index → frame) once node n has fully entered.
     */
    protected SparseArray<SparseArray<TextFrame>> frameCache = new SparseArray<>();
    protected SparseArray<TextFrame> frameMap;
    protected SparseArray<TextFrame> activeFrames;
    protected Matrix frameMatrix = new Matrix();
    protected Matrix transform = new Matrix();
    protected boolean frameCached = false;
    protected boolean initPending = true;
    /**
     * Tail movement after the entrance: 0 slow zoom, 1 drift left, 2 stronger zoom, 3 tilt, 4 drift
     * right.
     */
    protected int animationType = 0;
    protected boolean tailEnabled = true;

    public TextEffect(Context context) {
        super(0, ZishuoState.getInstance().getTotalDuration());
        hostContext = context;
        textNodes = ZishuoState.getInstance().getTextNodes();
    }

    /**
     * Earlier lines move up by one line height as the new line comes in.
     */
    protected void applyOffset(Matrix matrix, float progress) {
        matrix.postTranslate(0, -frameHeight * progress);
    }

    /**
     * Scales from 1 toward scale, about the bottom-left corner of the line box.
     */
    protected void applyScale(Matrix matrix, float progress, float scale) {
        float s = 1 + (scale - 1) * progress;
        matrix.postScale(s, s, frameLeft, frameTop + frameHeight);
    }

    /**
     * Turns the earlier lines away by 90° about the bottom-left corner while the new line unwinds
     * from 90° there.
     */
    protected void applyRotate(Matrix matrix, float progress) {
        matrix.postRotate(-90 * progress, frameLeft, frameTop + frameHeight);
    }

    /**
     * Mirror of applyRotate, about the bottom-right corner.
     */
    protected void applyReverseRotate(Matrix matrix, float progress) {
        matrix.postRotate(90 * progress, frameLeft + frameWidth, frameTop + frameHeight);
    }

    /**
     * Slow movement of the current line after its entrance; time is seconds since the entrance
     * ended.
     */
    protected void applyTailAnimation(int type, float time, Matrix matrix) {
        if (time <= 0) {
            return;
        }
        float centerX = frameLeft + frameWidth / 2f;
        float centerY = frameTop + frameHeight / 2f;
        if (type == 0) {
            matrix.postScale(1 + 0.05f * time, 1 + 0.05f * time, centerX, centerY);
        } else if (type == 1) {
            matrix.postTranslate(-0.05f * frameWidth * time, 0);
        } else if (type == 2) {
            matrix.postScale(1 + 0.1f * time, 1 + 0.1f * time, frameLeft, frameTop + frameHeight);
        } else if (type == 3) {
            matrix.postRotate(-3 * time, frameLeft, frameTop + frameHeight);
        } else if (type == 4) {
            matrix.postTranslate(0.05f * frameWidth * time, 0);
        }
    }
}
