/*
 * Single callback that receives a changed integer index.
 */
package com.dalrivio.publik.listener;

public interface IndexListener {
    void onIndexChanged(int index);
}
