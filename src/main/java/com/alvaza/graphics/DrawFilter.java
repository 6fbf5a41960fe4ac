package com.alvaza.graphics;

/**
 * A filter the canvas applies to every paint it draws with, as android.graphics.DrawFilter.
 */
public class DrawFilter extends android.graphics.DrawFilter {
}
