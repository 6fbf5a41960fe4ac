package com.synerel;

import android.content.Context;

import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

/**
 * Account-side state of the app: the user's token with the account backend.
 */
public class FunctionManager {
    private static FunctionManager sInstance;

    public static synchronized FunctionManager getInstance() {
        if (sInstance == null) {
            sInstance = new FunctionManager();
        }
        return sInstance;
    }

    /**
     * Renews the user's token with the account backend (international build). The backend is not
     * part of this build, so there is no token to renew and the user stays as saved.
     */
    public void updateToken(Context context) {
    }

    /**
     * The subscription history gathered with the account. The account backend is not part of this
     * build, so there is none and VipActivity queries Play itself.
     */
    public List<PurchaseHistoryRecord> getPurchaseHistoryAsyncSubs() {
        return null;
    }

    /**
     * Drops what was gathered for the main screen when it closes.
     */
    public void recycle() {
    }
}
