/*
 * Declares one method, showVip, which takes a flag named isGallery.
 */
package com.synerel.listener;

public interface IVipUICallBack {
    void showVip(boolean isGallery);
}
