package com.dalrivio.publik.fragment;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

/**
 * Base of the UI SDK's panels and the app's pages. Subclasses inflate mRoot in onCreateView.
 */
public class BaseFragment extends Fragment {
    protected String TAG = getClass().getSimpleName();
    protected View mRoot;
    protected Context mContext;
    /**
     * True while the fragment is attached; late callbacks check it before touching views.
     */
    protected boolean isRunning = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        isRunning = true;
    }

    @Override
    public void onDetach() {
        isRunning = false;
        super.onDetach();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        return (T) mRoot.findViewById(id);
    }

    /**
     * Back pressed while the panel shows: 0 means not handled, so the host goes on with its own
     * back handling.
     */
    public int onBackPressed() {
        return 0;
    }

    protected void setViewVisibility(int id, boolean visible) {
        View view = mRoot == null ? null : mRoot.findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void onToast(@StringRes int resId) {
        onToast(getString(resId));
    }

    public void onToast(String msg) {
        if (getContext() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
