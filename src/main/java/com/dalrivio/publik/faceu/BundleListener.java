/*
 * Callback that reports a newly selected bundle path along with an integer.
 */
package com.dalrivio.publik.faceu;

/**
 * @Description:faceu道具包接口类
 */
public interface BundleListener {
    void onBundleChanged(String path,int positon);
}
