/*
 * Extends the SDK WebView into an in-app browser view. initialize installs a WebViewClient, a
 * WebChromeClient, settings, a user-agent suffix and a JavaScript bridge, and the host then
 * registers its listeners through the setters. Navigation callbacks send non-web schemes to
 * ACTION_VIEW intents, let the URL-loading listener consume http, https and file loads, and post
 * history events on the UI thread. Page start, finish and error callbacks share m_isLoadError, so
 * a delayed onFinish is dropped once an error is seen. The tbs_ overrides track clamped vertical
 * over-scroll, which shouldPullRefresh combines with the scroll position.
 */
package com.calledor.yanxuan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.calledor.yanxuan.permission.PermissionData;
import com.calledor.yanxuan.permission.PermissionHintDialog;
import com.calledor.yanxuan.permission.PermissionLocationDialog;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.SystemInfo;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class CrossWebView extends WebView {

    /**
     * Receives each title the chrome client reports; it is called directly on the callback's
     * thread, not posted through runOnUiThread.
     */
    public interface OnTitleChangeListener {
        public void onChange(String title);
    }

    /**
     * Every event here is posted through runOnUiThread, and each specific event (onBack,
     * onForward, onLoad, onReload) is followed by onChange; doUpdateVisitedHistory posts onChange
     * on its own.
     */
    public interface OnHistoryChangeListener {
        public void onChange();
        public void onBack();
        public void onForward();
        public void onLoad();
        public void onReload();
    }

    /**
     * Returning true consumes an http, https or file navigation, so the default handling is
     * skipped and no onForward or onChange is posted for it.
     */
    public interface OnUrlLoadingListener {
        public boolean onUrlLoading(String url);
    }

    /**
     * onChoose gets a callback to complete with the chosen URIs, the accepted types, mode 1 for
     * multiple selection and 0 otherwise, and whether capture was requested; completing with a
     * non-zero code or an empty array makes the page receive null.
     */
    public interface OnFileChooserListener {
        public void onChoose(FinishListener<Uri[]> finishListener, String[] accept, int mode, boolean capture);
    }

    /**
     * Exposed to page script under the name xysReactNative; invoke passes the JSON string to the
     * same bridge method that onJsConfirm uses, so pages can reach the bridge through either
     * channel.
     */
    protected class XysJsInterface {
        CrossWebView m_webView;
        XysJsInterface(CrossWebView webView) {
            m_webView = webView;
        }

        @JavascriptInterface
        public void invoke(String json) {
            m_webView.m_jsBridge.onJsConfirm(json);
        }

    }
    /**
     * Receives the error code from onReceivedError, which calls it without a null check, so a
     * listener must be set before any page can fail.
     */
    public interface onErrorListener{
        public void onError(int code);
    }
    /**
     * Can fire from the 5-second timer armed at page start, from the 300 ms timer after page
     * finish, or from stopLoadAnimate, so it may be called more than once per page.
     */
    public interface onFinishListener{
        public void onFinish();
    }
    private static String TAG = "CrossWebView";

    private OnTitleChangeListener m_titleChangeListener;
    private OnHistoryChangeListener m_historyChangeListener;
    private OnUrlLoadingListener m_urlLoadingListener;
    private OnFileChooserListener m_fileChooseListener;
    private onFinishListener m_finishListener;
    private onErrorListener m_errorListener;

    /**
     * Answers every intercepted resource request and handles both confirm messages and
     * xysReactNative calls.
     */
    private CrossWebViewJsBridge m_jsBridge;

    /**
     * True while the latest over-scroll was clamped vertically; cleared on touch up, reload and
     * goBack, and read by shouldPullRefresh.
     */
    private boolean m_isClampedY;
    /**
     * Set by onReceivedError and cleared at page start, reload and goBack; every delayed onFinish
     * checks it and skips the callback once an error has been seen.
     */
    private boolean m_isLoadError;

    private OkHttpClient m_httpClient;

    /**
     * Both constructors end in initialize, so every instance gets the same clients, settings and
     * bridge.
     */
    public CrossWebView(Context context) {
        super(context);
        initialize();
    }

    public CrossWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Casts the context to Activity, so the view must be created with an Activity context; all
     * history events are posted through it.
     */
    private void runOnUiThread(Runnable r) {
        ((Activity)getContext()).runOnUiThread(r);
    }

    /**
     * The bridge is created before the clients are installed because their callbacks call
     * m_jsBridge, and the user agent is read after the settings so the suffix is appended to the
     * SDK's default string.
     */
    private void initialize() {
        m_httpClient = new OkHttpClient();
        m_jsBridge = new CrossWebViewJsBridge(this);
        m_isClampedY = false;
        m_isLoadError = false;
        setWebViewClientExtension(new CrossWebViewEventHandler(this));
        setWebViewClient(new WebViewClient() {

            // Posts onChange alone for every history update, reloads included, on top of the
            // specific events posted elsewhere.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (m_historyChangeListener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_historyChangeListener.onChange();
                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (scheme != null && !scheme.isEmpty() && !scheme.startsWith("http") && !scheme.startsWith("ftp")) {//act with custom protocols

                    try {
                        CrossWebView.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (Exception e) {
                        Log.e("TAG", e.getLocalizedMessage());
                    }
                }else if(uri.getScheme().equals("tel")){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(uri.toString()));
                    CrossWebView.this.getContext().startActivity(intent);
                    return true;
                }


                // A URL on this payment host prefix is reloaded with a Referer header set to the
                // current page URL and reported as handled; no history event is posted for it.
                if (url.startsWith("http://wx.tenpay.com/") || url.startsWith("https://wx.tenpay.com/")) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", view.getUrl());
                    view.loadUrl(url, extraHeaders);
                    return true;
                } else if (uri.getScheme().equals("http") || uri.getScheme().equals("https") || uri.getScheme().equals("file")) {
                    if (m_urlLoadingListener != null && m_urlLoadingListener.onUrlLoading(url)) {
                        return true;
                    } else {
                        if (m_historyChangeListener != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_historyChangeListener.onForward();
                                    m_historyChangeListener.onChange();
                                }
                            });
                        }
                    }
                }
                // Anything not consumed above returns the base client's decision, which lets the
                // view load the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
            // All three variants log the URL and let the bridge decide; a null response from the
            // bridge lets the request load normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("CrossWebView", "shouldInterceptRequest " + url);
                return m_jsBridge.shouldInterceptLoadRequest(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d("CrossWebView", "shouldInterceptRequest " + request.getUrl().toString());
                return m_jsBridge.shouldInterceptLoadRequest(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request, Bundle extraData) {
                Log.d("CrossWebView", "shouldInterceptRequest " + request.getUrl().toString());
                return m_jsBridge.shouldInterceptLoadRequest(request.getUrl().toString());
            }

            // Clears the error flag and arms a 5-second fallback that calls onFinish unless an
            // error arrived by then, so the listener is notified even without onPageFinished.
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                m_isLoadError = false;
                CrossWebView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(m_isLoadError){
                            return;
                        }
                        m_finishListener.onFinish();
                    }
                },5000);
            }

            // Does nothing if the load already failed; otherwise onFinish follows 300 ms later,
            // checking the flag again in case an error arrived in between.
            @Override
            public void onPageFinished(WebView webView, String url) {
                if(m_isLoadError){
                    return;
                }
                CrossWebView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(m_isLoadError){
                            return;
                        }
                        m_finishListener.onFinish();
                    }
                },300);
            }

            // Marks the load as failed before notifying, so the pending timers from onPageStarted
            // and onPageFinished drop their onFinish.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                m_isLoadError = true;
                m_errorListener.onError(errorCode);
            }

        });
        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                Log.e("koma", "onGeolocationPermissionsShowPrompt");
                PermissionHintDialog permissionHintDialog = new PermissionHintDialog(getContext(), PermissionData.LOCATION.getTitle(), PermissionData.LOCATION.getContent());
                permissionHintDialog.show();

                PermissionLocationDialog locationDialog = new PermissionLocationDialog(getContext(), "授权提醒", "获取定位权限", "不授权", "授权");
                locationDialog.onBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            callback.invoke(origin, false, false);
                            locationDialog.dismiss();
                            permissionHintDialog.dismiss();
                        });
                    }
                });
                locationDialog.onSettingListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            callback.invoke(origin, true, true);
                            locationDialog.dismiss();
                            permissionHintDialog.dismiss();
                        });
                    }
                });
                locationDialog.show();

            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                Log.e("koma", "onGeolocationPermissionsHidePrompt");
                super.onGeolocationPermissionsHidePrompt();
            }

            // Builds a bare WebView for the new window and hands it back through the
            // WebViewTransport in resultMsg; sending the message completes window creation. The
            // new view gets only the navigation rules below, not this view's chrome client,
            // settings, user agent or bridge.
            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
                WebView newWebView = new WebView(webView.getContext());
                newWebView.setWebViewClient(new WebViewClient() {

                    // Same routing as the main view's shouldOverrideUrlLoading, but the Referer
                    // reload and the default loading act on the new window's view, while history
                    // events still go to this view's listener.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        if (scheme != null && !scheme.isEmpty() && !scheme.startsWith("http") && !scheme.startsWith("ftp")) {//act with custom protocols

                            try {
                                CrossWebView.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } catch (Exception e) {
                                Log.e("TAG", e.getLocalizedMessage());
                            }
                        }else if(uri.getScheme().equals("tel")){
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(uri.toString()));
                            CrossWebView.this.getContext().startActivity(intent);
                            return true;
                        }


                        if (url.startsWith("http://wx.tenpay.com/") || url.startsWith("https://wx.tenpay.com/")) {
                            Map<String, String> extraHeaders = new HashMap<>();
                            extraHeaders.put("Referer", view.getUrl());
                            view.loadUrl(url, extraHeaders);
                            return true;
                        } else if (uri.getScheme().equals("http") || uri.getScheme().equals("https") || uri.getScheme().equals("file")) {
                            if (m_urlLoadingListener != null && m_urlLoadingListener.onUrlLoading(url)) {
                                return true;
                            } else {
                                if (m_historyChangeListener != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            m_historyChangeListener.onForward();
                                            m_historyChangeListener.onChange();
                                        }
                                    });
                                }
                            }
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            // Legacy chooser entry point with no @Override; it always passes mode 0, passes
            // capture true whenever a capture string is present, and delivers only the first
            // chosen URI.
            public void openFileChooser(final ValueCallback<Uri> uploadMsg, String[] acceptTypes, final String capture) {
                Log.i(TAG, "openFileChooser");
                if (m_fileChooseListener == null) {
                    return;
                }
                FinishListener<Uri[]> finishListener = new FinishListener<Uri[]>() {
                    @Override
                    public void onFinish(int code, String message, Uri[] files) {
                        Log.i(TAG, "openFileChooser code:" + code + ",message:" + message);
                        // A failed or empty selection still answers the callback, with null, so
                        // the page is not left waiting on its chooser.
                        if (code != 0 || files.length == 0) {
                            uploadMsg.onReceiveValue(null);
                            return;
                        }
                        Log.d(TAG, "onChoose " + files[0]);
                        uploadMsg.onReceiveValue(files[0]);
                    }
                };
                m_fileChooseListener.onChoose(finishListener, acceptTypes, 0, capture != null);
            }

            // Returns true whether or not a listener is set, so the default chooser never opens.
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Log.i(TAG, "onShowFileChooser mode:" + fileChooserParams.getMode());
                if (m_fileChooseListener == null) {
                    return true;
                }
                FinishListener<Uri[]> finishListener = new FinishListener<Uri[]>() {
                    @Override
                    public void onFinish(int code, String message, Uri[] files) {
                        // Answering null on failure matters because the page cannot open another
                        // chooser until this callback has been answered.
                        if (code != 0 || files.length == 0) {
                            Log.i(TAG, "onShowFileChooser code:" + code + ",message:" + message);
                            filePathCallback.onReceiveValue(null);
                            return;
                        }
                        Log.d(TAG, "onChoose " + files);
                        filePathCallback.onReceiveValue(files);
                    }
                };
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                // Example: MODE_OPEN_MULTIPLE maps to 1; MODE_OPEN and every other mode map to 0,
                // matching the listener's int convention.
                int mode = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE ? 1 : 0;
                m_fileChooseListener.onChoose(finishListener, acceptTypes, mode, fileChooserParams.isCaptureEnabled());
                return true;
            }

            // When the bridge recognises the message it confirms at once and returns true, so no
            // dialog is shown; other messages get the default confirm handling.
            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, JsResult result) {
                if (m_jsBridge.onJsConfirm(message)) {
                    result.confirm();
                    return true;
                } else {
                    return super.onJsConfirm(view, url, message, result);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (m_titleChangeListener != null) {
                    m_titleChangeListener.onChange(title);
                }
            }

            // A 1x1 ARGB_8888 bitmap starts fully transparent, so video elements show no visible
            // default poster.
            @Override
            public Bitmap getDefaultVideoPoster() {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

        });

        // Applied once per instance: JavaScript and script-opened windows are on, file access is
        // allowed but file URLs cannot read other files or other origins, and mixed content is
        // blocked from KitKat on.
        WebSettings settings = getSettings();

        // 允许使用JS
        settings.setJavaScriptEnabled(true);
        // 允许JS自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 是否允许访问文件
        settings.setAllowFileAccess(true);
        // 不允许file://协议下的JS访问其他文件
        settings.setAllowFileAccessFromFileURLs(false);
        // 不允许file://协议下的JS访问任意来源
        settings.setAllowUniversalAccessFromFileURLs(false);
        // 设置适应屏幕或者不适应
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 是否支持缩放
        settings.setSupportZoom(true);
        // 是否使用WebView缩放功能(当SETSUPPORTZOOM为true时有效)
        settings.setBuiltInZoomControls(false);
        // 支持viewport
        settings.setUseWideViewPort(true);
        // 是否允许支持window.open的方法
        settings.setSupportMultipleWindows(false);
        // 缩放至屏幕的大小
        settings.setLoadWithOverviewMode(true);
        // 设置AppCache缓存是否启用
        settings.setAppCacheEnabled(true);
        // 设置数据库存储API是否启用
        settings.setDatabaseEnabled(true);
        // 设置是否启用DomStorage
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // 设置使用Geolocation的API
        settings.setGeolocationEnabled(true);
        // 设置AppCache缓存最大的值
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        // 默认的缓存机制
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // 设置快速渲染
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // getMarket's result must not be null because equals is called on it. For the two market
        // names checked here the suffix is used as built; for any other market it gets a " TDID/"
        // prefix, giving " TDID/ MucCalledor/... MucYanXuan/<version> AndroidSdk/<sdk>
        // AndroidMarket/<market>".
        String market = SystemInfo.getMarket(this.getContext());
        String googleMarket = "GoogleMarket";
        String googlePlayMarket = "GooglePlayMarket";
        String userAgentExtra;
        if (market.equals(googleMarket) || market.equals(googlePlayMarket)) {
            userAgentExtra = " MucCalledor/2.3.6 MucYanXuan/" + SystemInfo.getVersion(this.getContext()) + " AndroidSdk/" + SystemInfo.getSdkVersion(this.getContext()) + " AndroidMarket/" + market;
        } else {
            userAgentExtra = " MucCalledor/2.3.6 MucYanXuan/" + SystemInfo.getVersion(this.getContext()) + " AndroidSdk/" + SystemInfo.getSdkVersion(this.getContext()) + " AndroidMarket/" + market;
            userAgentExtra = " TDID/" + userAgentExtra;
        }
        // The suffix is appended to the SDK's default user agent rather than replacing it, so the
        // default tokens are kept.
        String originUA = settings.getUserAgentString();
        settings.setUserAgent(originUA + userAgentExtra);
        Log.d("CrossWebView","userAgent "+settings.getUserAgentString());

        setAcceptThirdPartyCookies();
        // Registered after the settings enable JavaScript; pages call it as
        // xysReactNative.invoke(json).
        this.addJavascriptInterface(new XysJsInterface(this), "xysReactNative");

    }

    /**
     * Registers the object through the bridge rather than directly on the view, so how script
     * reaches it is decided by CrossWebViewJsBridge.
     */
    public void importJavascriptInterface(String name, Object obj) {
        m_jsBridge.importJavascriptInterface(name, obj);
    }

    public void setOnTitleChangeListener(OnTitleChangeListener listener) {
        m_titleChangeListener = listener;
    }

    public void setOnHistoryChangeListener(OnHistoryChangeListener listener) {
        m_historyChangeListener = listener;
    }

    public void setOnUrlLoadingListener(OnUrlLoadingListener listener) {
        m_urlLoadingListener = listener;
    }

    public void setOnFileChooserListener(OnFileChooserListener listener) {
        m_fileChooseListener = listener;
    }

    public void setOnFinishListener(onFinishListener listener){
        m_finishListener = listener;
    }

    public void setOnErrorListener(onErrorListener listener){
        m_errorListener = listener;
    }

    /**
     * Runs script by loading a javascript: URL through super.loadUrl, which bypasses this class's
     * loadUrl override and its history events; no result comes back.
     */
    public void evaluateJavascript(String script) {
        super.loadUrl("javascript:" + script);
    }

    // 开启第三方cookie
    private void setAcceptThirdPartyCookies() {
        // Only on Lollipop and later; on older versions the CookieManager keeps its default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    /**
     * Posts onLoad then onChange after starting the load; javascript URLs are filtered inside the
     * posted runnable, so they still load but raise no history events.
     */
    @Override
    public void loadUrl(final String url) {
        super.loadUrl(url);

        if (m_historyChangeListener != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (url.startsWith("javascript")) {
                        return;
                    }

                    m_historyChangeListener.onLoad();
                    m_historyChangeListener.onChange();
                }
            });
        }

    }

    /**
     * This, loadData and loadDataWithBaseURL only delegate and post no history events, unlike the
     * single-argument loadUrl.
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Resets both flags before reloading so that an earlier error cannot suppress the new onFinish
     * and an old clamp cannot trigger pull-to-refresh, then posts onReload and onChange.
     */
    @Override
    public void reload() {
        m_isLoadError = false;
        m_isClampedY = false;
        super.reload();
        if (m_historyChangeListener != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    m_historyChangeListener.onReload();
                    m_historyChangeListener.onChange();
                }
            });
        }
    }

    /**
     * Same flag resets as reload, then posts onBack and onChange after the base goBack call.
     */
    @Override
    public void goBack() {
        m_isLoadError = false;
        m_isClampedY = false;
        super.goBack();
        if (m_historyChangeListener != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    m_historyChangeListener.onBack();
                    m_historyChangeListener.onChange();
                }
            });
        }
    }

    /**
     * Lets the host ask for the finish signal itself: after 300 ms it calls onFinish unless the
     * current load is marked failed.
     */
    public void stopLoadAnimate() {
        CrossWebView.this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(m_isLoadError){
                    return;
                }
                m_finishListener.onFinish();
            }
        },300);
    }

    /**
     * These tbs_ methods forward to the super_ implementations; only the over-scroll and touch
     * methods also update m_isClampedY.
     */
    public boolean tbs_dispatchTouchEvent(MotionEvent event, View view) {
        return super.super_dispatchTouchEvent(event);
    }
    public boolean tbs_onInterceptTouchEvent(MotionEvent event, View view) {
        return super.super_onInterceptTouchEvent(event);
    }
    protected void tbs_onScrollChanged(int l, int t, int oldl, int oldt, View view) {
        super_onScrollChanged(l, t, oldl, oldt);
    }
    /**
     * Records whether the latest over-scroll hit the vertical limit; for example, dragging down
     * while already at the top gives clampedY true and sets the flag.
     */
    protected void tbs_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
        if (clampedY) {
            m_isClampedY = true;
        } else {
            m_isClampedY = false;
        }
        super_onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
    protected void tbs_computeScroll(View view) {
        super_computeScroll();
    }
    protected boolean tbs_overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
        return super_overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
    /**
     * Lifting the finger clears the flag, so a pull counts only while the gesture is still in
     * progress.
     */
    protected boolean tbs_onTouchEvent(MotionEvent event, View view) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            m_isClampedY = false;
        }
        return super_onTouchEvent(event);
    }

    /**
     * True only when the page is at the top and the latest vertical over-scroll was clamped; for
     * example, scrollY 0 with clampedY true gives true, while scrollY 0 after touch up gives
     * false.
     */
    public boolean shouldPullRefresh() {
        return this.getWebScrollY() == 0 && m_isClampedY;
    }
}
