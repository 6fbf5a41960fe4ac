/*
 * Loads template categories from a type URL and shows one AEPageFragment per category as tabs over
 * a ViewPager. onCreate first requires a network, and on Android M and later requests any missing
 * storage permissions. It then reaches loadTypes either directly or through
 * onRequestPermissionsResult; loadTypes starts the TypeLoader, whose success callback builds the
 * tabs in showTabs. A RESULT_OK coming back from any started screen is forwarded to the caller
 * with its "edit_result" path.
 */
package com.dalrivio.lite.demo.ae;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alvaza.base.lib.ui.ExtButton;
import com.alvaza.base.lib.utils.CoreUtils;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.lite.fragment.AEPageFragment;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.adapter.MyPagerAdapter;
import com.dalrivio.publik.filtersort.DataCallback;
import com.dalrivio.publik.filtersort.TypeLoader;
import com.dalrivio.publik.model.bean.TypeBean;
import com.dalrivio.publik.utils.DialogUtils;
import com.dalrivio.publik.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 描述:模板列表展示
 */
public class AEListActivity extends BaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TypeLoader typeLoader;
    private void loadTypes() {

        // The views are looked up before loading starts, because showTabs uses tabLayout and
        // viewPager from the loader callback.
        initViews();
        DialogUtils.showLoading(this, R.string.veliteuisdk_isloading);
        uiConfig = SdkEntry.getSdkService().getUIConfig();
        // With no configured AE URL, the built-in default is passed to every page.
        String aeUrl = TextUtils.isEmpty(uiConfig.mAEUrl) ? LocaleUtils.AE_URL : uiConfig.mAEUrl;
        // Loading goes ahead when a type URL is configured, or when neither URL is configured and
        // both defaults are used. It fails only when an AE URL is set without a type URL.
        if (!TextUtils.isEmpty(uiConfig.mResTypeUrl) || (TextUtils.isEmpty(uiConfig.mResTypeUrl) && TextUtils.isEmpty(uiConfig.mAEUrl))) {
            String typeUrl = TextUtils.isEmpty(uiConfig.mResTypeUrl) ? LocaleUtils.RES_TYPE_URL : uiConfig.mResTypeUrl;
            typeLoader = new TypeLoader(new DataCallback<TypeBean>() {
                @Override
                public void onFailed() {
                    DialogUtils.dismissLoading();
                    onToast(R.string.veliteuisdk_load_http_failed);
                    finish();
                }

                @Override
                public void onSuccess(List<TypeBean> items) {
                    showTabs(items, aeUrl);
                }

            });
            // "videoae" is the category key requested from the type URL.
            typeLoader.load(typeUrl, "videoae");
        } else {
            DialogUtils.dismissLoading();
            onToast(R.string.veliteuisdk_load_http_failed);
            finish();
        }
    }

    private UIConfiguration uiConfig;

    /**
     * titles and fragments are filled in step, so tab i names fragment i. An empty list gives a
     * pager with no tabs, and the loading dialog still closes.
     */
    private void showTabs(List<TypeBean> list, String finalAeUrl) {
        int lenth = list.size();
        String[] titles = new String[lenth];
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < lenth; i++) {
            titles[i] = list.get(i).getName();
            fragments.add(AEPageFragment.newInstance(list.get(i), finalAeUrl));
        }
        MyPagerAdapter titleAdapter = new MyPagerAdapter(getSupportFragmentManager(), titles, fragments);

        tabLayout.setTabsFromPagerAdapter(titleAdapter);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // The two listeners keep the pager and the tabs in step: a swipe moves the tab indicator,
        // and a tap on a tab scrolls the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.setAdapter(titleAdapter);
        DialogUtils.dismissLoading();
    }

    private void initViews() {
        $(R.id.btnRight).setVisibility(View.GONE);

        ((ExtButton) $(R.id.btnLeft)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) $(R.id.tvTitle)).setText(R.string.veliteuisdk_cut_same);

        tabLayout = $(R.id.tabLayout);
        viewPager = $(R.id.viewPager);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; any RESULT_OK is treated as an edit result and closes
        // this screen.
        if (resultCode == RESULT_OK) {
            String videopPath = data.getStringExtra("edit_result");
            Intent intent = new Intent();
            intent.putExtra("edit_result", videopPath);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        TAG = "AEListActivity";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.veliteuisdk_activity_ae_list_layout);
        // Without a network the screen closes before any permission request or loading starts.
        int nettype = CoreUtils.checkNetworkInfo(this);
        if (nettype == 0) {
            onToast(R.string.veliteuisdk_please_check_network);
            finish();
            return;
        }
        $(R.id.titlebar_layout).setBackgroundColor(getResources().getColor(R.color.veliteuisdk_transparent));
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> deniedPermissions = new ArrayList<>();
            // Write permission is requested only below Android Q; read permission is checked on
            // every version from M on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!deniedPermissions.isEmpty()) {
                String[] checkedPermissions = deniedPermissions.toArray(new String[deniedPermissions.size()]);
                // Request code 1 is the only one handled in onRequestPermissionsResult; loading
                // waits for that answer.
                requestPermissions(checkedPermissions, 1);
            } else {
                loadTypes();
            }
        } else {
            loadTypes();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a type load still running, so its callback does not reach a destroyed activity.
        if (typeLoader != null) {
            typeLoader.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A single denial toasts and closes the screen. With all permissions granted, or
                // with empty result arrays, the loop passes and loading starts.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        onToast(R.string.veliteuisdk_permission_external_storage_error);
                        finish();
                        return;
                    }
                }
                loadTypes();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
