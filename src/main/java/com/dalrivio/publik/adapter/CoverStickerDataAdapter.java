/*
 * Shows sticker styles in a RecyclerView, each item an icon inside a selectable border, and
 * fetches a style's zip when an item that is not yet downloaded is tapped. A tap goes through
 * StickerClickListener: a style that is not downloaded is selected and passed to startDownload,
 * which marks its position in downloadingKeys and hands the zip URL to DownLoadUtils. The listener
 * callbacks either clear that mark, or unzip the file, parse its config.json into the style and,
 * if the item is still selected, register it with StickerManager and send a local
 * Sticker_download_success broadcast. Downloaded styles reuse the PositionClickListener stored as
 * the item view's tag, which selects the item and reports it to the adapter listener.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.cache.ImageCache;
import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownListener;
import com.alvaza.base.http.MD5;
import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.cache.StickerManager;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.ui.ExtListItemStyle;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.FileUtils2;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.TimeUtils;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CoverStickerDataAdapter extends BaseRVAdapter {
    /**
     * When true, iconPath is passed straight to ImageLoader; when false it is read as a local file
     * path and loaded only if that file exists.
     */
    private final boolean useRemoteUrl;
    private final ArrayList<StickerStyle> stickerList = new ArrayList<>();
    /**
     * Positions with a download in flight, kept as strings so List.remove(Object) removes by value
     * rather than by index; startDownload caps the list at 10 entries.
     */
    private final ArrayList<String> downloadingKeys = new ArrayList<>();
    private final Context context;

    public CoverStickerDataAdapter(Context context, boolean useRemoteUrl) {
        this.useRemoteUrl = useRemoteUrl;
        this.context = context;
        selectedPosition = 0;
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "style_cache_dir");
        float cachePercent = 0.05f;
        cacheParams.setMemCacheSizePercent(cachePercent);
        cacheParams.setFormat(Bitmap.CompressFormat.PNG);

    }

    /**
     * Receives the download request id as the position. An out-of-range position, for example
     * after setStickers has shrunk the list, only clears the downloading mark.
     */
    private void installDownloadedStyle(int position, String zipPath) {
        if (position < 0 || position >= stickerList.size()) {
            removeDownloading(position);
            return;
        }
        StickerStyle style = stickerList.get(position);
        File zipFile = new File(zipPath);
        if (FileUtils2.isExist(zipFile)) {
            try {
                // The extraction folder is named after the zip path's hashCode, so the same temp
                // path always extracts into the same folder under the special cache dir.
                String targetFolder = StoragePaths.canonicalPath(
                        new File(StoragePaths.getSpecialCacheDir(), String.valueOf(zipPath.hashCode())));
                String extractedDir = FileUtils2.unzip(StoragePaths.canonicalPath(zipFile), targetFolder);
                // An empty result from unzip leaves the style not downloaded, but the downloading
                // mark is still removed below.
                if (!TextUtils.isEmpty(extractedDir)) {
                    File configFile = new File(extractedDir, "config.json");
                    // localPath is the folder that holds config.json, which is the extracted
                    // directory itself.
                    style.localPath = configFile.getParent();
                    CommonStyleUtils.parseConfig(configFile, style);
                    style.downloaded = true;
                    FileUtils2.deleteAll(zipFile);
                    // Only the currently selected item is registered with StickerManager and
                    // announced. A style that finishes while another item is selected is marked
                    // downloaded but not broadcast.
                    if (position == selectedPosition) {
                        Intent intent = new Intent("Sticker_download_success");
                        StickerManager.getInstance().addStyle(style);
                        style.downloaded = true;
                        intent.putExtra("downloaded_item_position", position);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on every path, including an IOException and a missing zip, so an item never
        // stays marked as downloading.
        removeDownloading(position);
    }

    /**
     * The position doubles as the download request id, and each callback casts that id back to int
     * to find the item.
     */
    private void downloadStyle(int position, String url, String targetPath) {
        DownLoadUtils downloader = new DownLoadUtils(context, position, url, targetPath);
        int retryCount = 0;
        int timeoutSeconds = 50;
        int bufferSize = 100;
        // Passes no retries plus the values named timeoutSeconds (50) and bufferSize (100) as
        // setConfig's three arguments.
        downloader.setConfig(retryCount, timeoutSeconds, bufferSize);
        downloader.DownFile(new IDownListener() {
            @Override
            public void onProgress(long requestId, int progress) {

            }

            @Override
            public void onFailed(long requestId, int code) {
                removeDownloading((int) requestId);
            }

            @Override
            public void Canceled(long requestId) {
                removeDownloading((int) requestId);
            }

            @Override
            public void Finished(long requestId, String filePath) {
                installDownloadedStyle((int) requestId, filePath);
            }
        });
    }

    /**
     * notifyDataSetChanged rebinds every item once the mark changes; removing a key that is not
     * present changes nothing in the list.
     */
    private void removeDownloading(int position) {
        downloadingKeys.remove(String.valueOf(position));
        notifyDataSetChanged();
    }

    @NonNull
    public StickerViewHolder createStickerHolder(ViewGroup parent, int viewType) {

        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.vepub_item_sticker, parent, false);
        // Reads the position set on it through setPosition, which StickerClickListener sets just
        // before calling onClick. With allowReselect false, tapping the already selected item does
        // nothing.
        PositionClickListener clickListener = new PositionClickListener() {
            @Override
            public void onClick(View v) {
                if (allowReselect || selectedPosition != position) {
                    setSelectedPosition(position);
                    if (listener != null) {
                        listener.onValueChanged(position, getSticker(position));
                    }
                }
            }
        };
        root.setOnClickListener(clickListener);
        // Stored as the tag so StickerClickListener can reach this listener for downloaded styles.
        root.setTag(clickListener);
        return new StickerViewHolder(root);
    }

    public void bindStickerHolder(@NonNull StickerViewHolder holder, int position) {
        // A new StickerClickListener on each bind replaces the root's click handler, so root
        // clicks pass the download check before reaching the tagged listener.
        StickerClickListener clickListener = new StickerClickListener();
        clickListener.bind(position, holder);
        holder.iconView.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);
        holder.borderView.setSelected(selectedPosition == position);
        StickerStyle style = stickerList.get(position);
        if (style != null) {
            if (useRemoteUrl) {
                ImageLoader.load(holder.iconView, style.iconPath);
            } else {
                String path = style.iconPath;
                File localFile = new File(path);
                if (localFile.exists()) {
                    ImageLoader.load(holder.iconView, StoragePaths.canonicalPath(localFile));
                }
            }
        }
    }

    public void bindStickerHolderPayload(@NonNull StickerViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            bindStickerHolder(holder, position);
        } else {
            // Only the first payload is read; any value other than 101 leaves the row unchanged.
            int payload = (int) payloads.get(0);
            // 101 marks a border-only refresh
            boolean updateFlag = payload == 101;
            if (updateFlag) {
                holder.borderView.setSelected(selectedPosition == position);
            }
        }
    }

    /**
     * position becomes the selection without a bounds check; null or empty input leaves the list
     * empty.
     */
    public void setStickers(ArrayList<StickerStyle> styles, int position) {
        selectedPosition = position;
        stickerList.clear();
        if (styles != null && styles.size() > 0) {
            stickerList.addAll(styles);
        }
        notifyDataSetChanged();
    }

    @Override
    public void setSelectedPosition(int position) {
        if (position != selectedPosition) {
            int prev = selectedPosition;
            selectedPosition = position;
            // Both the old and the new item get payload 101, so only their borders are redrawn
            // through bindStickerHolderPayload. For example, moving from 2 to 5 notifies items 2
            // and 5.
            notifyItemChanged(prev, 101);
            notifyItemChanged(selectedPosition, 101);
        }
    }

    public StickerStyle getSticker(int position) {
        if (position < 0 || position >= stickerList.size()) {
            return null;
        }
        return stickerList.get(position);
    }

    /**
     * The no-network toast is only a warning and the checks go on regardless. A position that is
     * already downloading, out of range, or arriving while 10 downloads run is ignored.
     */
    public void startDownload(int position) {
        int networkState = CoreUtils.checkNetworkInfo(context);
        if (networkState == 0) {
            TimeUtils.showToast(context, R.string.please_check_network);
        }
        if (downloadingKeys.contains(String.valueOf(position))) {
            return;
        }
        if (position < 0 || position >= stickerList.size()) {
            return;
        }
        int maxConcurrent = 10;
        if (downloadingKeys.size() >= maxConcurrent) {
            return;
        }
        downloadingKeys.add(String.valueOf(position));
        notifyDataSetChanged();
        StickerStyle style = getSticker(position);
        if (style == null) {
            return;
        }
        // The temp file name comes from the MD5 of the zip URL, so styles that share a URL share a
        // target path.
        String targetPath = StoragePaths.newTempFilePath("temp_" + MD5.getMD5(style.zipUrl), "zip");
        downloadStyle(position, style.zipUrl, targetPath);
    }

    @Override
    public int getItemCount() {
        return stickerList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindStickerHolder((StickerViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, List list) {
        bindStickerHolderPayload((StickerViewHolder) holder, position, list);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerHolder(parent, viewType);
    }

    static class StickerViewHolder extends RecyclerView.ViewHolder {
        ExtListItemStyle borderView;
        ImageView iconView;

        StickerViewHolder(View itemView) {
            super(itemView);
            borderView = itemView.findViewById(R.id.item_border);
            iconView = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Holds the position and holder from the latest bind. A style not yet downloaded is selected
     * and downloaded; a downloaded one is forwarded to the tagged PositionClickListener after its
     * position is set.
     */
    private class StickerClickListener implements View.OnClickListener {
        private int position;
        private StickerViewHolder holder;

        void bind(int position, StickerViewHolder holder) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {

            if (!getSticker(position).downloaded) {
                setSelectedPosition(position);
                startDownload(position);
            } else {
                PositionClickListener clickListener = (PositionClickListener) holder.itemView.getTag();
                clickListener.setPosition(position);
                clickListener.onClick(holder.itemView);
            }
        }
    }
}
