/*
 * Exposes one boolean query, needVip, for implementers to answer.
 */
package com.synerel.listener;

public interface IVipCallBack {

    /**
     * 是否需要vip
     */
    boolean needVip();
}
