/*
 * Shows the launch screen and moves on to MainActivity after about two seconds. onCreate may show
 * a one-time toast and logs an app_open analytics event. It then either shows a consent dialog
 * with two tappable document links or goes straight to onPermission. onPermission starts a
 * one-second timer whose task hops to the UI thread to count down recLen. goNextActivity, guarded
 * by bJumpd, is the only place that opens MainActivity, and the timer is cancelled there and again
 * in onDestroy.
 */
package com.ve.demo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalrivio.publik.BaseActivity;
import com.dalrivio.publik.utils.DialogUtils;
import com.synerel.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Countdown in timer ticks. The first tick comes after 1000 ms and then one per second, so the
     * value goes 2, 1, 0 and navigation happens on the second tick, about two seconds after
     * startApp.
     */
    private int recLen = 2;

    private Timer timer = new Timer();
    private RelativeLayout splashAdContainer;
    /**
     * Stays true until a dialog button handler runs. The dialog's cancel listener finishes the
     * activity only while it is still true.
     */
    private boolean cancleByHand = true;
    /**
     * When set, the next tick cancels the timer without navigating.
     */
    private boolean bExitTimeHeart = false;
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // TimerTask.run executes on the Timer's background thread. Posting to the UI thread
            // keeps recLen, the flags and the activity start on the main thread.
            runOnUiThread(new Runnable() { // UI thread
                @Override
                public void run() {
                    recLen--;
                    if (bExitTimeHeart) {
                        timer.cancel();
                    } else if (recLen <= 0) {
                        if (!bExitTimeHeart) {
                            goNextActivity();
                        }
                        timer.cancel();
                    }
                }
            });
        }
    };

    private void TryRoom() {
        // Uses the preferences file UI, key Lib, default true. On the first launch the key is
        // absent, so the toast shows once; the flag is then written false with a synchronous
        // commit so later launches skip it.
        boolean bTry = getSharedPreferences("UI", MODE_PRIVATE).getBoolean("Lib", true);
        if (bTry) {
            getSharedPreferences("UI", MODE_PRIVATE).edit().putBoolean("Lib", false).commit();
            // Decodes a fixed Base64 string into the toast text using the platform's default
            // charset.
            byte[] b = Base64.decode("4o+qIFRyeVJvb20g4o+p", Base64.DEFAULT);
            String value = new String(b);
            Toast.makeText(this, value, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TryRoom();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ve_activity_splash_layout);
        bExitTimeHeart = false;

        splashAdContainer = findViewById(R.id.splashAdContainer);
        isSplashClick = false;
        splashAdContainer.setVisibility(View.VISIBLE);
        FirebaseAnalytics.getInstance(this).logEvent("app_open", null);

        // The countdown does not start while this branch shows the dialog. Only the accept handler
        // calls setIsFirstXuke and then onPermission.
        if (AppConfig.isFirstXuke()) {
            String title = getString(R.string.dialog_tips);
            String hint = getString(R.string.permission_info, getString(R.string.app_name));

            SpannableString spannableString = new SpannableString(hint);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    UserAgreementActivity.gotoAgree(SplashActivity.this, false);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Remove underline from span text
                    ds.setColor(getResources().getColor(R.color.main_color));
                    ds.setUnderlineText(false);
                }
            };
            // The span covers the text between the first 《 and the next 》, brackets excluded. In
            // "read 《A》 and 《B》" it covers A, and tapping it opens the privacy policy because
            // false is passed. The hint must contain the brackets; otherwise indexOf returns -1
            // and setSpan is given an invalid range.
            spannableString.setSpan(clickableSpan, hint.indexOf("《") + 1, hint.indexOf("》"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                   UserAgreementActivity.gotoAgree(SplashActivity.this, true);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Remove underline from span text
                    ds.setColor(getResources().getColor(R.color.main_color));
                    ds.setUnderlineText(false);
                }
            };
            // lastIndexOf picks the last bracket pair, B in the example above, which opens the
            // user agreement. With only one pair, both spans would cover the same text.
            spannableString.setSpan(clickableSpan, hint.lastIndexOf("《") + 1, hint.lastIndexOf("》"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String ok = getString(R.string.permission_pos);
            String no = getString(R.string.permission_no);

            Dialog dialog = DialogUtils.showDialog(this, title, spannableString, no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared so the cancel listener stops finishing the activity once a choice
                    // has been made.
                    cancleByHand = false;
                    onEvent("term_refuse");
                    finish();
                }
            }, ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancleByHand = false;
                    onEvent("term_agree");
                    AppConfig.setIsFirstXuke();
                    onPermission();
                }
            },  getResources().getColor(R.color.main_color));
            // Touches outside the dialog no longer dismiss it. Any remaining cancel while no
            // choice was made finishes the splash through the listener below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (cancleByHand) {
                        finish();
                    }
                }
            });
        } else {
            onPermission();
        }
    }

    private void onPermission() {
        // Each instance owns one Timer and one TimerTask, and a TimerTask can be scheduled only
        // once. This path must therefore run at most once per instance, or schedule throws
        // IllegalStateException.
        startApp();
        initAd();
    }

    private void initAd() {
    }

    private void onAnimNext() {
        goNextActivity();
    }

    /**
     * 跳转到MainActivity
     */
    private void goNextActivity() {
        // bJumpd makes navigation happen once even if the timer and onAnimNext both call in.
        // overridePendingTransition(0, 0) removes the transition animation, and finish drops the
        // splash from the back stack.
        if (!bJumpd) {
            bJumpd = true;
            timer.cancel();
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    private void startApp() {
        timer.schedule(task, 1000, 1000); // timeTask
    }

    private boolean isSplashClick = false;
    private boolean bJumpd = false;

    @Override
    protected void onDestroy() {
        // Stops the timer if the activity closes during the countdown, so no tick runs on a
        // destroyed activity. Timer.cancel may be called again after goNextActivity has already
        // cancelled it.
        timer.cancel();
        super.onDestroy();
    }


}
