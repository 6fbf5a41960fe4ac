/*
 * Shows a focusable drop-down under an anchor with three rows that store quality 2, 1 or 0 through
 * SrConfig.setQuality, dismiss the popup and notify the SelectionListener. Opening the popup
 * starts an animator pass that lowers the host window's alpha from 1.0 toward 0.8. Dismissing it
 * starts a reverse pass back to 1.0. Both passes share the animator, the direction flag and the
 * last alpha, which are kept in fields. showPopup creates the animator, so it must be called
 * before startAnimation.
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
 * Drop-down for picking the recording quality, saved through SrConfig. Opening it fades the host
 * window's alpha down and closing fades it back.
 */
public class SizePopup {

    private Activity activity;
    private SelectionListener listener;
    private FloatValueAnimator animator;

    public SizePopup(Activity activity, SelectionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Last alpha applied to the activity window; it starts fully opaque.
     */
    private float scale = 1.0f;
    /**
     * When false, the animated value v maps to alpha 1.8 - v and the window dims. When true, v is
     * the alpha and the window restores. The end listener flips it after each pass.
     */
    private boolean reversed = false;

    /**
     * Sets the window alpha through its layout attributes. On API 23 and later it also adds
     * FLAG_DIM_BEHIND on each call.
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
                // Example: v = 0.9 gives 0.9 either way. v = 1.0 gives 0.8 when dimming and 1.0
                // when restoring.
                scale = reversed ? value : 1.8f - value;
                setWindowAlpha(scale);
            }
        });
        animator.setEndListener(new FloatValueAnimator.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Flipping here makes a finished dim pass leave the flag ready for the restoring
                // pass.
                reversed = !reversed;
            }
        });

        animator.start();
    }

    public void showPopup(View anchor) {
        // A new animator per popup; the direction is set explicitly on show and on dismiss.
        animator = new FloatValueAnimator();
        View pop = LayoutInflater.from(activity).inflate(ResourceIds.layout.sr_pop_size_layout, null);
        // The true argument makes the popup focusable while it is shown.
        final PopupWindow popupWindow = new PopupWindow(pop,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Each row is looked up so its listener can be attached. fhd maps to 2, hd to 1 and sd to
        // 0.
        View fhdLayout = pop.findViewById(ResourceIds.id.fhdLayout);
        View hdLayout = pop.findViewById(ResourceIds.id.hdLayout);
        View sdLayout = pop.findViewById(ResourceIds.id.sdLayout);

        fhdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SrConfig is updated before dismiss, so it already holds the new quality when the
                // dismiss listener and this handler each call onSelected.
                SrConfig.setQuality(2);
                popupWindow.dismiss();
                listener.onSelected();
            }
        });
        hdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SrConfig.setQuality(1);
                popupWindow.dismiss();
                listener.onSelected();
            }
        });
        sdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SrConfig.setQuality(0);
                popupWindow.dismiss();
                listener.onSelected();
            }
        });

        popupWindow.setTouchable(true);

        // With a background set, outside taps dismiss the popup and trigger the restoring pass.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Places the popup 25 dp left of the anchor and 10 px below it.
        popupWindow.showAsDropDown(anchor, -CoreUtils.dpToPixel(25), 10);
        // Reset so the opening pass always dims, whatever state an earlier unfinished pass left
        // behind.
        reversed = false;
        startAnimation();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Forced to true so the window's alpha returns toward 1.0 regardless of the flag's
                // current value.
                reversed = true;
                startAnimation();
                // This runs for every dismissal, including outside taps where no quality was
                // chosen.
                listener.onSelected();
            }
        });
    }

}
