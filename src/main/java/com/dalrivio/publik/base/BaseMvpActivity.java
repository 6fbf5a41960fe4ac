package com.dalrivio.publik.base;

import android.os.Bundle;
import android.view.View;

import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.mvp.presenter.BasePresenter;

/**
 * A screen with a presenter: onCreate sets the layout of getLayoutId() and creates the presenter,
 * which is attached to the screen until onDestroy.
 */
public abstract class BaseMvpActivity extends BaseActivity {
    protected BasePresenter presenter;

    public abstract int getLayoutId();

    public abstract BasePresenter createPresenter();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        presenter = createPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    public View findView(int id) {
        return findViewById(id);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}
