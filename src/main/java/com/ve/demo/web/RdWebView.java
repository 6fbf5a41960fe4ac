/*
 * Stacks a thin progress bar above a pull-to-refresh web view and forwards its public API to that
 * inner view. Progress reports from the inner view drive the bar: it is hidden at 100 and shown
 * for any other value. Callers pass lifecycle events through onPause, onResume and onDestroy, and
 * receive titles and JavaScript alerts through webCallBack.
 */
package com.ve.demo.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ve.demo.R;

public class RdWebView extends LinearLayout {

    private TempRdWebView mWebView;
    private ProgressBar progressBar;

    public RdWebView(Context context) {
        super(context);
        init();
    }

    public RdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public RdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(getContext(), null, 0, R.style.rd_webv_progressbar_style);
        // LayoutParams takes raw pixels, so the bar is 4 px tall, not 4 dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4);
        progressBar.setLayoutParams(layoutParams);
        // Max 100 matches the 0–100 range the inner view reports.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        addView(progressBar);
        mWebView = new TempRdWebView(getContext());
        mWebView.setWebProgress(new TempRdWebView.IWebProgress() {
            @Override
            public void getProgress(int progress) {
                // Values are 0 on page start, 0–100 while loading and 100 on finish; for example,
                // 100 hides the bar, and a later 30 from a new load shows it again.
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Skips setVisibility when the bar is already shown, which happens on each
                    // intermediate progress step.
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Added after the bar, so the vertical layout places the page below it with the remaining
        // space.
        addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The inner view registers the object under the JavaScript name "android".
     */
    public void addJavascriptInterface(Object musicNameView) {
        mWebView.addJavascriptInterface(musicNameView);
    }

    public void clearView() {
        mWebView.clearView();
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void onDestroy() {
        mWebView.destroy();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void reLoad() {
        mWebView.reLoad();
    }

    public void setCallBack(webCallBack back) {
        mWebView.setCallBack(back);
    }

    /**
     * Replaces the inner view's default listener, which reloads the page on pull.
     */
    public void setRdOnRefreshListener(SwipeRefreshLayout.OnRefreshListener refreshListener) {
        mWebView.setOnRefreshListener(refreshListener);
    }

    public void setRefreshing(boolean refreshing) {
        mWebView.setRefreshing(refreshing);
    }


    /**
     * When set, onJsAlert must confirm or cancel the JsResult, because the inner chrome client
     * reports the alert as handled.
     */
    public interface webCallBack {
        /**
         * 获取网页标题
         */
        void onTitle(String webTitle);

        /**
         * JavaScript处理：调用js中的Alert()方法，实现弹窗并显示提示信息
         */
        void onJsAlert(WebView view, String url, String message, JsResult result);
    }


}
