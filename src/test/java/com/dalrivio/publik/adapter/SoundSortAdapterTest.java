/*
 * Checks that SoundSortAdapter tells its observers about every setMenus call, including the one
 * that empties it. It counts onChanged calls on a registered observer while a one-item list and
 * then an empty list are set.
 */
package com.dalrivio.publik.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.publik.model.IMusicApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The sound picker's category titles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoundSortAdapterTest {

    /**
     * Menus set empty after a non-empty list tell the list, so it drops the rows it showed.
     */
    @Test
    public void emptyMenusAreToldToTheList() {
        SoundSortAdapter adapter = new SoundSortAdapter();
        // A one-element array lets the anonymous observer raise a count that the test reads
        // afterwards, which a plain local int would not allow.
        int[] changes = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        adapter.setMenus(new ArrayList<>(Collections.singletonList(new IMusicApi("Pop"))));
        adapter.setMenus(new ArrayList<>());
        assertEquals(0, adapter.getItemCount());
        // One notice comes for the one-item list and one for the empty list, so a count of 1 would
        // mean the emptying call went unannounced.
        assertEquals(2, changes[0]);
    }
}
