package com.dalrivio.publik.filtersort;

import android.content.res.Resources;

import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.EffectTimeState;
import com.dalrivio.publik.model.TimelineEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the effects panel's timeline items into the EffectInfos the player takes.
 */
public class EffectHelper {

    private String mTimeSortName;

    public void loadResources(Resources resources) {
        mTimeSortName = resources.getString(R.string.vepub_effect_time_sort);
    }

    /**
     * Name of the sort of time effects (slow, repeat, reverse).
     */
    public String getTimeSortName() {
        return mTimeSortName;
    }

    /**
     * Position of the item with this id, or -1.
     */
    public int indexOf(List<TimelineEffect> items, int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One EffectInfo a timeline item (its filter, or its type when it has no filter), then the
     * time effect when there is one.
     */
    public ArrayList<EffectInfo> toEffectInfos(List<TimelineEffect> items, EffectTimeState timeState) {
        ArrayList<EffectInfo> list = new ArrayList<>();
        if (items != null) {
            for (TimelineEffect item : items) {
                EffectInfo info;
                if (item.getFilterId() != 0) {
                    info = new EffectInfo(item.getFilterId());
                } else if (item.getType() != null && item.getType() != EffectType.NONE) {
                    info = new EffectInfo(item.getType());
                } else {
                    continue;
                }
                info.setTimelineRange(item.getStartTime(), item.getEndTime());
                list.add(info);
            }
        }
        if (timeState != null && timeState.getType() != EffectType.NONE) {
            EffectInfo info = new EffectInfo(timeState.getType());
            info.setTimelineRange(timeState.getStartTime(), timeState.getEndTime());
            list.add(info);
        }
        return list;
    }
}
