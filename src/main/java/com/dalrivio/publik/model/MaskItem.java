package com.dalrivio.publik.model;

/**
 * A mask shape of the mask panel: its name and its icon resource (0 = no icon).
 */
public class MaskItem {
    private String name;
    private int iconId;

    public MaskItem(String name, int iconId) {
        this.name = name;
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }
}
