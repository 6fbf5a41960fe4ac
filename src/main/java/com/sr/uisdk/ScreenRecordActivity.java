/*
 * Hosts a RecordFragment in contentLayout and forwards activity results and permission results,
 * which arrive at the activity, to that fragment.
 */
package com.sr.uisdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.sr.uisdk.fragment.RecordFragment;
import com.alvaza.base.lib.utils.StatusBarUtil;

public class ScreenRecordActivity extends BaseActivity {
    private RecordFragment recordFragment;

    /**
     * Lets the fragment handle results for requests started through the activity; once onDestroy
     * clears the field, nothing more is forwarded.
     */
    @Override
    @RequiresApi(api = 23)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (recordFragment != null) {
            recordFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_record_layout);
        StatusBarUtil.setImmersiveStatusBar(this, false);
        recordFragment = RecordFragment.newInstance();
        // replace() removes any fragment restored into the container after recreation, so the new
        // RecordFragment is the one shown.
        replaceFragment(R.id.contentLayout, recordFragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so late callbacks after destruction are not passed to the old fragment.
        recordFragment = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (recordFragment != null)
            recordFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
