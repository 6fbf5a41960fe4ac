/*
 * Keeps at most one MediaPlayer at a time and reports start and stop to the listener. play stops
 * any current player, then prepares a new one synchronously from the path; only when that works
 * does it store, start and report it. stop releases the stored player and reports the stop, and
 * the completion callback also calls stop, so isPlaying just means a player is held. All three
 * methods lock on the instance.
 */
package com.dalrivio.publik.tts;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays a synthesised voice preview and reports when it starts and stops.
 */
public class AudioPlayer {

    private final TtsPlayListener mListener;
    private MediaPlayer mPlayer;

    public AudioPlayer(TtsPlayListener listener) {
        mListener = listener;
    }

    /**
     * False when the file can't be played.
     */
    public synchronized boolean play(String path) {
        // Any earlier player is released and onPlayStop fires before the new file is tried, even
        // if the new file then fails.
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The failed player was never stored, so it is released here because stop could not
            // reach it.
            player.release();
            return false;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        mPlayer = player;
        player.start();
        if (mListener != null) {
            mListener.onPlayStart();
        }
        return true;
    }

    public synchronized boolean isPlaying() {
        return mPlayer != null;
    }

    public synchronized void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            if (mListener != null) {
                mListener.onPlayStop();
            }
        }
    }
}
