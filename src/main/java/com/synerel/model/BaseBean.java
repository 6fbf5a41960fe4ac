/*
 * Base for priced items. It holds a charge state, an enable flag and a price, and subclasses read
 * and write these directly as protected fields.
 */
package com.synerel.model;

import androidx.annotation.Keep;

@Keep
public class BaseBean {
    /* 收费状态 */
    protected int charged;
    /*是否可用，0  可用 ，1不可用*/
    protected int enable;
    /*商品价格*/
    protected double price;


    public BaseBean() {
    }

    public int getCharged() {
        return charged;
    }



    public int getEnable() {
        return enable;
    }

    public double getPrice() {
        return price;
    }

    public void setCharged(int charged) {
        this.charged = charged;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Deprecated
    public boolean isFree() {
        return charged == 1;
    }

    /**
     * True only when charged is exactly 607. Any other value, including the 1 that isFree checks,
     * counts as not charged.
     */
    public boolean isCharged() {
        return charged == 607;
    }

    /**
     * Any nonzero enable, not only 1, reads as unavailable.
     */
    public boolean isEnable() {
        return enable == 0;
    }

    @Override
    public String toString() {
        return "BaseBean{" +
                "charged=" + charged +
                ", enable=" + enable +
                '}';
    }
}
