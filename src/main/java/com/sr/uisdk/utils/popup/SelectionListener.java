/*
 * Callback run after a popup row is chosen or the popup closes.
 */
package com.sr.uisdk.utils.popup;

public interface SelectionListener {
    void onSelected();
}
