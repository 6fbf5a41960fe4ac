package com.dalrivio.publik.model;

/**
 * A named list item with an icon url (AE template list).
 */
public class ItemInfo {
    private String name;
    private String iconUrl;

    public ItemInfo(String name, String iconUrl) {
        this.name = name;
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
