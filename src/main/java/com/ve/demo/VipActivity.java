/*
 * Runs a VIP purchase screen with a looping promo video, offering a month subscription, a year
 * subscription and a one-time "forever" in-app item through Play Billing via mGPlay. onCreate
 * first draws prices from SKU data cached in SharedPreferences. Once billing setup succeeds it
 * queries live SKU details, current purchases and purchase history, then refreshes prices, marks
 * owned items, shows free-trial labels and seeds VipManager. Buying resolves the checked option to
 * a SKU id and orders it; on success the activity finishes with RESULT_OK. A restore link checks
 * subscription history and opens the store's subscription page, and the RC_RESTORE result
 * re-checks purchases.
 */
package com.ve.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.ve.demo.model.SkuList;
import com.ve.demo.ui.CheckableLinearLayout;
import com.alvaza.PlayerControl;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ParcelableUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.utils.StoragePaths;
import com.synerel.FunctionManager;
import com.synerel.Utils;
import com.synerel.VipManager;
import com.synerel.gplay.GPlayHandler;
import com.synerel.gplay.ISkuDeatilsCallBack;
import com.synerel.listener.IGPlay;
import com.synerel.listener.IGPlayListener;
import com.synerel.listener.IOrderCallBack;
import com.synerel.listener.IQuerySubCallBack;
import com.synerel.model.IOrderInfo;
import com.synerel.model.KV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Route(path = "/xpp/vip")
public class VipActivity extends BaseActivity {
    /**
     * Preference key for the subscription SKU list, stored as a parcel string; mIQuerySubCallBack
     * writes it and onCreate reads it back.
     */
    private final String KEY_SKU_LIST = "skuList";
    /**
     * Preference key for the cached forever in-app SKU; queryForever writes it and onCreate reads
     * it back.
     */
    private final String KEY_INAPP_LIST = "inAppList";
    /**
     * Order being placed. Each buy attempt resets it to null, and it is replaced only when the
     * requested SKU is found.
     */
    private IOrderInfo mOrderInfo;
    private IGPlay mGPlay;
    /**
     * Live subscription SKU details from the last successful query, null until then. buyImp
     * refuses to order while it is null, and enableItem reads free-trial periods from it.
     */
    private List<SkuDetails> mDetailsList;
    /**
     * Cached SKU lists read in onCreate. Nothing may have been cached yet, so their use is
     * null-checked.
     */
    private SkuList mSkuList;
    private SkuList mInAppList;
    @BindView(R.id.tvTitle)
    TextView mTvTitle;
    @BindView(R.id.vvMediaPlayer)
    VirtualVideoView mVvMediaPlayer;
    @BindView(R.id.tvVipMsg)
    TextView mTvVipMsg;
    @BindView(R.id.rbYearLayout)
    CheckableLinearLayout mRbYearLayout;
    @BindView(R.id.ivMute)
    ImageView mIvMute;

    private VirtualVideo mVirtualVideo;
    private MediaObject mediaObject;
    @BindView(R.id.rbYear)
    AppCompatRadioButton mRbYear;
    @BindView(R.id.rbMouthLayout)
    CheckableLinearLayout mRbMouthLayout;
    @BindView(R.id.rbMouth)
    AppCompatRadioButton mRbMouth;
    @BindView(R.id.rbForeverLayout)
    CheckableLinearLayout mRbForeverLayout;
    @BindView(R.id.rbForever)
    AppCompatRadioButton mRbForever;
    @BindView(R.id.tvYearCostSrc)
    TextView mTvYearCostSrc;
    @BindView(R.id.tvMouthCostSrc)
    TextView mTvMouthCostSrc;
    @BindView(R.id.tvMouthCostReal)
    TextView mTvMouthCostReal;
    @BindView(R.id.tvForeverCostReal)
    TextView mTvForeverCostReal;
    @BindView(R.id.tvForeverCostSrc)
    TextView mTvForeverCostSrc;
    @BindView(R.id.btnBuyNow)
    View mBtnBuyNow;
    @BindView(R.id.un_vip_layout)
    LinearLayout mUnVipLayout;
    @BindView(R.id.vip_privilege_layout)
    ViewGroup mVipPrivilegeLayout;
    @BindView(R.id.vip_time)
    TextView mVipTime;
    /**
     * Private preferences file "vipSkuList", which holds both cached SKU lists.
     */
    private SharedPreferences mPreferences;
    @BindView(R.id.tvMonthSkuSubed)
    TextView mTvMonthSkuSubed;
    @BindView(R.id.tvYearSkuSubed)
    TextView mTvYearSkuSubed;
    @BindView(R.id.tvForeverSkuSubed)
    TextView mTvForeverSkuSubed;
    private Unbinder mUnbinder;
    /**
     * Handles the subscription SKU query. A non-null list is converted item by item into SkuInfo,
     * drawn into the price views, used to refresh trial labels and cached for the next launch. A
     * null list is handled like a lost connection, and buying is disabled.
     */
    private IQuerySubCallBack mIQuerySubCallBack = new IQuerySubCallBack() {
        @Override
        public void onSuccess(List<SkuDetails> skuDetailsList) {
            LogUtil.i(TAG, "onSuccess: " + skuDetailsList);
            mDetailsList = skuDetailsList;

            if (skuDetailsList != null) {
                List<SkuList.SkuInfo> list = new ArrayList<>();
                int size = skuDetailsList.size();
                for (int i = 0; i < size; i++) {
                    list.add(new SkuList.SkuInfo(skuDetailsList.get(i)));
                }
                updateSkuUI(list);
                // Must run after mDetailsList is assigned above, because enableItem reads each
                // SKU's free-trial period from it.
                freshFreeState();

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString(KEY_SKU_LIST, ParcelableUtils.toParcelStr(new SkuList(list)));
                editor.apply();
            } else {
                onGPlayTimeout();

                mBtnBuyNow.setEnabled(false);
            }
        }
    };
    /**
     * Whether the video was playing when the activity paused, so onResume restarts it only in that
     * case.
     */
    private boolean nLastIsPlaying = false;
    @BindView(R.id.tv_free_month)
    TextView mTvFreeMonth;
    @BindView(R.id.tv_free_year)
    TextView mTvFreeYear;

    /**
     * The row layout and its radio button both route to setChecked, so tapping either selects the
     * option and clears the others.
     */
    @OnClick({R.id.rbMouthLayout, R.id.rbMouth})
    public void onMRbMouthClicked() {
        setChecked(mRbMouth);
    }

    @OnClick({R.id.rbYearLayout, R.id.rbYear})
    public void onMRbYearClicked() {
        setChecked(mRbYear);
    }

    @OnClick({R.id.rbForeverLayout, R.id.rbForever})
    public void onMRbForeverClicked() {
        setChecked(mRbForever);
    }

    /**
     * Picks the SKU id from the first option that is both enabled and checked, testing year, then
     * month, then forever. checkSkuSubStateUI disables and unchecks owned options, so an owned
     * item is never chosen here.
     */
    @OnClick(R.id.btnBuyNow)
    public void onBuy() {
        mOrderInfo = null;
        String skuId = null;
        if (mRbYearLayout.isEnabled() && mRbYear.isChecked()) {//year
            skuId = "pid_vlever_1_year";
        } else if (mRbMouthLayout.isEnabled() && mRbMouth.isChecked()) {//month
            skuId = "pid_vlever_1_month";
        } else if (mRbForever.isEnabled() && mRbForever.isChecked()) {
            skuId = "vip_vlever_forever";
        }
        // noSelect
        if (TextUtils.isEmpty(skuId)) {
            onToast(R.string.select_sub_avisible);
            return;
        }

        buyImp(skuId);
    }

    /**
     * Looks up the SkuDetails for the id and places the order. The forever id is ordered as an
     * in-app item and the others as subscriptions. On success VipManager is re-initialised from
     * fresh purchase queries before the UI checks, so checkVipUI sees the new state.
     */
    private void buyImp(String skuId) {
        // Requires the subscription details to have loaded, even for the forever item, whose
        // details come from mInAppSku instead.
        if (mDetailsList == null) {
            onToast(R.string.connect_gplay_timeout);
            return;
        }
        mOrderInfo = null;
        SkuDetails skuDetails = getTargetSku(skuId);
        if (skuDetails != null) {
            mOrderInfo = new IOrderInfo(skuDetails);
            mOrderInfo.setSkuId(skuId);
            mOrderInfo.setType(skuId.equals("vip_vlever_forever") ? IOrderInfo.Type.inApp : IOrderInfo.Type.sub);
            onEvent("SubscriptionVip", new KV("skuId", skuId));
            mGPlay.orderInAppById(mOrderInfo, new IOrderCallBack() {
                @Override
                public void onFailed(int code, String msg) {
                    Log.e(TAG, "onFailed: " + code + "  msg:" + msg);
                    onOrderFailed(code, msg);
                }

                @Override
                public void onSuccess(String skuId, String purchaseToken) {
                    onEvent("SubscriptionVipSuccess", new KV("skuId", skuId), new KV("token", purchaseToken));

                    VipManager manager = VipManager.getInstance();
                    // Both purchase lists are re-queried so that VipManager counts the purchase
                    // that just completed.
                    manager.init(mGPlay.queryPurchasesSubs(), mGPlay.queryPurchasesInApp());

                    checkSkuSubStateUI(skuId);
                    checkVipUI();

                    // RESULT_OK tells the caller a purchase succeeded, and the activity then
                    // closes.
                    setResult(Activity.RESULT_OK);
                    onBackPressed();
                }
            });
        } else {
            onToast(R.string.buy_failed);
        }
    }

    /**
     * Marks one owned SKU: shows its "subscribed" label, then disables and unchecks its option so
     * onBuy skips it. Ids other than the three known ones are ignored.
     */
    private void checkSkuSubStateUI(String skuId) {
        // checked state
        LogUtil.i(TAG, "checkSkuSubStateUI: " + skuId);
        if (skuId.equals("pid_vlever_1_month")) {
            mTvMonthSkuSubed.setVisibility(View.VISIBLE);

            mRbMouthLayout.setEnabled(false);
            mRbMouth.setEnabled(false);
            mRbMouth.setChecked(false);
        } else if (skuId.equals("pid_vlever_1_year")) {
            mTvYearSkuSubed.setVisibility(View.VISIBLE);

            mRbYearLayout.setEnabled(false);
            mRbYear.setEnabled(false);
            mRbYear.setChecked(false);
        } else if (skuId.equals("vip_vlever_forever")) {
            mTvForeverSkuSubed.setVisibility(View.VISIBLE);

            mRbForeverLayout.setEnabled(false);
            mRbForever.setEnabled(false);
            mRbForever.setChecked(false);
        }
    }

    /**
     * Runs the synchronous subscription and in-app purchase queries, marks each purchase in
     * PURCHASED state as owned by its first SKU, and then seeds VipManager with both lists.
     * Purchases in any other state, such as pending, are not marked.
     */
    private void checkSubedUI() {
        // check subscription
        List<Purchase> purchases = mGPlay.queryPurchasesSubs();
        if (purchases != null && purchases.size() > 0) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {//PURCHASED 已支付
                    // Only the first SKU of each purchase is looked at.
                    checkSkuSubStateUI(purchase.getSkus().get(0));
                }
            }
        }
        // check InApp sku
        List<Purchase> purchasesInApps = mGPlay.queryPurchasesInApp();
        LogUtil.i(TAG, "onBillingSetupFinished: inapp " + purchasesInApps);
        if (purchasesInApps != null && purchasesInApps.size() > 0) {
            for (Purchase purchase : purchasesInApps) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {//PURCHASED 已支付
                    checkSkuSubStateUI(purchase.getSkus().get(0));
                }
            }
        }
        // init vip state from the current purchases
        VipManager manager = VipManager.getInstance();
        // VipManager is initialised even when both lists are null or empty, so a lapsed purchase
        // clears the VIP state.
        manager.init(purchases, purchasesInApps);
    }

    /**
     * Shows either the options-and-buy layout or the privileges layout, based on VipManager. The
     * VIP time view is hidden in both cases.
     */
    private void checkVipUI() {

        mVipTime.setVisibility(View.GONE);

        if (VipManager.getInstance().isVip()) {//vip

            mUnVipLayout.setVisibility(View.GONE);
            mVipPrivilegeLayout.setVisibility(View.VISIBLE);
        } else {//unvip

            mUnVipLayout.setVisibility(View.VISIBLE);
            mVipPrivilegeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The forever item is checked first because its details live in mInAppSku, not in
     * mDetailsList. Otherwise it scans linearly, and resetting skuDetails to null after each miss
     * makes a failed search return null rather than the last element. Example: list [month, year],
     * id "vip_vlever_forever", mInAppSku null, gives null.
     */
    private SkuDetails getTargetSku(String skuId) {
        if (mInAppSku != null && TextUtils.equals(mInAppSku.getSku(), skuId)) {
            return mInAppSku;
        }
        if (mDetailsList == null || TextUtils.isEmpty(skuId)) {
            return null;
        }
        SkuDetails skuDetails = null;
        int size = mDetailsList.size();
        for (int i = 0; i < size; i++) {
            skuDetails = mDetailsList.get(i);
            if (skuDetails.getSku().equals(skuId)) {
                break;
            }
            skuDetails = null;
        }
        return skuDetails;
    }

    /**
     * MediaObject is built from a file path, so the asset vip.mp4 is copied into the storage root
     * on first run and reused after that. The mix factor starts at 0, the value onMuteClick pairs
     * with the muted icon.
     */
    private void initPlayer() {
        File videoFile = new File(StoragePaths.getRootDir(), "vip.mp4");
        String videoResPath = videoFile.getAbsolutePath();
        if (!videoFile.exists()) {
            CoreUtils.assetRes2File(getAssets(), "vip.mp4", videoResPath);
        }
        mVirtualVideo = new VirtualVideo();
        try {
            mediaObject = new MediaObject(videoResPath);
            mediaObject.setMixFactor(0);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }

        mVvMediaPlayer.setOnPlaybackListener(new PlayerControl.PlayerListener() {
            @Override
            public void onPlayerPrepared() {
                LogUtil.i(TAG, "onPlayerPrepared: " + mVvMediaPlayer.getDuration());
            }

            @Override
            public void onPlayerCompletion() {
                LogUtil.i(TAG, "onPlayerCompletion: " + this);
            }

            @Override
            public void onGetCurrentPosition(float v) {

            }
        });
        // Tapping the video toggles between play and pause.
        mVvMediaPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVvMediaPlayer.isPlaying())
                    mVvMediaPlayer.pause();
                else
                    mVvMediaPlayer.start();
            }
        });
    }

    /**
     * Views are bound before initPlayer and reload, because both use mVvMediaPlayer. reload
     * autoplays only when Google Play is supported.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_layout);

        mPreferences = getSharedPreferences("vipSkuList", MODE_PRIVATE);
        mSkuList = ParcelableUtils.toParcelObj(mPreferences.getString(KEY_SKU_LIST, ""), SkuList.CREATOR);
        mInAppList = ParcelableUtils.toParcelObj(mPreferences.getString(KEY_INAPP_LIST, ""), SkuList.CREATOR);

        TAG = "VipActivity";

        mUnbinder = ButterKnife.bind(this);
        //
        // init player
        //
        initPlayer();
        //
        // check Google Play support
        //
        Dialog isSupport = Utils.isSupportGooglePlay(this);
        // A non-null dialog from the support check means Google Play is unavailable.
        reload(isSupport == null);
        //
        //hide
        //
        mRbMouthLayout.setVisibility(View.GONE);
        mRbYearLayout.setVisibility(View.GONE);
        mRbForeverLayout.setVisibility(View.GONE);
        // When Google Play is unsupported, the privileges are hidden, the activity finishes once
        // the dialog is dismissed, and billing is never set up. mGPlay therefore stays null, which
        // onActivityResult and onDestroy check for.
        if (isSupport != null) {
            mVipPrivilegeLayout.setVisibility(View.GONE);
            isSupport.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    finish();
                }
            });
            return;
        }
        // Fixed prices are formatted into the cost strings here; updateSkuUI and updateInAppUI
        // overwrite them with store prices.
        mTvMouthCostSrc.setText(getString(R.string.vip_mouth_cost, "10"));
        mTvMouthCostReal.setText(getString(R.string.vip_mouth_cost, "10"));
        mTvYearCostSrc.setText(getString(R.string.vip_year_cost, "99"));
        mTvForeverCostSrc.setText(getString(R.string.vip_forever_cost, "100"));
        mTvForeverCostReal.setText(getString(R.string.vip_forever_cost, "100"));

        checkVipUI();

        // Cached lists are drawn before billing connects. The button they enable is disabled again
        // at the end of onCreate.
        if (mSkuList != null) updateSkuUI(mSkuList.getList());
        if (mInAppList != null) updateInAppUI(mInAppList.getList());

        mGPlay = new GPlayHandler(this);
        mGPlay.init(new IGPlayListener() {
            @Override
            public void onLoginSuccess() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On OK it starts the async subscription query, marks owned items synchronously,
                // fetches the forever item and refreshes trial labels. BILLING_UNAVAILABLE shows a
                // settings hint; other codes change nothing.
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    mGPlay.querySubList(mIQuerySubCallBack);

                    checkSubedUI();
                    queryForever();
                    // This may run before mDetailsList arrives, so the SKU callback calls it
                    // again.
                    freshFreeState();

                } else if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    onGPlayError(R.string.goto_setting_google);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                onGPlayTimeout();
                mBtnBuyNow.setEnabled(false);
            }
        });

        initVipMsg();
        // Buying stays disabled until a live SKU callback or queryForever calls an update method,
        // which enables it again.
        mBtnBuyNow.setEnabled(false);
    }

    /**
     * Builds the agreement text from a string resource split by "|" markers into clickable
     * segments. The first opens the agreement with false, the second with true, and the third
     * starts a restore. For VIP users the text is cut at the last "|", dropping the restore
     * segment. Each span ends one character before the next "|". The resource needs two "|"
     * markers: with fewer, indexOf returns -1 and the span bounds become invalid.
     */
    private void initVipMsg() {
        String msg = getString(R.string.vip_msg_info_1);
        boolean isVip = VipManager.getInstance().isVip();
        if (isVip)
            msg = msg.substring(0, msg.lastIndexOf("|"));
        //每个富文本1个|
        int pos1 = msg.indexOf("|");
        ClickableSpan wLiceseSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                UserAgreementActivity.gotoAgree(VipActivity.this, false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(false);
            }
        };

        SpannableString string = new SpannableString(msg);

        string.setSpan(wLiceseSpan, 0, pos1 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (isVip) {
            ClickableSpan pServiceSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    UserAgreementActivity.gotoAgree(VipActivity.this, true);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.WHITE);
                    ds.setUnderlineText(false);
                }
            };
            string.setSpan(pServiceSpan, pos1 + 1, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ClickableSpan pServiceSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    UserAgreementActivity.gotoAgree(VipActivity.this, true);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.WHITE);
                    ds.setUnderlineText(false);
                }
            };
            int pos2 = msg.indexOf("|", pos1 + 1);
            string.setSpan(pServiceSpan, pos1 + 1, pos2 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ClickableSpan pRestoreSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onRestore();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.WHITE);
                    ds.setUnderlineText(false);
                }
            };
            string.setSpan(pRestoreSpan, pos2 + 1, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mTvVipMsg.setText(string);
        // The TextView delivers taps to its ClickableSpans only with LinkMovementMethod set.
        mTvVipMsg.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Code -200 shows a login-failure message, and ITEM_ALREADY_OWNED shows the message passed in.
     * Every other code shows a generic purchase failure.
     */
    private void onOrderFailed(int code, String msg) {
        if (code == -200) {
            onToast(R.string.gl_login_failed);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            onToast(msg);
        } else {
            onToast(R.string.buy_failed);
        }
    }

    /**
     * Queries subscription history asynchronously. An empty history shows a nothing-to-restore
     * message. Otherwise it opens the store page for the first record's first SKU. A false return
     * means the query did not start, and a failure is shown at once.
     */
    private void onRestore() {
        boolean success = mGPlay.queryPurchaseHistoryAsyncSubs(new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                LogUtil.i(TAG, "onPurchaseHistoryResponse: " + billingResult.getResponseCode() + " >" + purchaseHistoryRecords);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (purchaseHistoryRecords == null || purchaseHistoryRecords.size() <= 0) {
                        String msg = getString(R.string.restore_success_failed);
                        onToast(msg);
                    } else {
                        restoreImp(purchaseHistoryRecords.size() > 0 ? purchaseHistoryRecords.get(0).getSkus().get(0) : null);
                    }
                } else {
                    onToast(R.string.restore_failed);
                }
            }
        });
        if (!success) {
            onToast(R.string.restore_failed);
        }
    }

    /**
     * Details of the forever item, set by queryForever; getTargetSku checks it before
     * mDetailsList.
     */
    private SkuDetails mInAppSku;

    /**
     * Fetches the forever item's details, keeps them for buying, reveals the option with its price
     * and caches it. A null result leaves mInAppSku null, so buying forever then shows the
     * buy-failed toast.
     */
    private void queryForever() {
        mGPlay.queryInAppList("vip_vlever_forever", new ISkuDeatilsCallBack() {
            @Override
            public void onFailed(int i, String s) {
                Log.e(TAG, "onFailed: " + i + ">" + s);
            }


            @Override
            public void onSkuDetails(SkuDetails skuDetails) {
                Log.e(TAG, "onSkuDetails: " + skuDetails);
                mInAppSku = skuDetails;
                if (skuDetails != null) {
                    List<SkuList.SkuInfo> list = new ArrayList<>();
                    list.add(new SkuList.SkuInfo(skuDetails));
                    updateInAppUI(list);
                    mInAppList = new SkuList(list);
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString(KEY_INAPP_LIST, ParcelableUtils.toParcelStr(mInAppList));
                    editor.apply();
                }
            }
        });
    }

    /**
     * RC_RESTORE returns from the store page. Purchases are re-checked and the message is rebuilt,
     * which removes the restore link once VIP. If the user is now VIP, the activity closes with
     * RESULT_OK. Other request codes go to mGPlay for the purchase flow, when it exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_RESTORE) {
            checkSubedUI();
            initVipMsg();
            checkVipUI();
            if (VipManager.getInstance().isVip()) {
                onToast(R.string.restore_success);
                setResult(Activity.RESULT_OK);
                onBackPressed();
            }
        } else if (mGPlay != null) {
            mGPlay.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Decides the free-trial labels. It uses the history cached by FunctionManager when that is
     * non-empty, and otherwise queries asynchronously. With no history at all, both labels are
     * shown without checking trial data. The async path touches views only while isRunning is
     * true.
     */
    private void freshFreeState() {
        List<PurchaseHistoryRecord> list = FunctionManager.getInstance().getPurchaseHistoryAsyncSubs();
        LogUtil.i(TAG, "freshFreeState: " + list);
        if (list != null && list.size() > 0) {
            mTvFreeMonth.setVisibility(enableItem(list, "pid_vlever_1_month") ? View.VISIBLE : View.GONE);
            mTvFreeYear.setVisibility(enableItem(list, "pid_vlever_1_year") ? View.VISIBLE : View.GONE);
        } else {
            mGPlay.queryPurchaseHistoryAsyncSubs(new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && isRunning) {
                        if (list == null || list.size() <= 0) {//[订阅] without Subs item
                            mTvFreeMonth.setVisibility(View.VISIBLE);
                            mTvFreeYear.setVisibility(View.VISIBLE);
                        } else {
                            mTvFreeMonth.setVisibility(enableItem(list, "pid_vlever_1_month") ? View.VISIBLE : View.GONE);
                            mTvFreeYear.setVisibility(enableItem(list, "pid_vlever_1_year") ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true only when no history record's first SKU equals skuId and the matching live SKU
     * has a non-empty free-trial period. Example: history [month] makes month false; year with a
     * trial period in mDetailsList and no history gives true; a SKU missing from mDetailsList
     * gives false.
     */
    private boolean enableItem(List<PurchaseHistoryRecord> list, String skuId) {
        if (list != null) {
            for (PurchaseHistoryRecord history : list) {
                if (TextUtils.equals(skuId, history.getSkus().get(0))) {
                    return false;
                }
            }
        }
        if (mDetailsList != null) {
            for (SkuDetails details : mDetailsList) {
                if (TextUtils.equals(details.getSku(), skuId)) {
                    // only skus offering a free trial are enabled
                    return !TextUtils.isEmpty(details.getFreeTrialPeriod());
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the player from scratch: resets both objects, enables looping, builds one scene
     * holding mediaObject and binds it to the view. An InvalidStateException is only logged,
     * leaving the player unbuilt.
     */
    private void reload(boolean autoPlay) {
        try {
            mVirtualVideo.reset();
            mVvMediaPlayer.reset();
            mVvMediaPlayer.setAutoRepeat(true);
            Scene scene = VirtualVideo.createScene();
            scene.addMedia(mediaObject);
            mVirtualVideo.addScene(scene);
            mVirtualVideo.build(mVvMediaPlayer);
            if (autoPlay) mVvMediaPlayer.start();
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and cleans up the player, releases the billing handler and unbinds views. mGPlay is
     * null-checked because it is never created when Google Play is unsupported.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mVvMediaPlayer != null) {
            mVvMediaPlayer.stop();
            mVvMediaPlayer.cleanUp();
        }
        if (mVirtualVideo != null) {
            mVirtualVideo.release();
        }
        if (mGPlay != null) {
            mGPlay.recycle();
            mGPlay = null;
        }
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    /**
     * Enables buying and shows the forever row. The row itself is enabled only if the list
     * contains the forever id. Both forever cost views show the original price.
     */
    private void updateInAppUI(List<SkuList.SkuInfo> skuList) {
        if (skuList != null) {
            mBtnBuyNow.setEnabled(true);

            mRbForeverLayout.setVisibility(View.VISIBLE);

            int size = skuList.size();
            for (int i = 0; i < size; i++) {
                SkuList.SkuInfo sku = skuList.get(i);
                if (sku.getSku().equals("vip_vlever_forever")) {

                    mRbForeverLayout.setEnabled(true);

                    mTvForeverCostSrc.setText(getString(R.string.vip_forever_cost, sku.getOriginalPrice()));
                    mTvForeverCostReal.setText(getString(R.string.vip_forever_cost, sku.getOriginalPrice()));
                }
            }
        }
    }

    /**
     * Enables buying and shows the month and year rows whenever a list is given. Month prices fill
     * both month cost views; the year price fills only the source-cost view.
     */
    private void updateSkuUI(List<SkuList.SkuInfo> skuList) {
        if (skuList != null) {

            mBtnBuyNow.setEnabled(true);


            mRbMouthLayout.setVisibility(View.VISIBLE);
            mRbYearLayout.setVisibility(View.VISIBLE);

            int size = skuList.size();
            for (int i = 0; i < size; i++) {
                SkuList.SkuInfo sku = skuList.get(i);
                Log.e(TAG, "updateSkuUI: " + sku);
                if (sku.getSku().equals("pid_vlever_1_month")) {
                    mTvMouthCostSrc.setText(getString(R.string.vip_mouth_cost, sku.getOriginalPrice()));
                    mTvMouthCostReal.setText(getString(R.string.vip_mouth_cost, sku.getOriginalPrice()));


                } else if (sku.getSku().equals("pid_vlever_1_year")) {
                    mTvYearCostSrc.setText(getString(R.string.vip_year_cost, sku.getOriginalPrice()));
                }
            }
        }

    }

    @OnClick(R.id.btnLeft)
    public void onMBtnLeftClicked() {
        onBackPressed();
    }

    private boolean bRestoreUI = false;
    /**
     * Request code that tells a return from the store page apart from billing activity results.
     */
    private final int RC_RESTORE = 999;
    private final String PLAY_STORE_SUBSCRIPTION_URL
            = "https://play.google.com/store/account/subscriptions";
    private final String PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL
            = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";

    /**
     * Opens the store's subscription page, using a deep link to the SKU and this package when a
     * SKU is given. setPackage forces the store app to handle it. If no activity can, the
     * exception is logged and nothing else happens.
     */
    @SuppressLint("WrongConstant")
    private void restoreImp(String sku) {
        String restoreUrl;
        if (sku == null) {
            restoreUrl = PLAY_STORE_SUBSCRIPTION_URL;
        } else {
            restoreUrl = String.format(PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL, sku, getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(restoreUrl));
        intent.setPackage("com.android.vending");
        bRestoreUI = true;
        try {
            startActivityForResult(intent, RC_RESTORE);
        } catch (Exception types) {
            types.printStackTrace();
        }
    }

    /**
     * Keeps a single selection across the three options, mirroring each radio button's checked
     * state on its row layout.
     */
    private void setChecked(RadioButton view) {
        mRbYear.setChecked(view == mRbYear);
        mRbYearLayout.setChecked(view == mRbYear);
        mRbMouth.setChecked(view == mRbMouth);
        mRbMouthLayout.setChecked(view == mRbMouth);
        mRbForever.setChecked(view == mRbForever);
        mRbForeverLayout.setChecked(view == mRbForever);
    }

    /**
     * Logs each in-app purchase history record, or the response code when the query fails.
     */
    private void test() {
        mGPlay.queryPurchaseHistoryAsyncInApp(new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    int size = purchaseHistoryRecords.size();
                    for (int i = 0; i < size; i++) {
                        PurchaseHistoryRecord history = purchaseHistoryRecords.get(i);
                        Log.e(TAG, "queryPurchaseHistoryAsyncInApp: " + i + "/" + size + " >" + history);
                    }
                } else {
                    Log.e(TAG, "queryPurchaseHistoryAsyncInApp: " + billingResult.getResponseCode() + " >" + purchaseHistoryRecords);
                }
            }
        });
    }

    /**
     * Toggles the mix factor between 100 and 0 and swaps the icon to match. Any value other than
     * 100 switches to 100.
     */
    @OnClick(R.id.ivMute)
    public void onMuteClick() {
        if (mediaObject != null) {
            int mix = mediaObject.getMixFactor();
            if (mix == 100) {
                mediaObject.setMixFactor(0);
                mIvMute.setImageResource(com.dalrivio.publik.R.drawable.vepub_music_original_mute);
            } else {
                mediaObject.setMixFactor(100);
                mIvMute.setImageResource(com.dalrivio.publik.R.drawable.vepub_music_original_n);
            }
        }
    }

    /**
     * Remembers whether the video was playing and pauses it. onResume restarts playback only in
     * that case, so a video the user paused stays paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        nLastIsPlaying = mVvMediaPlayer.isPlaying();
        if (nLastIsPlaying)
            mVvMediaPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nLastIsPlaying)
            mVvMediaPlayer.start();
    }
}
