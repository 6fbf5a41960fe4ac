package com.dalrivio.publik.model.bean;

/**
 * One template of a catalogue page, as the backend sends it: its file, cover, name, preview video,
 * size, update time and how many pictures, texts and videos it needs.
 */
public class DataBean {
    private String name;
    private String file;
    private String cover;
    private String video;
    private int width;
    private int height;
    private long updatetime;
    private int picture_need;
    private int text_need;
    private int video_need;

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }

    public String getCover() {
        return cover;
    }

    public String getVideo() {
        return video;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public int getPicture_need() {
        return picture_need;
    }

    public int getText_need() {
        return text_need;
    }

    public int getVideo_need() {
        return video_need;
    }
}
