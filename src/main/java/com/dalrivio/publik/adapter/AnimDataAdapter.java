/*
 * Shows a list of AnimInfo entries as captioned cover images and marks one entry, tracked by the
 * inherited selectedPosition, as checked. setData copies the caller's entries into the adapter's
 * own list, sets the selection and redraws every row. bindItemHolder loads each cover and attaches
 * click listeners. A click moves the selection through selectItem and then reports the clicked
 * position to the listener.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.model.AnimInfo;
import com.dalrivio.publik.ui.ExtRoundRectSimpleDraweeView;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;

public class AnimDataAdapter extends BaseRVAdapter {
    /**
     * Holds the adapter's own list. setData copies the element references into it, so later
     * changes to the caller's list are not shown until setData is called again.
     */
    private ArrayList<AnimInfo> items = new ArrayList<AnimInfo>();

    /**
     * 构造函数
     */
    public AnimDataAdapter(Context context) {
        // The first entry starts out checked, unlike the base default of RecyclerView.NO_POSITION.
        selectedPosition = 0;
    }

    public int getCurrentPosition() {
        return selectedPosition;
    }


    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.vepub_effect_item, parent, false);
        ItemClickHandler handler = new ItemClickHandler();
        v.setOnClickListener(handler);
        v.setTag(handler);
        return new ItemHolder(v);
    }

    public void bindItemHolder(final ItemHolder holder, final int position) {
        // selectItem redraws the whole list, so every row recomputes this flag and at most one row
        // stays checked.
        holder.image.setChecked(selectedPosition == position);


        AnimInfo obj = items.get(position);
        if (obj != null) {
            holder.caption.setText(obj.getName());
            if (!TextUtils.isEmpty(obj.getCover())) {
                // For the first entry the cover string holds a drawable resource id. If parsing
                // fails, the stack trace is printed and the image view is left as it was.
                if (position == 0) {
                    // 第一项的封面为资源Id
                    try {
                        int imgID = Integer.parseInt(obj.getCover());
                        ImageLoader.loadResource(holder.image, imgID, 5);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    ImageLoader.loadRounded(holder.image, obj.getCover(), 5);

                }

            } else {
                // Clearing the drawable stops a recycled holder from still showing the previous
                // entry's cover.
                holder.image.setImageDrawable(null);
            }
        }

        // Tapping the image or the row does the same work. selectItem returns early when the
        // clicked row is already selected, but the listener is still called, so tapping the
        // current row reports it again, with a null value.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(position);
                if (listener != null) {
                    selectedPosition = position;

                    listener.onValueChanged(position, null);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectItem(position);
                if (listener != null) {
                    selectedPosition = position;

                    listener.onValueChanged(position, null);
                }
            }
        });
    }

    /**
     * effects must not be null, because iterating over null throws. position is stored without a
     * range check.
     */
    public void setData(ArrayList<AnimInfo> effects, int position) {
        this.selectedPosition = position;
        items.clear();
        for (AnimInfo effect : effects) {
            items.add(effect);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns null for any index outside 0..size-1 instead of throwing.
     */
    public AnimInfo getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /*选中当前项*/
    public void selectItem(int position) {
        /*如果是选中当前项，不刷新*/
        if (position == selectedPosition)
            return;

        // A full refresh is needed so that both the previously checked row and the new row rebind
        // their checked state.
        selectedPosition = position;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    class ItemHolder extends RecyclerView.ViewHolder {
        TextView caption;
        ExtRoundRectSimpleDraweeView image;

        public ItemHolder(View itemView) {
            super(itemView);
            caption = TimeUtils.getChildView(itemView, R.id.tvItemCaption);
            image = TimeUtils.getChildView(itemView, R.id.ivItemImage);
        }
    }

    /**
     * The cast holds because every holder comes from onCreateViewHolder, which always builds an
     * ItemHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }


    /**
     * Reacts only when a different row is clicked, and passes the clicked AnimInfo to the
     * listener.
     */
    class ItemClickHandler extends PositionClickListener {
        @Override
        public void onClick(View v) {
            if (selectedPosition != position) {
                selectItem(position);
                if (listener != null) {
                    listener.onValueChanged(position, getItem(position));
                }
            }
        }
    }
}
