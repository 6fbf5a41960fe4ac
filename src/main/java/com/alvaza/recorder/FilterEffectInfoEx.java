/*
 * Wraps a filter effect for the camera preview by building a filter layer from its config and
 * adding it to the camera layers in a hidden state. Each applyTime call shows or hides the layer
 * and sets its progress from where the time falls in the effect's millisecond range. Setters for
 * id, config and range push the filter to the layer again through copyFrom. setActive freezes
 * currentTime at the recorder position, and reset hides the layer and clears that state.
 */
package com.alvaza.recorder;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.api.RecorderFilterEffectCtrl;
import com.alvaza.recorder.modal.PreviewVisual;
import com.alvaza.recorder.modal.RecorderFilterRenderer;

class FilterEffectInfoEx extends EffectInfo implements RecorderFilterEffectCtrl {

    private boolean visible = true;
    private PreviewVisual visual;
    private RecorderPreviewUtil previewUtil;
    private int startMillis;
    private int endMillis;
    /**
     * While true, applyTime stops overwriting currentTime.
     */
    private boolean active;
    private long currentTime;


    public FilterEffectInfoEx(RecorderPreviewUtil previewUtil, EffectInfo resource) {
        super(resource.getFilterConfig());
        // This runs copyFrom while visual is still null.
        setFilterId(resource.getFilterId());
        setTimelineRange(resource.getStartTime(), resource.getEndTime());
        this.previewUtil = previewUtil;
        VisualM.FilterParams config = buildVisualConfig();
        visual = RecorderFilterRenderer.create(getFilterId(), config, previewUtil);
        // The layer starts unavailable, so nothing is drawn until applyTime finds the time in
        // range.
        visual.getVisual().setAvailable(false);
        previewUtil.addCameraLayer(visual);
    }

    private VisualM.FilterParams buildVisualConfig() {
        // A null config falls back to default FilterParams.
        return getFilterConfig() != null ? getFilterConfig().build() : new VisualM.FilterParams();
    }

    public PreviewVisual getPreviewVisual() {
        return visual;
    }

    void applyTime(long time) {
        if (!active) {
            currentTime = time;
        }
        // The start check uses currentTime, but the end check uses the incoming time; a 0..0 range
        // shows the filter whenever it is visible.
        if (visible && (currentTime >= startMillis && time < endMillis || startMillis == endMillis && startMillis == 0)) {
            if (!visual.isAvailable()) {
                visual.getVisual().setAvailable(true);
                // Pushes the current id and config to the layer when it becomes visible.
                copyFrom(this);
            }
            long timelineDuration = currentTime - startMillis;
            long visibleDuration = endMillis - startMillis;
            if (visibleDuration > 0) {
                // Example: start 2000, end 6000, currentTime 3000 gives 1000/4000 = 0.25.
                visual.setProgress((float) timelineDuration / (float) visibleDuration);
            } else {
                // A zero-length range, such as 0..0, would otherwise divide by zero.
                visual.setProgress(0f);
            }

        } else if(visual.isAvailable()){
            visual.getVisual().setAvailable(false);

        }
    }

    public void copyFrom(EffectInfo effect) {
        // Calls super rather than the override, because the override calls copyFrom again and
        // would recurse.
        super.setFilterId(effect.getFilterId());
        setTimelineRange(effect.getStartTime(), effect.getEndTime());
        // visual is null while the constructor runs, so this check skips the layer update then.
        if (visual != null && visual.getVisual() instanceof AnimationEffects) {
            AnimationEffects effects = (AnimationEffects) visual.getVisual();
            effects.updateFilter(getFilterId(), buildVisualConfig());
        }
    }

    void setActive(boolean active, boolean forceSeek) {
        this.active = active;
        if (this.active) {
            if (forceSeek) {
                // Takes the recorder's position and applies it at once, so the layer state matches
                // without waiting for the next tick.
                currentTime = RecorderManager.getInstance().getPosition();
                applyTime(currentTime);
            }
        }
    }

    @Override
    public EffectInfo getEffectInfo() {
        return this;
    }

    @Override
    public synchronized boolean isVisibility() {
        return visible;
    }

    @Override
    public EffectInfo setFilterConfig(VisualFilterConfig filterConfig) {
        super.setFilterConfig(filterConfig);
        copyFrom(this);
        return this;
    }

    @Override
    public void setFilterId(int filterId) {
        super.setFilterId(filterId);
        copyFrom(this);
    }

    @Override
    public EffectInfo setTimelineRange(float start, float total) {
        super.setTimelineRange(start, total);
        // Seconds become truncated milliseconds, e.g. 1.5 becomes 1500.
        startMillis = (int) (getStartTime() * 1000);
        endMillis = (int) (getEndTime() * 1000);
        return this;
    }

    @Override
    public synchronized void setVisibility(boolean visible) {
        this.visible = visible;
    }

    public void reset() {
        // The next applyTime then takes its time freely again, and the layer stays hidden until
        // the time is in range.
        currentTime = 0;
        active = false;
        visual.getVisual().setAvailable(false);
    }
}
