package com.synerel.listener;

import com.android.billingclient.api.BillingResult;

/**
 * Answers of the Google Play billing connection started by IGPlay.init.
 */
public interface IGPlayListener {

    void onLoginSuccess();

    /**
     * The connection is set up; the response code tells whether billing can be used.
     */
    void onBillingSetupFinished(BillingResult billingResult);

    /**
     * The connection to the billing service was lost.
     */
    void onBillingServiceDisconnected();
}
