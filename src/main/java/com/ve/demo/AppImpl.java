package com.ve.demo;

import android.app.Application;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.sr.uisdk.api.LocaleHelper;
import com.sr.uisdk.api.SRReceiver;
import com.sr.uisdk.api.SdkEntry2;
import com.synerel.AppConfig;
import com.ve.config.AppSettings;
import com.ve.demo.config.AppConfiguration;
import com.ve.demo.dbhelper.DbHelper;
import com.ve.demo.receiver.MySRReceiver;
import com.dalrivio.api.manager.ChangeLanguageHelper;
import com.dalrivio.publik.utils.StoragePaths;

import java.io.File;

/**
 * The application: sets up the router, the database and the SDKs. The SDK keys are settings
 * (string resources, empty here); the licence check refuses whatever it gets.
 */
public class AppImpl extends Application {
    private static final String TAG = "AppImpl";
    /**
     * Work space folder of the editor, under the app's external files.
     */
    public static final String SPACE_NAME = "ve";

    private boolean mSdkInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.init(this);
        AppConfiguration.initContext(this);
        ARouter.init(this);
        DbHelper.getInstance(this);
        AppSettings.updateUrls(this);
        // The recorder reports saved recordings and screenshots as local broadcasts.
        IntentFilter filter = new IntentFilter(SRReceiver.ACTION_RECORD_SUCCESS);
        filter.addAction(SRReceiver.ACTION_SHOT_SUCCESS);
        LocalBroadcastManager.getInstance(this).registerReceiver(new MySRReceiver(), filter);
        // Everything the SDKs write stays in the app's own folders, which need no permission.
        initializeSdk();
    }

    /**
     * Initialises the editing SDK and the screen recorder once; later calls (e.g. when the
     * recorder's permissions are granted) find them set up.
     */
    public void initializeSdk() {
        if (mSdkInitialized) {
            return;
        }
        mSdkInitialized = true;
        File root = getExternalFilesDir(SPACE_NAME);
        StoragePaths.initStorage(this, root);
        // The editing SDK starts from its stored configuration, which its classes also restore
        // from when they find it not started.
        CoreConfigStore.saveConfig(this, new CoreConfig(root.getPath(), getString(R.string.ve_editor_app_key),
                getString(R.string.ve_editor_app_secret), getString(R.string.ve_editor_license_key), false));
        try {
            CoreConfigStore.initialize(this);
        } catch (Exception e) {
            Log.e(TAG, "initializeSdk: editor", e);
        }
        SdkEntry2.init(this, getString(R.string.ve_sr_app_id), getString(R.string.ve_sr_app_secret),
                getString(R.string.ve_sr_license_key), null, null, false);
        // The recorder keeps its own language setting (LanguageActivity sets both); until one is
        // saved it follows the app's.
        LocaleHelper.loadLanguageConfig(this, ChangeLanguageHelper.getAppLanguage(this));
    }
}
