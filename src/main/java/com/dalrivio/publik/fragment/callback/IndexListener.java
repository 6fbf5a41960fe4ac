/*
 * Callback interface that reports a new index through onIndexChanged.
 */
package com.dalrivio.publik.fragment.callback;

public interface IndexListener {

    void onIndexChanged(int index);
}
