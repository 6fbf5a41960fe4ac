package com.dalrivio.lite.quik;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * The Quik templates: the list the template bar shows, the picked template, and the layout of the
 * host's scenes for it (Slice by SliceTransitionBuilder, the others by SceneAnimationPlanner).
 * Rects given to the builders are fractions of the frame (0..1); the canvas rect has the output's
 * aspect (width / height) at height 1.
 */
public class QuikHandler {

    /**
     * Order of the template bar.
     */
    public enum QuikTemplate {
        Grammy,
        Boxed,
        Epic,
        Slice,
        Sunny,
        Radical,
        Love,
        Collage,
        Jolly,
        Light
    }

    public static class TemplateInfo {
        private final QuikTemplate template;
        private final int icon;
        private final String musicPath;
        private final String videoPath;
        private final String lottie;
        private final String name;
        /**
         * True for the first five templates of the bar.
         */
        private final boolean featured;

        public TemplateInfo(QuikTemplate template, int icon, String musicPath, String name, boolean featured) {
            this.template = template;
            this.icon = icon;
            this.musicPath = musicPath;
            this.videoPath = null;
            this.lottie = null;
            this.name = name;
            this.featured = featured;
        }

        /**
         * A template played from a video (Light): its music, its video and its lottie file, whose
         * name is the template's name.
         */
        public TemplateInfo(QuikTemplate template, int icon, String musicPath, String videoPath, String lottie, boolean featured) {
            this.template = template;
            this.icon = icon;
            this.musicPath = musicPath;
            this.videoPath = videoPath;
            this.lottie = lottie;
            this.name = lottie.substring(0, lottie.lastIndexOf('.'));
            this.featured = featured;
        }

        public int getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Told when another template is picked, so the host rebuilds its preview.
     */
    public interface Callback {
        void onTemplateChanged(TemplateInfo info);
    }

    private final List<TemplateInfo> mItems = new ArrayList<>();
    private TemplateInfo mCurrent;
    private Callback mCallback;
    private List<Scene> mScenes;
    private final List<Scene> mSources = new ArrayList<>();
    private float mAspect;

    /**
     * The music of each template; folderPath (ending with a separator) holds Light's files, and an
     * empty one leaves Light out.
     */
    public QuikHandler(String grammyPath, String boxedPath, String epicPath, String slicePath, String sunnyPath,
                       String radicalPath, String lovePath, String collagePath, String jollyPath, String folderPath) {
        TemplateListBuilder.addTemplates(mItems, grammyPath, boxedPath, epicPath, slicePath, sunnyPath,
                radicalPath, lovePath, collagePath, jollyPath, folderPath);
    }

    public List<TemplateInfo> getItems() {
        return mItems;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * The host's scenes, which each picked template lays out anew from the scenes as given here;
     * aspect is the output's (width / height).
     */
    public void setScenes(List<Scene> scenes, float aspect) {
        mScenes = scenes;
        mAspect = aspect;
        mSources.clear();
        for (Scene scene : scenes) {
            mSources.add(scene.copy());
        }
    }

    public void setTemplate(TemplateInfo info) {
        mCurrent = info;
        if (mScenes != null) {
            mScenes.clear();
            for (Scene source : mSources) {
                Scene scene = source.copy();
                if (info.template == QuikTemplate.Slice) {
                    SliceTransitionBuilder.applySliceTransition(scene, mAspect);
                } else {
                    SceneAnimationPlanner.applyTransitions(scene, mAspect);
                }
                mScenes.add(scene);
            }
        }
        if (mCallback != null) {
            mCallback.onTemplateChanged(info);
        }
    }

    /**
     * The canvas of the output: aspect (width / height) wide and 1 high; no aspect gives a square.
     */
    static RectF getCanvasRect(float aspect) {
        return new RectF(0, 0, aspect > 0 ? aspect : 1, 1);
    }

    /**
     * r, in fractions of the canvas, in canvas units.
     */
    static RectF mapRect(RectF canvasRect, RectF r) {
        return new RectF(canvasRect.left + r.left * canvasRect.width(),
                canvasRect.top + r.top * canvasRect.height(),
                canvasRect.left + r.right * canvasRect.width(),
                canvasRect.top + r.bottom * canvasRect.height());
    }

    /**
     * A new rect scaled by scale about r's centre.
     */
    static RectF scaleRect(RectF r, float scale) {
        float halfWidth = r.width() * scale / 2;
        float halfHeight = r.height() * scale / 2;
        return new RectF(r.centerX() - halfWidth, r.centerY() - halfHeight,
                r.centerX() + halfWidth, r.centerY() + halfHeight);
    }

    /**
     * A portrait video in the canvas is shown whole, fitted inside the frame, not cropped.
     */
    static void fitPortraitVideo(MediaObject media, float aspect) {
        media.setClipRect(new Rect(0, 0, media.getWidth(), media.getHeight()));
        media.setShowRectF(new RectF(0, 0, 1f, 1f));
        media.setAspectRatioFitMode(AspectRatioFitMode.KEEP_ASPECTRATIO);
    }
}
