/*
 * Feeds a RecyclerView with mask entries, each shown as a name and an optional icon inside a
 * bordered row, and keeps one selected index. setItems copies the caller's entries into the
 * adapter's own list and redraws. A tap on a row records its index, reports it through
 * OnMaskSelectListener and redraws every row. setSelectedPosition moves the highlight without any
 * callback. setListener has to be called before the first tap, because the click handler calls the
 * listener without a null check.
 */
package com.dalrivio.publik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.model.MaskItem;
import com.dalrivio.publik.ui.ExtListItemStyle;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;

public class MaskAdapter extends RecyclerView.Adapter<MaskAdapter.ViewHolder> {

    //选中的item
    private int selectedPosition = -1;
    /**
     * The adapter owns this list: setItems clears it and adds the given elements, so it does not
     * keep the caller's list object.
     */
    private ArrayList<MaskItem> items = new ArrayList<>();
    private OnMaskSelectListener listener;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.vepub_item_mask_sort_layout, parent, false);
        return new ViewHolder(itemview);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        MaskItem item = items.get(position);
        holder.nameView.setText(item.getName());
        // An icon id of 0 means no icon, and the image is cleared so a recycled row does not keep
        // the previous item's icon.
        if (item.getIconId() != 0) {
            ImageLoader.loadResource(holder.iconView, item.getIconId());
        } else {
            holder.iconView.setImageDrawable(null);
        }
        holder.maskItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time becomes the selection. The full refresh then
                // repaints both the old and the new highlight, and below both views get an
                // explicit selected state because rows are recycled.
                selectedPosition = position;

                listener.onMaskSelected(position);
                notifyDataSetChanged();
            }
        });
        //判断是否选中
        if (selectedPosition == position) {
            holder.borderView.setSelected(true);
            holder.nameView.setSelected(true);
        } else {
            holder.borderView.setSelected(false);
            holder.nameView.setSelected(false);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnMaskSelectListener listener) {
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout maskItemLayout;

        private ExtListItemStyle borderView;

        private ImageView iconView;

        private TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            maskItemLayout = itemView.findViewById(R.id.llMaskItem);

            borderView = itemView.findViewById(R.id.item_border);

            iconView = itemView.findViewById(R.id.icon);

            nameView = itemView.findViewById(R.id.tvName);
        }
    }

    public void setItems(ArrayList<MaskItem> items) {
        this.items.clear();
        // A null or empty argument leaves the list empty instead of failing.
        if (items != null && items.size() > 0) {
            this.items.addAll(items);
        }

        notifyDataSetChanged();
    }

    public interface OnMaskSelectListener {
        void onMaskSelected(int position);
    }

    /**
     * 设置遮罩选中状态
     *
     * @param position
     */
    public void setSelectedPosition(final int position) {

        // Unlike a tap, this does not call the listener.
        selectedPosition = position;
        this.notifyDataSetChanged();
    }
}
