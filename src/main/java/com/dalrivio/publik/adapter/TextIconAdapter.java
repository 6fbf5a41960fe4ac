/*
 * Shows a row of icons with optional labels, one of which is selected and may show a progress
 * value on its icon. Each bind loads the icon either as a resource id parsed from the icon string
 * or as the string itself, colours the label by selection, and attaches a click listener that
 * calls setSelection and reports the position and the label text. A single progress field serves
 * only the selected row: setProgressAt sets it, and setSelection resets it to 100 when the
 * selection moves.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtTextView;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.TextIconItem;
import com.dalrivio.publik.ui.ExtRoundRectSimpleDraweeView;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;

public class TextIconAdapter extends BaseRVAdapter {

    private ArrayList<TextIconItem> items = new ArrayList<>();
    private Context context;
    private boolean showText = true;
    private boolean iconIsResource = false;
    /**
     * One shared value; only the selected row draws it, and every other row draws 100.
     */
    private int progress = 100;//icon 进度

    public TextIconAdapter(Context context) {
        this.context = context;
    }

    public TextIconViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vepub_item_text_icon, parent, false);
        return new TextIconViewHolder(view);
    }

    /**
     * The value is stored for whichever row is selected; position only chooses which row is
     * refreshed, and a position out of range changes nothing.
     */
    public void setProgressAt(int position, int progress) {
        if (position >= 0 && position < items.size()) {
            this.progress = progress;
            notifyItemChanged(position);
        }
    }

    /**
     * Replaces the entry and redraws that row; a position out of range is ignored.
     */
    public void setItemAt(int position, TextIconItem item) {
        if (position >= 0 && position < items.size()) {
            items.set(position, item);
            notifyItemChanged(position);
        }
    }

    public void bindHolder(TextIconViewHolder holder, int position) {
        TextIconItem item = items.get(position);
        // With iconIsResource set, the icon string must parse as an integer, or Integer.parseInt
        // throws NumberFormatException.
        if (iconIsResource) {
            ImageLoader.load(holder.iconView, Integer.parseInt(item.getIcon()));
        } else {
            ImageLoader.load(holder.iconView, item.getIcon());
        }
        if (showText) {
            holder.nameView.setVisibility(View.VISIBLE);
            // Text and colour are set only for non-empty text; an empty label clears the text.
            if (!TextUtils.isEmpty(item.getText())) {
                holder.nameView.setText(item.getText());
                if (selectedPosition == position) {
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.transparent_white));
                }
            } else {
                holder.nameView.setText("");
            }
        } else {
            holder.nameView.setVisibility(View.GONE);
        }
        // A new listener is set on every bind and captures the bound position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(position);
                if (listener != null) {
                    // Reports the label text, not the item.
                    listener.onValueChanged(position, items.get(position).getText());
                }
            }
        });
        if (selectedPosition == position) {
            holder.iconView.setProgress(progress);
            holder.iconView.setChecked(true);
        } else {
            // Unselected rows always show full progress; the shared value is kept for the
            // selected row.
            holder.iconView.setProgress(100);
            holder.iconView.setChecked(false);
        }
    }

    /**
     * A null or empty list leaves the adapter empty; selectedPosition is stored without a range
     * check.
     */
    public void setItems(ArrayList<TextIconItem> list, int selectedPosition) {
        items.clear();
        if (list != null && list.size() > 0) {
            items.addAll(list);
        }
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();

    }

    /**
     * Does not redraw; the new mode applies from the next bind.
     */
    public void setIconIsResource(boolean iconIsResource) {
        this.iconIsResource = iconIsResource;
    }

    public void setSelection(int selectedPosition) {
        // Example: row 2 selected with progress 40, then setSelection(5) sets progress to 100 and
        // redraws rows 2 and 5. A new position out of range is stored but no row is redrawn for
        // it.
        if (this.selectedPosition >= 0 && this.selectedPosition < items.size()) {
            this.progress = 100;
            notifyItemChanged(this.selectedPosition);
        }
        this.selectedPosition = selectedPosition;
        if (this.selectedPosition >= 0 && this.selectedPosition < items.size()) {
            notifyItemChanged(this.selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextIconViewHolder viewHolder = (TextIconViewHolder) holder;
        bindHolder(viewHolder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class TextIconViewHolder extends RecyclerView.ViewHolder {
        ExtRoundRectSimpleDraweeView iconView;
        ExtTextView nameView;

        public TextIconViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.sdv_src);
            nameView = itemView.findViewById(R.id.tv_name);
        }
    }
}
