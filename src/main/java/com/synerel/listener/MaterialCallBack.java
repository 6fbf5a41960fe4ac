/*
 * Extends ILanguage, so implementers must supply isEn as well as onDataChange.
 */
package com.synerel.listener;

public interface MaterialCallBack extends ILanguage {

    /**
     * 更新数据
     */
    void onDataChange();
}
