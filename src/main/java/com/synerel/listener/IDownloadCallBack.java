/*
 * Callback with a success method that takes a BeanInfo, a failure method with no arguments, and a
 * running check.
 */
package com.synerel.listener;

import com.synerel.model.BeanInfo;

public interface IDownloadCallBack {
    /**
     * 成功回调
     *
     * @param bean
     */
    void onSuccess(BeanInfo bean);

    /**
     * 失败回调
     */
    void onFailed();

    /**
     * 下载IO是否开启
     */
    boolean isRunning();
}
