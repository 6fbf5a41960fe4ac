/*
 * Lists image folders in a RecyclerView, each row showing the folder name, its item count and a
 * square thumbnail of its first item. One DirClickListener is created per row view and kept as
 * that view's tag. Each bind updates the listener's position, so a tap reports the folder the row
 * currently shows. The selection lives in the inherited selectedPosition and is reported, together
 * with the ImageFolder, to the inherited listener.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.cache.GalleryImageFetcher;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.GalleryItem;
import com.dalrivio.publik.model.ImageFolder;

import java.util.ArrayList;
import java.util.List;

public class DirAdapter extends BaseRVAdapter {
    private List<ImageFolder> directories = new ArrayList<>();
    private LayoutInflater inflater;
    private GalleryImageFetcher imageFetcher;

    /**
     * allowResclect lets a tap on the already selected folder fire the listener again.
     */
    public DirAdapter(Context context, boolean allowResclect, GalleryImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
        this.allowReselect = allowResclect;
        inflater = LayoutInflater.from(context);
    }

    private ImageFolder getDirectory(int position) {
        return directories.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public DirViewHolder createDirHolder(ViewGroup parent, int viewType) {
        int resource = R.layout.vepub_item_gallery_dir_layout;
        View itemView = inflater.inflate(resource, parent, false);
        PositionClickListener clickListener = new DirClickListener();
        itemView.setOnClickListener(clickListener);
        itemView.setTag(clickListener);
        return new DirViewHolder(itemView);
    }

    /**
     * A null item list counts as 0 images. The thumbnail falls back to the failed-image drawable
     * when the folder is empty or its first item's media is not valid; otherwise that media is
     * loaded through the shared fetcher.
     */
    public void bindDirHolder(DirViewHolder holder, int position) {
        PositionClickListener clickListener = (PositionClickListener) holder.itemView.getTag();
        clickListener.setPosition(position);
        ImageFolder folder = getDirectory(position);
        holder.dirNameView.setText(folder.getName());
        List<GalleryItem> items = folder.getItems();
        int imageCount = 0;
        if (items != null) {
            imageCount = items.size();
        }
        holder.dirCountView.setText(Integer.toString(imageCount));
        if (imageCount > 0 && items.get(0).media.isValid()) {
            imageFetcher.loadImage(items.get(0).media, holder.thumbnailView);
        } else {
            holder.thumbnailView.setImageResource(R.drawable.vepub_gallery_image_failed);
        }
    }

    /**
     * Copies the passed folders into the adapter's own list, so later changes to the caller's list
     * show only after another call; null clears the rows.
     */
    public void setDirectories(List<ImageFolder> directories) {

        this.directories.clear();
        if (directories != null && directories.size() > 0) {
            this.directories.addAll(directories);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return directories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDirHolder((DirViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDirHolder(parent, viewType);
    }

    /**
     * With allowReselect false, a repeat tap on the selected row is ignored; a change rebinds
     * every row before the listener is told.
     */
    class DirClickListener extends PositionClickListener {
        @Override
        public void onClick(View v) {
            if (allowReselect || selectedPosition != position) {
                selectedPosition = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onValueChanged(position, getDirectory(position));
                }
            }
        }
    }

    class DirViewHolder extends RecyclerView.ViewHolder {
        PreviewFrameLayout previewFrame;
        ImageView thumbnailView;
        TextView dirNameView;
        TextView dirCountView;

        DirViewHolder(View itemView) {
            super(itemView);
            previewFrame = itemView.findViewById(R.id.aspDir);
            // A ratio of 1.0 keeps the preview frame square.
            previewFrame.setAspectRatio(1.0);
            thumbnailView = itemView.findViewById(R.id.ivPhotoListThumbnail);
            dirNameView = itemView.findViewById(R.id.tvDirName);
            dirCountView = itemView.findViewById(R.id.tvDirNum);
        }
    }
}
