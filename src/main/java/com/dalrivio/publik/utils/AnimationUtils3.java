/*
 * Shows the view at full opacity, waits 300 ms, then fades it to clear over 500 ms and finally
 * makes it INVISIBLE. A null view is ignored.
 */
package com.dalrivio.publik.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The play-state icon shown over a player: once playback starts it fades out.
 */
public class AnimationUtils3 {

    public static void fadeOut(Context context, final View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(500);
        animation.setStartOffset(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An alpha animation does not change the view's own visibility, so without this
                // the view would be drawn again at full opacity once the fade ends.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
