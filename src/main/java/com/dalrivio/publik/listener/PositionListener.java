/*
 * Single callback that receives a selected integer position.
 */
package com.dalrivio.publik.listener;

public interface PositionListener {
    void onPositionSelected(int position);
}
