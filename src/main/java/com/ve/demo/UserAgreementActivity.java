/*
 * Shows either the user agreement or the privacy policy in a web view, chosen by a boolean extra,
 * and forwards lifecycle callbacks to that view.
 */
package com.ve.demo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ve.demo.web.RdWebView;
import com.synerel.model.KV;

/**
 * web 协议
 */
public class UserAgreementActivity extends ExtBaseActivity {
    private static final String TAG = "UserAgreementActivity";

    @BindView(R.id.webView)
    RdWebView mWebView;

    /**
     * The flag is stored with the TAG string as its extra key. True selects the user agreement and
     * false the privacy policy.
     */
    public static void gotoAgree(Context context, boolean agreement) {
        Intent intent = new Intent(context, UserAgreementActivity.class);
        intent.putExtra(TAG, agreement);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_layout);

        // A missing extra defaults to true, so the user agreement is shown. The choice is logged
        // as a string.
        boolean agreement = getIntent().getBooleanExtra(TAG, true);
        onEvent(TAG, new KV("isAgree", "" + agreement));
        // Must run before mWebView is used, since this call fills that field from the layout.
        ButterKnife.bind(this);
        initMainBar(agreement ? R.string.config_user_greement : R.string.config_privacy_policy);

        String url = agreement ? "http://www.vendor.example/end-user-license-agreement.htm"
                : "http://www.vendor.example/privacy.htm";
        mWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded so the web view follows the activity's lifecycle.
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }
}
