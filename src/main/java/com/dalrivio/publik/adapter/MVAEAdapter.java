/*
 * Lists MV template entries and turns a tap into a usable MVInfo. A tap on a "none" or already
 * registered entry selects it at once; an entry whose zip is on disk is registered with
 * AlvaZa.registerMV and then selected; otherwise its zip is downloaded into the MV directory and
 * registered when the download finishes. Only one download runs at a time, tracked by downloading,
 * and its percentage in downloadProgress drives that row's progress bar. Selection moves the
 * check, redraws the list and passes the entry's MVInfo to the inherited listener.
 */
package com.dalrivio.publik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.AlvaZa;
import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;
import com.alvaza.base.http.MD5;
import com.alvaza.models.MVInfo;
import com.dalrivio.publik.R;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The MV templates: "none" first, then the catalogue's. A tap on a template not on the phone
 * downloads it; a template on the phone is registered with the engine and reported to the
 * listener with its MVInfo (null for "none"). Whoever applies it then calls notifyApplied.
 */
public class MVAEAdapter extends BaseRVAdapter<MVAEAdapter.MvHolder> {
    /**
     * Static, so notifyApplied can be called from anywhere without an adapter instance; setting a
     * new listener replaces the previous one.
     */
    private static OnMvAppliedListener sAppliedListener;

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<MvEntry> items = new ArrayList<>();
    /**
     * Position of the entry being downloaded, or -1 when none; while set, a tap on any other
     * undownloaded entry is ignored.
     */
    private int downloading = -1;
    /**
     * Percentage of the current download; a single value suffices because at most one row shows a
     * bar.
     */
    private int downloadProgress = 0;

    public MVAEAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The screen that shows the MV is told when one has been applied.
     */
    public static void setOnMvAppliedListener(OnMvAppliedListener listener) {
        sAppliedListener = listener;
    }

    /**
     * Does nothing until a listener has been set.
     */
    public static void notifyApplied() {
        if (sAppliedListener != null) {
            sAppliedListener.onApplied();
        }
    }

    public void setData(List<MvEntry> list, int checked) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    public MvEntry getItem(int position) {
        // Positions outside the list, including -1, give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void setChecked(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * The position of the registered MV with that id, or -1.
     */
    public int indexOfMv(int mvId) {
        for (int i = 0; i < items.size(); i++) {
            MVInfo info = items.get(i).mvInfo;
            // Entries not yet registered have no MVInfo and are skipped, so a listed but
            // undownloaded template gives -1.
            if (info != null && info.getId() == mvId) {
                return i;
            }
        }
        return -1;
    }

    private void onItemClick(final int position) {
        final MvEntry entry = items.get(position);
        // A "none" entry reaches select with a null mvInfo, which is how "none" is reported to the
        // listener.
        if (entry.isNone() || entry.mvInfo != null) {
            select(position, entry);
            return;
        }
        // A stored path is used only if it is an existing regular file; otherwise the tap falls
        // through to downloading again.
        if (!TextUtils.isEmpty(entry.localPath) && new File(entry.localPath).isFile()) {
            register(position, entry);
            return;
        }
        // Entries without a url cannot be fetched, so the tap is ignored for them too.
        if (downloading != -1 || TextUtils.isEmpty(entry.url)) {
            return;
        }
        downloading = position;
        downloadProgress = 0;
        // Redraws just this row so its progress bar appears at 0.
        notifyItemChanged(position);
        File dir = new File(StoragePaths.getMvDir());
        StoragePaths.ensureDir(dir);
        // The file name is the MD5 of the url, so a template always downloads to the same zip, and
        // two entries sharing one url share one file.
        String savePath = new File(dir, MD5.getMD5(entry.url) + ".zip").getAbsolutePath();
        new DownLoadUtils(context, position, entry.url, savePath).DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int progress) {
                downloadProgress = progress;
                notifyItemChanged(position);
            }

            @Override
            public void Finished(long id, String path) {
                downloading = -1;
                // The path reported by the downloader is kept, so later taps find the file and
                // skip the download.
                entry.localPath = path;
                register(position, entry);
            }

            @Override
            public void Canceled(long id) {
                // A cancelled download clears the lock so another tap can start one; the entry
                // keeps no local path.
                downloading = -1;
                notifyItemChanged(position);
            }
        });
    }

    private void register(int position, MvEntry entry) {
        try {
            entry.mvInfo = AlvaZa.registerMV(entry.localPath);
        } catch (Exception e) {
            e.printStackTrace();
            // Only a downloaded zip (one with a url) is deleted and forgotten, so the next tap
            // fetches it again; an entry given only a local file keeps its path.
            if (!TextUtils.isEmpty(entry.url)) {
                new File(entry.localPath).delete();
                entry.localPath = null;
            }
            // The row is redrawn but not selected, so the check stays where it was.
            notifyItemChanged(position);
            return;
        }
        select(position, entry);
    }

    private void select(int position, MvEntry entry) {
        selectedPosition = position;
        notifyDataSetChanged();
        if (listener != null) {
            listener.onValueChanged(position, entry.mvInfo);
        }
    }

    @Override
    public MvHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MvHolder(inflater.inflate(R.layout.editor12_item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(MvHolder holder, int position) {
        MvEntry entry = items.get(position);
        holder.clickListener.setPosition(position);
        holder.textView.setText(entry.name);
        if (!TextUtils.isEmpty(entry.cover)) {
            ImageLoader.load(holder.imageView, entry.cover);
        } else {
            // Entries without a cover, such as "none", show the platform's close icon.
            holder.imageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        holder.itemView.setSelected(position == selectedPosition);
        // Every bind sets the bar's visibility, so a recycled holder does not keep a bar from
        // another row.
        holder.progressBar.setVisibility(position == downloading ? View.VISIBLE : View.GONE);
        holder.progressBar.setProgress(downloadProgress);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnMvAppliedListener {
        void onApplied();
    }

    /**
     * A template of the list: its name, cover, zip (url and local file) and, once registered, its
     * MVInfo. An entry without url nor file is "none".
     */
    public static class MvEntry {
        public String name;
        public String cover;
        public String url;
        public String localPath;
        public MVInfo mvInfo;

        public MvEntry(String name, String cover, String url) {
            this.name = name;
            this.cover = cover;
            this.url = url;
        }

        boolean isNone() {
            // An entry given a local file or a registered MVInfo is not "none" even without a url.
            return TextUtils.isEmpty(url) && TextUtils.isEmpty(localPath) && mvInfo == null;
        }
    }

    class MvHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final ProgressBar progressBar;
        final PositionClickListener clickListener;

        MvHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.editor12_iv_item);
            textView = itemView.findViewById(R.id.editor12_tv_item);
            progressBar = itemView.findViewById(R.id.editor12_pb_item);
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(position);
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
