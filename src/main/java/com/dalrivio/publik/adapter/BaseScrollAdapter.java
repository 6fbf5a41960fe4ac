/*
 * Adds timeline behaviour for items that have start and end positions. locateIndex takes a
 * playhead position and finds which items cover it, remembers the position in currentPosition for
 * the subclass binders, and redraws the list only when the set of covering items changes. The
 * items list is assigned by subclasses and must exist before any method here is called.
 */
package com.dalrivio.publik.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.model.EditItem;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseScrollAdapter<E extends EditItem, VH extends RecyclerView.ViewHolder> extends BaseRVAdapter<VH> {
    protected int currentPosition;
    protected List<E> items;
    private List<Integer> matchedIndices = new ArrayList<>();
    protected List<Integer> previousMatches = new ArrayList<>();


    /**
     * Compares the two lists as sets: equal sizes, and every previous index also present now. For
     * example, previous {1, 2} and current {2, 1} count as unchanged.
     */
    private boolean matchesUnchanged() {
        if (previousMatches.size() != matchedIndices.size()) {
            return false;
        } else {
            for (int k = 0, count = previousMatches.size(); k < count; k++) {
                if (!containsIndex(matchedIndices, previousMatches.get(k))) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean containsIndex(List<Integer> indexList, int index) {
        return indexList.contains(index);
    }

    @Override
    public void setSelectedPosition(int position) {
        // Unlike the base version, this always refreshes, even when the position is already
        // selected.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public E getItem(int position) {
        // An empty list gives null, but an out-of-range index on a non-empty list still throws.
        if (items.size() == 0) {
            return null;
        }
        return items.get(position);
    }

    /**
     * 获取与指定位置精确相交、最近或之前的元素索引。
     *
     * @param position 指定位置
     * @return 指定位置所属索引。如果已经超出显示范大小为最后一个索引
     */
    public int locateIndex(int position) {
        currentPosition = position;
        int total = 0;
        int address = 0;
        int lastBefore = 0;
        // The last result is saved into previousMatches before matchedIndices is rebuilt, so
        // matchesUnchanged can compare the old and new sets.
        previousMatches.clear();
        if (matchedIndices.size() > 0) {
            for (int k = 0; k < matchedIndices.size(); k++) {
                previousMatches.add(matchedIndices.get(k));
            }
            matchedIndices.clear();
        }
        for (int k = 0; k < items.size(); k++) {
            EditItem item = items.get(k);
            // Both bounds are inclusive, so an item whose end equals the position still matches.
            if (item.getStart() <= currentPosition && currentPosition <= item.getEnd()) {
                matchedIndices.add(k);
                total = total + 1;
                address = address + k;
            } else if (item.getEnd() < position) {
                lastBefore = k;
            }
        }
        if (!matchesUnchanged()) {
            notifyDataSetChanged();
        }
        if (total > 0) {
            // Returns the integer mean of the matching indices. For example, matches 2 and 4 give
            // 6 / 2 = 3, and matches 2 and 5 give 7 / 2 = 3.
            return address / total;
        }
        // When nothing matches and no item ends before the position, this is 0.
        return lastBefore;
    }

    /**
     * 获取指定位置下的元素个数
     *
     * @param position 指定位置
     */
    public int countMatches(int position) {
        // Uses the same inclusive test as locateIndex but changes no state and triggers no
        // refresh.
        int matches = 0;
        for (int k = 0; k < items.size(); k++) {
            EditItem item = items.get(k);
            if (item.getStart() <= position && position <= item.getEnd()) {
                matches = matches + 1;
            }
        }
        return matches;
    }
}
