/*
 * Binds a list of sticker or caption styles to rows that show a cover, an optional name and a
 * download state, and handles taps on those rows. A tap checks the row, scrolls to it, starts a
 * download when the style is not on the phone but has a file, and then reports the style to the
 * click listener. A download fetches the package to a temporary zip, unpacks it under the subs
 * folder and reads its config.json into the style. It also stores the style in ResourceCache and
 * announces the change by local broadcasts. The checked position (selectedPosition) also decides
 * which row counts as downloading.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;

import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.manager.ResourceCache;
import com.dalrivio.publik.model.StickerStyle;
import com.dalrivio.publik.ui.CircleProgressBarView;
import com.dalrivio.publik.utils.CommonStyleUtils;
import com.dalrivio.publik.utils.FileUtils2;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The styles of one category (caption styles, stickers): cover, name, and whether the style is on
 * the phone yet. A tap checks the style and reports it, and downloads it when it is not there.
 */
public class StyleAdapter extends BaseRVAdapter<StyleAdapter.StyleHolder> {
    private final LayoutInflater inflater;
    private final boolean showName;
    private final boolean showState;
    /**
     * The adapter's own copy of the styles; every position used by the other methods indexes into
     * this list.
     */
    private final ArrayList<StickerStyle> items = new ArrayList<>();
    private ValueListener itemClickListener;
    /**
     * Used only to scroll to a tapped row; while it is null, taps don't scroll.
     */
    private RecyclerView recyclerView;

    /**
     * @param showName  true shows the style's name under its cover
     * @param showState true marks the styles not downloaded yet
     */
    public StyleAdapter(Context context, boolean showName, boolean showState) {
        inflater = LayoutInflater.from(context);
        this.showName = showName;
        this.showState = showState;
    }

    public void setOnItemClickListener(ValueListener listener) {
        itemClickListener = listener;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Replaces the list; checked is the position to check, -1 for none.
     */
    public void setData(List<StickerStyle> list, int checked) {
        // The entries are copied, so later changes to the caller's list are not shown until
        // setData is called again; a null list leaves the adapter empty.
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        // The position is not checked against the list; an out-of-range value matches no row, and
        // getItem returns null for it.
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    public StickerStyle getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public void setChecked(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getChecked() {
        return selectedPosition;
    }

    /**
     * The position of the style with that id, or -1.
     */
    public int getPosition(int styleId) {
        // Linear scan that returns the first match, so with duplicate ids the earliest position
        // wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == styleId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the download state of the style at position in its row's views: the mark while it is
     * not on the phone, the progress while it downloads (it is not downloaded and checked).
     */
    public void refreshItemState(int position, ImageView stateView, CircleProgressBarView progressView) {
        StickerStyle style = getItem(position);
        if (style == null) {
            return;
        }
        // There is no separate download flag: a style that is checked but not yet on the phone is
        // treated as downloading. For example, with position 3 checked, an undownloaded style 3
        // shows the progress and hides the mark. An undownloaded style 5 shows the mark when
        // showState is set. A downloaded style shows neither.
        boolean downloading = !style.downloaded && position == selectedPosition;
        if (stateView != null) {
            stateView.setVisibility(showState && !style.downloaded && !downloading ? View.VISIBLE : View.GONE);
        }
        if (progressView != null) {
            progressView.setVisibility(downloading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Downloads and unpacks the style's package; the panel hears of it by the download
     * broadcasts (its position once it is on the phone).
     */
    private void download(final int position, final StickerStyle style) {
        final Context context = inflater.getContext();
        // Each download sends this "true" first; Finished and Canceled each send the matching
        // "false".
        sendDownloading(context, true);
        String zipPath = StoragePaths.newTempFilePath("style_", "zip");
        // onProgress is empty, so the progress view only appears and disappears and never shows a
        // percentage.
        new DownLoadUtils(context, position, style.file, zipPath).DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int progress) {
            }

            @Override
            public void Finished(long id, String path) {
                try {
                    // The folder name comes from the hash of the package url, so downloading the
                    // same url again unpacks into the same folder.
                    File dir = new File(StoragePaths.getSubsDir(), String.valueOf(style.file.hashCode()));
                    String unzipped = FileUtils2.unzip(path, dir.getPath());
                    // When the unzip returns no folder, or the folder has no config.json, the
                    // style stays not downloaded and no success broadcast is sent.
                    File config = TextUtils.isEmpty(unzipped) ? null : new File(unzipped, "config.json");
                    if (config != null && config.exists()) {
                        // localPath is the folder that holds config.json, not the file itself.
                        style.localPath = config.getParent();
                        CommonStyleUtils.parseConfig(config, style);
                        style.downloaded = true;
                        // The caption panel reads the style from the cache, which may hold an
                        // earlier copy of it from a former load of the catalogue.
                        ResourceCache.getInstance().saveStyle(style);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The check is cleared only if it is still on this row, so a row tapped while
                    // the download ran stays checked.
                    if (selectedPosition == position) {
                        selectedPosition = -1;
                    }
                }
                // The temporary zip is deleted whether or not the unpacking worked.
                new File(path).delete();
                sendDownloading(context, false);
                // Rebinding every row runs refreshItemState again, which hides this row's progress
                // once it is downloaded.
                notifyDataSetChanged();
                // Carries the row's position so the panel can pick up the style it now holds on
                // the phone.
                if (style.downloaded) {
                    Intent intent = new Intent("Caption_download_success");
                    intent.putExtra("downloaded_item_position", position);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            @Override
            public void Canceled(long id) {
                // A cancel touches no files: it only ends the downloading state and rebinds the
                // rows.
                sendDownloading(context, false);
                notifyDataSetChanged();
            }
        });
    }

    private static void sendDownloading(Context context, boolean downloading) {
        // The boolean extra tells listeners whether a download has started (true) or ended
        // (false).
        Intent intent = new Intent("at least 1 downloading");
        intent.putExtra("item_is_downloading", downloading);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public StyleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StyleHolder(inflater.inflate(R.layout.editor12_item_style, parent, false));
    }

    @Override
    public void onBindViewHolder(StyleHolder holder, int position) {
        StickerStyle style = items.get(position);
        // The holder's single listener is given the row's current position on every bind, so a
        // recycled view reports the row it now shows.
        holder.clickListener.setPosition(position);
        // The cover is used when it is set, and the icon otherwise.
        String cover = !TextUtils.isEmpty(style.cover) ? style.cover : style.icon;
        if (!TextUtils.isEmpty(cover)) {
            ImageLoader.load(holder.imageView, cover);
        } else {
            // Clearing the image keeps a recycled view from showing the picture of the style it
            // held before.
            holder.imageView.setImageDrawable(null);
        }
        holder.textView.setText(style.name);
        holder.textView.setVisibility(showName && !TextUtils.isEmpty(style.name) ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(position == selectedPosition);
        refreshItemState(position, holder.stateView, holder.progressView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class StyleHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final ImageView stateView;
        final CircleProgressBarView progressView;
        final PositionClickListener clickListener;

        StyleHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.editor12_iv_item);
            textView = itemView.findViewById(R.id.editor12_tv_item);
            stateView = itemView.findViewById(R.id.ttf_state);
            progressView = itemView.findViewById(R.id.ttf_pbar);
            // The click listener is called at once, before any download ends, so it may get a
            // style whose downloaded flag is still false.
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (recyclerView != null) {
                        recyclerView.smoothScrollToPosition(position);
                    }
                    StickerStyle style = items.get(position);
                    if (!style.downloaded && !TextUtils.isEmpty(style.file)) {
                        download(position, style);
                    }
                    if (itemClickListener != null) {
                        itemClickListener.onValueChanged(position, style);
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
