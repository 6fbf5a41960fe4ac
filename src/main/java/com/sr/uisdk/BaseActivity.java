/*
 * Common base for the SDK's activities, providing string and resource-id toasts and a one-call
 * fragment replace. It also wraps the base context with the language chosen by LocaleHelper.
 */
package com.sr.uisdk;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sr.uisdk.api.LocaleHelper;
import com.synerel.base.AbsBaseActvity;

public abstract class BaseActivity extends AbsBaseActvity {
    public void showToast(@StringRes int strResId) {
        Toast.makeText(this, getString(strResId), Toast.LENGTH_SHORT).show();
    }

    /**
     * commit() is asynchronous: the fragment attaches on a later main-thread pass, and committing
     * after the activity state is saved throws IllegalStateException.
     */
    protected void replaceFragment(int containerId, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerId, fragment);
        ft.commit();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase, LocaleHelper.getLanguage(newBase)));
    }
}
