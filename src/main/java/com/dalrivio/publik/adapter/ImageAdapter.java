/*
 * Shows a list of BackgroundStyleItem entries as picture cells with an optional name, and keeps
 * one checked position in the shared selectedPosition. setData turns StickerStyle entries into
 * BackgroundStyleItem on the way in, so binding deals with one item type only. Each holder owns
 * one click listener whose position is refreshed on every bind. A tap moves the check, redraws all
 * rows and reports the item, first to the inherited listener and then to itemClickListener.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.BackgroundStyleItem;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of pictures (background styles, stickers): an icon or a cover, and a name. A tap checks
 * the item and reports it.
 */
public class ImageAdapter extends BaseRVAdapter<ImageAdapter.ImageHolder> {
    private final LayoutInflater inflater;
    /**
     * Items in display order; positions given to setChecked and passed to the listeners index into
     * this list.
     */
    private final ArrayList<BackgroundStyleItem> items = new ArrayList<>();
    /**
     * Second receiver of taps, called after the inherited listener, so both can be set at once.
     */
    private ValueListener<BackgroundStyleItem> itemClickListener;

    public ImageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(ValueListener<BackgroundStyleItem> listener) {
        itemClickListener = listener;
    }

    /**
     * Replaces the list; checked is the position to check, -1 for none. Catalogue stickers come as
     * their styles and are listed by their cover and name; their picture is the app's asset of that
     * name ("asset:///sticker/NAME.png").
     */
    public void setData(List<?> list, int checked) {
        items.clear();
        // A null list leaves the strip empty but still applies checked.
        for (int i = 0; list != null && i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof StickerStyle) {
                StickerStyle style = (StickerStyle) item;
                items.add(new BackgroundStyleItem(style.cover, "asset:///sticker/" + style.name + ".png", style.name));
            } else {
                // Any element that is not a StickerStyle must be a BackgroundStyleItem, or this
                // cast throws ClassCastException.
                items.add((BackgroundStyleItem) item);
            }
        }
        // The position is not checked against the new size; a value outside the list simply
        // matches no row.
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    public void setChecked(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getChecked() {
        return selectedPosition;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(inflater.inflate(R.layout.editor12_item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        BackgroundStyleItem item = items.get(position);
        // Rebinding the listener's position keeps a recycled holder reporting the row it now shows
        // rather than the one it was created for.
        holder.clickListener.setPosition(position);
        // Picture source in priority order: a non-zero resource id, else the cover through
        // ImageLoader, else cleared so a recycled cell does not keep the previous item's picture.
        if (item.getIconId() != 0) {
            holder.imageView.setImageResource(item.getIconId());
        } else if (!TextUtils.isEmpty(item.getCover())) {
            ImageLoader.load(holder.imageView, item.getCover());
        } else {
            holder.imageView.setImageDrawable(null);
        }
        holder.textView.setText(item.getName());
        // Items without a name hide the label, so the picture fills the cell alone.
        holder.textView.setVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
        // The checked look comes from the view's selected state, so the layout's state drawables
        // decide how it appears.
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ImageHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        final TextView textView;
        final PositionClickListener clickListener;

        ImageHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.editor12_iv_item);
            textView = itemView.findViewById(R.id.editor12_tv_item);
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    // The whole list is redrawn because the previously checked row, wherever it
                    // is, must lose its selected state.
                    notifyDataSetChanged();
                    BackgroundStyleItem item = items.get(position);
                    if (listener != null) {
                        listener.onValueChanged(position, item);
                    }
                    if (itemClickListener != null) {
                        itemClickListener.onValueChanged(position, item);
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
