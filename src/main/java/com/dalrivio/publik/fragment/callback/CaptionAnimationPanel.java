/*
 * Drives a caption animation picker with an entrance tab, an exit tab and one horizontal list of
 * eight animation choices. The two tabs share the list: `animMode` records which tab is active,
 * and each item click is stored as either `inIndex` or `outIndex`. The listener is then told only
 * which direction changed, so the caller reads the indexes back or calls `createAnimation`.
 * `createAnimationFor` turns the two list positions into a `CaptionAnimation`, computing move
 * start and end points from the caption frame.
 */
package com.dalrivio.publik.fragment.callback;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.models.caption.CaptionAnimation;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.ImageTextAdapter;
import com.dalrivio.publik.layoutmanager.WrapContentLinearLayoutManager;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.BlendModeItem;

import java.util.ArrayList;

/**
 * Owns the views found under `rootView` and the two selected positions; the listener supplied to
 * the constructor receives every item click.
 */
public class CaptionAnimationPanel {
    private Context context;
    private AnimationChangeListener changeListener;
    private View rootView;
    private RecyclerView animRecycler;
    private ExtTextView btnAnimIn;
    private ExtTextView btnAnimOut;
    private ImageTextAdapter animAdapter;
    // 1: entrance animation, 2: exit animation
    private int animMode = 1;
    /**
     * Positions in `animItems` for entrance and exit; both start at 0, the "none" item.
     */
    private int inIndex;
    private int outIndex;
    /**
     * Set by `setIndexes` to "in-out", for example "3-5".
     */
    private String indexKey;
    private ArrayList<BlendModeItem> animItems = new ArrayList<>();

    /**
     * Called with `true` after an entrance item is picked and with `false` after an exit item is
     * picked.
     */
    public interface AnimationChangeListener {
        void onAnimTypeChanged(boolean isIn);
    }

    public CaptionAnimationPanel(final Context context, View rootView, AnimationChangeListener changeListener) {
        this.context = context;
        this.rootView = rootView;
        this.changeListener = changeListener;

        final Drawable promptDrawable = this.context.getResources().getDrawable(R.drawable.vepub_prompt_point_white);
        // Bounds must be set because `setCompoundDrawables` draws with the drawable's existing
        // bounds; this one marks the active tab from below.
        promptDrawable.setBounds(0, 0, promptDrawable.getMinimumWidth(), promptDrawable.getMinimumHeight());

        btnAnimIn = rootView.findViewById(R.id.btn_anim_in);
        btnAnimOut = rootView.findViewById(R.id.btn_anim_out);
        // The entrance tab starts selected to match the initial `animMode` of 1.
        btnAnimIn.setSelected(true);
        btnAnimIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAnimIn.setSelected(true);
                btnAnimOut.setSelected(false);
                animMode = 1;
                btnAnimIn.setCompoundDrawables(null, null, null, promptDrawable);
                btnAnimOut.setCompoundDrawables(null, null, null, null);
                // These listeners read `animRecycler` and `animAdapter` only on click, and by then
                // the constructor below has assigned both.
                animRecycler.scrollToPosition(inIndex);
                animAdapter.setChecked(inIndex);
            }
        });
        btnAnimOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAnimIn.setSelected(false);
                btnAnimOut.setSelected(true);
                animMode = 2;
                btnAnimIn.setCompoundDrawables(null, null, null, null);
                btnAnimOut.setCompoundDrawables(null, null, null, promptDrawable);
                animRecycler.scrollToPosition(outIndex);
                animAdapter.setChecked(outIndex);
            }
        });

        animRecycler = rootView.findViewById(R.id.rv_anim);
        animRecycler.setLayoutManager(new WrapContentLinearLayoutManager(this.context, RecyclerView.HORIZONTAL, false));
        animAdapter = new ImageTextAdapter();
        animRecycler.setAdapter(animAdapter);
        animAdapter.setSelectable(true);
        // The clicked position is saved for whichever tab is active, so one list edits two
        // independent choices.
        animAdapter.setOnItemClickListener(new ValueListener() {
            @Override
            public void onValueChanged(int position, Object value) {
                if (animMode == 1) {
                    inIndex = position;
                    CaptionAnimationPanel.this.changeListener.onAnimTypeChanged(true);
                } else {
                    outIndex = position;
                    CaptionAnimationPanel.this.changeListener.onAnimTypeChanged(false);
                }
            }
        });

        // Must run after `animAdapter` exists, since it hands the item list to the adapter.
        populateItems();
    }

    /**
     * Recurses through containers and changes only non-container views, so `ViewGroup`s keep their
     * own enabled and clickable state.
     */
    private void setChildrenEnabled(View view, boolean enabled) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = viewGroup.getChildAt(i);
                setChildrenEnabled(child, enabled);
            }
        } else if (view != null) {
            view.setClickable(enabled);
            view.setEnabled(enabled);
        }
    }

    /**
     * List order defines what each index means in `createAnimationFor` (0 none, 1–4 push
     * left/right/top/bottom, 5 zoom, 6 scroll, 7 fade in). Reordering items needs the same change
     * in those branches.
     */
    private void populateItems() {
        animItems.clear();
        animItems.add(new BlendModeItem(context.getString(R.string.none), R.drawable.vepub_subtitle_anim_none));
        animItems.add(new BlendModeItem(context.getString(R.string.caption_anim_push_left), R.drawable.vepub_subtitle_anim_left));
        animItems.add(new BlendModeItem(context.getString(R.string.caption_anim_push_right), R.drawable.vepub_subtitle_anim_right));
        animItems.add(new BlendModeItem(context.getString(R.string.caption_anim_push_top), R.drawable.vepub_subtitle_anim_top));
        animItems.add(new BlendModeItem(context.getString(R.string.caption_anim_push_bottom), R.drawable.vepub_subtitle_anim_bottom));
        animItems.add(new BlendModeItem(context.getString(R.string.caption_anim_zoom), R.drawable.vepub_subtitle_anim_zoom));
        animItems.add(new BlendModeItem(context.getString(R.string.caption_anim_scroll), R.drawable.vepub_subtitle_anim_scroll));
        animItems.add(new BlendModeItem(context.getString(R.string.caption_anim_fade_in), R.drawable.vepub_subtitle_anim_fade_in));
        // Checks the stored index of the active tab, which is 0 when the panel is first built.
        animAdapter.setData(animItems, animMode == 1 ? inIndex : outIndex);
    }

    /**
     * With entrance 3 and exit 5 this returns "3-5".
     */
    private String formatIndexKey() {
        return String.format("%d-%d", inIndex, outIndex);
    }

    public int getInIndex() {
        return inIndex;
    }

    /**
     * Uses the entrance and exit positions currently stored in the panel.
     */
    public CaptionAnimation createAnimation(RectF mInitFrame) {
        return createAnimationFor(mInitFrame, inIndex, outIndex);
    }

    /**
     * Each direction is picked by its own index chain, and every move, zoom, expand and fade gets
     * 2f as its second argument. Example with a frame from x 0–200 and y 100–140: entrance 1
     * starts at (101, 120) and entrance 2 at (-100, 120). An index outside 0–7 makes no call for
     * that direction.
     */
    public CaptionAnimation createAnimationFor(RectF initFrame, int inAnimIndex, int outAnimIndex) {
        CaptionAnimation animation = new CaptionAnimation(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
        if (inAnimIndex == 0) {
            animation.setAnimationTypeIn(null);
        } else if (inAnimIndex == 1) {
            animation.setAnimationTypeIn(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
            // The x value is half the frame width plus one, not `centerX`; the y value keeps the
            // caption's vertical center.
            animation.setMoveIn(new PointF(initFrame.width() / 2 + 1, initFrame.centerY()), 2f);
        } else if (inAnimIndex == 2) {
            animation.setAnimationTypeIn(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
            animation.setMoveIn(new PointF(-(initFrame.width() / 2), initFrame.centerY()), 2f);
        } else if (inAnimIndex == 3) {
            animation.setAnimationTypeIn(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
            // Vertical pushes keep `centerX` and use half the frame height (plus one for entrance
            // 3).
            animation.setMoveIn(new PointF(initFrame.centerX(), initFrame.height() / 2 + 1), 2f);
        } else if (inAnimIndex == 4) {
            animation.setAnimationTypeIn(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
            animation.setMoveIn(new PointF(initFrame.centerX(), -(initFrame.height() / 2)), 2f);
        } else if (inAnimIndex == 5) {// 缩放
                animation.setAnimationTypeIn(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM);
                // The zoom entrance starts from 0.
                animation.setZoomIn(0, 2f);
            } else if (inAnimIndex == 6) {
                animation.setAnimationTypeIn(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_EXPAND);
                // Entrance expand passes `false`, while the exit branch below passes `true`.
                animation.setExpandIn(2f, false);
            } else if (inAnimIndex == 7) {
                animation.setAnimationTypeIn(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_FADE);
                animation.setFadeIn(2f);
            }

        // Exit points mirror entrance: exit 1 ends at the point entrance 2 starts from, and exit 2
        // at the point entrance 1 starts from.
        if (outAnimIndex == 0) {
            animation.setAnimationTypeOut(null);
        } else if (outAnimIndex == 1) {
            animation.setAnimationTypeOut(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
            animation.setMoveOut(new PointF(-(initFrame.width() / 2), initFrame.centerY()), 2f);
        } else if (outAnimIndex == 2) {
            animation.setAnimationTypeOut(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
            animation.setMoveOut(new PointF(initFrame.width() / 2 + 1, initFrame.centerY()), 2f);
        } else if (outAnimIndex == 3) {
            animation.setAnimationTypeOut(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
            animation.setMoveOut(new PointF(initFrame.centerX(), -(initFrame.height() / 2)), 2f);
        } else if (outAnimIndex == 4) {
            animation.setAnimationTypeOut(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
            animation.setMoveOut(new PointF(initFrame.centerX(), initFrame.height() / 2 + 1), 2f);
        } else if (outAnimIndex == 5) {// 缩放
                animation.setAnimationTypeOut(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM);
                animation.setZoomOut(0, 2f);
            } else if (outAnimIndex == 6) {
                animation.setAnimationTypeOut(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_EXPAND);
                animation.setExpandOut(2f, true);
            } else if (outAnimIndex == 7) {
                animation.setAnimationTypeOut(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_FADE);
                animation.setFadeOut(2f);
            }

        return animation;
    }

    /**
     * Does not call the listener. It only stores both indexes and checks the one for the currently
     * selected tab.
     */
    public void setIndexes(int inIndex, int outIndex) {
        this.inIndex = inIndex;
        this.outIndex = outIndex;
        this.indexKey = formatIndexKey();
        animAdapter.setChecked(btnAnimIn.isSelected() ? inIndex : outIndex);
    }

    /**
     * `rootView` must be a `ViewGroup`, or the cast throws. Each child subtree is switched through
     * `setChildrenEnabled`, while the root itself is left as is.
     */
    public void setPanelEnabled(boolean enabled) {
        ViewGroup viewGroup = (ViewGroup) rootView;
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            setChildrenEnabled(child, enabled);
        }
    }

    public int getOutIndex() {
        return outIndex;
    }
}
