/*
 * Base fragment that keeps the inflated root view set by subclasses, looks up child views in it
 * and shows short toasts; onDestroy drops the root reference.
 */
package com.sr.uisdk.fragment;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Subclasses must assign this before calling findView, because the lookup reads it directly.
     */
    protected View rootView;

    protected <T extends View> T findView(@IdRes int id) {
        return rootView.findViewById(id);
    }

    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToastRes(@StringRes int textId) {
        Toast.makeText(getContext(), getString(textId), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
    }
}
