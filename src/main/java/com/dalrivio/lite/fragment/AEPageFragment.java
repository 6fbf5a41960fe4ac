package com.dalrivio.lite.fragment;

import com.dalrivio.publik.model.ISortApi;
import com.dalrivio.publik.model.bean.TypeBean;

/**
 * One tab of the template ("cut-same") gallery: the same-style list's page over the "videoae"
 * templates of one type, whose tap opens the template's detail page to be filled with media
 * rather than recorded along.
 */
public class AEPageFragment extends AESamePageFragment {

    {
        type = "videoae";
        sameStyle = false;
    }

    public static AEPageFragment newInstance(TypeBean typeBean, String url) {
        ISortApi sort = new ISortApi();
        sort.setId(typeBean.getId());
        AEPageFragment fragment = new AEPageFragment();
        fragment.setArguments(AESamePageFragment.newInstance(sort, url).getArguments());
        return fragment;
    }
}
