/*
 * Lists subtitle words in a RecyclerView, showing only the words whose time range covers
 * currentPosition, each with its style preview and a checked state for the selected row.
 * createHolder gives each row one ItemClickListener stored as the view's tag, and bindHolder
 * points that listener at the bound position. items, selectedPosition, currentPosition,
 * previousMatches and listener are inherited. setWords takes the list in the given order and
 * containsIndex sorts it first; both clear previousMatches and set the selection. A click on an
 * unselected row updates selectedPosition, redraws all rows and reports the position and word to
 * the listener.
 */
package com.dalrivio.publik.adapter;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.base.lib.utils.LogUtil;
import com.dalrivio.publik.R;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.model.WordInfo;
import com.dalrivio.publik.ui.CheckSimpleView;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubtitleAdapter extends BaseScrollAdapter {

    private LayoutInflater inflater;
    private String tag = "SubtitleAdapter";

    public SubtitleAdapter() {
        items = new ArrayList<>();
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            // Created from the first parent's context and reused for every later row.
            inflater = LayoutInflater.from(parent.getContext());
        }
        View view = inflater.inflate(R.layout.vepub_item_mo_layout, parent, false);
        // One listener per row view, kept as the view's tag so bindHolder can reach it without
        // allocating a new one.
        ItemClickListener clickListener = new ItemClickListener();
        view.setOnClickListener(clickListener);
        view.setTag(clickListener);
        return new ItemViewHolder(view);
    }

    public void bindHolder(ItemViewHolder holder, int position) {
        // Recycled rows keep their listener; only its position changes.
        ItemClickListener itemClickListener = (ItemClickListener) holder.itemView.getTag();
        itemClickListener.setPosition(position);
        WordInfo item = (WordInfo) getItem(position);
        // A style id that ResourceCache cannot resolve gives null and clears the image.
        StickerStyle style = ResourceCache.getInstance().getStyle(item.getStyleId());
        // The image is set only when the style resolves and the icon is non-empty; otherwise
        // checkView is cleared.
        if (style != null && !TextUtils.isEmpty(item.getIcon())) {
            // 前两个样式不加载图标，只显示底色
            if (item.getStyleId() != ResourceCache.getInstance().getStyleIdAt(0) &&
                    item.getStyleId() != ResourceCache.getInstance().getStyleIdAt(1)) {
                ImageLoader.load(holder.checkView, item.getIcon());
            } else
                holder.checkView.setImageResource(R.color.colorPrimaryDark);
        } else {
            holder.checkView.setImageDrawable(null);
        }
        holder.checkView.setChecked(position == selectedPosition);
        // The range is inclusive: start 1000 and end 2000 show the word at currentPosition 2000
        // and hide it at 2001. Hidden words stay in items and still count in getItemCount.
        if (item.getStart() <= currentPosition && item.getEnd() >= currentPosition) {
            holder.textView.setText(item.getText());
            // Labels longer than four characters are left-aligned, and shorter ones are centred.
            if (holder.textView.getText().length() > 4) {
                holder.textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                holder.textView.setGravity(Gravity.CENTER);
            }
            holder.checkView.setBelong(true);
            holder.checkView.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setBelong(false);
            holder.checkView.setVisibility(View.GONE);
            holder.textView.setVisibility(View.GONE);
        }
    }

    public void selectWord(WordInfo word) {
        // Looks the word up by id rather than by reference and changes the selection only when the
        // index differs.
        int p = TimeUtils.indexOfId(items, word.getId());
        if (selectedPosition != p) {

            setSelectedPosition(p);
        }

    }


    /**
     * Sorts the caller's list in place by WordInfo's natural ordering and then copies it;
     * selectedPosition is stored without a range check.
     */
    public void containsIndex(List<WordInfo> list, int selectedPosition) {
        items.clear();
        previousMatches.clear();
        if (list != null && list.size() > 0) {
            Collections.sort(list);
            items.addAll(list);
        }
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Same as containsIndex but keeps the order of the list.
     */
    public void setWords(List<WordInfo> list, int selectedPosition) {
        items.clear();
        previousMatches.clear();
        if (list != null && list.size() > 0) {
            items.addAll(list);
        }
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int p) {
        return 0;
    }



    class ItemClickListener extends BaseRVAdapter<ItemViewHolder>.PositionClickListener {


        @Override
        public void onClick(View v) {

            LogUtil.i(tag, "onClick: >>" + position + " " + selectedPosition);
            // A tap on the row that is already selected neither redraws nor calls the listener.
            if (selectedPosition != position) {
                selectedPosition = position;
                SubtitleAdapter.this.notifyDataSetChanged();

                if (listener != null) {
                    listener.onValueChanged(position, getItem(position));
                }

            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder h = (ItemViewHolder) holder;
        bindHolder(h, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        CheckSimpleView checkView;
        ExtTextView textView;

        ItemViewHolder(View itemView) {
            super(itemView);
            checkView = itemView.findViewById(R.id.ivItemImage);
            checkView.setIsDrawDots(true);
            textView = itemView.findViewById(R.id.edText);

        }

    }
}
