/*
 * Presents a timeline preview as a FrameLayout holding two layers: an EnhancePlaybackView that
 * draws the picture, and a caption layer above it. The playback view can only be made once the
 * engine is initialized, so it is created lazily by ensurePlayback. Each preview setting is stored
 * in a field and copied to the playback view whenever that view exists, and again when it is
 * created. PlayerControl calls use seconds and are converted to the playback view's milliseconds,
 * and its callbacks are converted back for the registered listeners. onMeasure gives every child
 * the same fitted rectangle, so captions line up with the picture.
 */
package com.alvaza;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvaza.internal.editor.EnhancePlaybackView;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.internal.editor.modal.TimelineM;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.MusicFilterType;
import com.alvaza.utils.aefragment.EditorDrawController;
import com.alvaza.utils.aefragment.SceneGroupBuilder;

/**
 * The preview view of a {@link VirtualVideo}: the playing picture, with a layer above it for
 * caption views. Times are in seconds.
 */
public class VirtualVideoView extends FrameLayout implements PlayerControl {
    /**
     * Null until the engine runs. Methods that only read state test it for null, while methods
     * that must act call ensurePlayback so the view can still appear late.
     */
    private EnhancePlaybackView playback;
    private final FrameLayout wordLayout;
    private SceneGroupBuilder extView;
    private VirtualVideo virtualVideo;
    private EditorDrawController drawController;
    private PlayerListener playerListener;
    private OnInfoListener infoListener;
    private OnSeekCompleteListener seekCompleteListener;
    private AspectRatioFitMode fitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;
    /**
     * 0 means no ratio is set; onMeasure then leaves the children's layout untouched.
     */
    private float previewAspectRatio;
    private int previewMaxWH = 960;
    /**
     * 0 or less means unset: ensurePlayback does not pass it on, and getCorrectTimeStamp returns
     * times unchanged.
     */
    private int previewFrameRate;
    private int backgroundColor = Color.BLACK;
    private boolean autoRepeat;

    public VirtualVideoView(Context context) {
        this(context, null);
    }

    public VirtualVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The caption layer is added first and the playback view is later inserted at index 0, so
        // captions stay on top whenever the picture view is created.
        wordLayout = new FrameLayout(context);
        addView(wordLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // When the engine is not yet running this does nothing, and a later call creates the view
        // instead.
        ensurePlayback();
    }

    /**
     * The playing view needs a started engine, so it is made on first use once the engine runs.
     */
    private EnhancePlaybackView ensurePlayback() {
        if (playback == null && EnhanceVideoEditor.isInitialized()) {
            playback = new EnhancePlaybackView(getContext(), null);
            // Index 0 places the picture beneath the caption layer already added in the
            // constructor.
            addView(playback, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // Setters called before the view existed only stored their fields, so those values are
            // copied to the new view here.
            playback.setViewBackgroundColor(backgroundColor);
            playback.setAutoRepeat(autoRepeat);
            playback.setMaximumWH(previewMaxWH);
            if (previewFrameRate > 0) {
                playback.setPreviewFrameRate(previewFrameRate);
            }
            // The wrappers read the listener fields at the time of each callback, so a listener
            // set later takes effect without registering again.
            applyListeners();
            if (drawController != null) {
                drawController.bind(this, playback);
            }
        }
        return playback;
    }

    private void applyListeners() {
        if (playback == null) {
            return;
        }
        playback.setOnPlaybackListener(new EnhancePlaybackView.PlaybackListener() {
            @Override
            public boolean onError(EnhancePlaybackView editor, int what, int extra) {
                // With no listener the error counts as not handled.
                return playerListener != null && playerListener.onPlayerError(what, extra);
            }

            @Override
            public void onProgress(EnhancePlaybackView editor, int position) {
                if (playerListener != null) {
                    // Engine positions are in milliseconds; for example, 2500 is reported as 2.5.
                    playerListener.onGetCurrentPosition(position / 1000f);
                }
            }

            @Override
            public void onPrepared(EnhancePlaybackView editor) {
                if (playerListener != null) {
                    playerListener.onPlayerPrepared();
                }
            }

            @Override
            public void onCompletion(EnhancePlaybackView editor) {
                if (playerListener != null) {
                    playerListener.onPlayerCompletion();
                }
            }
        });
        playback.setOnInfoListener(new EnhanceVideoEditor.InfoListener() {
            @Override
            public boolean onInfo(EnhanceVideoEditor editor, int what, int extra, Object obj) {
                return infoListener != null && infoListener.onInfo(what, extra, obj);
            }
        });
        playback.setOnSeekCompleteListener(new EnhanceVideoEditor.SeekCompleteListener() {
            @Override
            public void onSeekComplete(EnhanceVideoEditor editor, int position) {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(position / 1000f);
                }
            }
        });
    }

    /**
     * The view that plays the timeline; null while the engine is not started.
     */
    public EnhancePlaybackView getPlaybackPreview() {
        return ensurePlayback();
    }

    /**
     * Layer above the picture that holds caption views.
     */
    public FrameLayout getWordLayout() {
        return wordLayout;
    }

    /**
     * Builds the scene groups of this preview.
     */
    public SceneGroupBuilder getExtVirtualVideoView() {
        if (extView == null) {
            // Created on the first call and cached; it is built with whatever playback view exists
            // at that moment.
            extView = new SceneGroupBuilder(this, ensurePlayback());
        }
        return extView;
    }

    public void setBuildVirtualVideo(VirtualVideo virtualVideo) {
        this.virtualVideo = virtualVideo;
        // Keeps an already built scene builder pointing at the same video.
        if (extView != null) {
            extView.setVirtualVideo(virtualVideo);
        }
    }

    /**
     * The sound effect of the video this view plays (once built), as VirtualVideo.setMusicFilter.
     */
    public void setMusicFilter(MusicFilterType filterType) {
        // Ignored until setBuildVirtualVideo has given a video.
        if (virtualVideo != null) {
            virtualVideo.setMusicFilter(filterType);
        }
    }

    public void setMusicFilter(MusicFilterType filterType, float filterEffect) {
        if (virtualVideo != null) {
            virtualVideo.setMusicFilter(filterType, filterEffect);
        }
    }

    public void setDrawController(EditorDrawController controller) {
        drawController = controller;
        // Binds at once when the playback view exists; otherwise ensurePlayback binds the stored
        // controller when it creates the view.
        if (controller != null && ensurePlayback() != null) {
            controller.bind(this, playback);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Timeline

    /**
     * Adds to the timeline: before the preview is prepared to its clips, afterwards to the
     * running editor.
     */
    public boolean add(TimelineM m) {
        // Before preparation only Clip objects can be added, through the clip list; any other
        // TimelineM kind returns false until the editor is prepared.
        if (ensurePlayback() == null || m == null) {
            return false;
        }
        final EnhanceVideoEditor editor = playback.getEditor();
        if (playback.isPrepared() && editor != null) {
            return editor.add(m);
        }
        return m instanceof Clip && playback.addClip((Clip) m);
    }

    /**
     * Puts m before the given visual.
     *
     * @param refresh redraw the current frame afterwards
     * @param seek    replay from the current position afterwards
     */
    public boolean insert(TimelineM m, VisualM before, boolean refresh, boolean seek) {
        if (ensurePlayback() == null || m == null) {
            return false;
        }
        final EnhanceVideoEditor editor = playback.getEditor();
        final boolean done;
        // Takes the same route as add: the running editor after preparation, the clip list before
        // it.
        if (playback.isPrepared() && editor != null) {
            done = editor.insert(m, before);
        } else {
            done = m instanceof Clip && playback.addClip((Clip) m);
        }
        // Runs whether or not the insert succeeded.
        afterChange(refresh, seek);
        return done;
    }

    /**
     * @param refresh redraw the current frame afterwards
     */
    public boolean remove(TimelineM m, boolean refresh) {
        // Nothing can be on a timeline that was never created, so this does not call
        // ensurePlayback.
        if (playback == null || m == null) {
            return false;
        }
        boolean removed = false;
        // Removal is tried on both the shared clip collection and the editor. The |= operator
        // still calls editor.remove when the clip was already found, and the result is true if
        // either removed it.
        final EnhanceVideoEditor.ClipCollection clips = EnhanceVideoEditor.getClipCollection();
        if (clips != null && m instanceof Clip) {
            removed = clips.removeClip((Clip) m);
        }
        final EnhanceVideoEditor editor = playback.getEditor();
        if (editor != null) {
            removed |= editor.remove(m);
        }
        afterChange(refresh, false);
        return removed;
    }

    private void afterChange(boolean refresh, boolean seek) {
        // Seeking to the current position takes precedence and replays from there; a plain redraw
        // happens only when no seek is asked for.
        if (seek) {
            seekTo(getCurrentPosition());
        } else if (refresh) {
            refresh();
        }
    }

    /**
     * Sets the background sound; replace drops the earlier one first.
     */
    public boolean updateAudio(AudioObject audio, boolean replace) {
        return ensurePlayback() != null && playback.setBackgroundAudio(audio, replace);
    }

    /**
     * Draws the current frame again.
     */
    public void refresh() {
        if (playback != null) {
            playback.isEditorReady();
        }
    }

    /**
     * Applies the preview settings before the timeline is prepared.
     */
    public void prepareBuild() {
        if (ensurePlayback() != null) {
            // Pushes the stored ratio, size limit and repeat flag before preparation.
            playback.setFixedAspectRatio(previewAspectRatio);
            playback.setMaximumWH(previewMaxWH);
            playback.setAutoRepeat(autoRepeat);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Preview settings

    public void setPreviewAspectRatio(float aspectRatio) {
        previewAspectRatio = aspectRatio;
        if (playback != null) {
            playback.setFixedAspectRatio(aspectRatio);
        }
        requestLayout();
    }

    public float getPreviewAspectRatio() {
        return previewAspectRatio;
    }

    public int getPreviewMaxWH() {
        return previewMaxWH;
    }

    /**
     * @param maxWH       longest side of the preview picture
     * @param aspectRatio ratio of the picture
     * @param apply       prepare again right away
     */
    public void setPreviewSize(int maxWH, float aspectRatio, boolean apply) {
        // A maxWH of 0 or less keeps the previous limit, while the aspect ratio is always
        // replaced.
        if (maxWH > 0) {
            previewMaxWH = maxWH;
        }
        previewAspectRatio = aspectRatio;
        if (playback != null) {
            playback.setMaximumWH(previewMaxWH);
            playback.setFixedAspectRatio(aspectRatio);
            if (apply) {
                // Seeks to 0 in exact mode, the same step build uses to prepare.
                playback.seekTo(0, 0);
            }
        }
        requestLayout();
    }

    public void setPreviewFrameRate(int frameRate) {
        previewFrameRate = frameRate;
        if (playback != null) {
            playback.setPreviewFrameRate(frameRate);
        }
    }

    /**
     * A time in ms snapped to the nearest preview frame, so a dragged range starts on a frame.
     */
    public int getCorrectTimeStamp(int time) {
        if (previewFrameRate <= 0) {
            return time;
        }
        // Rounds to a whole frame count and converts back. At 30 fps, 1020 ms gives 30.6, rounded
        // to 31 frames, and 31 × 1000 / 30 = 1033.3, rounded to 1033 ms.
        return Math.round(Math.round(time * previewFrameRate / 1000f) * 1000f / previewFrameRate);
    }

    public void setAspectRatioFitMode(AspectRatioFitMode mode) {
        // Null falls back to keeping the aspect ratio.
        fitMode = mode == null ? AspectRatioFitMode.KEEP_ASPECTRATIO : mode;
        requestLayout();
    }

    public AspectRatioFitMode getAspectRatioFitMode() {
        return fitMode;
    }

    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
        if (playback != null) {
            playback.setAutoRepeat(autoRepeat);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // The FrameLayout itself is coloured too, which fills the space around a fitted picture.
        super.setBackgroundColor(color);
        if (playback != null) {
            playback.setViewBackgroundColor(color);
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Width of the picture on screen.
     */
    public int getVideoWidth() {
        // Size of the playback view on screen; 0 before it exists.
        return playback != null ? playback.getWidth() : 0;
    }

    public int getVideoHeight() {
        return playback != null ? playback.getHeight() : 0;
    }

    /**
     * Fits the picture into the view by the aspect ratio and fit mode; the caption layer covers the
     * picture.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Fitting needs a positive ratio, both sizes known and a mode other than ignore; otherwise
        // the children's layout params stay as they are.
        if (previewAspectRatio > 0 && width > 0 && height > 0
                && fitMode != AspectRatioFitMode.IGNORE_ASPECTRATIO) {
            int w = width;
            // Starts from the full width. Example: a 1080×1920 view at ratio 16/9 gives h = 607.
            // When keeping the ratio, 607 fits within 1920, so the picture is 1080×607. When
            // expanding, 607 < 1920, so h becomes 1920 and w becomes 3413, overflowing the width
            // and centred.
            int h = (int) (width / previewAspectRatio);
            final boolean expand = fitMode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING;
            if (expand ? h < height : h > height) {
                h = height;
                w = (int) (height * previewAspectRatio);
            }
            // Every child, including the caption layer, gets the same centred rectangle.
            for (int i = 0; i < getChildCount(); i++) {
                final LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
                lp.width = w;
                lp.height = h;
                lp.gravity = Gravity.CENTER;
            }
        }
        // Measures with the layout params that were just changed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // ---------------------------------------------------------------------------------------
    // PlayerControl

    /**
     * Prepares the timeline; {@link PlayerListener#onPlayerPrepared()} follows.
     */
    @Override
    public void build() {
        if (ensurePlayback() != null) {
            // Settings are applied before the seek to 0, and onPlayerPrepared arrives later
            // through the listener wrapper.
            prepareBuild();
            playback.seekTo(0, 0);
        }
    }

    @Override
    public void start() {
        if (ensurePlayback() != null) {
            playback.resume();
        }
    }

    @Override
    public void start(float time) {
        // Seeks first so that playback resumes from the new time.
        seekTo(time);
        start();
    }

    @Override
    public void stop() {
        if (playback != null) {
            playback.halt();
        }
    }

    @Override
    public void pause() {
        if (playback != null) {
            playback.pause();
        }
    }

    @Override
    public void seekTo(float time) {
        seekTo(time, 0);
    }

    /**
     * @param mode 0 exact, 1 nearest key frame
     */
    public void seekTo(float time, int mode) {
        if (ensurePlayback() != null) {
            // Seconds to milliseconds, truncated; for example, 2.0009 becomes 2000.
            playback.seekTo((int) (time * 1000), mode);
        }
    }

    @Override
    public float getCurrentPosition() {
        // Reports 0 while there is no playback view.
        return playback != null ? playback.getCurrentPosition() / 1000f : 0f;
    }

    @Override
    public float getDuration() {
        return playback != null ? playback.getDuration() / 1000f : 0f;
    }

    @Override
    public boolean isPlaying() {
        return playback != null && playback.isPlaying();
    }

    /**
     * Empties the timeline; the listeners stay.
     */
    @Override
    public void reset() {
        if (playback != null) {
            // Preview settings and the playback view itself are kept.
            playback.clear();
        }
    }

    /**
     * Empties the timeline and drops the listeners and the built video.
     */
    public void cleanUp() {
        // The playback view and preview settings stay, so the view can be filled and built again.
        reset();
        playerListener = null;
        infoListener = null;
        seekCompleteListener = null;
        virtualVideo = null;
    }

    @Override
    public void setOnPlaybackListener(PlayerListener listener) {
        playerListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    /**
     * Reports an error to the playback listener.
     */
    public void notifyError(int what, int extra, String message) {
        if (playerListener != null) {
            playerListener.onPlayerError(what, extra, message);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Playback stops when the view leaves the window, and nothing in this class resumes it on
        // reattach.
        if (playback != null) {
            playback.halt();
        }
    }
}
