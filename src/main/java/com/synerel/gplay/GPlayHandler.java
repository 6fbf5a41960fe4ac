/*
 * Adapts a SkuBilling instance bound to one activity to the IGPlay interface, and forwards
 * connection, product queries, purchase lookups and history requests to it. A purchase runs
 * through orderInAppById, which fetches SkuDetails if the order has none. It then goes to
 * orderSub, which starts the billing flow and, on success, records the product in VipManager and
 * saves the user before notifying the caller. These steps share the current order and callback
 * through fields, so a new order replaces the previous one. recycle drops the callback, blocks new
 * billing flows and releases SkuBilling.
 */
package com.synerel.gplay;

import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.app.billing.play.SkuBilling;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.alvaza.base.lib.utils.LogUtil;
import com.synerel.AppConfig;
import com.synerel.VipManager;
import com.synerel.listener.IGPlay;
import com.synerel.listener.IGPlayListener;
import com.synerel.listener.IOrderCallBack;
import com.synerel.listener.IQuerySubCallBack;
import com.synerel.model.IOrderInfo;
import com.synerel.model.UserInfoBean;
import com.synerel.model.UserResult;

import java.util.List;

public class GPlayHandler implements IGPlay {
    private String TAG = GPlayHandler.class.getSimpleName();
    private SkuBilling mSkuBilling;
    /**
     * Callback of the order in progress; orderTry and orderInAppById set it and recycle clears it,
     * after which success and failure results are dropped.
     */
    private IOrderCallBack mIOrderCallBack;

    /**
     * Order whose sku and order id are filled in by orderSub's success handler.
     */
    private IOrderInfo mIOrderInfo;
    private FragmentActivity mActivity;

    private UserResult.UserInfoBean tmp = null;

    /**
     * The stored user info is read only so it can be logged; the billing client is created here
     * with the activity, and init hands it the connection listener.
     */
    public GPlayHandler(FragmentActivity context) {
        mActivity = context;
        UserResult.UserInfoBean userInfo = VipManager.getInstance().getUserInfoBean();
        if (userInfo != null) {
            LogUtil.i(TAG, "GPlayHandler:userInfo: " + userInfo);
        }
        mSkuBilling = new SkuBilling(mActivity);
    }

    /**
     * Set by recycle; orderInAppById checks it before launching a billing flow, including when
     * SkuDetails arrive after recycling.
     */
    private boolean isRecycled = false;

    private void onOrderSubFailed(int responseCode, String failInfo) {
        if (mIOrderCallBack != null)
            mIOrderCallBack.onFailed(responseCode, failInfo);
    }


    private void onPayImp(String productId, String orderId, SkuDetails skuDetails, UserResult.UserInfoBean userInfo) {
    }

    private void onOrderSubSuccess(String sku, String orderId) {
        if (mIOrderCallBack != null)
            mIOrderCallBack.onSuccess(sku, orderId);
    }

    @Override
    public void orderTry(IOrderCallBack callBack) {
        // A trial order is created without details and reports success right away with an empty
        // sku and order id, without touching billing.
        mIOrderInfo = new IOrderInfo(null);
        mIOrderInfo.setType(IOrderInfo.Type.trySub);
        mIOrderCallBack = callBack;
        onOrderSubSuccess("", "");
    }

    private void orderSub(final SkuDetails skuDetails) {
        mSkuBilling.subscribe(mActivity, skuDetails, new IOrderCallBack() {
            @Override
            public void onFailed(int responseCode, String failInfo) {
                onOrderSubFailed(responseCode, failInfo);
            }

            @Override
            public void onSuccess(String sku, String orderId) {
                mIOrderInfo.setSku(sku, orderId);
                // These two product ids go to VipManager as subscriptions; every other sku is
                // recorded as an in-app purchase.
                if (TextUtils.equals(sku, "pid_vlever_1_month") || TextUtils.equals(sku, "pid_vlever_1_year")) {
                    VipManager.getInstance().addSub(sku);
                } else {
                    VipManager.getInstance().addInApp(sku);
                }
                // Saves the stored user back, or a new empty bean if none is stored, before the
                // caller's onSuccess runs.
                UserInfoBean userInfoBean1 = AppConfig.getUserInfo();
                AppConfig.saveUser(userInfoBean1 == null ? new UserInfoBean() : userInfoBean1);

                onOrderSubSuccess(sku, orderId);
            }
        });
    }

    @Override
    public void init(IGPlayListener gPlayListener) {
        mSkuBilling.connect(gPlayListener);
    }

    @Override
    public void queryInAppList(String skuId, ISkuDeatilsCallBack callBack) {
        mSkuBilling.querySkuById(skuId, callBack);
    }

    @Override
    public void querySubList(IQuerySubCallBack callBack) {
        mSkuBilling.querySubscriptions(callBack);
    }

    @Override
    public void orderInAppById(final IOrderInfo orderInfo, final IOrderCallBack callBack) {
        this.mIOrderCallBack = callBack;
        this.mIOrderInfo = orderInfo;
        // Orders that already carry SkuDetails go straight to the billing flow; otherwise the
        // details are looked up by id, stored on the order and then used.
        if (orderInfo.getSkuDetails() != null) {
            if (!isRecycled) {
                orderSub(orderInfo.getSkuDetails());
            }
        } else {
            mSkuBilling.querySkuById(orderInfo.getSkuId(), new ISkuDeatilsCallBack() {
                @Override
                public void onSkuDetails(SkuDetails skuDetailsList) {
                    orderInfo.setSkuDetails(skuDetailsList);
                    if (!isRecycled) {
                        orderSub(skuDetailsList);
                    }

                }

                @Override
                public void onFailed(int errorCode, String msg) {
                    // Lookup failures go to the callback passed in rather than the field, so they
                    // still arrive after recycle.
                    callBack.onFailed(errorCode, msg);
                }

            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public List<Purchase> queryPurchasesInApp() {
        return mSkuBilling.queryInAppPurchases();
    }

    @Override
    public List<Purchase> queryPurchasesSubs() {
        return mSkuBilling.querySubsPurchases();
    }

    @Override
    public boolean queryPurchaseHistoryAsyncSubs(PurchaseHistoryResponseListener listener) {
        return mSkuBilling.querySubsHistory(listener);
    }

    @Override
    public boolean queryPurchaseHistoryAsyncInApp(PurchaseHistoryResponseListener listener) {
        return mSkuBilling.queryInAppHistory(listener);
    }

    @Override
    public void recycle() {
        this.mIOrderCallBack = null;
        this.isRecycled = true;
        mSkuBilling.release();
    }
}
