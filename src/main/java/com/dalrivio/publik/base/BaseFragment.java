/*
 * Inflates the subclass's layout without attaching it to the container, keeps it in mRoot and
 * passes it to initView before returning it, so initView runs again each time the view is created.
 */
package com.dalrivio.publik.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A fragment built from a layout: onCreateView inflates getLayoutId() and hands the root to
 * initView.
 */
public abstract class BaseFragment extends Fragment {
    protected String TAG = getClass().getSimpleName();
    protected View mRoot;

    public abstract int getLayoutId();

    public abstract void initView(View root);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(getLayoutId(), container, false);
        initView(mRoot);
        return mRoot;
    }

    /**
     * Searches inside mRoot, so it only works after onCreateView has run.
     */
    public View findView(int id) {
        return mRoot.findViewById(id);
    }
}
