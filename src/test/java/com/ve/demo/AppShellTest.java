/*
 * Drives the demo app's screens under Robolectric and checks what each one starts, shows or
 * stores. It covers the splash consent, the Settings pages, the Mine lists and their preview, the
 * preview's share and delete, and the language and cache settings. Helpers reset the DbHelper
 * singleton before each test, run the main looper on demand, fetch the showing AlertDialog, and
 * open a store page's list laid out at a fixed size. Robolectric only records started activities,
 * so each test pops the recorded intent, builds the next screen from it and hands results back
 * with receiveResult.
 */
package com.ve.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.EngineMediaTest;
import com.alvaza.VirtualVideoView;
import com.dalrivio.api.manager.ChangeLanguageHelper;
import com.dalrivio.publik.utils.StoragePaths;
import com.sr.uisdk.api.LocaleHelper;
import com.ve.demo.dbhelper.DbHelper;
import com.ve.demo.fragment.AudioFragment;
import com.ve.demo.fragment.MainStoreFragment;
import com.ve.demo.fragment.VideoFragment;
import com.ve.demo.model.VideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * What the app shell does, each part driven through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // A singleton that keeps the previous test's application
        resetStatic(DbHelper.class, "instance");
        // Fetched after the reset, so the next DbHelper.getInstance call builds its database on
        // this test's application.
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Clears a static field by reflection; it only works on a static field, because Field.set with
     * a null target throws for an instance field.
     */
    private static void resetStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the tasks already queued on the main looper, so posted UI work such as dialog clicks,
     * fragment transactions and list updates is done before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with "no dialog shown" unless the most recent dialog is an androidx AlertDialog that
     * is still showing; a platform AlertDialog would fail this check.
     */
    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * Writes the given number of zero bytes to a file in the app's external files folder,
     * replacing any file of that name, so lists that check for the file on disk find it.
     */
    private File newFile(String name, int bytes) throws Exception {
        File file = new File(mApp.getExternalFilesDir(null), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    // First run shows the consent; agreeing opens the main screen after the 2 s timer.
    @Test
    public void agreeingOpensTheMainScreen() throws Exception {
        // The consent dialog is shown during setup, which runs the splash screen through create,
        // start and resume.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits in real time, up to 6 s, sleeping 100 ms and then idling the main looper on each
        // pass, so whatever the 2 s timer posts gets to run; it stops at the first recorded start.
        Intent next = null;
        long end = System.currentTimeMillis() + 6000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash must both start the main screen and finish itself, so back does not return to
        // it.
        assertTrue(splash.get().isFinishing());
    }

    // Refusing closes the app without the main screen.
    @Test
    public void refusingFinishes() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.get().isFinishing());
        // Null means nothing was started at all, not just that the main screen was skipped.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    // Settings opens the user agreement page, which loads its address.
    @Test
    public void userAgreementLoadsItsPage() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.config_user_greement_layout).performClick();
        // Pops the recorded intent; the agreement page is then built from that same intent, so any
        // extras set by Settings reach it.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), intent.getComponent().getClassName());

        UserAgreementActivity page = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
        assertEquals(page.getString(R.string.config_user_greement),
                ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        // The view with id webView is searched rather than cast, so the check holds whether the
        // WebView is that view itself or sits inside it.
        WebView webView = findWebView(page.findViewById(R.id.webView));
        assertNotNull(webView);
        // The shadow records the last URL passed to loadUrl, which shows the page asked for its
        // address without any network.
        assertEquals("http://www.vendor.example/end-user-license-agreement.htm",
                shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Depth-first search that returns the first WebView met in child order, or null when the tree
     * holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Opens Mine, then the store page given by its radio button, and returns that page's list.
     */
    private RecyclerView openStorePage(MainActivity main, int radioId, Class<?> pageClass, boolean sr) {
        // The Mine tab hosts the store fragment; idling commits the fragment transaction before
        // the fragment list is searched.
        main.findViewById(R.id.rbMine).performClick();
        idle();
        MainStoreFragment store = null;
        // If more than one MainStoreFragment is attached, the last one listed wins.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainStoreFragment) {
                store = (MainStoreFragment) fragment;
            }
        }
        assertNotNull(store);
        store.getView().findViewById(radioId).performClick();
        idle();
        for (Fragment page : store.getChildFragmentManager().getFragments()) {
            // Pages of the same class are told apart by the boolean "param_type" argument; a page
            // with no arguments counts as false. So the exported-videos page (false) and the
            // recordings page (true) can share VideoFragment.
            boolean pageSr = page.getArguments() != null && page.getArguments().getBoolean("param_type", false);
            if (pageClass.isInstance(page) && pageSr == sr) {
                RecyclerView list = page.getView().findViewById(R.id.recyclerView);
                // A RecyclerView creates no child views until it is measured and laid out; 480×800
                // gives the first row a place, so getChildAt(0) below is not null.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list;
            }
        }
        throw new AssertionError("no page " + pageClass.getSimpleName());
    }

    private void checkWorkOpensPreview(String type, String fileName, int radioId, Class<?> pageClass,
                                       boolean sr, int requestCode) throws Exception {
        // The file must exist on disk beside its database row; the row is built with a 3000
        // duration and the given type.
        File file = newFile(fileName, 1024);
        DbHelper.getInstance(mApp).insert(new VideoInfo(file.getPath(), System.currentTimeMillis(), 3000, type));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RecyclerView list = openStorePage(main, radioId, pageClass, sr);
        // Exactly one row is expected: the second call adds a recording next to the earlier
        // exported video, so each page must list only its own type.
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(XPreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The preview receives the tapped item as a parcelable under PARAM_VIDEO; comparing paths
        // shows the right row was passed.
        VideoInfo info = started.intent.getParcelableExtra(XPreviewActivity.PARAM_VIDEO);
        assertEquals(file.getPath(), info.getPath());
    }

    // Mine > Videos lists exported videos, Mine > Recordings screen recordings; a tap opens
    // the preview.
    @Test
    public void videosAndRecordingsListAndPreview() throws Exception {
        // Constant names are used as they are spelt in VideoFragment.
        checkWorkOpensPreview(VideoInfo.VIDEO, "export.mp4", R.id.rbVideo, VideoFragment.class, false,
                VideoFragment.RC_VIDEO_PREIVEW);
        checkWorkOpensPreview(VideoInfo.SCREEN, "Video_1.mp4", R.id.rbSR, VideoFragment.class, true,
                VideoFragment.RC_SCREEN_PREIVEW);
    }

    // Mine > Audio lists extracted audio; a tap opens the preview, which plays the sound
    // for its length and seeks in it, and deleting there drops the item from the list.
    @Test
    public void audioListPreviewAndDelete() throws Exception {
        // Read access is granted before the screens load, so nothing waits on a permission
        // request.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        for (String name : new String[]{"AUDIO_1.mp3", "AUDIO_2.mp3"}) {
            File file = ToolTestMedia.mp3(new File(mApp.getExternalFilesDir(null), name), 2000);
            // This constructor takes the context and no type, yet the preview receives the item as
            // AUDIO below.
            DbHelper.getInstance(mApp).insert(new VideoInfo(mApp, file.getPath(), System.currentTimeMillis(), 2000));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openStorePage(main, R.id.rbAudio, AudioFragment.class, false);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(main).getNextStartedActivityForResult();
        assertEquals(XPreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        VideoInfo info = started.intent.getParcelableExtra(XPreviewActivity.PARAM_VIDEO);
        assertEquals(VideoInfo.AUDIO, info.getType());

        XPreviewActivity preview = Robolectric.buildActivity(XPreviewActivity.class, started.intent).setup().get();
        SeekBar bar = preview.findViewById(R.id.sbEditor);
        // The length loads asynchronously: this polls up to 100 times, 20 ms apart, until the
        // bar's maximum equals the clip's 2000 ms.
        for (int i = 0; i < 100 && bar.getMax() != 2000; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2000, bar.getMax());
        VirtualVideoView player = preview.findViewById(R.id.vvPriview);
        assertTrue(player.isPlaying());
        // A drag on the bar: playback pauses at its start, the player follows it
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Progress 1500 on a bar whose maximum is the 2000 ms length sends the player to 1.5, so
        // the bar counts milliseconds and the player seconds.
        drag.onProgressChanged(bar, 1500, true);
        idle();
        assertEquals(1.5f, player.getCurrentPosition(), 0.01f);

        preview.findViewById(R.id.tvDelete).performClick();
        // As in the preview delete test, the negative slot confirms.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Robolectric does not pass one activity's result to another, so the preview's result code
        // and intent are handed to MainActivity by hand, matched to the request by its intent.
        shadowOf(main).receiveResult(started.intent, shadowOf(preview).getResultCode(),
                shadowOf(preview).getResultIntent());
        idle();
        // The same list object drops from 2 rows to 1, so the page updates its adapter in place
        // when the result arrives.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    // The preview shares through the system chooser and deletes the work from the list.
    @Test
    public void previewSharesAndDeletes() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = newFile("export.mp4", 1024);
        DbHelper.getInstance(mApp).insert(new VideoInfo(file.getPath(), System.currentTimeMillis(), 3000, VideoInfo.VIDEO));
        // The row is read back from the database, so the preview gets the item as stored rather
        // than the object built above.
        VideoInfo stored = DbHelper.getInstance(mApp).getVideoList(VideoInfo.VIDEO).get(0);
        Intent intent = new Intent(mApp, XPreviewActivity.class);
        intent.putExtra(XPreviewActivity.PARAM_VIDEO, stored);
        XPreviewActivity preview = Robolectric.buildActivity(XPreviewActivity.class, intent).setup().get();

        preview.findViewById(R.id.tvOther).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent under EXTRA_INTENT; only its action and the
        // presence of a stream are checked, not the stream's form.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        preview.findViewById(R.id.tvDelete).performClick();
        // The second button (negative slot) confirms the delete.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // Finishing with RESULT_OK and an empty VIDEO list together show the row was removed, not
        // just the screen closed.
        assertTrue(DbHelper.getInstance(mApp).getVideoList(VideoInfo.VIDEO).isEmpty());
    }

    // Another app opens a video here by a content uri; the preview plays it for its length.
    @Test
    public void previewPlaysAVideoFromAnotherApp() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A 640×360 clip of 3000 ms in internal storage stands for the other app's file.
        File clip = EngineMediaTest.writeMp4(new File(mApp.getFilesDir(), "shared.mp4"), 640, 360, 3000);
        Uri uri = Uri.parse("content://com.other.app/videos/1");
        // No provider answers that authority here; the shadow content resolver returns this stream
        // when the uri is opened, so the preview reads the clip's bytes.
        shadowOf(mApp.getContentResolver()).registerInputStream(uri, new FileInputStream(clip));
        // ACTION_VIEW with the uri as data, aimed straight at the preview, as another app's
        // request would arrive; there is no PARAM_VIDEO extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, mApp, XPreviewActivity.class);
        XPreviewActivity preview = Robolectric.buildActivity(XPreviewActivity.class, intent).setup().get();
        SeekBar bar = preview.findViewById(R.id.sbEditor);
        // Same wait as for audio, up to about 2 s, until the bar's maximum reaches the clip's 3000
        // ms.
        for (int i = 0; i < 100 && bar.getMax() != 3000; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(3000, bar.getMax());
    }

    // Settings > Language switches the app to Chinese and reports the change back.
    @Test
    public void languageSwitchesToChinese() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.config_language_layout).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(settings).getNextStartedActivityForResult();
        // The language screen is started for a result, so Settings can act on a reported change.
        assertEquals(LanguageActivity.REQUEST_LANGUAGE_CODE, started.requestCode);

        ActivityController<LanguageActivity> controller =
                Robolectric.buildActivity(LanguageActivity.class, started.intent).setup();
        assertEquals("Language", ((TextView) controller.get().findViewById(R.id.tvTitle)).getText().toString());
        // rbSize_1 selects the language stored as 1 by both helpers checked below.
        controller.get().findViewById(R.id.rbSize_1).performClick();
        idle();
        assertEquals(1, ChangeLanguageHelper.getAppLanguage(mApp));
        assertEquals(1, LocaleHelper.getLanguage(mApp));
        // The title now reads the new language's text, so the screen reloaded its strings after
        // the switch.
        LanguageActivity recreated = controller.get();
        assertEquals("语言", ((TextView) recreated.findViewById(R.id.tvTitle)).getText().toString());
        recreated.onBackPressed();
        // RESULT_OK on back is how the change is reported to the screen that opened this one.
        assertEquals(Activity.RESULT_OK, shadowOf(recreated).getResultCode());
    }

    // A language picked, then the device turned before back: the change is still reported.
    @Test
    public void languageChangeSurvivesARotation() {
        // Built with no intent from Settings; only the language screen itself is exercised.
        ActivityController<LanguageActivity> controller = Robolectric.buildActivity(LanguageActivity.class).setup();
        controller.get().findViewById(R.id.rbSize_1).performClick();
        idle();
        // Destroys the activity and builds a new one, as a rotation does; the new instance must
        // still know a change was made.
        controller.recreate();
        controller.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    // Settings shows the cache size and clears it after confirming: the templates, the
    // package's own entries of the external cache and the editor's temp and thumbnail folders.
    @Test
    public void clearCache() throws Exception {
        // The templates folder, a package-named entry in the external cache, and the temp and
        // thumbnail folders each get one 600 KiB file.
        File aeDir = new File(StoragePaths.getAeDir());
        String packageEntry = mApp.getPackageName() + ".img";
        File[] cached = {new File(aeDir, "template.zip"),
                new File(new File(mApp.getExternalCacheDir(), packageEntry), "a.jpg"),
                new File(StoragePaths.getTempDir(), "a.tmp"),
                new File(StoragePaths.getThumbnailDir(), "a.jpg")};
        for (File file : cached) {
            // Parent folders may not exist yet, so they are created before writing.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[600 * 1024]);
            out.close();
        }

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = settings.findViewById(R.id.tvCacheValue);
        // Four files of 600 × 1024 bytes make 2,457,600 bytes, about 2.3 MiB, shown as whole
        // megabytes: "2M".
        assertEquals("2M", size.getText().toString());
        settings.findViewById(R.id.config_cache_layout).performClick();
        // Here the positive button confirms the clear.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (File file : cached) {
            assertFalse(file.getPath(), file.exists());
        }
        // Only the templates folder's contents go; the folder itself must remain.
        assertTrue(aeDir.isDirectory());
        // The label is refreshed after the clear without reopening Settings.
        assertEquals("0M", size.getText().toString());
        // Nothing lands in the process's working folder.
        assertFalse(new File(packageEntry).exists());
    }

    // Small Settings actions: version, thanks, rating without a store.
    @Test
    public void settingsSmallActions() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String version = ((TextView) settings.findViewById(R.id.tvAppVersion)).getText().toString();
        // Only the prefix is checked, so the test does not depend on the build's version string.
        assertTrue(version, version.startsWith("Version"));

        settings.findViewById(R.id.config_thank_layout).performClick();
        // ButterKnife takes the next click only after the main thread ran
        idle();
        assertEquals(settings.getString(R.string.config_thank), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.config_score_layout).performClick();
        // ButterKnife's click gate opens again only once the main thread runs: the next test's clicks need it
        idle();
        // With no store app to take the rating intent, the screen shows this toast instead.
        assertEquals(settings.getString(R.string.device_un_support_gp), ShadowToast.getTextOfLatestToast());
    }
}
