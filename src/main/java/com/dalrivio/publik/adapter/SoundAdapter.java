/*
 * Lists sound entries and shows only those whose start–end range covers the current cursor time;
 * the rest are collapsed. startPoint records which positions were bound as visible, and
 * updateCursor compares the entries active at a new time against it, redrawing the whole list only
 * when that set seems to have changed. Selection lives in the inherited selectedPosition: clicks,
 * selectSound, setSelected and setSounds change it and redraw, and clicks also report the chosen
 * sound to the inherited listener.
 */
package com.dalrivio.publik.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtTextView;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.SoundInfo;
import com.dalrivio.publik.ui.CheckSimpleView;

import java.util.ArrayList;

public class SoundAdapter extends BaseRVAdapter {
    /**
     * Positions bound as visible since the last reset; only the keys matter, each value equals its
     * key.
     */
    private SparseArray<Integer> startPoint = new SparseArray<>();
    private int currentTime = 0;
    private ArrayList<SoundInfo> sounds = new ArrayList<>();

    private SoundInfo getSound(int index) {
        return sounds.get(index);
    }

    public SoundAdapter() {
    }

    class SoundViewHolder extends RecyclerView.ViewHolder {
        CheckSimpleView checkView;
        ExtTextView nameText;

        public SoundViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_item_name);
            checkView = itemView.findViewById(R.id.ivItemImage);
            checkView.setIsDrawDots(true);
        }

    }

    // 根据当前时间和音乐开始结束时间进行过滤
    public void bindItem(SoundViewHolder holder, int position) {
        ((SoundClickListener) holder.itemView.getTag())
                .setPosition(position);
        // Both ends of the range are inclusive here: a sound spanning 1000–3000 is shown at times
        // 1000 and 3000.
        SoundInfo info = sounds.get(position);
        holder.nameText.setText(info.getName());
        holder.checkView.setImageResource(R.color.colorPrimaryDark);
        if (info.getStart() <= currentTime && info.getEnd() >= currentTime) {
            startPoint.put(position, position);
            holder.checkView.setBelong(true);
            holder.checkView.setVisibility(View.VISIBLE);
            holder.nameText.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setBelong(false);
            holder.checkView.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.GONE);
        }

        // Only the selected row is checked and has its name enabled.
        holder.checkView.setChecked((position == selectedPosition));
        boolean isDraw = position == selectedPosition;
        holder.nameText.setEnabled(isDraw);
    }

    /**
     * Matches by reference, not by equality; when the sound is absent, find stays -1 and the
     * selection is cleared.
     */
    public void selectSound(SoundInfo sound) {
        int count = getItemCount();
        int find = -1;
        for (int i = 0; i < count; i++) {
            if (getSound(i) == sound) {
                find = i;
                break;
            }
        }
        if (selectedPosition != find) {
            setSelected(find);
        }

    }

    /**
     * The selection is taken as given, without a range check, and startPoint is reset so the next
     * bind pass rebuilds it.
     */
    public void setSounds(ArrayList<SoundInfo> datas, TextView tvHint,int selectPos) {
        sounds.clear();
        if (datas != null && datas.size() > 0) {
            sounds.addAll(datas);
        }
        this.selectedPosition = selectPos;
        startPoint.clear();
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Counts sounds whose inclusive range contains the given time; the parameter hides the field
     * of the same name.
     */
    public int countOverlapping(int currentTime) {
        int count = 0;
        for (int i = 0; i < sounds.size(); i++) {
            if (currentTime >= sounds.get(i).getStart() && currentTime <= sounds.get(i).getEnd()) {
                count++;
            }
        }
        return count;
    }


    /**
     * Uses strict bounds, unlike bindItem. Example: ranges [0,1000] and [500,2000], with position
     * 0 recorded at time 200; at 600, entry 1 is active but not recorded, so the list is redrawn.
     * At 1200 only entry 1 is active, sum 1 differs from the 2 recorded, so it is redrawn again.
     */
    public void updateCursor(int time) {
        this.currentTime = time;
        int sum = 0;
        int i;
        for (i = 0; i < sounds.size(); i++) {
            SoundInfo info = sounds.get(i);
            if (info.getStart() < this.currentTime && info.getEnd() > this.currentTime) {
                if (startPoint.get(i) == null) {
                    startPoint.clear();
                    notifyDataSetChanged();
                    break;
                }
                sum++;
            }
        }
        // Reached only when the loop found no unrecorded active entry; then a count mismatch means
        // a recorded entry has left its range.
        if (i >= sounds.size()) {
            if (startPoint.size() > 0 && sum != startPoint.size()) {
                startPoint.clear();
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    @Override
    public SoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SoundViewHolder) holder, position);
    }

    public SoundViewHolder createHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.vepub_item_sound_layout, parent, false);
        // The listener is stored as the row's tag so bindItem can update its position on each
        // bind.
        SoundClickListener listener = new SoundClickListener();
        convertView.setOnClickListener(listener);
        convertView.setTag(listener);
        return new SoundViewHolder(convertView);
    }

    class SoundClickListener extends PositionClickListener {

        @Override
        public void onClick(View v) {
            // Tapping the row that is already selected does nothing and reports nothing.
            if (selectedPosition != position) {
                selectedPosition = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onValueChanged(position, getSound(position));
                }
            }
        }
    }
}
