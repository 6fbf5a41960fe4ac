/*
 * Shows each StyleItem's label in a row. The row's selected state comes from comparing its
 * position with the inherited selectedPosition during bind, so a new highlight appears only after
 * the rows are rebound. Each holder makes one PositionClickListener in its constructor, and
 * onBindViewHolder updates that listener's position. A recycled holder therefore reports the row
 * it now shows.
 */
package com.dalrivio.lite.demo.zishuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.zishuo.StyleItem;
import com.dalrivio.publik.adapter.BaseRVAdapter;

import java.util.ArrayList;

/**
 * The text styles of the zishuo screen by their label. A tap reports the position and the
 * StyleItem to the listener; the checked style is set by the caller.
 */
public class ZishuoStyleAdapter extends BaseRVAdapter<ZishuoStyleAdapter.StyleHolder> {
    private final LayoutInflater inflater;
    private final ArrayList<StyleItem> items;

    public ZishuoStyleAdapter(ArrayList<StyleItem> items, Context context) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public StyleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StyleHolder(inflater.inflate(R.layout.zishuo_item_style, parent, false));
    }

    @Override
    public void onBindViewHolder(StyleHolder holder, int position) {
        // Keeps the shared listener in step with the row; otherwise a recycled row would report
        // its old position.
        holder.clickListener.setPosition(position);
        holder.textView.setText(items.get(position).getText());
        // Exactly one row is highlighted when selectedPosition is a valid index; with any other
        // value none is.
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class StyleHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final PositionClickListener clickListener;

        StyleHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.zishuo_tv_style);
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps are ignored.
                    if (listener != null) {
                        listener.onValueChanged(position, items.get(position));
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
