/*
 * Lists lookup filters in a RecyclerView, each row showing its cover, its name, and a progress bar
 * while that filter downloads. Download state sits in a position-keyed map driven from outside in
 * a fixed order: setDownloadStart, any number of setProgress calls, then setDownloadSuccess or
 * setDownloadFailed. Every redraw reads that map and selectedPosition. A tap checks the row and
 * then reports it to both the inherited value listener and the item click listener, in that order.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.OnItemClickListener;
import com.dalrivio.publik.model.FilterItem;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The lookup filters of the filter panel: cover, name, and the download progress of a filter
 * not yet on the phone. A tap reports the position and the filter to the listener.
 */
public class FilterLookupAdapter extends BaseRVAdapter<FilterLookupAdapter.FilterHolder> {
    private final LayoutInflater inflater;
    private final ArrayList<FilterItem> items = new ArrayList<>();
    /**
     * Download progress by position, 0..100, of the downloads running.
     */
    private final SparseIntArray downloads = new SparseIntArray();
    private OnItemClickListener<FilterItem> itemClickListener;

    public FilterLookupAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * @param clear   true replaces the list, false appends to it
     * @param checked the position to check, -1 for none
     */
    public void setData(boolean clear, List<FilterItem> list, int checked) {
        if (clear) {
            items.clear();
            // Clearing the map with the list means progress still arriving for an old position is
            // dropped by setProgress instead of showing on a new item. Appending keeps it, since
            // existing positions do not move.
            downloads.clear();
        }
        if (list != null) {
            items.addAll(list);
        }
        // The checked position applies on append too, so callers pass the current one to keep it.
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    public FilterItem getItem(int position) {
        // Gives null for -1 (nothing checked) or a stale position, instead of throwing.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public void setChecked(int position) {
        selectedPosition = position;
        // A full redraw is used so both the previously checked row and the new one rebind.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<FilterItem> listener) {
        itemClickListener = listener;
    }

    public void setDownloadStart(int position) {
        downloads.put(position, 0);
        notifyItemChanged(position);
    }

    public void setProgress(int position, int progress) {
        // Progress for a position that was never started, or already finished, is ignored, so a
        // late callback cannot bring a bar back.
        if (downloads.indexOfKey(position) >= 0) {
            downloads.put(position, progress);
            notifyItemChanged(position);
        }
    }

    public void setDownloadSuccess(int position) {
        // Success and failure both just hide the bar; any change to the item itself is up to the
        // caller.
        downloads.delete(position);
        notifyItemChanged(position);
    }

    public void setDownloadFailed(int position) {
        downloads.delete(position);
        notifyItemChanged(position);
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterHolder(inflater.inflate(R.layout.editor12_item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, int position) {
        FilterItem item = items.get(position);
        holder.clickListener.setPosition(position);
        holder.textView.setText(item.getName());
        if (!TextUtils.isEmpty(item.getCover())) {
            ImageLoader.load(holder.imageView, item.getCover());
        } else {
            holder.imageView.setImageDrawable(null);
        }
        holder.itemView.setSelected(position == selectedPosition);
        int index = downloads.indexOfKey(position);
        if (index >= 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            // valueAt is used with the index from indexOfKey, avoiding a second lookup by key.
            holder.progressBar.setProgress(downloads.valueAt(index));
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class FilterHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final ProgressBar progressBar;
        final PositionClickListener clickListener;

        FilterHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.editor12_iv_item);
            textView = itemView.findViewById(R.id.editor12_tv_item);
            progressBar = itemView.findViewById(R.id.editor12_pb_item);
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the checked row does nothing unless reselect is allowed, so
                    // listeners are not told twice about the same filter.
                    if (position == selectedPosition && !allowReselect) {
                        return;
                    }
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onValueChanged(position, items.get(position));
                    }
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position, items.get(position));
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
