package com.dalrivio.lite.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.dalrivio.lite.R;
import com.dalrivio.publik.adapter.ImageAdapter;
import com.dalrivio.publik.utils.glide.ImageLoader;

/**
 * Backgrounds of the matting screen: the local-picture entry, the green entry, then the
 * catalogue's pictures. Once the person is cut out of the frame (setMattingPath), the green entry
 * shows the cut-out on green. A tap checks the item and reports it to the listener.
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
