/*
 * Edits the mask of one media on a copy and writes a fresh copy back to the media after every
 * change, so the preview always shows the panel's current mask. setMedia keeps a second copy of
 * the mask as it was, and back or cancel restores that copy. While the panel is open, a bordered
 * view placed in the host's container outlines the mask. The outline is positioned from the
 * media's show rectangle and the mask's center, size and angle. Sure keeps the mask as it stands
 * and removes the outline.
 */
package com.dalrivio.publik.fragment;

import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideoView;
import com.alvaza.models.MaskObject;
import com.alvaza.models.MediaObject;
import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.MaskAdapter;
import com.dalrivio.publik.model.MaskItem;

import java.util.ArrayList;

/**
 * The mask panel of one media: the mask shape (none, linear, mirror, circle, rectangle), its size,
 * feather and inversion. The mask goes onto the media at once and shows in the preview; its
 * outline is drawn over the media while the panel is open. Cancel puts back the media's mask of
 * before.
 */
public class MaskFragment extends BaseFragment {
    private Listener listener;
    private MediaObject media;
    private VirtualVideoView player;
    private FrameLayout container;
    /**
     * The media's mask when setMedia ran, kept untouched so cancel can restore it; null means the
     * media had no mask.
     */
    private MaskObject original;
    /**
     * The mask being edited; null stands for the "none" entry. Views read from it and apply copies
     * it onto the media.
     */
    private MaskObject mask;
    private View outline;
    private MaskAdapter adapter;
    private CheckBox invertBox;
    private SeekBar sizeBar, featherBar;

    public static MaskFragment newInstance() {
        return new MaskFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The media to mask and the preview that shows it.
     */
    public void setMedia(MediaObject media, VirtualVideoView player) {
        this.media = media;
        this.player = player;
        original = media.getMaskObject() == null ? null : media.getMaskObject().copy();
        // Edits work on a copy so that changes never reach the saved original.
        mask = original == null ? null : original.copy();
        // setMedia may be called before or after the view is built; without a view, onCreateView
        // shows these values later.
        if (mRoot != null) {
            refreshViews();
        }
    }

    /**
     * The view over the preview, where the mask outline is drawn.
     */
    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    /**
     * Shows or hides the outline, e.g. while the play position is dragged.
     */
    public void showMask(boolean show) {
        if (outline != null) {
            // With no mask there is nothing to outline, so the outline stays hidden even when
            // asked to show.
            outline.setVisibility(show && mask != null ? View.VISIBLE : View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.editor12_fragment_mask, container, false);
        ((TextView) $(R.id.tvBottomTitle)).setText(R.string.editor12_mask_title);
        invertBox = $(R.id.editor12_cb_invert);
        sizeBar = $(R.id.editor12_sb_size);
        featherBar = $(R.id.editor12_sb_feather);
        RecyclerView recyclerView = $(R.id.editor12_rv_data);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new MaskAdapter();
        // The list order must match the mask ids: the listener takes the position itself as the
        // id, so none, linear, mirror, circle and rectangle are ids 0 to 4.
        ArrayList<MaskItem> items = new ArrayList<>();
        items.add(new MaskItem(getString(R.string.editor12_mask_none), android.R.drawable.ic_menu_close_clear_cancel));
        items.add(new MaskItem(getString(R.string.editor12_mask_linear), android.R.drawable.ic_menu_sort_by_size));
        items.add(new MaskItem(getString(R.string.editor12_mask_mirror), android.R.drawable.ic_menu_sort_alphabetically));
        items.add(new MaskItem(getString(R.string.editor12_mask_circle), android.R.drawable.radiobutton_off_background));
        items.add(new MaskItem(getString(R.string.editor12_mask_rect), android.R.drawable.checkbox_off_background));
        adapter.setItems(items);
        adapter.setListener(new MaskAdapter.OnMaskSelectListener() {
            @Override
            public void onMaskSelected(int position) {
                // The position is the mask id; 0 is no mask.
                if (position == 0) {
                    mask = null;
                } else {
                    // A new mask starts centred at half size. Switching between shapes keeps the
                    // current center, size, feather and inversion and changes only the id.
                    if (mask == null) {
                        mask = new MaskObject(position).setCenter(0.5f, 0.5f).setSize(0.5f, 0.5f);
                    }
                    mask.setMaskId(position);
                }
                apply();
                // Redraws the bars and checkbox from the mask; their listeners ignore these
                // changes from code, so the new values are not applied twice.
                refreshViews();
            }
        });
        recyclerView.setAdapter(adapter);
        invertBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no mask the checkbox does nothing, and isPressed filters out setChecked
                // calls from refreshViews.
                if (buttonView.isPressed() && mask != null) {
                    mask.setInvert(isChecked);
                    apply();
                }
            }
        });
        SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || mask == null) {
                    return;
                }
                if (seekBar == sizeBar) {
                    // Size uses the same value for width and height and never goes below 0.05, so
                    // a progress of 3 gives 0.05 and a progress of 40 gives 0.4.
                    float size = Math.max(0.05f, progress / 100f);
                    mask.setSize(size, size);
                } else {
                    mask.setFeather(progress / 100f);
                }
                apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sizeBar.setOnSeekBarChangeListener(barListener);
        featherBar.setOnSeekBarChangeListener(barListener);
        $(R.id.ivSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outline lives in the host's container, not in this panel, so it must be
                // taken out by hand when the panel closes.
                removeOutline();
                if (listener != null) {
                    listener.onSure();
                }
            }
        });
        $(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        refreshViews();
        return mRoot;
    }

    /**
     * Puts the mask onto the media, redraws the preview, moves the outline and reports it.
     */
    private void apply() {
        if (media == null) {
            return;
        }
        // Writes a copy, so later edits to mask reach the media only through this method.
        media.setMaskObject(mask == null ? null : mask.copy());
        if (player != null) {
            player.refresh();
        }
        updateOutline();
        if (listener != null && mask != null) {
            // The scale argument is always 1 here.
            listener.onMaskChanged(mask.getCenter(), mask.getSize().getWidth(), mask.getSize().getHeight(),
                    mask.getAngle(), mask.getCornerRadius(), mask.getFeather(), 1f);
        }
    }

    /**
     * The outline covers the mask's part of the media's rectangle in the container.
     */
    private void updateOutline() {
        if (container == null || media == null) {
            return;
        }
        // The outline view is made once, with a 2 pixel amber border, and reused for every mask.
        if (outline == null) {
            outline = new View(container.getContext());
            GradientDrawable border = new GradientDrawable();
            border.setStroke(2, 0xFFFFC107);
            outline.setBackground(border);
        }
        // The view may have been removed on sure or cancel, so it is added back when the outline
        // is shown again.
        if (outline.getParent() == null) {
            container.addView(outline);
        }
        if (mask == null) {
            outline.setVisibility(View.GONE);
            return;
        }
        // Without a show rectangle the media is taken to fill the whole container.
        RectF show = media.getShowRectF() == null ? new RectF(0, 0, 1, 1) : media.getShowRectF();
        PointF center = mask.getCenter() == null ? new PointF(0.5f, 0.5f) : mask.getCenter();
        // Example: with a show rectangle of 0,0,1,1, a container of 1000 by 500, a mask size of
        // 0.5 and a center of 0.5,0.5, the outline is 500 by 250 at a center of 500,250, so its
        // margins are 250 on the left and 125 at the top.
        float w = show.width() * mask.getSize().getWidth() * container.getWidth();
        float h = show.height() * mask.getSize().getHeight() * container.getHeight();
        float cx = (show.left + show.width() * center.x) * container.getWidth();
        float cy = (show.top + show.height() * center.y) * container.getHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) w, (int) h);
        lp.leftMargin = (int) (cx - w / 2);
        lp.topMargin = (int) (cy - h / 2);
        outline.setLayoutParams(lp);
        // The outline is rotated about its own centre, which stays on the mask's center.
        outline.setRotation(mask.getAngle());
        outline.setVisibility(View.VISIBLE);
    }

    private void removeOutline() {
        if (outline != null && outline.getParent() != null) {
            ((ViewGroup) outline.getParent()).removeView(outline);
        }
    }

    private void refreshViews() {
        // The adapter position doubles as the mask id, so the selection follows the mask directly.
        adapter.setSelectedPosition(mask == null ? 0 : mask.getMaskId());
        invertBox.setChecked(mask != null && mask.isInvert());
        // With no mask the size bar rests at 50 and the feather bar at 0, which matches the size
        // and feather a new mask starts from.
        sizeBar.setProgress(mask == null ? 50 : Math.round(mask.getSize().getWidth() * 100));
        featherBar.setProgress(mask == null ? 0 : Math.round(mask.getFeather() * 100));
        updateOutline();
    }

    @Override
    public int onBackPressed() {
        // Restores a copy of the original, so the panel can be opened and cancelled again from the
        // same starting point.
        mask = original == null ? null : original.copy();
        apply();
        removeOutline();
        if (listener != null) {
            listener.onCancel();
        }
        return 1;
    }

    public interface Listener {
        void onSure();

        /**
         * The mask changed: its center and size are parts of the media, the angle in degrees.
         */
        void onMaskChanged(PointF center, float width, float height, float angle, float radius,
                float feather, float scale);

        void onCancel();
    }
}
