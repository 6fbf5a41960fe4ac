/*
 * Lists stickers as icons, each shown only while the inherited currentPosition lies within its
 * start–end range. Icons come from the sticker's style when StickerStyleManager knows that style
 * id, otherwise from the sticker itself. setStickers sorts the incoming list before storing it;
 * taps, selectSticker and setStickers move the inherited selectedPosition, and taps also report
 * the chosen sticker to the inherited listener.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.base.lib.utils.LogUtil;
import com.dalrivio.publik.R;
import com.dalrivio.publik.manager.StickerStyleManager;
import com.dalrivio.publik.model.StickerInfo;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.ui.CheckSimpleView;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StickerAdapter extends BaseScrollAdapter {
    private String logTag = "StickerAdapter";
    private LayoutInflater inflater;

    public StickerAdapter(Context context) {
        items = new ArrayList<>();

    }

    /**
     * Returns the current selected position as is.
     */
    public int matchesUnchanged() {
        return selectedPosition;
    }

    /**
     * The text view is hidden at creation, so rows show only the icon and check marker.
     */
    class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView iconImage;
        CheckSimpleView checkView;
        ExtTextView textView;

        StickerViewHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.icon);
            checkView = itemView.findViewById(R.id.ivItemImage);
            checkView.setIsDrawDots(true);
            textView = itemView.findViewById(R.id.edText);
            textView.setVisibility(View.GONE);
        }
    }

    class StickerClickListener extends PositionClickListener {

        @Override
        public void onClick(View v) {
            // Logs the tapped and the current selected position before comparing them.
            LogUtil.i(logTag, "onClick: >>" + position + " " + selectedPosition);
            // A tap on the already selected sticker neither redraws nor notifies.
            if (selectedPosition != position) {
                selectedPosition = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onValueChanged(position, getItem(position));
                }
            }
        }
    }

    public void bindItem(StickerViewHolder holder, int position) {
        ((StickerClickListener) holder.itemView.getTag()).
                setPosition(position);
        // Items are assumed to be StickerInfo, as setStickers stores them.
        StickerInfo stickerInfo = (StickerInfo) getItem(position);
        StickerStyle style = StickerStyleManager.getInstance().getStyle(stickerInfo.getStyleId());
        if (style != null) {
            ImageLoader.loadIcon(holder.iconImage, style.icon);
        } else {
            ImageLoader.loadIcon(holder.iconImage, stickerInfo.getIcon());
        }

        holder.checkView.setChecked((position == selectedPosition));
        // Inclusive range: a sticker spanning 2000–5000 is visible at positions 2000 and 5000 and
        // hidden at 5001.
        if (stickerInfo.getStart() <= currentPosition && stickerInfo.getEnd() >= currentPosition) {
            holder.checkView.setBelong(true);
            holder.checkView.setVisibility(View.VISIBLE);
            holder.iconImage.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
            holder.iconImage.setVisibility(View.GONE);
            holder.checkView.setBelong(false);
        }
    }

    /**
     * Looks up the index by id through TimeUtils.indexOfId and calls setSelectedPosition only when
     * that index differs from the current one.
     */
    public void selectSticker(StickerInfo info) {
        int find = TimeUtils.indexOfId(items, info.getId());
        if (selectedPosition != find) {
            setSelectedPosition(find);
        }
    }

    /**
     * Collections.sort reorders the caller's own list by the natural order of StickerInfo before
     * it is copied; the given position is applied to the sorted order.
     */
    public void setStickers(List<StickerInfo> datas, int position) {
        items.clear();
        if (datas != null && datas.size() > 0) {
            Collections.sort(datas);
            items.addAll(datas);
        }
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only one row type is used.
        return 0;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((StickerViewHolder) holder, position);

    }

    public StickerViewHolder createHolder(ViewGroup parent, int arg1) {
        // The inflater comes from the first parent's context and is reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View convertView = inflater.inflate(R.layout.vepub_item_mo_layout, parent,
                false);
        // Each row gets its own listener, stored as the tag so bindItem can update its position.
        StickerClickListener listener = new StickerClickListener();
        convertView.setOnClickListener(listener);
        convertView.setTag(listener);
        return new StickerViewHolder(convertView);
    }
}
