package com.ve.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alvaza.models.internal.CoreConfig;
import com.alvaza.utils.aefragment.CoreConfigStore;
import com.android.billingclient.api.Purchase;
import com.dalrivio.publik.utils.StoragePaths;
import com.sr.uisdk.SRVipActivity;
import com.sr.uisdk.utils.SrConfig;
import com.synerel.AppConfig;
import com.synerel.VipManager;
import com.synerel.model.UserInfoBean;
import com.ve.demo.config.AppConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The VIP screen and Play billing: it opens from Settings through the "/xpp/vip" route;
 * without the Play store behind the billing library nothing can be bought and the screen says so;
 * a purchase (made here by the test, as the purchase flow reports one) makes the user VIP and lifts
 * the recorder's watermark.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VipActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // What the app's start sets up for this screen: settings, the engine (the screen plays a
        // video), the work folder and the router.
        AppConfig.init(app);
        AppConfig.saveUser(null);
        AppConfiguration.initContext(app);
        CoreConfigStore.saveConfig(app, new CoreConfig(app.getFilesDir().getPath(), "", "", "", false));
        CoreConfigStore.initialize(app);
        StoragePaths.initStorage(app, app.getExternalFilesDir("ve"));
        ARouter.init(app);
        // No purchases yet.
        VipManager.getInstance().init(Collections.<Purchase>emptyList(), Collections.<Purchase>emptyList());
    }

    /**
     * The device has the Google Play store app, but (as here) no billing service answers in it.
     */
    private void installPlayStore() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Runs the router's interceptors (on its own thread) and what they post back to the main
     * thread, until the activity has started another one.
     */
    private Intent nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private VipActivity openVip(Intent intent) {
        VipActivity vip = Robolectric.buildActivity(VipActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return vip;
    }

    private static Purchase purchase(String sku, int purchaseState) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + purchaseState
                + ",\"purchaseToken\":\"token-" + sku + "\"}", "");
    }

    @Test
    public void vipScreenOpensFromSettings() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.vipLayout).performClick();

        Intent intent = nextStarted(settings);
        assertNotNull(intent);
        assertEquals(VipActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(302, shadowOf(settings).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void withoutGooglePlayTheScreenSaysSoAndCloses() {
        VipActivity vip = openVip(new Intent(app, VipActivity.class));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.vip_gplay_unsupported), message.getText().toString());
        assertEquals(View.GONE, vip.findViewById(R.id.rbMouthLayout).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.rbYearLayout).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.rbForeverLayout).getVisibility());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vip.isFinishing());
    }

    @Test
    public void eachLinkOpensThePageItNames() {
        installPlayStore();
        VipActivity vip = openVip(new Intent(app, VipActivity.class));
        TextView msg = vip.findViewById(R.id.tvVipMsg);
        Spanned text = (Spanned) msg.getText();
        int pages = 0;
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(msg);
            Intent page = shadowOf(vip).getNextStartedActivity();
            if (page == null) {
                // Restore purchase opens no page.
                continue;
            }
            pages++;
            UserAgreementActivity opened = Robolectric.buildActivity(UserAgreementActivity.class, page).setup().get();
            assertEquals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().trim(),
                    ((TextView) opened.findViewById(R.id.tvTitle)).getText().toString());
        }
        assertEquals(2, pages);
    }

    @Test
    public void productsAreUnavailableAndBuyingEndsUnpaid() {
        installPlayStore();
        VipActivity vip = openVip(new Intent(app, VipActivity.class));

        // The billing library finds no billing service in the store: BILLING_UNAVAILABLE, which
        // the screen reports by sending the user to the Google Play settings.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.goto_setting_google), message.getText().toString());
        // No product can be chosen and the buy button stays off.
        assertEquals(View.GONE, vip.findViewById(R.id.rbMouthLayout).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.rbYearLayout).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.rbForeverLayout).getVisibility());
        assertFalse(vip.findViewById(R.id.btnBuyNow).isEnabled());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.un_vip_layout).getVisibility());

        // Buying the month plan anyway: no product details came from Play, so nothing is ordered.
        vip.findViewById(R.id.rbMouth).performClick();
        // ButterKnife takes clicks again once the main thread has run (its debounce is static).
        shadowOf(Looper.getMainLooper()).idle();
        vip.onBuy();
        assertEquals(app.getString(R.string.connect_gplay_timeout), ShadowToast.getTextOfLatestToast());
        assertFalse(VipManager.getInstance().isVip());
        assertFalse(AppConfig.isVip());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vip).getResultCode());
    }

    /**
     * The main screen's start (international build) renews the signed-in user's token with the
     * account backend and saves the user as the backend holds it: a VIP state the backend never
     * granted goes.
     */
    @Test
    @Config(application = AppImpl.class)
    public void mainScreenStartSyncsTheUserWithTheAccountBackend() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        UserInfoBean user = new UserInfoBean();
        user.setUserid("user-1");
        user.setVip_status(1);
        AppConfig.saveUser(user);
        assertTrue(AppConfig.isVip());

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals("user-1", AppConfig.getUserInfo().getUserid());
        assertFalse(AppConfig.isVip());
    }

    @Test
    public void onlyPaidVipProductsMakeAVip() throws Exception {
        VipManager manager = VipManager.getInstance();
        List<Purchase> subs = new ArrayList<>();
        List<Purchase> inApps = new ArrayList<>();
        // A subscription still pending and a bought material are no VIP.
        subs.add(purchase("pid_vlever_1_month", 4));
        inApps.add(purchase("material_1", 0));
        manager.init(subs, inApps);
        assertFalse(manager.isVip());

        inApps.add(purchase("vip_vlever_forever", 0));
        manager.init(subs, inApps);
        assertTrue(manager.isVip());

        // A query that could not be made (null) leaves what is known.
        manager.init(null, null);
        assertTrue(manager.isVip());
        manager.init(null, Collections.<Purchase>emptyList());
        assertFalse(manager.isVip());
    }

    @Test
    public void purchaseMakesVipAndLiftsTheRecordersWatermark() throws Exception {
        // The recorder's settings, watermark off chosen earlier: kept only for a VIP.
        app.getSharedPreferences("sr_config", 0).edit().putInt("osd", 1).commit();
        SrConfig.init(app);
        assertEquals(0, SrConfig.getOsd());

        // Choosing "no watermark" in the recorder's settings sends a non-VIP to the VIP screen.
        SRVipActivity recorder = Robolectric.buildActivity(SRVipActivity.class).setup().get();
        recorder.onOsdClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(1);
        Intent intent = nextStarted(recorder);
        assertNotNull(intent);
        assertEquals(VipActivity.class.getName(), intent.getComponent().getClassName());

        // The purchase, as the billing flow reports an acknowledged one (GPlayHandler.orderSub).
        VipManager.getInstance().addSub("pid_vlever_1_year");
        AppConfig.saveUser(new UserInfoBean());
        assertTrue(AppConfig.isVip());

        // The VIP screen now shows the VIP part.
        installPlayStore();
        VipActivity vip = openVip(intent);
        assertEquals(View.VISIBLE, vip.findViewById(R.id.vip_privilege_layout).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.un_vip_layout).getVisibility());

        // Back in the recorder's settings with the purchase: the watermark goes.
        shadowOf(recorder).receiveResult(shadowOf(recorder).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(1, SrConfig.getOsd());
        SrConfig.init(app);
        assertEquals(1, SrConfig.getOsd());
    }
}
