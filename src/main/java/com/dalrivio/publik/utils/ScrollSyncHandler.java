/*
 * Turns the end of a user drag on a RecyclerView into a playback position for the item the list
 * stopped at. One scroll listener keeps a running distance since the drag began. When scrolling
 * goes idle after more than 10 pixels, it takes the first visible item and reports the midpoint of
 * its time range through PositionListener. attach and detach add and remove that listener, and
 * nothing is reported until attach is called.
 */
package com.dalrivio.publik.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.models.EffectInfo;
import com.dalrivio.publik.adapter.BaseRVAdapter;
import com.dalrivio.publik.adapter.BaseScrollAdapter;
import com.dalrivio.publik.adapter.EffectsAdapter;
import com.dalrivio.publik.model.EditItem;

public class ScrollSyncHandler {
    private String TAG = "ScrollHandler";
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BaseRVAdapter adapter;
    private PositionListener callback;

    public interface PositionListener {
        void onPosition(int position);
    }

    public ScrollSyncHandler(@NonNull RecyclerView rv, @NonNull LinearLayoutManager layoutManager,
                             @NonNull BaseRVAdapter adapter,
                             @NonNull PositionListener callback) {
        this.recyclerView = rv;
        this.layoutManager = layoutManager;
        this.adapter = adapter;
        this.callback = callback;
        // The listener field is set before this body runs, so detach sees a non-null listener, and
        // the handler starts detached.
        detach();
    }

    public void attach() {
        // Removing first keeps repeated attach calls from registering the listener twice.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void detach() {
        recyclerView.removeOnScrollListener(scrollListener);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int totalDy = 0;

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 1 is RecyclerView's dragging state and 0 its idle state. A fling in the settling
            // state neither resets nor reports, so its distance adds to the same total.
            if (1 == newState) {
                totalDy = 0;
            } else if (0 == newState) {
                //没有滚动时不更新播放时间
                if (Math.abs(totalDy) > 10) {
                    int index = layoutManager.findFirstVisibleItemPosition();
                    if (index >= 0) {
                        if (adapter instanceof BaseScrollAdapter) {
                            BaseScrollAdapter sAdapter = (BaseScrollAdapter) adapter;
                            EditItem mItem = (EditItem) sAdapter.getItem(index);
                            if (null != mItem) {
                                // This is the midpoint in the item's own units: start 2000 and end
                                // 4000 report 3000.
                                int time = (int) (mItem.getStart() + 0.5 * (mItem.getEnd() - mItem.getStart()));
                                callback.onPosition(time);
                            }
                        } else if (adapter instanceof EffectsAdapter) {
                            EffectsAdapter mEffectsAdapter = (EffectsAdapter) adapter;
                            EffectInfo effect = mEffectsAdapter.getEffect(index);
                            float time = effect.getStartTime() + 0.5f * (effect.getEndTime() - effect.getStartTime());
                            // Effect times here are seconds and are scaled to milliseconds, so 1.0
                            // to 3.0 reports 2000.
                            callback.onPosition((int) (1000 * time));
                        }
                    }
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            totalDy += dx;
        }
    };
}
