/*
 * Drives SdkEntry.silhouette and SdkEntry.openAlbum from a Robolectric host activity and reads
 * back what they start. Before each test, a CoreConfig is saved and the store is initialized. The
 * first test checks that an empty path is rejected with an exception and launches nothing. It also
 * checks that a real path starts VideoMattingActivity with the request code and a one-item path
 * list. The second test forces the editor's static initialized flag to false, expects no launch
 * and an error log entry, and then restores the flag.
 */
package com.dalrivio.lite.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.dalrivio.lite.VideoMattingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * The lite SDK entry as MainActivity calls it (request 1017: silhouette of one video).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiteSdkEntryTest {
    private Application app;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The config is written before CoreConfigStore.initialize runs, so initialization sees it.
        CoreConfigStore.saveConfig(app, new CoreConfig(app.getFilesDir().getPath(), "any-key", "any-secret", "", false));
        CoreConfigStore.initialize(app);
        // setup() takes the activity through its full start-up, so its shadow can record the
        // activities it starts.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The path goes to the matting screen; an empty path (a slip) is refused before anything opens.
     */
    @Test
    public void silhouetteOpensTheMattingScreenWithThePath() throws Exception {
        try {
            SdkEntry.silhouette(host, "", 1017);
            fail("an empty path must be refused");
        } catch (InvalidArgumentException e) {
            assertEquals("path is empty", e.getMessage());
        }
        // Null here shows the refusal came before any launch. Because nothing was queued, the next
        // read sees only the valid call.
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        SdkEntry.silhouette(host, "/sdcard/DCIM/clip.mp4", 1017);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(VideoMattingActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1017, started.requestCode);
        ArrayList<String> paths = started.intent.getStringArrayListExtra("extra_media_list");
        assertEquals(1, paths.size());
        assertEquals("/sdcard/DCIM/clip.mp4", paths.get(0));
    }

    /**
     * With the editing engine not started, the entry opens nothing and says why in the log.
     */
    @Test
    public void nothingOpensBeforeTheEngineStarts() throws Exception {
        // Keeps the real flag value so the finally block can put it back.
        boolean started = EnhanceVideoEditor.isInitialized();
        ReflectionHelpers.setStaticField(EnhanceVideoEditor.class, "sInitialized", false);
        try {
            // Clears earlier entries, so only messages from the two calls below are searched.
            ShadowLog.clear();
            SdkEntry.silhouette(host, "/sdcard/DCIM/clip.mp4", 1017);
            SdkEntry.openAlbum(host, 1, 2006);
            // One check covers both calls, since a launch by either would leave a queued intent.
            assertNull(shadowOf(host).getNextStartedActivityForResult());
            boolean logged = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseSdkEntry")) {
                // With |=, one matching ERROR entry is enough, and later entries cannot reset the
                // result.
                logged |= item.type == Log.ERROR && "The SDK is not initialized".equals(item.msg);
            }
            assertTrue(logged);
        } finally {
            // Restoring in finally keeps a failed assertion from leaving the static flag false for
            // other tests in the same run.
            ReflectionHelpers.setStaticField(EnhanceVideoEditor.class, "sInitialized", started);
        }
    }
}
