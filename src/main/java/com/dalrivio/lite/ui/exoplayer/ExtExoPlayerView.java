package com.dalrivio.lite.ui.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The looping preview video of a template card, played from its url by Android's VideoView.
 * OnPlayListener hears when the first frames play, so the card can hide its cover.
 */
public class ExtExoPlayerView extends VideoView {
    private String mUrl;
    /**
     * The url the view holds now; VideoView itself calls start once it is prepared.
     */
    private String mLoadedUrl;
    private OnPlayListener mListener;
    private int mPausedPosition = -1;

    public interface OnPlayListener {
        void onStarted();
    }

    public ExtExoPlayerView(Context context) {
        this(context, null);
    }

    public ExtExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                if (mListener != null) {
                    mListener.onStarted();
                }
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The cover stays shown; nothing else to do for a preview.
                return true;
            }
        });
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setListener(OnPlayListener listener) {
        mListener = listener;
    }

    /**
     * Plays the url, opening it first when it is new.
     */
    @Override
    public void start() {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        if (!mUrl.equals(mLoadedUrl)) {
            mLoadedUrl = mUrl;
            mPausedPosition = -1;
            setVideoURI(Uri.parse(mUrl));
        }
        super.start();
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mPausedPosition = getCurrentPosition();
        }
        super.pause();
    }

    /**
     * Goes on from where pause left it.
     */
    @Override
    public void resume() {
        if (mPausedPosition >= 0) {
            seekTo(mPausedPosition);
            super.start();
            mPausedPosition = -1;
        }
    }

    public void stop() {
        mPausedPosition = -1;
        mLoadedUrl = null;
        stopPlayback();
    }
}
