/*
 * Shows a grid of video or picture thumbnails, with an optional leading "more" cell. mHasMore
 * shifts every data index by one, and getItem turns a position into an item, giving null for the
 * "more" cell or any out-of-range position. Binding and clicks both go through getItem, so a click
 * on the "more" cell reaches the listener as position 0 with a null item.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.cache.GalleryImageFetcher;
import com.alvaza.base.gallery.IVideo;
import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.GalleryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail grid of videos or pictures. With a "more" cell (setData(true, ...)) position 0 opens
 * the full album: it reports a null item.
 */
public class GalleryAdapter extends BaseRVAdapter {
    private LayoutInflater mInflater;
    private boolean mIsVideo;
    private GalleryImageFetcher mImageFetcher;
    private boolean mHasMore = false;
    private List<GalleryItem> mItems = new ArrayList<>();

    public GalleryAdapter(Context context, boolean isVideo, GalleryImageFetcher imageFetcher) {
        mInflater = LayoutInflater.from(context);
        mIsVideo = isVideo;
        mImageFetcher = imageFetcher;
    }

    public void setOnItemClickListener(ValueListener<GalleryItem> listener) {
        setListener(listener);
    }

    public void setItems(List<GalleryItem> items) {
        // Shows no "more" cell.
        setData(false, items);
    }

    /**
     * @param hasMore whether position 0 is the "more" cell
     */
    public void setData(boolean hasMore, List<GalleryItem> items) {
        mHasMore = hasMore;
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    private GalleryItem getItem(int position) {
        // Example: with the "more" cell and 3 items there are 4 positions; position 0 gives index
        // -1 and so null, and position 2 gives mItems[1].
        int index = mHasMore ? position - 1 : position;
        return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }

    @Override
    public int getItemCount() {
        return mItems.size() + (mHasMore ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.vepub_album_item_gallery, parent, false);
        PositionClickListener clickListener = new ItemClickListener();
        // The listener is kept in the view's tag so each rebind of a recycled view can move it to
        // its new position.
        itemView.setOnClickListener(clickListener);
        itemView.setTag(clickListener);
        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        ((PositionClickListener) holder.itemView.getTag()).setPosition(position);
        GalleryItem item = getItem(position);
        if (item == null) {
            // The "more" cell hides the duration a recycled video cell may have shown, and returns
            // before any thumbnail load.
            itemHolder.thumbnail.setImageResource(R.drawable.vepub_album_more);
            itemHolder.duration.setVisibility(View.GONE);
            return;
        }
        mImageFetcher.loadImage(item.media, itemHolder.thumbnail);
        // A duration shows only in video mode and only for media that is an IVideo.
        if (mIsVideo && item.media instanceof IVideo) {
            // The duration is divided by 1000 to give the seconds that formatElapsedTime takes,
            // e.g. 65000 becomes 65, shown as 01:05.
            itemHolder.duration.setText(DateUtils.formatElapsedTime(((IVideo) item.media).getDuration() / 1000));
            itemHolder.duration.setVisibility(View.VISIBLE);
        } else {
            itemHolder.duration.setVisibility(View.GONE);
        }
    }

    class ItemClickListener extends PositionClickListener {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onValueChanged(position, getItem(position));
            }
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView duration;

        ItemHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivAlbumThumbnail);
            duration = itemView.findViewById(R.id.tvAlbumDuration);
        }
    }
}
