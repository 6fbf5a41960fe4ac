package com.sr.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.sr.core.RecSdkService;
import com.welnelin.api.CaptureManager;

/**
 * Invisible screen that asks Android for screen capture. A grant goes back to RecSdkService as the
 * result's extras under sr_auth_bundle; a refusal as sr_auth_result -1.
 */
public class VerifyActivity extends Activity {
    private static final int REQUEST_CODE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the request is still pending, so it is not asked twice.
        if (savedInstanceState == null) {
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAPTURE) {
            Intent intent = new Intent(this, RecSdkService.class);
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                intent.putExtra(CaptureManager.SR_AUTH_BUNDLE, data.getExtras());
            } else {
                intent.putExtra(CaptureManager.SR_AUTH_RESULT, CaptureManager.RESULT_AUTH_FAILED);
            }
            // The service is already running in the foreground for this request.
            startService(intent);
            finish();
        }
    }
}
