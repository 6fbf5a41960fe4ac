/*
 * Wraps RecordMediaPlayer for one background Music item. It passes the base player's callbacks on
 * to listeners typed for MusicRecorder and gives the music's timeline bounds in milliseconds.
 * setMusic must run first, because the timeline accessors read the stored Music.
 * MusicRecorderGroup sets and clears the started flag.
 */
package com.alvaza.recorder;

import com.alvaza.Music;

import java.io.IOException;

final class MusicRecorder extends RecordMediaPlayer {

  private Music music;
  boolean started;

  public MusicRecorder() {
    logTag = "RecorderCore(Music)";
    initListeners();
  }

  public interface OnPreparedListener {
    void onPrepared(MusicRecorder mp);
  }

  public interface OnCompletionListener {
    void onCompletion(MusicRecorder mp);
  }

  public interface OnInfoListener {
    boolean onInfo(MusicRecorder mp, int what, int extra);
  }

  public interface OnErrorListener {
    boolean onError(MusicRecorder mp, int what, int extra);
  }

  /**
   * Releases the player and drops all listeners.
   */
  @Override
  public final void release() {
    super.release();
    completionListener2 = null;
    infoListener = null;
    errorListener2 = null;
    preparedListener = null;
  }

  private OnCompletionListener completionListener2;
  private OnInfoListener infoListener;
  private OnErrorListener errorListener2;
  private OnPreparedListener preparedListener;

  /**
   * Each adapter forwards to its MusicRecorder listener when one is set; without one, info and
   * error report false.
   */
  private void initListeners() {
    super.setInfoListener(new RecordMediaPlayer.OnInfoListener() {

      @Override
      public boolean onInfo(RecordMediaPlayer mp, int what, int extra) {
        if (infoListener != null)
          return infoListener.onInfo(MusicRecorder.this, what, extra);
        return false;
      }
    });
    super.setPreparedListener(new RecordMediaPlayer.OnPreparedListener() {

      @Override
      public void onPrepared(RecordMediaPlayer mp) {
        if (preparedListener != null)
          preparedListener.onPrepared(MusicRecorder.this);
      }
    });
    super.setCompletionListener(new RecordMediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(RecordMediaPlayer mp) {
        if (completionListener2 != null)
          completionListener2.onCompletion(MusicRecorder.this);
      }
    });
    super.setErrorListener(new RecordMediaPlayer.OnErrorListener() {

      @Override
      public boolean onError(RecordMediaPlayer mp, int what, int extra) {
        if (errorListener2 != null)
          return errorListener2.onError(MusicRecorder.this, what, extra);
        return false;
      }
    });
  }

  public MusicRecorder setMusic(Music music) throws IOException {
    this.music = music;
    setDataSource(music.getMusicPath());
    // The mix factor is stored as a percentage, so 80 becomes 0.8.
    native_setMixFactor(music.getMixFactor() / 100.0f);
    setAutoRepeat(true);
    setTimeRange(music.getTrimStart(), music.getTrimEnd());
    // The player is prepared and then paused, so it is ready but silent until MusicRecorderGroup
    // starts it.
    prepare();
    pause();
    return this;
  }

  public int getStartMillis() {
    // Timeline start is in seconds, so 1.5 gives 1500 ms.
    return (int) (music.getTimelineStart() * 1000.0f);
  }

  public Music startPlayback() {
    return music;
  }

  public int resetPosition() {
    int length = (int) (music.getTimelineEnd() * 1000.0f);
    // A non-positive timeline end means no upper limit, so MAX_VALUE is returned; 12.25 gives
    // 12250.
    return length > 0 ? length : Integer.MAX_VALUE;
  }
}
