/*
 * A pull-to-refresh layout wraps a frame that overlays a WebView with a hidden error panel and
 * retry button. The web clients send page start, progress and finish to the IWebProgress listener
 * and the refresh spinner, titles and alerts to webCallBack, and load errors to the error panel,
 * which then replaces the WebView. The url field keeps the last address given to loadUrl, which
 * the retry button reloads. Touch handling lets the pull gesture start only while the page is
 * scrolled to the top. destroy releases the WebView and clears the fields.
 */
package com.ve.demo.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ve.demo.R;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.LogUtil;

import java.lang.reflect.Method;

class TempRdWebView extends SwipeRefreshLayout {
    private String TAG = "TempRdWebView";
    private LinearLayout mNetFailedLayout;
    private FrameLayout mChildRoot;
    private TextView mTvError;
    /**
     * Only set by loadUrl; links followed inside the page do not update it, so getUrl and retry
     * use the last address passed in from outside.
     */
    private String url;
    private RdWebView.webCallBack mCallBack;
    private Context mContext;
    private WebView mWebView;
    /**
     * Null until setWebProgress; every use is guarded.
     */
    private IWebProgress iWebProgress;
    private float mPrevX;
    private int mTouchSlop;

    TempRdWebView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 以 Toast 显示提示信息
     */
    private void autoDialog(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void initView(Context context) {
        mContext = context;
        mChildRoot = new FrameLayout(mContext);
        mWebView = new WebView(mContext);
        mChildRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Reused below as the error panel's layout, so the panel fills the same frame as the
        // WebView.
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mChildRoot.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebUtils.init(mWebView);
        mWebView.setWebViewClient(new WebViewClient() {

            // 页面载入完毕
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.i(TAG, "onPageFinished:" + url);
                if (iWebProgress != null) {
                    // Forces 100 so the bar hides even if the last onProgressChanged value was
                    // lower.
                    iWebProgress.getProgress(100);
                }
                TempRdWebView.this.setRefreshing(false);
            }

            // 页面开始载入
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtil.i(TAG, "onPageStarted:" + url);
                // Runs for every load start, including reloads and in-page link navigation, so the
                // spinner shows for each.
                TempRdWebView.this.setRefreshing(true);
                if (iWebProgress != null) {
                    // Resets the bar to 0, which also makes it visible again.
                    iWebProgress.getProgress(0);
                }
            }

            // 加载页面出错时，显示加载失败的视图
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.e(TAG, "onReceivedError:" + errorCode + " :" + description);
                view.stopLoading();
                view.clearView();
                // A checkNetworkInfo result of 0 selects the rd_webv_please_open_wifi text; any
                // other value selects the generic load-error text.
                if (CoreUtils.checkNetworkInfo(mContext) == 0) {
                    mTvError.setText(R.string.rd_webv_please_open_wifi);
                } else {
                    mTvError.setText(R.string.rd_webv_load_error);
                }
                TempRdWebView.this.setRefreshing(false);
                mNetFailedLayout.setVisibility(View.VISIBLE);
                // The panel and the WebView share the frame, so hiding the WebView leaves only the
                // panel visible.
                mWebView.setVisibility(View.GONE);
            }

            // 应用程序拦截url
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.i(TAG, "shouldOverrideUrlLoading:" + url);
                // Keeps every navigation inside this WebView; returning true stops the system from
                // also handling the URL.
                view.loadUrl(url);
                return true;
            }
        });


        // 设置Web视图
        mWebView.setWebChromeClient(new WebChromeClient() {
            // 自定义Alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                LogUtil.i(TAG, "onJsAlert:  ->url:" + url + " message:" + message + " JsResult:" + result);
                if (mCallBack != null) {
                    mCallBack.onJsAlert(view, url, message, result);
                } else {
                    // With no callback, the alert is confirmed at once, so the page's alert()
                    // returns without any dialog shown.
                    result.confirm();
                }
                // True tells WebView not to show its own dialog; the callback or the confirm above
                // must finish the JsResult.
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                LogUtil.i(TAG, "onJsBeforeUnload:" + url + ">>msg:" + message + " JsResult:" + result);
                return super.onJsBeforeUnload(view, url, message, result);
            }

            /*当一些特定页面打开或者处理时间过长情况会出现该情况*/
            @Override
            public boolean onJsTimeout() {
                // Shows a toast, then keeps the default timeout handling.
                autoDialog(getResources().getString(R.string.rd_webv_js_timeout));
                return super.onJsTimeout();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                LogUtil.i(TAG, "onProgressChanged:" + newProgress);
                if (iWebProgress != null) {
                    // Forwards 0–100 progress; onPageStarted and onPageFinished add the 0 and 100
                    // endpoints.
                    iWebProgress.getProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mCallBack != null) {
                    mCallBack.onTitle(title);
                }
                super.onReceivedTitle(view, title);
            }
        });

        // 包裹 重新加载的VIEW
        mNetFailedLayout = new LinearLayout(mContext);
        mNetFailedLayout.setLayoutParams(mp);
        mNetFailedLayout.setOrientation(LinearLayout.VERTICAL);
        mNetFailedLayout.setGravity(Gravity.CENTER);

        // 未链接网络提示图片 和文字
        mTvError = new TextView(mContext);
        // The icon is drawn above the message text.
        mTvError.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.rd_webv_unconnected, 0, 0);
        mTvError.setGravity(Gravity.CENTER);
        mNetFailedLayout.addView(mTvError);

        // 重新加载的按钮
        Button reload = new Button(mContext);
        reload.setText(R.string.rd_webv_reload);
        reload.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        reload.setGravity(Gravity.CENTER);
        reload.setTextColor(getResources().getColor(R.drawable.rd_webv_unconnect_btn_txcolor));
        reload.setBackgroundResource(R.drawable.rd_webv_unconnect_btn_bg);
        // 18 is in dip, so the label size scales with screen density.
        reload.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        reload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same network check as the error handler; on a nonzero result the panel is
                // swapped back for the WebView and the saved url is loaded, otherwise only a toast
                // appears and the panel stays.
                if (CoreUtils.checkNetworkInfo(mContext) != 0) {
                    mWebView.clearView();
                    mWebView.removeAllViews();
                    mNetFailedLayout.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    loadUrl(url);
                } else {
                    autoDialog(getResources().getString(R.string.rd_webv_please_open_wifi));
                }
            }
        });
        mNetFailedLayout.addView(reload);
        // Hidden until onReceivedError shows it.
        mNetFailedLayout.setVisibility(View.GONE);
        mChildRoot.addView(mNetFailedLayout);
        addView(mChildRoot);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 通过反射设置刷新颜色，方法不存在时忽略
        try {
            // getMethod finds public methods, including inherited ones; any reflection failure is
            // swallowed, leaving the default spinner colours.
            Method method = getClass().getMethod("setColorScheme", new Class[]{int.class, int.class, int.class, int.class});
            if (method != null) {
                method.invoke(this, R.color.rd_webv_progressbar_color_scheme, R.color.rd_webv_progressbar_color_scheme, R.color.rd_webv_progressbar_color_scheme, R.color
                        .rd_webv_progressbar_color_scheme);
            }
        } catch (Exception e) {
        }

        // Default pull action is a reload of the current page; setRdOnRefreshListener or RdWebView
        // replace it.
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtil.i(TAG, "onRefresh: " + url);
                reLoad();
            }
        });
    }

    /**
     * 注入名为 android 的 JS 接口
     */
    @SuppressLint("JavascriptInterface")
    void addJavascriptInterface(Object musicNameView) {
        // Page scripts reach the object as window.android.
        mWebView.addJavascriptInterface(musicNameView, "android");
    }

    /**
     * 清除HTML视图 。
     */
    void clearView() {
        // Stops the spinner as well, since onPageFinished may not run after stopLoading.
        setRefreshing(false);
        mWebView.stopLoading();
        mWebView.clearView();
    }

    void destroy() {
        // Runs only while the WebView exists and is attached, so a second call skips this block;
        // it is detached from its parent before destroy.
        if (mWebView != null && mWebView.getParent() != null) {
            mWebView.stopLoading();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        // After this, getUrl returns null and loadUrl and reLoad do nothing because mWebView is
        // null.
        mNetFailedLayout = null;
        mTvError = null;
        url = null;
        System.gc();
        System.runFinalization();
    }

    String getUrl() {
        return this.url;
    }

    /**
     * 加载地址
     */
    void loadUrl(String url) {
        // The address is stored even when the WebView is gone, so getUrl still reports it.
        this.url = url;
        if (null != mWebView) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Refuses to intercept once the page is scrolled, so the move scrolls the content
                // instead of starting a pull; for example, scrollY 250 returns false, while
                // scrollY 0 lets SwipeRefreshLayout decide.
                if (mWebView.getScrollY() != 0) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 暂停WebVie中的js,定时器等动作
     */
    void onPause() {
        // Stops any load in progress and the spinner before pausing, so no refresh indicator stays
        // on screen.
        mWebView.stopLoading();
        mWebView.onPause();
        setRefreshing(false);
    }

    /**
     * 恢复WebVie中的js,定时器等动作
     */
    void onResume() {
        mWebView.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Declines touches once the page is scrolled more than 1 px; scrollY 0 or 1 falls through
        // to the pull-to-refresh handling.
        if (mWebView != null && mWebView.getScrollY() > 1)
            return false;
        return super.onTouchEvent(ev);
    }

    /**
     * 重新加载
     */
    void reLoad() {
        if (null != mWebView) {
            // Reloads what the WebView shows now, which may differ from the saved url after
            // in-page navigation.
            mWebView.reload();
        }
    }

    /**
     * 自定义 callback
     */
    void setCallBack(RdWebView.webCallBack back) {
        // May be null; both callback uses check for null.
        this.mCallBack = back;
    }

    /**
     * 设置刷新
     */
    public void setRdOnRefreshListener(OnRefreshListener refreshListener) {
        this.setOnRefreshListener(refreshListener);
    }

    void setWebProgress(IWebProgress wp1) {
        this.iWebProgress = wp1;
    }

    /**
     * Receives 0 at page start, 0–100 during loading and 100 at page finish.
     */
    interface IWebProgress {
        void getProgress(int progress);
    }
}
