package com.dalrivio.publik.model;

import com.alvaza.models.EffectType;

/**
 * An effect as the effect panels show it on the timeline: its filter, its range (seconds), its
 * colour and the id (nId) of its timeline entry, with its name, the name of its category and its
 * engine type.
 */
public class TimelineEffect {
    private int filterId;
    private float startTime;
    private float endTime;
    private int color;
    private int nId;
    private String name;
    private String typeName;
    private EffectType type;

    public TimelineEffect(int filterId, float startTime, float endTime, int color, int nId) {
        this.filterId = filterId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.color = color;
        this.nId = nId;
    }

    public int getFilterId() {
        return filterId;
    }

    public float getStartTime() {
        return startTime;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    public int getId() {
        return nId;
    }

    public int getNId() {
        return nId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Name of the category (e.g. freeze, transition).
     */
    public String getEffectType() {
        return typeName;
    }

    public void setEffectType(String typeName) {
        this.typeName = typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public EffectType getType() {
        return type;
    }

    public void setType(EffectType type) {
        this.type = type;
    }

    public void setEffectType(EffectType type) {
        this.type = type;
    }
}
