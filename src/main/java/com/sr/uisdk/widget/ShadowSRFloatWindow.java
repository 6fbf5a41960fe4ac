/*
 * Builds a full-size layer with a single translucent view. A click anywhere on it is forwarded to
 * ShadowClickListener.onShadowClick.
 */
package com.sr.uisdk.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sr.uisdk.ResourceIds;

public class ShadowSRFloatWindow extends LinearLayout {
    private View shadowView;
    private ShadowClickListener listener;

    public ShadowSRFloatWindow(Context context, ShadowClickListener listener) {
        super(context);
        this.listener = listener;
        initView();
    }

    private void initView() {
        shadowView = new View(getContext());
        // The color comes from the transparent_black resource and fills the layout with
        // MATCH_PARENT.
        shadowView.setBackgroundColor(getResources().getColor(ResourceIds.color.transparent_black));
        shadowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener is allowed; clicks are then ignored.
                if (listener != null) {
                    listener.onShadowClick();
                }
            }
        });
        addView(shadowView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public interface ShadowClickListener {
        void onShadowClick();
    }
}
