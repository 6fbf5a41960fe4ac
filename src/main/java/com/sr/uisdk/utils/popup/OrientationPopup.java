/*
 * Shows a focusable drop-down under an anchor view with three rows that store orientation 0, 1 or
 * 2 through SrConfig.setOrientation, dismiss the popup and notify the SelectionListener. While the
 * popup is open, the host activity window's alpha moves between 1.0 and 0.8. showPopup starts the
 * dimming pass and the dismiss listener starts the restoring pass. Both passes share the animator,
 * the direction flag and the last alpha, which are kept in fields. showPopup must run before
 * startAnimation, because only showPopup creates the animator.
 */
package com.sr.uisdk.utils.popup;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.utils.FloatValueAnimator;
import com.sr.uisdk.utils.SrConfig;
import com.alvaza.base.lib.utils.CoreUtils;

/**
 * Drop-down for picking the recording orientation, saved through SrConfig. Opening it fades the host
 * window's alpha down and closing fades it back.
 */
public class OrientationPopup {

    private Activity activity;
    private SelectionListener listener;
    private FloatValueAnimator animator;

    public OrientationPopup(Activity activity, SelectionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Last alpha written to the activity window; it starts fully opaque.
     */
    private float scale = 1.0f;
    /**
     * Direction of the next pass. When false, an animated value v becomes alpha 1.8 - v (dimming);
     * when true, v is used as the alpha (restoring). Each finished pass flips it.
     */
    private boolean reversed = false;

    /**
     * Writes the alpha into the window's layout attributes. On API 23 and later it also adds
     * FLAG_DIM_BEHIND on every call.
     */
    private void setWindowAlpha(float value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = value;
        activity.getWindow().setAttributes(lp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void startAnimation() {
        animator.setRange(0.8f, 1.0f, 500);
        animator.setUpdateListener(new FloatValueAnimator.ValueUpdateListener() {
            @Override
            public void onValueUpdate(float value) {
                // Example: v = 0.8 gives alpha 1.0 forward and 0.8 reversed, and v = 1.0 gives 0.8
                // forward and 1.0 reversed, so the two directions mirror each other.
                scale = reversed ? value : 1.8f - value;
                setWindowAlpha(scale);
            }
        });
        animator.setEndListener(new FloatValueAnimator.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Flipping here makes the pass after a dim a restore. The dismiss listener also
                // forces the flag to true before restoring.
                reversed = !reversed;
            }
        });

        animator.start();
    }

    public void showPopup(View anchor) {
        animator = new FloatValueAnimator();
        View pop = LayoutInflater.from(activity).inflate(ResourceIds.layout.sr_pop_orientation_layout, null);
        // The final true makes the popup focusable, so it takes focus while it is open.
        final PopupWindow popupWindow = new PopupWindow(pop,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        pop.findViewById(ResourceIds.id.autoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is saved before dismissing, so SrConfig already holds the new value
                // when either onSelected call runs. Landscape saves 1 and portrait saves 2.
                SrConfig.setOrientation(0);
                popupWindow.dismiss();
                listener.onSelected();
            }
        });
        pop.findViewById(ResourceIds.id.landscapeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SrConfig.setOrientation(1);
                popupWindow.dismiss();
                listener.onSelected();
            }
        });
        pop.findViewById(ResourceIds.id.portraitLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SrConfig.setOrientation(2);
                popupWindow.dismiss();
                listener.onSelected();
            }
        });

        popupWindow.setTouchable(true);

        // Together with the background drawable, this lets a tap outside the popup dismiss it and
        // run the dismiss listener.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Places the popup 35 dp left of the anchor's left edge and 10 px below the anchor.
        popupWindow.showAsDropDown(anchor, -CoreUtils.dpToPixel(35), 10);
        // Relies on reversed being false here. That holds after a finished show–dismiss cycle,
        // because the restoring pass flips it back.
        startAnimation();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Forced to true so the restoring pass runs even if the dimming pass has not yet
                // flipped the flag.
                reversed = true;
                startAnimation();
                // This listener also fires on outside-tap dismissal, so onSelected can arrive
                // without any row being chosen.
                listener.onSelected();
            }
        });
    }

}
