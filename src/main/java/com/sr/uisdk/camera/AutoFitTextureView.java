/*
 * TextureView that keeps a chosen width-to-height ratio. setAspectRatio stores the ratio and
 * requests a new layout. When the incoming size is as wide as the screen, onMeasure grows one side
 * to match the ratio instead of shrinking the other, so the view can extend past its bounds. With
 * no ratio set, or when the width differs from the screen width, the default TextureView
 * measurement is used.
 */
package com.sr.uisdk.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.alvaza.base.lib.utils.CoreUtils;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {

    /**
     * A zero in either field means no ratio is set, and onMeasure falls back to the default
     * measurement.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getAspectRatio() {
        if (ratioHeight > 0) {
            return ratioWidth / (ratioHeight + 0f);
        }
        // Default of 9:16 for portrait preview; for example, 1080x1920 also gives 0.5625.
        return 0.5625f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (ratioWidth == 0 || ratioHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Ratio of the offered width to the offered height, compared against the target ratio
            // below.
            float newWidth = width / (height + 0f);
            float ratio = ratioWidth / (ratioHeight + 0f);
            int widthPixels = CoreUtils.getMetrics().widthPixels;
            if (newWidth < ratio) {
                if (width == widthPixels) {
                    // Example: 1080x2000 on a 1080-wide screen with a 9:16 ratio gives 0.54 <
                    // 0.5625, so the width becomes max(1080, 1125) = 1125 and the height stays
                    // 2000.
                    setMeasuredDimension(Math.max(widthPixels, (int) (height * ratio)), height);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (newWidth > ratio) {
                if (width == widthPixels) {
                    // Example: 1080x1500 gives 0.72 > 0.5625, so the height becomes max(1500, 1080
                    // / 0.5625 = 1920) = 1920.
                    setMeasuredDimension(widthPixels, Math.max(height, (int) (widthPixels / ratio)));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Zero is allowed and turns the ratio off; only negative values throw. requestLayout makes
     * onMeasure run again with the new values.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

}
