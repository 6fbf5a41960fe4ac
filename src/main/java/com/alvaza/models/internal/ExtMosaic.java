/*
 * Wraps a segment and a group built on it, and produces a filtered blend layer timed to an
 * absolute line range. The constructor rebases the segment's own timeline to start at zero, while
 * createBlendVisual places the blend at lineFrom..lineTo. release() frees the group, the segment
 * and any blend created.
 */
package com.alvaza.models.internal;

import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.VisualFilterConfig;

public class ExtMosaic {
    private int lineFrom;
    private int lineTo;
    /**
     * Transient, so default Java serialization skips the segment and the group below.
     */
    private transient SEO segment;
    private BlendVisualM blendVisual;
    private transient MGroup group;
    private float value = 0.5F;
    private DewatermarkObject.Type type;

    /**
     * An instance built through this constructor has null segment and group, which release()
     * handles through its null checks.
     */
    private ExtMosaic() {
    }

    public ExtMosaic(SEO seo, int lineFrom, int lineTo, DewatermarkObject.Type type, float value) {
        this.segment = seo;
        // The segment gets a zero-based span of the same length as the line range, e.g. lineFrom
        // 1000, lineTo 3000 gives 0..2000 here.
        this.segment.setTimeline(0, lineTo - lineFrom);
        this.group = new MGroup(seo);
        this.lineFrom = lineFrom;
        this.lineTo = lineTo;
        this.value = value;
        this.type = type;
    }

    public SEO getSegment() {
        return segment;
    }

    /**
     * The group is recycled before the segment is released; blendVisual is nulled so
     * getBlendVisual returns null afterwards.
     */
    public void release() {
        if (group != null) {
            group.recycle();
            group = null;
        }
        if (segment != null) {
            segment.release();
        }
        if (blendVisual != null) {
            blendVisual.release();
            blendVisual = null;
        }
    }

    public BlendVisualM createBlendVisual() {
        // filter id depends on the mosaic type
        int filterId = type == DewatermarkObject.Type.blur ? VisualFilterConfig.FILTER_ID_GAUSSIAN_BLUR : 65554;
        VisualFilterConfig vfc = new VisualFilterConfig(filterId);
        // value is 0.5 unless the constructor overrides it.
        vfc.setDefaultValue(value);
        blendVisual = new BlendVisualM(4, group);
        // Uses the absolute range, e.g. 1000..3000, unlike the segment's zero-based span.
        blendVisual.setTimeline(lineFrom, lineTo);
        blendVisual.setFilter(vfc.getId(), vfc.build());
        return blendVisual;
    }

    public BlendVisualM getBlendVisual() {
        return blendVisual;
    }

    @Override
    public String toString() {
        return "ExtMosaic{"
                + "hash=" + hashCode() + "" + ", mMGroup=" + group + ", lineFrom="
                + lineFrom + ", lineTo=" + lineTo + ", value=" + value + "}";
    }

}
