/*
 * RecyclerView adapter over its own list of the voice clips, one square text cell per clip showing
 * its caption or, without one, its start time. selectedPosition and listener come from
 * BaseRVAdapter. A click sets the selection, redraws and reports the clip, while setChecked
 * selects by id without reporting. getPositionByTime maps a playhead time to an entry.
 */
package com.dalrivio.publik.fragment;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.R;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.sr.core.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The voice-over list of the audio panel, in timeline order. A click reports the position and the
 * audio to the listener.
 */
public class AudioMOAdapter extends BaseRVAdapter<AudioMOAdapter.AudioHolder> {
    /**
     * setData copies the caller's entries in, so adding to or removing from the caller's list
     * shows only after the next setData; the AudioInfo objects themselves are shared.
     */
    private final ArrayList<AudioInfo> items = new ArrayList<>();

    public void setData(List<AudioInfo> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        // New data always starts with nothing selected.
        selectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    /**
     * Checks the entry of that audio (matched by id); no listener call.
     */
    public void setChecked(AudioInfo audio) {
        // With no match, NO_POSITION stays and the check is cleared.
        int position = RecyclerView.NO_POSITION;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == audio.getId()) {
                position = i;
                break;
            }
        }
        setSelectedPosition(position);
    }

    /**
     * The entry playing at time (ms), else the last one that ends before it, else 0.
     */
    public int getPositionByTime(int time) {
        // An example with clips at 0..1000 and 2000..3000: time 1500 gives 0, the last clip ended
        // before it, and 2500 gives 1. A time before every clip gives 0.
        int before = 0;
        for (int i = 0; i < items.size(); i++) {
            AudioInfo info = items.get(i);
            if (info.getStartRecordTime() <= time && time <= info.getEndRecordTime()) {
                return i;
            } else if (info.getEndRecordTime() < time) {
                before = i;
            }
        }
        return before;
    }

    @Override
    public AudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        int size = parent.getResources().getDimensionPixelSize(R.dimen.editor12_item_size);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setBackgroundResource(R.drawable.editor12_item_bg);
        return new AudioHolder(view);
    }

    @Override
    public void onBindViewHolder(AudioHolder holder, int position) {
        AudioInfo info = items.get(position);
        // Without a caption the start time, in ms, is formatted instead.
        holder.textView.setText(TextUtils.isEmpty(info.getText())
                ? TimeFormatter.formatTime(info.getStartRecordTime(), true, true) : info.getText());
        holder.textView.setSelected(position == selectedPosition);
        // Each holder has one click listener whose position is refreshed on every bind, so a
        // recycled cell reports its current entry.
        holder.clickListener.setPosition(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class AudioHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final PositionClickListener clickListener;

        AudioHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
            clickListener = new PositionClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole list is redrawn so that the previously selected cell loses its
                    // selected state.
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onValueChanged(position, items.get(position));
                    }
                }
            };
            itemView.setOnClickListener(clickListener);
        }
    }
}
