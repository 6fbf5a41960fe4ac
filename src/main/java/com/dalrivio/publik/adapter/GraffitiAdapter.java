package com.dalrivio.publik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.GraffitiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawings over the timeline, in the graffiti panel. Only the ones at the play position show;
 * a tap selects one and reports it.
 */
public class GraffitiAdapter extends BaseScrollAdapter<GraffitiInfo, GraffitiAdapter.GraffitiHolder> {
    private final LayoutInflater inflater;
    private ValueListener<GraffitiInfo> selectListener;

    public GraffitiAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    public void setOnItemSelectListener(ValueListener<GraffitiInfo> listener) {
        selectListener = listener;
    }

    /**
     * Replaces the list; selected is the position to check, -1 for none.
     */
    public void setData(List<GraffitiInfo> list, int selected) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        selectedPosition = selected;
        notifyDataSetChanged();
    }

    /**
     * Checks the entry of that drawing (matched by id); no listener call.
     */
    public void selectItem(GraffitiInfo info) {
        int position = RecyclerView.NO_POSITION;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == info.getId()) {
                position = i;
                break;
            }
        }
        setSelectedPosition(position);
    }

    public void setSelectedIndex(int position) {
        setSelectedPosition(position);
    }

    public int getCurrentIndex() {
        return selectedPosition;
    }

    /**
     * The index of the drawing at time (ms), or of the last one before it.
     */
    public int getPositionForTime(int time) {
        return locateIndex(time);
    }

    /**
     * How many drawings show at time (ms).
     */
    public int countAt(int time) {
        return countMatches(time);
    }

    @Override
    public GraffitiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GraffitiHolder(inflater.inflate(R.layout.editor12_item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(GraffitiHolder holder, int position) {
        GraffitiInfo info = items.get(position);
        holder.clickListener.setPosition(position);
        holder.textView.setText(String.valueOf(position + 1));
        holder.itemView.setSelected(position == selectedPosition);
        // Only the drawings at the play position are listed.
        boolean visible = info.getStart() <= currentPosition && currentPosition <= info.getEnd();
        holder.itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null) {
            lp.width = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            holder.itemView.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class GraffitiHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final PositionClickListener clickListener;

        GraffitiHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.editor12_tv_item);
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (selectListener != null) {
                        selectListener.onValueChanged(position, items.get(position));
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
