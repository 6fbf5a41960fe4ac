/*
 * Lists the dewatermark regions as cells, each with its style's icon from the IconProvider and a
 * check view. The list, the checked position, the current play time and the position-aware click
 * listener are inherited from BaseScrollAdapter. A region's icon and check view show only while
 * the current time lies inside its start and end, both ends included. A tap on an unchecked region
 * checks it, rebinds the whole list and reports the region; a tap on the checked region does
 * nothing.
 */
package com.dalrivio.lite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.publik.adapter.BaseScrollAdapter;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.MOInfo;
import com.dalrivio.publik.ui.CheckSimpleView;

import java.util.ArrayList;
import java.util.List;

/**
 * The regions (mosaic, blur, watermark) of the dewatermark tool, one cell each with the icon of
 * its style; only the regions whose span holds the current time are shown.
 */
public class OSDMOAdapter extends BaseScrollAdapter<MOInfo, OSDMOAdapter.MOHolder> {
    private final LayoutInflater inflater;
    private ValueListener<MOInfo> itemClickListener;
    private IconProvider iconProvider;

    /**
     * The icon resource of a region style.
     */
    public interface IconProvider {
        int getIcon(int styleId);
    }

    public OSDMOAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // The inherited items list is created here so that addAll and getItemCount work before any
        // data arrives.
        items = new ArrayList<>();
    }

    public void setOnItemClickListener(ValueListener<MOInfo> listener) {
        itemClickListener = listener;
    }

    public void setIconProvider(IconProvider provider) {
        iconProvider = provider;
    }

    /**
     * Replaces the list; checked is the position to check, -1 for none.
     */
    public void addAll(List<MOInfo> list, int checked) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        // The value is not range-checked; an index outside the list leaves no cell checked.
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    public int getChecked() {
        return selectedPosition;
    }

    public void setChecked(int position) {
        setSelectedPosition(position);
    }

    /**
     * The index of the region at the time (ms), or of the last one before it.
     */
    public int getIndexByTime(int time) {
        return locateIndex(time);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MOHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MOHolder(inflater.inflate(R.layout.vepub_item_mo_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MOHolder holder, int position) {
        MOInfo info = items.get(position);
        // The click listener keeps the position it was bound with and uses it when tapped.
        holder.clickListener.setPosition(position);
        // Without a provider the icon is not set, so a recycled cell keeps the icon it last
        // showed.
        if (iconProvider != null) {
            holder.iconImage.setImageResource(iconProvider.getIcon(info.getStyleId()));
        }
        holder.checkView.setChecked(position == selectedPosition);
        // Both bounds are inclusive. Example: start 1000, end 3000; at currentPosition 3000 the
        // region is shown, at 3001 its icon and check view are GONE while the cell itself keeps
        // its place.
        boolean belong = info.getStart() <= currentPosition && currentPosition <= info.getEnd();
        holder.checkView.setBelong(belong);
        holder.checkView.setVisibility(belong ? View.VISIBLE : View.GONE);
        holder.iconImage.setVisibility(belong ? View.VISIBLE : View.GONE);
    }

    class MOHolder extends RecyclerView.ViewHolder {
        final ImageView iconImage;
        final CheckSimpleView checkView;
        final PositionClickListener clickListener;

        MOHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.icon);
            checkView = itemView.findViewById(R.id.ivItemImage);
            // The text view of the shared item layout is hidden here, once per holder; the null
            // check lets a layout without it still inflate.
            checkView.setIsDrawDots(true);
            View text = itemView.findViewById(R.id.edText);
            if (text != null) {
                text.setVisibility(View.GONE);
            }
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-tapping the checked region neither rebinds nor reports again.
                    if (selectedPosition != position) {
                        selectedPosition = position;
                        // The whole list is rebound so that the previously checked cell also
                        // redraws as unchecked.
                        notifyDataSetChanged();
                        if (itemClickListener != null) {
                            itemClickListener.onValueChanged(position, getItem(position));
                        }
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
