package com.dalrivio.publik;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.dalrivio.api.manager.ChangeLanguageHelper;
import com.synerel.base.AbsBaseActvity;

import java.util.Locale;

/**
 * Base of the app's and the UI SDK's screens: the stored app language, view lookup, toasts.
 */
public class BaseActivity extends AbsBaseActvity {
    protected String TAG = getClass().getSimpleName();
    /**
     * Title of the screen, shown by screens that have a title bar.
     */
    protected String mStrActivityPageName;
    /**
     * True from onCreate until onDestroy; late callbacks check it before touching views.
     */
    protected boolean isRunning = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applied before resources load, so every screen resolves strings in the app language.
        super.attachBaseContext(ChangeLanguageHelper.attachBaseContext(newBase,
                ChangeLanguageHelper.getAppLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    public void onToast(@StringRes int resId) {
        onToast(getString(resId));
    }

    public void onToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Click handler for views wired from the layout or by subclasses; does nothing here.
     */
    public void clickView(View view) {
    }

    /**
     * Shows (visible) or removes from the layout (gone) the view with that id.
     */
    protected void setViewVisibility(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from an hour on.
     */
    protected String getTime(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Whether the context's resources are in Chinese (the app language once attachBaseContext ran).
     */
    public static boolean isZh(Context context) {
        Locale locale = ChangeLanguageHelper.firstLocale(context.getResources().getConfiguration());
        return Locale.CHINESE.getLanguage().equals(locale.getLanguage());
    }
}
