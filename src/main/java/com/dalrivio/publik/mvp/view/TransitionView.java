package com.dalrivio.publik.mvp.view;

import com.dalrivio.publik.model.AssetInfo;

import java.util.List;

/**
 * The transition panel as TransitionLoader sees it.
 */
public interface TransitionView<T> {

    /**
     * The transitions, one group a sort.
     */
    void onDataLoaded(List<T> groups);

    /**
     * A load of the transitions starts.
     */
    void showLoading();

    /**
     * A load (type 0) or a download (type 1) failed; strResId tells the user.
     */
    void onError(int type, int strResId);

    /**
     * The item with this id was downloaded and can be applied.
     */
    void onItemSelected(int id, AssetInfo item);
}
