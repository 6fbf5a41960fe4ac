/*
 * Draws the text node active at a given time as one centered line, revealed left to right by a
 * growing clip. Each draw scans textNodes for the node whose begin to end span holds the time. On
 * a node change it rebuilds paints, typeface and bounds; on later frames of the same node it only
 * updates progress. A node with empty text shows the nearest earlier non-empty text in full.
 */
package com.dalrivio.lite.demo.zishuo.textstyle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.alvaza.models.CanvasObject;
import com.dalrivio.lite.R;
import com.dalrivio.publik.model.bean.TextNode;

/**
 * Description 横向文字显示
 */
public class HorizontalTextEffect extends TextEffect {

    /**
     * Box of the centered text, cached between frames of the same node.
     */
    private float left;
    private float top;
    private float right;
    private float bottom;
    /**
     * Reveal fraction from 0 to 1, used to scale the clip width.
     */
    private float progress;
    private TextNode currentNode;
    private String currentText;
    /**
     * Outline paint drawn over the fill when the node's stroke width is nonzero.
     */
    private Paint strokePaint;

    public HorizontalTextEffect(Context context) {
        super(context);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.veliteuisdk_text_size_18));
        strokePaint = new Paint();
        strokePaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.veliteuisdk_text_size_18));
    }

    @Override
    public void draw(CanvasObject canvasObject, float duration) {

        currentIndex = 0;
        // Linear scan with a half-open span, so a time equal to a node's end belongs to the next
        // node. Times outside every node leave currentIndex at size, and nothing is drawn.
        while (currentIndex < textNodes.size() && !(duration >= textNodes.get(currentIndex).getBegin() && duration < textNodes.get(currentIndex).getEnd())) {
            currentIndex++;
        }

        if(currentIndex >= textNodes.size()) {
            return;
        }

        // lastIndex keeps the scanned index even when currentIndex is moved back below, so the
        // same node on the next frame goes to the else branch.
        if(lastIndex != currentIndex) {
            lastIndex = currentIndex;
            currentNode = textNodes.get(currentIndex);
            currentText = currentNode.getText();
            // Walks back to the nearest earlier non-empty text and shows it whole. An empty node
            // at index 0 skips this and keeps its empty text.
            if(TextUtils.isEmpty(currentText) && currentIndex != 0) {
                while (currentIndex > 0 && TextUtils.isEmpty(currentText)) {
                    currentIndex--;
                    currentText = textNodes.get(currentIndex).getText();
                }

                progress = 1;
                currentNode = textNodes.get(currentIndex);
            } else if(currentNode.getAnimDuration() > 0 && !(currentNode.getAnimDuration() > currentNode.getEnd() - currentNode.getBegin())) { // 动画持续时间
                progress = (duration - currentNode.getBegin()) / currentNode.getAnimDuration();
                if(progress > 1) {
                    progress = 1;
                }
            } else {
                progress = (duration - currentNode.getBegin()) / (currentNode.getEnd() - currentNode.getBegin());
            }

            if(!TextUtils.isEmpty(currentNode.getFontPath())) {
                textPaint.setTypeface(Typeface.createFromFile(currentNode.getFontPath()));
            } else {
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }

            textPaint.setColor(Color.parseColor(currentNode.getTextColor()));
            // Shadow radius is shadowSize × 5, offset 3px right and down, and coloured with the
            // stroke colour.
            textPaint.setShadowLayer(currentNode.getShadowSize() * 5, 3,3, Color.parseColor(currentNode.getStrokeColor()));
            // The stroke paint is rebuilt from textPaint only for stroked nodes, copying typeface,
            // flags, alpha and size.
            if(currentNode.getStrokeWidth() != 0) {
                strokePaint.reset();
                strokePaint.setAntiAlias(true);
                strokePaint.setTypeface(textPaint.getTypeface());
                strokePaint.setFlags(textPaint.getFlags());
                strokePaint.setAlpha(textPaint.getAlpha());

                strokePaint.setTextSize(textPaint.getTextSize());
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(Color.parseColor(currentNode.getStrokeColor()));
                strokePaint.setStrokeWidth(currentNode.getStrokeWidth() * 2);
            }

            // Example: canvas 1000×600, width 400, bounds height 40 gives left 300, top 280, right
            // 700, bottom 320; top is used as the baseline.
            textPaint.getTextBounds(currentText, 0, currentText.length(), textBounds);
            float w = textPaint.measureText(currentText);
            left = (canvasObject.getWidth() - w) / 2;
            top = (canvasObject.getHeight() - textBounds.height()) / 2;
            right = (canvasObject.getWidth() + w) / 2;
            bottom = (canvasObject.getHeight() + textBounds.height()) / 2;
        } else {

            // This checks the scanned node, not currentNode, which may be an earlier node when the
            // scanned one is empty; that case keeps progress at 1.
            if(!TextUtils.isEmpty(textNodes.get(currentIndex).getText())) {
                if(currentNode.getAnimDuration() > 0 && !(currentNode.getAnimDuration() > currentNode.getEnd() - currentNode.getBegin())) { // 动画持续时间
                    progress = (duration - currentNode.getBegin()) / currentNode.getAnimDuration();
                    if(progress > 1) {
                        progress = 1;
                    }
                } else {
                    progress = (duration - currentNode.getBegin()) / (currentNode.getEnd() - currentNode.getBegin());
                }
            } else {

                progress = 1;
            }
        }

        canvasObject.lockDrawText();
        // The right clip edge grows from left to right. Example: canvas 1000, text width 400
        // gives left 300 and right 700; at progress 0.5 the clip ends at 500, so 200px show. The
        // ascent is negative, which extends the clip above the baseline.
        canvasObject.clipRect(left, top + textPaint.getFontMetricsInt().ascent, left + (right - left) * progress, bottom);
        canvasObject.drawText(currentText, left, top, textPaint);
        // The stroke is drawn after the fill under the same clip, so the outline is revealed in
        // step with the text.
        if(currentNode.getStrokeWidth() != 0) {
            canvasObject.drawText(currentText, left, top, strokePaint);
        }
        canvasObject.unLockDrawText();
    }
}
