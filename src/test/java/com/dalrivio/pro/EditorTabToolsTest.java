package com.dalrivio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.EngineMediaTest;
import com.alvaza.VirtualVideo;
import com.alvaza.caption.CaptionView;
import com.alvaza.models.BlendParameters;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.caption.FrameInfo;
import com.alvaza.models.caption.TimeArray;
import com.dalrivio.api.BaseSdkEntry;
import com.dalrivio.api.manager.UIConfiguration;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.pro.api.VEAPI;
import com.dalrivio.pro.fragment.VideoEditFragment;
import com.dalrivio.publik.MoreMusicActivity;
import com.dalrivio.publik.SelectMediaActivity2;
import com.dalrivio.publik.Timeline;
import com.dalrivio.publik.adapter.StyleAdapter;
import com.dalrivio.publik.fragment.AudioFragment;
import com.dalrivio.publik.fragment.AudioVolumeFragment;
import com.dalrivio.publik.fragment.CloudSoundFragment;
import com.dalrivio.publik.fragment.CollageFragment;
import com.dalrivio.publik.fragment.DataSelectionFragment;
import com.dalrivio.publik.fragment.EffectFreezeFragment;
import com.dalrivio.publik.fragment.EffectsFragment;
import com.dalrivio.publik.fragment.FilterFragmentLookup;
import com.dalrivio.publik.fragment.GraffitiFragment;
import com.dalrivio.publik.fragment.KadianFragment;
import com.dalrivio.publik.fragment.MVFragment;
import com.dalrivio.publik.fragment.MusicManyFragment;
import com.dalrivio.publik.fragment.MusicFragmentEx;
import com.dalrivio.publik.fragment.PhotoFragment;
import com.dalrivio.publik.fragment.StickerFragment;
import com.dalrivio.publik.fragment.SoundFragment;
import com.dalrivio.publik.fragment.SoundSelectionFragment;
import com.dalrivio.publik.fragment.SubtitleFragment;
import com.dalrivio.publik.fragment.TransitionFragment;
import com.dalrivio.publik.fragment.VolumeFragment;
import com.dalrivio.publik.model.CollageInfo;
import com.dalrivio.publik.model.ShortVideoInfoImp;
import com.dalrivio.publik.model.SoundInfo;
import com.dalrivio.publik.model.TransitionTagInfo;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.model.WordInfo;
import com.ve.config.AppSettings;
import com.ve.demo.VEConfigHandler;
import com.ve.stub.CatalogueServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The editor's tabs (text, stickers, effects, freeze frame, doodle, overlay, voice-over, music,
 * sound, volume, MV): each is opened from the editor's menu as a user does and used; its sure keeps
 * the change in the project the editor keeps for its draft and export, its cancel drops it, and
 * both bring the menu back. The catalogue panels read the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditorTabToolsTest {
    private static String base;
    private Application app;
    private final ArrayList<String> mPaths = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws IOException {
        base = CatalogueServer.start(0);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        VideoEditActivityTest.startEngine(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The editor's catalogue urls, as the app sets them before it opens the editor.
        System.setProperty("ve.catalogue.url", base);
        AppSettings.updateUrls(app);
        UIConfiguration.Builder builder = new UIConfiguration.Builder();
        new VEConfigHandler(app).initThridServer(builder, null);
        BaseSdkEntry.getSdkService().initConfiguration(null, builder.get());
        mPaths.add(VideoEditActivityTest.writePicture(app, "red.png", Color.RED));
        mPaths.add(VideoEditActivityTest.writePicture(app, "blue.png", Color.BLUE));
    }

    /**
     * Runs the main looper's messages due within ms (the panels post delayed steps).
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets pool threads (catalogue, downloads) work while the main looper runs, until done holds.
     */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static ShortVideoInfoImp project() {
        return VEAPI.getInstance().getShortVideoInfo();
    }

    private VideoEditActivity openEditor() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(SdkEntry.editMedia(host, mPaths, 102));
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        idle(0);
        return editor;
    }

    /**
     * Taps the editor's menu tab and returns the panel it shows.
     */
    public static <T extends Fragment> T openTab(VideoEditActivity editor, int tabId, Class<T> panel) {
        editor.findViewById(tabId).performClick();
        idle(0);
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (panel.isInstance(fragment) && fragment.isVisible()) {
                return panel.cast(fragment);
            }
        }
        throw new AssertionError("the tab showed no " + panel.getSimpleName());
    }

    public static void click(Fragment panel, int id) {
        panel.requireView().findViewById(id).performClick();
        idle(0);
    }

    /**
     * A panel was left: the editor's menu shows again.
     */
    private static boolean menuShown(VideoEditActivity editor) {
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoEditFragment && fragment.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Yes to the latest "discard all changes?".
     */
    private static void discard() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /**
     * Moves a bar from the keyboard to the given progress.
     */
    private static void slide(SeekBar bar, int to) {
        int key = to < bar.getProgress() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        for (int i = 0; i < 100 && bar.getProgress() != to; i++) {
            bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * A new caption with the first catalogue style (downloaded on the tap), the text box open.
     */
    public static SubtitleFragment startCaption(VideoEditActivity editor) throws InterruptedException {
        SubtitleFragment panel = openTab(editor, R.id.rb_word, SubtitleFragment.class);
        waitFor("the caption styles are listed", () -> child(panel, DataSelectionFragment.class) != null
                && ((RecyclerView) child(panel, DataSelectionFragment.class).requireView()
                .findViewById(R.id.rv_data)).getChildCount() > 0);
        click(panel, R.id.btn_add_item);
        RecyclerView styles = child(panel, DataSelectionFragment.class).requireView().findViewById(R.id.rv_data);
        styles.getChildAt(0).performClick();
        waitFor("the style is downloaded", () -> ((StyleAdapter) styles.getAdapter()).getItem(0).downloaded);
        idle(600);
        click(panel, R.id.subtitle_input);
        // The soft keyboard is up (Robolectric shows none, so its watcher is told).
        waitFor("the text box is open", () -> ReflectionHelpers.getField(panel, "keyboardWatcher") != null);
        ReflectionHelpers.setField(ReflectionHelpers.getField(panel, "keyboardWatcher"), "keyboardShown", true);
        return panel;
    }

    /**
     * A new caption, "Hello there", typed and confirmed; the text tab stays open.
     */
    private static SubtitleFragment captionHelloThere(VideoEditActivity editor) throws InterruptedException {
        SubtitleFragment panel = startCaption(editor);
        ((EditText) panel.requireView().findViewById(R.id.subtitle_et)).setText("Hello there");
        click(panel, R.id.ivAddSubSure);
        idle(500);
        return panel;
    }

    /**
     * A caption is typed and kept; the tab opened again adds a second one. The font grid lists
     * the default font and the catalogue's three.
     */
    @Test
    public void captionIsTypedAndKept() throws Exception {
        VideoEditActivity editor = openEditor();
        SubtitleFragment panel = captionHelloThere(editor);
        click(panel, R.id.btnRight);
        assertTrue(menuShown(editor));
        panel = startCaption(editor);
        ((EditText) panel.requireView().findViewById(R.id.subtitle_et)).setText("Again");
        click(panel, R.id.subtitle_font);
        GridView fonts = panel.requireView().findViewById(R.id.gridview_ttf);
        waitFor("the fonts are listed", () -> fonts.getAdapter().getCount() == 4);
        click(panel, R.id.ivAddSubSure);
        click(panel, R.id.btnRight);
        List<WordInfo> words = project().getWordInfoList();
        assertEquals(2, words.size());
        assertEquals("Hello there", words.get(0).getText());
    }

    /**
     * A kept caption opened for editing and left with the text box's cancel stays as it was.
     */
    @Test
    public void captionEditCancelledKeepsTheCaption() throws Exception {
        VideoEditActivity editor = openEditor();
        SubtitleFragment panel = captionHelloThere(editor);
        click(panel, R.id.btn_edit_item);
        click(panel, R.id.ivAddSubCancel);
        idle(500);
        click(panel, R.id.btnRight);
        List<WordInfo> words = project().getWordInfoList();
        assertEquals(1, words.size());
        assertEquals("Hello there", words.get(0).getText());
    }

    /**
     * Captions from speech: the text tab's recognition button sends the clip's sound to the speech
     * service; its stand-in hears no words, so no caption is made and the user is told.
     */
    @Test
    public void captionsFromSpeechAskTheRecognitionService() throws Exception {
        mPaths.add(0, EngineMediaTest.writeMp4(new File(app.getCacheDir(), "talk.mp4"), 64, 48, 3000).getPath());
        SubtitleFragment panel = openTab(openEditor(), R.id.rb_word, SubtitleFragment.class);
        View recognise = panel.requireView().findViewById(R.id.btn_ai_distinguish);
        assertEquals(View.VISIBLE, recognise.getVisibility());
        assertTrue(recognise.isEnabled());

        recognise.performClick();
        waitFor("the recogniser answers", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.prompt_none_audio), ShadowToast.getTextOfLatestToast());
        click(panel, R.id.btnRight);
        assertEquals(0, project().getWordInfoList().size());
    }

    /**
     * An empty caption is not added; a typed one goes with the panel's cancel.
     */
    @Test
    public void emptyCaptionIsDropped() throws Exception {
        VideoEditActivity editor = openEditor();
        SubtitleFragment panel = startCaption(editor);
        click(panel, R.id.ivAddSubSure);
        idle(200);
        click(panel, R.id.btnRight);
        assertEquals(0, project().getWordInfoList().size());
        panel = startCaption(editor);
        ((EditText) panel.requireView().findViewById(R.id.subtitle_et)).setText("Gone");
        click(panel, R.id.ivAddSubSure);
        click(panel, R.id.btnLeft);
        discard();
        assertTrue(menuShown(editor));
        assertEquals(0, Timeline.getInstance().getWords().size());
    }

    /**
     * An animated caption in three parts (in 0-500, loop 500-1500, out 1500-2000 ms) shows its
     * loop part 600 ms in, not its closing part.
     */
    @Test
    public void animatedCaptionPlaysItsMiddlePartBeforeItsEnd() {
        List<FrameInfo> frames = new ArrayList<>();
        for (int time = 0; time < 2000; time += 100) {
            frames.add(new FrameInfo(time, "frame" + time));
        }
        ArrayList<TimeArray> parts = new ArrayList<>();
        parts.add(new TimeArray(0, 500));
        parts.add(new TimeArray(500, 1500));
        parts.add(new TimeArray(1500, 2000));
        RectF area = new RectF(0.1f, 0.1f, 0.9f, 0.9f);
        CaptionView view = new CaptionView(app, 0, "Hi", Color.WHITE, null, 1f, new Point(640, 360),
                new Point(320, 180), 30, Color.BLACK, "frame0", 0, area, false, false, frames, parts,
                CaptionObject.CaptionType.special, new PointF(0.5f, 0.5f), area, Layout.Alignment.ALIGN_CENTER,
                new Rect(0, 0, 200, 100), 255, 255, 0f, false, false, false, 0, 0f, Color.TRANSPARENT, true, 0);
        idle(600);
        assertEquals("frame600", ReflectionHelpers.getField(view, "currentPath"));
    }

    @Test
    public void stickerFromTheCatalogueIsKept() throws Exception {
        VideoEditActivity editor = openEditor();
        StickerFragment panel = openTab(editor, R.id.rb_sticker, StickerFragment.class);
        RecyclerView list = panel.requireView().findViewById(R.id.editor12_rv_data);
        waitFor("the stickers are listed", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        waitFor("the sticker is placed", () -> !ReflectionHelpers.<List<?>>getField(panel, "stickers").isEmpty());
        click(panel, R.id.ivSure);
        assertEquals(1, project().getStickerList().size());
        assertTrue(project().getStickerList().get(0).getIcon().endsWith("/files/sticker1.zip"));
    }

    @Test
    public void effectFromTheCatalogueIsApplied() throws Exception {
        VideoEditActivity editor = openEditor();
        EffectsFragment panel = openTab(editor, R.id.rb_effect, EffectsFragment.class);
        click(panel, R.id.btn_add_item);
        RecyclerView list = panel.requireView().findViewById(R.id.rv_data);
        waitFor("the effects are listed", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        waitFor("the effect is previewed", () -> !editor.getEffects().isEmpty());
        click(panel, R.id.ivEffectSure);
        click(panel, R.id.btnRight);
        assertTrue(menuShown(editor));
        // Opened again, a second effect is previewed and then cancelled.
        int kept = editor.getEffects().get(0).getFilterId();
        panel = openTab(editor, R.id.rb_effect, EffectsFragment.class);
        click(panel, R.id.btn_add_item);
        RecyclerView again = panel.requireView().findViewById(R.id.rv_data);
        waitFor("the effects are listed", () -> again.getChildCount() > 1);
        again.getChildAt(1).performClick();
        waitFor("the second effect is previewed", () -> editor.getEffects().get(0).getFilterId() != kept);
        click(panel, R.id.ivEffectCancel);
        discard();
        click(panel, R.id.btnLeft);
        assertTrue(menuShown(editor));
        List<EffectInfo> effects = editor.getEffects();
        assertEquals(1, effects.size());
        assertNotEquals(0, effects.get(0).getFilterId());
        assertEquals(1, project().getEffectInfos().size());
    }

    @Test
    public void doodleIsDrawnAndKept() throws Exception {
        VideoEditActivity editor = openEditor();
        GraffitiFragment panel = openTab(editor, R.id.rb_graffiti, GraffitiFragment.class);
        draw(editor, panel);
        click(panel, R.id.btnRight);
        assertTrue(menuShown(editor));
        // A second drawing, then the panel's back: it is dropped.
        panel = openTab(editor, R.id.rb_graffiti, GraffitiFragment.class);
        draw(editor, panel);
        click(panel, R.id.btnLeft);
        discard();
        assertTrue(menuShown(editor));
        assertEquals(1, editor.getAudioConfig().getGraffitiList().size());
        assertEquals(1, project().getGraffitiList().size());
        assertNotNull(project().getGraffitiList().get(0).getLiteObject());
    }

    /**
     * A stroke on the canvas, kept with the drawing's sure.
     */
    private static void draw(VideoEditActivity editor, GraffitiFragment panel) {
        click(panel, R.id.btn_add_item);
        View canvas = editor.findViewById(R.id.paintView);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 30, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 50, 0));
        click(panel, R.id.btnSure);
    }

    /**
     * The overlay panel's album: its first cell opens the full picker; the picture it answers
     * becomes the overlay, placed with the first sure (the panel's own sure is left to the test).
     */
    private static CollageFragment pickOverlay(VideoEditActivity editor, int resultCode, Intent result)
            throws InterruptedException {
        CollageFragment panel = openTab(editor, R.id.rb_collage, CollageFragment.class);
        click(panel, R.id.btn_add_item);
        click(panel, R.id.rbPhoto);
        RecyclerView photos = child(child(panel, Fragment.class), PhotoFragment.class).requireView()
                .findViewById(R.id.recyclerView);
        waitFor("the album is shown", () -> photos.getChildCount() > 0);
        photos.getChildAt(0).performClick();
        idle(0);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(SelectMediaActivity2.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(editor).receiveResult(started.intent, resultCode, result);
        idle(500);
        click(panel, R.id.btnSure);
        return panel;
    }

    /**
     * The overlay's Edit > Opacity: half kept with sure, then 90% dropped with cancel.
     */
    @Test
    public void overlayPictureIsAddedAndKept() throws Exception {
        VideoEditActivity editor = openEditor();
        CollageFragment panel = pickOverlay(editor, Activity.RESULT_OK,
                new Intent().putExtra("extra_media_list", mPaths.get(1)));
        click(panel, R.id.btn_edit_item);
        editor.findViewById(R.id.preview_alpha).performClick();
        idle(0);
        Fragment opacity = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        slide(opacity.requireView().findViewById(R.id.sb_alpha), 50);
        click(opacity, R.id.ivSure);
        click(panel, R.id.btn_edit_item);
        editor.findViewById(R.id.preview_alpha).performClick();
        idle(0);
        opacity = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        slide(opacity.requireView().findViewById(R.id.sb_alpha), 90);
        click(opacity, R.id.ivCancel);
        discard();
        click(panel, R.id.btnSure);
        assertTrue(menuShown(editor));
        assertEquals(1, project().getCollageInfos().size());
        assertEquals(mPaths.get(1), project().getCollageInfos().get(0).getMediaObject().getMediaPath());
        assertEquals(0.5f, project().getCollageInfos().get(0).getMediaObject().getAlpha(), 0.001f);
        // Its box is a part of the preview (the overlay container lies over the preview).
        RectF box = project().getCollageInfos().get(0).getMediaObject().getShowRectF();
        assertTrue(box.height() > 0 && box.bottom <= 1);
    }

    /**
     * An overlay moved along the timeline by 2 s takes its picture there too.
     */
    @Test
    public void overlayMovedAlongTheTimelineMovesItsPicture() throws Exception {
        MediaObject media = new MediaObject(mPaths.get(1));
        media.setTimelineRange(1, 3);
        CollageInfo collage = new CollageInfo(media, null, null);
        collage.offTimeLine(2000);
        assertEquals(3, media.getTimelineFrom(), 0.001f);
        assertEquals(5000, collage.getEnd());
    }

    /**
     * A tap on the overlay box's top-right corner, where the overlay panel draws no button (it
     * shows only the zoom handle), leaves the overlay.
     */
    @Test
    public void tapOnTheOverlaysBareCornerKeepsIt() throws Exception {
        VideoEditActivity editor = openEditor();
        CollageFragment panel = pickOverlay(editor, Activity.RESULT_OK,
                new Intent().putExtra("extra_media_list", mPaths.get(1)));
        View box = ReflectionHelpers.getField(panel, "dragMediaView");
        Point corner = ReflectionHelpers.getField(box, "topRightCorner");
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, corner.x, corner.y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, corner.x, corner.y, 0));
        idle(0);
        click(panel, R.id.btnSure);
        assertEquals(1, project().getCollageInfos().size());
    }

    /**
     * The overlay's Edit > Blend, once the panel's sure has put the overlay into the preview and
     * the tab is opened again on it: a mode kept with sure, another dropped with cancel.
     */
    @Test
    public void overlayBlendModeIsKeptOrDropped() throws Exception {
        VideoEditActivity editor = openEditor();
        click(pickOverlay(editor, Activity.RESULT_OK,
                new Intent().putExtra("extra_media_list", mPaths.get(1))), R.id.btnSure);
        CollageFragment panel = openTab(editor, R.id.rb_collage, CollageFragment.class);
        Fragment blend = blendPanel(editor, panel, 1);
        // The tapped mode's picture (from the app's assets) is drawn.
        RecyclerView modes = blend.requireView().findViewById(R.id.rv_data);
        waitFor("the mode's picture", () -> ((ImageView) modes.getChildAt(1)
                .findViewById(R.id.editor12_iv_item)).getDrawable() != null);
        click(blend, R.id.ivSure);
        click(blendPanel(editor, panel, 2), R.id.ivCancel);
        discard();
        click(panel, R.id.btnSure);
        assertTrue(menuShown(editor));
        BlendParameters kept = project().getCollageInfos().get(0).getMediaObject().getBlendParameters();
        assertTrue(kept instanceof BlendParameters.Screen);
    }

    /**
     * The overlay's Edit > Blend panel with its item-th mode tapped.
     */
    private static Fragment blendPanel(VideoEditActivity editor, CollageFragment panel, int item) {
        click(panel, R.id.btn_edit_item);
        editor.findViewById(R.id.preview_mixed_mode).performClick();
        idle(0);
        Fragment blend = editor.getSupportFragmentManager().findFragmentById(R.id.fragment_menu);
        ((RecyclerView) blend.requireView().findViewById(R.id.rv_data)).getChildAt(item).performClick();
        idle(0);
        return blend;
    }

    @Test
    public void noOverlayWhenNothingIsPicked() throws Exception {
        VideoEditActivity editor = openEditor();
        click(pickOverlay(editor, Activity.RESULT_CANCELED, null), R.id.btnSure);
        assertTrue(menuShown(editor));
        assertEquals(0, Timeline.getInstance().getCollagesAtCursor().size());
    }

    /**
     * The microphone records to a file while the button says so; Robolectric's recorder writes no
     * sound, so the editor finds the take too short and keeps no voice-over.
     */
    @Test
    public void voiceOverRecordsFromTheMicrophone() throws Exception {
        VideoEditActivity editor = openEditor();
        AudioFragment panel = openTab(editor, R.id.rb_audio, AudioFragment.class);
        click(panel, R.id.btn_add_item);
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(panel, "recorder"), "mRecorder");
        ShadowMediaRecorder mic = shadowOf(recorder);
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        idle(500);
        click(panel, R.id.btn_add_item);
        assertEquals(editor.getString(R.string.record_audio_too_short_retry), ShadowToast.getTextOfLatestToast());
        click(panel, R.id.btnRight);
        assertEquals(0, project().getAudioInfos().size());
    }

    /**
     * A music file in the phone's music folder, as the media store lists it.
     */
    private String localMusic() throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "tune.wav");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.MediaColumns.DURATION, 2000);
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        String music;
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            assertTrue(cursor.moveToFirst());
            music = cursor.getString(0);
        }
        new File(music).getParentFile().mkdirs();
        Files.copy(new File("stubs/catalogue/files/music1.wav").toPath(), new File(music).toPath());
        return music;
    }

    /**
     * The panel's button opens the music picker; its first local tune is chosen.
     */
    private static void pickLocalMusic(VideoEditActivity editor, Fragment panel, int button) {
        click(panel, button);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        MoreMusicActivity picker = Robolectric.buildActivity(MoreMusicActivity.class, started.intent).setup().get();
        ((ListView) picker.findViewById(R.id.lv_local_music)).performItemClick(null, 0, 0);
        shadowOf(editor).receiveResult(started.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle(0);
    }

    @Test
    public void localMusicIsPickedAndKept() throws Exception {
        String music = localMusic();
        VideoEditActivity editor = openEditor();
        MusicFragmentEx panel = openTab(editor, R.id.rb_music, MusicFragmentEx.class);
        pickLocalMusic(editor, panel, R.id.editor12_btn_add);
        click(panel, R.id.ivSure);
        assertEquals(music, Timeline.getInstance().getMusic().getMusicPath());
    }

    /**
     * Beat: with a 2 s tune of clicks at 0.5 s and 1.5 s from the music tab, the clip menu's beat
     * panel shows the two points and its sure gives the first clip 0.5 s and the second 1 s.
     */
    @Test
    public void beatPointsSetTheClipsLengths() throws Exception {
        String music = localMusic();
        ByteBuffer wav = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(32000);
        for (int i = 0; i < 16000; i++) {
            boolean click = i >= 4000 && i < 4400 || i >= 12000 && i < 12400;
            wav.putShort((short) (click ? Math.sin(i / 4.0) * 12000 : 0));
        }
        Files.write(new File(music).toPath(), wav.array());
        VideoEditActivity editor = openEditor();
        MusicFragmentEx panel = openTab(editor, R.id.rb_music, MusicFragmentEx.class);
        pickLocalMusic(editor, panel, R.id.editor12_btn_add);
        click(panel, R.id.ivSure);
        EditorClipToolsTest.openClipMenu(editor);
        EditorClipToolsTest.click(editor, R.id.vef_kadian);
        KadianFragment beat = EditorClipToolsTest.shown(editor, KadianFragment.class);
        TextView points = beat.requireView().findViewById(R.id.show);
        waitFor("the beat points are shown", () -> points.length() > 0);
        assertEquals("0.5--1.5--", points.getText().toString());
        click(beat, R.id.ivSure);
        assertEquals(0.5f, editor.getScenes().get(0).getDuration(), 0.01f);
        assertEquals(1.0f, editor.getScenes().get(1).getDuration(), 0.01f);
    }

    /**
     * Music (many): a tune is kept with the panel's sure; a second one left with back is dropped.
     */
    @Test
    public void manyMusicKeepsItsTune() throws Exception {
        String music = localMusic();
        VideoEditActivity editor = openEditor();
        MusicManyFragment panel = openTab(editor, R.id.rb_music_many, MusicManyFragment.class);
        pickLocalMusic(editor, panel, R.id.btn_add_local_music);
        click(panel, R.id.btnRight);
        assertTrue(menuShown(editor));
        panel = openTab(editor, R.id.rb_music_many, MusicManyFragment.class);
        pickLocalMusic(editor, panel, R.id.btn_add_local_music);
        editor.onBackPressed();
        discard();
        assertTrue(menuShown(editor));
        List<SoundInfo> kept = Timeline.getInstance().getSecondarySoundsAtCursor();
        assertEquals(1, kept.size());
        assertEquals(music, kept.get(0).getmMusic().getMusicPath());
    }

    /**
     * The sound tab's picker: the first catalogue sound is downloaded and put on the timeline.
     */
    private static SoundFragment addCatalogueSound(VideoEditActivity editor) throws InterruptedException {
        SoundFragment panel = openTab(editor, R.id.rb_sound, SoundFragment.class);
        click(panel, R.id.btn_add_item);
        SoundSelectionFragment picker = null;
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SoundSelectionFragment) {
                picker = (SoundSelectionFragment) fragment;
            }
        }
        assertNotNull("the sound picker is shown", picker);
        SoundSelectionFragment shown = picker;
        waitFor("the sounds are listed", () -> child(shown, CloudSoundFragment.class) != null
                && ((ListView) child(shown, CloudSoundFragment.class).requireView()
                .findViewById(R.id.expandable_mymusic)).getChildCount() > 0);
        ListView sounds = child(shown, CloudSoundFragment.class).requireView().findViewById(R.id.expandable_mymusic);
        sounds.performItemClick(sounds.getChildAt(0), 0, 0);
        waitFor("the sound is downloaded", () -> sounds.getChildAt(0)
                .findViewById(R.id.editor12_btn_sound_use).getVisibility() == View.VISIBLE);
        // Its "use" button confirms the pick.
        sounds.getChildAt(0).findViewById(R.id.editor12_btn_sound_use).performClick();
        idle(0);
        return panel;
    }

    /**
     * A catalogue sound left with back is dropped; the next one is kept with the panel's sure.
     */
    @Test
    public void soundFromTheCatalogueIsAdded() throws Exception {
        // The picker plays a downloaded sound; Robolectric's player is told it is a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        VideoEditActivity editor = openEditor();
        addCatalogueSound(editor);
        assertEquals(1, Timeline.getInstance().getSoundsAtCursor().size());
        editor.onBackPressed();
        discard();
        assertTrue(menuShown(editor));
        assertEquals(0, Timeline.getInstance().getSoundsAtCursor().size());
        click(addCatalogueSound(editor), R.id.btnRight);
        assertTrue(menuShown(editor));
        List<SoundInfo> added = Timeline.getInstance().getSoundsAtCursor();
        assertEquals(1, added.size());
        assertEquals("sound1", added.get(0).getName());
        assertTrue(new File(added.get(0).getmMusic().getMusicPath()).isFile());
    }

    /**
     * A kept sound's volume changed in the sound tab and left with back asks before discarding;
     * discarded, the sound has its earlier volume again.
     */
    @Test
    public void soundVolumeChangeLeftWithBackIsDropped() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        VideoEditActivity editor = openEditor();
        click(addCatalogueSound(editor), R.id.btnRight);
        int volume = Timeline.getInstance().getSoundsAtCursor().get(0).getMixFactor();
        SoundFragment panel = openTab(editor, R.id.rb_sound, SoundFragment.class);
        click(panel, R.id.btn_del_volume);
        AudioVolumeFragment volumePanel = child(panel, AudioVolumeFragment.class);
        slide(volumePanel.requireView().findViewById(R.id.sbAudio), 80);
        click(volumePanel, R.id.ivSure);
        editor.onBackPressed();
        discard();
        assertTrue(menuShown(editor));
        assertEquals(volume, Timeline.getInstance().getSoundsAtCursor().get(0).getMixFactor());
    }

    /**
     * Two catalogue sounds added at the same time; the sound tab open again.
     */
    private SoundFragment twoSoundsAtOnce() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        VideoEditActivity editor = openEditor();
        click(addCatalogueSound(editor), R.id.btnRight);
        click(addCatalogueSound(editor), R.id.btnRight);
        return openTab(editor, R.id.rb_sound, SoundFragment.class);
    }

    /**
     * Of two sounds at the same time, the first's volume set to 80 stays when it is then picked
     * from the list and its edit completed.
     */
    @Test
    public void soundVolumeStaysWhenTheSoundIsPickedFromTheList() throws Exception {
        SoundFragment panel = twoSoundsAtOnce();
        click(panel, R.id.btn_del_volume);
        AudioVolumeFragment volumePanel = child(panel, AudioVolumeFragment.class);
        slide(volumePanel.requireView().findViewById(R.id.sbAudio), 80);
        click(volumePanel, R.id.ivSure);
        RecyclerView list = panel.requireView().findViewById(R.id.recyclerView);
        list.getChildAt(1).performClick();
        idle(0);
        list.getChildAt(0).performClick();
        idle(0);
        click(panel, R.id.btn_add_item);
        click(panel, R.id.btnRight);
        assertEquals(80, Timeline.getInstance().getSoundsAtCursor().get(0).getMixFactor());
    }

    /**
     * Of two sounds at the same time, the second picked from the list takes the volume set next.
     */
    @Test
    public void soundVolumeGoesToTheSoundPickedFromTheList() throws Exception {
        SoundFragment panel = twoSoundsAtOnce();
        ((RecyclerView) panel.requireView().findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        idle(0);
        click(panel, R.id.btn_del_volume);
        AudioVolumeFragment volumePanel = child(panel, AudioVolumeFragment.class);
        slide(volumePanel.requireView().findViewById(R.id.sbAudio), 80);
        click(volumePanel, R.id.ivSure);
        click(panel, R.id.btnRight);
        List<SoundInfo> sounds = Timeline.getInstance().getSoundsAtCursor();
        assertEquals(50, sounds.get(0).getMixFactor());
        assertEquals(80, sounds.get(1).getMixFactor());
    }

    /**
     * With a 1 s head on the timeline, a sound can still be added 0.7 s before the end.
     */
    @Test
    public void soundIsAddedNearTheEndAfterAHead() throws Exception {
        VideoEditActivity editor = openEditor();
        addNearTheEndAfterAHead(editor, R.id.rb_sound, SoundFragment.class);
        assertTrue(editor.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof SoundSelectionFragment));
    }

    /**
     * With a 1 s head on the timeline, a voice-over can still start 0.7 s before the end.
     */
    @Test
    public void voiceOverStartsNearTheEndAfterAHead() throws Exception {
        AudioFragment panel = addNearTheEndAfterAHead(openEditor(), R.id.rb_audio, AudioFragment.class);
        assertNotNull(ReflectionHelpers.getField(panel, "recorder"));
    }

    /**
     * Opens the tab with a 1 s head on the timeline and taps its add button 0.7 s before the end.
     */
    private static <T extends Fragment> T addNearTheEndAfterAHead(VideoEditActivity editor, int tabId, Class<T> type) {
        Timeline.getInstance().setTimelineStart(1000);
        T panel = openTab(editor, tabId, type);
        editor.seekTo(editor.getDuration() - 700);
        click(panel, R.id.btn_add_item);
        Timeline.getInstance().setTimelineStart(0);
        return panel;
    }

    @Test
    public void transitionFromTheCatalogueJoinsTheClips() throws Exception {
        VideoEditActivity editor = openEditor();
        TransitionFragment panel = openTab(editor, R.id.preview_transition_menu, TransitionFragment.class);
        RecyclerView list = panel.requireView().findViewById(R.id.gridview_transition);
        waitFor("the transitions are listed", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        waitFor("the transition is downloaded and put on the join", () -> {
            Transition put = editor.getScenes().get(0).getTransition();
            return put != null && put.getTag() instanceof TransitionTagInfo
                    && ((TransitionTagInfo) put.getTag()).getUrl() != null;
        });
        click(panel, R.id.btnRight);
        Transition transition = editor.getScenes().get(0).getTransition();
        assertTrue(((TransitionTagInfo) transition.getTag()).getUrl().endsWith("/files/transition1.zip"));
        assertNotEquals(-1, transition.getFilterId());
        // The preview stays where it showed the transition (0.75 s, half its least preview time,
        // before the 3 s first picture ends), not at the start.
        assertEquals(2.25f, editor.getVideoView().getCurrentPosition(), 0.05f);
    }

    /**
     * The transition list, dragged a little in its empty end and then a little from its first
     * item: neither is a pull long enough to ask for another sort, so the first sort stays.
     */
    @Test
    public void shortDragsOnTheTransitionsKeepTheSort() throws Exception {
        VideoEditActivity editor = openEditor();
        TransitionFragment panel = openTab(editor, R.id.preview_transition_menu, TransitionFragment.class);
        RecyclerView list = panel.requireView().findViewById(R.id.gridview_transition);
        waitFor("the transitions are listed", () -> list.getChildCount() > 0);
        Object sorts = ReflectionHelpers.getField(panel, "sortAdapter");
        int sort = ReflectionHelpers.getField(sorts, "selectedPosition");
        float end = list.getWidth() - 2;
        assertTrue(list.getChildAt(list.getChildCount() - 1).getRight() < end - 40);
        dragAcross(list, end, end - 40);
        dragAcross(list, list.getChildAt(0).getLeft() + 2, list.getChildAt(0).getLeft() + 42);
        assertEquals(sort, (int) ReflectionHelpers.getField(sorts, "selectedPosition"));
    }

    /**
     * A finger put down on the view at x, moved in ten steps to x2 and lifted there.
     */
    private static void dragAcross(View view, float x, float x2) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x + (x2 - x) * Math.min(i, 10) / 10, y, 0));
        }
        idle(0);
    }

    /**
     * The transition tab when the catalogue has no sorts to give: its loading ends with the failure
     * message, and random then puts no transition on the join.
     */
    @Test
    public void transitionTabWithoutTheCatalogueEndsItsLoading() throws Exception {
        UIConfiguration.Builder builder = new UIConfiguration.Builder();
        new VEConfigHandler(app).initThridServer(builder, null);
        BaseSdkEntry.getSdkService().initConfiguration(null, builder.setResouceTypeUrl(base + "/gone").get());
        VideoEditActivity editor = openEditor();
        TransitionFragment panel = openTab(editor, R.id.preview_transition_menu, TransitionFragment.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        String failed = app.getString(com.dalrivio.publik.R.string.load_http_failed);
        waitFor("the failure is told", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        click(panel, R.id.btn_random);
        assertEquals(TransitionType.TRANSITION_NULL, editor.getScenes().get(0).getTransition().getType());
    }

    @Test
    public void filterFromTheCatalogueIsKeptForExport() throws Exception {
        VideoEditActivity editor = openEditor();
        FilterFragmentLookup panel = openTab(editor, R.id.rb_filter, FilterFragmentLookup.class);
        RecyclerView list = panel.requireView().findViewById(R.id.recyclerViewFilter);
        waitFor("the filters are listed", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        waitFor("the filter is downloaded and previewed", () -> panel.getLookupConfig() != null
                && panel.getLookupConfig().getFilterFilePath() != null);
        // "No filter", no longer the chosen group, shows its unchecked icon.
        idle(0);
        RecyclerView sorts = panel.requireView().findViewById(R.id.filter_sort);
        ImageView none = sorts.getChildAt(0).findViewById(R.id.sdv_none);
        assertEquals(R.drawable.vepub_ve_edit_none_n, shadowOf(none.getDrawable()).getCreatedFromResId());
        // The strength bar, moved from the keyboard: ten steps of 5 down from full.
        SeekBar strength = panel.requireView().findViewById(R.id.sbarStrength);
        for (int i = 0; i < 10; i++) {
            strength.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        click(panel, R.id.ivSure);
        // Every clip carries the filter its export is built from; the project keeps it too.
        for (Scene scene : editor.getScenes()) {
            VisualFilterConfig kept = ((VideoOb) scene.getAllMedia().get(0).getTag()).getMediaParamImp()
                    .getLookupConfig();
            assertTrue(new File(kept.getFilterFilePath()).isFile());
            assertEquals(0.5f, kept.getDefaultValue(), 0.001f);
        }
        assertEquals(0, project().getFilterIndex());
    }

    /**
     * The volume of the clips' own sound starts full; 40% is kept with sure, 90% dropped with
     * cancel.
     */
    @Test
    public void volumeIsKeptOrDropped() throws Exception {
        VideoEditActivity editor = openEditor();
        VolumeFragment panel = openTab(editor, R.id.rb_volume, VolumeFragment.class);
        SeekBar bar = panel.requireView().findViewById(R.id.sb_factor);
        assertEquals(100, bar.getProgress());
        slide(bar, 40);
        click(panel, R.id.ivSure);
        assertTrue(menuShown(editor));
        panel = openTab(editor, R.id.rb_volume, VolumeFragment.class);
        slide(panel.requireView().findViewById(R.id.sb_factor), 90);
        click(panel, R.id.ivCancel);
        discard();
        assertTrue(menuShown(editor));
        assertEquals(40, editor.getAudioConfig().getFactor());
        for (Scene scene : editor.getScenes()) {
            assertEquals(40, scene.getAllMedia().get(0).getMixFactor());
        }
    }

    /**
     * The MV tab lists the catalogue's themes; one is kept with sure (the preview plays it), and
     * "none" picked after it is dropped with cancel.
     */
    @Test
    public void mvThemeIsAppliedAndKept() throws Exception {
        VideoEditActivity editor = openEditor();
        MVFragment panel = openTab(editor, R.id.rb_mv, MVFragment.class);
        RecyclerView themes = panel.requireView().findViewById(R.id.editor12_rv_data);
        waitFor("the themes are listed", () -> themes.getChildCount() == 5);
        themes.getChildAt(1).performClick();
        waitFor("the theme is applied", () -> editor.getAudioConfig().getMvId() != 0);
        int theme = editor.getAudioConfig().getMvId();
        click(panel, R.id.ivSure);
        assertTrue(menuShown(editor));
        // It stays on the editor's video through the rebuild its pick makes, and the preview's
        // build loads its animation
        VirtualVideo video = editor.getVirtualVideo();
        assertEquals(theme, video.getCurrentMVId());
        waitFor("the theme's animation is in the build",
                () -> !ReflectionHelpers.<List<?>>getField(video, "aeFragments").isEmpty());
        panel = openTab(editor, R.id.rb_mv, MVFragment.class);
        RecyclerView again = panel.requireView().findViewById(R.id.editor12_rv_data);
        again.getChildAt(0).performClick();
        idle(0);
        assertEquals(0, editor.getAudioConfig().getMvId());
        click(panel, R.id.ivCancel);
        assertTrue(menuShown(editor));
        assertEquals(theme, editor.getAudioConfig().getMvId());
    }

    /**
     * A freeze frame from the catalogue becomes a scene of its own before the first clip: one is
     * dropped with back, the next kept with the panel's sure.
     */
    @Test
    public void freezeFrameIsAddedAndKept() throws Exception {
        VideoEditActivity editor = openEditor();
        addFreezeFrame(editor, 0);
        assertEquals(3, editor.getScenes().size());
        editor.onBackPressed();
        idle(0);
        assertTrue(menuShown(editor));
        assertEquals(2, editor.getScenes().size());
        click(addFreezeFrame(editor, 1), R.id.btnRight);
        assertTrue(menuShown(editor));
        assertEquals(3, editor.getScenes().size());
        assertEquals(mPaths.get(0), editor.getScenes().get(1).getAllMedia().get(0).getMediaPath());
    }

    private static EffectFreezeFragment addFreezeFrame(VideoEditActivity editor, int item)
            throws InterruptedException {
        EffectFreezeFragment panel = openTab(editor, R.id.preview_dg_effect, EffectFreezeFragment.class);
        click(panel, R.id.btn_add_item);
        RecyclerView list = panel.requireView().findViewById(R.id.rv_data);
        waitFor("the freeze frames are listed", () -> list.getChildCount() == 2);
        list.getChildAt(item).performClick();
        waitFor("the freeze frame is downloaded", () -> ReflectionHelpers.<Integer>getField(panel,
                "selectedDataIndex") == item);
        click(panel, R.id.ivEffectSure);
        return panel;
    }
}
