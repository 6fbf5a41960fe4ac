/*
 * Drives CaptureManager's start with a listener that logs each callback by name, then checks that
 * exactly one callback, the failure, arrived with code -200 and its message. initilize runs before
 * the manager is built. The main looper is idled after start so that callbacks posted to the main
 * thread have run before the assertions.
 */
package com.welnelin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welnelin.utils.ShadowNativeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence check before a screen capture (AUTH): the licence server's stand-in refuses,
 * so checkAppKey is false and start reports -200 to the listener without capturing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNativeUtil.class})
public class CaptureManagerLicenceTest {

    // Records callback names in order in events. Only onFailed also keeps its arguments, so error
    // and errorMsg stay 0 and null unless a failure arrives.
    static class RecordingListener implements StateListener {
        final List<String> events = new ArrayList<>();
        int error;
        String errorMsg;

        @Override
        public void onGetRecordStatus(int recordStatus) {
            events.add("status");
        }

        @Override
        public void onSuccess(List<String> list) {
            events.add("success");
        }

        @Override
        public void onFailed(int error, String errorMsg) {
            events.add("failed");
            this.error = error;
            this.errorMsg = errorMsg;
        }

        @Override
        public String getClipPath() {
            // Returns null, so the listener supplies no clip path.
            return null;
        }

        @Override
        public void onRecordBegin() {
            events.add("begin");
        }

        @Override
        public void onPushFailed() {
            events.add("pushFailed");
        }
    }

    @Test
    public void refusalReachesTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        CaptureManager.initilize(context, "app-id", "app-secret", "licence-key", false);
        CaptureManager manager = new CaptureManager(context);
        RecordingListener listener = new RecordingListener();

        manager.start(new CaptureInfo(), listener, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The size check catches any begin, status or success event alongside the failure: a begin
        // before the failure would make two events.
        assertEquals(1, listener.events.size());
        assertEquals("failed", listener.events.get(0));
        assertEquals(-200, listener.error);
        assertEquals("This feature is not yet available!", listener.errorMsg);
    }

}
