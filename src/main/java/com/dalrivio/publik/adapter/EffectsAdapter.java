/*
 * Lists timed effects sorted by start time and, as playback time moves, shows only those whose
 * start-to-end span covers the current time. updateTime records which indexes are active and
 * compares the new set with the previous one. It rebinds every row only when that set changed,
 * then returns an index into the list. The inherited selectedPosition drives each row's enabled
 * and checked state, and taps report the chosen EffectInfo to the inherited listener.
 */
package com.dalrivio.publik.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.base.lib.ui.ExtTextView;
import com.alvaza.models.EffectInfo;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.EffectsTag;
import com.dalrivio.publik.ui.CheckSimpleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EffectsAdapter extends BaseRVAdapter {
    private ArrayList<EffectInfo> effects = new ArrayList<>();
    /**
     * Current playback time in seconds, set by updateTime and read when rows are bound.
     */
    private float currentTime;
    /**
     * Indexes active at the latest updateTime call; previousActiveIndexes holds the ones from the
     * call before.
     */
    private List<Integer> activeIndexes = new ArrayList<>();
    protected List<Integer> previousActiveIndexes = new ArrayList<>();

    private boolean containsIndex(List<Integer> srcArray, int index) {
        return srcArray.contains(index);
    }

    /**
     * Compares the two lists as sets: the sizes must match and every previous index must appear in
     * the current list, so order is ignored. For example, [1, 3] and [3, 1] count as the same.
     */
    private boolean isSameActiveSet() {
        int resultCount = previousActiveIndexes.size();
        if (resultCount != activeIndexes.size()) {
            return false;
        }
        int i = 0;
        while (i < previousActiveIndexes.size()) {
            if (!containsIndex(activeIndexes, previousActiveIndexes.get(i))) {
                return false;
            }
            i++;
        }
        return true;
    }

    public EffectViewHolder createEffectHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vepub_item_sound_layout, parent, false);
        PositionClickListener clickListener = new EffectClickListener();
        rootView.setOnClickListener(clickListener);
        rootView.setTag(clickListener);
        return new EffectViewHolder(rootView);
    }

    public List<EffectInfo> getEffects() {
        return effects;
    }

    /**
     * Matches by reference, not by equals. An effect that is not in the list gives -1, which
     * leaves no row checked.
     */
    public void selectEffect(EffectInfo info) {
        int itemCount = getItemCount();
        int effectPosition = -1;
        for (int i = 0; i < itemCount; i++) {
            EffectInfo description = getEffect(i);
            if (description == info) {
                effectPosition = i;
                break;
            }
        }
        if (selectedPosition != effectPosition) {
            selectPosition(effectPosition);
        }
    }

    public void bindEffectHolder(EffectViewHolder holder, int position) {
        PositionClickListener clickListener = (PositionClickListener) holder.itemView.getTag();
        clickListener.setPosition(position);
        EffectInfo effectInfo = effects.get(position);
        holder.checkView.setImageResource(R.color.colorPrimaryDark);
        // An effect without a tag is labelled by its effect type; otherwise the tag is read as an
        // EffectsTag.
        if (effectInfo.getTag() == null) {
            holder.nameView.setText(effectInfo.getEffectType().toString());
        } else {
            EffectsTag tag = (EffectsTag) effectInfo.getTag();
            holder.nameView.setText(tag.getName());
        }
        holder.nameView.setEnabled(position == selectedPosition);
        holder.checkView.setChecked(position == selectedPosition);
        // Both bounds are inclusive here, while updateTime treats the end as exclusive, so at
        // exactly the end time a row is still shown but not counted as active.
        if (effectInfo.getStartTime() <= currentTime && effectInfo.getEndTime() >= currentTime) {
            holder.checkView.setBelong(true);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setBelong(false);
            holder.nameView.setVisibility(View.GONE);
            holder.checkView.setVisibility(View.GONE);
        }
    }

    /**
     * The caller's list is sorted in place before it is copied. The comparator scales start times
     * to milliseconds and truncates the result to int. For example, 2.5 s against 1.2 s gives
     * 1300, and starts less than a millisecond apart compare as equal.
     */
    public void setEffects(ArrayList<EffectInfo> effects, int position) {
        this.effects.clear();
        previousActiveIndexes.clear();
        if (effects != null && effects.size() > 0) {
            Collections.sort(effects, new Comparator() {
                public int compareStartTime(EffectInfo lhs, EffectInfo rhs) {
                    float timeDiff = lhs.getStartTime() - rhs.getStartTime();
                    float timeScale = 1000.0f;
                    return (int) (timeDiff * timeScale);
                }

                public int compare(Object lhs, Object rhs) {
                    return compareStartTime((EffectInfo) lhs, (EffectInfo) rhs);
                }
            });
            this.effects.addAll(effects);
        }
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * time is in milliseconds and both ends of each span are inclusive. For example, time 1500
     * counts an effect spanning 1.0 to 1.5 s.
     */
    public int countEffectsAt(int time) {
        int matches = 0;
        for (int i = 0; i < effects.size(); i++) {
            float currentSeconds = time / 1000f;
            if (currentSeconds >= effects.get(i).getStartTime() &&
                    currentSeconds <= effects.get(i).getEndTime()) {
                matches++;
            }
        }
        return matches;
    }

    /**
     * position is a time in milliseconds; 2500 becomes 2.5 s.
     */
    public int updateTime(int position) {
        currentTime = position / 1000f;
        int activeCount;
        // The current active indexes move into previousActiveIndexes before being rebuilt, so
        // isSameActiveSet compares this call with the last one.
        previousActiveIndexes.clear();
        activeCount = activeIndexes.size();
        if (activeCount > 0) {
            for (int i = 0; i < activeCount; i++) {
                previousActiveIndexes.add(activeIndexes.get(i));
            }
            activeIndexes.clear();
        }
        activeCount = 0;
        int index = 0;
        int previousIndex = 0;
        int lastEndedIndex = 0;
        while (index < effects.size()) {
            EffectInfo description = effects.get(index);
            // previousIndex sums the active indexes. Because the scan runs upward, lastEndedIndex
            // keeps the highest index whose end lies before now.
            if (description.getStartTime() <= currentTime && currentTime < description.getEndTime()) {
                activeIndexes.add(index);
                previousIndex = previousIndex + index;
                activeCount++;
            } else if (description.getEndTime() < currentTime) {
                lastEndedIndex = index;
            }
            index++;
        }
        if (!isSameActiveSet()) {
            notifyDataSetChanged();
        }
        // average index of the active effects, otherwise the last matching index
        if (activeCount > 0) {
            // For example, active indexes 2 and 5 give 7 / 2 = 3. With none active and effects 0
            // and 1 already over, 1 is returned, and 0 is returned when nothing has ended.
            return previousIndex / activeCount;
        }
        return lastEndedIndex;
    }

    /**
     * Returns null for any index outside the list.
     */
    public EffectInfo getEffect(int position) {
        if (position >= 0 && position < getItemCount()) {
            return effects.get(position);
        }
        return null;
    }

    public void selectPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return effects.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindEffectHolder((EffectViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEffectHolder(parent, viewType);
    }

    /**
     * A repeat tap on the selected row is ignored. A change rebinds every row so the enabled and
     * checked state follows the new selection.
     */
    class EffectClickListener extends PositionClickListener {
        @Override
        public void onClick(View v) {
            if (selectedPosition != position) {
                selectedPosition = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onValueChanged(position, getEffect(position));
                }
            }
        }
    }

    class EffectViewHolder extends RecyclerView.ViewHolder {
        ExtTextView nameView;
        CheckSimpleView checkView;

        public EffectViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_item_name);
            checkView = itemView.findViewById(R.id.ivItemImage);
            checkView.setIsDrawDots(true);
        }
    }
}
