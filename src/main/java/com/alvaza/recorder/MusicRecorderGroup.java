/*
 * Keeps the background music players of a recording in step with the recording timeline. On its
 * first call, update starts each prepared player. Later calls pause a player outside its timeline
 * range and seek it when it drifts by more than a second. onRecordStateChange pauses all players
 * and freezes update while active is true, and resumes or rewinds them when active turns false.
 * Players are matched to Music by reference.
 */
package com.alvaza.recorder;

import com.alvaza.Music;
import com.alvaza.recorder.modal.PlaybackListener;
import com.alvaza.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class MusicRecorderGroup implements PlaybackListener {
  private long timeline;
  private boolean active;
  private final List<MusicRecorder> players;

  MusicRecorderGroup() {
    players = new ArrayList<MusicRecorder>();
  }

  @Override
  public void setSpeed(double speed) {
    for (MusicRecorder player : players) {
      // Player speed is the inverse of the given speed: 2.0 gives 0.5.
      player.setSpeed(1.0 / speed);
    }
  }

  public synchronized void update(long timeline) {
    // While active, which onRecordStateChange sets when recording is true, the timeline does not
    // advance and the players stay paused.
    if (active)
      return;
    this.timeline = timeline;
    int position;
    for (MusicRecorder player : players) {
      if (!player.isPrepared())
        continue;
      if (!player.started) {
        player.started = true;
        player.start();
        if (!RecorderManager.getInstance().isSyncStartEnabled()) {
          // Without sync start, the player's zero point is the timeline value at which it first
          // started.
          player.startPosition = timeline;
        }
      } else {
        position = (int) ((this.timeline - player.startPosition));
        if (position < player.getStartMillis() || position > player.resetPosition()) // outside the music's timeline range
        {
          if (player.isPlaying())
            player.pause();
        } else {
          // Example: startPosition 2000, timeline 9000, start 1500 ms and duration 4000 give
          // position 7000, then (7000 - 1500) % 4000 = 1500 ms into the track.
          position = (position - player.getStartMillis()) % player.getDuration();
          if (player.isPrepared() && Math.abs(player.getCurrentPosition() - position) > 1000) {
            Log.d("RecorderCore(Music)",
                    "Player seek, current:" + player.getCurrentPosition() + ", update pts:" + position);
            player.seekTo(position);
            player.pause();
          }
          if (!player.isPlaying())
            player.start();
        }
      }
    }
  }

  synchronized void setRecorder(Recorder recorder) {
    for (MusicRecorder player : players) {
      // With the mic disabled, players get no recorder.
      player.setRecorder(RecorderManager.getInstance().isMicEnabled() ? recorder : null);
    }
  }

  @Override
  public synchronized void onRecordStateChange(boolean recording, boolean restart) {
    this.active = recording;
    if (recording) {
      for (MusicRecorder player : players) {
        if (player.isPlaying()) {
          player.pause();
        }
      }
    } else {
      // A restart clears each player's start state and the timeline so the next update starts them
      // afresh, then re-attaches the current recorder.
      if (restart) {
        for (MusicRecorder player : players) {
          player.started = false;
          player.startPosition = 0;
          timeline = 0;
        }
        setRecorder(RecorderManager.getInstance().getRecorder());
      } else {
        for (MusicRecorder player : players) {
          if (!player.isPlaying())
            player.start();
        }
      }
    }
  }

  public synchronized boolean clear() {
    if (players.size() > 0) {
      for (MusicRecorder player : players) {
        player.reset();
        player.release();
      }
      players.clear();
      return true;
    }
    return false;
  }

  public synchronized boolean addMusic(Music music) {
    for (MusicRecorder player : players) {
      if (player.startPlayback() == music) {
        return true;
      }
    }
    MusicRecorder player = new MusicRecorder();
    try {
      player.setMusic(music);
    } catch (IOException e) {
      e.printStackTrace();
      player.release();
      return false;
    }
    players.add(player);
    return true;
  }

  public synchronized void reset() {
    timeline = 0;
    active = false;
    for (MusicRecorder player : players) {
      player.started = false;
    }
  }

  public boolean removeMusic(Music musicPlayBack) {
    synchronized (this) {
      for (int i = 0; i < players.size(); i++) {
        MusicRecorder player = players.get(i);
        if (player.startPlayback() == musicPlayBack) {
          player.reset();
          player.release();
          players.remove(i);
          return true;
        }
      }
    }
    return false;
  }
}
