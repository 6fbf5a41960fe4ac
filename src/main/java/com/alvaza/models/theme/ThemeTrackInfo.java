/*
 * Parses a JSON track of keyframes and turns each adjacent pair of keyframes into a move
 * animation. Keyframe times arrive in seconds and are stored multiplied by 1000. Positions arrive
 * as centers and become bounds normalized to the track's width and height, computed with the
 * shared matrix from MvTemplateFactory. getAnimations finds the gray flag among the owning theme's
 * effects and sets it on each animation.
 */
package com.alvaza.models.theme;

import android.graphics.RectF;
import android.text.TextUtils;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VisualM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ThemeTrackInfo {

    private static class TrackKeyframe {
        int time;
        float left;
        float top;
        int centerX;
        int centerY;
        float scaleX;
        float scaleY;
        RectF bounds;
        RectF scaledBounds;
        int fadeIn;
        int fadeOut;

        static TrackKeyframe parse(int width, int height, JSONObject object) throws JSONException {
            TrackKeyframe keyframe = new TrackKeyframe();
            // Seconds to thousandths, truncated: tp 1.25 gives 1250.
            keyframe.time = (int) (object.getDouble("tp") * 1000);
            // x and y are centers, so subtracting half the size gives the top-left corner, e.g.
            // width 720 with x 360 gives left 0.
            keyframe.left = (float) object.getDouble("x") - width / 2.0f;
            keyframe.top = (float) object.getDouble("y") - height / 2.0f;
            keyframe.centerX = object.getInt("cx");
            keyframe.centerY = object.getInt("cy");
            keyframe.scaleX = (float) object.getDouble("sw");
            // A zero scale is treated as 1, that is, no scaling.
            keyframe.scaleX = keyframe.scaleX == 0.0f ? 1.0f : keyframe.scaleX;
            keyframe.scaleY = (float) object.getDouble("sh");
            keyframe.scaleY = keyframe.scaleY == 0.0f ? 1.0f : keyframe.scaleY;
            keyframe.bounds = new RectF(keyframe.left, keyframe.top, keyframe.left + width, keyframe.top + height);
            // When both scales exceed 1, bounds stay unscaled and the clip rect is the full frame
            // shrunk by 1/scale about the center point: width 720, height 1280 and scale 2 about
            // (360, 640) give 180, 320, 540, 960, which normalize to 0.25, 0.25, 0.75, 0.75.
            if (keyframe.scaleX > 1.0f && keyframe.scaleY > 1.0f) {
                RectF rect = new RectF(0, 0, width, height);
                keyframe.scaledBounds = new RectF(rect);
                // The matrix is shared, so it is reset before each use to drop earlier transforms.
                MvTemplateFactory.getInstance().matrix.reset();
                MvTemplateFactory.getInstance().matrix.setScale(1 / keyframe.scaleX, 1 / keyframe.scaleY, keyframe.centerX, keyframe.centerY);
                MvTemplateFactory.getInstance().matrix.mapRect(keyframe.scaledBounds, rect);
                keyframe.scaledBounds.left = keyframe.scaledBounds.left / width;
                keyframe.scaledBounds.right = keyframe.scaledBounds.right / width;
                keyframe.scaledBounds.top = keyframe.scaledBounds.top / height;
                keyframe.scaledBounds.bottom = keyframe.scaledBounds.bottom / height;
            } else if (keyframe.scaleX != 1.0f || keyframe.scaleY != 1.0f) {
                RectF rect = new RectF(keyframe.bounds);
                MvTemplateFactory.getInstance().matrix.reset();
                MvTemplateFactory.getInstance().matrix.setScale(keyframe.scaleX, keyframe.scaleY, keyframe.centerX, keyframe.centerY);
                MvTemplateFactory.getInstance().matrix.mapRect(keyframe.bounds, rect);
            }
            // Normalizes to fractions of the track size, so bounds equal to the full frame become
            // 0, 0, 1, 1.
            keyframe.bounds.left = keyframe.bounds.left / width;
            keyframe.bounds.right = keyframe.bounds.right / width;
            keyframe.bounds.top = keyframe.bounds.top / height;
            keyframe.bounds.bottom = keyframe.bounds.bottom / height;
            keyframe.fadeIn = (int) (object.getDouble("fi") * 1000);
            keyframe.fadeOut = (int) (object.getDouble("fo") * 1000);
            return keyframe;
        }
    }

    private ThemeTrackInfo(int beginTime, int duration, int width, int height, String type, List<TrackKeyframe> keyframes) {
        this.beginTime = beginTime;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.type = TextUtils.isEmpty(type) ? "normal" : type;
        this.keyframes = keyframes;
    }

    final int beginTime;
    final int duration;
    final int width;
    final int height;
    final String type;
    final List<TrackKeyframe> keyframes;

    /**
     * Returns null after printing the stack trace if any required key is missing or malformed, so
     * one bad keyframe drops the whole track; an empty type becomes "normal".
     */
    public static ThemeTrackInfo parse(JSONObject object) {
        try {
            JSONArray array = object.getJSONArray("tracks");
            int width = object.getInt("w");
            int height = object.getInt("h");

            List<TrackKeyframe> keyframes = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                TrackKeyframe keyframe = TrackKeyframe.parse(width, height, array.getJSONObject(i));
                if (keyframe != null) {
                    keyframes.add(keyframe);
                }
            }
            return new ThemeTrackInfo((int) (object.getDouble("begintime") * 1000), (int) (object.getDouble("duration") * 1000), width, height, object.getString("type"), keyframes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<TimelineM> getAnimations(ThemeInfo info) {
        // With no keyframes the result is null, not an empty list.
        if (keyframes.size() > 0) {
            List<TimelineM> animations = new ArrayList<>();
            // the gray flag comes from the first built-in effect
            int buildinGrayFlag = 0;
            for (ThemeEffectInfo effect : info.getEffects()) {
                if ("buildin".equalsIgnoreCase(effect.getFilterType())) {
                    buildinGrayFlag = effect.getBuildinGrayFlag();
                    break;
                }
            }
            for (int i = 0; i < keyframes.size(); i++) {
                // N keyframes give at most N-1 animations, and a pair is skipped when the later
                // keyframe's time is not positive. Times are capped at the track duration and
                // shifted by beginTime, e.g. beginTime 2000, duration 3000 and times 0, 1500, 4000
                // give 2000 to 3500 and 3500 to 5000.
                if (i + 1 < keyframes.size() && keyframes.get(i + 1).time > 0) {
                    TrackKeyframe firstKeyframe = keyframes.get(i);
                    TrackKeyframe nextKeyframe = keyframes.get(i + 1);
                    AnimationEffects animation = new AnimationEffects(VisualM.AnimationType.MOVE,
                            beginTime + Math.min(firstKeyframe.time, duration),
                            beginTime + Math.min(nextKeyframe.time, duration));
                    animation.setShowRect(firstKeyframe.bounds, nextKeyframe.bounds);
                    animation.setClipRect(firstKeyframe.scaledBounds, nextKeyframe.scaledBounds);
                    animation.setGrayFlag(buildinGrayFlag);
                    // The fade-in comes from the earlier keyframe and the fade-out from the later
                    // one.
                    animation.setFade(firstKeyframe.fadeIn, nextKeyframe.fadeOut);
                    animations.add(animation);
                }
            }
            return animations;
        }
        return null;
    }
}
