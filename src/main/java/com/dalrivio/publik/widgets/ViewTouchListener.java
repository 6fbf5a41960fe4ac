package com.dalrivio.publik.widgets;

/**
 * Finger down, move and up on a timeline scroll view.
 */
public interface ViewTouchListener {
    void onTouchDown();

    void onTouchMove();

    void onTouchUp();
}
