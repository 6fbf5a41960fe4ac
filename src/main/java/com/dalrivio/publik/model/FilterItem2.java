package com.dalrivio.publik.model;

/**
 * A sound-effect item: its title and its id (a MusicFilterType ordinal).
 */
public class FilterItem2 {
    private String title;
    private int id;

    public FilterItem2(String title, int id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }
}
