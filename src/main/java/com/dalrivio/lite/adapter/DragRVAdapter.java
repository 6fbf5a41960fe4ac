package com.dalrivio.lite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.lite.R;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.List;

/**
 * The scenes of the clip editor as a strip that can be reordered by dragging: each scene's first
 * media as a cover, its duration and a delete button. The list is the host's own, so a move made
 * there shows here. A tap reports onItemClick and then the scene (onValueChanged); the delete
 * button reports onDelete. While an item is dragged the delete buttons and durations hide.
 */
public class DragRVAdapter extends BaseRVAdapter<DragRVAdapter.VH> {
    private final LayoutInflater inflater;
    private List<Scene> scenes;
    private boolean dragging = false;

    public DragRVAdapter(Context context, List<Scene> scenes) {
        inflater = LayoutInflater.from(context);
        this.scenes = scenes;
    }

    public Scene getItem(int position) {
        if (scenes == null || position < 0 || position >= scenes.size()) {
            return null;
        }
        return scenes.get(position);
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * The list is let go; the strip shows nothing afterwards.
     */
    public void recycle() {
        scenes = null;
        listener = null;
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(inflater.inflate(R.layout.dragrv_item_scene, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Scene scene = scenes.get(position);
        holder.position = position;
        List<MediaObject> media = scene.getAllMedia();
        if (media != null && media.size() > 0) {
            ImageLoader.load(holder.coverView, media.get(0).getMediaPath());
        } else {
            holder.coverView.setImageDrawable(null);
        }
        holder.durationView.setText(TimeUtils.formatDuration((long) (scene.getDuration() * 1000), true, false));
        // A text picture (isExtPic) is marked so it reads as a title card.
        boolean extPic = listener instanceof OnItemListener && ((OnItemListener) listener).isExtPic(position);
        holder.coverView.setAlpha(extPic ? 0.8f : 1f);
        holder.itemView.setSelected(position == selectedPosition);
        holder.setDragging(dragging);
    }

    @Override
    public int getItemCount() {
        return scenes == null ? 0 : scenes.size();
    }

    public class VH extends RecyclerView.ViewHolder {
        final ImageView coverView;
        final TextView durationView;
        final View deleteView;
        int position;

        VH(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.dragrv_iv_cover);
            durationView = itemView.findViewById(R.id.dragrv_tv_duration);
            deleteView = itemView.findViewById(R.id.dragrv_btn_delete);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (listener instanceof OnItemListener) {
                        ((OnItemListener) listener).onItemClick(pos);
                    }
                    if (listener != null) {
                        listener.onValueChanged(pos, scenes.get(pos));
                    }
                }
            });
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (listener instanceof OnItemListener) {
                        ((OnItemListener) listener).onDelete(pos);
                    }
                }
            });
        }

        public void setDragging(boolean dragging) {
            int visibility = dragging ? View.GONE : View.VISIBLE;
            deleteView.setVisibility(visibility);
            durationView.setVisibility(visibility);
        }
    }

    public interface OnItemListener<T> extends ValueListener<T> {
        void onItemClick(int pos);

        void onDelete(int pos);

        /**
         * Whether the scene at pos is a text picture.
         */
        boolean isExtPic(int pos);
    }
}
