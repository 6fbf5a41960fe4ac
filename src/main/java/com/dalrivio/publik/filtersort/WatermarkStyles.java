package com.dalrivio.publik.filtersort;

import android.content.Context;
import android.graphics.RectF;

import com.alvaza.models.DewatermarkObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of the watermark tool (blur, mosaic, watermark), each with the area a new one starts
 * with: a square of 40% of the preview's short edge, centred (0-1 of the preview).
 */
public class WatermarkStyles {

    public static class Style {
        private final DewatermarkObject.Type type;
        private final RectF rect;

        Style(DewatermarkObject.Type type, RectF rect) {
            this.type = type;
            this.rect = rect;
        }

        public DewatermarkObject.Type getType() {
            return type;
        }

        public RectF getRect() {
            return rect;
        }
    }

    private final int mWidth;
    private final int mHeight;

    public WatermarkStyles(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public List<Style> getStyles(Context context) {
        float w = 0.4f;
        float h = 0.4f;
        if (mWidth > 0 && mHeight > 0) {
            float edge = 0.4f * Math.min(mWidth, mHeight);
            w = edge / mWidth;
            h = edge / mHeight;
        }
        List<Style> list = new ArrayList<>();
        for (DewatermarkObject.Type type : DewatermarkObject.Type.values()) {
            list.add(new Style(type, new RectF(0.5f - w / 2, 0.5f - h / 2, 0.5f + w / 2, 0.5f + h / 2)));
        }
        return list;
    }
}
