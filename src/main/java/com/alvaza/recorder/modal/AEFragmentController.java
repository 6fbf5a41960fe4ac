package com.alvaza.recorder.modal;

import com.alvaza.graphics.Canvas;
import com.alvaza.models.internal.FragTimeLineInfo;
import com.alvaza.models.internal.FragmentDrawable;
import com.alvaza.models.internal.FragmentInfoImpl;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;

/**
 * An AE fragment placed on the recording, drawn by {@link AEFragmentLayer} on its own clock.
 */
class AEFragmentController extends FragTimeLineInfo implements RecorderAEFragmentCtrl, FragmentDrawable {
    /**
     * Set on the first visible draw, when startOffset is taken.
     */
    boolean started;
    /**
     * Seconds of the layer clock at which this fragment's clock started.
     */
    double startOffset;
    private boolean visible = true;
    private RecorderAEFragmentCtrl.Parameters parameters;

    /**
     * Placed at 0 for the whole of the fragment, repeating.
     */
    AEFragmentController(FragmentInfoImpl info) {
        super(info, 0, 0, 0, true);
    }

    void setParameters(RecorderAEFragmentCtrl.Parameters parameters) {
        this.parameters = parameters;
    }

    boolean isRepeat() {
        return loop;
    }

    @Override
    public boolean isVisibility() {
        return visible;
    }

    @Override
    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    /**
     * @param time seconds from the fragment's start; a repeating fragment wraps over its duration
     */
    @Override
    public void draw(Canvas canvas, float time) {
        float duration = getDuration();
        float progress = duration > 0 ? time / duration : 0;
        if (isRepeat() && progress > 1f) {
            progress %= 1f;
        }
        render(canvas, progress);
    }
}
