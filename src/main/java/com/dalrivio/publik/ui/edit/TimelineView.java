/*
 * Draws a time ruler whose zero sits at the horizontal centre of the screen, with one second every
 * thumbWidth/scale pixels, so it lines up with thumbnail strips sized from the same DisplayConfig
 * values. onDraw walks whole seconds from zero and writes formatted times where they do not crowd
 * the previous label. At zoom scales of 0.6 and below it also adds dots and frame-count labels
 * inside each second. scale is re-read on every draw, while unitLength and centerX are fixed when
 * the view is created.
 */
package com.dalrivio.publik.ui.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.utils.TimeUtils;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.DisplayConfig;

public class TimelineView extends View {
    private String logTag = "TimelineView";
    private int unitLength;
    private int circleRadius = 3;
    private Paint textPaint;
    private float scale = 1.0f;
    private Rect textBounds = new Rect();
    private int centerX;

    public TimelineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public TimelineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private String formatTime(long ms) {
        return TimeFormatter.formatMillis(ms);
    }

    private void initPaint(Context context) {
        unitLength = DisplayConfig.thumbWidth;
        scale = DisplayConfig.scale;

        // Second zero is drawn at half the screen width, so x = centerX + seconds / scale *
        // unitLength. Example: a 100 px unit at scale 0.5 places second 3 at centerX + 600.
        centerX = CoreUtils.getMetrics().widthPixels / 2;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(CoreUtils.dip2px(context, 8f));
        textPaint.setColor(ContextCompat.getColor(context, R.color.vepub_time_white_50));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        scale = DisplayConfig.scale;

        float left = centerX;

        // The width of the zero-time string is the spacing unit used to skip crowded labels.
        String sample = formatTime(TimeUtils.s2ms((float) 0));
        textPaint.getTextBounds(sample, 0, sample.length(), textBounds);

        float lastTextRight = 0;//上一次的文字的中心坐标
        Rect tag = new Rect();
        int i = 0;
        do {
            float seconds = (float) i;

            String text = formatTime(TimeUtils.s2ms(seconds));
            textPaint.getTextBounds(text, 0, text.length(), tag);
            int textHeight = tag.height();

            Paint.FontMetricsInt m = textPaint.getFontMetricsInt();
            // Baseline that centres the font's full height vertically in the view.
            int baseline = (getHeight() / 2 + (m.bottom - m.top) / 2 - m.bottom);

            // A label is drawn only when its x is more than two sample widths to the right of the
            // last drawn label; seconds whose label is skipped still get their subdivisions.
            if (left > lastTextRight + textBounds.width() * 2) {
                //画文字
                canvas.drawText(text, left, baseline, textPaint);
                // A dot marks the midpoint between consecutive drawn labels, half a text height
                // above the baseline, except when zoomed out to 0.3 or below.
                if (lastTextRight > 0 && scale > 0.3) {
                    //最初一个文字前不画点
                    canvas.drawCircle((lastTextRight + left) / 2, baseline - textHeight / 2, circleRadius, textPaint);
                }
                lastTextRight = left;
            }

            //两个文字间画点和帧数
            if (scale <= 0.6 && scale > 0.3) {

                float ldt = seconds + 1f / 6;
                float xt =  ldt / scale * unitLength + centerX;
                canvas.drawCircle(xt, baseline - textHeight / 2, circleRadius, textPaint);
                String text10 = "10f";
                textPaint.getTextBounds(text10, 0, text10.length(), tag);
                textHeight = tag.height();
                ldt = seconds + 1f / 3;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawText(text10, xt, baseline, textPaint);

                ldt = seconds + 0.5f;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawCircle(xt, baseline - textHeight / 2, circleRadius, textPaint);
                String text20 = "20f";
                textPaint.getTextBounds(text20, 0, text20.length(), tag);
                textHeight = tag.height();
                ldt = seconds + 2f / 3;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawText(text20, xt, baseline, textPaint);


                ldt = seconds + 5f / 6;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawCircle(xt, baseline - textHeight / 2, circleRadius, textPaint);
            }

            // At 0.3 and below the split is into twelfths: dots at the odd twelfths and the labels
            // 5f to 25f at each sixth.
            if (scale <= 0.3) {

                float ldt = seconds + 1f / 12;
                float xt =  ldt / scale * unitLength + centerX;
                canvas.drawCircle(xt, baseline - textHeight / 2, circleRadius, textPaint);
                String text5 = "5f";
                textPaint.getTextBounds(text5, 0, text5.length(), tag);
                // textHeight is updated after each label, so the next dot is centred on that
                // label's height.
                textHeight = tag.height();

                ldt = seconds + 1f / 6;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawText(text5, xt, baseline, textPaint);

                ldt = seconds + 1f / 4;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawCircle(xt, baseline - textHeight / 2, circleRadius, textPaint);
                String text10 = "10f";
                textPaint.getTextBounds(text10, 0, text10.length(), tag);
                textHeight = tag.height();

                ldt = seconds + 1f / 3;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawText(text10, xt, baseline, textPaint);



                ldt = seconds + 5f / 12;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawCircle(xt, baseline - textHeight / 2, circleRadius, textPaint);
                String text15 = "15f";
                textPaint.getTextBounds(text15, 0, text15.length(), tag);
                textHeight = tag.height();

                ldt = seconds + 0.5f;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawText(text15, xt, baseline, textPaint);

                ldt = seconds + 7f / 12;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawCircle(xt, baseline - textHeight / 2, circleRadius, textPaint);
                String text20 = "20f";
                textPaint.getTextBounds(text20, 0, text20.length(), tag);
                textHeight = tag.height();

                ldt = seconds + 2f / 3;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawText(text20, xt, baseline, textPaint);

                ldt = seconds + 3f / 4;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawCircle(xt, baseline - textHeight / 2, circleRadius, textPaint);
                String text25 = "25f";
                textPaint.getTextBounds(text25, 0, text25.length(), tag);
                textHeight = tag.height();

                ldt = seconds + 5f / 6;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawText(text25, xt, baseline, textPaint);

                ldt = seconds + 11f / 12;
                xt =  ldt / scale * unitLength + centerX;
                canvas.drawCircle(xt, baseline - textHeight / 2, circleRadius, textPaint);
            }


            i ++;
            // The loop stops once the next second passes getWidth() minus centerX, leaving a right
            // margin as wide as the left one; the do-while always draws second zero.
            left = i / scale * unitLength + centerX;
        } while (left <= getWidth() - centerX);
    }
}
