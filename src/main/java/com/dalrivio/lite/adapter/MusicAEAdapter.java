/*
 * Shows AE templates as cells holding a cover, a name and a progress bar, and reports taps.
 * Download progress is not stored here: each bind reads it from the provider's map by template
 * url, so the showDownload and updateProgress calls only rebind a cell, and the caller must update
 * the map and the template's local path first. A tap calls the value listener, and a second tap on
 * the checked template whose local path is set also calls the static apply listener.
 */
package com.dalrivio.lite.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.lite.ae.model.AETemplateInfo;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The AE template strip of the music-album screen: cover and name of each template, the
 * download progress of those being fetched (kept by the fragment, keyed by template url), and the
 * checked template. A tap reports the template; a tap on the checked, downloaded template applies
 * it, which the screen hears through the OnApplyListener.
 */
public class MusicAEAdapter extends RecyclerView.Adapter<MusicAEAdapter.TemplateHolder> {
    /**
     * Static, so a single listener is shared by every instance and stays until it is set again;
     * setting null releases it.
     */
    private static OnApplyListener sApplyListener;
    /**
     * The checked template, -1 for none.
     */
    public int selectedPosition = -1;
    private final LayoutInflater inflater;
    /**
     * May be null; progressOf then yields null and no cell shows a bar.
     */
    private final DownloadProgressProvider progressProvider;
    private final ArrayList<AETemplateInfo> items = new ArrayList<>();
    private ValueListener<AETemplateInfo> listener;

    /**
     * The fragment's download progress, by template url.
     */
    public interface DownloadProgressProvider {
        /**
         * Read on every bind, so the cell shows the map as it is at that moment; a null map means
         * no bars.
         */
        HashMap<String, Integer> getProgressMap();
    }

    public interface OnApplyListener {
        void onApply();
    }

    public static void setOnApplyListener(OnApplyListener listener) {
        sApplyListener = listener;
    }

    public MusicAEAdapter(Context context, DownloadProgressProvider provider) {
        inflater = LayoutInflater.from(context);
        progressProvider = provider;
    }

    public void setListener(ValueListener<AETemplateInfo> listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list; checked is the position to check, -1 for none.
     */
    public void setData(List<AETemplateInfo> list, int checked) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        // The value is not range-checked; an index outside the list leaves no cell highlighted.
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // The whole list is rebound because the previously checked cell is not tracked and must
        // lose its highlight too.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Each of these four only rebinds the cell at position; what it then shows comes from the
     * provider's map and the template's local path at bind time.
     */
    public void showDownloadStart(int position) {
        notifyItemChanged(position);
    }

    public void updateProgress(int position, int progress) {
        notifyItemChanged(position);
    }

    public void showDownloadDone(int position) {
        notifyItemChanged(position);
    }

    public void showDownloadCanceled(int position) {
        notifyItemChanged(position);
    }

    /**
     * Null when there is no provider, no map, no url on the template, or no map entry for that
     * url.
     */
    private Integer progressOf(AETemplateInfo info) {
        HashMap<String, Integer> map = progressProvider != null ? progressProvider.getProgressMap() : null;
        if (map == null || info.getUrl() == null) {
            return null;
        }
        // A template with a url that is not a key in the map is treated as not downloading.
        return map.get(info.getUrl());
    }

    @Override
    public TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TemplateHolder(inflater.inflate(R.layout.editor12_item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(final TemplateHolder holder, int position) {
        AETemplateInfo info = items.get(position);
        holder.textView.setText(info.getName());
        holder.textView.setVisibility(TextUtils.isEmpty(info.getName()) ? View.GONE : View.VISIBLE);
        // A local icon path wins over the remote cover url; with neither, the image is cleared so
        // a recycled cell does not keep another template's cover.
        String cover = !TextUtils.isEmpty(info.getIconPath()) ? info.getIconPath() : info.getCoverUrl();
        if (!TextUtils.isEmpty(cover)) {
            ImageLoader.load(holder.imageView, cover);
        } else {
            holder.imageView.setImageDrawable(null);
        }
        holder.itemView.setSelected(position == selectedPosition);
        Integer progress = progressOf(info);
        // The bar shows only while the map has an entry and the template has no local path, so it
        // hides once the download is stored even if the entry stays in the map.
        if (progress != null && TextUtils.isEmpty(info.getLocalPath())) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(progress);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
        // A new listener is set on every bind; it reads the holder's adapter position at tap time,
        // and the range check also rejects NO_POSITION (-1).
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= items.size()) {
                    return;
                }
                AETemplateInfo template = items.get(pos);
                // Decided before the value listener runs, so a listener that moves
                // selectedPosition cannot change whether this tap applies. Example: checked
                // position 2, local path set, tap on 2 gives onValueChanged(2, template) and then
                // onApply; a tap on 3 gives only onValueChanged.
                boolean apply = pos == selectedPosition && !TextUtils.isEmpty(template.getLocalPath());
                if (listener != null) {
                    listener.onValueChanged(pos, template);
                }
                if (apply && sApplyListener != null) {
                    sApplyListener.onApply();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static nested class: it only holds the three views, and all click handling is set up in
     * onBindViewHolder.
     */
    static class TemplateHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final ProgressBar progressBar;

        TemplateHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.editor12_iv_item);
            textView = itemView.findViewById(R.id.editor12_tv_item);
            progressBar = itemView.findViewById(R.id.editor12_pb_item);
        }
    }
}
