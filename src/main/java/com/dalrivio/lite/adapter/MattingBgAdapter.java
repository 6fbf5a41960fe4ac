package com.dalrivio.lite.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;
import com.alvaza.base.http.MD5;
import com.dalrivio.lite.R;
import com.dalrivio.publik.adapter.ImageAdapter;
import com.dalrivio.publik.listener.ValueListener;
import com.dalrivio.publik.model.BackgroundStyleItem;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.glide.ImageLoader;

/**
 * Backgrounds of the matting screen: the local-picture entry, the green entry, then the
 * catalogue's pictures. Once the person is cut out of the frame (setMattingPath), the green entry
 * shows the cut-out on green. A tap checks the item and reports it to the listener; a catalogue
 * picture is downloaded first and reported with its local file.
 */
public class MattingBgAdapter extends ImageAdapter {
    /**
     * Position of the green entry.
     */
    private static final int GREEN_POSITION = 1;
    private String mattingPath;

    public MattingBgAdapter(Context context) {
        super(context);
    }

    @Override
    public void setListener(final ValueListener listener) {
        super.setListener(new ValueListener<BackgroundStyleItem>() {
            @Override
            public void onValueChanged(final int position, final BackgroundStyleItem item) {
                String url = item.getPath();
                if (position <= GREEN_POSITION || TextUtils.isEmpty(url) || !url.startsWith("http")) {
                    listener.onValueChanged(position, item);
                    return;
                }
                String path = StoragePaths.newDownloadFilePath(MD5.getMD5(url), MimeTypeMap.getFileExtensionFromUrl(url));
                if (StoragePaths.fileExists(path)) {
                    listener.onValueChanged(position, new BackgroundStyleItem(item.getCover(), path, item.getName()));
                    return;
                }
                new DownLoadUtils(null, position, url, path).DownFile(new IDownFileListener() {
                    @Override
                    public void onProgress(long id, int progress) {
                    }

                    @Override
                    public void Finished(long id, String path) {
                        // Only the item still checked is handed on.
                        if (selectedPosition == position) {
                            listener.onValueChanged(position, new BackgroundStyleItem(item.getCover(), path, item.getName()));
                        }
                    }

                    @Override
                    public void Canceled(long id) {
                    }
                });
            }
        });
    }

    /**
     * The picture of the person cut out of the current frame.
     */
    public void setMattingPath(String path) {
        mattingPath = path;
        notifyItemChanged(GREEN_POSITION);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.imageView.setBackgroundColor(0);
        if (position == GREEN_POSITION && !TextUtils.isEmpty(mattingPath)) {
            holder.imageView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                    R.color.vepub_veliteuisdk_matting_green));
            ImageLoader.load(holder.imageView, mattingPath);
        }
    }
}
