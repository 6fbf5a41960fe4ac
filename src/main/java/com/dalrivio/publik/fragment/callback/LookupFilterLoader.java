/*
 * Builds the fixed list of eleven lookup filter items, numbered 0 to 10. The constructor runs
 * loadFilters, which stores the context and then calls addFilter for each entry. Each entry with a
 * positive number copies its PNG from the assets folder to a storage path and records that path,
 * while entry 0 gets a null path.
 */
package com.dalrivio.publik.fragment.callback;

import android.content.Context;

import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.publik.R;
import com.dalrivio.publik.model.FilterItem;
import com.dalrivio.publik.utils.StoragePaths;

import java.util.ArrayList;

public class LookupFilterLoader {
    public ArrayList<FilterItem> filters = new ArrayList<>();
    private Context context;

    public LookupFilterLoader(Context context) {
        loadFilters(context);
    }

    private void addFilter(int number, int picId, int nameId) {
        String lookupPath = null;
        // Number 0 is the no-filter entry, so no asset is copied and the lookup path stays null.
        if (number > 0) {
            String lookupName = "lookup" + number;
            lookupPath = StoragePaths.newAssetFilePath(lookupName, "png");
            // The copy runs on the constructing thread, once for each entry numbered 1 to 10.
            CoreUtils.assetRes2File(context.getAssets(), "filter/lookup/" + lookupName + ".png", lookupPath);
        }
        FilterItem filterItem = new FilterItem(number, picId, context.getString(nameId));
        filterItem.setLookupPath(lookupPath);
        filters.add(filterItem);
    }

    private void loadFilters(Context context) {
        // Must be set before any addFilter call, which reads it for assets and strings.
        this.context = context;
        // Clearing first means the list ends with exactly the eleven entries added below.
        filters.clear();
        addFilter(0, R.drawable.vepub_camare_filter_0, R.string.none);

        addFilter(1, R.drawable.vepub_lookup1, R.string.lookup1);

        addFilter(2, R.drawable.vepub_lookup2, R.string.lookup2);

        addFilter(3, R.drawable.vepub_lookup3, R.string.lookup3);

        addFilter(4, R.drawable.vepub_lookup4, R.string.lookup4);

        addFilter(5, R.drawable.vepub_lookup5, R.string.lookup5);

        addFilter(6, R.drawable.vepub_lookup6, R.string.lookup6);

        addFilter(7, R.drawable.vepub_lookup7, R.string.lookup7);

        addFilter(8, R.drawable.vepub_lookup8, R.string.lookup8);

        addFilter(9, R.drawable.vepub_lookup9, R.string.lookup9);

        addFilter(10, R.drawable.vepub_lookup10, R.string.lookup10);
    }

    public ArrayList<FilterItem> getFilters() {
        // Returns the same list object as the public field, not a copy.
        return filters;
    }

}
