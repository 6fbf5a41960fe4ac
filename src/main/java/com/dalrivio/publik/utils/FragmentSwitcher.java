package com.dalrivio.publik.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalrivio.publik.listener.FragmentSwitchListener;

/**
 * Shows a panel fragment in a container of the editor's layout in place of the editor's own
 * container, and closes it again (reporting when it is closed).
 */
public class FragmentSwitcher implements FragmentSwitchListener {

    private final View mRoot;
    private final ViewGroup mMainContainer;
    private final FragmentManager mManager;
    private Fragment mShown;
    private View mShownContainer;

    public FragmentSwitcher(View root, ViewGroup mainContainer, FragmentManager manager) {
        mRoot = root;
        mMainContainer = mainContainer;
        mManager = manager;
    }

    /**
     * Shows the container with this id in place of the main one, for the fragment that the
     * editor puts in its panel container (switchFragment) right after.
     */
    @Override
    public void showFragment(int containerId, Fragment fragment) {
        mShownContainer = mRoot.findViewById(containerId);
        if (mShownContainer != null) {
            mShownContainer.setVisibility(View.VISIBLE);
        }
        if (mMainContainer != null) {
            mMainContainer.setVisibility(View.GONE);
        }
        mShown = fragment;
    }

    /**
     * Closes the shown panel; the listener is called once it is gone.
     */
    @Override
    public void setCompletionListener(CompletionListener listener) {
        if (mShown != null) {
            mManager.beginTransaction().remove(mShown).commitAllowingStateLoss();
            mShown = null;
        }
        if (mShownContainer != null) {
            mShownContainer.setVisibility(View.GONE);
        }
        if (mMainContainer != null) {
            mMainContainer.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onComplete();
        }
    }
}
