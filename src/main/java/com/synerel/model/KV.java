/*
 * A key and value set once in the constructor, which EventUtils logs together as key=value.
 */
package com.synerel.model;

/**
 * One parameter of an analytics event.
 */
public class KV {
    private String key;
    private String value;

    public KV(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
