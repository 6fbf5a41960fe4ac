package com.dalrivio.publik.model;

/**
 * An icon with a label. The icon is a drawable id written as a number when the adapter shows
 * resources, else an image path or url.
 */
public class TextIconItem {
    private String icon;
    private String text;

    public TextIconItem(String icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}
