package com.synerel;

import com.android.billingclient.api.Purchase;
import com.synerel.model.UserResult;

import java.util.ArrayList;
import java.util.List;

/**
 * VIP state of the user, decided from the Google Play purchases: any paid subscription, or the
 * forever in-app item. Other in-app items (materials) don't make a VIP.
 */
public class VipManager {
    /**
     * The one-time in-app item that makes a VIP for ever.
     */
    private static final String SKU_FOREVER = "vip_vlever_forever";
    private static VipManager sInstance;
    private final List<String> mSubs = new ArrayList<>();
    private final List<String> mInApps = new ArrayList<>();

    public static synchronized VipManager getInstance() {
        if (sInstance == null) {
            sInstance = new VipManager();
        }
        return sInstance;
    }

    /**
     * The account backend's user in its older reply type (UserResult). FunctionManager saves the
     * backend's user in AppConfig, so there is none here.
     */
    public UserResult.UserInfoBean getUserInfoBean() {
        return null;
    }

    /**
     * Sets the owned skus from the purchases Play holds: only purchases in the PURCHASED state
     * count. A null list means the query could not be made, and leaves that kind as it was.
     */
    public synchronized void init(List<Purchase> subs, List<Purchase> inApps) {
        if (subs != null) {
            mSubs.clear();
            addPurchased(mSubs, subs);
        }
        if (inApps != null) {
            mInApps.clear();
            addPurchased(mInApps, inApps);
        }
    }

    private void addPurchased(List<String> skus, List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                for (String sku : purchase.getSkus()) {
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
            }
        }
    }

    /**
     * A subscription just bought and acknowledged.
     */
    public synchronized void addSub(String sku) {
        if (!mSubs.contains(sku)) {
            mSubs.add(sku);
        }
    }

    /**
     * An in-app item just bought and acknowledged.
     */
    public synchronized void addInApp(String sku) {
        if (!mInApps.contains(sku)) {
            mInApps.add(sku);
        }
    }

    public synchronized boolean isVip() {
        return !mSubs.isEmpty() || mInApps.contains(SKU_FOREVER);
    }
}
