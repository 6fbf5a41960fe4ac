/*
 * Sets up the title bar that subclass screens share: initMainBar shows a string resource as the
 * title and makes the back view act like the system back key.
 */
package com.ve.demo;

import android.view.View;
import android.widget.TextView;

import com.dalrivio.publik.BaseActivity;

/**
 * Screen with the app's title bar (back button ivLeft, title tvTitle).
 */
public class ExtBaseActivity extends BaseActivity {

    protected void initMainBar(int titleResId) {
        // The title is kept in the inherited page-name field as well as shown.
        mStrActivityPageName = getString(titleResId);
        TextView title = $(R.id.tvTitle);
        if (title != null) {
            title.setText(mStrActivityPageName);
        }
        View back = $(R.id.ivLeft);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }
}
