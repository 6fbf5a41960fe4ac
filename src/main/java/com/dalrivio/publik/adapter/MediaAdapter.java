/*
 * Backs an album grid from a copied list of GalleryItem. When hasCameraCell is true, position 0 is
 * the camera layout and every item sits one position later, so getCount, getGalleryItem and
 * getItemViewType all go through offset to turn grid positions into list indexes. Thumbnails come
 * from the shared GalleryImageFetcher, the check mark mirrors each item's selected flag, and
 * videos also show their length. Every cell, the camera one included, forwards its grid position
 * to the item click listener, which can resolve it with getGalleryItem.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvaza.base.cache.GalleryImageFetcher;
import com.alvaza.base.gallery.IVideo;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.GalleryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Album grid: a thumbnail per item with its pick mark, and for videos their length. Position 0
 * is the picture-making cell when the host offers one and it is not hidden; the items follow it.
 */
public class MediaAdapter extends BaseAdapter {
    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_MEDIA = 1;

    private LayoutInflater mInflater;
    private GalleryImageFetcher mImageFetcher;
    /**
     * Fixed at construction; when true the camera cell never appears, whatever the host reports.
     */
    private boolean mCameraHidden;
    private List<GalleryItem> mItems = new ArrayList<>();
    private OnPhotoSelectListener mPhotoSelectListener;
    private OnItemClickListener mItemClickListener;

    public MediaAdapter(Context context, GalleryImageFetcher imageFetcher, boolean cameraHidden) {
        mInflater = LayoutInflater.from(context);
        mImageFetcher = imageFetcher;
        mCameraHidden = cameraHidden;
    }

    public void setOnPhotoSelectListener(OnPhotoSelectListener listener) {
        mPhotoSelectListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Copies the list; null clears the grid.
     */
    public void setItems(List<GalleryItem> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setData(List<GalleryItem> items) {
        setItems(items);
    }

    private boolean hasCameraCell() {
        // Asked anew on every call, so the host's answer can change the layout; without a select
        // listener there is no camera cell.
        return !mCameraHidden && mPhotoSelectListener != null && mPhotoSelectListener.hasCameraItem();
    }

    private int offset() {
        return hasCameraCell() ? 1 : 0;
    }

    @Override
    public int getCount() {
        // Example: 10 items with the camera cell give 11 positions, 0 being the camera.
        return mItems.size() + offset();
    }

    /**
     * @return the item shown at position, or null for the picture-making cell or a position
     * outside the grid
     */
    public GalleryItem getGalleryItem(int position) {
        // Example with the camera cell: position 1 maps to index 0, and position 0 maps to -1,
        // which returns null.
        int index = position - offset();
        if (index < 0 || index >= mItems.size()) {
            return null;
        }
        return mItems.get(index);
    }

    public GalleryItem getMedia(int position) {
        return getGalleryItem(position);
    }

    @Override
    public Object getItem(int position) {
        return getGalleryItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the grid recycle camera and media cells separately, so a convertView
        // handed to getView matches the type of its position.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the camera cell, and only while hasCameraCell holds.
        return position == 0 && hasCameraCell() ? TYPE_CAMERA : TYPE_MEDIA;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_CAMERA) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vepub_album_item_camera, parent, false);
            }
        } else {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vepub_album_item_media, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = convertView.findViewById(R.id.ivAlbumThumbnail);
                holder.checked = convertView.findViewById(R.id.ivAlbumChecked);
                holder.duration = convertView.findViewById(R.id.tvAlbumDuration);
                convertView.setTag(holder);
            } else {
                // A recycled media cell carries its holder as the tag, so the child views are not
                // looked up again.
                holder = (ViewHolder) convertView.getTag();
            }
            GalleryItem item = getGalleryItem(position);
            // The item is non-null here because media positions lie between offset and getCount
            // minus one.
            mImageFetcher.loadImage(item.media, holder.thumbnail);
            holder.checked.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            if (item.media instanceof IVideo) {
                // The duration is divided by 1000 and shown as elapsed seconds, e.g. 75000 gives
                // 75, shown as 01:15.
                holder.duration.setText(DateUtils.formatElapsedTime(((IVideo) item.media).getDuration() / 1000));
                holder.duration.setVisibility(View.VISIBLE);
            } else {
                holder.duration.setVisibility(View.GONE);
            }
        }
        // A new listener is set on each call so it carries the position the recycled view now
        // shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position);
                }
            }
        });
        return convertView;
    }

    /**
     * Drops the items and the listeners when the grid goes away.
     */
    public void recycle() {
        // After this the grid holds no items and taps are no longer reported; the grid is not told
        // to redraw here.
        mItems.clear();
        mPhotoSelectListener = null;
        mItemClickListener = null;
    }

    private static class ViewHolder {
        ImageView thumbnail;
        ImageView checked;
        TextView duration;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Implemented by the album host.
     */
    public interface OnPhotoSelectListener {

        /**
         * Whether the host offers the picture-making cell at all.
         */
        boolean isCameraEnabled();

        /**
         * Asked through hasCameraCell on every count and type lookup; together with the hidden
         * flag it decides whether position 0 is the camera cell.
         */
        boolean hasCameraItem();

        /**
         * A video or picture was tapped in a video grid.
         */
        void onMediaClick(GalleryItem item);

        /**
         * A picture was tapped in the picture grid.
         */
        void onItemSelected(GalleryItem item);
    }
}
