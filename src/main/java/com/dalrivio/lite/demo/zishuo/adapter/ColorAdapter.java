/*
 * Feeds a RecyclerView of colour swatches read once from a string-array resource chosen by type.
 * Each swatch is painted with its parsed colour, and the one at selectedPosition is marked
 * selected. Each holder keeps one click listener whose position is set again on every bind, so a
 * tap reports that position and its colour string to the adapter's listener.
 */
package com.dalrivio.lite.demo.zishuo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.publik.adapter.BaseRVAdapter;

/**
 * Colour swatches ("#rrggbb"): type 0 the text and stroke colours, type 1 the background colours.
 * A tap reports the position and the colour string to the listener; the checked swatch is set by
 * the caller.
 */
public class ColorAdapter extends BaseRVAdapter<ColorAdapter.ColorHolder> {
    private final LayoutInflater inflater;
    private final String[] colors;

    public ColorAdapter(Context context, int type) {
        inflater = LayoutInflater.from(context);
        // Any type other than 1 loads the text colours. The array is read only here, so the item
        // count stays fixed for the adapter's life.
        colors = context.getResources().getStringArray(type == 1 ? R.array.zishuo_background_colors : R.array.zishuo_text_colors);
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorHolder(inflater.inflate(R.layout.zishuo_item_color, parent, false));
    }

    @Override
    public void onBindViewHolder(ColorHolder holder, int position) {
        holder.clickListener.setPosition(position);
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every
        // array entry must be a valid colour.
        holder.colorView.setBackgroundColor(Color.parseColor(colors[position]));
        // The selected state is set on every bind, so a recycled holder does not keep a checked
        // look from its former position.
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    class ColorHolder extends RecyclerView.ViewHolder {
        final View colorView;
        final PositionClickListener clickListener;

        ColorHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.zishuo_color_view);
            // Created once per holder, not per bind; the position it reads is the one the last
            // onBindViewHolder set.
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onValueChanged(position, colors[position]);
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
