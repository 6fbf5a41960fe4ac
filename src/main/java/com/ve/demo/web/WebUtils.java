/*
 * Applies one fixed set of WebView settings: JavaScript and DOM storage on, pages laid out to the
 * viewport width and zoomed out to fit, default caching and UTF-8 text.
 */
package com.ve.demo.web;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings of the agreement pages' web view.
 */
public class WebUtils {

    public static void init(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDefaultTextEncodingName("utf-8");
    }
}
