/*
 * Base for camera screens that handles the camera and microphone permissions and animates a
 * two-part gate over the preview. checkPermission reaches onCameraPermissionGranted either at once
 * or after the system request is answered in onRequestPermissionsResult; a denial shows one dialog
 * whose button finishes the screen. The gate helpers run both halves together and report through
 * the bottom half's animation. Subclasses supply the camera controls declared abstract at the end.
 */
package com.dalrivio.publik;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;


/**
 * Base of the camera screens: asks for the camera and microphone, plays the opening and closing
 * gate over the preview, and names what the record menu calls back.
 */
public abstract class AbstractRecordActivity extends BaseActivity {
    private static final int REQUEST_CAMERA_PERMISSION = 1001;
    private static final int GATE_DURATION = 400;

    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True once CAMERA and RECORD_AUDIO are granted.
     */
    protected boolean permissionGranted;
    /**
     * True once the opening gate has played for the running camera.
     */
    protected boolean mCameraPrepared;
    /**
     * True while the recorder core is prepared for this screen.
     */
    protected boolean mRecordPrepared;
    private AlertDialog mCameraFailedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Calls onCameraPermissionGranted at once when granted, else asks the user.
     */
    protected void checkPermission() {
        // Below Android 6 permissions are granted at install, so the check passes without asking;
        // on newer versions both must already be held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            permissionGranted = true;
            onCameraPermissionGranted();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION)
            return;
        // An empty result array, as when the request is cancelled, counts as denied, and a single
        // denial denies both.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        permissionGranted = granted;
        if (granted) {
            onCameraPermissionGranted();
        } else {
            onCameraPermissionFailed();
        }
    }

    /**
     * Tells the user the camera can't be used; closing the message closes the screen.
     */
    protected void onCameraPermissionFailed() {
        // At most one dialog: a later denial while it shows, or one after finishing began, does
        // nothing.
        if (isFinishing() || mCameraFailedDialog != null)
            return;
        mCameraFailedDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.veliteuisdk_dialog_tips)
                .setMessage(R.string.camera_open_failed)
                .setCancelable(false)
                .setPositiveButton(R.string.veliteuisdk_sure, (dialog, which) -> {
                    // Cleared before finish so closeCameraFailedDialog does not dismiss it a
                    // second time.
                    mCameraFailedDialog = null;
                    finish();
                })
                .create();
        mCameraFailedDialog.show();
    }

    protected void closeCameraFailedDialog() {
        if (mCameraFailedDialog != null) {
            mCameraFailedDialog.dismiss();
            mCameraFailedDialog = null;
        }
    }

    /**
     * The two halves of the gate slide apart, top up and bottom down, and are hidden.
     */
    protected void startOpenCamGateImp(ImageView top, ImageView bottom, Animation.AnimationListener listener) {
        playGate(top, bottom, true, listener);
    }

    /**
     * The two halves of the gate slide in and close over the preview.
     */
    protected void finishCamGateImp(ImageView top, ImageView bottom, Animation.AnimationListener listener) {
        playGate(top, bottom, false, listener);
    }

    private void playGate(final ImageView top, final ImageView bottom, final boolean open, Animation.AnimationListener listener) {
        // Missing views skip the animation but still report its end, with a null Animation, so a
        // caller waiting for it can go on.
        if (top == null || bottom == null) {
            if (listener != null)
                listener.onAnimationEnd(null);
            return;
        }
        top.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.VISIBLE);
        // Offsets are fractions of each view's own height: -1 moves the top half up by its height
        // and 1 moves the bottom half down, e.g. opening takes the top from 0 to -1.
        Animation topAnim = gate(-1f, open);
        Animation bottomAnim = gate(1f, open);
        // Only the bottom animation reports to the listener; both last GATE_DURATION, so its end
        // stands for the whole gate. Opening also hides both halves when done, while closing hands
        // the listener over unchanged.
        if (open) {
            bottomAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null)
                        listener.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    top.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                    if (listener != null)
                        listener.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null)
                        listener.onAnimationRepeat(animation);
                }
            });
        } else if (listener != null)
            bottomAnim.setAnimationListener(listener);
        top.startAnimation(topAnim);
        bottom.startAnimation(bottomAnim);
    }

    private static Animation gate(float direction, boolean open) {
        TranslateAnimation animation = open
                ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, direction)
                : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, direction, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(GATE_DURATION);
        // Closing keeps the halves where they end, over the preview; opening needs no fill because
        // both views are hidden when it ends.
        animation.setFillAfter(!open);
        return animation;
    }

    protected void setText(int id, String text) {
        View view = findViewById(id);
        // Ids that are missing or not TextViews are ignored.
        if (view instanceof TextView)
            ((TextView) view).setText(text);
    }

    protected void setViewVisibility(int id, boolean visible) {
        View view = findViewById(id);
        // A missing id is ignored; hidden views use GONE, so they take no space.
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public abstract void onCameraPermissionGranted();

    public abstract void onFlashModeClick();

    public abstract void onSwitchCameraButtonClick();

    public abstract void checkFlashMode();

    public abstract void setRecordSpeed(double value);

    /**
     * @param value longest recording, in ms; 0 for the configured limit
     */
    public abstract void setRecordVideoMaxTime(int value);
}
