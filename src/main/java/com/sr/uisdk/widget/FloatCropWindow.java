/*
 * Full-screen overlay that lets the user pick a rectangle with a CropView and reports it as
 * fractions of the real display size. The constructor inflates the layout. Once the layout has
 * been laid out, a posted task seeds the CropView with a centered square. Confirming converts the
 * crop to screen fractions, calls the CropListener and hides the window. show adds the view to the
 * WindowManager and registers a configuration-change receiver that rebuilds the layout while
 * attached; hide unregisters the receiver and removes the view.
 */
package com.sr.uisdk.widget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.api.LocaleHelper;
import com.sr.uisdk.ui.crop.CropView;
import com.sr.uisdk.utils.ConfigReceiver;
import com.sr.uisdk.utils.OverlayParams;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;

public class FloatCropWindow extends LinearLayout {
    private final String tag = "FloatCropWindow";

    private WindowManager windowManager;
    private View cropLayout;
    private CropListener listener;
    private CropView cropView;
    /**
     * Locale-wrapped context used for inflation, so the layout follows LocaleHelper's language.
     * getContext() still returns the context passed to the constructor.
     */
    private Context appContext;

    /**
     * True between show and hide. The config receiver checks it so a late broadcast does not
     * rebuild a detached window.
     */
    private boolean attached = false;
    private ConfigReceiver configReceiver;

    public interface CropListener {
        void onCropped(Context ctx, RectF cropF);
    }

    public FloatCropWindow(Context ctx, CropListener listener) {
        super(ctx);
        Context context = LocaleHelper.wrapContext(ctx, LocaleHelper.getLanguage(ctx));
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        appContext = context;
        this.listener = listener;
        inflactLayout();
    }

    // Converts the crop rect to fractions of the real screen size and hands it to the listener
    private void cropAndNotify(RectF rect) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        // The visible frame's origin is where this window's content begins on screen. Offsetting
        // by it turns view coordinates into screen coordinates.
        Rect root = new Rect();
        getWindowVisibleDisplayFrame(root);
        LogUtil.i(tag, "fixClipRectF: " + root);

        RectF desRect = new RectF(rect);
        desRect.offset(root.left, root.top);
        LogUtil.i(tag, "fixClipRectF:  in Screen ：" + desRect);

        // Example: a crop of (0, 560, 1080, 1640) with a frame top of 80 becomes (0, 640, 1080,
        // 1720). On a 1080 x 2400 real display that is (0, 0.267, 1, 0.717).
        desRect.left = desRect.left / realMetrics.widthPixels;
        desRect.right = desRect.right / realMetrics.widthPixels;
        desRect.top = desRect.top / realMetrics.heightPixels;
        desRect.bottom = desRect.bottom / realMetrics.heightPixels;
        // The listener receives the constructor's original context, not the locale-wrapped one.
        listener.onCropped(getContext(), desRect);
    }

    private void inflactLayout() {
        // Inflated without a parent, so the layout params come from the addView call below.
        cropLayout = LayoutInflater.from(appContext).inflate(ResourceIds.layout.sr_float_crop_layout, null);
        cropLayout.findViewById(ResourceIds.id.ivCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        cropLayout.findViewById(ResourceIds.id.ivSure).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only getCrop's rect is converted and reported; getCropF is only logged. Without
                // a listener, the window just hides.
                if (listener != null) {
                    RectF cropF = cropView.getCropF();
                    RectF crop = cropView.getCrop();
                    LogUtil.i(tag, "onClick: " + cropF + " >" + crop);
                    cropAndNotify(crop);
                }
                hide();

            }
        });
        cropView = cropLayout.findViewById(ResourceIds.id.cropView);
        LayoutParams cropParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(cropLayout, cropParams);
        // Posted so it runs after layout, when getGlobalVisibleRect reports the real size of the
        // view.
        cropLayout.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                cropLayout.getGlobalVisibleRect(rect);
                DisplayMetrics metrics = CoreUtils.getMetrics();
                DisplayMetrics realMetrics = new DisplayMetrics();
                Display display = windowManager.getDefaultDisplay();
                display.getRealMetrics(realMetrics);
                LogUtil.i(tag, "inflactLayout: " + metrics + " realMetrics: " + realMetrics + " >" + rect);
                // Example: a 1080 x 2200 visible area gives bound 1080, offX 0 and offY 560. That
                // is a centered square (0, 560, 1080, 1640) inside a 1080 x 2200 canvas.
                int bound = Math.min(rect.width(), rect.height());
                int offX = (rect.width() - bound) / 2;
                int offY = (rect.height() - bound) / 2;
                RectF cropRect = new RectF(offX, offY, offX + bound, offY +bound);
                RectF canvas = new RectF(0, 0, rect.width(),  rect.height());

                cropView.initCrop(cropRect, canvas, 0);
                cropView.setVisibility(VISIBLE);

            }
        });
    }

    /**
     * Unregisters on the application context, where show registered the receiver. Clearing the
     * field makes a second call do nothing.
     */
    private void unregisterConfigReceiver() {
        if (configReceiver != null) {
            getContext().getApplicationContext().unregisterReceiver(configReceiver);
            configReceiver = null;
        }
    }

    public void show() {
        WindowManager.LayoutParams params = OverlayParams.createOverlayParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;

        windowManager.addView(this, params);
        attached = true;

        // Drops any receiver left from an earlier show, so only one is registered at a time.
        unregisterConfigReceiver();
        configReceiver = new ConfigReceiver() {
            @Override
            public void onConfigChanged() {
                // On a change such as rotation, the views are rebuilt. Re-inflating re-runs the
                // posted task, which seeds a fresh square from the new size and discards the
                // previous crop.
                if (FloatCropWindow.this.attached) {
                    FloatCropWindow.this.removeAllViews();
                    FloatCropWindow.this.inflactLayout();
                }
            }
        };
        getContext().getApplicationContext().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    public void hide() {
        unregisterConfigReceiver();
        attached = false;
        // WindowManager.removeView requires the view to be attached, so hide is only valid after
        // show.
        windowManager.removeView(this);
    }
}
