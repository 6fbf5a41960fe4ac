/*
 * Binds mIvAudioThumb from the activity's layout for ButterKnife and clears it on unbind; the
 * single-argument constructor searches the window's decor view.
 */
package com.ve.demo;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class XPreviewActivity_ViewBinding implements Unbinder {
    private XPreviewActivity target;

    @UiThread
    public XPreviewActivity_ViewBinding(XPreviewActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public XPreviewActivity_ViewBinding(XPreviewActivity target, View source) {
        this.target = target;

        target.mIvAudioThumb = Utils.findRequiredViewAsType(source, R.id.ivAudioThumb, "field 'mIvAudioThumb'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        XPreviewActivity target = this.target;
        // A second unbind call throws, since the target is cleared after the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mIvAudioThumb = null;
    }
}
