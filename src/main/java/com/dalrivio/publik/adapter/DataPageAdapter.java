/*
 * Builds one DataSelectionFragment per ISortApi entry for a ViewPager and gives callers
 * index-checked ways to drive a given page's selection and scrolling. Each fragment gets the
 * shared sort value and modId, its own sort data and page index, and the same selection listener.
 * instantiateItem writes back the fragment the FragmentManager actually returns, so later calls
 * reach the live instance.
 */
package com.dalrivio.publik.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalrivio.publik.fragment.DataSelectionFragment;
import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.StickerStyle;

import java.util.ArrayList;

public class DataPageAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<>();

    public DataPageAdapter(FragmentManager fm, ArrayList<ISortApi> styleDataList, String modId, String finalSort, DataSelectionFragment.SelectionListener selectionListener) {
        super(fm);
        for (int i = 0; i < styleDataList.size(); i++) {
            DataSelectionFragment fragment = DataSelectionFragment.newInstance();
            fragment.setSortParams(finalSort, modId, styleDataList.get(i), i);
            fragment.setSelectionListener(selectionListener);
            fragments.add(fragment);
        }
    }

    public void refreshPage(int position) {
        if (position >= 0 && position < fragments.size()) {
            DataSelectionFragment fragment = (DataSelectionFragment) fragments.get(position);
            fragment.scrollToLast();
        }
    }

    /**
     * Negative indexes abort, but indexes past the end are not checked here. After pausing the old
     * page and resuming the new one, the left neighbour scrolls to its last item and the right
     * neighbour to its first. For example, moving to page 2 scrolls page 1 to its end and page 3
     * to item 0; out-of-range neighbours are ignored by refreshPage and setFragmentItem.
     */
    public void onPageChanged(int oldPosition, int newPosition) {
        if (oldPosition < 0 || newPosition < 0) {
            return;
        }

        Fragment oldFragment = fragments.get(oldPosition);
        if (oldFragment != null) {
            oldFragment.onPause();
        }

        Fragment newFragment = fragments.get(newPosition);
        if (newFragment != null) {
            newFragment.onResume();
        }
        refreshPage(newPosition - 1);
        selectFirstItem(newPosition + 1);
    }

    /**
     * Passes modId and sourceFlag to every page so that each page selects the matching style
     * itself.
     */
    public void filterFragments(String modId, int sourceFlag) {
        for (Fragment fragment : fragments) {
            ((DataSelectionFragment) fragment).selectStyle(modId, sourceFlag);
        }
    }

    public void selectFirstItem(int position) {
        setFragmentItem(position, 0);
    }

    public void updateFragmentItem(int containerIndex, int itemPosition) {
        if (containerIndex < 0 || containerIndex >= fragments.size()) {
            return;
        }
        DataSelectionFragment fragment = (DataSelectionFragment) fragments.get(containerIndex);
        fragment.selectMappedPosition(itemPosition);
    }

    /**
     * Returns null for a bad page index; otherwise returns whatever that page's selectItem
     * returns.
     */
    public StickerStyle getItemAt(int containerIndex, int itemPosition) {
        if (containerIndex < 0 || containerIndex >= fragments.size()) {
            return null;
        }
        DataSelectionFragment fragment = (DataSelectionFragment) fragments.get(containerIndex);
        return fragment.selectItem(itemPosition);
    }

    /**
     * Returns -1 for a bad page index; otherwise returns the page's own mapping of itemPosition.
     */
    public int getItemPosition(int containerIndex, int itemPosition) {
        if (containerIndex < 0 || containerIndex >= fragments.size()) {
            return -1;
        }
        DataSelectionFragment fragment = (DataSelectionFragment) fragments.get(containerIndex);
        return fragment.mapPosition(itemPosition);
    }

    public void setFragmentItem(int containerIndex, int itemPosition) {
        if (containerIndex < 0 || containerIndex >= fragments.size()) {
            return;
        }
        DataSelectionFragment fragment = (DataSelectionFragment) fragments.get(containerIndex);
        fragment.scrollToPosition(itemPosition);
    }

    public void markItemAt(int containerIndex, int itemPosition) {
        if (containerIndex < 0 || containerIndex >= fragments.size()) {
            return;
        }
        DataSelectionFragment fragment = (DataSelectionFragment) fragments.get(containerIndex);
        fragment.updateItemState(itemPosition);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * super can return a fragment the FragmentManager already holds rather than the one built in
     * the constructor; storing it keeps the list pointing at the attached instance.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }
}
