/*
 * Shows transition assets as icon-and-title cells, marking the selected one by checking its icon
 * and colouring its title. The colours and the inflater come from the constructor's context. A
 * click does not change the selection itself: it reports the position and asset to the listener,
 * which can call setSelectedPosition to redraw all cells. setItems replaces the list and the
 * selection together.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.model.AssetInfo;
import com.dalrivio.publik.ui.ExtRoundRectSimpleDraweeView;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TransitionAdapter extends BaseRVAdapter {
    private ArrayList<AssetInfo> items;
    private LayoutInflater inflater;
    private String TAG = "TransitionAdapter";
    private int selectedColor;
    private int normalColor;

    public TransitionAdapter(Context context) {
        // Both colours are resolved once here and reused on every bind.
        selectedColor = ContextCompat.getColor(context, R.color.vepub_main_press_color);
        normalColor = ContextCompat.getColor(context, R.color.transparent_white);
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void reset() {
    }

    public TransitionViewHolder createHolder(ViewGroup parent, int viewType) {
        // Uses the inflater built from the constructor's context, not the parent's.
        return new TransitionViewHolder(inflater.inflate(R.layout.vepub_transiton_item_layout, parent, false));
    }

    public void bindHolder(final TransitionViewHolder viewHolder, final int position) {
        AssetInfo info = items.get(position);
        // A null entry still gets the checked state and title colour, with an empty title and icon.
        boolean isSelected = selectedPosition == position;
        viewHolder.iconView.setChecked(isSelected);
        if (info != null) {
            viewHolder.titleView.setText(info.getTitle());
            String path = info.getIconPath();
            ImageLoader.load(viewHolder.iconView, path, 5);
        } else {
            viewHolder.titleView.setText("");
            viewHolder.iconView.setImageDrawable(null);
        }
        viewHolder.titleView.setTextColor(isSelected ? selectedColor : normalColor);
        // A new listener is set on every bind and captures the bound position.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onValueChanged(position, items.get(position));
                }
            }
        });
    }

    /**
     * Copies the entries; a null or empty list leaves the adapter empty, and the selection is
     * stored without a range check.
     */
    public void setItems(List<AssetInfo> subItems, int selectedPosition) {
        items.clear();
        if (subItems != null && subItems.size() > 0) {
            items.addAll(subItems);
        }
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public AssetInfo getItem(int position) {
        // Returns null at or past the end; for example, with 3 items getItem(3) is null.
        if (position < getItemCount())
            return items.get(position);
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TransitionViewHolder h = (TransitionViewHolder) holder;
        bindHolder(h, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class TransitionViewHolder extends RecyclerView.ViewHolder {
        ExtRoundRectSimpleDraweeView iconView;
        TextView titleView;

        public TransitionViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.transition_item_icon);
            titleView = itemView.findViewById(R.id.transition_item_text);
        }
    }
}
