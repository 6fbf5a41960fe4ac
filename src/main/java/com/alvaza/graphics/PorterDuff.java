package com.alvaza.graphics;

/**
 * Holds the blend modes (PorterDuff.Mode) of the engine's canvas; they are the Android modes.
 */
public class PorterDuff extends android.graphics.PorterDuff {
}
