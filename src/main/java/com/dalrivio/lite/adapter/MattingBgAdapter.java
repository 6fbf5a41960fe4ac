package com.dalrivio.lite.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.lite.R;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.dalrivio.publik.model.BackgroundStyleItem;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Backgrounds of the matting screen: the local-picture entry, the green entry, then the
 * catalogue's pictures. Once the person is cut out of the frame (setMattingPath), the green entry
 * shows the cut-out on green. A tap checks the item and reports it to the listener.
 */
public class MattingBgAdapter extends BaseRVAdapter<MattingBgAdapter.BgHolder> {
    /**
     * Position of the green entry.
     */
    private static final int GREEN_POSITION = 1;
    private final LayoutInflater inflater;
    private final ArrayList<BackgroundStyleItem> items = new ArrayList<>();
    private String mattingPath;

    public MattingBgAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list; checked is the position to check, -1 for none.
     */
    public void setData(List<BackgroundStyleItem> list, int checked) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    /**
     * The picture of the person cut out of the current frame.
     */
    public void setMattingPath(String path) {
        mattingPath = path;
        notifyItemChanged(GREEN_POSITION);
    }

    @Override
    public BgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BgHolder(inflater.inflate(R.layout.editor12_item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(BgHolder holder, int position) {
        BackgroundStyleItem item = items.get(position);
        holder.clickListener.setPosition(position);
        holder.imageView.setBackgroundColor(0);
        if (position == GREEN_POSITION && !TextUtils.isEmpty(mattingPath)) {
            holder.imageView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                    R.color.vepub_veliteuisdk_matting_green));
            ImageLoader.load(holder.imageView, mattingPath);
        } else if (item.getIconId() != 0) {
            holder.imageView.setImageResource(item.getIconId());
        } else if (!TextUtils.isEmpty(item.getCover())) {
            ImageLoader.load(holder.imageView, item.getCover());
        } else {
            holder.imageView.setImageDrawable(null);
        }
        holder.textView.setText(item.getName());
        holder.textView.setVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class BgHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final PositionClickListener clickListener;

        BgHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.editor12_iv_item);
            textView = itemView.findViewById(R.id.editor12_tv_item);
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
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
