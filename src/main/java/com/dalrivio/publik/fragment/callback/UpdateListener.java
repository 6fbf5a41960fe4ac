/*
 * Single-method callback interface that signals an update, with no arguments.
 */
package com.dalrivio.publik.fragment.callback;

public interface UpdateListener {
    void onUpdate();
}
