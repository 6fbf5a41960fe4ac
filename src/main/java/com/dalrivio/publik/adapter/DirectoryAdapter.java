/*
 * Shows media folders with a cover, a name, a size text and a tick on the selected one, and
 * reports taps as toggles. setFolders copies the folders and chooses the selection by matching
 * selected_dir against folder names. A tap on another row records it and reports its position and
 * name; a tap on the selected row reports -1 and null. The click listener kept as each row's tag
 * is repositioned on every bind.
 */
package com.dalrivio.publik.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.cache.GalleryImageFetcher;
import com.dalrivio.publik.R;
import com.dalrivio.publik.SelectMediaActivity;

import java.util.ArrayList;

public class DirectoryAdapter extends BaseRVAdapter {
    private ArrayList<SelectMediaActivity.MediaFolder> folders = new ArrayList<>();

    private GalleryImageFetcher imageFetcher;

    public DirectoryAdapter(GalleryImageFetcher fetcher) {
        imageFetcher = fetcher;
    }

    public DirectoryViewHolder createFolderHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vepub_item_directory, parent, false);
        DirectoryClickListener clickListener = new DirectoryClickListener();
        rootView.setOnClickListener(clickListener);
        rootView.setTag(clickListener);
        return new DirectoryViewHolder(rootView);
    }

    public void bindFolderHolder(DirectoryViewHolder holder, int position) {
        PositionClickListener clickListener = (PositionClickListener) holder.itemView.getTag();
        clickListener.setPosition(position);
        SelectMediaActivity.MediaFolder folder = getFolder(position);
        imageFetcher.loadImage(folder.getCoverPath(), holder.coverView);
        holder.nameView.setText(folder.getName());
        holder.sizeView.setText(folder.getSizeText());
        // The tick reflects selectedPosition at the moment the row is bound.
        holder.selectedView.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
    }

    /**
     * selectedPosition resets to -1 and then takes the first folder whose name equals
     * selected_dir. TextUtils.equals treats two nulls as equal. For example, names [A, B, B] with
     * selected_dir B select index 1.
     */
    public void setFolders(ArrayList<SelectMediaActivity.MediaFolder> folders, String selected_dir) {
        this.folders.clear();
        selectedPosition = -1;
        if (folders != null) {
            int count = folders.size();
            for (int i = 0; i < count; i++) {
                SelectMediaActivity.MediaFolder folder = folders.get(i);
                if (selectedPosition == -1 && TextUtils.equals(selected_dir, folder.getName())) {
                    selectedPosition = i;
                }
                this.folders.add(folder);
            }
        }
        notifyDataSetChanged();
    }

    public SelectMediaActivity.MediaFolder getFolder(int position) {
        return folders.get(position);
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolderHolder((DirectoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderHolder(parent, viewType);
    }

    class DirectoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView nameView;
        private TextView sizeView;
        private ImageView selectedView;

        DirectoryViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.sdv_icon);
            nameView = itemView.findViewById(R.id.tv_name);
            sizeView = itemView.findViewById(R.id.tv_size);
            selectedView = itemView.findViewById(R.id.iv_selected);
        }
    }

    /**
     * Neither branch calls a notify method, so the tick moves only when rows are rebound, for
     * example after setFolders. Tapping the selected row leaves selectedPosition unchanged and
     * sends only the -1/null callback.
     */
    class DirectoryClickListener extends PositionClickListener {
        @Override
        public void onClick(View v) {
            if (selectedPosition != position) {
                selectedPosition = position;
                if (listener != null) {
                    listener.onValueChanged(position, getFolder(position).getName());
                }
            } else {
                if (listener != null) {
                    listener.onValueChanged(-1, null);
                }
            }
        }
    }
}
