/*
 * Shows the Quik templates as cells of a resource icon and a name, with the checked one marked as
 * selected. The list can be replaced or appended to, and the checked position is set with it. Each
 * holder's click listener keeps the position it was bound with; a tap checks that position,
 * rebinds every cell and reports the template to the inherited listener, even when it was already
 * checked.
 */
package com.dalrivio.lite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.lite.quik.QuikHandler;
import com.dalrivio.publik.adapter.BaseRVAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Quik template bar: each template's picture and name. A tap checks the template and reports
 * its position to the listener.
 */
public class QuikAdapter extends BaseRVAdapter<QuikAdapter.QuikHolder> {
    private final LayoutInflater inflater;
    private final ArrayList<QuikHandler.TemplateInfo> items = new ArrayList<>();

    public QuikAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * @param clear   true replaces the list, false appends to it
     * @param checked the position to check, -1 for none
     */
    public void setData(boolean clear, List<QuikHandler.TemplateInfo> list, int checked) {
        // With clear false the new templates go after the old ones, so checked indexes the
        // combined list.
        if (clear) {
            items.clear();
        }
        if (list != null) {
            items.addAll(list);
        }
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list and keeps the checked position.
     */
    public void refresh(List<QuikHandler.TemplateInfo> list) {
        // Keeps the index, not the template: if the new list is in another order, a different
        // template ends up checked.
        setData(true, list, selectedPosition);
    }

    /**
     * Null for any position outside the list.
     */
    public QuikHandler.TemplateInfo getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public QuikHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuikHolder(inflater.inflate(R.layout.editor12_item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(QuikHolder holder, int position) {
        QuikHandler.TemplateInfo item = items.get(position);
        // The position is stored in the holder's click listener so that a tap reports the cell as
        // it was last bound.
        holder.clickListener.setPosition(position);
        // getIcon is used as a drawable resource id, not a path.
        holder.imageView.setImageResource(item.getIcon());
        holder.textView.setText(item.getName());
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class QuikHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final PositionClickListener clickListener;

        QuikHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.editor12_iv_item);
            textView = itemView.findViewById(R.id.editor12_tv_item);
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    // No check against the current selection: tapping the checked template rebinds
                    // and reports it again.
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onValueChanged(position, items.get(position));
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
