/*
 * Settings screen showing the app version, cache size, language, recording size and login state,
 * with actions to clear caches, change language, log out, share an invite, rate the app, open the
 * agreements and, in international builds, open the VIP route. The cache size comes from
 * initCache, which collects directory paths into cacheList; onClearImp then deletes exactly those
 * paths and recomputes the total. When LanguageActivity returns RESULT_OK, this screen recreates
 * itself, keeps nResultOk through the recreation and passes RESULT_OK back to its own caller on
 * exit.
 */
package com.ve.demo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alibaba.android.arouter.launcher.ARouter;
import com.sr.uisdk.api.SdkEntry2;
import com.ve.config.EditApiProvider;
import com.ve.demo.config.AppConfiguration;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.dalrivio.api.manager.ChangeLanguageHelper;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.utils.StoragePaths;
import com.synerel.AppConfig;
import com.synerel.interfaces.RoutePath;
import com.synerel.utils.SysAlertDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity {
    private static final int REQUEST_SIZE_CODE = 300;
    /**
     * Also used as the request code for the VIP route, so returning from it with RESULT_OK
     * refreshes the login views.
     */
    private static final int RC_LOGIN = 302;
    @BindView(R.id.ivLeft)
    ImageView mIvLeft;
    @BindView(R.id.tvAppVersion)
    TextView mTvAppVersion;
    @BindView(R.id.tvCacheValue)
    TextView mTvCacheValue;
    @BindView(R.id.tvSizeValue)
    TextView mTvSizeValue;
    @BindView(R.id.tvLanguageValue)
    TextView mTvLanguageValue;
    @BindView(R.id.config_feedback_layout)
    LinearLayout mConfigFeedbackLayout;
    @BindView(R.id.config_invite_layout)
    LinearLayout mConfigInviteLayout;
    @BindView(R.id.btnLogout)
    Button mBtnLoginOut;
    @BindView(R.id.tvGetVip)
    TextView mTvGetVip;
    @BindView(R.id.config_login_layout)
    LinearLayout mConfigLoginLayout;
    @BindView(R.id.menu_size_vip)
    ImageView mMenuSizeVip;
    @BindView(R.id.vipLayout)
    RelativeLayout mVipLayout;
    @BindView(R.id.ivLoginConf)
    ImageView mIvLoginConf;
    private TextView mTvAlexId;
    private TextView mTvID;
    private ImageView ivLoginIcon;
    private Unbinder mUnbinder;

    /**
     * Total bytes from the last initCache run; it decides whether the clear-cache prompt is shown.
     */
    private long nCacheSize;
    /**
     * True after a language change came back from LanguageActivity; it makes onBackPressed report
     * RESULT_OK.
     */
    private boolean nResultOk = false;
    private final String SAVE_KEY = "nResultOk";
    private final int RC_VIP = 3000;

    /**
     * 取得文件的大小
     * 注意，如果不是目录返回0.
     *
     * @param f -
     * @return 大小(byte)
     */
    private long getFolderSize(File f) {
        // Walks the tree recursively, adding file lengths and recursing into subdirectories; for
        // example, a folder holding a 10-byte file and a subfolder with a 20-byte file returns 30.
        // A path that is not a directory or cannot be listed gives null from listFiles and so
        // returns 0.
        long size = 0;
        if (null == f) {
            return 0;
        }
        File[] flist = f.listFiles();
        if (null == flist) {
            return 0;
        }

        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFolderSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    /**
     * Whole mebibytes, truncated: 5,500,000 bytes is about 5.24 MiB and shows as "5M", and
     * anything under 1,048,576 bytes shows as "0M".
     */
    private String getFormatSize(double size) {
        int M = (int) (size / 1024 / 1024);
        return M + "M";
    }

    /**
     * Paths that initCache measures and onClearImp deletes; the two methods must agree on this
     * list.
     */
    private List<String> cacheList = new ArrayList<>();

    private void initCache() {
        // Cleared first, so calling this again after a clear does not add the same paths twice.
        cacheList.clear();
        cacheList.add(StoragePaths.getAeDir());

        File externalCache = SdkEntry2.getExternalCache(this);
        cacheList.add(new File(SdkEntry2.getExternalCache(this), "video/cache").getAbsolutePath());
        cacheList.add(new File(SdkEntry2.getExternalCache(this), "com_qq_download").getAbsolutePath());
        cacheList.add(new File(SdkEntry2.getExternalCache(this), "video_thumbnails").getAbsolutePath());
        // Also counts every entry in the external cache directory whose name contains this app's
        // package name; a null list result is skipped below.
        String[] caches = externalCache.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.contains(getPackageName())) {
                    return true;
                }
                return false;
            }
        });
        if (null != caches && caches.length > 0) {
            for (String cache : caches) {
                cacheList.add(new File(externalCache, cache).getAbsolutePath());
            }
        }
        nCacheSize = 0;
        for (int i = 0, size = cacheList.size(); i < size; i++) {
            nCacheSize += getFolderSize(new File(cacheList.get(i)));
        }
        // Adds the editor's own cache size to the directory totals before the label is shown.
        nCacheSize += EditApiProvider.getEditApi().getCacheSize();
        mTvCacheValue.setText(getFormatSize(nCacheSize));
    }

    private void onClearImp() {
        // Each directory is deleted and then recreated empty, so later writes to these paths still
        // find a folder.
        for (String path : cacheList) {
            File file = new File(path);
            FileUtils.deleteAll(file);
            file.mkdirs();
        }
        // The editor's temp and thumbnail folders, which its cache size counts.
        FileUtils.deleteAll(StoragePaths.getTempDir());
        FileUtils.deleteAll(StoragePaths.getThumbnailDir());

        // Reinitialises the editor after its folders were removed, then initCache remeasures so
        // the label shows what is left.
        EditApiProvider.getEditApi().initEditApi(this);
        initCache();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_layout);
        onEvent("SettingActivity");
        // The Unbinder is kept so that onDestroy can release the bindings.
        mUnbinder = ButterKnife.bind(this);
        // These views are not bound fields and are looked up directly by id.
        mTvAlexId = $(R.id.tvUserAlexId);
        ivLoginIcon = $(R.id.ivLoginIcon);
        mTvID = $(R.id.tvUserId);
        mTvAppVersion.setText(getString(R.string.current_app_version, CoreUtils.getVersionName(this)));
        mIvLeft.setImageResource(R.mipmap.main_back);
        mMenuSizeVip.setVisibility(View.GONE);
        // The recording-size entry and its VIP badge are hidden on every build.
        $(R.id.config_size_layout).setVisibility(View.GONE);
        if (AppConfig.isInternational()) {
            mConfigLoginLayout.setVisibility(View.GONE);
            // INVISIBLE rather than GONE, so this view still takes up its space in the layout.
            $(R.id.tvFankui).setVisibility(View.INVISIBLE);
            mConfigInviteLayout.setVisibility(View.GONE);
            mConfigFeedbackLayout.setVisibility(View.GONE);
        }
        String[] stringArray = getResources().getStringArray(R.array.language);
        int languageCode = ChangeLanguageHelper.getAppLanguage(this);
        // The stored language code indexes the label array directly, so it must be 0, 1 or 2 here.
        mTvLanguageValue.setText(stringArray[languageCode]);
        setSizeValue();
        initCache();
        refleshLoginButton();
        findViewById(R.id.btnDel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDelete();

            }
        });
    }

    private void onDelete() {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null check plus reset keeps a repeated onDestroy from calling unbind twice, which would
        // throw.
        if (null != mUnbinder) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    @OnClick(R.id.btnLogout)
    public void onBtnLoginOutClick() {
        // Acts only when a user is logged in: it clears the saved user and closes the screen.
        if (AppConfig.isLogin()) {
            AppConfig.saveUser(null);
            mBtnLoginOut.setText(R.string.login);
            finish();
        }
    }

    private void refleshLoginButton() {
        LogUtil.i(TAG, "refleshLoginButton: " + AppConfig.getUserInfo());
        // International builds hide only the logout button here; their login layout is already
        // hidden in onCreate.
        if (AppConfig.isInternational()) {
            mBtnLoginOut.setVisibility(View.GONE);
        } else {
            if (AppConfig.isLogin()) {
                mBtnLoginOut.setVisibility(View.VISIBLE);
                mTvAlexId.setText(AppConfig.getUserInfo().getAlexid());
                mTvID.setVisibility(View.VISIBLE);
                ivLoginIcon.setVisibility(View.GONE);
                // Logged-in state removes the click handlers that the logged-out branch below
                // installs on the ID labels.
                mTvID.setOnClickListener(null);
                mTvAlexId.setOnClickListener(null);

                mIvLoginConf.setVisibility(View.GONE);
            } else {
                ivLoginIcon.setVisibility(View.VISIBLE);
                mTvID.setVisibility(View.GONE);
                mTvAlexId.setText(R.string.login);
                mBtnLoginOut.setVisibility(View.GONE);
                mTvID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBtnLoginOutClick();
                    }
                });
                mTvAlexId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBtnLoginOutClick();
                    }
                });
                mIvLoginConf.setVisibility(View.VISIBLE);
            }

        }
    }

    @OnClick(R.id.btnClearCache)
    public void onCacheClicked() {
        // Prompts only when the cache is over 100 × 1024 = 102,400 bytes; a smaller cache makes
        // the tap do nothing.
        if (nCacheSize > 100 * 1024) {
            SysAlertDialog.StaticParams.showAlertDialog(this, 0, R.string.dialog_clear_cache, R.string.dialog_clear_cache_pos,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClearImp();
                        }
                    }, R.string.cancel, null, false, false);
        }
    }


    @OnClick(R.id.config_feedback_layout)
    public void onFeedbackClicked() {
    }

    private void setSizeValue() {
        // Mode 0 shows 360P, 1 shows 480P and 3 shows 1080P; 2 and any other value fall through to
        // 720P.
        int sizeCode = AppConfiguration.getRecorderSizeMode();
        if (sizeCode == 0) {
            mTvSizeValue.setText("360P");
        } else if (sizeCode == 1) {
            mTvSizeValue.setText("480P");
        } else if (sizeCode == 3) {
            mTvSizeValue.setText("1080P");
        } else {
            mTvSizeValue.setText("720P");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == LanguageActivity.REQUEST_LANGUAGE_CODE) {//语言设置返回
                // The flag is set before recreate so that onSaveInstanceState stores it, and the
                // new instance still reports the change on back.
                nResultOk = true;
                recreate();
            } else if (requestCode == REQUEST_SIZE_CODE) {//视频尺寸设置返回
                setSizeValue();
                if (AppConfig.isLogin()) {
                    refleshLoginButton();
                }
            } else if (requestCode == RC_LOGIN) {
                refleshLoginButton();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            nResultOk = savedInstanceState.getBoolean(SAVE_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the flag so a language-driven recreate, or any other recreation, keeps it.
        outState.putBoolean(SAVE_KEY, nResultOk);
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.ivLeft)
    public void onViewClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Only sets the result; the default back handling still finishes the activity.
        if (nResultOk) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @OnClick(R.id.config_language_layout)
    public void onMConfigLanguageLayoutClicked() {
        Intent intent = new Intent(this, LanguageActivity.class);
        startActivityForResult(intent, LanguageActivity.REQUEST_LANGUAGE_CODE);
    }

    @OnClick(R.id.config_size_layout)
    public void onMConfigSizeLayoutClicked() {
    }

    @OnClick(R.id.config_invite_layout)
    public void onMConfigInviteLayoutClicked() {
        // The invite text is the localized message with a fixed link appended.
        String msg = getString(R.string.invite_msg) + "http://invite.example";
        // Any failure to start the share chooser is caught and only printed.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(intent, getString(R.string.config_invite)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.config_thank_layout)
    public void onMConfigThankLayoutClicked() {
        onToast(R.string.config_thank);
    }

    @OnClick(R.id.config_score_layout)
    public void onMConfigScoreLayoutClicked() {
        // Opens this app's store page in the named market app.
        launchAppDetail(getPackageName(), "com.android.vending");
    }

    @OnClick(R.id.config_user_greement_layout)
    public void onMConfigUserGreementLayoutClicked() {
        UserAgreementActivity.gotoAgree(this, true);
    }

    @OnClick(R.id.config_privacy_policy_layout)
    public void onMConfigPrivacyPolicyLayoutClicked() {
        UserAgreementActivity.gotoAgree(this, false);
    }

    @OnClick(R.id.vipLayout)
    public void onVipClicked() {
        if (AppConfig.isInternational()) {
            ARouter.getInstance()
                    .build(RoutePath.getVipPath())
                    .navigation(this, RC_LOGIN);
        }
    }

    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            // An empty package name returns without doing anything; if the market app is absent,
            // only a toast is shown.
            if (TextUtils.isEmpty(appPkg))
                return;
            if (isInstallApp(this, marketPkg)) {
                Uri uri = Uri.parse("market://details?id=" + appPkg);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (!TextUtils.isEmpty(marketPkg))
                    intent.setPackage(marketPkg);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                onToast(R.string.device_un_support_gp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context
     * @param pkgName app包名
     * @return true 已安装，false 未安装
     */
    boolean isInstallApp(Context context, String pkgName) {
        try {
            // A package the manager does not know throws NameNotFoundException, which maps to
            // false.
            context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private Uri getUriFromDrawableRes(Context context, int id) {
        File file = new File(Environment.getExternalStorageDirectory(), "alex.png");
        // Copies the launcher icon from assets to a file in external storage.
        CoreUtils.assetRes2File(getAssets(), "ic_launcher.png", file.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
