/*
 * Lists BlendModeItem entries as picture-and-name cells with one checked position. Items arrive
 * through addAll or setData, where setData is a clear followed by addAll. A tap always reports the
 * position and item to itemClickListener; only when selectable is true does it also move the check
 * and redraw the list, so with it off the check stays wherever setChecked or the last load put it.
 */
package com.dalrivio.publik.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.BlendModeItem;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of named pictures (blend modes, caption animations). A tap reports the position; with
 * selectable on, and by default, it also checks the item.
 */
public class ImageTextAdapter extends BaseRVAdapter<ImageTextAdapter.ItemHolder> {
    private final ArrayList<BlendModeItem> items = new ArrayList<>();
    /**
     * Raw ValueListener; the value it receives is the tapped BlendModeItem.
     */
    private ValueListener itemClickListener;
    /**
     * Read at tap time, so changing it affects later taps without rebinding.
     */
    private boolean selectable = true;

    public void setOnItemClickListener(ValueListener listener) {
        itemClickListener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Appends the items; checked is the position to check, -1 for none.
     */
    public void addAll(List<BlendModeItem> list, int checked) {
        // A null list appends nothing, but checked and the redraw are still applied.
        if (list != null) {
            items.addAll(list);
        }
        // Checked is a position in the whole list after appending, not in the appended part alone.
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    /**
     * Replaces the items; checked is the position to check, -1 for none.
     */
    public void setData(List<BlendModeItem> list, int checked) {
        items.clear();
        // Clearing first makes checked index the new list only.
        addAll(list, checked);
    }

    public void setChecked(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.editor12_item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        BlendModeItem item = items.get(position);
        holder.clickListener.setPosition(position);
        // Picture source in priority order: a non-zero resource id, else the path through
        // ImageLoader, else cleared so a recycled cell does not keep an old picture.
        if (item.getResId() != 0) {
            holder.imageView.setImageResource(item.getResId());
        } else if (!TextUtils.isEmpty(item.getPath())) {
            ImageLoader.load(holder.imageView, item.getPath());
        } else {
            holder.imageView.setImageDrawable(null);
        }
        // Unlike the label of ImageAdapter, this one stays visible even when the name is empty.
        holder.textView.setText(item.getName());
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final PositionClickListener clickListener;

        ItemHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.editor12_iv_item);
            textView = itemView.findViewById(R.id.editor12_tv_item);
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    // With selectable off the tap leaves the check and the rows untouched and only
                    // reports.
                    if (selectable) {
                        selectedPosition = position;
                        notifyDataSetChanged();
                    }
                    if (itemClickListener != null) {
                        itemClickListener.onValueChanged(position, items.get(position));
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
