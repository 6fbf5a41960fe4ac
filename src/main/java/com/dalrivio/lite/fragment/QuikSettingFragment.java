/*
 * Shows three ratio options and writes the chosen one to the level of the host activity, which
 * must implement QuikController. tvProportion169 sets 1.7777778 (16/9), tvProportion sets 1 and
 * tvProportion916 sets 0.5625 (9/16).
 */
package com.dalrivio.lite.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.dalrivio.lite.QuikController;
import com.dalrivio.lite.R;
import com.dalrivio.publik.fragment.BaseFragment;

public class QuikSettingFragment extends BaseFragment {
    private QuikController host;

    public static QuikSettingFragment newInstance() {
        return new QuikSettingFragment();
    }


    @Override
    public void onAttach(Activity mContext) {
        super.onAttach(mContext);
        this.mContext = mContext;
        host = (QuikController) mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.veliteuisdk_fragment_quik_setting_layout, null);
        RadioGroup group = mRoot.findViewById(R.id.mProGroup);
        mRoot.findViewById(R.id.tvProportion169).setOnClickListener(proportionListener);
        mRoot.findViewById(R.id.tvProportion).setOnClickListener(proportionListener);
        mRoot.findViewById(R.id.tvProportion916).setOnClickListener(proportionListener);
        // The current level checks the matching option by exact float comparison. Any level other
        // than 1 or 0.5625 checks tvProportion169.
        if (host.getLevel() == 1f) {
            group.check(R.id.tvProportion);
        } else if (host.getLevel() == 0.5625F) {
            group.check(R.id.tvProportion916);
        } else {
            group.check(R.id.tvProportion169);
        }
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRoot = null;
    }

    @Override
    public int onBackPressed() {
        // Returns 1 without consulting the base class.
        return 1;
    }

    private View.OnClickListener proportionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Any id other than the first two falls through to 0.5625.
            if (id == R.id.tvProportion169) {
                host.setLevel(1.7777778F);
            } else if (id == R.id.tvProportion) {
                host.setLevel(1f);
            } else {
                host.setLevel(0.5625F);
            }
        }
    };
}
