package com.dalrivio.publik.fragment;

import com.synerel.model.KV;
import com.synerel.utils.EventUtils;

/**
 * Base of the list pages (albums, works, drafts): a BaseFragment that also reports events.
 */
public class BaseV4Fragment extends BaseFragment {

    public void onEvent(String eventId, KV v) {
        EventUtils.onEvent(getContext(), eventId, v);
    }
}
