package com.dalrivio.lite.ae.model;

/**
 * Work a template asks for on each camera frame before it is composed, e.g. person
 * segmentation ("segment").
 */
public class PreProcessInfo {
    private final String type;

    public PreProcessInfo(String type) {
        this.type = type;
    }

    public boolean isSegment() {
        return "segment".equals(type);
    }
}
