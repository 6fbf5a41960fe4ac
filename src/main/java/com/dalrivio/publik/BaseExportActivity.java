package com.dalrivio.publik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.launcher.ARouter;
import com.dalrivio.api.manager.ExportConfiguration;
import com.synerel.AppConfig;
import com.synerel.interfaces.RoutePath;

/**
 * Base of the screens that export (the editors, GIF, extract sound): the export settings, the
 * watermark over the preview, and the VIP step before an export. A user without VIP is offered
 * the VIP page (request code RC_EXPORT_VIP) or an export with the watermark; then
 * onExportRequested runs.
 */
public abstract class BaseExportActivity extends BaseActivity {
    /**
     * The bottom menu hides this long after playback starts.
     */
    private static final int MENU_HIDE_DELAY = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mWatermarkView;
    /**
     * The type passed to startExport (1 video, 2 GIF, 3 audio), kept for the VIP step's return.
     */
    protected int mExportType;

    /**
     * The export settings of this screen.
     */
    public abstract ExportConfiguration getExportConfiguration();

    /**
     * Runs the export itself, after the VIP step. Screens that export through startExport
     * override it.
     */
    public void onExportRequested() {
    }

    /**
     * Starts the export flow: VIP users export at once; others choose between the VIP page and an
     * export with the watermark.
     */
    public void startExport(int type) {
        mExportType = type;
        if (AppConfig.isVip()) {
            hideWatermark();
            onExportRequested();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.editor12_export_title)
                .setMessage(R.string.editor12_export_watermark_msg)
                .setPositiveButton(R.string.editor12_export_remove_watermark,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ARouter.getInstance().build(RoutePath.getVipPath())
                                        .navigation(BaseExportActivity.this, RC_EXPORT_VIP);
                            }
                        })
                .setNegativeButton(R.string.editor12_export_with_watermark,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onExportRequested();
                            }
                        })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the VIP page: the export goes on only once VIP is in force.
        if (requestCode == RC_EXPORT_VIP && resultCode == RESULT_OK && AppConfig.isVip()) {
            hideWatermark();
            onExportRequested();
        }
    }

    /**
     * True while the watermark shows, that is for users without VIP.
     */
    protected boolean hasWatermark() {
        return mWatermarkView != null && mWatermarkView.getVisibility() == View.VISIBLE;
    }

    /**
     * Puts the watermark over the preview (a FrameLayout or a subclass of it) for users without
     * VIP, in its bottom right corner.
     */
    protected void showWatermark(View previewFrame) {
        if (AppConfig.isVip() || !(previewFrame instanceof FrameLayout)) {
            return;
        }
        if (mWatermarkView == null) {
            mWatermarkView = new TextView(this);
            mWatermarkView.setText(R.string.editor12_watermark);
            mWatermarkView.setTextColor(Color.WHITE);
            mWatermarkView.setAlpha(0.7f);
            mWatermarkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (mWatermarkView.getParent() != null) {
            ((ViewGroup) mWatermarkView.getParent()).removeView(mWatermarkView);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        ((FrameLayout) previewFrame).addView(mWatermarkView, lp);
        mWatermarkView.setVisibility(View.VISIBLE);
        fixWatermarkRect(0);
    }

    /**
     * Places the watermark again after the preview changed size; bottom is an extra bottom margin
     * in pixels.
     */
    protected void fixWatermarkRect(int bottom) {
        if (mWatermarkView == null || !(mWatermarkView.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mWatermarkView.getLayoutParams();
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        lp.setMargins(margin, margin, margin, margin + bottom);
        mWatermarkView.setLayoutParams(lp);
    }

    private void hideWatermark() {
        if (mWatermarkView != null) {
            mWatermarkView.setVisibility(View.GONE);
        }
    }

    /**
     * Playback paused: the menu stays shown.
     */
    protected void pauseWatermark(View menu) {
        clearAnimDelayControl(menu);
    }

    /**
     * Playback runs: the menu fades out after a while.
     */
    protected void startAnimDelayControl(final View menu) {
        clearAnimDelayControl(menu);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menu.getVisibility() == View.VISIBLE) {
                    AlphaAnimation fade = new AlphaAnimation(1f, 0f);
                    fade.setDuration(300);
                    menu.startAnimation(fade);
                    menu.setVisibility(View.INVISIBLE);
                }
            }
        }, MENU_HIDE_DELAY);
    }

    /**
     * Cancels the pending hide and shows the menu.
     */
    protected void clearAnimDelayControl(View menu) {
        mHandler.removeCallbacksAndMessages(null);
        if (menu != null) {
            menu.clearAnimation();
            menu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the fragment in the container with that id.
     */
    protected void changeFragment(int id, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(id, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
