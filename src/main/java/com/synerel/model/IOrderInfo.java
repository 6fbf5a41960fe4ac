/*
 * Holds one purchase order for the billing flow: either the SkuDetails returned by the billing
 * library, or a SKU id paired with category and material ids. The kind of order is set afterwards
 * through setType. isSub, isInAp and isTrySub only compare against that type, so all three are
 * false until a type is set. Once a purchase exists, setSku records the SKU id and its purchase
 * token together.
 */
package com.synerel.model;

import androidx.annotation.Keep;

import com.android.billingclient.api.SkuDetails;

@Keep
public class IOrderInfo {
    private SkuDetails mSkuDetails;
    private int category_id;
    private int material_id;
    private String skuId;
    /**
     * Defaults to false, and only setOrderForFun changes it.
     */
    private boolean orderForFun = false;
    private Type mType;
    private String purchaseToken;
    /**
     * Leaves skuId, both ids and the token unset, so getSkuId returns null and both ids read 0
     * unless setters fill them.
     */
    public IOrderInfo(SkuDetails sd) {
        mSkuDetails = sd;
    }

    public IOrderInfo(String skuId, int category_id, int material_id) {
        this.skuId = skuId;
        this.category_id = category_id;
        this.material_id = material_id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public int getMaterial_id() {
        return material_id;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public String getSkuId() {
        return skuId;
    }

    public Type getType() {
        return mType;
    }

    public boolean isInAp() {
        return mType == Type.inApp;
    }

    public boolean isOrderForFun() {
        return orderForFun;
    }

    public boolean isSub() {
        return mType == Type.sub;
    }

    public boolean isTrySub() {
        return mType == Type.trySub;
    }

    public void setOrderForFun(boolean orderForFun) {
        this.orderForFun = orderForFun;
    }

    public void setSku(String sku, String purchaseToken) {
        this.skuId = sku;
        this.purchaseToken = purchaseToken;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.mSkuDetails = skuDetails;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setType(Type mType) {
        this.mType = mType;
    }

    /**
     * purchaseToken is not part of this text.
     */
    @Override
    public String toString() {
        return "IOrderInfo{" +
                       "mSkuDetails=" + mSkuDetails +
                       ", category_id=" + category_id +
                       ", material_id=" + material_id +
                       ", skuId='" + skuId + '\'' +
                       ", orderForFun=" + orderForFun +
                       ", mType=" + mType +
                       '}';
    }

    public enum Type {
        sub, inApp, trySub
    }
}
