/*
 * Creates a lookup-filter fragment whose catalogue path and bottom-menu flag travel in its
 * arguments bundle, for the base class to use. setUrls overwrites the same "param_url" key and
 * does not store typeUrl. The class provides only its layout id.
 */
package com.dalrivio.publik.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalrivio.publik.R;

public class FilterFragmentLookup extends AbstractFilterFragmentLookup {

    public static FilterFragmentLookup newInstance(String colorPath, boolean gone) {
        FilterFragmentLookup fragmentLookup = new FilterFragmentLookup();
        Bundle args = new Bundle();
        // Null or empty paths become "" and others are trimmed, e.g. " a/b " becomes "a/b".
        args.putString("param_url", TextUtils.isEmpty(colorPath) ? "" : colorPath.trim());
        args.putBoolean("param_gone_bottom_menu", gone);
        fragmentLookup.setArguments(args);
        return fragmentLookup;
    }

    /**
     * The catalogue to read the filters from; the sort list (typeUrl) comes with it.
     */
    public void setUrls(String typeUrl, String url) {
        // Needs the arguments bundle that newInstance sets.
        getArguments().putString("param_url", TextUtils.isEmpty(url) ? "" : url.trim());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.vepub_fragment_lookup_base_layout;
    }
}
