/*
 * Failure listener that hands the task's exception, together with the filter list given at
 * construction, to a FilterFailureCallback; it does nothing when the callback is null.
 */
package com.dalrivio.lite;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.alvaza.models.VisualFilterConfig;

import java.util.List;

/**
 * 添加一个转发
 */
class FailureForwarder implements OnFailureListener {
    private final List<VisualFilterConfig> filters;
    private final FilterFailureCallback callback;

    public FailureForwarder(List<VisualFilterConfig> filters, FilterFailureCallback cb) {
        this.filters = filters;
        this.callback = cb;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        if (callback != null) {
            callback.onFailed(e, filters);
        }
    }

}
