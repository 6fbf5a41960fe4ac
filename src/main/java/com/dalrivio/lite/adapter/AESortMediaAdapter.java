/*
 * Binds a list of scenes to strip cells and keeps a checked index in step with deletes and drags.
 * Events go to whichever of the two listener interfaces is set, or to both when both are. Binding
 * takes duration labels from timeRanges by position and falls back to the scene's own duration.
 * Drags run through the DragSwipeListener methods: onItemStateChanged marks the drag, onItemMove
 * shifts scenes and checkedIndex, and onItemCleared redraws and reports the new order.
 */
package com.dalrivio.lite.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.lite.R;
import com.dalrivio.lite.model.TimeRange;
import com.dalrivio.publik.listener.DragSwipeListener;
import com.dalrivio.publik.utils.glide.ImageLoader;
import com.sr.core.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media strip of the MV and music-album screens: one cell per scene with its cover and
 * duration, a delete button while editable, and drag to reorder. The scene list ends with a null
 * slot (the screens add it), drawn empty and never moved.
 */
public class AESortMediaAdapter extends RecyclerView.Adapter<AESortMediaAdapter.ViewHolder>
        implements DragSwipeListener {
    /**
     * The checked cell, -1 for none.
     */
    public int checkedIndex = -1;
    /**
     * The adapter's own list, refilled by setSceneList. getSceneList hands out this same list, so
     * callers see drag reorders and removals directly.
     */
    private final List<Scene> scenes = new ArrayList<>();
    /**
     * Kept as given, not copied, and read by position, so entry i labels cell i whatever the order
     * of the scenes.
     */
    private List<TimeRange> timeRanges = new ArrayList<>();
    private List<AEFragmentInfo> fragmentInfos = new ArrayList<>();
    private boolean editable = false;
    private boolean clipEnabled = true;
    private boolean autoScroll = false;
    /**
     * True between a drag start and its clear, so onItemCleared reacts only to drags.
     */
    private boolean dragging = false;
    /**
     * Set on attach and cleared on detach; while it is null, no scrolling happens.
     */
    private RecyclerView recyclerView;
    private OnItemListener itemListener;
    private OnMediaListener mediaListener;

    /**
     * Events of the music-album screen.
     */
    public interface OnItemListener {
        void onDelete(int position);

        /**
         * isTime: the duration label was tapped; hasPreviewSize: the cell may be cropped.
         */
        void onItemClick(int position, boolean isTime, boolean hasPreviewSize);

        void onDragStart();

        void onItemSelected(int position);

        void onSortFinished();
    }

    /**
     * Events of the MV screen.
     */
    public interface OnMediaListener {
        void onStartDrag();

        void onItemClick(int position, boolean isCanceled, boolean isDialogDismiss);

        void onItemMoved(int to);

        void onSortChanged();

        void onDelete(int position);
    }

    public void setOnItemListener(OnItemListener listener) {
        itemListener = listener;
    }

    public void setListener(OnMediaListener listener) {
        mediaListener = listener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Whether a second tap on a cell may crop it (the template has a usable size).
     */
    public void setClipEnabled(boolean enabled) {
        clipEnabled = enabled;
    }

    /**
     * When set, the strip scrolls to the cell checked next.
     */
    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public void setSceneList(List<Scene> list) {
        scenes.clear();
        // A null list leaves the strip empty.
        if (list != null) {
            scenes.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * The MV screen's name for setSceneList.
     */
    public void setScenes(List<Scene> list) {
        setSceneList(list);
    }

    /**
     * The scenes in their current order, the trailing null slot included.
     */
    public List<Scene> getSceneList() {
        return scenes;
    }

    /**
     * The MV screen's name for getSceneList.
     */
    public List<Scene> getScenes() {
        return scenes;
    }

    public void setTimeRanges(List<TimeRange> ranges) {
        // Null becomes an empty list, so every cell falls back to its scene's duration.
        timeRanges = ranges != null ? ranges : new ArrayList<TimeRange>();
        notifyDataSetChanged();
    }

    public void setFragmentInfos(List<AEFragmentInfo> infos) {
        // Unlike setTimeRanges, this does not redraw.
        fragmentInfos = infos != null ? infos : new ArrayList<AEFragmentInfo>();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Checks (or unchecks) a cell; notify redraws the strip.
     */
    public void setChecked(int position, boolean checked, boolean notify) {
        // Unchecking clears the index whatever position was passed.
        checkedIndex = checked ? position : -1;
        if (notify) {
            notifyDataSetChanged();
        }
        // Auto scroll fires once: after scrolling to a checked cell it turns itself off until
        // setAutoScroll(true) is called again.
        if (autoScroll && checked && recyclerView != null && position >= 0) {
            recyclerView.smoothScrollToPosition(position);
            autoScroll = false;
        }
    }

    public void removeItem(int position) {
        if (position < 0 || position >= scenes.size()) {
            return;
        }
        scenes.remove(position);
        // Keeps checkedIndex on the same scene. With 2 checked, removing 0 gives 1, removing 2
        // gives -1, and removing 3 leaves 2.
        if (checkedIndex == position) {
            checkedIndex = -1;
        } else if (checkedIndex > position) {
            checkedIndex--;
        }
        notifyDataSetChanged();
    }

    /**
     * Media were appended: redraws and shows the end of the strip.
     */
    public void notifyMediaAdded() {
        notifyDataSetChanged();
        // Scrolls to the last position, which is the trailing slot when the screen has added it.
        if (recyclerView != null && getItemCount() > 0) {
            recyclerView.scrollToPosition(getItemCount() - 1);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.veliteuisdk_item_ae_sort_media, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Scene scene = scenes.get(position);
        // A null scene, or one with no media, gets a hidden cell whose click listener is cleared.
        if (scene == null || scene.getAllMedia().isEmpty()) {
            // The trailing slot.
            holder.itemView.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(null);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        MediaObject media = scene.getAllMedia().get(0);
        ImageLoader.load(holder.cover, media.getMediaPath());
        // Example: with three time ranges, cells 0 to 2 show those durations and cell 3 shows its
        // scene's duration.
        float duration = position < timeRanges.size() ? timeRanges.get(position).getDuration()
                : scene.getDuration();
        holder.time.setText(TimeFormatter.formatDuration(duration));
        holder.itemView.setSelected(position == checkedIndex);
        holder.delete.setVisibility(editable ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the bound position goes stale after
                // moves. It can be -1, which onItemTap rejects.
                onItemTap(holder.getAdapterPosition(), false);
            }
        });
        holder.time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemTap(holder.getAdapterPosition(), true);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (itemListener != null) {
                    itemListener.onDelete(pos);
                }
                if (mediaListener != null) {
                    mediaListener.onDelete(pos);
                }
            }
        });
    }

    private void onItemTap(int position, boolean isTime) {
        // Ignores taps outside the list or on a null slot.
        if (position < 0 || position >= scenes.size() || scenes.get(position) == null) {
            return;
        }
        if (itemListener != null) {
            // clipEnabled is passed on as hasPreviewSize.
            itemListener.onItemClick(position, isTime, clipEnabled);
        }
        if (mediaListener != null) {
            // From a tap, the MV listener always receives isCanceled false and isDialogDismiss
            // true.
            mediaListener.onItemClick(position, false, true);
        }
        // The check happens after the listeners are told, so they still see the old checkedIndex.
        setChecked(position, true, true);
    }

    /**
     * Positions outside the list count as trailing, so onItemMove refuses them as well.
     */
    private boolean isTrailing(int position) {
        return position < 0 || position >= scenes.size() || scenes.get(position) == null;
    }

    @Override
    public boolean canLongPressDrag() {
        // Dragging is offered only while editable, the same state in which delete buttons show.
        return editable;
    }

    @Override
    public boolean canSwipeItem() {
        return false;
    }

    @Override
    public boolean canSwipe(int position) {
        return false;
    }

    @Override
    public boolean onItemMove(int from, int to) {
        // The trailing slot stays last.
        if (isTrailing(from) || isTrailing(to)) {
            return false;
        }
        // Swapping neighbour by neighbour shifts the scenes in between by one instead of
        // exchanging only the two ends. Example: moving 0 to 2 turns [A,B,C,D] into [B,C,A,D].
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(scenes, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(scenes, i, i - 1);
            }
        }
        // checkedIndex follows its scene. Moving 1 to 3 turns a checked 1 into 3, and a checked 2
        // or 3 into 1 or 2. Moving 3 to 1 turns a checked 1 or 2 into 2 or 3.
        if (checkedIndex == from) {
            checkedIndex = to;
        } else if (from < to && checkedIndex > from && checkedIndex <= to) {
            checkedIndex--;
        } else if (from > to && checkedIndex >= to && checkedIndex < from) {
            checkedIndex++;
        }
        // Only the move is notified. Position-based labels and the selected state are rebound when
        // the drag clears.
        notifyItemMoved(from, to);
        if (itemListener != null) {
            // Both listeners receive the destination of each move.
            itemListener.onItemSelected(to);
        }
        if (mediaListener != null) {
            mediaListener.onItemMoved(to);
        }
        return true;
    }

    @Override
    public void onItemStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the drag state counts; any other state leaves dragging unchanged.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            dragging = true;
            if (itemListener != null) {
                itemListener.onDragStart();
            }
            if (mediaListener != null) {
                mediaListener.onStartDrag();
            }
        }
    }

    @Override
    public void onItemCleared(RecyclerView.ViewHolder viewHolder, RecyclerView recyclerView) {
        if (!dragging) {
            return;
        }
        dragging = false;
        // A full redraw makes the time labels, which are read from timeRanges by position, and the
        // selected state match the new order.
        notifyDataSetChanged();
        if (itemListener != null) {
            itemListener.onSortFinished();
        }
        if (mediaListener != null) {
            mediaListener.onSortChanged();
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView time;
        final ImageView delete;

        ViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.ivCover);
            time = itemView.findViewById(R.id.tvDuration);
            delete = itemView.findViewById(R.id.ivDelete);
        }
    }
}
