package com.alvaza.graphics;

/**
 * The engine's transform matrix: the Android 3x3 matrix, so it can be handed straight to an
 * Android canvas.
 */
public class Matrix extends android.graphics.Matrix {

    public Matrix() {
        super();
    }
}
