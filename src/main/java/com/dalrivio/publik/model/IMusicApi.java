package com.dalrivio.publik.model;

import org.json.JSONObject;

/**
 * A music category of the cloud music catalogue: the title (menu) shown in the category bar.
 */
public class IMusicApi {
    private String menu;

    public IMusicApi(String menu) {
        this.menu = menu;
    }

    /**
     * From a catalogue entry; its title is read from "name".
     */
    public IMusicApi(JSONObject object) {
        this(object.optString("name"));
    }

    public String getMenu() {
        return menu;
    }
}
