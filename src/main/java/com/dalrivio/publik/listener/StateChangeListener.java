/*
 * Single callback reporting an index together with two boolean flags.
 */
package com.dalrivio.publik.listener;

public interface StateChangeListener {
    void onChange(int index, boolean flag, boolean toWhom);
}
