package com.dalrivio.pro;

import static com.ve.demo.ToolTestMedia.addAvcEncoder;
import static com.ve.demo.ToolTestMedia.albumDir;
import static com.ve.demo.ToolTestMedia.idle;
import static com.ve.demo.ToolTestMedia.picture;
import static com.ve.demo.ToolTestMedia.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.Scene;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.aefragment.EditorDrawController;
import com.dalrivio.pro.api.SdkEntry;
import com.dalrivio.publik.SortMediaActivity;
import com.dalrivio.publik.fragment.BackgroundNewFragment;
import com.dalrivio.publik.fragment.DurationFragment;
import com.dalrivio.publik.fragment.FilterConfigFragment;
import com.dalrivio.publik.fragment.MediaTrimFragment;
import com.dalrivio.publik.fragment.MusicEffectFragment;
import com.dalrivio.publik.fragment.SpeedFragment;
import com.dalrivio.publik.fragment.VolumeFragment;
import com.dalrivio.publik.model.VideoOb;
import com.dalrivio.publik.ui.widgets.TimeHorizontalScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The editor's per-clip tools (speed, reverse, colour, voice changer, copy,
 * sort and delete): two clips the test writes are opened through SdkEntry.editMedia, the clip is
 * reached through the editor's menus as a user does, and the result is read off its scenes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditorClipToolsTest {
    private Application app;
    private String mFirst;
    private String mSecond;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        VideoEditActivityTest.startEngine(app);
        addAvcEncoder();
        File dir = albumDir();
        mFirst = video(dir, "first.mp4", 320, 240, 4000, System.currentTimeMillis());
        mSecond = video(dir, "second.mp4", 320, 240, 6000, System.currentTimeMillis());
    }

    private VideoEditActivity openEditor(String... paths) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> list = new ArrayList<>();
        for (String path : paths) {
            list.add(path);
        }
        assertTrue(SdkEntry.editMedia(host, list, 102));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(started);
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, started.intent).setup().get();
        idle();
        assertFalse(editor.isFinishing());
        assertEquals(paths.length, editor.getScenes().size());
        return editor;
    }

    /**
     * The "Edit clip" tab: the clip menu of the clip under the playhead (the first at the start).
     */
    public static void openClipMenu(VideoEditActivity editor) {
        editor.findViewById(R.id.vef_scene_edit).performClick();
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.vef_scene_menu).getVisibility());
    }

    public static void click(VideoEditActivity editor, int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    public static <T extends Fragment> T shown(VideoEditActivity editor, Class<T> type) {
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /**
     * A finger put down on the view at x (a fraction of its width) and lifted there.
     */
    public static void touch(View view, float fraction) {
        assertTrue(view.getWidth() > 0);
        float x = view.getWidth() * fraction;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * A finger put down on the view at x (a fraction of its width), moved slowly to x2, lifted.
     */
    private static void drag(View view, float x, float x2) {
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float at = view.getWidth() * (x + (x2 - x) * Math.min(i, 10) / 10);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i, action, at, y, 0));
        }
        idle();
    }

    private static MediaObject clip(VideoEditActivity editor, int index) {
        return editor.getScenes().get(index).getAllMedia().get(0);
    }

    /**
     * The clip menu's speed ruler dragged to its right end (x4) and confirmed: the first clip
     * plays four times as fast, so it lasts a quarter of its 4 s.
     */
    @Test
    public void speedRulerMakesTheClipFourTimesFaster() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        assertEquals(4.0f, editor.getScenes().get(0).getDuration(), 0.01f);
        openClipMenu(editor);
        click(editor, R.id.vef_speed);
        SpeedFragment speed = shown(editor, SpeedFragment.class);
        touch(speed.getView().findViewById(R.id.rs_speed), 1f);
        speed.getView().findViewById(R.id.ivSure).performClick();
        idle();
        assertEquals(4.0f, clip(editor, 0).getSpeed(), 0.001f);
        assertEquals(1.0f, editor.getScenes().get(0).getDuration(), 0.01f);
        assertEquals(1.0f, clip(editor, 1).getSpeed(), 0.001f);
        assertEquals(6.0f, editor.getScenes().get(1).getDuration(), 0.01f);
    }

    /**
     * The clip menu's volume is the clip's own: the other clip keeps the full sound.
     */
    @Test
    public void clipVolumeIsTheClipsOwn() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        VolumeFragment volume = dragFirstClipsVolumeTo30(editor);
        volume.getView().findViewById(R.id.ivSure).performClick();
        idle();
        assertEquals(30, clip(editor, 0).getMixFactor());
        assertEquals(100, clip(editor, 1).getMixFactor());
    }

    /**
     * The clip menu's volume panel opened on the first clip, its slider dragged to 30%.
     */
    private static VolumeFragment dragFirstClipsVolumeTo30(VideoEditActivity editor) throws Exception {
        openClipMenu(editor);
        click(editor, R.id.vef_clip_volume);
        VolumeFragment volume = shown(editor, VolumeFragment.class);
        SeekBar bar = volume.getView().findViewById(R.id.sb_factor);
        bar.setProgress(30);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return volume;
    }

    /**
     * The clip's volume moved to 30% and cancelled: the discard prompt shows, and after it the
     * clip has its full sound again.
     */
    @Test
    public void clipVolumeIsDroppedWithCancel() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        VolumeFragment volume = dragFirstClipsVolumeTo30(editor);
        volume.getView().findViewById(R.id.ivCancel).performClick();
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof AlertDialog && prompt.isShowing());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(100, clip(editor, 0).getMixFactor());
    }

    /**
     * The clip menu's reverse shows the mode menu; the reversed file is made by an export,
     * which the licence refuses, so the clip stays as it was and no reversed file is swapped in.
     */
    @Test
    public void reverseOffersTheModesAndTheRefusedExportLeavesTheClip() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        openClipMenu(editor);
        click(editor, R.id.vef_reverse);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof AlertDialog);
        ListView modes = ((AlertDialog) menu).getListView();
        String[] titles = app.getResources().getStringArray(com.dalrivio.publik.R.array.vepub_reverse_menu);
        assertEquals(titles.length, modes.getAdapter().getCount());
        modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, 0);
        idle();
        assertFalse(menu.isShowing());
        // The export stops at the licence before it starts: the code logs the refusal, shows no
        // progress and hands the editor no reversed clip.
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            refused |= item.msg != null && item.msg.startsWith("Export auth failed");
        }
        assertTrue(refused);
        assertTrue(ShadowDialog.getLatestDialog() == menu || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, editor.getScenes().size());
        assertEquals(mFirst, clip(editor, 0).getMediaPath());
        Object tag = clip(editor, 0).getTag();
        assertTrue(!(tag instanceof VideoOb) || ((VideoOb) tag).getVideoObjectPack() == null);
        assertFalse(editor.isFinishing());
    }

    /**
     * Reverse, its error path: a picture cannot be reversed; the editor says so.
     */
    @Test
    public void reverseRefusesAPicture() throws Exception {
        VideoEditActivity editor = openEditor(picture(albumDir(), "red.png", System.currentTimeMillis()), mFirst);
        openClipMenu(editor);
        click(editor, R.id.vef_reverse);
        assertEquals(editor.getString(R.string.fix_video), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The clip menu's colour adjust, brightness and vignette dragged to their top and
     * confirmed: the clip keeps both values, and both are on its filter list (what the player
     * and the export apply): the toning on a config of no built-in filter, the vignette under
     * the panel's vignette id.
     */
    @Test
    public void colourSlidersSetTheClipsColour() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        View toning = openBrightness(editor);
        View slider = toning.findViewById(com.dalrivio.publik.R.id.sbar_range);
        touch(slider, 1f);
        toning.findViewById(com.dalrivio.publik.R.id.btn_vignette).performClick();
        idle();
        touch(slider, 1f);
        toning.findViewById(R.id.ivSure).performClick();
        idle();
        Object tag = clip(editor, 0).getTag();
        assertTrue(tag instanceof VideoOb);
        assertEquals(1.0f, ((VideoOb) tag).getMediaParamImp().getBrightness(), 0.02f);
        assertEquals(1.0f, ((VideoOb) tag).getMediaParamImp().getVignette(), 0.02f);
        List<VisualFilterConfig> filters = clip(editor, 0).getFilterList();
        assertEquals(2, filters.size());
        assertEquals(0, filters.get(0).getId());
        assertEquals(1.0f, (Float) filters.get(0).build().get("brightness"), 0.02f);
        assertEquals(0x00010011, filters.get(1).getId());
        assertEquals(1.0f, (Float) filters.get(1).build().get("value"), 0.02f);
        assertTrue(clip(editor, 1).getFilterList().isEmpty());
    }

    /**
     * The clip menu's colour adjust on the first clip, its brightness picked; gives the panel's view.
     */
    private static View openBrightness(VideoEditActivity editor) throws Exception {
        openClipMenu(editor);
        click(editor, R.id.vef_adjust);
        View toning = shown(editor, FilterConfigFragment.class).getView();
        toning.findViewById(com.dalrivio.publik.R.id.btn_brightness).performClick();
        idle();
        return toning;
    }

    /**
     * The colour adjust's bar is drawn below the space of its value prompt; the dot of the
     * brightness default sits on it, at the height of the thumb.
     */
    @Test
    public void brightnessDefaultDotSitsOnTheBar() throws Exception {
        View toning = openBrightness(openEditor(mFirst, mSecond));
        SeekBar bar = toning.findViewById(com.dalrivio.publik.R.id.sbar_range);
        float[] dotY = {-1};
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dotY[0] = cy;
            }
        });
        int prompt = ReflectionHelpers.getField(bar, "mPromptHeight");
        assertEquals(bar.getPaddingTop() + bar.getThumb().getBounds().centerY() + prompt / 2f, dotY[0], 1f);
    }

    /**
     * The voice changer tab on the clip under the playhead: the "boy" preset goes on the
     * clip at once; then the custom entry's pitch bar, dragged to its top and confirmed, puts a
     * custom pitch of 1 on it. Opened again, a preset left with cancel gives that pitch back.
     */
    @Test
    public void voiceChangerPutsThePresetAndThePitchOnTheClip() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        View voice = openVoiceChanger(editor);
        RecyclerView presets = voice.findViewById(com.dalrivio.publik.R.id.recyclerViewFilter);
        presets.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(MusicFilterType.MUSIC_FILTER_BOY, clip(editor, 0).getMusicFilterType());

        presets.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        View pitch = voice.findViewById(com.dalrivio.publik.R.id.pitchParent);
        assertEquals(View.VISIBLE, pitch.getVisibility());
        touch(voice.findViewById(com.dalrivio.publik.R.id.sbarPitch), 1f);
        voice.findViewById(R.id.ivSure).performClick();
        idle();
        assertEquals(View.GONE, pitch.getVisibility());
        assertEquals(MusicFilterType.MUSIC_FILTER_CUSTOM, clip(editor, 0).getMusicFilterType());
        assertEquals(1.0f, clip(editor, 0).getPitch(), 0.02f);
        assertTrue(clip(editor, 1).getMusicFilterType() == null
                || clip(editor, 1).getMusicFilterType() == MusicFilterType.MUSIC_FILTER_NORMAL);

        // Sure on the effect list: the editor keeps the effect and leaves the panel
        voice.findViewById(R.id.ivSure).performClick();
        idle();
        assertNull(ReflectionHelpers.getField(editor, "musicEffectFragment"));
        assertEquals(MusicFilterType.MUSIC_FILTER_CUSTOM, clip(editor, 0).getMusicFilterType());

        voice = openVoiceChanger(editor);
        ((RecyclerView) voice.findViewById(com.dalrivio.publik.R.id.recyclerViewFilter))
                .findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals(MusicFilterType.MUSIC_FILTER_BOY, clip(editor, 0).getMusicFilterType());
        voice.findViewById(R.id.ivCancel).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(ReflectionHelpers.getField(editor, "musicEffectFragment"));
        assertEquals(MusicFilterType.MUSIC_FILTER_CUSTOM, clip(editor, 0).getMusicFilterType());
        assertEquals(1.0f, clip(editor, 0).getPitch(), 0.02f);
    }

    /**
     * The voice changer tab, its preset list laid out so its items can be tapped.
     */
    private static View openVoiceChanger(VideoEditActivity editor) {
        click(editor, R.id.preview_sound_effect);
        View voice = shown(editor, MusicEffectFragment.class).getView();
        RecyclerView presets = voice.findViewById(com.dalrivio.publik.R.id.recyclerViewFilter);
        presets.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        presets.layout(0, 0, 2000, 200);
        return voice;
    }

    /**
     * The clip menu's Duration on a picture: the ruler at its middle reads 4.05 s; Sure gives the
     * picture that length (the next picture keeps its 3 s) and goes back to the clip menu; the
     * ruler moved again and cancelled leaves it.
     */
    @Test
    public void durationRulerSetsThePicturesLengthAndCancelLeavesIt() throws Exception {
        File dir = albumDir();
        VideoEditActivity editor = openEditor(picture(dir, "red.png", 1000), picture(dir, "blue.png", 2000));
        assertEquals(3.0f, editor.getScenes().get(0).getDuration(), 0.01f);
        openClipMenu(editor);
        click(editor, R.id.vef_duration);
        View duration = shown(editor, DurationFragment.class).getView();
        touch(duration.findViewById(R.id.dragViewDuration), 0.5f);
        duration.findViewById(R.id.ivSure).performClick();
        idle();
        assertEquals(4.05f, editor.getScenes().get(0).getDuration(), 0.01f);
        assertEquals(3.0f, editor.getScenes().get(1).getDuration(), 0.01f);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.vef_scene_menu).getVisibility());

        click(editor, R.id.vef_duration);
        duration = shown(editor, DurationFragment.class).getView();
        touch(duration.findViewById(R.id.dragViewDuration), 1f);
        duration.findViewById(R.id.ivCancel).performClick();
        idle();
        assertEquals(4.05f, editor.getScenes().get(0).getDuration(), 0.01f);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.vef_scene_menu).getVisibility());
    }

    /**
     * The editor builds its preview as it opens: the total time shows, and play runs it on; its
     * timeline holds the clips, and dragging it moves the player.
     */
    @Test
    public void openedEditorPlays() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        assertEquals("00:10", ((TextView) editor.findViewById(R.id.tv_total_duration)).getText().toString());
        click(editor, R.id.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        VirtualVideoView player = ReflectionHelpers.getField(editor, "videoView");
        assertTrue(player.isPlaying());
        assertEquals(1f, player.getCurrentPosition(), 0.1f);

        View timeline = editor.findViewById(R.id.hsv_timeline);
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.thumbnail)).getChildCount());
        drag(timeline, 0.5f, 0.2f);
        assertFalse(player.isPlaying());
        int progress = ((TimeHorizontalScrollView) timeline).getProgress();
        assertTrue(progress > 1500);
        assertEquals(progress / 1000f, player.getCurrentPosition(), 0.05f);
    }

    /**
     * Play in the clip menu's trim panel runs the clip's kept range on: a second in, it still plays.
     */
    @Test
    public void trimPanelPreviewPlaysOn() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        openClipMenu(editor);
        click(editor, R.id.vef_trim);
        shown(editor, MediaTrimFragment.class);
        click(editor, R.id.player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(editor.isPlaying());
    }

    /**
     * The clip menu opened on the third clip (a picture under the playhead): its Replace and
     * Duration act on that picture, not on the first clip.
     */
    @Test
    public void clipMenuActsOnTheClipUnderThePlayhead() throws Exception {
        File dir = albumDir();
        String blue = picture(dir, "blue.png", 2000);
        VideoEditActivity editor = openEditor(mFirst, mSecond, picture(dir, "red.png", 1000));
        VirtualVideoView player = ReflectionHelpers.getField(editor, "videoView");
        player.seekTo(11f);
        idle();
        openClipMenu(editor);
        click(editor, R.id.vef_replace);
        ShadowActivity.IntentForResult album = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1006, album.requestCode);
        shadowOf(editor).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Arrays.asList(blue))));
        idle();
        assertEquals(mFirst, clip(editor, 0).getMediaPath());
        assertEquals(blue, clip(editor, 2).getMediaPath());

        click(editor, R.id.vef_duration);
        View duration = shown(editor, DurationFragment.class).getView();
        touch(duration.findViewById(R.id.dragViewDuration), 0.5f);
        duration.findViewById(R.id.ivSure).performClick();
        idle();
        assertEquals(4.0f, editor.getScenes().get(0).getDuration(), 0.01f);
        assertEquals(4.05f, editor.getScenes().get(2).getDuration(), 0.01f);
        // Back in the clip menu at the picture's start, not the first clip's
        assertEquals(10f, player.getCurrentPosition(), 0.01f);
    }

    /**
     * Replace on a clip that has its own blurred picture as background: the clip put in its place
     * gets that background, made from the new clip.
     */
    @Test
    public void replacedClipKeepsItsBlurredBackground() throws Exception {
        String blue = picture(albumDir(), "blue.png", 2000);
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        blurBackground(editor);
        assertEquals(mFirst, editor.getScenes().get(0).getBackground().getMediaPath());
        openClipMenu(editor);
        click(editor, R.id.vef_replace);
        ShadowActivity.IntentForResult album = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("album_result", new ArrayList<>(Arrays.asList(blue))));
        idle();
        assertEquals(blue, clip(editor, 0).getMediaPath());
        assertNotNull(editor.getScenes().get(0).getBackground());
        assertEquals(blue, editor.getScenes().get(0).getBackground().getMediaPath());
    }

    /**
     * The Background tab's blur picked and kept.
     */
    private static void blurBackground(VideoEditActivity editor) {
        click(editor, R.id.rb_background);
        View background = shown(editor, BackgroundNewFragment.class).requireView();
        background.findViewById(R.id.btn_blur).performClick();
        background.findViewById(R.id.ivSure).performClick();
        idle();
    }

    /**
     * The trim panel's full-length preview of a clip with a blurred background keeps the blur.
     */
    @Test
    public void trimPreviewKeepsTheBlurredBackground() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        blurBackground(editor);
        openClipMenu(editor);
        click(editor, R.id.vef_trim);
        shown(editor, MediaTrimFragment.class);
        VirtualVideo preview = ReflectionHelpers.getField(editor, "virtualVideo");
        Scene scene = ReflectionHelpers.<EditorDrawController>getField(preview, "drawController").getScenes().get(0);
        assertNotNull(scene.getBackground());
        assertEquals(mFirst, scene.getBackground().getMediaPath());
    }

    /**
     * Duration with "apply to all" ticked: every picture takes the length, a video keeps its own.
     */
    @Test
    public void durationForAllSetsEveryPictureButNotTheVideo() throws Exception {
        File dir = albumDir();
        VideoEditActivity editor = openEditor(picture(dir, "red.png", 1000), mFirst, picture(dir, "blue.png", 2000));
        VirtualVideoView player = ReflectionHelpers.getField(editor, "videoView");
        player.seekTo(8f);
        idle();
        openClipMenu(editor);
        click(editor, R.id.vef_duration);
        View duration = shown(editor, DurationFragment.class).getView();
        duration.findViewById(R.id.cbDurationApplyToAll).performClick();
        touch(duration.findViewById(R.id.dragViewDuration), 0.5f);
        duration.findViewById(R.id.ivSure).performClick();
        idle();
        assertEquals(4.05f, editor.getScenes().get(0).getDuration(), 0.01f);
        assertEquals(4.0f, editor.getScenes().get(1).getDuration(), 0.01f);
        assertEquals(4.05f, editor.getScenes().get(2).getDuration(), 0.01f);
        // Still 1 s into the last picture: its start moved with the first picture's new length
        assertEquals(9.05f, player.getCurrentPosition(), 0.01f);
    }

    /**
     * Copy: the clip menu's copy puts a copy of the first clip before it.
     */
    @Test
    public void copyDoublesTheClip() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        openClipMenu(editor);
        click(editor, R.id.vef_copy);
        List<Scene> scenes = editor.getScenes();
        assertEquals(3, scenes.size());
        assertEquals(mFirst, clip(editor, 0).getMediaPath());
        assertEquals(mFirst, clip(editor, 1).getMediaPath());
        assertEquals(mSecond, clip(editor, 2).getMediaPath());
        assertTrue(clip(editor, 0) != clip(editor, 1));
    }

    /**
     * Delete: the clip menu's delete asks first; yes takes the clip out.
     */
    @Test
    public void deleteAsksThenRemovesTheClip() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        openClipMenu(editor);
        click(editor, R.id.vef_delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, editor.getScenes().size());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, editor.getScenes().size());
        assertEquals(mSecond, clip(editor, 0).getMediaPath());
    }

    /**
     * Split from the clip menu ("Edit clip", then Split): the clip under the cursor is cut there.
     */
    @Test
    public void splitFromTheClipMenuCutsAtTheCursor() throws Exception {
        VideoEditActivity editor = openEditor(mFirst);
        openClipMenu(editor);
        VirtualVideoView player = ReflectionHelpers.getField(editor, "videoView");
        player.seekTo(1.2f);
        idle();
        click(editor, R.id.vef_split);
        List<Scene> scenes = editor.getScenes();
        assertEquals(2, scenes.size());
        assertEquals(1.2f, scenes.get(0).getDuration(), 0.05f);
        assertEquals(2.8f, scenes.get(1).getDuration(), 0.05f);
    }

    private ShadowActivity.IntentForResult mSortStart;

    private SortMediaActivity openSort(VideoEditActivity editor) {
        openClipMenu(editor);
        click(editor, R.id.vef_sort);
        ShadowActivity.IntentForResult start = shadowOf(editor).getNextStartedActivityForResult();
        assertNotNull(start);
        assertEquals(13, start.requestCode);
        mSortStart = start;
        assertEquals(SortMediaActivity.class.getName(), start.intent.getComponent().getClassName());
        SortMediaActivity sort = Robolectric.buildActivity(SortMediaActivity.class, start.intent).setup().get();
        idle();
        return sort;
    }

    private static RecyclerView sortGrid(SortMediaActivity sort) {
        RecyclerView grid = sort.findViewById(com.dalrivio.publik.R.id.rvDrag);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        return grid;
    }

    private static void deleteInSort(SortMediaActivity sort, int position) {
        RecyclerView.ViewHolder item = sortGrid(sort).findViewHolderForAdapterPosition(position);
        assertNotNull(item);
        item.itemView.findViewById(com.dalrivio.publik.R.id.part_delete).performClick();
        idle();
    }

    /**
     * A long press on the first clip of the sort grid, dragged onto the second.
     */
    /**
     * The grid's drag (its ItemTouchHelper) moves the first clip onto the second. The helper's own
     * move step is called: a touch-driven drag races the covers' relayouts.
     */
    public static void dragFirstOntoSecond(SortMediaActivity sort) {
        RecyclerView grid = sortGrid(sort);
        ItemTouchHelper drag = null;
        for (int i = 0; i < grid.getItemDecorationCount(); i++) {
            if (grid.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                drag = (ItemTouchHelper) grid.getItemDecorationAt(i);
            }
        }
        assertNotNull(drag);
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(drag, "mCallback");
        assertTrue(callback.onMove(grid, grid.findViewHolderForAdapterPosition(0),
                grid.findViewHolderForAdapterPosition(1)));
        idle();
    }

    private void confirmSort(VideoEditActivity editor, SortMediaActivity sort) {
        sort.findViewById(com.dalrivio.publik.R.id.ivSure).performClick();
        idle();
        assertTrue(sort.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());
        shadowOf(editor).receiveResult(mSortStart.intent, Activity.RESULT_OK, shadowOf(sort).getResultIntent());
        idle();
    }

    /**
     * Sort: on the clip menu's sort screen the first clip is dragged behind the second; back
     * in the editor the order is swapped.
     */
    @Test
    public void sortScreenSwapsTheClips() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        SortMediaActivity sort = openSort(editor);
        dragFirstOntoSecond(sort);
        confirmSort(editor, sort);
        assertEquals(2, editor.getScenes().size());
        assertEquals(mSecond, clip(editor, 0).getMediaPath());
        assertEquals(mFirst, clip(editor, 1).getMediaPath());
    }

    /**
     * Delete: the sort screen deletes the first clip; back in the editor only the second is
     * left.
     */
    @Test
    public void sortScreenDeletesAClip() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        SortMediaActivity sort = openSort(editor);
        deleteInSort(sort, 0);
        confirmSort(editor, sort);
        assertEquals(1, editor.getScenes().size());
        assertEquals(mSecond, clip(editor, 0).getMediaPath());
    }

    /**
     * Delete on the sort screen, its error path: the last clip cannot be deleted.
     */
    @Test
    public void sortScreenKeepsTheLastClip() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        SortMediaActivity sort = openSort(editor);
        deleteInSort(sort, 0);
        deleteInSort(sort, 0);
        assertEquals(app.getString(com.dalrivio.publik.R.string.just_only_one_scene), ShadowToast.getTextOfLatestToast());
        confirmSort(editor, sort);
        assertEquals(1, editor.getScenes().size());
        assertEquals(mSecond, clip(editor, 0).getMediaPath());
    }

    /**
     * A sort left with cancel changes nothing in the editor, though a clip was deleted there.
     */
    @Test
    public void cancelledSortLeavesTheClips() throws Exception {
        VideoEditActivity editor = openEditor(mFirst, mSecond);
        SortMediaActivity sort = openSort(editor);
        deleteInSort(sort, 0);
        sort.findViewById(com.dalrivio.publik.R.id.ivCancel).performClick();
        idle();
        assertTrue(sort.isFinishing());
        shadowOf(editor).receiveResult(mSortStart.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(2, editor.getScenes().size());
        assertEquals(mFirst, clip(editor, 0).getMediaPath());
        assertEquals(mSecond, clip(editor, 1).getMediaPath());
    }
}
