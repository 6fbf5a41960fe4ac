package com.dalrivio.publik.mvp.presenter;

/**
 * Holds the view a presenter reports to. The view is attached when its screen is created and
 * detached when it is destroyed, so late results check getView() for null.
 */
public class BasePresenter<V> {
    private V mView;

    public void attachView(V view) {
        mView = view;
    }

    public void detachView() {
        mView = null;
    }

    public V getView() {
        return mView;
    }
}
