// Stand-in for com.animation.core.AnimationPlayer of the renamed animation renderer (not served
// by any registry): plays an AnimationComposition onto a canvas. Written from its callers
// (FragTimeLineInfo). The stand-in keeps the state it is given and draws nothing.
package com.animation.core;

import android.content.Context;

import com.alvaza.graphics.Canvas;
import com.anim.core.PermissionChecker;
import com.anim.core.asset.ImageAssetManager;
import com.alvaza.models.internal.FragmentInfoImpl;
import com.alvaza.utils.aefragment.LottieThumb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnimationPlayer {
    private final Context context;
    private boolean readFromAssets;
    private FragmentInfoImpl fragmentInfo;
    private String imagesFolder;
    private AnimationComposition composition;
    private float progress;
    private boolean loop;
    private boolean stopped;
    private final List<LottieThumb> segments = new ArrayList<>();
    private final List<LottieThumb> extraSegments = new ArrayList<>();
    private ImageAssetManager assetManager;

    public AnimationPlayer(Context context) {
        this.context = context;
    }

    public void setReadFromAssets(boolean readFromAssets) {
        this.readFromAssets = readFromAssets;
    }

    public void setFragmentInfo(FragmentInfoImpl fragmentInfo) {
        this.fragmentInfo = fragmentInfo;
    }

    public void setImagesFolder(String imagesFolder) {
        this.imagesFolder = imagesFolder;
    }

    public void setComposition(AnimationComposition composition) {
        this.composition = composition;
    }

    /**
     * Time in ms; turned into progress over the composition's duration.
     */
    public void seekTo(float timeMs) {
        if (composition != null && composition.getDuration() > 0) {
            setProgress(timeMs / composition.getDuration());
        }
    }

    /**
     * Progress 0..1; values outside are clamped.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        stopped = false;
    }

    public void draw(Canvas canvas) {
        // Nothing is drawn: the stand-in has no renderer.
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        stop();
        composition = null;
        fragmentInfo = null;
        segments.clear();
        extraSegments.clear();
    }

    /**
     * The animation's image assets, made on first use. The stand-in parses no assets, so the map
     * of them is empty.
     */
    public ImageAssetManager getAssetManager() {
        if (assetManager == null) {
            assetManager = new ImageAssetManager(context, null, new HashMap<String, PermissionChecker>(), false);
        }
        return assetManager;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void applySegments(List<LottieThumb> segments, List<LottieThumb> extraSegments,
                              FragmentInfoImpl fragmentInfo) {
        this.segments.clear();
        this.extraSegments.clear();
        if (segments != null) {
            this.segments.addAll(segments);
        }
        if (extraSegments != null) {
            this.extraSegments.addAll(extraSegments);
        }
        this.fragmentInfo = fragmentInfo;
    }
}
