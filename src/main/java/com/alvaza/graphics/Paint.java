package com.alvaza.graphics;

/**
 * The engine's paint: an Android paint that also takes the engine's mask filters
 * ({@link BlurMaskFilter}, {@link TypedMaskFilter}).
 */
public class Paint extends android.graphics.Paint {

    public Paint() {
        super();
    }
}
