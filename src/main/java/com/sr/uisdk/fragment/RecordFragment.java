/*
 * Screen-recording control screen: it shows the mute, orientation, quality, free-storage and
 * float-window settings and the start, stop and pause controls, and it follows recorder state
 * received through local broadcasts. Settings are read from SrConfig, and the mute switch writes
 * its state back there. Starting a recording or turning on the float window first checks the
 * overlay permission; if it is missing, a confirm dialog can launch the permission request, and
 * the outcome comes back through onActivityResult under the matching request code. onCreateView
 * inflates and wires the views, onViewCreated registers the broadcast receiver and onDestroyView
 * unregisters it.
 */
package com.sr.uisdk.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sr.core.RecSdkManager;
import com.sr.core.TimeFormatter;
import com.sr.permission.PermissionListener;
import com.sr.uisdk.ResourceIds;
import com.sr.uisdk.SRVipActivity;
import com.sr.uisdk.api.SdkEntry2;
import com.sr.uisdk.utils.FloatWindowController;
import com.sr.uisdk.utils.MediaFileHelper;
import com.sr.uisdk.utils.MediaUtils;
import com.sr.uisdk.utils.PermissionManager;
import com.sr.uisdk.utils.PermissionRequester;
import com.sr.uisdk.utils.RecordHelper;
import com.sr.uisdk.utils.SrConfig;
import com.sr.uisdk.utils.popup.OrientationPopup;
import com.sr.uisdk.utils.popup.SelectionListener;
import com.sr.uisdk.utils.popup.SizePopup;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;

public class RecordFragment extends BaseFragment {
    /**
     * Request codes for overlay-permission requests and the VIP screen; onActivityResult picks its
     * branch by them. Code 602 is written inline for the storage and camera runtime request.
     */
    private final int requestCodeFloatToggle = 600;
    private final int requestCodeRecordStart = 601;
    private final int requestCodeFloatPermission = 603;

    private final int requestCodeVip = 604;

    /**
     * Last progress value, taken from a status broadcast or from RecordHelper when the view is
     * rebuilt mid-recording; updateDuration formats it and onRecordEnd resets it to 0.
     */
    private int recordProgress = 0;
    private Switch floatWindowSwitch;
    /**
     * Decides whether showMainLayout checks the float switch and shows the window; it becomes true
     * only once overlay permission is confirmed.
     */
    private boolean floatWindowPermitted = false;
    private PermissionListener permissionListener;
    private Switch muteSwitch;
    private TextView durationText;
    private TextView sdSizeText;
    private TextView orientationText;
    private TextView qualityText;
    private TextView stopText;
    private TextView pauseText;

    /**
     * The Switch sets its own checked state before this runs, and mute is taken from that state.
     * The running recorder is told only while the core is available.
     */
    private View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SrConfig.setMuted(muteSwitch.isChecked());
            if (SdkEntry2.isCoreAvailable()) {
                RecSdkManager.setAudioMute(getContext(), SrConfig.isMuted());
            }
        }
    };

    /**
     * Arguments are an empty bundle; the fragment reads no arguments.
     */
    public static RecordFragment newInstance() {
        Bundle args = new Bundle();
        RecordFragment fragment = new RecordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Stops at the first denied permission. Camera and read-storage denials get their own
        // toast, other permissions get none, and any denial finishes the host activity. Only when
        // every result is granted is the listener told. An empty result array skips the loop and
        // goes straight to the listener.
        if (requestCode == 602) {
            for (int index = 0; index < grantResults.length; ++index) {
                int result = grantResults[index];
                if (result != PackageManager.PERMISSION_GRANTED) {
                    if (permissions[index].equals(Manifest.permission.CAMERA)) {
                        showToast(getString(ResourceIds.string.permission_camera_error));
                    } else if (permissions[index].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showToast(getString(ResourceIds.string.permission_write_exteranal_error));
                    }
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }
            }
            if (permissionListener != null) {
                permissionListener.onPermissionSuccess();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch is re-synced with the controller on each resume. If this changes its state,
        // the change listener fires and calls setFloatWindowEnabled.
        floatWindowSwitch.setChecked(FloatWindowController.getInstance().isShown());
        updateSdSize();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Unregistering first means a repeated onViewCreated does not register the same receiver
        // twice.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(recordReceiver);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_record_begin");
        intentFilter.addAction("action_record_end");
        intentFilter.addAction("action_record_status");
        intentFilter.addAction("action_record_failed");
        intentFilter.addAction("action_record_pause");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(recordReceiver, intentFilter);
    }

    public void setPermissionListener(PermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    public boolean isValidRequestCode(int requestCode) {
        // Lets a caller check whether a result code belongs to this fragment; it covers all five
        // codes, including the inline 602.
        return requestCode == requestCodeFloatToggle || requestCode == requestCodeRecordStart || requestCode == 602 || requestCode == requestCodeFloatPermission || requestCode == requestCodeVip;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch decides by asking PermissionManager again rather than by resultCode, so the
        // actual permission state drives the UI.
        if (requestCode == requestCodeFloatPermission) {
            if (!PermissionManager.getInstance().hasPermission(getContext())) {
                showToastRes(ResourceIds.string.permission_failed);
                floatWindowPermitted = false;
            } else {
                floatWindowPermitted = true;
                showMainLayout();
            }
        } else if (requestCode == requestCodeFloatToggle) {
            if (!PermissionManager.getInstance().hasPermission(getContext())) {
                showToastRes(ResourceIds.string.permission_failed);
                // Setting the switch fires its change listener when the state actually changes, so
                // the float window logic in setFloatWindowEnabled runs as well.
                floatWindowSwitch.setChecked(false);
            } else {
                floatWindowSwitch.setChecked(true);
                FloatWindowController.getInstance().show(getContext());
            }
        } else if (requestCode == requestCodeRecordStart) {
            if (!PermissionManager.getInstance().hasPermission(getContext())) {
                showToastRes(ResourceIds.string.permission_failed);
            } else {
                // Once permission is granted, the window is shown before the start is retried.
                // startRecord checks the permission again and this time reaches
                // SdkEntry2.startRecord.
                floatWindowSwitch.setChecked(true);
                FloatWindowController.getInstance().show(getContext());
                startRecord();
            }
        }
    }

    /**
     * Both buttons dismiss the dialog before calling the given listener, so both listeners must be
     * non-null. The dialog can't be cancelled by back or by an outside touch, so the user has to
     * pick a button.
     */
    private void showConfirmDialog(@StringRes int messageId, @StringRes int posId, final DialogInterface.OnClickListener posListener, @StringRes int negId, final DialogInterface.OnClickListener negListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        builder.setMessage(messageId);
        builder.setPositiveButton(posId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                posListener.onClick(dialog, which);
            }
        });
        builder.setNegativeButton(negId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                negListener.onClick(dialog, which);
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    private void showDefaultConfirmDialog(@StringRes int dlgMessage, DialogInterface.OnClickListener posListener, DialogInterface.OnClickListener negListener) {
        showConfirmDialog(dlgMessage, ResourceIds.string.dialog_pos, posListener, ResourceIds.string.dialog_neg, negListener);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be set before initViews, because every findView call reads it.
        rootView = inflater.inflate(ResourceIds.layout.sr_fragment_record_layout, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(recordReceiver);
    }

    private View.OnClickListener orientationQualityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While SdkEntry2 reports the core available, orientation and quality can't be changed
            // and a toast explains this; otherwise the view id picks the popup.
            if (SdkEntry2.isCoreAvailable()) {
                showToastRes(ResourceIds.string.sr_recording_cannot_update_param);
            } else {
                int id = v.getId();
                if (id == ResourceIds.id.orientationLayout) {
                    showOrientationPicker();
                } else if (id == ResourceIds.id.qualityLayout) {
                    showQualityPicker();
                }
            }
        }
    };

    private void setFloatWindowEnabled(boolean enabled) {
        if (enabled) {
            enableFloatWindow();
        } else {
            FloatWindowController.getInstance().hide();
        }
    }

    private void startRecord() {
        // A recording already in progress blocks a new start with a toast.
        if (RecordHelper.getInstance().isRecording()) {
            showToastRes(ResourceIds.string.sr_record_prepareing);
            return;
        }
        // On M and above, a missing overlay permission opens the dialog with
        // requestCodeRecordStart, so a later grant resumes the start from onActivityResult. Below
        // M no check is made.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!PermissionManager.getInstance().hasPermission(getContext())) {
                showFloatPermissionDialog(requestCodeRecordStart);
                return;
            }
        }

        SdkEntry2.startRecord(getContext());
    }

    private void showQualityPicker() {
        // The end icon switches to the close drawable while the popup is open, and it is restored
        // only when a selection is reported through onSelected.
        qualityText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ResourceIds.drawable.sr_close, 0);
        final SizePopup popup = new SizePopup(getActivity(), new SelectionListener() {

            @Override
            public void onSelected() {
                updateQualityText();
                qualityText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ResourceIds.drawable.sr_open, 0);
            }
        });
        popup.showPopup(qualityText);
    }

    private void initViews() {
        sdSizeText = findView(ResourceIds.id.tvSdSize);
        muteSwitch = findView(ResourceIds.id.ivMute);
        // The saved mute state is applied before the listener is attached, so the initial sync
        // doesn't write back to SrConfig or the recorder.
        muteSwitch.setChecked(SrConfig.isMuted());
        muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Delegates to muteClickListener, which reads the switch's already-updated checked
                // state.
                muteClickListener.onClick(buttonView);
            }
        });
        durationText = findView(ResourceIds.id.tvRecordDuration);
        orientationText = findView(ResourceIds.id.tvOrientation);
        qualityText = findView(ResourceIds.id.tvQuality);
        findView(ResourceIds.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        findView(ResourceIds.id.startRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecord();
            }
        });
        floatWindowSwitch = findView(ResourceIds.id.swFloatWind);
        // The state is set before the listener is attached, so syncing with the controller here
        // doesn't trigger show or hide.
        floatWindowSwitch.setChecked(FloatWindowController.getInstance().isShown());
        floatWindowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFloatWindowEnabled(isChecked);
            }
        });

        findView(ResourceIds.id.orientationLayout).setOnClickListener(orientationQualityClickListener);
        findView(ResourceIds.id.qualityLayout).setOnClickListener(orientationQualityClickListener);
        updateOrientationText();

        stopText = findView(ResourceIds.id.ivStop);
        stopText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkEntry2.stopRecording(getContext());
            }
        });

        pauseText = findView(ResourceIds.id.ivPause);
        pauseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored unless RecSdkManager reports shooting. Otherwise the pause
                // state is toggled and the button is refreshed right away, without waiting for a
                // broadcast.
                if (!RecSdkManager.isShooting())
                    return;

                if (RecSdkManager.isPaused()) {
                    SdkEntry2.resumeRecording(getContext());
                } else {
                    SdkEntry2.pauseRecording(getContext());
                }
                updatePauseButton();
            }
        });

        // If a recording is already running when the view is built, progress is restored from
        // RecordHelper and the in-recording layout is shown.
        if (RecSdkManager.isShooting()) {
            recordProgress = RecordHelper.getInstance().getProgress();
            updateDuration();
            onRecordBegin();
        }
        // The flag is true only on M and above, with overlay permission, when the window is
        // already shown. Otherwise it stays false, and showMainLayout unchecks the switch, which
        // hides a shown window through the change listener.
        floatWindowPermitted = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (PermissionManager.getInstance().hasPermission(getContext())) {
                floatWindowPermitted = FloatWindowController.getInstance().isShown();
            }
        }
        showMainLayout();
        findView(ResourceIds.id.btnWmPermission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOverlayPermission(requestCodeFloatPermission);
            }
        });
        findView(ResourceIds.id.ivVip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVip();
            }
        });
        updateOrientationText();
        updateQualityText();
    }

    /**
     * The positive button requests overlay permission under the given code, so the result returns
     * to the matching onActivityResult branch. The negative button only shows a toast.
     */
    private void showFloatPermissionDialog(final int requestCode) {
        showDefaultConfirmDialog(ResourceIds.string.float_button_dialog, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestOverlayPermission(requestCode);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showToast(getString(ResourceIds.string.sr_no_float_permission));
            }
        });
    }

    private void openVip() {
        // Opened for a result under requestCodeVip, a code that isValidRequestCode accepts.
        startActivityForResult(new Intent(getContext(), SRVipActivity.class), requestCodeVip);
    }

    private void requestOverlayPermission(int requestCode) {
        PermissionManager.getInstance().requestPermission(getContext(), requestCode);
    }

    private void updateOrientationText() {
        // Values 0, 1 and 2 each pick one string; any other value leaves the previous text
        // unchanged.
        int orientation = SrConfig.getOrientation();
        if (orientation == 0) {
            orientationText.setText(ResourceIds.string.sr_orientation_auto);
        } else if (orientation == 1) {
            orientationText.setText(ResourceIds.string.sr_orientation_landscape);
        } else if (orientation == 2) {
            orientationText.setText(ResourceIds.string.sr_orientation_portrait);
        }
    }

    private void updateQualityText() {
        // Same mapping scheme as orientation: 0, 1 or 2 choose a string, and other values keep the
        // old text.
        int quality = SrConfig.getQuality();
        if (quality == 0) {
            qualityText.setText(ResourceIds.string.select_sr_size_h);
        } else if (quality == 1) {
            qualityText.setText(ResourceIds.string.select_sr_size_x);
        } else if (quality == 2) {
            qualityText.setText(ResourceIds.string.select_sr_size_xx);
        }
    }

    private void showOrientationPicker() {
        // The icon toggles the same way as in the quality picker: close while open, open again
        // after a selection.
        orientationText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ResourceIds.drawable.sr_close, 0);
        final OrientationPopup popup = new OrientationPopup(getActivity(), new SelectionListener() {

            @Override
            public void onSelected() {
                updateOrientationText();
                orientationText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ResourceIds.drawable.sr_open, 0);
            }
        });
        popup.showPopup(orientationText);
    }

    private void showMainLayout() {
        // Swaps frameLayout out for mainLayout. This runs from initViews and again when overlay
        // permission is granted, and on M and above each call requests storage and camera again.
        findView(ResourceIds.id.frameLayout).setVisibility(View.GONE);
        findView(ResourceIds.id.mainLayout).setVisibility(View.VISIBLE);
        if (CoreUtils.hasM()) {
            requestStoragePermission();
        }
        // The switch follows floatWindowPermitted, and the window is shown only if it is permitted
        // and not already visible, so it is never shown twice.
        floatWindowSwitch.setChecked(floatWindowPermitted);
        if (floatWindowPermitted && !FloatWindowController.getInstance().isShown()) {
            FloatWindowController.getInstance().show(getContext());
        }
    }

    private void requestStoragePermission() {
        String[] permissions = null;
        // Below Q the request asks for write storage, and from Q on for read storage; camera is
        // always included. Code 602 matches the check in onRequestPermissionsResult.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        }
        PermissionRequester.requestPermissions(getActivity(), 602, new PermissionRequester.PermissionResultListener() {

            @Override
            public void onResult(int result) {
                // Results for this request code are handled in onRequestPermissionsResult
            }
        }, permissions);
    }

    private void updateSdSize() {
        float sdAvail = 0;
        float sdTotal = 0;
        // Storage is read only with an attached activity and, on M and above, granted read-storage
        // permission; otherwise both figures stay 0. Each MB value is divided by 1024, e.g. 3072
        // becomes 3.0.
        if (getActivity() != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            sdAvail = (float) MediaUtils.getAvailableMB(MediaFileHelper.getCustomPath()) / 1024f;
            sdTotal = (float) MediaUtils.getTotalMB(MediaFileHelper.getCustomPath()) / 1024f;
        }
        sdSizeText.setText(getString(ResourceIds.string.sr_sd_size, sdAvail, sdTotal));
    }

    @SuppressLint("NewApi")
    private void enableFloatWindow() {
        // Without permission, the switch is set back to unchecked while the dialog is up. A later
        // grant under requestCodeFloatToggle checks it again and shows the window.
        if (!PermissionManager.getInstance().hasPermission(getContext())) {
            showFloatPermissionDialog(requestCodeFloatToggle);
            floatWindowSwitch.setChecked(false);
        } else {
            floatWindowSwitch.setChecked(true);
            FloatWindowController.getInstance().show(getContext());
        }
    }

    private BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After onDestroy clears rootView, broadcasts are logged and ignored, because every
            // handler below goes through findView.
            if (rootView == null) {
                Log.e("ScreenRecordActivity", "onReceive: " + rootView);
                return;
            }
            if ("action_record_begin".endsWith(action)) {
                onRecordBegin();
            } else if ("action_record_end".endsWith(action)) {
                LogUtil.i("ScreenRecordActivity", "onReceive: " + intent.getStringArrayListExtra("intent_extra_end"));
                onRecordEnd();
            } else if ("action_record_pause".endsWith(action)) {
                updatePauseButton();
            } else if ("action_record_failed".endsWith(action)) {
                // The failure code defaults to 0 when the extra is missing. The UI is reset as for
                // a normal end, and a toast is shown for every code except -5.
                int code = intent.getIntExtra("intent_extra_failed_code", 0);
                onRecordEnd();
                if (code != -5) {
                    showToast(String.format("Record failed! code :%d！", code));
                }

            } else if ("action_record_status".endsWith(action)) {
                // The progress extra defaults to 0 when it is absent.
                recordProgress = intent.getIntExtra("intent_extra_progress", 0);
                updateDuration();
            }
        }
    };

    private void onRecordEnd() {
        // Progress returns to 0 so the duration label shows zero, and the start layout replaces
        // the in-recording layout.
        recordProgress = 0;
        updateDuration();
        findView(ResourceIds.id.recStartLayout).setVisibility(View.VISIBLE);
        findView(ResourceIds.id.recStartIngLayout).setVisibility(View.GONE);
    }

    private void onRecordBegin() {
        findView(ResourceIds.id.recStartLayout).setVisibility(View.GONE);
        findView(ResourceIds.id.recStartIngLayout).setVisibility(View.VISIBLE);
        // The pause button is refreshed because the recorder may already be paused, as when the
        // view is rebuilt during a recording.
        updatePauseButton();
    }

    private void updatePauseButton() {
        // When paused, the button shows the resume label and icon, and otherwise the pause ones;
        // both are read from RecSdkManager at call time.
        pauseText.setText(RecSdkManager.isPaused() ? ResourceIds.string.sr_record_resume : ResourceIds.string.sr_record_pause);
        pauseText.setCompoundDrawablesWithIntrinsicBounds(0, RecSdkManager.isPaused() ? ResourceIds.drawable.sr_main_resume : ResourceIds.drawable.sr_main_pause, 0, 0);
    }

    private void updateDuration() {
        durationText.setText(TimeFormatter.format(recordProgress, false, true));
    }
}
