/*
 * Single-method callback with no arguments and no result, named onDismiss.
 */
package com.dalrivio.publik.listener;

public interface DismissListener {
    void onDismiss();
}
