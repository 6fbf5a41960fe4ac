package com.dalrivio.lite.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrivio.api.manager.ExportConfiguration;
import com.dalrivio.lite.R;
import com.dalrivio.lite.api.SdkEntry;
import com.dalrivio.publik.BaseExportActivity;
import com.synerel.AppConfig;

/**
 * Base of the lite SDK's editing screens (MV, music album, dewatermark, matting, clip, template
 * crop and preview): the title bar (btnLeft goes back, btnRight goes on through onNextClick,
 * tvTitle), the export settings, and the VIP step before an export.
 */
public abstract class LiteBaseActivity extends BaseExportActivity {
    /**
     * True while the export carries the watermark, that is for users without VIP.
     */
    protected boolean withWatermark = true;
    /**
     * The lite screens' settings, e.g. whether a first-use tip was shown.
     */
    protected SharedPreferences sharedPreferences;
    protected SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        withWatermark = !AppConfig.isVip();
        sharedPreferences = getSharedPreferences("veliteuisdk", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View left = findViewById(R.id.btnLeft);
        if (left != null) {
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        View right = findViewById(R.id.btnRight);
        if (right != null) {
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextClick();
                }
            });
        }
    }

    /**
     * The title bar's right button (next / export / done).
     */
    protected void onNextClick() {
    }

    protected void setTitleText(int resId) {
        TextView title = findViewById(R.id.tvTitle);
        if (title != null && resId != 0) {
            title.setText(resId);
        }
    }

    /**
     * The text of the title bar's right button.
     */
    protected void setExportText(int resId) {
        View right = findViewById(R.id.btnRight);
        if (right instanceof TextView) {
            ((TextView) right).setText(resId);
        }
    }

    protected void setPageTitle(int resId) {
        mStrActivityPageName = getString(resId);
        setTitleText(resId);
    }

    /**
     * The export settings of the SDK service, for the screens that export.
     */
    public ExportConfiguration getExportConfig() {
        return SdkEntry.getSdkService().getExportConfig();
    }

    @Override
    public ExportConfiguration getExportConfiguration() {
        return getExportConfig();
    }

    /**
     * Starts the export: the VIP step first, then onRebuild builds the export.
     */
    protected void doExport() {
        startExport(1);
    }

    @Override
    public void onExportRequested() {
        withWatermark = !AppConfig.isVip();
        onRebuild();
    }

    /**
     * Builds the project again for the export; screens that export through doExport override it.
     */
    public void onRebuild() {
    }

    /**
     * The preview is built and paused at its start; screens that wait for it override it.
     */
    protected void onReady() {
    }

    /**
     * Takes the fragment off the screen.
     */
    protected void removeFragment(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Places the watermark again with no extra bottom margin.
     */
    protected void fixWatermarkRect() {
        fixWatermarkRect(0);
    }

    /**
     * Leaves the editor after the user confirms that the changes are dropped.
     */
    protected void exitEditor() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.veliteuisdk_dialog_tips)
                .setMessage(R.string.veliteuisdk_cancel_all_changed)
                .setNegativeButton(R.string.veliteuisdk_cancel, null)
                .setPositiveButton(R.string.veliteuisdk_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }
}
