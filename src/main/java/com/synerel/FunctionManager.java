package com.synerel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.google.gson.Gson;
import com.synerel.gplay.GPlayHandler;
import com.synerel.listener.IGPlayListener;
import com.synerel.model.NUserResult;
import com.ve.stub.AccountBackend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Account-side state of the app: the user's token with the account backend, and the subscription
 * history gathered from Google Play for the VIP screen.
 */
public class FunctionManager {
    private static FunctionManager sInstance;
    private String mToken;
    private GPlayHandler mGPlay;
    private List<PurchaseHistoryRecord> mHistorySubs;

    public static synchronized FunctionManager getInstance() {
        if (sInstance == null) {
            sInstance = new FunctionManager();
        }
        return sInstance;
    }

    /**
     * Renews the signed-in user's token with the account backend (international build) and saves
     * the user as the backend answers it, VIP state included. Then gathers the subscription
     * history from Google Play.
     */
    public void updateToken(Context context) {
        if (AppConfig.getUserInfo() != null) {
            String reply = AccountBackend.updateToken(new Gson().toJson(AppConfig.getUserInfo()));
            NUserResult result = new Gson().fromJson(reply, NUserResult.class);
            if (result.getCode() == 0 && result.getUser_info() != null) {
                AppConfig.saveUser(result.getUser_info());
                try {
                    mToken = new JSONObject(reply).getString("token");
                } catch (JSONException e) {
                    mToken = null;
                }
            }
        }
        if (context instanceof FragmentActivity && mGPlay == null) {
            mGPlay = new GPlayHandler((FragmentActivity) context);
            mGPlay.init(new IGPlayListener() {
                @Override
                public void onLoginSuccess() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && mGPlay != null) {
                        mGPlay.queryPurchaseHistoryAsyncSubs(new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(@NonNull BillingResult result, List<PurchaseHistoryRecord> list) {
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    mHistorySubs = list;
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * The subscription history gathered since the main screen started; null until Play answered,
     * and VipActivity then queries Play itself.
     */
    public List<PurchaseHistoryRecord> getPurchaseHistoryAsyncSubs() {
        return mHistorySubs;
    }

    /**
     * Drops what was gathered for the main screen when it closes.
     */
    public void recycle() {
        if (mGPlay != null) {
            mGPlay.recycle();
            mGPlay = null;
        }
        mHistorySubs = null;
        mToken = null;
    }
}
