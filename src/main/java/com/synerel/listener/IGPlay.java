/*
 * Declares the operations the app expects from a wrapper around the Google Play Billing library:
 * setup with a listener, product and purchase queries, ordering, activity-result forwarding and
 * teardown. Purchases and purchase history come back as the billing library's own types. Product
 * lists and orders report through this package's callback interfaces instead.
 */
package com.synerel.listener;

import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.synerel.gplay.ISkuDeatilsCallBack;
import com.synerel.model.IOrderInfo;

import java.util.List;

public interface IGPlay {
    /**
     * Failure codes are negative: -201 for a failed product-details query and -200 for a failed
     * login.
     */
    int QUERY_SKUDETAILS_FAILED_CODE = -201;
    int LOGIN_FAILED_CODE =  -200;

    /**
     * Success codes are positive, which keeps them apart from the failure codes above; 201 and 200
     * tell the two order-success cases apart.
     */
    int ORDER_SUCCESS_BY_BE_PAYED = 201;

    int ORDER_SUCCESS_BY_VIP = 200;

    /**
     * apk 初始化,首次使用前初始化,配置数据
     *
     * @param iPlayListener
     */
    void init(IGPlayListener iPlayListener);

    /**
     *  查询应用内商品
     * @param productType
     * @param skuDeatilsCallBack
     */
    void queryInAppList(final String productType, final ISkuDeatilsCallBack skuDeatilsCallBack);

    /**
     * 查询本地订阅列表
     */
    List<Purchase> queryPurchasesSubs();

    /**
     * 查询本地应用内列表
     */
    List<Purchase> queryPurchasesInApp();

    /**
     * 试用下单
     * @param orderCallBack
     */
    void orderTry(final IOrderCallBack orderCallBack);

    /**
     * 根据订单详情生成订单下单
     * @param bean
     */
    void orderInAppById(final IOrderInfo bean, final IOrderCallBack orderCallBack);

    /**
     * 异步查询订阅商品
     * @param purchaseHistoryResponseListener
     */
    boolean queryPurchaseHistoryAsyncSubs(final PurchaseHistoryResponseListener purchaseHistoryResponseListener);

    /**
     * 异步查询应用内商品
     * @param purchaseHistoryResponseListener
     */
    boolean queryPurchaseHistoryAsyncInApp(final PurchaseHistoryResponseListener purchaseHistoryResponseListener);



    /**
     * 订阅商品列表
     * @param querySubCallBack
     */
    void querySubList(final IQuerySubCallBack querySubCallBack);


    /**
     * 回调处理
     * @param requestCode
     * @param resultCode
     * @param data
     */
    void onActivityResult(final int requestCode, final int resultCode, final Intent data);

    /**
     * 销毁
     */
    void recycle();

}
