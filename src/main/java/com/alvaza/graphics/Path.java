package com.alvaza.graphics;

/**
 * The engine's path, an Android path.
 */
public class Path extends android.graphics.Path {

    public Path() {
        super();
    }
}
