/*
 * Shows a list of scenes as draggable square thumbnails, where the last entry of the list is drawn
 * as an add button instead of a scene. Binding fills in the number, duration, type icon and cover
 * of each scene's first media object. Covers are cached as JPEG files in the temp directory and
 * rendered on one background worker shared by all instances when missing. Drag events from an
 * ItemTouchHelper arrive through DragSwipeListener: onItemMove reorders the list live, and
 * onItemCleared refreshes everything after a drag. The trailing add slot is kept out of moves,
 * removals and long-press drags.
 */
package com.dalrivio.publik.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.DragSwipeListener;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.utils.BitmapLoader;
import com.dalrivio.publik.utils.StoragePaths;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SortMediaAdapter extends RecyclerView.Adapter implements DragSwipeListener {
    /**
     * Position of the most recent long press, set by the long-click listeners in bindItem and read
     * by canLongPressDrag; -1 until the first long press.
     */
    private int longPressPosition = -1;
    /**
     * Bounded to 100 waiting cover jobs; it is static, so every adapter instance shares it.
     */
    private static final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(100);
    private LayoutInflater inflater;
    /**
     * One worker thread (core and max size 1), so covers are rendered one at a time in submission
     * order.
     */
    static private ThreadPoolExecutor executor;
    private boolean swipeEnabled = false;
    private OnSceneActionListener listener;

    static {
        // Handler with an empty body: when the queue already holds 100 jobs, extra cover jobs are
        // dropped without an exception, and those rows keep whatever cover they show.
        RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            }
        };
        executor = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, workQueue, rejectedHandler);
    }

    /**
     * Loads a 150x150 image with the placeholder drawable; both cached cover files and raw media
     * paths go through here.
     */
    private void loadCover(ImageView imageView, String path) {
        ImageLoader.loadImage(imageView, path, true, 150, 150, 2, R.drawable.vepub_ve_default);
    }

    public SortMediaAdapter() {
    }

    public void setListener(OnSceneActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks to the host screen; the click listeners and canSwipe forward list positions to it.
     */
    public interface OnSceneActionListener {
        void onItemDelete(int position);

        void onAddMedia(int position);

        void onDragStarted();
        void onDragEnded();
    }

    /**
     * Backing list; its last element stands for the add slot, so real scenes occupy positions 0 to
     * size-2.
     */
    private List<Scene> scenes = new ArrayList<>();
    /**
     * Set when a drag starts so that onItemCleared knows a full rebind is due.
     */
    private boolean pendingRefresh = false;

    @Override
    public void onItemStateChanged(RecyclerView.ViewHolder holder, int actionState) {
        // Only a drag arms the refresh; onDragStarted below is still sent for any state change
        // with a listener set.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            pendingRefresh = true;
        }
        if (holder != null) {
            // The cast assumes the holder came from this adapter.
            SceneViewHolder sceneViewHolder = (SceneViewHolder) holder;
            sceneViewHolder.dragHandle.setVisibility(View.VISIBLE);
            TimeUtils.vibrate(holder.itemView.getContext());
        }
        if (listener != null) {
            listener.onDragStarted();
        }
    }

    @Override
    public void onItemCleared(RecyclerView.ViewHolder holder, RecyclerView recyclerView) {
        // onItemMove only calls notifyItemMoved, so moved rows keep the positions captured in
        // their click listeners and number labels; the full refresh rebinds them. onDragEnded is
        // sent only when a drag had armed the refresh.
        if (pendingRefresh) {
            notifyDataSetChanged();
            pendingRefresh = false;
            if (listener != null) {
                listener.onDragEnded();
            }
        }

        if (holder != null) {
            SceneViewHolder sceneViewHolder = (SceneViewHolder) holder;
            sceneViewHolder.dragHandle.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views of one row; coverKey is the cover file this row is currently waiting for,
     * compared by the background job before it sets an image.
     */
    static class SceneViewHolder extends RecyclerView.ViewHolder {

        View bottomLayout;
        ImageView typeIcon;
        PreviewFrameLayout previewFrame;
        View deleteButton;
        TextView durationText;
        TextView mediaNumText;
        ImageView coverImage;
        FrameLayout dragHandle;
        RelativeLayout dataLayout;
        ImageView addButton;
        String coverKey;


        SceneViewHolder(View itemView) {
            super(itemView);

            bottomLayout = itemView.findViewById(R.id.buttomLayout);
            typeIcon = itemView.findViewById(R.id.ivItemType);
            previewFrame = itemView.findViewById(R.id.previewFrame);
            deleteButton = itemView.findViewById(R.id.part_delete);
            durationText = itemView.findViewById(R.id.item_duration);
            mediaNumText = itemView.findViewById(R.id.tv_media_num);
            coverImage = itemView.findViewById(R.id.cover);
            dragHandle = itemView.findViewById(R.id.fl_drag);
            dataLayout = itemView.findViewById(R.id.rl_data);
            addButton = itemView.findViewById(R.id.btn_add);
        }
    }

    /**
     * Attached to the add button; keeps the position from the latest bind.
     */
    class DeleteClickListener implements View.OnClickListener {
        private int position;

        public void setPosition(int position1) {
            position = position1;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Set on the add button (createSceneHolder).
                listener.onAddMedia(position);
            }
        }
    }

    /**
     * Attached to the delete button; keeps the position from the latest bind.
     */
    class EditClickListener implements View.OnClickListener {

        private int position;

        public void setPosition(int position1) {
            this.position = position1;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Set on the delete button (createSceneHolder).
                listener.onItemDelete(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSceneHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SceneViewHolder) holder, position);
    }

    public SceneViewHolder createSceneHolder(ViewGroup parent, int viewType) {
        // The inflater is created from the first parent's context and reused for all later rows.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View convertView = inflater.inflate(R.layout.vepub_item_sort_media, parent,
                false);
        SceneViewHolder holder = new SceneViewHolder(convertView);
        // Each listener is also stored as the view's tag so bindItem can fetch it and update its
        // position without making a new listener.
        EditClickListener mOnEditClickListener = new EditClickListener();
        holder.deleteButton.setOnClickListener(mOnEditClickListener);
        holder.deleteButton.setTag(mOnEditClickListener);
        DeleteClickListener mOnDelClickListener = new DeleteClickListener();
        holder.addButton.setOnClickListener(mOnDelClickListener);
        holder.addButton.setTag(mOnDelClickListener);
        return holder;
    }

    public void bindItem(final SceneViewHolder holder, final int position) {
        // Cleared first so a cover job started for this holder's previous scene finds a mismatch
        // and leaves the image alone; it stays null for the add slot and for rows without media.
        holder.coverKey = null;
        ((DeleteClickListener) holder.addButton.getTag())
                .setPosition(position);
        // Ratio 1 makes every preview square.
        holder.previewFrame.setAspectRatio(1);
        // Every position except the last shows scene data; with 4 entries, positions 0–2 are
        // scenes and 3 is the add button.
        if (position < scenes.size() - 1) {
            holder.addButton.setVisibility(View.GONE);
            holder.dataLayout.setVisibility(View.VISIBLE);
            ((EditClickListener) holder.deleteButton.getTag()).setPosition(position);
            // Labels are 1-based: position 0 shows "1".
            holder.mediaNumText.setText(Integer.toString(position + 1));
            final MediaObject media = getMedia(position);
            if (media != null) {
                holder.bottomLayout.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
                holder.durationText
                        .setText(TimeFormatter.formatDuration(media.getDuration()));
                holder.typeIcon.setVisibility(View.VISIBLE);
                if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    holder.typeIcon.setImageResource(R.drawable.vepub_edit_item_video);
                } else {
                    // Non-video media is marked as text when its tag is a VideoOb with isExtPic
                    // equal to 1, otherwise as an image.
                    Object obj = media.getTag();
                    if (obj instanceof VideoOb) {
                        VideoOb videoOb = (VideoOb) obj;
                        if (videoOb != null && videoOb.isExtPic == 1) {
                            holder.typeIcon.setImageResource(R.drawable.vepub_edit_item_text);
                        } else {
                            holder.typeIcon.setImageResource(R.drawable.vepub_edit_item_image);
                        }
                    } else {
                        holder.typeIcon.setImageResource(R.drawable.vepub_edit_item_image);
                    }
                }

                // The file name changes whenever the media's hash code, angle or clip rectangle
                // changes, so an edited clip gets a new cover and an unchanged one reuses its
                // file.
                String coverName = "temp_cover_" + MD5.getMD5(media.hashCode() + "_" + media.getAngle() + "_" + media.getClipRectF()) + ".jpg";
                final String coverPath = new File(new File(StoragePaths.getTempDir()), coverName).getAbsolutePath();
                holder.coverKey = coverPath;
                // Render only when the cached file is absent; otherwise load it right away.
                if (!FileUtils.isExist(coverPath)) {
                    executor.execute(new ThreadPoolUtils.ThreadPoolRunnable() {
                        @Override
                        public void onBackground() {
                            VirtualVideo vv = new VirtualVideo();
                            Scene scene = VirtualVideo.createScene();
                            scene.addMedia(media);
                            vv.addScene(scene);
                            // Keeps the media's aspect ratio at width 200: a 1920x1080 clip gives
                            // 200 / (1920/1080) = 112.5, truncated to 112.
                            final int height = (int) (200 / ((0.0f + media.getWidth()) / media.getHeight()));
                            Bitmap bitmap = Bitmap.createBitmap(200, height, Bitmap.Config.ARGB_8888);
                            // Takes a snapshot at 0.2f of a one-scene video holding only this
                            // media; the file is written only when the snapshot succeeds.
                            if (vv.getSnapshot(holder.coverImage.getContext(), 0.2f, bitmap)) {
                                BitmapLoader.saveBitmap(bitmap, coverPath, false);
                            }
                            // The bitmap is freed whether or not it was saved.
                            bitmap.recycle();
                        }

                        @Override
                        public void onEnd() {
                            // The holder may have been rebound to another scene meanwhile.
                            if (!coverPath.equals(holder.coverKey)) {
                                return;
                            }
                            // When the snapshot was not written, the row falls back to loading the
                            // media path itself.
                            if (!FileUtils.isExist(coverPath)) {
                                loadCover(holder.coverImage, media.getMediaPath());
                            } else {
                                loadCover(holder.coverImage, coverPath);
                            }
                        }
                    });
                } else {
                    loadCover(holder.coverImage, coverPath);
                }
            }
        } else {
            holder.addButton.setVisibility(View.VISIBLE);
            holder.dataLayout.setVisibility(View.GONE);
        }
        // Records the pressed position and returns false, so the long press is not consumed and
        // later handling still gets it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longPressPosition = position;
                return false;
            }
        });
        holder.addButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longPressPosition = position;
                return false;
            }
        });
    }

    /**
     * Copies the entries into the adapter's own list; null or empty input leaves it empty.
     */
    public void setScenes(List<Scene> datas) {
        scenes.clear();
        if (datas != null && datas.size() > 0) {
            scenes.addAll(datas);
        }
        notifyDataSetChanged();
    }

    /**
     * Refuses a drag when the last long press was on the final slot; this relies on the long-click
     * listener having run before the drag decision.
     */
    @Override
    public boolean canLongPressDrag() {
        //最后一个位置为空白按钮
        return longPressPosition != scenes.size() - 1;
    }

    @Override
    public boolean canSwipe(int position) {
        // Forwards the position to onItemDelete and always answers true.
        if (listener != null) {
            listener.onItemDelete(position);
        }
        return true;
    }

    @Override
    public boolean onItemMove(int from, int to) {
        // Moves that start or end on the trailing add slot are refused, keeping it last.
        if (from == scenes.size() - 1 || to == scenes.size() - 1) {
            return false;
        }
        // Adjacent swaps shift the items between from and to by one; moving 0 to 2 in [A,B,C,+]
        // gives [B,C,A,+].
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(scenes, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(scenes, i, i - 1);
            }
        }
        // Only the move is announced; the rebind of shifted rows waits for onItemCleared.
        notifyItemMoved(from, to);
        return true;
    }


    public void removeScene(int position) {
        // Negative positions and the trailing add slot are ignored.
        if (position < 0 || position >= scenes.size() - 1) {
            return;
        }
        scenes.remove(position);
        notifyDataSetChanged();
    }


    @Override
    public boolean canSwipeItem() {
        return swipeEnabled;
    }

    public MediaObject getMedia(int position) {
        // Out-of-range positions give null rather than throwing.
        if (position < 0 || position > getItemCount() - 1) {
            return null;
        }
        // Only the first media of a scene is used; a scene with no media would make get(0) throw.
        return scenes.get(position).getAllMedia().get(0);
    }

    /**
     * Returns the live list, so changes made by the caller show up in the adapter without any
     * notification.
     */
    public List<Scene> getScenes() {
        return scenes;
    }

    public void clearPendingTasks() {
        // Acts on the static executor, so it affects pending cover jobs of every instance.
        executor.purge();
    }
}
