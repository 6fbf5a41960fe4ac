/*
 * Turns the project's models into the editor objects that sit over the scenes, converting model
 * times in seconds to engine times in ms. The subtitle, mask-subtitle, transition and effect
 * builders return lists for the caller to add, while the trailer and watermark are added to the
 * editor directly. Built captions and mask subtitles are bound back to the objects made for them.
 * The trailer is placed at the editor's current duration, so it has to come after the content is
 * in.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

import com.alvaza.VirtualVideo;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.Playable;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualTransition;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.Watermark;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.internal.EffectResourceImpl;
import com.alvaza.utils.MiscUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the editor objects that sit on top of the scenes (subtitles, watermark, trailer,
 * transitions, effects) and answers small questions about the project.
 */
public class EditorHelper {
    /**
     * Filter id of the random flicker effect, built by RandomEffectBuilder.
     */
    private static final int RANDOM_EFFECT_ID = 65552;

    /**
     * Each edge is rounded on its own, e.g. left 10.4 and right 20.6 become 10 and 21, an 11 px
     * width.
     */
    public static Rect toRect(RectF rectF) {
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
                Math.round(rectF.bottom));
    }

    /**
     * Segments of the plain subtitles and of every caption item. Items with an animation list are
     * built as subtitle effects, the rest by the sprite builder; each caption is bound to its
     * segments by item path.
     */
    public static List<SEO> buildSubtitles(List<CaptionLiteObject> subtitles, VirtualVideo.Size outputSize,
                                           CaptionSpriteBuilder builder, List<CaptionObject> captions) {
        List<SEO> result = new ArrayList<>();
        // The builder gets the output size before any item is built.
        builder.setOutputSize(outputSize);
        if (subtitles != null) {
            for (CaptionLiteObject subtitle : subtitles) {
                result.addAll(buildSegments(subtitle, outputSize, builder));
            }
        }
        if (captions != null) {
            for (CaptionObject caption : captions) {
                // The map keeps item order. An item whose path repeats replaces the earlier entry
                // in the map, though both items' segments stay in the result.
                Map<String, List<SEO>> map = new LinkedHashMap<>();
                for (CaptionLiteObject item : caption.getList()) {
                    List<SEO> segments = buildSegments(item, outputSize, builder);
                    map.put(item.getPath(), segments);
                    result.addAll(segments);
                }
                // Each caption is bound once all of its items are built.
                caption.bindInternalObject(map);
            }
        }
        return result;
    }

    private static List<SEO> buildSegments(CaptionLiteObject item, VirtualVideo.Size outputSize,
                                           CaptionSpriteBuilder builder) {
        if (item.isAnimTypeByAnimationList()) {
            return SubtitleEffectUtils.createSubtitles(item, outputSize);
        }
        return builder.build(item);
    }

    /**
     * Mask subtitles become blend visuals whose mask is the subtitle picture, over the subtitle's
     * time range, with the subtitle's filter.
     */
    public static List<BlendVisualM> buildMaskSubtitles(List<CaptionLiteObject> maskSubtitles,
                                                        VirtualVideo.Size outputSize) {
        List<BlendVisualM> result = new ArrayList<>();
        if (maskSubtitles == null) {
            return result;
        }
        for (CaptionLiteObject item : maskSubtitles) {
            int from = MiscUtils.s2ms(item.getTimelineStart());
            int to = MiscUtils.s2ms(item.getTimelineEnd());
            // Empty or reversed ranges are skipped, and their items are not bound.
            if (from >= to) {
                continue;
            }
            SEO seo = SubtitleEffectUtils.createSubtitle(item, outputSize);
            // The subtitle runs from 0 inside the blend, which is placed on the project timeline,
            // e.g. 2..5 s gives the subtitle 0..3000 and the blend 2000..5000.
            seo.setTimeline(0, to - from);
            BlendVisualM blend = new BlendVisualM(4, new MGroup(seo));
            blend.setTimeline(from, to);
            List<VisualFilterConfig> filters = item.getFilterList();
            if (filters != null && filters.size() > 0) {
                // Only the first filter in the list is applied.
                blend.setFilter(filters.get(0).getId(), filters.get(0).build());
            }
            item.bindInternalObject(blend);
            result.add(blend);
        }
        return result;
    }

    /**
     * One transition between each scene and the next one that has a transition set, joining the
     * built visuals of the two scenes.
     */
    public static List<VisualTransition> buildTransitions(List<Scene> scenes, List<VisualM> builtVisuals) {
        List<VisualTransition> result = new ArrayList<>();
        if (scenes == null || builtVisuals == null) {
            return result;
        }
        // Visuals are paired with scenes by index, and the last paired scene has no successor, so
        // 3 scenes give at most 2 transitions. The transition stored on scene i joins visual i and
        // visual i+1.
        int count = Math.min(scenes.size(), builtVisuals.size());
        for (int i = 0; i < count - 1; i++) {
            Transition transition = scenes.get(i).getTransition();
            if (transition == null || transition.getType() == null
                    || transition.getType() == TransitionType.TRANSITION_NULL) {
                continue;
            }
            // The custom filter type sends its own filter id; every other type sends its enum
            // ordinal.
            int transitionId = transition.getType() == TransitionType.TRANSITION_CUSTOM_FILTER_ID
                    ? transition.getFilterId() : transition.getType().ordinal();
            result.add(new VisualTransition(transitionId, MiscUtils.s2ms(transition.getDuration()),
                    builtVisuals.get(i), builtVisuals.get(i + 1)));
        }
        return result;
    }

    /**
     * The trailer picture or video follows the content.
     */
    public static void applyTrailer(Playable editor, Trailer trailer) {
        if (editor == null || trailer == null) {
            return;
        }
        MediaObject media;
        try {
            media = new MediaObject(trailer.getPath());
        } catch (InvalidArgumentException e) {
            // A path that MediaObject rejects adds nothing, and no error is raised.
            return;
        }
        int duration = MiscUtils.s2ms(trailer.getDuration());
        ImageObject image;
        // Video trailers become VideoObject and everything else an ImageObject, each given its
        // intrinsic length and size.
        if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            image = new VideoObject(media.getMediaPath(), MiscUtils.s2ms(media.getIntrinsicDuration()),
                    media.getWidthInternal(), media.getHeightInternal(), false);
        } else {
            image = new ImageObject(media.getMediaPath(), MiscUtils.s2ms(media.getIntrinsicDuration()),
                    media.getWidthInternal(), media.getHeightInternal());
        }
        // The trailer starts at the editor's current end, so the content must already be added.
        int start = editor.getDuration();
        image.setTimeline(start, start + duration);
        editor.addClip(image);
    }

    /**
     * The watermark picture over the watermark's time range (the whole project when it has none).
     */
    public static void applyWatermark(Watermark wm, EnhanceVideoEditor editor, VirtualVideo.Size outputSize,
                                      List<Scene> scenes) {
        if (wm == null || editor == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the bounds are read, both to check the file and to size the picture.
        BitmapFactory.decodeFile(wm.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }
        int from = MiscUtils.s2ms(wm.getStartTime());
        int to = MiscUtils.s2ms(wm.getEndTime());
        // An empty or reversed range falls back to 0 through the total scene length, e.g. a 10 s
        // project gives 0..10000.
        if (from >= to) {
            from = 0;
            to = MiscUtils.s2ms(getDuration(scenes));
        }
        ImageObject image = new ImageObject(wm.getPath(), to - from, options.outWidth, options.outHeight);
        // The placement is computed from the decoded picture size before the timeline is set.
        applyWatermark(wm, outputSize, options.outWidth, options.outHeight, image);
        image.setTimeline(from, to);
        editor.add(image);
    }

    /**
     * Places the watermark: a show rect (fractions of the output) is used as given; otherwise the
     * picture keeps its size and sits at its gravity, moved in by the x/y adjustments (fractions
     * of the output size).
     */
    public static void applyWatermark(Watermark watermark, VirtualVideo.Size size, int bmpWidth, int bmpHeight,
                                      ImageObject obj) {
        RectF showRect = watermark.getShowRect();
        Rect rect;
        if (showRect != null && !showRect.isEmpty()) {
            // Show-rect fractions are scaled by the output size, e.g. 0.5, 0.5, 1, 1 on 1280x720
            // gives 640, 360, 1280, 720.
            rect = toRect(new RectF(showRect.left * size.width, showRect.top * size.height,
                    showRect.right * size.width, showRect.bottom * size.height));
        } else {
            // The picture keeps its pixel size, cut down only to the output size; it is never
            // scaled up.
            int width = Math.min(bmpWidth, size.width);
            int height = Math.min(bmpHeight, size.height);
            int xAdj = Math.round(watermark.getXAdj() * size.width);
            int yAdj = Math.round(watermark.getYAdj() * size.height);
            rect = new Rect();
            // Gravity picks the edge and the adjustment moves the picture in from it, e.g.
            // RIGHT|BOTTOM on 1280x720 with xAdj 0.05 puts the right edge at 1280 - 64 = 1216.
            Gravity.apply(watermark.getGravity(), width, height, new Rect(0, 0, size.width, size.height),
                    xAdj, yAdj, rect);
        }
        obj.setShowRect(rect);
    }

    /**
     * Saves the frame of src at srcTime, scaled to the given size, to dst (PNG for a .png path,
     * otherwise JPEG).
     */
    public static boolean getSnapshot(String src, String dst, float srcTime, int outputWidth, int outputHeight) {
        if (src == null || dst == null || outputWidth <= 0 || outputHeight <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        try {
            // Seconds are truncated to ms, e.g. 1.2345 s becomes 1234.
            if (!EnhanceVideoEditor.getSnapshot(src, bitmap, (int) (srcTime * 1000), false)) {
                return false;
            }
            // The extension check ignores case, so ".PNG" also gives PNG. PNG ignores the quality
            // value of 100.
            Bitmap.CompressFormat format = dst.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            FileOutputStream out = new FileOutputStream(dst);
            try {
                return bitmap.compress(format, 100, out);
            } finally {
                // The stream is closed even when compress throws.
                out.close();
            }
        } catch (IOException e) {
            // A failure to open or close the file gives false; the bitmap is recycled on every
            // path.
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * The filter effects of the list; speed effects are not filters and are applied by the
     * build instead.
     */
    public static List<AnimationEffects> createAnimations(List<EffectResourceImpl> effects) {
        List<AnimationEffects> result = new ArrayList<>();
        if (effects == null) {
            return result;
        }
        for (EffectResourceImpl effect : effects) {
            EffectType type = effect.getEffectType();
            // Slow and reverse effects give no animation here.
            if (type == EffectType.SLOW || type == EffectType.REVERSE) {
                continue;
            }
            EffectBuilder builder;
            // A null config with this id goes to the random builder. Other effects need a config
            // or a filter id other than -1, and anything else is skipped.
            if (effect.getFilterConfig() == null && effect.getFilterId() == RANDOM_EFFECT_ID) {
                builder = new RandomEffectBuilder();
            } else if (effect.getFilterConfig() != null || effect.getFilterId() != -1) {
                builder = new SingleEffectBuilder(effect.getFilterId(), effect.getFilterConfig(),
                        effect.getApplyRange(), effect.getPipMediaObject());
            } else {
                continue;
            }
            // A builder may return several animations for one effect, and they are all kept.
            result.addAll(builder.build(effect.getStartTime(), effect.getEndTime(), effect));
        }
        return result;
    }

    /**
     * Sets the sound filter of the scene videos and original audios with the given path. Only
     * the custom type carries parameters, its strength clamped to 0..1.
     */
    public static void setMusicFilter(List<VideoObject> videoObjects, List<AudioObject> audioObjects, String path,
                                      MusicFilterType filterType, float filterEffect,
                                      MusicFilterType.MusicReverbOption[] customReverb,
                                      MusicFilterType.MusicReverbOption[] customEqualizer) {
        if (path == null) {
            return;
        }
        if (filterType == null) {
            // A null type is treated as the normal filter.
            filterType = MusicFilterType.MUSIC_FILTER_NORMAL;
        }
        boolean custom = filterType == MusicFilterType.MUSIC_FILTER_CUSTOM;
        // Strength is clamped, e.g. 1.5 becomes 1 and -0.2 becomes 0; it is used only for the
        // custom type.
        float strength = Math.min(1f, Math.max(0f, filterEffect));
        if (videoObjects != null) {
            for (VideoObject video : videoObjects) {
                // Matching uses exact path equality, and every object with that path is changed,
                // not just the first.
                if (path.equals(video.getPath())) {
                    // Each matching object gets its own parameter instance.
                    video.setFilter(filterType.ordinal(), custom
                            ? AudioObjectFactory.createFilterParams(strength, customReverb, customEqualizer) : null);
                }
            }
        }
        if (audioObjects != null) {
            for (AudioObject audio : audioObjects) {
                if (path.equals(audio.getPath())) {
                    audio.setFilter(filterType.ordinal(), custom
                            ? AudioObjectFactory.createFilterParams(strength, customReverb, customEqualizer) : null);
                }
            }
        }
    }

    /**
     * Total of the scene lengths in seconds.
     */
    public static float getDuration(List<Scene> scenes) {
        float duration = 0;
        if (scenes != null) {
            for (Scene scene : scenes) {
                // Null scenes are skipped, and a null or empty list gives 0.
                if (scene != null) {
                    duration += scene.getDuration();
                }
            }
        }
        return duration;
    }
}
