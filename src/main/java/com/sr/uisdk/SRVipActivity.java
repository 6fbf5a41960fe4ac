/*
 * Settings screen for the audio source, sound effect, noise suppression, watermark and crop
 * recording. onCreate reads each stored value from SrConfig and shows its name, and each click
 * opens a ListDialog whose choice is written back and redisplayed. The audio source and effect are
 * also pushed to RecSdkManager when the core is available. Noise suppression, watermark and crop
 * are refused with a toast at that time. Watermark and crop require VIP: otherwise the VIP page
 * opens with request 1011, and onActivityResult turns the watermark on if the user is VIP on
 * return.
 */
package com.sr.uisdk;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.alibaba.android.arouter.launcher.ARouter;
import com.sr.core.RecSdkManager;
import com.sr.uisdk.api.SdkEntry2;
import com.sr.uisdk.dialog.ListDialog;
import com.sr.uisdk.model.EffectItem;
import com.sr.uisdk.model.NoiseOption;
import com.sr.uisdk.utils.MediaUtils;
import com.sr.uisdk.utils.OptionLists;
import com.sr.uisdk.utils.PermissionRequester;
import com.sr.uisdk.utils.SrConfig;
import com.sr.uisdk.widget.FloatCropWindow;
import com.alvaza.base.lib.utils.StatusBarUtil;
import com.synerel.AppConfig;
import com.synerel.interfaces.RoutePath;

import java.util.List;

public class SRVipActivity extends BaseActivity {

    /**
     * Passed to PermissionRequester and matched in onRequestPermissionsResult to recognise the
     * microphone request.
     */
    private final int permissionRequestCode = 602;
    private TextView effectValueView, nsValueView, audioValueView, osdValueView;
    private String[] audioSourceNames, watermarkNames;
    private List<EffectItem> effectOptions;
    private List<NoiseOption> nsOptions;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sr_activity_vip_layout);
        StatusBarUtil.setImmersiveStatusBar(this, false);
        audioSourceNames = getResources().getStringArray(R.array.sr_audiosource);
        watermarkNames = getResources().getStringArray(R.array.sr_watermark);
        effectValueView = findViewById(R.id.tvEffectValue);
        nsValueView = findViewById(R.id.tvNsValue);
        audioValueView = findViewById(R.id.tvAudioValue);
        osdValueView = findViewById(R.id.tvOsdValue);
        effectOptions = OptionLists.getEffectItems(this);
        nsOptions = OptionLists.getNsItems(this);
        refreshEffectValue();
        refreshNsValue();
        refreshAudioValue();
        refreshOsdValue();
        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Stored values map to list index value + 1. Example: stored 1 shows audioSourceNames[2]. Any
     * value outside 0 to 2, such as -1, shows index 0.
     */
    private void refreshAudioValue() {
        int value = SrConfig.getAudioSource();
        if (value == 2) {
            audioValueView.setText(audioSourceNames[3]);
        } else if (value == 1) {
            audioValueView.setText(audioSourceNames[2]);
        } else if (value == 0) {
            audioValueView.setText(audioSourceNames[1]);
        } else {
            audioValueView.setText(audioSourceNames[0]);
        }
    }

    private void refreshEffectValue() {
        // The stored effect is used directly as an index, so it must be a valid position in the
        // list from OptionLists.
        effectValueView.setText(effectOptions.get(SrConfig.getEffect()).getName());
    }

    /**
     * Inverse of refreshAudioValue: list index 0 stores -1 and index 3 stores 2. Any index above 2
     * is treated as 3.
     */
    private void applyAudioSource(int which) {
        if (which == 0) {
            SrConfig.setAudioSource(-1);
        } else if (which == 1) {
            SrConfig.setAudioSource(0);
        } else if (which == 2) {
            SrConfig.setAudioSource(1);
        } else {
            SrConfig.setAudioSource(2);
        }
        refreshAudioValue();
        // The new audio source is pushed only when the core is available. Otherwise the value is
        // just stored.
        if (SdkEntry2.isCoreAvailable()) {
            RecSdkManager.switchAudioSource(this, MediaUtils.toCodecLevel(SrConfig.getAudioSource()));
        }
    }

    private void refreshNsValue() {
        nsValueView.setText(nsOptions.get(SrConfig.getNs()).getName());
    }

    private void refreshOsdValue() {
        if (SrConfig.getOsd() == 1) {
            osdValueView.setText(watermarkNames[1]);
        } else {
            osdValueView.setText(watermarkNames[0]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both VIP routes use 1011, so returning from either the crop prompt or the watermark
        // prompt enables the watermark once the user is VIP.
        if ((requestCode == 1011 || requestCode == 10001)
                && resultCode == RESULT_OK) {
            if (AppConfig.isVip()) {
                SrConfig.setOsd(1);
                refreshOsdValue();
            }
        }
    }

    public void onAudioClick(View v) {
        String[] names;
        // Before Android Q only the first two entries are offered, so the stored choice is -1 or
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            names = audioSourceNames;
        } else {
            names = new String[]{audioSourceNames[0], audioSourceNames[1]};
        }
        ListDialog listDialog = new ListDialog(this, "", names,
                SrConfig.getAudioSource() + 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // Index 0 needs no microphone, so it is applied directly. Other indices first
                // request RECORD_AUDIO, and pendingAudioSource is kept so
                // onRequestPermissionsResult can apply the choice.
                if (which != 0) {
                    pendingAudioSource = which;
                    PermissionRequester.requestPermissions(SRVipActivity.this, permissionRequestCode, new PermissionRequester.PermissionResultListener() {
                        @Override
                        public void onResult(int code) {
                            if (code == 0) {
                                applyAudioSource(which);
                            }
                        }
                    }, Manifest.permission.RECORD_AUDIO);
                } else {
                    applyAudioSource(which);
                }
            }
        });
        listDialog.show();
    }

    public void onEffectClick(View v) {
        String[] names = new String[effectOptions.size()];
        for (int i = 0, size = effectOptions.size(); i < size; i++) {
            names[i] = effectOptions.get(i).getName();
        }

        // The effect can change while the core is running: the chosen item's filter type is sent
        // live.
        ListDialog listDialog = new ListDialog(this, "", names,
                SrConfig.getEffect(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SrConfig.setEffect(which);
                refreshEffectValue();
                if (SdkEntry2.isCoreAvailable()) {
                    RecSdkManager.setMusicFilter(SRVipActivity.this, effectOptions.get(which).getFilterType());
                }
            }
        });
        listDialog.show();
    }

    /**
     * Audio source list index waiting for the microphone grant. It is reset to 0 on denial or on
     * an empty result, and in that case nothing is applied.
     */
    private int pendingAudioSource = 0;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // An empty result array means the request was interrupted before the user answered.
            if (grantResults.length == 0) {
                pendingAudioSource = 0;
                return;
            }
            for (int i = 0; i < grantResults.length; i++) {
                // The first denied entry aborts the whole request; the toast appears only when
                // that entry is RECORD_AUDIO.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                        showToast(getString(R.string.permission_audio_error));
                    }
                    pendingAudioSource = 0;
                    return;
                }
            }
            // Reached only when every entry was granted.
            applyAudioSource(pendingAudioSource);
        }
    }

    public void onNsClick(View v) {
        // Noise suppression can't be changed while the core is available; the value is only stored
        // for the next recording.
        if (SdkEntry2.isCoreAvailable()) {
            showToast(R.string.sr_recording_cannot_update_param);
            return;
        }
        String[] names = new String[nsOptions.size()];
        for (int i = 0, size = nsOptions.size(); i < size; i++) {
            names[i] = nsOptions.get(i).getName();
        }
        ListDialog listDialog = new ListDialog(this, "", names,
                SrConfig.getNs(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SrConfig.setNs(which);
                refreshNsValue();

            }
        });
        listDialog.show();
    }

    public void onCropClick(View v) {
        if (SdkEntry2.isCoreAvailable()) {
            showToast(R.string.sr_recording_cannot_update_param);
            return;
        }
        // For VIP users a floating crop window opens, and the chosen frame starts a floating
        // recording of that region through SdkEntry2.
        if (AppConfig.isVip()) {
            FloatCropWindow window = new FloatCropWindow(this, new FloatCropWindow.CropListener() {
                @Override
                public void onCropped(Context context, RectF cropFrame) {
                    Log.e("SRVipActivity", "onCrop: " + cropFrame);
                    SdkEntry2.startFloatRecord(context, cropFrame);
                }
            });
            window.show();
        } else {
            showToast(getString(R.string.need_vip_unlock));
            ARouter.getInstance().build(RoutePath.getVipPath()).navigation(this, 1011);
        }

    }

    public void onOsdClick(View v) {
        if (SdkEntry2.isCoreAvailable()) {
            showToast(R.string.sr_recording_cannot_update_param);
            return;
        }
        ListDialog listDialog = new ListDialog(this, "", watermarkNames, SrConfig.getOsd(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 turns the watermark off at once. Index 1 needs VIP, and otherwise it
                // opens the VIP page so onActivityResult can enable it later. Other indices change
                // nothing.
                if (which == 0) {
                    SrConfig.setOsd(0);
                    refreshOsdValue();
                } else if (which == 1) {
                    if (AppConfig.isVip()) {
                        SrConfig.setOsd(1);
                        refreshOsdValue();
                    } else {
                        ARouter.getInstance().build(RoutePath.getVipPath()).navigation(SRVipActivity.this, 1011);
                    }
                }
            }
        });
        listDialog.show();
    }
}
