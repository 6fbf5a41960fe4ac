/*
 * Single-method callback with no arguments and no result, named onAction.
 */
package com.dalrivio.publik.listener;

public interface ActionListener {
    void onAction();
}
