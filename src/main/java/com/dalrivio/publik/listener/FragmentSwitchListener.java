/*
 * Shows a fragment under an integer mode and registers a nested completion callback.
 */
package com.dalrivio.publik.listener;

import androidx.fragment.app.Fragment;

public interface FragmentSwitchListener {
    void showFragment(int mainOperationMode, Fragment fragment);

    void setCompletionListener(CompletionListener listener);

    interface CompletionListener {
        void onComplete();
    }
}
