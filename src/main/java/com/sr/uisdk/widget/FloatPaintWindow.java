/*
 * Full-screen overlay for drawing over the screen with a PaintView. A menu bar and a color panel
 * take turns being visible. The menu closes the window, requests a screenshot, opens the color
 * panel, and undoes or clears strokes. The panel's picker sets the paint color and its confirm
 * button returns to the menu. Two seek bars control transparency and stroke width. The constructor
 * runs initViews, which sets defaults of red, width 13 and 10 percent transparency. show adds the
 * view at full size, and hide removes it and notifies the CloseListener.
 */
package com.sr.uisdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sr.core.RecSdkManager;
import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.ui.ColorDragScrollView;
import com.sr.uisdk.ui.PaintView;
import com.sr.uisdk.utils.MediaFileHelper;
import com.sr.uisdk.utils.OverlayParams;

public class FloatPaintWindow extends LinearLayout {

    private WindowManager windowManager;
    private PaintView paintView;
    private CloseListener closeListener;

    private View paintLayout;
    private View colorLayout;
    private View menuLayout;
    private ColorDragScrollView colorPicker;
    private TextView alphaPercentText;

    /**
     * Set by show, cleared by hide, and reported by isShowing.
     */
    private boolean shown = false;

    public FloatPaintWindow(Context context, CloseListener listener) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        closeListener = listener;
        // strokeListener, alphaListener and defaultAlpha are instance fields initialized after
        // super() and before this call. initViews can therefore use them even though they are
        // declared further down.
        initViews();
    }

    private void initViews() {
        paintLayout = LayoutInflater.from(getContext()).inflate(ResourceIds.layout.float_paint_layout, null);

        paintView = paintLayout.findViewById(ResourceIds.id.vPaintView);
        colorLayout = paintLayout.findViewById(ResourceIds.id.sr_paint_color_layout);
        menuLayout = paintLayout.findViewById(ResourceIds.id.sr_paint_menu_layout);

        paintLayout.findViewById(ResourceIds.id.sr_paint_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        paintLayout.findViewById(ResourceIds.id.sr_paint_shot).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the path from MediaFileHelper.getImagePath to RecSdkManager.takeShotAlt.
                // The overlay stays open.
                RecSdkManager.takeShotAlt(getContext(), MediaFileHelper.getImagePath());
            }
        });
        paintLayout.findViewById(ResourceIds.id.sr_paint_color).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
        paintLayout.findViewById(ResourceIds.id.sr_paint_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paintView.undo();
            }
        });
        paintLayout.findViewById(ResourceIds.id.sr_paint_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPaint();
            }
        });

        paintLayout.findViewById(ResourceIds.id.ivColorSure).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        colorPicker = paintLayout.findViewById(ResourceIds.id.scrollColorPicker);
        colorPicker.setColorChangedListener(new ColorDragScrollView.ColorChangedListener() {
            @Override
            public void onColorChanged(int color, int index) {
                paintView.setPaintColor(color);
            }
        });

        SeekBar sbSubtitleColorAlpha = paintLayout.findViewById(ResourceIds.id.sbSubtitleColorAlpha);
        sbSubtitleColorAlpha.setOnSeekBarChangeListener(alphaListener);
        SeekBar sbStrokeWdith = paintLayout.findViewById(ResourceIds.id.sbStrokeWdith);
        // Maps the PaintView's current width onto 0 to 100, with 26 at the top; width 13 gives
        // progress 50. strokeListener ignores this change because it is not from the user.
        sbStrokeWdith.setProgress((int) (paintView.getStrokeWidth() * 100 / 26f));
        sbStrokeWdith.setOnSeekBarChangeListener(strokeListener);

        // Must be looked up before the setProgress call below, which fires alphaListener and
        // writes to this text view.
        alphaPercentText = paintLayout.findViewById(ResourceIds.id.tvColorAlphaPercent);
        sbSubtitleColorAlpha.setProgress(defaultAlpha);
        // Also called directly, because setProgress only fires the listener when the value
        // actually changes.
        setAlpha(defaultAlpha);
        // 13 is half of the 26 maximum used by the stroke-width mapping.
        paintView.setStrokeWidth(13);
        // The picker selection and the paint color are both set to red, so they start out
        // matching.
        colorPicker.setChecked(Color.RED);
        paintView.clear();
        paintView.setVisibility(View.VISIBLE);
        paintView.setCanDraw(true);
        paintView.setPaintColor(Color.RED);

        addView(paintLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The menu and the color panel exclude each other. showMenu and showColorPicker each show one
     * and hide the other.
     */
    private void showMenu() {
        menuLayout.setVisibility(VISIBLE);
        colorLayout.setVisibility(GONE);
    }

    private void clearPaint() {
        paintView.clear();
    }

    private void showColorPicker() {
        menuLayout.setVisibility(GONE);
        colorLayout.setVisibility(VISIBLE);
    }

    /**
     * Progress is the transparency percent. The text shows it, and the PaintView's alpha becomes 1
     * - progress/100; for example, 10 gives 0.9.
     */
    private void setAlpha(int progress) {
        alphaPercentText.setText(progress + "%");
        paintView.setAlpha(1.0f - progress / 100.0f);
    }

    private SeekBar.OnSeekBarChangeListener strokeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (paintView != null && fromUser) {
                // Inverse of the mapping in initViews: progress 50 gives (int) (26 * 0.5) = 13,
                // and progress 0 gives width 0. Only drags by the user apply.
                paintView.setStrokeWidth((int) (26 * progress / 100f));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private SeekBar.OnSeekBarChangeListener alphaListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Unlike the stroke bar, this listener also applies changes made by code.
            setAlpha(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Default transparency percent, applied to both the alpha bar and the PaintView.
     */
    private final int defaultAlpha = 10;

    public void show() {
        WindowManager.LayoutParams params = OverlayParams.createOverlayParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        // Pins the full-size overlay to the window origin.
        params.x = 0;
        params.y = 0;

        windowManager.addView(this, params);
        shown = true;
    }

    public void hide() {
        shown = false;
        // removeView requires the view to have been added by show.
        windowManager.removeView(this);
        if(closeListener != null) {
            // Notified after removal on every hide, including hide from the close button.
            closeListener.onClosed();
        }
    }

    public boolean isShowing() {
        return shown;
    }

    public interface CloseListener {
        void onClosed();
    }
}
