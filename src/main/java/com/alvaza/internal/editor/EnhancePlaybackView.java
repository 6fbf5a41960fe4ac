/*
 * Hosts a GL preview that builds an EnhanceVideoEditor on demand from a ClipCollection plus
 * background audio objects, and exposes play, pause, seek and transition controls on it. Clips are
 * added with addClip before preparation; the first start, pause or seek calls prepareEditor, which
 * tears down any old editor, wires the listeners, feeds it every clip and audio object and calls
 * prepare. Preparation completes through onEditorReady, so requests made before then are parked in
 * pendingStart, pendingResume and pendingSeek and replayed there. While playing, progressUpdater
 * keeps reporting the position to the PlaybackListener, and audio focus, keep-screen-on and the
 * activity volume stream follow play and stop.
 */
package com.alvaza.internal.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.Clip;
import com.alvaza.internal.editor.modal.Track;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.utils.EditorUtils;
import com.alvaza.internal.view.GL2ViewBase;

import java.util.ArrayList;

/**
 * 预览播放视图。
 */
public class EnhancePlaybackView extends GL2ViewBase implements Playable {
    private EnhanceVideoEditor editor;
    private EnhanceVideoEditor.PreparedListener preparedListener = new EnhanceVideoEditor.PreparedListener() {

        @Override
        public void onPrepared(EnhanceVideoEditor editor) {
            onEditorReady(editor);
        }

    };

    private EnhanceVideoEditor.ProgressListener progressListener = new EnhanceVideoEditor.ProgressListener() {

        @Override
        public void onProgress(EnhanceVideoEditor editor, int progress, int duration) {

            videoWidth = progress;
            videoHeight = duration;

            if (renderer != null) {
                renderer.setAspectRatio(1.0f * videoWidth / videoHeight);
            }

        }
    };
    protected int videoWidth;
    protected int videoHeight;
    protected PlaybackListener playbackListener;
    private EnhanceVideoEditor.InfoListener infoListener;

    private EnhanceVideoEditor.CompletionListener completionListener = new EnhanceVideoEditor.CompletionListener() {

        @Override
        public void onCompletion(EnhanceVideoEditor editor) {
            onEditorComplete(editor);
        }
    };

    /**
     * Marks playback finished so onEditorComplete sends no final progress tick, stops polling, and
     * returns the PlaybackListener's result, or false when no listener is set.
     */
    private EnhanceVideoEditor.ErrorListener errorListener = new EnhanceVideoEditor.ErrorListener() {

        @Override
        public boolean onError(EnhanceVideoEditor editor, int what, int extra) {
            starting = false;
            finished = true;
            removeCallbacks(progressUpdater);
            if (playbackListener != null)
                return playbackListener.onError(EnhancePlaybackView.this, what, extra);
            return false;
        }
    };
    protected boolean finished;
    /**
     * Reports the position, then reposts itself every progressDelayTime ms (16 by default) for as
     * long as the editor is still playing; with no listener set it stops without reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackListener != null) {
                playbackListener.onProgress(EnhancePlaybackView.this,
                        getCurrentPosition());
                if (isPlaying())
                    postDelayed(this, progressDelayTime);
            }

        }
    };
    private boolean starting;
    private boolean prepared;
    private boolean mute;
    private boolean resetting;
    private boolean pendingStart;
    private boolean pendingResume;
    private boolean fastPreview;
    /**
     * -1 means no seek is queued; onEditorReady applies a queued seek and resets this to -1.
     */
    private int pendingSeek = -1;
    private int pendingSeekArg = 0;
    private float fixedAspectRatio = 0f;

    private int maximumSize = 720;
    private EnhanceVideoEditor.ClipCollection clips;
    private ArrayList<AudioObject> audioObjects = new ArrayList<AudioObject>();
    private SurfaceRenderer renderer;

    /**
     * Passed unchanged to editor.prepare; 1024 * 400 gives 409600 by default.
     */
    private int swDecoderSize = 1024 * 400;
    /**
     * Transient loss and AUDIOFOCUS_NONE pause only when playing; permanent loss pauses and also
     * gives focus back; regaining focus does nothing, so playback never restarts on its own; other
     * codes are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (!isPlaying())
                        return;
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    return;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying())
                        pause();

                    abandonAudioFocus();
                    return;
                case AudioManager.AUDIOFOCUS_NONE:
                    if (!isPlaying())
                        return;
                    break;
                default:
                    return;
            }


            pause();
        }
    };
    private boolean calcSquare = true;
    private boolean autoRepeat;
    private int frameRateOverride = 0;
    /**
     * 30 fps on devices EditorUtils rates as high-end, otherwise 20; used when no positive
     * override is set.
     */
    static int defaultFrameRate() {
        if (EditorUtils.isHighEndDevice())
            return 30;
        return 20;
    }

    private int progressDelayTime = 16;
    private AudioManager audioManager;
    private EnhanceVideoEditor.DrawListener drawListener;
    private EnhanceVideoEditor.SeekCompleteListener seekCompleteListener;
    private boolean requestAudioFocus;
    private int lastSeekArg;

    public EnhancePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) (EditorUtils.hasMarshmallow() ? context
                .getSystemService(AudioManager.class) : context
                .getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Tears down the current editor under the view's lock. stopAudio also drops queued start,
     * resume and seek requests; prepareEditor passes false so those requests survive the rebuild.
     * release additionally discards progressUpdater and both listeners, so no callbacks follow.
     * While resetting is set, prepareEditor returns early.
     */
    private void reset(boolean release, boolean stopAudio) {
        synchronized (this) {
            resetting = true;
            finished = false;
            if (stopAudio) {
                pendingResume = pendingStart = false;
                pendingSeek = -1;
            }
            if (editor != null) {

                if (editor.isPlaying())
                    editor.stop();
                editor.reset();
                editor.destroy();
                editor = null;
                removeCallbacks(progressUpdater);
                prepared = starting = false;
            }

            if (release) {
                progressUpdater = null;

                playbackListener = null;

                infoListener = null;
                EnhanceVideoEditor.notifyState(5);

            }
            setKeepScreenOn(false);
            resetting = false;
            abandonAudioFocus();
        }
    }

    /**
     * Applies a transition or filter only while the editor is prepared, returning false otherwise.
     * A Transition2 or an unattached VisualM is first recorded in the clip collection: an already
     * attached vf is dropped, and a Transition2 with no vf falls back to its own filter with
     * reverse forced to true. Playback is paused around the editor call and restarted in finally,
     * where the earlier clip with a different id is also removed from the collection so only the
     * new one stays.
     */
    private synchronized boolean setTransition(Clip last, Clip video,
                                               VisualM vf, boolean reverse, boolean delayAutoPlay) {
        if (!prepared || editor == null)
            return false;
        boolean setT = false;
        if (video != null
                && (video instanceof Transition2 || (video instanceof VisualM && ((VisualM) video)
                .getAttached() == null))) {

            if (vf != null) {
                if (vf.getAttached() != null)
                    vf = null;
                else {
                    vf.prepareForTransition();
                }
            }

            if (vf == null && video instanceof Transition2) {
                vf = ((Transition2) video).getFilter();
                reverse = true;
            }

            setT = true;
            clips.setTransition(video, vf, reverse);
            if (last == null)
                last = clips.getClip(video.getId());
        }
        // For a plain update, passing the same clip as both last and video is reduced to passing
        // video alone.
        if (!setT) {
            if (last != null && video != null && video.getId() == last.getId())
                last = null;
        }
        boolean playing = editor.isPlaying();
        try {
            if (playing)
                editor.pause();
            return editor.setTransition(last, video, vf, reverse, delayAutoPlay);
        } finally {
            if (setT) {
                if (last != null && last.getId() != video.getId())
                    clips.removeClip(last);
            }
            if (playing)
                editor.start();
        }

    }

    /**
     * Builds a fresh editor from the current settings, but does nothing while one is starting,
     * during a reset, or before any clip has been added. An empty collection is reported as error
     * -275 instead. Settings are copied at this point, so setMute, setFixedAspectRatio,
     * setCalcSquare, setSWDecoderSize and setPreviewFrameRate only take effect at the next
     * preparation.
     */
    private synchronized void prepareEditor() {
        if (starting || resetting || clips == null)
            return;

        int count = clips.size();
        if (count <= 0) {
            starting = false;
            finished = true;
            removeCallbacks(progressUpdater);
            if (playbackListener != null)
                playbackListener.onError(EnhancePlaybackView.this, -275, 0);
            return;
        }

        if (infoListener != null)
            infoListener.onInfo(null, 2, 0, null);
        // stopAudio is false so the pending start, resume and seek recorded by the caller outlive
        // the old editor.
        reset(false, false);

        editor = new EnhanceVideoEditor();

        editor.setOnPreparedListener(preparedListener);

        editor.setOnProgressListener(progressListener);
        editor.setOnCompletionListener(completionListener);

        editor.setOnErrorListener(errorListener);
        editor.setOnInfoListener(infoListener);
        editor.setOnSeekCompleteListener(seekCompleteListener);
        editor.setExtraDrawListener(drawListener);
        editor.setMute(mute);
        EnhanceVideoEditor.setClipCollection(clips);
        // Clips and then audio objects are added in insertion order.
        for (int i = 0; i < count; i++) {
            editor.addClip(clips.get(i));
        }

        for (AudioObject audioObject : audioObjects) {
            editor.addAudio(audioObject);
        }
        editor.setRenderer(renderer);

        editor.setMaximumSize(maximumSize);

        int frameRate = getPreviewFrameRate();
        editor.prepare(autoRepeat, fixedAspectRatio, frameRate, swDecoderSize,
                fastPreview, isCalcSquare());
        // starting stays true until onEditorReady or the error listener clears it, which blocks a
        // second preparation.
        starting = true;
        prepared = false;
    }

    private void abandonAudioFocus() {
        if (requestAudioFocus)
            audioManager.abandonAudioFocus(audioFocusListener);
    }

    private void stop(boolean release) {
        reset(release, true);

    }

    @SuppressWarnings("deprecation")
    private void setVolumeStream(int stream) {
        if (getContext() instanceof Activity)
            ((Activity) getContext()).setVolumeControlStream(stream);
    }

    /**
     * When the editor is not ready, records pendingStart and prepares; onEditorReady later calls
     * resume, which comes back here. invoke false additionally requests audio focus, keeps the
     * screen on, restarts progress polling and routes volume keys to the music stream. Any
     * exception is printed and swallowed.
     */
    private void start(boolean invoke) {
        try {
            if (!prepared || editor == null) {
                pendingStart = true;
                prepareEditor();
                return;
            }

            if (!invoke) {
                requestAudioFocus();
                setKeepScreenOn(true);
                removeCallbacks(progressUpdater);

                postDelayed(progressUpdater, progressDelayTime);

                setVolumeStream(AudioManager.STREAM_MUSIC);
            }

            if (!isPlaying())
                editor.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only asks when enabled through setRequestAudioFocus; otherwise it returns false without
     * contacting AudioManager, and abandonAudioFocus likewise does nothing.
     */
    private boolean requestAudioFocus() {
        return requestAudioFocus
                && audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * 清除数据
     */
    public void clear() {
        // Drops the clip collection and the audio list, then stops with stopAudio true, which
        // discards queued requests but keeps the listeners, so the view can be refilled with
        // addClip.
        if (clips != null) {
            clips.release();
            clips.clear();
            clips = null;
        }

        audioObjects.clear();

        removeCallbacks(progressUpdater);

        stop(false);
    }

    public boolean isPlaying() {
        return editor != null && editor.isPlaying();
    }

    /**
     * 释放资源
     */
    public void release() {
        // stop(true) runs last and discards the listeners and progressUpdater, so no callbacks are
        // delivered afterwards.
        halt();
        clear();
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        stop(true);

    }

    /**
     * 根据时间轴上的对象从编辑器获取结果
     *
     * @param object (必选) 时间轴上对象
     * @return 编辑器返回的值，编辑器未准备好时返回-4
     */
    public int getClip(Track object) {
        if (isPrepared())
            return editor.getClip(object);
        else
            return -4;
    }

    public EnhancePlaybackView setPreviewFrameRate(int frameRate) {
        this.frameRateOverride = frameRate;
        return this;
    }

    /**
     * seek到指定位置。未准备好时会先准备编辑器，准备完成后再seek。
     *
     * @param time 要seek到的位置
     * @param arg  传递给编辑器的seek参数
     */
    public void seekTo(int time, int arg) {
        // Before preparation the seek is queued and replayed by onEditorReady, and a second call
        // before readiness overwrites it. lastSeekArg is only updated for seeks that actually
        // reach the editor.
        if (!prepared) {

            prepareEditor();
            pendingSeek = time;

            pendingSeekArg = arg;
        } else if (editor != null) {
            editor.seekTo(time, arg);
            lastSeekArg = arg;
        }
    }

    /**
     * 播放完成
     *
     * @param editor Editor.
     */
    protected void onEditorComplete(EnhanceVideoEditor editor) {
        if (playbackListener != null) {

            // finished is set by the error path, so after an error no closing progress tick at the
            // full duration is sent.
            if (!finished)
                playbackListener.onProgress(EnhancePlaybackView.this,
                        getDuration());
            playbackListener.onCompletion(EnhancePlaybackView.this);
        }
        removeCallbacks(progressUpdater);

        // Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, which hands the hardware
        // volume keys back to the activity's default stream.
        setVolumeStream(Integer.MIN_VALUE);
    }

    @Override
    public void setMute(boolean mute) {
        // Stored only; it reaches an editor at the next prepareEditor.
        this.mute = mute;

    }

    @Override
    protected void onCreateRenderer(boolean useOpenGLES30,
                                    int redSize, int greenSize) {
        // Fails fast when the editor library has not been initialized.
        if (!EnhanceVideoEditor.isInitialized())
            throw new IllegalStateException("AlvaZa not initialized!");

        setEGLContextClientVersion(3);
        setupEGL(useOpenGLES30, redSize, greenSize);
        renderer = new SurfaceRenderer(this);
        renderer.setEventListener(new SurfaceRenderer.EventListener() {

            @Override
            public void onEvent(SurfaceRenderer renderer, int what, int extra,
                                Object data) {
                // Renderer events 1 and 2 are forwarded as info codes 3 and 4 together with the
                // current editor; other events are dropped.
                if (infoListener != null) {
                    switch (what) {
                        case 1:
                            infoListener.onInfo(editor,
                                    3, extra, data);
                            break;
                        case 2:
                            infoListener.onInfo(editor, 4,
                                    extra, data);
                            break;
                    }
                }

            }
        });

        setRenderer(renderer);
    }

    public boolean isCalcSquare() {
        return calcSquare;
    }

    /**
     * 设置背景音乐对象。isReplace为true时先移除原有的音频对象。<br>
     *
     * @param object    音频对象，可为null
     * @param isReplace 是否替换原来的音频对象
     * @return 编辑器是否设置成功，编辑器未创建时返回false<br>
     */
    public synchronized boolean setBackgroundAudio(AudioObject object,
                                                   boolean isReplace) {

        // Replacing strips every AudioObject from the clip collection (gathered first so the
        // collection is not modified while it is iterated) and from the local list. The new object
        // is kept in audioObjects so a rebuilt editor gets it again; the editor is only told
        // directly when one exists.
        if (isReplace) {
            if (clips != null) {
                ArrayList<Clip> aa = new ArrayList<>();
                for (Clip clip : clips) {
                    if (clip instanceof AudioObject)
                        aa.add(clip);
                }

                for (Clip clip : aa) {
                    clips.removeClip(clip);
                }

            }
            audioObjects.clear();
        }

        if (object != null)
            audioObjects.add(object);
        if (editor != null) {
            return editor.setAudio(object, isReplace);
        } else
            return false;
    }

    @Override
    public synchronized boolean addClip(Clip clip) {
        // Clips can only be added before preparation; afterwards, or for null, false is returned.
        if (prepared || clip == null)
            return false;
        if (clips == null)

            clips = new EnhanceVideoEditor.ClipCollection();
        return clips.addClip(clip);
    }

    public boolean setTransition(Transition2 pictureVideoFilter,
                                 VisualM videoFilter, boolean reverse, boolean delayAutoPlay) {
        return setTransition(null, pictureVideoFilter, videoFilter, reverse, delayAutoPlay);
    }

    /**
     * 停止播放
     */
    public void halt() {
        // Unlike pause, this clears no pending flags; polling, keep-screen-on and the volume
        // stream are reset even when no editor is prepared.
        if (prepared && editor != null) {
            editor.stop();
        }
        removeCallbacks(progressUpdater);
        setKeepScreenOn(false);
        setVolumeStream(Integer.MIN_VALUE);
    }

    public boolean isEditorReady() {
        if (prepared && editor != null) {
            // Triggers a render on the editor and returns its result; false before preparation.
            return editor.render();
        }
        return false;
    }

    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
        // Also pushed to a live editor, unlike most settings.
        if (prepared && editor != null) {
            editor.setAutoRepeat(autoRepeat);
        }
    }

    @Override
    public void setBackground(Drawable background) {
        // disable default behavior.
    }

    @Override
    public void setBackgroundColor(int color) {
        if (renderer != null)
            renderer.setBackgroundColor(color);
    }

    public void setCalcSquare(boolean calcSquare) {
        this.calcSquare = calcSquare;
    }

    /**
     * 设定额外的绘制回调，创建编辑器时传递给编辑器
     */
    @Override
    public void setExtraDrawListener(EnhanceVideoEditor.DrawListener listener) {
        this.drawListener = listener;
    }

    public void setFixedAspectRatio(float aspectRatio) {
        this.fixedAspectRatio = aspectRatio;
    }

    public void setLayoutMode(int layoutMode) {

        if (renderer != null)
            renderer.setScaleMode(layoutMode);
    }

    public void setMaximumWH(int maximumSize) {
        // Clamped to the larger screen dimension: on a 1080x1920 screen a request of 4096 becomes
        // 1920, while 720 stays 720.
        this.maximumSize = Math.min(
                maximumSize,
                Math.max(
                        Resources.getSystem().getDisplayMetrics().widthPixels,
                        Resources.getSystem().getDisplayMetrics().heightPixels));
        if (renderer != null)
            renderer.setMaxSize(this.maximumSize);

    }

    public void setOnInfoListener(EnhanceVideoEditor.InfoListener listener) {
        infoListener = listener;
    }

    /**
     * 设置用于回调预览进度的监听器
     *
     * @param listener The listener.
     */
    public void setOnPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    public void setOnSeekCompleteListener(
            EnhanceVideoEditor.SeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    public void setRequestAudioFocus(boolean request) {
        this.requestAudioFocus = request;
    }

    public void setSWDecoderSize(int i) {
        this.swDecoderSize = i;
    }

    public void setViewBackgroundColor(int color) {
        // Colours the view itself through super and the renderer's border, while the overridden
        // setBackgroundColor only reaches the renderer.
        super.setBackgroundColor(color);
        if (renderer != null)
            renderer.setBorderColor(color);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // Redraws the current frame on the new surface.
        if (editor != null)
            editor.render();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Pauses the editor and renderer before the superclass tears the surface down; nothing
        // resumes playback when a surface is created again.
        if (editor != null && editor.isPlaying()) {
            editor.pause();

        }

        if (renderer != null) {
            renderer.setPaused(true);
        }
        super.surfaceDestroyed(holder);

    }

    protected void onEditorReady(EnhanceVideoEditor editor) {
        synchronized (this) {
            // Replays the requests queued before preparation. A queued seek wins and cancels a
            // pending pause; with nothing queued the preview seeks to 0. Example: calling pause()
            // before readiness leaves pendingResume true, so here the view seeks to 0 and pauses,
            // showing the first frame without playing. A pending start is cleared before resume
            // runs, and resume now finds the editor prepared.
            prepared = true;

            starting = false;

            if (pendingSeek >= 0) {
                seekTo(pendingSeek, pendingSeekArg);
                pendingSeek = -1;
                pendingSeekArg = 0;
                pendingResume = false;
            } else if (!pendingResume && !pendingStart)
                seekTo(0, 0);

            if (pendingStart) {
                pendingStart = false;
                resume();
            }
            if (pendingResume) {
                seekTo(0, 0);
                pause();
            }
            if (playbackListener != null) {
                playbackListener.onPrepared(this);
            }
        }

    }

    public boolean isPrepared() {
        return prepared && editor != null;
    }

    public boolean clearTransition(Transition2 transition, boolean delayAutoPlay) {
        return setTransition(transition, null, null, false, delayAutoPlay);
    }

    public boolean setTransition(Transition2 pictureVideoFilter, boolean delayAutoPlay) {
        return setTransition(pictureVideoFilter, null, false, delayAutoPlay);
    }

    public boolean setTransition(VisualM videoFilter1,
                                 VisualM videoFilter2, boolean reverse, boolean delayAutoPlay) {
        return setTransition(null, videoFilter1, videoFilter2, reverse, delayAutoPlay);
    }

    public boolean setTransition(VisualM videoFilter, boolean delayAutoPlay) {
        return setTransition(null, videoFilter, null, false, delayAutoPlay);
    }

    /**
     * 暂停播放
     */
    public void pause() {
        // Before preparation, starts preparing and sets pendingResume so onEditorReady pauses at
        // position 0. Once prepared, it pauses the editor, stops polling and clears pendingResume.
        // If prepared is set but there is no editor, it returns without touching pendingResume.
        boolean resume = true;
        if (!prepared) {
            prepareEditor();
            pendingResume = resume;

        } else {
            if (editor == null)
                return;

            editor.pause();
            removeCallbacks(progressUpdater);
            resume = false;
            setKeepScreenOn(false);
        }
        pendingResume = resume;

    }

    /**
     * 继续播放
     */
    public void resume() {
        start(false);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * 获取是否自动重复播放
     *
     * @return true:自动重复播放
     */
    public boolean getAutoRepeat() {
        return autoRepeat;
    }

    /**
     * 获取当前播放位置
     *
     * @return 当前播放的时间
     */
    public int getCurrentPosition() {
        if (prepared && editor != null)
            return editor.getCurrentPosition();
        return 0;
    }

    /**
     * 返回时间长度<br>
     *
     * @return 当前时间的长度
     */
    public int getDuration() {
        // Unlike getCurrentPosition, this does not wait for preparation; it returns 0 only when no
        // editor exists.
        return editor != null ? editor.getDuration() : 0;
    }

    /**
     * 获取编辑器
     *
     * @return editor
     */
    public EnhanceVideoEditor getEditor() {
        return editor;
    }

    public int getGetProgressDelayTime() {
        return progressDelayTime;
    }

    /**
     * 获取最大的预览分辨率。
     *
     * @return 最大的预览分辨率
     */
    public int getMaximumＷＨ() {
        return maximumSize;
    }

    /**
     * 获取预览帧率。 {@link #setPreviewFrameRate(int)}
     *
     * @return The frame rate.
     */
    public int getPreviewFrameRate() {
        // A non-positive override falls back to the device default: 0 gives 20 or 30, while 24
        // gives 24.
        return frameRateOverride <= 0 ? defaultFrameRate() : frameRateOverride;
    }

    public int getSWDecoderSize() {
        return swDecoderSize;
    }

    public EnhanceVideoEditor getVideoEditor() {
        return this.editor;
    }

    /**
     * 获取视频高度
     *
     * @return 视频高度
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * 获取视频宽度
     *
     * @return 视频宽度
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Every callback receives this view; the boolean from onError is returned to the editor's
     * error listener.
     */
    public interface PlaybackListener {

        /**
         * 播放发生错误时回调<br>
         *
         * @param editor The editor.
         * @return 错误回调的处理结果
         */
        boolean onError(EnhancePlaybackView editor, int what, int extra);

        /**
         * 回调播放进度
         *
         * @param position 当前位置
         */
        void onProgress(EnhancePlaybackView editor, int position);

        /**
         * 编辑器准备完成时回调
         *
         * @param editor 用于播放的 {@link EnhancePlaybackView}.
         */

        void onPrepared(EnhancePlaybackView editor);

        /**
         * 播放完成时回调
         *
         * @param editor The editor.
         */
        void onCompletion(EnhancePlaybackView editor);
    }

}
