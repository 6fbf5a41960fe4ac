/*
 * Checks RecordHelper against the settings kept in SrConfig and AppConfig. createConfig turns
 * quality, orientation, effect, noise level, audio source, mute, region and the VIP watermark
 * choice into a CaptureInfo. startRecording checks free space through StatFs before it sends a
 * start to RecSdkService. setUp resets the user and four settings; tests that change audio source,
 * mute or osd put them back themselves. Failures are caught from the "action_record_failed" local
 * broadcast.
 */
package com.sr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvaza.models.MusicFilterType;
import com.sr.uisdk.api.SdkEntry2;
import com.sr.uisdk.utils.RecordHelper;
import com.sr.uisdk.utils.SrConfig;
import com.synerel.AppConfig;
import com.synerel.model.UserInfoBean;
import com.welnelin.api.CaptureInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules a recording start rests on (RecordHelper): the recorder config made from the
 * kept settings, and the free-space check before the service is asked to record.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {
    private Application app;
    private final List<Intent> failures = new ArrayList<>();
    private final BroadcastReceiver failed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            failures.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConfig.init(app);
        // The saved user is set to null before each test, because the watermark test saves a VIP
        // one.
        AppConfig.saveUser(null);
        SrConfig.init(app);
        // Orientation, quality, effect and noise level go back to 0, so tests that change them
        // need not restore them.
        SrConfig.setOrientation(0);
        SrConfig.setQuality(0);
        SrConfig.setEffect(0);
        SrConfig.setNs(0);
        LocalBroadcastManager.getInstance(app).registerReceiver(failed, new IntentFilter("action_record_failed"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(failed);
        // Lets the start's 10 s wait run out, so the next test finds no start pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    private CaptureInfo config(RectF region) {
        // createConfig returns a RecSdkConfig, and the shape and quality tests read only its
        // CaptureInfo.
        return RecordHelper.getInstance().createConfig(app, region).getCaptureInfo();
    }

    @Test
    public void qualityOrientationAndSoundComeFromTheSettings() {
        // Default: SD, orientation auto on a portrait screen.
        CaptureInfo sd = config(null);
        // Quality 0 gives a short side of 480, 24 fps, 4 × 1024 × 1000 = 4,096,000 bit/s and a
        // split size of 100000.
        assertEquals(480, sd.getWidth());
        assertTrue(sd.getHeight() > sd.getWidth());
        assertEquals(24, sd.getFrameRate());
        assertEquals(4 * 1024 * 1000, sd.getVideoEncodingBitRate());
        assertEquals(100000, sd.getSplitFileSize());

        // Quality 2 gives a short side of 1080, 30 fps and 8 × 1024 × 1000 = 8,192,000 bit/s.
        // Orientation 1 makes the width the longer side, effect 9 maps to the KTV filter, noise
        // setting 4 gives level 3, and audio source 2 gives microphone plus all.
        SrConfig.setQuality(2);
        SrConfig.setOrientation(1);
        SrConfig.setEffect(9);
        SrConfig.setNs(4);
        SrConfig.setAudioSource(2);
        SrConfig.setMuted(true);
        CaptureInfo fhd = config(null);
        assertEquals(1080, fhd.getHeight());
        assertTrue(fhd.getWidth() > fhd.getHeight());
        assertEquals(30, fhd.getFrameRate());
        assertEquals(8 * 1024 * 1000, fhd.getVideoEncodingBitRate());
        assertEquals(MusicFilterType.MUSIC_FILTER_KTV, fhd.getFilterType());
        assertEquals(3, fhd.getNsLevel());
        assertEquals(CaptureInfo.CAPTURE_AUDIO_MICROPHONE_AND_ALL, fhd.getAudioSource());
        assertTrue(fhd.isMuted());
        // Mute and audio source are not reset in setUp, so they are restored here, with -1 for the
        // audio source.
        SrConfig.setMuted(false);
        SrConfig.setAudioSource(-1);
    }

    @Test
    public void aRegionIsRecordedAtItsOwnShapeAndAnEmptyOneMeansTheWholeScreen() {
        // Quality 1 gives a short side of 720.
        SrConfig.setQuality(1);
        // The top half of a portrait screen is wider than high.
        CaptureInfo half = config(new RectF(0, 0, 1, 0.5f));
        // The region is given as fractions of the screen, so (0, 0, 1, 0.5) is the top half, and
        // it is passed on unchanged.
        assertEquals(new RectF(0, 0, 1, 0.5f), half.getClipRectF());
        assertEquals(720, half.getHeight());
        // The top half of a portrait screen is wider than high, so 720 goes to the height and the
        // width is the larger side.
        assertTrue(half.getWidth() > half.getHeight());

        // An empty region is no region.
        CaptureInfo whole = config(new RectF());
        // An all-zero RectF is replaced by the full-screen rect (0, 0, 1, 1), and the output
        // returns to portrait at 720 wide.
        assertEquals(new RectF(0, 0, 1, 1), whole.getClipRectF());
        assertEquals(720, whole.getWidth());
        assertTrue(whole.getHeight() > whole.getWidth());
    }

    @Test
    public void onlyAVipRecordsWithoutTheWatermark() {
        CaptureInfo plain = config(null);
        // A non-VIP records with watermark.png from the cache directory. Right and bottom both at
        // 1 put the mark in the bottom-right corner.
        assertEquals(new File(app.getCacheDir(), "watermark.png").getPath(), plain.getWatermarkPath());
        assertEquals(1f, plain.getWaterRectF().right, 0f);
        assertEquals(1f, plain.getWaterRectF().bottom, 0f);

        // "No watermark" kept by a VIP.
        UserInfoBean vip = new UserInfoBean();
        vip.setVip_status(1);
        AppConfig.saveUser(vip);
        // Osd 1 is the "no watermark" choice; it only takes effect with the VIP user saved above,
        // and it is reset afterwards.
        SrConfig.setOsd(1);
        assertNull(config(null).getWatermarkPath());
        SrConfig.setOsd(0);
    }

    @Test
    public void startNeedsFreeSpace() {
        // SdkEntry2 is initialised before startRecording is called.
        SdkEntry2.init(app, "app-id", "app-secret", "licence-key", null, null, false);
        RecordHelper helper = RecordHelper.getInstance();

        // A full disk: the start fails with -13 and the service is not asked.
        ShadowStatFs.registerStats("/", 100000, 100, 100);
        helper.startRecording(app, helper.createConfig(app, null));
        // Idling delivers the failure broadcast to the collector.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, failures.size());
        // getIntExtra falls back to 0, so a missing code fails instead of passing.
        assertEquals(-13, failures.get(0).getIntExtra("intent_extra_failed_code", 0));
        assertFalse(helper.isRecording());

        // With room, the service is asked to record into a pending MediaStore row under DCIM/sr.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        helper.startRecording(app, helper.createConfig(app, null));
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        // Message type 2 is the value the test expects on a start command.
        assertEquals(2, start.getIntExtra("com.srsdk.messageType", 0));
        RecSdkConfig sent = start.getParcelableExtra("intent_extra_rec_config");
        // The output is a content URI in MediaStore's external video collection, not a file path.
        assertTrue(sent.getVideoPath().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("DCIM/sr", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING 1 keeps the new row hidden from other apps until it is cleared.
        assertEquals(Integer.valueOf(1), row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(helper.isRecording());
    }

    @Test
    public void aStartOnAFullDiskLeavesNoHiddenVideo() {
        SdkEntry2.init(app, "app-id", "app-secret", "licence-key", null, null, false);
        RecordHelper helper = RecordHelper.getInstance();
        ShadowStatFs.registerStats("/", 100000, 100, 100);
        // The config is built separately so its video URI can be compared with the URI that gets
        // deleted.
        RecSdkConfig config = helper.createConfig(app, null);
        helper.startRecording(app, config);

        // The pending row made for the video is taken back.
        assertEquals(Collections.singletonList(Uri.parse(config.getVideoPath())),
                shadowOf(app.getContentResolver()).getDeletedUris());
    }
}
