package com.dalrivio.api.manager;

/**
 * How an edit is exported: where to, whether it goes to the gallery, and the optional trailer.
 */
public class ExportConfiguration {
    /**
     * Folder of exported files; null uses the default folder.
     */
    public String saveDir;
    public boolean saveToAlbum = true;
    /**
     * Picture appended at the end of the video (null for none); durations in seconds.
     */
    public String trailerPath;
    public float trailerDuration;
    public float trailerFadeDuration;
    /**
     * Shorter side of the exported video, pixels.
     */
    private int videoMinSide = 720;
    private String artist;
    private String relative_path_audio;

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Folder of exported audio under the shared Music folder, as MediaStore's RELATIVE_PATH.
     */
    public String getRelative_path_audio() {
        return relative_path_audio;
    }

    public int getVideoMinSide() {
        return videoMinSide;
    }
}
