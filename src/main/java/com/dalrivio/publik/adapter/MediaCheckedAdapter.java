/*
 * Drives a RecyclerView of chosen media, each cell showing a square thumbnail, its 1-based order
 * number, optional duration and type badges, a delete button and a drag handle. As a
 * DragSwipeListener it lets a touch helper reorder items through onItemMove and remove them
 * through canSwipe, while onItemStateChanged and onItemCleared toggle the handle and renumber
 * after a drag. Click listeners are created once per holder and given their current position on
 * each bind. Thumbnails missing on disk are generated on one shared background thread, and the
 * cell is filled when the task ends. The hide flags are read at bind time and showSecondaryButton
 * at holder creation.
 */
package com.dalrivio.publik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.PreviewFrameLayout;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.DragSwipeListener;
import com.dalrivio.publik.model.VideoOb;
import com.sr.core.TimeFormatter;
import com.dalrivio.publik.utils.FileUtils2;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaCheckedAdapter extends RecyclerView.Adapter<MediaCheckedAdapter.CheckedViewHolder> implements DragSwipeListener {
    // 线程池相关定义
    private final static BlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<>(100);
    /**
     * One worker thread is shared by every instance, so thumbnails are generated one at a time in
     * queue order. When the 100-slot queue is full, the handler does nothing, the task is dropped,
     * and that cell keeps the default image until it is bound again.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, taskQueue,
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                }
            });

    private List<MediaObject> items = new ArrayList<>();
    private MediaCheckedListener listener;
    private LayoutInflater inflater;

    private boolean hideMediaType;
    private boolean hideDuration;
    private boolean hideItems;
    private boolean useMillisDuration;
    /**
     * Set when a drag starts and consumed in onItemCleared, so the numbers are refreshed once per
     * drag rather than once per move.
     */
    private boolean pendingRefresh;
    private boolean draggable;

    // 选中的item
    private int selectedPosition;
    /**
     * Don't switch this on after holders exist. onBindViewHolder casts and uses the listener
     * stored in each holder, and only holders created while this was true have one.
     */
    private boolean showSecondaryButton;

    public MediaCheckedAdapter() {
        showSecondaryButton = true;
        selectedPosition = -1;
        hideMediaType = false;
        hideDuration = false;
        hideItems = false;
        useMillisDuration = false;
        pendingRefresh = false;
    }

    private void loadThumbnail(ImageView cover, String mediaPath) {
        // Both the generated thumbnail file and, as a fallback, the raw media path are loaded
        // through here, with vepub_ve_default as the default drawable.
        ImageLoader.loadWithOptions(cover, mediaPath, true, 150, 150, 2, R.drawable.vepub_ve_default);
    }

    @Override
    public CheckedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is taken from the first parent's context and reused for every later holder.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View v = inflater.inflate(R.layout.vepub_item_media_checked_layout, parent, false);

        CheckedViewHolder viewHolder = new CheckedViewHolder(v);

        // The listener is kept as the button's tag so each bind can update its position without
        // making a new listener.
        DeleteClickListener deleteClickListener = new DeleteClickListener();

        viewHolder.deleteButton.setOnClickListener(deleteClickListener);
        viewHolder.deleteButton.setTag(deleteClickListener);

        if (showSecondaryButton) {
            SecondaryClickListener secondaryClickListener = new SecondaryClickListener();
            viewHolder.coverImage.setOnClickListener(secondaryClickListener);
            // Stored in the holder's own tag field; onBindViewHolder reads it back from there.
            viewHolder.setTag(secondaryClickListener);//辅助按钮
        }
        return viewHolder;
    }

    /**
     * 替换某个item
     *
     * @param position
     * @param mediaObject
     */
    public void replaceItem(int position, MediaObject mediaObject) {
        // A position past the end throws inside the try and is only logged, so the list and the
        // display stay unchanged.
        if (position >= 0 && mediaObject != null) {
            try {

                items.set(position, mediaObject);// 更加新的MediaObject,
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();// 数组越界
            }
        }
    }

    @Override
    public void onItemStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only a drag marks the list for renumbering; any non-null holder gets its handle shown.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {// 拖拽
            // Item is being dragged
            //成功排序了某个的到排序，需要重新显示每个item序号
            pendingRefresh = true;
        }
        if (viewHolder != null) {
            TimeUtils.performDragFeedback(viewHolder.itemView.getContext());
            CheckedViewHolder holder = (CheckedViewHolder) viewHolder;
            holder.dragHandle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemCleared(RecyclerView.ViewHolder viewHolder, RecyclerView recyclerView) {
        // After a drag ends, the full refresh rewrites every number as position + 1, and then the
        // listener is told the list was refreshed.
        if (pendingRefresh) {
            notifyDataSetChanged();
            pendingRefresh = false;
            if (listener != null) {
                listener.onListRefreshed();
            }
        }
        if (viewHolder != null) {
            CheckedViewHolder holder = (CheckedViewHolder) viewHolder;
            holder.dragHandle.setVisibility(View.GONE);
        }
    }

    public void addItem(MediaObject model) {
        items.add(model);
        notifyDataSetChanged();
    }

    public void setListener(MediaCheckedListener l) {
        listener = l;
    }

    @Override
    public void onBindViewHolder(final CheckedViewHolder holder, final int position) {
        // Forces a square preview cell.
        holder.previewFrame.setAspectRatio(1.0);

        if (showSecondaryButton) {
            SecondaryClickListener secondaryClickListener = (SecondaryClickListener) holder.getTag();
            secondaryClickListener.setPosition(position);
        }
        if (hideItems) {
            //不显示删除按钮
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            DeleteClickListener deleteClickListener = (DeleteClickListener) holder.deleteButton.getTag();
            deleteClickListener.setPosition(position);
        }
        //显示序号
        holder.numberText.setText(Integer.toString(position + 1));

        // The drag handle also serves as the highlight for selectedPosition.
        if (position == selectedPosition) {
            holder.dragHandle.setVisibility(View.VISIBLE);
        } else {
            holder.dragHandle.setVisibility(View.GONE);
        }

        //加载媒体，显示缩图
        final MediaObject media = getMediaAt(position);
        // With both badges hidden the whole bottom bar is hidden; otherwise each badge is toggled
        // on its own.
        if (hideDuration && hideMediaType) {
            holder.buttonLayout.setVisibility(View.GONE);
        } else {
            holder.buttonLayout.setVisibility(View.VISIBLE);

            if (hideDuration) {
                holder.durationText.setVisibility(View.GONE);
            } else {
                holder.durationText.setVisibility(View.VISIBLE);
                // X秒
                if (useMillisDuration) {
                    // The duration is multiplied by 1000 and cast to long for formatMillis; for
                    // example, 2.5 becomes 2500.
                    holder.durationText.setText(TimeFormatter.formatMillis((long) (media.getDuration() * 1000), false));
                } else {
                    holder.durationText.setText(TimeFormatter.formatDuration(media.getDuration()));
                }
            }

            if (hideMediaType) {
                holder.typeIcon.setVisibility(View.GONE);
            } else {
                holder.typeIcon.setVisibility(View.VISIBLE);
                // A non-video item gets the text badge only when its tag is a VideoOb with
                // isExtPic equal to 1; every other non-video case gets the image badge.
                if (media.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                    holder.typeIcon.setImageResource(R.drawable.vepub_edit_item_video);
                } else {
                    Object obj = media.getTag();
                    if (obj instanceof VideoOb) {
                        VideoOb ob = (VideoOb) obj;
                        if (ob != null && ob.isExtPic == 1) {
                            holder.typeIcon.setImageResource(R.drawable.vepub_edit_item_text);
                        } else {
                            holder.typeIcon.setImageResource(R.drawable.vepub_edit_item_image);
                        }
                    } else {
                        holder.typeIcon.setImageResource(R.drawable.vepub_edit_item_image);
                    }
                }
            }
        }
        // If no thumbnail file exists yet at the path derived from the media, the default image is
        // shown and generation is queued.
        final String path = TimeUtils.getThumbnailPath(media);
        final boolean exist = FileUtils2.isExist(path);
        if (!exist) {// 缩略图不存在时异步生成
            holder.coverImage.setImageResource(R.drawable.vepub_ve_default);// 默认图
            executor.execute(new ThreadPoolUtils.ThreadPoolRunnable() {
                @Override
                public void onBackground() {
                    // The worker gets a copy of the media, not the instance held in the list.
                    TimeUtils.saveThumbnail(media.copy(), path);
                }

                @Override
                public void onEnd() {
                    // While the task waited, the holder may have been rebound to another item.
                    // Comparing by reference against the item now at the holder's position drops
                    // stale results, and a detached holder (-1) yields null, which never matches.
                    if (getMediaAt(holder.getAdapterPosition()) != media) {
                        return;
                    }
                    // If generation left no file, the original media path is loaded instead.
                    if (!FileUtils2.isExist(path)) {
                        loadThumbnail(holder.coverImage, media.getMediaPath());
                    } else {
                        loadThumbnail(holder.coverImage, path);
                    }
                }
            });
        } else {
            loadThumbnail(holder.coverImage, path);
        }
    }

    /**
     * Copies the given elements into the adapter's own list; null or empty leaves it empty.
     */
    public void setItems(List<MediaObject> objList) {
        items.clear();
        if (objList != null && objList.size() > 0) {
            items.addAll(objList);
        }

        notifyDataSetChanged();
    }

    /**
     * Chooses formatMillis over formatDuration for the duration text; this takes effect at the
     * next bind.
     */
    public void setUseMillisDuration(boolean useMillisDuration) {
        this.useMillisDuration = useMillisDuration;
    }

    /**
     * Long-press drag reordering; off until set.
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean canLongPressDrag() {
        //可以长按移动
        return draggable;
    }

    @Override
    public boolean canSwipeItem() {
        //可以滑动删除
        return true;
    }

    /**
     * This removes the item at the given position, refreshes every cell, reports the index to the
     * listener and always returns true.
     */
    @Override
    public boolean canSwipe(int position) {
        try {
            items.remove(position);
        } catch (Exception e) {
            e.printStackTrace();// 数组越界
        }
        notifyDataSetChanged();

        if (listener != null) {
            listener.onItemRemoved(position);
        }

        return true;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Reordered by moving the item, matching how notifyItemMoved shifts the views.
        items.add(toPosition, items.remove(fromPosition));
        // Remove-then-insert shifts the items between the two indexes by one; for example, moving
        // 0 to 2 in [A,B,C] gives [B,C,A]. The numbers are redrawn later, in onItemCleared.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void setSelectedPosition(final int position) {

        this.selectedPosition = position;

        this.notifyDataSetChanged();
    }

    /**
     * 设置是否显示辅助按钮
     *
     * @param isShow true 显示
     */
    public void setShowSecondaryButton(boolean isShow) {
        this.showSecondaryButton = isShow;
    }

    public MediaObject getMediaAt(int position) {

        MediaObject mediaObject = null;
        // Returns null for any index outside 0..size-1.
        if (position >= 0 && position <= getItemCount() - 1) {
            mediaObject = items.get(position);
        }

        return mediaObject;
    }

    /**
     * 清空所有数据
     */
    public void clear() {
        if (items != null) {
            items.clear();
        } else {
            //避免意外
            items = new ArrayList<>();
        }
        notifyDataSetChanged();
    }


    /**
     * 是否要隐藏图片/视频标签
     *
     * @param hideMediaType
     */
    public void setHideMediaType(boolean hideMediaType) {
        this.hideMediaType = hideMediaType;
    }


    /**
     * This is the live list, not a copy.
     */
    public List<MediaObject> getItems() {
        return items;
    }

    public void setHideDuration(boolean hideDuration) {
        this.hideDuration = hideDuration;
    }

    /**
     * 返回视频总数
     *
     * @return
     */
    public int countVideos() {
        int count = 0;

        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            // getMediaAt cannot return null here, because i stays within 0..size-1.
            if (getMediaAt(i).getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                count++;
            }

        }


        return count;
    }

    /**
     * 是不是要隐藏删除按钮
     *
     * @param hideIems true隐藏删除按钮
     */
    public void setHideItems(boolean hideIems) {
        this.hideItems = hideIems;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class CheckedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the SecondaryClickListener, which is set only when showSecondaryButton was true at
         * creation.
         */
        Object tag;

        View buttonLayout;
        ImageView typeIcon;
        View deleteButton; //删除按钮
        ImageView coverImage;
        TextView durationText;
        TextView numberText;
        FrameLayout dragHandle;//拖拽控制view
        PreviewFrameLayout previewFrame;

        CheckedViewHolder(View itemView) {
            super(itemView);
            buttonLayout = itemView.findViewById(R.id.buttomLayout);

            typeIcon = itemView.findViewById(R.id.ivItemType);

            previewFrame = itemView
                    .findViewById(R.id.previewFrame);

            deleteButton = itemView.findViewById(R.id.part_delete);

            durationText = itemView.findViewById(R.id.item_duration);
            numberText = itemView.findViewById(R.id.tv_media_num);
            coverImage = itemView.findViewById(R.id.cover);
            dragHandle = itemView.findViewById(R.id.fl_drag);
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }
    }

    /**
     * 删除点击事件
     */
    class DeleteClickListener implements View.OnClickListener {
        /**
         * This is the position from the last bind. Because a removal calls notifyDataSetChanged,
         * every visible holder is rebound with its new index.
         */
        private int position;

        void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {

            // 删除
            try {
                // Same steps as canSwipe: remove the item, refresh every cell, then report the
                // removed index.
                items.remove(position);
            } catch (Exception e) {
                e.printStackTrace();// 数组越界
            }
            notifyDataSetChanged();

            if (listener != null) {
                //通知被删除的position
                listener.onItemRemoved(position);
            }

        }
    }

    /**
     * 辅助点击事件
     */
    class SecondaryClickListener implements View.OnClickListener {
        private int position;

        void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {


            if (listener != null) {
                //通知被点击的position
                listener.onSecondaryAction(position);

            }
        }
    }

    /**
     * Every call site checks for a null listener, so leaving it unset only drops these callbacks.
     */
    public interface MediaCheckedListener {
        /**
         * 删除了item通知
         *
         * @param position
         */
        void onItemRemoved(int position);

        /**
         * 列表刷新了
         */
        void onListRefreshed();

        /**
         * 辅助
         */
        void onSecondaryAction(int position);
    }

    /**
     * 尽快清除过期任务
     * ThreadPoolExecutor中的方法，此方法可以尝试从工作队列中移除所有已经取消了的Future，从而使得工作队列清理出空间。由于该方法不能保证可以移除Future，所以返回boolean值。
     */
    public void purgeExecutor() {
        // The executor is static, so this acts on the queue shared by every instance.
        executor.purge();
    }

}
