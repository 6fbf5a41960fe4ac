package com.dalrivio.publik.model;

import java.io.Serializable;
import java.util.Map;

/**
 * The tag an applied effect (EffectInfo) carries: the url of its resource, its name, the name of
 * its category and the id (nId) that ties it to its timeline entry. A draft restored from JSON
 * gives it back as a map of these fields.
 */
public class EffectsTag implements Serializable {
    private String mUrl;
    private String mName;
    private String mEffectType;
    private int mNId;
    private int mIndex = -1;

    public EffectsTag(String url, String name, String effectType, int nId) {
        mUrl = url;
        mName = name;
        mEffectType = effectType;
        mNId = nId;
    }

    /**
     * The url of a tag restored as a map, null if it has none.
     */
    public static String getUrl(Map map) {
        Object url = map.get("mUrl");
        return url == null ? null : url.toString();
    }

    public String getUrl() {
        return mUrl;
    }

    public String getName() {
        return mName;
    }

    public String getEffectType() {
        return mEffectType;
    }

    public int getNId() {
        return mNId;
    }

    /**
     * Position of the effect in its list, -1 if not known.
     */
    public int getIndex() {
        return mIndex;
    }
}
