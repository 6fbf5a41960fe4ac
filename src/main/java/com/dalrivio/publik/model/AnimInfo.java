package com.dalrivio.publik.model;

/**
 * One animation entry of an animation list: its name and its cover (a drawable id written as a
 * number, or an image path/url).
 */
public class AnimInfo {
    private String name;
    private String cover;

    public AnimInfo(String name, String cover) {
        this.name = name;
        this.cover = cover;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }
}
