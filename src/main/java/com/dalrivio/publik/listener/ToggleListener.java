/*
 * Single-method callback with no arguments and no result, named onToggle.
 */
package com.dalrivio.publik.listener;

public interface ToggleListener {
    void onToggle();
}
