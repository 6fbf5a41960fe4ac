/*
 * Converts a normalized rectangle to pixel coordinates, and attaches a template's entry and exit
 * animations to a visual. apply schedules animation 1 from time zero for its own length. It
 * schedules animation 2 so that it ends exactly at the given duration. It then commits the visual
 * only when the call is marked last and at least one animation was added.
 */
package com.alvaza.utils.aefragment;

import android.graphics.RectF;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.internal.SimpleAnimation;
import com.alvaza.models.internal.animation.AnimationConfig;
import com.alvaza.utils.MiscUtils;

public class AnimationHelper {
    /**
     * Scales a copy of a 0–1 rectangle by the size, so left 0.25 on a width of 800 becomes 200.
     * The input is left unchanged, and null yields null.
     */
    public static RectF toPixels(RectF rectF, VirtualVideo.Size size) {
        if (rectF != null) {
            RectF tmp = new RectF(rectF);
            tmp.left *= size.width;
            tmp.right *= size.width;
            tmp.top *= size.height;
            tmp.bottom *= size.height;
            return tmp;
        }
        return null;
    }


    /**
     * Treats this call as the last one, so the visual is committed whenever an animation was
     * added.
     */
    public static void apply(AnimationConfig templateConfig, VisualM visualM, int duration) {
        apply(templateConfig, visualM, true, duration);
    }

    public static void apply(AnimationConfig templateConfig, VisualM visualM, boolean isLast, int duration) {
        if (visualM == null) {
            return;
        }
        int count = 0;

        SimpleAnimation fadein = templateConfig.getAnimation(1);

        if (fadein != null && fadein.getDuration() > 0) {
            VisualM.TimeRange range = new VisualM.TimeRange();
            range.setRange(0, MiscUtils.s2ms(fadein.getDuration()));
            visualM.addAnimation(fadein.getAnimId(), range, true);
            count++;
        }

        SimpleAnimation fadeout = templateConfig.getAnimation(2);
        if (fadeout != null && fadeout.getDuration() > 0) {
            VisualM.TimeRange range = new VisualM.TimeRange();
            range.setDuration(MiscUtils.s2ms(fadeout.getDuration()));
            // Anchors the exit to the end of the clip: with duration 5000 and an exit converting
            // to 1500, the range is 3500 to 5000.
            range.setRange(duration - MiscUtils.s2ms(fadeout.getDuration()), duration);
            // The third argument is true only when no entry animation was added in this call.
            visualM.addAnimation(fadeout.getAnimId(), range, count == 0);
            count++;
        }

        if (isLast && count > 0) {
            visualM.commit();
        }

    }
}
