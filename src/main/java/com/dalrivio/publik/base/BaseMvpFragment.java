package com.dalrivio.publik.base;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dalrivio.publik.mvp.presenter.BasePresenter;

/**
 * A layout fragment with a presenter, created in onCreate and attached to the fragment until
 * onDestroy.
 */
public abstract class BaseMvpFragment extends BaseFragment {
    protected BasePresenter presenter;

    public abstract BasePresenter createPresenter();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}
