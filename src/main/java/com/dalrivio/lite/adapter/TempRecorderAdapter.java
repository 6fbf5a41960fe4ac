/*
 * Shows the templates of one category as 64 dp tall cells built in code: a center-cropped cover
 * with a white label along the bottom. Per-position download state lives in mProgress: 0 to 99
 * shows the label as a percentage, STATE_FAILED shows "!", and STATE_DONE or no entry shows the
 * name. The state is keyed by position, not by template, so setData clears it. The mark and
 * updateProgress calls store a state and rebind just that cell; a tap reports the position and
 * template to the value listener.
 */
package com.dalrivio.lite.adapter;

import android.graphics.Color;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The templates of one category over the camera: cover, name, and the download progress of the
 * ones being fetched. A tap reports the position.
 */
public class TempRecorderAdapter extends RecyclerView.Adapter<TempRecorderAdapter.TempHolder> {
    /**
     * Default for positions with no entry in mProgress; the label then shows the name.
     */
    private static final int STATE_NONE = -1;
    private static final int STATE_FAILED = -2;
    /**
     * Placed just above the 0..99 progress range, so bind can tell percentages from the done state
     * with a single comparison.
     */
    private static final int STATE_DONE = 100;

    private final List<AETemplateInfo> mTemplates = new ArrayList<>();
    /**
     * Download progress (0..100) by position; absent when not downloading.
     */
    private final SparseIntArray mProgress = new SparseIntArray();
    private ValueListener mListener;

    public void setValueListener(ValueListener listener) {
        mListener = listener;
    }

    public void setData(List<AETemplateInfo> templates) {
        mTemplates.clear();
        if (templates != null)
            mTemplates.addAll(templates);
        // Cleared with the data because states are keyed by position and would otherwise be shown
        // on the new templates at those positions.
        mProgress.clear();
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position is ignored; the stored download state at that position is kept.
     */
    public void updateItem(AETemplateInfo info, int position) {
        if (position < 0 || position >= mTemplates.size())
            return;
        mTemplates.set(position, info);
        notifyItemChanged(position);
    }

    public void markDownloading(int position) {
        setState(position, 0);
    }

    public void updateProgress(int position, int progress) {
        // Clamped to 0..99 so a progress report never reads as STATE_DONE; a reported 100 shows
        // "99%" until markCompleted, and -5 shows "0%".
        setState(position, Math.max(0, Math.min(99, progress)));
    }

    public void markCompleted(int position) {
        setState(position, STATE_DONE);
    }

    public void markFailed(int position) {
        setState(position, STATE_FAILED);
    }

    private void setState(int position, int state) {
        // The state is stored even for a position outside the list; only the rebind is skipped.
        mProgress.put(position, state);
        if (position >= 0 && position < mTemplates.size())
            notifyItemChanged(position);
    }

    @Override
    public TempHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 64 dp converted to pixels for the display; at density 2.0 the cell is 128 px tall and as
        // wide as the list.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                parent.getResources().getDisplayMetrics());
        FrameLayout item = new FrameLayout(parent.getContext());
        item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        ImageView cover = new ImageView(parent.getContext());
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        item.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView label = new TextView(parent.getContext());
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        item.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return new TempHolder(item, cover, label);
    }

    @Override
    public void onBindViewHolder(TempHolder holder, int position) {
        AETemplateInfo info = mTemplates.get(position);
        // A null entry is allowed; the cell is cleared so a recycled view does not show another
        // template.
        if (info == null) {
            holder.cover.setImageDrawable(null);
            holder.label.setText("");
            return;
        }
        ImageLoader.load(holder.cover, info.getIconPath());
        // Example: a state of 42 shows "42%", -2 shows "!", and 100 or a missing entry (-1) shows
        // the template's name.
        int state = mProgress.get(position, STATE_NONE);
        if (state >= 0 && state < STATE_DONE) {
            holder.label.setText(state + "%");
        } else if (state == STATE_FAILED) {
            holder.label.setText("!");
        } else {
            holder.label.setText(info.getName());
        }
    }

    @Override
    public int getItemCount() {
        return mTemplates.size();
    }

    class TempHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView label;

        TempHolder(View itemView, ImageView cover, TextView label) {
            super(itemView);
            this.cover = cover;
            this.label = label;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, so a cell whose position is being changed or removed
                    // reports NO_POSITION and is skipped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && mListener != null)
                        mListener.onValueChanged(position, mTemplates.get(position));
                }
            });
        }
    }
}
