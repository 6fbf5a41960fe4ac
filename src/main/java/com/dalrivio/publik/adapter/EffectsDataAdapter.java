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

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.downfile.utils.DownLoadUtils;
import com.alvaza.base.downfile.utils.IDownFileListener;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.EffectData;
import com.dalrivio.publik.utils.EffectManager;
import com.dalrivio.publik.utils.StoragePaths;
import com.dalrivio.publik.utils.glide.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The special effects of one category. A tap on an effect not on the phone yet downloads it
 * first (the preview pauses meanwhile); then the callback gets its position and type.
 */
public class EffectsDataAdapter extends BaseRVAdapter<EffectsDataAdapter.EffectHolder> {
    /**
     * Category names of the freeze-frame and transition effects, as the catalogue gives them.
     */
    private static final String[] FREEZE_TYPES = {"定格", "Freeze-Frame"};
    private static final String[] TRANSITION_TYPES = {"转场", "Transition"};

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<EffectData> items = new ArrayList<>();
    private Callback callback;
    private boolean singleCheck = false;
    private int downloading = -1;
    private int downloadProgress = 0;

    public EffectsDataAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The effects of this category are put on a media by the freeze panel.
     */
    public static boolean isSupportedType(String type) {
        return matches(type, FREEZE_TYPES);
    }

    /**
     * A category without a name is not listed.
     */
    public static boolean isHiddenSort(String name) {
        return TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim());
    }

    /**
     * The effects of this type cover the whole video frame; freeze frames and transitions belong
     * to a spot of the timeline instead.
     */
    public static boolean isFullScreenEffect(String effectType) {
        return !matches(effectType, FREEZE_TYPES) && !matches(effectType, TRANSITION_TYPES);
    }

    private static boolean matches(String type, String[] names) {
        if (type == null) {
            return false;
        }
        for (String name : names) {
            if (name.equals(type.trim())) {
                return true;
            }
        }
        return false;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * With single check, a tap on the checked effect is reported again (the panel then clears
     * it).
     */
    public void setSingleCheck(boolean singleCheck) {
        this.singleCheck = singleCheck;
    }

    public void setData(List<EffectData> list, int checked) {
        items.clear();
        addAll(list, checked);
    }

    public void addAll(List<EffectData> list, int checked) {
        if (list != null) {
            items.addAll(list);
        }
        selectedPosition = checked;
        notifyDataSetChanged();
    }

    public void clearChecked() {
        clearSelection();
    }

    private void onItemClick(final int position) {
        if (position == selectedPosition && !allowReselect && !singleCheck) {
            return;
        }
        final EffectData data = items.get(position);
        if (!TextUtils.isEmpty(data.getLocalPath()) || TextUtils.isEmpty(data.getUrl())) {
            selectedPosition = position;
            notifyDataSetChanged();
            if (callback != null) {
                callback.onItemClick(position, data.getLocalPath());
            }
            return;
        }
        if (downloading != -1) {
            return;
        }
        if (callback != null && callback.getVideoView() != null && callback.getVideoView().isPlaying()) {
            callback.getVideoView().pause();
        }
        downloading = position;
        downloadProgress = 0;
        notifyItemChanged(position);
        File dir = new File(StoragePaths.getSpecialDir());
        StoragePaths.ensureDir(dir);
        String savePath = new File(dir, Integer.toHexString(data.getUrl().hashCode())).getAbsolutePath();
        new DownLoadUtils(context, position, data.getUrl(), savePath).DownFile(new IDownFileListener() {
            @Override
            public void onProgress(long id, int progress) {
                downloadProgress = progress;
                notifyItemChanged(position);
            }

            @Override
            public void Finished(long id, String path) {
                downloading = -1;
                data.setLocalPath(path);
                // The downloaded effect gets its filter id, which the panel applies it by.
                EffectManager.getInstance().registerEffect(context, data,
                        callback != null ? callback.getVideoView() : null, null);
                selectedPosition = position;
                notifyDataSetChanged();
                if (callback != null) {
                    callback.onItemClick(position, data.getLocalPath());
                }
            }

            @Override
            public void Canceled(long id) {
                downloading = -1;
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public EffectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EffectHolder(inflater.inflate(R.layout.editor12_item_image_text, parent, false));
    }

    @Override
    public void onBindViewHolder(EffectHolder holder, int position) {
        EffectData data = items.get(position);
        holder.clickListener.setPosition(position);
        holder.textView.setText(data.getName());
        if (!TextUtils.isEmpty(data.getCover())) {
            ImageLoader.load(holder.imageView, data.getCover());
        } else {
            holder.imageView.setImageDrawable(null);
        }
        holder.itemView.setSelected(position == selectedPosition);
        holder.progressBar.setVisibility(position == downloading ? View.VISIBLE : View.GONE);
        holder.progressBar.setProgress(downloadProgress);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * What the adapter needs of its panel. A panel gives its preview view by one of the two
     * getters.
     */
    public interface Callback {

        default VirtualVideoView getPlayerView() {
            return null;
        }

        default VirtualVideoView getVideoView() {
            return getPlayerView();
        }

        VirtualVideo getVirtualVideo();

        /**
         * An effect on the phone was tapped.
         *
         * @param assetPath its file on the phone (a freeze frame's picture or clip)
         */
        void onItemClick(int position, String assetPath);
    }

    class EffectHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        final ProgressBar progressBar;
        final PositionClickListener clickListener;

        EffectHolder(View itemView) {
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
