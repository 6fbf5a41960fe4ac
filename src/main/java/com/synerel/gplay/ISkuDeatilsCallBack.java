package com.synerel.gplay;

import com.android.billingclient.api.SkuDetails;

/**
 * Answer of a query for one sku: its details, or an error code (IGPlay.QUERY_SKUDETAILS_FAILED_CODE)
 * and the billing message.
 */
public interface ISkuDeatilsCallBack {

    void onSkuDetails(SkuDetails skuDetails);

    void onFailed(int errorCode, String msg);
}
