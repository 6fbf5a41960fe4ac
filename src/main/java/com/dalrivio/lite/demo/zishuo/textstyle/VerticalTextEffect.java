/*
 * Draws the active text node as a vertical column of single characters centered on the canvas,
 * revealed top to bottom by a clip. The node lookup and progress rules follow the horizontal
 * effect. On a node change it recomputes layout, splits the text into characters and rebuilds the
 * paints; on later frames of the same node it only updates progress. An empty node shows the
 * nearest earlier non-empty text in full.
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

import java.util.ArrayList;

/**
 * Description 竖向文字显示
 */
public class VerticalTextEffect extends TextEffect {

    private float centerX ;
    private float startY ;
    private float right;
    private float bottom;
    private float progress;
    private TextNode currentNode;
    private String currentText;
    /**
     * Computed once from the initial paint, so per-node typefaces do not change the row spacing.
     */
    private float lineHeight = 0;
    /**
     * Float size of the same dimension, used as the column width for clipping.
     */
    private float textSize = 0;
    private Paint strokePaint;
    private ArrayList<String> chars = new ArrayList<>(); // 竖向展示每个字符间隔

    public VerticalTextEffect(Context context) {
        super(context);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.veliteuisdk_text_size_18));
        textPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint = new Paint();
        strokePaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.veliteuisdk_text_size_18));
        strokePaint.setTextAlign(Paint.Align.CENTER);

        // 单行的高度
        lineHeight = textPaint.getFontMetricsInt().descent - textPaint.getFontMetricsInt().ascent;
        textSize = hostContext.getResources().getDimension(R.dimen.veliteuisdk_text_size_18);
    }

    /**
     * Splits per UTF-16 char, so a surrogate pair becomes two entries. Empty or null text leaves
     * the list empty and nothing is drawn.
     */
    private void splitChars(String text) {
        chars.clear();
        if(TextUtils.isEmpty(text)) {
            return;
        }
        for(int i = 0; i < text.length(); i++) {

            chars.add(text.substring(i, i + 1));
        }
    }

    @Override
    public void draw(CanvasObject canvasObject, float duration) {

        currentIndex = 0;
        while (currentIndex < textNodes.size() && !(duration >= textNodes.get(currentIndex).getBegin() && duration < textNodes.get(currentIndex).getEnd())) {
            currentIndex++;
        }

        if(currentIndex >= textNodes.size()) {
            return;
        }

        if(lastIndex != currentIndex) {
            lastIndex = currentIndex;
            currentNode = textNodes.get(currentIndex);
            // Computed before the empty check, which then overrides it with 1.
            if(currentNode.getAnimDuration() > 0 && !(currentNode.getAnimDuration() > currentNode.getEnd() - currentNode.getBegin())) { // 动画持续时间
                progress = (duration - currentNode.getBegin()) / currentNode.getAnimDuration();
                if(progress > 1) {
                    progress = 1;
                }
            } else {
                progress = (duration - currentNode.getBegin()) / (currentNode.getEnd() - currentNode.getBegin());
            }

            currentText = currentNode.getText();
            if(TextUtils.isEmpty(currentText)) {
                // The index > 0 bound makes this a no-op at index 0, leaving empty text there.
                while (currentIndex > 0 && TextUtils.isEmpty(currentText)) {
                    currentIndex--;
                    currentText = textNodes.get(currentIndex).getText();
                }

                progress = 1;
                currentNode = textNodes.get(currentIndex);
            }
            // Example: canvas 720×1280, lineHeight 50, 4 characters, textSize 48 gives centerX
            // 360, startY (1280 − 200) / 2 = 540, bottom 740, right 384.
            centerX = canvasObject.getWidth() / 2;
            startY = (canvasObject.getHeight() - lineHeight  * currentText.length()) / 2;

            right = (canvasObject.getWidth() + textSize) / 2;
            bottom = (canvasObject.getHeight() + lineHeight * currentText.length()) / 2;
            splitChars(currentText);
            if(!TextUtils.isEmpty(currentNode.getFontPath())) {
                textPaint.setTypeface(Typeface.createFromFile(currentNode.getFontPath()));
            } else {

                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }

            textPaint.setColor(Color.parseColor(currentNode.getTextColor()));
            textPaint.setShadowLayer(currentNode.getShadowSize() * 5, 3,3, Color.parseColor(currentNode.getStrokeColor()));
            if(currentNode.getStrokeWidth() != 0) {
                strokePaint.reset();
                strokePaint.setAntiAlias(true);
                strokePaint.setTypeface(textPaint.getTypeface());
                strokePaint.setFlags(textPaint.getFlags());
                strokePaint.setAlpha(textPaint.getAlpha());

                strokePaint.setTextSize(textPaint.getTextSize());
                // Paint.reset restores left alignment, so centering must be set again or the
                // outline would sit off the fill.
                strokePaint.setTextAlign(Paint.Align.CENTER);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(Color.parseColor(currentNode.getStrokeColor()));
                strokePaint.setStrokeWidth(currentNode.getStrokeWidth() * 2);
            }
        } else {

            // This checks the scanned node; when it is empty, currentNode is an earlier node, so
            // progress stays at 1.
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
        // The bottom clip edge grows from startY. Example: startY 400, bottom 600 at progress 0.8
        // clips at 560, so characters appear top to bottom.
        canvasObject.clipRect(centerX - textSize / 2, startY + textPaint.getFontMetricsInt().ascent, right, startY + (bottom - startY) * progress);
        // Each character's baseline is startY + i × lineHeight, so the first glyph rises above
        // startY by the ascent that the clip top allows for.
        for(int i = 0; i < chars.size(); i++) {
            canvasObject.drawText(chars.get(i), centerX, startY + lineHeight * i, textPaint);
            if(currentNode.getStrokeWidth() != 0) {
                canvasObject.drawText(chars.get(i), centerX, startY + lineHeight * i, strokePaint);
            }
        }
        canvasObject.unLockDrawText();
    }
}
