/*
 * Binds each InscriptionGroup of the caller's list to a row inflated from one layout and routes
 * the row's two click targets to the inherited listener. The list is held by reference, so rows
 * always read the caller's current contents. Each holder remembers the position it was last bound
 * to. Its click handlers, made once per holder, look the group up in the list by that position at
 * click time, so the list must still hold that index when the user taps.
 */
package com.dalrivio.lite.demo.zishuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.lite.demo.zishuo.InscriptionFragment;
import com.dalrivio.lite.demo.zishuo.ListTextView;
import com.dalrivio.publik.adapter.BaseRVAdapter;

import java.util.ArrayList;

/**
 * Inscription groups: title, line count and the lines. The use button reports action -1 (apply
 * the group), a tap on the group action -2 (show its details), each with the group.
 */
public class InscriptionAdapter extends BaseRVAdapter<InscriptionAdapter.GroupHolder> {
    private final LayoutInflater inflater;
    private final ArrayList<InscriptionFragment.InscriptionGroup> items;

    public InscriptionAdapter(Context context, ArrayList<InscriptionFragment.InscriptionGroup> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(inflater.inflate(R.layout.zishuo_item_inscription, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        InscriptionFragment.InscriptionGroup group = items.get(position);
        // Must be refreshed on every bind: a recycled holder is reused for other rows, and its
        // click handlers read this field rather than a position captured when they were made.
        holder.position = position;
        holder.titleView.setText(group.getTitle());
        holder.numView.setText(group.getNum());
        holder.contentView.setStringList(group.getContent());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class GroupHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView numView;
        final ListTextView contentView;
        /**
         * Written by onBindViewHolder, read by both click handlers.
         */
        int position;

        GroupHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.zishuo_tv_inscription_title);
            numView = itemView.findViewById(R.id.zishuo_tv_inscription_num);
            contentView = itemView.findViewById(R.id.zishuo_ltv_inscription);
            // Handlers are attached once per holder, not per bind, so they go through position
            // instead of holding a group.
            itemView.findViewById(R.id.zishuo_btn_inscription_use).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps are ignored.
                    if (listener != null) {
                        listener.onValueChanged(-1, items.get(position));
                    }
                }
            });
            // A tap on the use button is taken by the button's own handler, so only taps elsewhere
            // on the row report -2.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onValueChanged(-2, items.get(position));
                    }
                }
            });
        }
    }
}
