package com.synerel.listener;

/**
 * Result of an order: the sku and its purchase token on success, else the billing response code
 * (or one of IGPlay's failure codes) and a message.
 */
public interface IOrderCallBack {

    void onFailed(int responseCode, String failInfo);

    void onSuccess(String sku, String purchaseToken);
}
