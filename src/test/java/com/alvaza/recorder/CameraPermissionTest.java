/*
 * Drives RecorderCore.prepare against a bare FrameLayout to check the permission gate. The
 * callback records only onPermissionFailed, and the test reads its code and text after each call.
 * The first call runs with nothing granted and the second after granting only the camera. The
 * prepared state is reset both before and after, so no preview from another test leaks in or out.
 */
package com.alvaza.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.FrameLayout;

import com.alvaza.recorder.api.IRecorderCallBack;
import com.alvaza.recorder.api.RecorderCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The camera recorder is prepared as the camera screen prepares it; without the camera
 * and microphone permissions it puts no preview up and tells the caller which ones it misses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraPermissionTest {

    /**
     * Keeps only the last permission failure and ignores every other callback, so code stays 0
     * unless onPermissionFailed fires.
     */
    static class Callback implements IRecorderCallBack {
        int code;
        String info;

        @Override
        public void onPrepared(int result, String resultInfo) {
        }

        @Override
        public void onPermissionFailed(int result, String resultInfo) {
            code = result;
            info = resultInfo;
        }

        @Override
        public void onRecordBegin(int result, String resultInfo) {
        }

        @Override
        public void onRecordEnd(int result, String resultInfo) {
        }

        @Override
        public void onRecordFailed(int result, String resultInfo) {
        }

        @Override
        public void onGetRecordStatus(int position, int recordFPS, int delayed) {
        }

        @Override
        public void onCamera(int result, String resultInfo) {
        }
    }

    /**
     * Both missing are named; with the camera granted (only the microphone forgotten) just that.
     */
    @Test
    public void missingPermissionsAreReportedAndNoPreviewIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        // No preview left from an earlier camera.
        RecorderCore.resetPrepared();
        FrameLayout parent = new FrameLayout(app);
        Callback callback = new Callback();

        // With nothing granted, prepare reports -101 and lists both missing permissions, camera
        // first, joined by a comma.
        RecorderCore.prepare(parent, callback);
        assertEquals(-101, callback.code);
        assertEquals("Request permission android.permission.CAMERA,android.permission.RECORD_AUDIO", callback.info);
        // No child in the parent means no preview view was added.
        assertEquals(0, parent.getChildCount());
        assertFalse(RecorderManager.getInstance().canRecord());

        // Grants only the camera; a new Callback stops the first call's values from passing this
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        callback = new Callback();
        RecorderCore.prepare(parent, callback);
        assertEquals(-101, callback.code);
        assertEquals("Request permission android.permission.RECORD_AUDIO", callback.info);
        assertEquals(0, parent.getChildCount());
        // Clears the prepared state again so that later tests start without a preview.
        RecorderCore.resetPrepared();
    }
}
