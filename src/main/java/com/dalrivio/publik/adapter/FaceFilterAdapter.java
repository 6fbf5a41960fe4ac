/*
 * Shows one page of face-effect entries in a GridView, downloads entries that are not yet on disk,
 * and reports selection changes through a BundleListener. getView maps a grid position to the list
 * index page * pageSize + position, shows a download overlay for missing entries and points two
 * reusable click listeners at the row. Tapping the overlay runs startDownload, whose callbacks
 * post messages to the handler. The handler updates the row found by findItemView and, when a
 * download finishes, selects that entry. pendingDownloads (keyed by download id) and
 * queuedPositions (grid positions) are the shared download state, and cancelDownloads empties
 * both; setGridView must be called before any row lookup can succeed.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvaza.base.cache.ImageResizer;
import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;
import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.api.manager.FaceInfo;
import com.dalrivio.publik.R;
import com.dalrivio.publik.faceu.BundleListener;
import com.dalrivio.publik.ui.CircleImageView;
import com.dalrivio.publik.ui.CircleProgressBarView;
import com.dalrivio.publik.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FaceFilterAdapter extends BaseAdapter {
    private ArrayList<FaceInfo> faces;
    private Context context;
    private LayoutInflater inflater;
    private ImageResizer imageLoader;
    /**
     * Loaded once in the constructor and applied to every row's image border in getView.
     */
    private int borderColor = 0;
    private GridView gridView;
    /**
     * page and pageSize together give the offset page * pageSize from a grid position to an index
     * in faces.
     */
    private int page = 0;
    private int pageSize = 1;
    /**
     * Holds an absolute index into faces, with the page offset included, so getView compares it
     * against toAbsolutePosition(position) and not the raw grid position.
     */
    private int selectedPosition = 0;
    /**
     * Keyed by the hash code of the entry's URL. An entry lives from the start of a download until
     * the handler processes its finish or cancel, and holds the relative grid position and the
     * last reported progress.
     */
    private HashMap<Long, DownloadTask> pendingDownloads = new HashMap<Long, DownloadTask>();
    /**
     * Grid positions whose download has started but not yet finished or been cancelled, used to
     * refuse a second start for the same row.
     */
    private ArrayList<Integer> queuedPositions = new ArrayList<Integer>();
    private BundleListener o2BundleListener;

    /**
     * Message codes posted from the download callbacks; all view changes for them happen in
     * handleMessage.
     */
    private final int MSG_PROGRESS = 2;
    private final int MSG_FINISHED = 3;
    private final int MSG_CANCELED = 4;
    /**
     * Starts at construction time, so progress messages in the first 1.5 s after the adapter is
     * built are dropped as well.
     */
    private long lastProgressUpdate = System.currentTimeMillis();

    /**
     * Caches a row's views; it is stored as the row view's tag and read back when the row is
     * recycled.
     */
    private class ItemHolder {
        private CircleImageView imageView;
        // 下载使用
        private ImageView stateView;
        private FrameLayout itemLayout;
        private CircleProgressBarView progressBar;
    }

    public FaceFilterAdapter(Context context, ImageResizer loader, ArrayList<FaceInfo> faces,
                             int page, int pageSize) {
        // The faces list is kept by reference, so later changes to it appear after refresh().
        this.context = context;
        borderColor = this.context.getResources().getColor(R.color.vepub_main_press_color);
        inflater = LayoutInflater.from(this.context);
        imageLoader = loader;
        this.page = page;
        this.pageSize = pageSize;
        this.faces = faces;
        pendingDownloads.clear();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * 设置所在的 GridView，用于查找条目视图
     *
     * @param gridView
     */
    public void setGridView(GridView gridView) {
        this.gridView = gridView;
        notifyDataSetChanged();
    }

    /**
     * 设置特效切换的监听器
     *
     * @param listener
     */
    public void setListener(BundleListener listener) {
        o2BundleListener = listener;
    }

    public FaceInfo getFaceInfo(int position) {
        // Example: page 2, pageSize 8, position 3 reads faces index 19.
        return faces.get(position + page * pageSize);
    }

    private int toAbsolutePosition(int position) {
        // Uses the same formula as getFaceInfo and produces the absolute index that
        // selectedPosition holds.
        return position + page * pageSize;
    }

    /**
     * 设置特效
     *
     * @param selectedImage
     */
    private void applySelection(CircleImageView selectedImage, String faceResource,
                                int preSelectedIndex) {
        // Only the new image is checked here; clearing the old check is left to the next getView
        // pass.
        if (selectedImage != null)
            selectedImage.setChecked(true);
        if (o2BundleListener != null)
            o2BundleListener.onBundleChanged(faceResource, preSelectedIndex);
    }

    private void startDownload(int position, ImageView stateView, CircleProgressBarView progressBar) {
        // Refuses to start when four or more downloads are pending, when there is no network
        // (after a toast), or when this grid position is already queued.
        if (pendingDownloads.size() > 3)
            return;
        Context context = stateView.getContext();
        // 0 表示无网络
        if (CoreUtils.checkNetworkInfo(context) == 0) {
            TimeUtils.showToast(stateView.getContext(), R.string.please_check_network);
            return;
        }

        // Linear scan for a duplicate start of the same row.
        int size = queuedPositions.size();
        for (int i = 0; i < size; i++) {
            int pos = queuedPositions.get(i);
            if (pos == position)
                return;
        }

        final FaceInfo face = getFaceInfo(position);
        queuedPositions.add(position);

        String serverUrl = face.getUrl();
        // The URL's hash code serves as the download id and the pendingDownloads key, so two
        // entries with the same URL share one map slot.
        long downloadId = serverUrl.hashCode();
        DownLoadUtils loadUtils = new DownLoadUtils(context, downloadId, serverUrl, "");
        loadUtils.setMethod(false);
        loadUtils.DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long downloadId, int progress) {
                // Progress for an id no longer tracked, for example after cancelDownloads, is
                // ignored. The stored value is always updated, while the handler throttles the
                // redraw.
                DownloadTask downloadTask = pendingDownloads.get(downloadId);
                if (downloadTask != null) {
                    downloadTask.setProgress(progress);
                    pendingDownloads.put(downloadId, downloadTask);
                    handler.obtainMessage(MSG_PROGRESS, downloadId).sendToTarget();
                }
            }

            @Override
            public void Finished(long downloadId, String path) {
                // selectedPosition is set before MSG_FINISHED is posted; the previous selection
                // travels in arg1 so applySelection can report it.
                int p = toAbsolutePosition(position);
                int prev = selectedPosition;
                selectedPosition = p;
                // The Integer cast removes the element by value; without it remove(int) would
                // remove by index.
                queuedPositions.remove((Integer) position);
                // Moves the downloaded file from the path the download reported to face.getPath(),
                // the path that is later passed to the listener.
                File src = new File(path);
                File dst = new File(face.getPath());
                src.renameTo(dst);
                // The id travels as a String in obj and is parsed back to a long by the handler.
                handler.obtainMessage(MSG_FINISHED, prev, 0, String.valueOf(downloadId)).sendToTarget();
            }

            @Override
            public void Canceled(long downloadId) {
                // Removes by value for the same reason as in Finished.
                queuedPositions.remove((Integer) position);
                handler.obtainMessage(MSG_CANCELED, String.valueOf(downloadId)).sendToTarget();
            }
        });
        // Registered with progress 0 after DownFile has been called; the row switches from its
        // download icon to a zeroed progress bar.
        pendingDownloads.put(downloadId, new DownloadTask(position, 0));
        stateView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    /**
     * Created with no arguments, so it runs on the looper of the thread that constructs the
     * adapter.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    // Redraws at most once every 1.5 s. Example: after a redraw at t=10000 ms, a
                    // message at 11000 is dropped and one at 11600 is applied, and it shows the
                    // latest stored progress.
                    if (System.currentTimeMillis() - lastProgressUpdate > 1500) {
                        long downloadId = Long.parseLong(msg.obj.toString());
                        DownloadTask downloadTask = pendingDownloads.get(downloadId);

                        if (downloadTask != null) {
                            // A null view means the row is scrolled off screen; nothing is drawn,
                            // but the task stays in the map.
                            View item = findItemView(downloadTask.getPosition());
                            if (item != null) {
                                FrameLayout itemLayout =
                                        item.findViewById(R.id.down_item_layout);
                                if (itemLayout != null) {
                                    ImageView stateView =
                                            item.findViewById(R.id.down_state);
                                    CircleProgressBarView progressBar =
                                            item.findViewById(R.id.down_pbar);
                                    itemLayout.setVisibility(View.VISIBLE);
                                    stateView.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setProgress(downloadTask.getProgress());
                                }
                            }
                        }
                        lastProgressUpdate = System.currentTimeMillis();
                    }
                    break;
                case MSG_FINISHED:
                    CircleImageView selectedImage = null;
                    long downloadId = Long.parseLong(msg.obj.toString());
                    // Ids that cancelDownloads has cleared fail this check, so late finish
                    // messages are ignored.
                    if (pendingDownloads.containsKey(downloadId)) {
                        DownloadTask downloadTask = pendingDownloads.get(downloadId);

                        if (downloadTask != null) {
                            View item = findItemView(downloadTask.getPosition());
                            if (item != null) {
                                FrameLayout itemLayout =
                                        item.findViewById(R.id.down_item_layout);
                                if (itemLayout != null) {
                                    itemLayout.setVisibility(View.GONE);
                                }
                                // 选择下载的
                                selectedImage =
                                        item.findViewById(R.id.ivItemImage);
                            }
                            // The listener is told even when the row is off screen, with
                            // selectedImage null; msg.arg1 carries the selection that was current
                            // before the finish.
                            applySelection(selectedImage, getFaceInfo(downloadTask.position)
                                    .getPath(), msg.arg1);
                            // Redraws all rows so the old selection loses its check and the
                            // finished row hides its overlay if isExists now reports the file.
                            notifyDataSetChanged();
                        }
                        pendingDownloads.remove(downloadId);
                    }

                    break;
                case MSG_CANCELED:
                    long did = Long.parseLong(msg.obj.toString());
                    // On cancel the row shows its download icon again, so the user can tap it to
                    // retry.
                    if (pendingDownloads.containsKey(did)) {
                        DownloadTask downloadTask = pendingDownloads.get(did);
                        if (downloadTask != null) {
                            View item = findItemView(downloadTask.getPosition());
                            if (item != null) {
                                FrameLayout itemLayout =
                                        item.findViewById(R.id.down_item_layout);
                                if (itemLayout != null) {
                                    itemLayout.setVisibility(View.VISIBLE);
                                    ImageView stateView =
                                            item.findViewById(R.id.down_state);
                                    CircleProgressBarView progressBar =
                                            item.findViewById(R.id.down_pbar);
                                    itemLayout.setVisibility(View.VISIBLE);
                                    stateView.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                            notifyDataSetChanged();
                        }
                        pendingDownloads.remove(did);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns a relative grid position into a child index by subtracting the first visible position;
     * getChildAt returns null for an index out of range, and an exception, such as a missing
     * GridView, also yields null.
     */
    private View findItemView(int position) {
        try {
            return gridView.getChildAt(position - gridView.getFirstVisiblePosition());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds the relative grid position of a download and its last reported progress.
     */
    private class DownloadTask {
        private int position;
        private int progress;

        public DownloadTask(int position, int progress) {
            this.position = position;
            this.progress = progress;
        }

        public int getPosition() {

            return position;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public int getProgress() {
            return progress;
        }

        @Override
        public String toString() {
            return "LineProgress [position=" + position + ", progress=" + progress + "]";
        }
    }

    @Override
    public int getCount() {
        // Example: 10 faces and pageSize 4 give 4 rows for pages 0 and 1, and 10 - 8 = 2 rows for
        // page 2.
        return faces.size() > (page + 1) * pageSize ? pageSize : faces.size() - page * pageSize;
    }

    @Override
    public long getItemId(int position) {
        // Returns the absolute index into faces as the row id.
        return position + page * pageSize;
    }

    @Override
    public Object getItem(int position) {
        return getFaceInfo(position);
    }

    /**
     * Does nothing when no download is pending. After clearing, later finish or cancel messages
     * for the cleared ids are ignored by the handler.
     */
    public void cancelDownloads() {
        if (pendingDownloads != null && pendingDownloads.size() > 0) {
            pendingDownloads.clear();
            queuedPositions.clear();
            DownLoadUtils.forceCancelAll();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View layout;
        ItemHolder holder;
        ProgressClickListener cs;
        ImageClickListener il;
        // Listeners are created once per row view and kept as tags. The progress listener is
        // tagged on stateView but attached to itemLayout, so a tap anywhere on the overlay starts
        // the download.
        if (convertView == null) {
            holder = new ItemHolder();
            layout = inflater.inflate(R.layout.vepub_face_filter_list_item_jben, null);
            holder.imageView = layout.findViewById(R.id.ivItemImage);
            holder.stateView = layout.findViewById(R.id.down_state);
            holder.itemLayout = layout.findViewById(R.id.down_item_layout);
            holder.progressBar = layout.findViewById(R.id.down_pbar);
            cs = new ProgressClickListener();
            holder.itemLayout.setOnClickListener(cs);
            holder.stateView.setTag(cs);
            il = new ImageClickListener();
            holder.imageView.setOnClickListener(il);
            holder.imageView.setTag(il);
            layout.setTag(holder);
        } else {
            layout = convertView;
            holder = (ItemHolder) layout.getTag();
            cs = (ProgressClickListener) holder.stateView.getTag();
            il = (ImageClickListener) holder.imageView.getTag();
        }

        holder.imageView.setBorderColor(borderColor);
        holder.imageView.setBorderWeight(4);

        FaceInfo face = getFaceInfo(position);

        if (face != null) {
            // 首项路径为 "111" 时为内置项，图标为资源 id
            if (position == 0 && face.getPath().equals("111")) {
                holder.itemLayout.setVisibility(View.GONE);
                holder.imageView.setImageResource(Integer.parseInt(face.getIcon()));
            } else {
                // isExists decides whether the download overlay is shown.
                if (face.isExists()) {
                    holder.itemLayout.setVisibility(View.GONE);
                } else {
                    holder.itemLayout.setVisibility(View.VISIBLE);
                    holder.stateView.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
                imageLoader.loadImage(face.getIcon(), holder.imageView);
            }
            if (selectedPosition == toAbsolutePosition(position)) {
                holder.imageView.setChecked(true);
            } else {
                holder.imageView.setChecked(false);
            }
            // Recycled views keep their listeners, so each bind points them at the current
            // position and views.
            cs.update(position, holder.stateView, holder.progressBar);
            il.update(position, holder.imageView);
        }
        return layout;
    }

    /**
     * Starts the download for the row it was last updated with.
     */
    private class ProgressClickListener implements View.OnClickListener {
        private int position;
        private ImageView stateView;
        private CircleProgressBarView progressBar;

        public void update(int position, ImageView stateView, CircleProgressBarView progressBar) {
            this.position = position;
            this.stateView = stateView;
            this.progressBar = progressBar;
        }

        @Override
        final public void onClick(View v) {
            startDownload(position, stateView, progressBar);
        }
    }

    private class ImageClickListener implements View.OnClickListener {
        private int position;
        private CircleImageView imageView;

        public void update(int position, CircleImageView imageView) {
            this.position = position;
            this.imageView = imageView;
        }

        @Override
        final public void onClick(View v) {
            // The listener receives the old selection as the previous index; only then does
            // selectedPosition become the new absolute index.
            applySelection(imageView, getFaceInfo(position).getPath(), selectedPosition);
            selectedPosition = toAbsolutePosition(position);
        }
    }
}
