package com.alvaza;

/**
 * Playback control shared by the players: times are in seconds.
 */
public interface PlayerControl {

    /**
     * Prepares playback of what was added; {@link PlayerListener#onPlayerPrepared()} follows.
     */
    void build();

    void start();

    /**
     * Seeks to the given time and starts.
     */
    void start(float time);

    void stop();

    void pause();

    void seekTo(float time);

    float getCurrentPosition();

    float getDuration();

    boolean isPlaying();

    void reset();

    void setOnPlaybackListener(PlayerListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    /**
     * Playback events; override the ones needed.
     */
    abstract class PlayerListener {

        public void onPlayerPrepared() {
        }

        /**
         * @return true when the error was handled
         */
        public boolean onPlayerError(int what, int extra) {
            return onPlayerError(what, extra, null);
        }

        /**
         * @param message what went wrong, may be null
         * @return true when the error was handled; false by default
         */
        public boolean onPlayerError(int what, int extra, String message) {
            return false;
        }

        public void onPlayerCompletion() {
        }

        /**
         * @param position current time in seconds
         */
        public void onGetCurrentPosition(float position) {
        }
    }

    interface OnInfoListener {
        /**
         * @return true when the info was handled
         */
        boolean onInfo(int what, int extra, Object obj);
    }

    interface OnSeekCompleteListener {
        /**
         * @param time position reached, in seconds
         */
        void onSeekComplete(float time);
    }
}
