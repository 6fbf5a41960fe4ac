package com.alvaza.graphics;

/**
 * The engine's clip region, an Android region. Region.Op is the Android clip operation.
 */
public class Region extends android.graphics.Region {

    public Region() {
        super();
    }
}
