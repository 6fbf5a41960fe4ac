package com.synerel.listener;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Answer of the subscription list query: the sku details, or null when the query failed.
 */
public interface IQuerySubCallBack {

    void onSuccess(List<SkuDetails> skuDetailsList);
}
