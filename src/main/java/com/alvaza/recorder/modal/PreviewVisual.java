/*
 * Wraps a VisualM render object as a preview layer and applies changes to it on the looper thread
 * of the handler's Handler. Static factories build image, blend, AE, watermark and filter layers,
 * and the setters return this so calls can be chained. runOnHandler runs a change at once on that
 * thread and otherwise posts it, so changes made from another thread take effect later but in the
 * order they were posted. The nested VisualFilter keeps an ordered list of filter configs and
 * pushes the whole list to the visual after each change.
 */
package com.alvaza.recorder.modal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;

import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.Watermark;
import com.alvaza.recorder.RecorderManager;
import com.alvaza.recorder.RecorderPreviewUtil;
import com.alvaza.recorder.api.RecorderConfig;
import com.alvaza.utils.aefragment.EditorHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * <b>预览的视觉对象</b>
 * <p>包括以下对象:</p><br>
 * <li>AE特效</li><br>
 * <li>滤镜</li>
 */

public class PreviewVisual {
    private float alpha;
    private float progress;
    protected final RecorderPreviewUtil handler;
    protected final VisualM visual;
    private VisualGroup group;

    /**
     * Reads the recorder's config on each call rather than caching it.
     */
    private RecorderConfig getConfig() {
        return RecorderManager.getInstance().getRecorderConfig();
    }

    /**
     * A visual with empty bounds is sized to the full video frame from the recorder config.
     * Because setBounds goes through runOnHandler, this may be posted when the constructor runs
     * off the handler's thread.
     */
    protected PreviewVisual(VisualM visualM, RecorderPreviewUtil handler) {
        this.handler = handler;
        this.visual = visualM;
        if (this.visual.getBounds().isEmpty()) {
            setBounds(new Rect(0, 0, getConfig().getVideoWidth(), getConfig().getVideoHeight()));
        }
    }

    public static AEFragmentLayer createAeLayer(int w, int h, RecorderPreviewUtil handler) {
        return new AEFragmentLayer(new ImageObject(2000, w, h), handler);
    }

    public static PreviewVisual createBlendLayer(int col, int bw, int bh, RecorderPreviewUtil handler) {
        BlendVisualM visualM = new BlendVisualM(0, col);
        visualM.setBlendWidth(bw);
        visualM.setBlendHeight(bh);
        return new PreviewVisual(visualM, handler);
    }

    /**
     * Decodes the watermark image and copies its pixels into a heap buffer whose array backs the
     * ImageObject. EditorHelper.applyWatermark then places it against the recorder's video size.
     * Returns null when decoding yields no bitmap or an IOException is thrown.
     */
    public static PreviewVisual createWatermarkLayer(Context context,Watermark watermark, RecorderPreviewUtil handler) {
        try {
            InputStream stream = EnhanceVideoEditor.openStream(context, watermark.getPath());

            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            if (bitmap != null) {
                try {
                    ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                    bitmap.copyPixelsToBuffer(buffer);

                    ImageObject obj = new ImageObject(1004, buffer.array(), bitmap.getWidth(), bitmap.getHeight());
                    EditorHelper.applyWatermark(watermark, new VirtualVideo.Size(RecorderManager.getInstance().getRecorderConfig().getVideoWidth(), RecorderManager.getInstance().getRecorderConfig().getVideoHeight()), bitmap.getWidth(), bitmap.getHeight(), obj);
                    return new PreviewVisual(obj, handler);
                } finally {
                    // Recycling is safe here because the pixels were already copied into the
                    // buffer's array.
                    bitmap.recycle();
                }
            }
        } catch (IOException e) {

        }

        return null;
    }

    /**
     * A blend layer of the given BlendVisualM mode, keying out chromaColor for a chroma blend.
     * option tells where the mask of a mask blend sits (1 beside, 2 below the colour).
     */
    public static PreviewVisual createBlend(int mode, int option, int chromaColor, RecorderPreviewUtil handler) {
        BlendVisualM visualM = new BlendVisualM(mode, 0);
        visualM.setChromaColor(chromaColor);
        return new PreviewVisual(visualM, handler);
    }

    public static PreviewVisual createImageLayer(int w, int h, RecorderPreviewUtil handler) {
        return new PreviewVisual(new ImageObject(0, w, h), handler);
    }

    /**
     * How far a timed layer is through its range, 0..1.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getId() {
        return visual.getId();
    }

    public VisualM getVisual() {
        return visual;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isAvailable() {
        return visual.isAvailable();
    }

    public PreviewVisual setIndex(final int index) {
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                visual.setIndex(index);
            }
        });

        return this;
    }

    public PreviewVisual setPosition(final int dx, final int dy) {
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                visual.setPosition(dx, dy);
            }
        });
        return this;
    }

    public PreviewVisual setBounds(final Rect bounds) {
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                visual.setBounds(bounds, null);
            }
        });
        return this;
    }

    public PreviewVisual setVisible(final boolean v) {
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                visual.setVisible(v);
            }
        });
        return this;
    }

    /**
     * The value is stored first because handler.applyLayer receives this object. alpha starts at
     * 0.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        handler.applyLayer(this);
    }

    protected void setGroup(VisualGroup group) {
        this.group = group;
    }

    /**
     * The looper comparison tells whether the caller is already on the handler's thread, so such
     * calls take effect before returning.
     */
    protected void runOnHandler(Runnable runnable) {
        if (handler.getHandler().getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            handler.getHandler().post(runnable);
        }
    }

    public void releaseVisual() {
        if (visual != null)
            visual.release();
    }

    /**
     * Removes the layer from the handler and then releases the visual, unlike detach, which only
     * removes it.
     */
    public void destroy() {
        this.handler.removeLayer(this);
        releaseVisual();
    }

    public int getIndex() {
        return visual.getIndex();
    }

    public VisualGroup getGroup() {
        return group;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            visual.release();
        } finally {
            super.finalize();
        }
    }

    public void detach() {
        handler.removeLayer(this);
    }

    public int getTrack() {
        return visual.getTrack();
    }

    public PreviewVisual setClip(final Rect rect) {
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                visual.setClip(rect, null);
            }
        });
        return this;
    }

    protected PreviewVisual setFilters(final List<VisualFilterConfig> filters) {
        // The list is copied before posting, so later changes to the caller's list, such as
        // VisualFilter's own list, cannot alter the runnable's view of it.
        final List<VisualFilterConfig> list = filters != null ? new ArrayList<>(filters) : null;
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                // The first filter replaces the visual's filters through setFilter, the rest are
                // appended, and applyFilters commits them. A null or empty list clears the filters
                // instead.
                if (list != null && list.size() > 0) {
                    visual.setFilter(list.get(0).getId(), list.get(0).build(), true);
                    for (int i = 1; i < list.size(); i++)
                        visual.addFilter(list.get(i).getId(), list.get(i).build());

                    visual.applyFilters();
                } else
                    visual.clearFilters(0);
            }
        });

        return this;
    }

    /**
     * Keeps face adjustment and skin beauty at the front of the filter list and the file-based
     * filter at the end. Example: skin beauty enabled, then face adjustment set, then a filter
     * path set gives the order [face, skin, file].
     */
    public static class VisualFilter extends PreviewVisual {
        private VisualFilterConfig.FaceAdjustment faceAdjustment;
        private VisualFilterConfig.SkinBeauty skinBeauty;
        private VisualFilterConfig filter;
        private List<VisualFilterConfig> filters = new ArrayList<>();

        VisualFilter(VisualM visualM, RecorderPreviewUtil handler) {
            super(visualM, handler);
            setPosition(0, 0);
            visualM.setOverlay(true);
        }

        public static VisualFilter createFilter(int width, int height, RecorderPreviewUtil handler) {
            return new VisualFilter(new ImageObject(1006, width, height), handler);
        }


        /**
         * The caller's object is copied rather than kept, so later edits to it have no effect
         * until it is passed in again. If the held copy had dropped out of the list, it is put
         * back at the front. Null removes it.
         */
        public VisualFilter setFaceAdjustment(VisualFilterConfig.FaceAdjustment faceAdjustment) {
            if(faceAdjustment != null) {
                if(this.faceAdjustment != null) {
                    this.faceAdjustment.copyValue(faceAdjustment);
                    if(filters.indexOf(this.faceAdjustment) == -1)
                        filters.add(0, this.faceAdjustment);
                } else {
                    this.faceAdjustment = faceAdjustment.copy();
                    filters.add(0, this.faceAdjustment);
                }

                setFilters(filters);
            } else {
                if(this.faceAdjustment != null) {
                    filters.remove(this.faceAdjustment);
                    this.faceAdjustment = null;
                    setFilters(filters);
                }
            }
            return this;
        }

        /**
         * Has an effect only after setSkinBeautyEnabled(true) has created the skin beauty entry;
         * otherwise the values are ignored.
         */
        public VisualFilter setSkinBeauty(VisualFilterConfig.SkinBeauty skin) {
            if(skinBeauty != null) {
                skinBeauty.copyValue(skin);
                setFilters(filters);
            }
            return this;
        }

        public VisualFilter setEnabled(final boolean enabled, final boolean threadPool) {
            runOnHandler(new Runnable() {
                @Override
                public void run() {
                    visual.setEnabled(enabled, threadPool);
                }
            });

            return this;
        }

        /**
         * A missing path removes the current file filter. The list is reapplied in every case,
         * even when nothing changed.
         */
        public void setFilterPath(Context context, String path) {
            if (FileUtils.isExist(context, path)) {
                if (filter != null) {
                    filter.setFilterFilePath(path);
                } else {
                    filter = new VisualFilterConfig(path);
                    filters.add(filter);
                }
            } else if (filter != null) {
                filters.remove(filter);
                filter = null;
            }
            setFilters(filters);
        }

        /**
         * Enabling twice keeps the one existing entry, and disabling when none exists returns
         * without reapplying.
         */
        public VisualFilter setSkinBeautyEnabled(boolean enabled) {
            if(enabled) {
                if(skinBeauty == null) {
                    skinBeauty = new VisualFilterConfig.SkinBeauty();
                    filters.add(0, skinBeauty);
                }
            } else {
                if(skinBeauty == null)
                    return this;

                filters.remove(skinBeauty);
                skinBeauty = null;
            }

            setFilters(filters);

            return this;
        }

        /**
         * Ignored until setFilterPath has created a file filter.
         */
        public void setFilterIntensity(float intensity) {
            if (filter != null) {
                filter.setDefaultValue(intensity);
                setFilters(filters);
            }
        }

    }
}
