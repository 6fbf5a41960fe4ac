/*
 * Plays one audio file through VirtualAudio with a media-player style API. setDataSource wraps the
 * path in a Music, resets the VirtualAudio and adds the Music; the volume, filter, speed and trim
 * setters then act on that Music. VirtualAudio callbacks are routed to whichever listeners are
 * stored when each callback fires, so listeners may be set before or after the source. build
 * follows configuration, and release drops both the VirtualAudio and the Music.
 */
package com.alvaza;

import android.content.Context;
import android.util.Log;

import com.alvaza.exception.InitializeException;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.MusicFilterType.MusicReverbOption;
import com.alvaza.utils.aefragment.CoreConfigStore;

/**
 * 通过audio core进行音频播放
 */
public class MusicPlayer {
    private VirtualAudio virtualAudio;
    private OnErrorListener errorListener;
    private OnProgressListener progressListener;
    private OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;
    /**
     * The single current source; null before setDataSource, after a failed add, and after reset or
     * release.
     */
    private Music music;

    public MusicPlayer(final Context context) {
        // Initializes the core config when the SDK is not yet initialized; a failure is logged and
        // construction goes on.
        if (!AlvaZa.isInitialized()) {
            try {
                CoreConfigStore.initialize(context);

            } catch (InitializeException e) {
                e.printStackTrace();
                Log.e("MusicPlayer", "MusicPlayer : AlvaZa  not be initialized....");
            }
        }
        virtualAudio = new VirtualAudio(context);

        // The callbacks read the listener fields at call time, so a listener set later still
        // receives later events.
        virtualAudio.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerPrepared() {
                if (preparedListener != null) {
                    preparedListener.onPrepared(MusicPlayer.this);
                }
            }

            @Override
            public void onGetCurrentPosition(float position) {
                if (progressListener != null) {
                    progressListener.onProgress(MusicPlayer.this, position);
                }
            }

            @Override
            public void onPlayerCompletion() {
                if (completionListener != null) {
                    completionListener.onCompletion(MusicPlayer.this);
                }
            }

            @Override
            public boolean onPlayerError(int what, int extra, String message) {
                if (errorListener != null) {
                    return errorListener.onError(MusicPlayer.this, what, extra, message);
                }
                // Without an error listener, the default PlayerListener handling decides the
                // result.
                return super.onPlayerError(what, extra, message);
            }
        });
    }

    /**
     * 操作已经结束，进行build操作
     */
    public void build() {
        this.virtualAudio.build();
    }

    public float getCurrentPosition() {
        return this.virtualAudio.getCurrentPosition();
    }

    public float getDuration() {
        return this.virtualAudio.getDuration();
    }

    public boolean isPlaying() {
        return this.virtualAudio.isPlaying();
    }

    public void pause() {
        this.virtualAudio.pause();
    }

    /**
     * Unlike reset, this drops the VirtualAudio itself as well as the Music.
     */
    public void release() {
        if (virtualAudio != null) {
            this.virtualAudio.cleanUp();
            virtualAudio = null;
        }
        if (music != null) {
            music = null;
        }
    }

    public void reset() {
        // Keeps the VirtualAudio for reuse but forgets the Music, so a new setDataSource is needed
        // before the setters act again.
        this.virtualAudio.reset();
        if (music != null) {
            music = null;
        }
    }

    /**
     * @param second 跳转的秒数
     */
    public void seekTo(float second) {
        if (virtualAudio != null) {
            this.virtualAudio.seekTo(second);
        }
    }

    /**
     * 是否循环播放
     *
     * @param autoRepeat true 循环播放<br/>false 不循环播放
     */
    public void setAutoRepeat(boolean autoRepeat) {
        this.virtualAudio.setAutoRepeat(autoRepeat);
    }


    /**
     * 设置播放路径
     *
     * @param musicPath 音频文件路径
     */
    public void setDataSource(String musicPath) {
        // Duration 0 makes the Music probe the file for its length.
        setDataSource(musicPath, 0.0f);
    }


    /**
     * 设置播放音乐和播放时长
     *
     * @param path     音乐路径
     * @param duration 音乐时长
     */
    public void setDataSource(String path, float duration) {
        // A duration <= 0 counts as unknown and the file is probed; a positive one is used as
        // given.
        if (duration <= 0) {
            music = new Music(path);
        } else {
            music = new Music(path, duration);
        }
        // Reset clears any earlier source before the new Music is added.
        this.virtualAudio.reset();
        try {
            this.virtualAudio.addMusic(music);
        } catch (InvalidArgumentException e) {
            // A rejected Music is dropped, so later setters do nothing; the error goes to the
            // listener with what -9, extra 0 and the exception message, or to the log if no
            // listener is set.
            music = null;
            if (errorListener != null)
                errorListener.onError(MusicPlayer.this, -9, 0, e.getMessage());
            else
                Log.e("MusicPlayer", "setDataSource : " + e.getMessage());
        }
    }

    /**
     * 设置混音factor 用来设置播放音量，
     *
     * @param factor 范围1~100 对应的音量是0.0-1.0
     */
    public void setFactor(int factor) {
        if (music != null) {
            music.setMixFactor(factor);
        }
    }

    /**
     * 设置音效滤镜
     *
     * @param filterType 音效滤镜类型，默认{@link MusicFilterType#MUSIC_FILTER_NORMAL}无变化
     * @see #setMusicFilter(MusicFilterType, float, MusicFilterType.MusicReverbOption[], MusicFilterType.MusicReverbOption[])
     */
    public void setMusicFilter(MusicFilterType filterType) {
        // 0.5 is the original pitch; it is used only with the CUSTOM type.
        setMusicFilter(filterType, 0.5f);
    }

    /**
     * 设置音效滤镜
     *
     * @param filterType 音效滤镜类型，默认{@link MusicFilterType#MUSIC_FILTER_NORMAL}无变化
     * @param pitch      音调 取值 [0.0,1.0] 0.5为原音 filterType为  MusicFilterType#MUSIC_FILTER_CUSTOM 有效
     * @see #setMusicFilter(MusicFilterType, float, MusicFilterType.MusicReverbOption[], MusicFilterType.MusicReverbOption[])
     */
    public void setMusicFilter(MusicFilterType filterType, float pitch) {
        setMusicFilter(filterType, pitch, null, null);
    }

    /**
     * 设置音效滤镜
     *
     * @param filterType 音效滤镜类型，默认{@link MusicFilterType#MUSIC_FILTER_NORMAL}无变化
     * @param pitch      音调 取值[0.0f,1.0f}
     * @param echo       回声参数
     * @param reverb     混响参数
     * <p/>对于音效滤镜 音调、回声、混响
     * <li>{@link MusicFilterType#MUSIC_FILTER_CUSTOM}
     */
    public void setMusicFilter(MusicFilterType filterType, float pitch, MusicReverbOption[] echo, MusicReverbOption[] reverb) {
        // A null type is ignored here instead of being mapped to NORMAL, and nothing happens
        // before a source is set.
        if (music != null && filterType != null) {
            music.setMusicFilter(filterType, pitch, echo, reverb);
        }
    }

    public void setOnCompletionListener(OnCompletionListener completionlistener) {
        this.completionListener = completionlistener;
    }

    public void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setOnInfoListener(final OnInfoListener listener) {

        // Each call replaces the info listener on VirtualAudio; with a null listener onInfo
        // returns false.
        this.virtualAudio.setOnInfoListener(new PlayerControl.OnInfoListener() {

            @Override
            public boolean onInfo(int what, int extra, Object obj) {
                if (listener != null) {
                    return listener.onInfo(MusicPlayer.this, what, extra, obj);
                }
                return false;
            }
        });

    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.preparedListener = onPreparedListener;
    }

    public void setProgressListener(OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Applies a fixed speed with pitch changing, which clears any speed curve on the Music.
     */
    public void setSpeed(float speed) {
        music.setSpeed(speed);
    }

    /**
     * 选取素材时长的某个时间段内的音频部分
     * 默认为整个音频时长内的声音进行播放
     *
     * @param start 开始时间，单位秒
     * @param end   结束时间，单位秒
     * @return 是否设置成功
     */
    public boolean setTimeRange(float start, float end) {
        // Returns false when no source is set; otherwise the trim range is applied in seconds.
        if (music != null) {
            music.setTimeRange(start, end);
            return true;
        }
        return false;
    }

    /**
     * @param volume 最大音量为1 最小为0
     * @return 是否设置成功 如果music为空则失败
     */
    public boolean setVolume(float volume) {
        if (music != null) {
            // Volume is clamped to [0,1] and truncated to a factor of 0..100, e.g. 0.456 gives 45
            // and 1.5 gives 100.
            volume = Math.max(0.0f, Math.min(1.0f, volume));
            int factor = (int) (volume * 100.0f);
            music.setMixFactor(factor);
            return true;
        }
        return false;
    }

    /**
     * 开始播放
     */
    public void start() {
        this.virtualAudio.start();
    }

    /**
     * 停止播放
     */
    public void stop() {
        this.virtualAudio.stop();
    }

    public interface OnCompletionListener {
        /**
         * 播放完成回调
         *
         * @param mp
         */
        void onCompletion(MusicPlayer mp);
    }

    /**
     * The value returned by onError becomes the result of the player's onPlayerError callback.
     */
    public interface OnErrorListener {
        /**
         * 播放错误回调
         *
         * @param mp
         * @param what  类型
         * @param extra 错误码
         * @param obj   错误参数
         * @return
         */
        boolean onError(MusicPlayer mp, int what, int extra, Object obj);
    }

    /**
     * 播放过程信息回调
     */
    public interface OnInfoListener {
        boolean onInfo(MusicPlayer mp, int what, int extra, Object obj);
    }


    public interface OnPreparedListener {
        /**
         * 播放已准备
         *
         * @param mp 播放器控制引用
         */
        void onPrepared(MusicPlayer mp);

    }

    public interface OnProgressListener {
        /**
         * 播放进度回调
         *
         * @param mp
         * @param time 当前的时间，单位秒
         */
        void onProgress(MusicPlayer mp, float time);
    }
}
