/*
 * Small overlay centered on the real display, with a paint switch, a screenshot switch and a close
 * button. Tapping either switch first hides the window and then reports the switch's new state
 * through ToolsListener. The listener therefore gets onDismissed before onPaintToggled or
 * onShotToggled. show sizes the window from dimension resources; hide removes it and always fires
 * onDismissed.
 */
package com.sr.uisdk.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.api.LocaleHelper;
import com.sr.uisdk.utils.OverlayParams;

public class FloatToolsWindow extends LinearLayout {

    private WindowManager windowManager;
    private View toolsLayout;
    private Switch paintSwitch;
    private Switch shotSwitch;

    private ToolsListener listener;
    /**
     * Locale-wrapped context used to inflate the layout, so it follows LocaleHelper's language.
     */
    private Context appContext;

    public interface ToolsListener {
        void onPaintToggled(boolean paintOn);
        void onShotToggled(boolean shotOn);
        void onDismissed();
    }

    /**
     * Set by show, cleared by hide, and returned by isShowing.
     */
    private boolean shown = false;

    public FloatToolsWindow(Context ctx, ToolsListener listener) {
        super(ctx);
        Context context = LocaleHelper.wrapContext(ctx, LocaleHelper.getLanguage(ctx));
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        appContext = context;
        this.listener = listener;
        initViews();
    }

    private void initViews() {
        toolsLayout = LayoutInflater.from(appContext).inflate(ResourceIds.layout.float_tools_layout, null);
        toolsLayout.findViewById(ResourceIds.id.ivClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        shotSwitch = toolsLayout.findViewById(ResourceIds.id.swShot);
        // A Switch toggles before its click listener runs, so isChecked here is the state the user
        // just chose.
        shotSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide runs first, so the listener receives onDismissed before onShotToggled.
                hide();
                if(listener != null) {
                    listener.onShotToggled(shotSwitch.isChecked());
                }
            }
        });
        paintSwitch = toolsLayout.findViewById(ResourceIds.id.swPaint);
        paintSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the shot switch: onDismissed arrives before onPaintToggled.
                hide();
                if(listener != null) {
                    listener.onPaintToggled(paintSwitch.isChecked());
                }
            }
        });
        addView(toolsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void show() {
        WindowManager.LayoutParams params = OverlayParams.createOverlayParams();
        params.width = getResources().getDimensionPixelSize(ResourceIds.dimen.float_tools_w);
        params.height = getResources().getDimensionPixelSize(ResourceIds.dimen.float_tools_h);

        DisplayMetrics meric = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(meric);
        // Centers the window using the real display size. A 600 px wide window on a 1080 px
        // display gets x = 240, and y is computed the same way from the height.
        params.x = (meric.widthPixels - params.width) / 2;
        params.y = (meric.heightPixels - params.height) / 2;

        windowManager.addView(this, params);
        shown = true;

    }

    public void hide() {
        shown = false;
        // removeView requires a prior show. onDismissed fires on every hide, whether it comes from
        // the close button or from either switch.
        windowManager.removeView(this);
        if(listener != null) {
            listener.onDismissed();
        }
    }

    public boolean isShowing() {
        return shown;
    }
}
