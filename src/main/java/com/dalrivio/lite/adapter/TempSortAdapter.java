/*
 * Shows the template categories as padded text cells built in code; the selected one is white and
 * the rest gray. setSortList replaces the list and the selection; selectItem moves the highlight
 * by rebinding only the old and new cells. A tap first moves the highlight and then reports the
 * position and category to the listener.
 */
package com.dalrivio.lite.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.ISortApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of template categories over the camera; a tap reports the position.
 */
public class TempSortAdapter extends RecyclerView.Adapter<TempSortAdapter.SortHolder> {
    private final List<ISortApi> mSortList = new ArrayList<>();
    /**
     * Starts at 0, so the first category is highlighted unless setSortList gives another index.
     */
    private int mSelected;
    private ValueListener mListener;

    public void setSortList(List<ISortApi> sortList, int selected) {
        mSortList.clear();
        if (sortList != null)
            mSortList.addAll(sortList);
        mSelected = selected;
        notifyDataSetChanged();
    }

    /**
     * Highlights position without a report.
     */
    public void selectItem(int position) {
        // Selecting the current position again does no redraw.
        if (mSelected == position)
            return;
        int old = mSelected;
        mSelected = position;
        // Only the two affected cells are rebound instead of the whole strip.
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    public void setItemListener(ValueListener listener) {
        mListener = listener;
    }

    @Override
    public SortHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // 10 dp on the sides and half of that above and below; at density 3.0 that is 30 px and 15
        // px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                parent.getResources().getDisplayMetrics());
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SortHolder(view);
    }

    @Override
    public void onBindViewHolder(SortHolder holder, int position) {
        ISortApi sort = mSortList.get(position);
        holder.name.setText(sort.getName());
        // The selected state is shown only by the text color; no view selection is set.
        holder.name.setTextColor(position == mSelected ? Color.WHITE : Color.GRAY);
    }

    @Override
    public int getItemCount() {
        return mSortList.size();
    }

    class SortHolder extends RecyclerView.ViewHolder {
        final TextView name;

        SortHolder(TextView itemView) {
            super(itemView);
            name = itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    // The report follows even when the tapped category was already selected, since
                    // only the highlight step returns early.
                    selectItem(position);
                    if (mListener != null)
                        mListener.onValueChanged(position, mSortList.get(position));
                }
            });
        }
    }
}
