/*
 * Shows two check boxes bound to the shared CameraConfiguration from the SDK service. Each toggle
 * writes straight into the matching field, so there is no save step and a change applies at once.
 */
package com.dalrivio.publik;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.CameraConfiguration;

/**
 * Settings of the camera recorder: front camera mirror and recording without sound. The change
 * goes to the shared camera configuration, and the screen answers RESULT_OK.
 */
public class RecorderConfigActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CameraConfiguration config = BaseSdkEntry.getSdkService().getCameraConfig();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        CheckBox mirror = new CheckBox(this);
        mirror.setText(R.string.camera_config_front_mirror);
        mirror.setChecked(config.enableFrontMirror);
        // The field changes on each toggle, so leaving the screen keeps whatever state was last
        // checked.
        mirror.setOnCheckedChangeListener((button, checked) -> config.enableFrontMirror = checked);
        root.addView(mirror);

        CheckBox mute = new CheckBox(this);
        mute.setText(R.string.camera_config_audio_mute);
        mute.setChecked(config.audioMute);
        mute.setOnCheckedChangeListener((button, checked) -> config.audioMute = checked);
        root.addView(mute);

        setContentView(root);
        // Set up front, so the caller gets RESULT_OK however the screen is left, back included.
        setResult(RESULT_OK);
    }
}
