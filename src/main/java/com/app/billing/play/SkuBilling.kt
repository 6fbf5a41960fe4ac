/*
 * Wraps the Google Play Billing client so the app can list two subscription products, look up any
 * product by id, launch a purchase and confirm completed purchases. connect must run first: it
 * builds the client, registers purchasesUpdatedListener and forwards connection state to an
 * IGPlayListener, and subscribe, querySubscriptions and querySkuById dereference the client with
 * !!, so they throw if it has not run. subscribe stores an IOrderCallBack. Purchase results then
 * arrive in purchasesUpdatedListener, unacknowledged purchases are acknowledged, and
 * AcknowledgeListener reports success or failure to that stored callback. The released flag, once
 * set, makes every asynchronous callback return without notifying anyone.
 */
package com.app.billing.play

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.alvaza.base.lib.utils.LogUtil
import com.synerel.gplay.ISkuDeatilsCallBack
import com.synerel.listener.IGPlayListener
import com.synerel.listener.IOrderCallBack
import com.synerel.listener.IQuerySubCallBack

class SkuBilling(private var context: Context) {

    companion object

    private val tag = "SkuBilling"
    private val skuIds = ArrayList<String>()
    private var pendingSkuDetails: SkuDetails? = null
    private var billingClient: BillingClient? = null
    /**
     * Once true it stays true, because nothing sets it back. Purchase updates, acknowledgement
     * responses, SKU queries and both connection callbacks then return early without calling any
     * listener.
     */
    private var released = false
    /**
     * Returns the callback from the most recent subscribe call. Before any subscribe it is null,
     * so the ?. calls that use it drop results silently.
     */
    val callBack: IOrderCallBack?
        get() = orderCallBack

    private var orderCallBack: IOrderCallBack? = null

    /**
     * Registered on the client in connect. The client calls it with the outcome of each
     * launchBillingFlow and with other purchase updates.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            LogUtil.e(tag, "onPurchasesUpdated:  " + billingResult.responseCode + " 结果：" + billingResult + " > 订单列表" + purchases)

            if (released) {
                return@PurchasesUpdatedListener
            }

            // An OK result that comes with a null list does not match this branch. It falls to the
            // final else, which calls onFailed with the OK code.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                LogUtil.e(tag, "onPurchasesUpdated:下单并支付成功")
                val size = purchases!!.size
                if (size > 0) {
                    for (purchase in purchases!!) {
                        LogUtil.e(tag, "onPurchasesUpdated: 订单详情:$purchase")
                        val purchaseState = purchase.purchaseState

                        // Success is not reported here. For purchased, unacknowledged items it is
                        // reported only after the acknowledgement succeeds, through
                        // AcknowledgeListener. Purchases already acknowledged produce no callback,
                        // and pending ones are only logged.
                        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                            if (!purchase.isAcknowledged) {
                                // Only the first SKU of the purchase is passed on as the product
                                // id.
                                val productId = purchase.skus[0]
                                val purchaseToken = purchase.purchaseToken

                                //已支付待确认
                                acknowledge(productId, purchaseToken)
                            }
                        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                            Log.e(tag, "onPurchasesUpdated: 待处理的订单:" + purchase.skus[0])

                        }
                    }
                } else {
                    Log.e(tag, "onPurchasesUpdated:订单列表null")
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                callBack?.onFailed(billingResult.responseCode, billingResult.debugMessage)
                Log.e(tag, "onPurchasesUpdated:用户主动取消")
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                callBack?.onFailed(billingResult.responseCode, billingResult.debugMessage)
                Log.e(tag, "onPurchasesUpdated: 订阅失败：" + billingResult.debugMessage)
            } else {
                callBack?.onFailed(billingResult.responseCode, billingResult.debugMessage)
                Log.e(tag, "onPurchasesUpdated:未知状态:" + billingResult.responseCode + " msg:" + billingResult.debugMessage)
            }
        }

    init {
        skuIds.add("pid_vlever_1_month")
        skuIds.add("pid_vlever_1_year")
    }

    /**
     * Asks the client for the purchases it holds for the given type. Returns null when connect has
     * not run or the result is not OK, and otherwise returns the list. As a side effect it
     * acknowledges any purchased but unacknowledged entry, so onSuccess may later fire for those.
     */
    private fun queryPurchases(skuType: String): List<Purchase>? {
        if (billingClient == null) {
            return null
        }

        var purchasesResult: Purchase.PurchasesResult? = null
        purchasesResult = billingClient?.queryPurchases(skuType)


        var purchaseList: List<Purchase>? = null

        if (purchasesResult != null && purchasesResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchaseList = purchasesResult.getPurchasesList()

            Log.e(tag, "queryPurchases: $skuType purchaseList:$purchaseList")


            // A null purchases list is iterated as an empty one.
            for (purchase in purchaseList ?: listOf()) {
                val purchaseState = purchase.purchaseState
                LogUtil.i(tag, "queryPurchases: 已订阅?：$purchaseState >$purchase")

                if (purchaseState == Purchase.PurchaseState.PURCHASED) {

                    // 处理未确认的购买.
                    if (!purchase.isAcknowledged) {

                        val productId = purchase.skus[0]
                        val purchaseToken = purchase.purchaseToken
                        acknowledge(productId, purchaseToken)
                    }
                } else {
                    Log.e(tag, "未支付的订单:" + purchase.skus[0])

                }
            }
        }


        return purchaseList
    }

    /**
     * Captures the product id and token so that the asynchronous response can report which
     * purchase was confirmed.
     */
    private inner class AcknowledgeListener(
        private val productId: String,
        private val purchaseToken: String
    ) : AcknowledgePurchaseResponseListener {

        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
            Log.e(
                tag,
                "onAcknowledgePurchaseResponse:" + billingResult.responseCode + " >msg:" + billingResult.debugMessage
            )
            if (released) {
                return
            }

            // An OK response gives onSuccess(productId, purchaseToken). Any other code is passed
            // to onFailed together with the debug message.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // 处理购买的物品.
                callBack?.onSuccess(productId, purchaseToken)

            } else {
                Log.e(
                    tag,
                    "onAcknowledgePurchaseResponse:确认购买失败,responseCode:" + billingResult.responseCode + ",msg:" + billingResult.debugMessage
                )
                callBack?.onFailed(billingResult.responseCode, billingResult.debugMessage)
            }

        }
    }

    /**
     * Does nothing if connect has not created the client. Only the purchase token goes into the
     * request, and the product id is kept for the result callback.
     */
    private fun acknowledgePurchase(
        productId: String,
        purchaseToken: String,
        developerPayload: String?
    ) {
        if (billingClient == null) {
            return
        }

        val params =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        Log.e(tag, "acknowledgePurchase:$params")

        billingClient?.acknowledgePurchase(
            params,
            AcknowledgeListener(productId, purchaseToken)
        )
    }


    /**
     * Only sets the flag. The client and its connection are left as they are.
     */
    fun release() {
        released = true
    }


    /**
     * The result of the purchase is not returned here. It arrives later in
     * purchasesUpdatedListener. If the launch fails, the code is only logged and the callback is
     * not told.
     */
    fun subscribe(activity: Activity, skuDetails: SkuDetails, callBack: IOrderCallBack) {
        pendingSkuDetails = skuDetails

        Log.e(tag, "orderSub: $skuDetails")


        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        val responseCode = billingClient!!.launchBillingFlow(activity, flowParams).responseCode
        Log.e(tag, "orderSub: " + billingClient!!)
        // The callback is stored after the launch call returns. The listener reads it through
        // callBack once the purchase result comes in.
        orderCallBack = callBack
        Log.e(
            tag,
            "orderSub: " + if (responseCode == BillingClient.BillingResponseCode.OK) "下单请求成功" else "下单请求失败"
        )
    }


    /**
     * Each call builds a new client and replaces the previous reference. enablePendingPurchases
     * lets the client deliver purchases in the PENDING state, which the listener logs.
     */
    fun connect(igPlayListener: IGPlayListener) {
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.e(tag, "onBillingServiceDisconnected: $this")
                if (!released && igPlayListener != null) {
                    igPlayListener.onBillingServiceDisconnected()
                }
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.e(
                    tag,
                    "onBillingSetupFinished: 初始化:" + billingResult.responseCode + " >" + billingResult.debugMessage
                )

                if (!released && igPlayListener != null) {
                    igPlayListener.onBillingSetupFinished(billingResult)
                }

            }
        })
    }

    /**
     * Returns true even when connect has not run. In that case the call is skipped and the
     * listener is never invoked.
     */
    fun querySubsHistory(listener: PurchaseHistoryResponseListener): Boolean {
        billingClient?.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, listener)
        return true
    }

    /**
     * Same as querySubsHistory but for in-app products. It also returns true whether or not the
     * client exists.
     */
    fun queryInAppHistory(listener: PurchaseHistoryResponseListener): Boolean {
        billingClient?.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, listener)
        return true
    }

    /**
     * 查询订阅商品列表
     */
    fun querySubscriptions(
        callBack: IQuerySubCallBack
    ) {
        // Queries the same two product ids that init adds to skuIds, always as the SUBS type.
        val skuList = ArrayList<String>()
        skuList.add("pid_vlever_1_month")
        skuList.add("pid_vlever_1_year")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        billingClient!!.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->
            LogUtil.i(
                tag,
                "onSkuDetailsResponse: " + billingResult + " > code:" + billingResult.responseCode + " >" + billingResult.debugMessage
            )
            if (released) {
                return@querySkuDetailsAsync
            }

            // On OK with a non-empty list, the whole list is passed on. On an error or an empty
            // result, onSuccess(null) is called, so callers detect failure by the null argument.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size > 0) {
                callBack.onSuccess(skuDetailsList)


                for (skuDetails in skuDetailsList) {
                    val sku = skuDetails.sku
                    val price = skuDetails.price
                    LogUtil.i(
                        tag,
                        "onSkuDetailsResponse: $sku  price：$price  原价:${skuDetails.originalPriceAmountMicros} getOriginalPrice:${skuDetails.originalPrice} jiage:${skuDetails.priceAmountMicros} >or${skuDetails.originalPriceAmountMicros} skuDetails:$skuDetails json:${skuDetails.originalJson}"
                    )
                }

            } else {
                Log.e(
                    tag,
                    "onSkuDetailsResponse: 查询订阅列表失败：" + billingResult.responseCode + " msg:" + billingResult.debugMessage
                )
                callBack.onSuccess(null)

            }
        }
    }


    fun querySkuById(
        skuId: String,
        callback: ISkuDeatilsCallBack
    ) {
        LogUtil.i(tag, "querySkuById:$skuId")


        val skuList = ArrayList<String>()
        skuList.add(skuId)
        val params = SkuDetailsParams.newBuilder()
        // The product type is chosen from the id. The two subscription ids map to SUBS, and any
        // other id maps to INAPP. For example, "pid_vlever_1_year" is queried as SUBS.
        val skuType = if (TextUtils.equals(
                skuId,
                "pid_vlever_1_month"
            ) || TextUtils.equals(skuId, "pid_vlever_1_year")
        ) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        params.setSkusList(skuList).setType(skuType)


        billingClient!!.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->
            LogUtil.i(
                tag,
                "querySkuById: " + billingResult.responseCode + " >" + billingResult.debugMessage
            )

            if (released) {
                return@querySkuDetailsAsync
            }

            Log.e(
                tag,
                "querySkuById:  商品详情：$skuDetailsList skuId：$skuId skuType:$skuType"
            )
            // Only the first returned detail reaches the callback. Failures report the fixed code
            // -201 instead of the billing response code.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size > 0) {
                val skuDetails = skuDetailsList[0]
                Log.e(tag, "querySkuById:  商品详情：$skuDetails")
                if (callback != null) {
                    callback.onSkuDetails(skuDetails)
                }
            } else {
                Log.e(
                    tag,
                    "querySkuById: 商品详情失败：" + billingResult.responseCode + " msg:" + billingResult.debugMessage
                )
                callback?.onFailed(-201, billingResult.debugMessage)
            }
        }
    }

    /**
     * 确认订单
     */
    fun acknowledge(pid: String, purchaseToken: String) {
        // 确认购买结果
        acknowledgePurchase(pid, purchaseToken, null)
    }

    /**
     * Returns null when there is no client or the query is not OK, and acknowledges
     * pending-confirmation purchases as a side effect.
     */
    fun queryInAppPurchases(): List<Purchase>? {
        return queryPurchases(BillingClient.SkuType.INAPP)
    }


    /**
     * Same as queryInAppPurchases but for subscriptions, with the same null and acknowledgement
     * behaviour.
     */
    fun querySubsPurchases(): List<Purchase>? {
        return queryPurchases(BillingClient.SkuType.SUBS)
    }


}
