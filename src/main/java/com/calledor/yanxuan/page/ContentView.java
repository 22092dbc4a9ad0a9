/*
 * Hosts one web page inside a pull-to-refresh frame, with a top menu above it and a progress
 * overlay and an error overlay, and switches those overlays as the CrossWebView reports loads,
 * finishes, errors and history moves. init inflates the layout, wires the web view's listeners to
 * the overlay state, then calls injectJs so page script can reach the native bridge objects by
 * path. File picks requested by the page go either to the image bridge or to a system chooser
 * whose answer comes back through onActivityResult, which the host activity must forward. Pull
 * refresh is gated by m_canPullRefresh, which each load, forward, back and reload resets to true.
 */
package com.calledor.yanxuan.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.yanxuan.R;
import com.calledor.yanxuan.api.AlipayApi;
import com.calledor.yanxuan.api.FaceVerifyApi;
import com.calledor.yanxuan.api.FastLoginApi;
import com.calledor.yanxuan.api.ImageApi;
import com.calledor.yanxuan.api.JpushApi;
import com.calledor.yanxuan.api.NavigationApi;
import com.calledor.yanxuan.api.SystemApi;
import com.calledor.yanxuan.api.UiDialogApi;
import com.calledor.yanxuan.api.UiPullrefreshApi;
import com.calledor.yanxuan.api.UiTopMenuApi;
import com.calledor.yanxuan.api.VisitApi;
import com.calledor.yanxuan.api.WeiboApi;
import com.calledor.yanxuan.api.WeixinApi;
import com.calledor.yanxuan.ui.CrossWebView;
import com.calledor.yanxuan.ui.CrossWebViewJsContextStub;
import com.calledor.yanxuan.ui.TopMenuView;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.SystemInfo;
import com.calledor.yanxuan.util.Timer;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentView extends LinearLayout {
    /**
     * Overlay shown while a load runs; hidden again by the finish and error listeners.
     */
    View m_progressView;
    /**
     * Shown in place of the web view after a load error; while visible it blocks pull refresh, and
     * a tap on it reloads.
     */
    View m_errorView;

    CrossWebView m_crossWebView;
    TopMenuView m_topMenuView;

    UiDialogApi m_uiDialogApi;
    UiTopMenuApi m_uiTopMenuApi;
    NavigationApi m_navigationApi;
    UiPullrefreshApi m_uiPullRefreshApi;
    WeixinApi m_wxSdkApi;
    AlipayApi m_alipayApi;
    WeiboApi m_weiboApi;
    JpushApi m_jpushApi;
    ImageApi m_imageApi;
    VisitApi m_visitApi;
    SystemApi m_systemApi;
    FaceVerifyApi m_faceVerifyApi;

    public interface OnHistoryChangeListener {
        void onChange();
    }

    /**
     * Optional receiver of history changes; while null they are dropped.
     */
    OnHistoryChangeListener m_listener;
    /**
     * Page-controlled switch for pull refresh, read by checkCanDoRefresh; changed through
     * enable/disablePullRefresh and reset to true by refreshConfig.
     */
    boolean m_canPullRefresh;
    PtrClassicFrameLayout m_pullRefreshView;
    /**
     * The constructor's context, kept so _chooseFile can cast it to Activity to start the chooser;
     * that cast throws unless the view was built with an Activity.
     */
    private Context mContext;

    /**
     * All three constructors store the context and run init, so the view is fully wired whichever
     * one the inflater or caller uses.
     */
    public ContentView(Context context) {
        super(context);
        mContext=context;
        init();
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext=context;
        init();
    }

    public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        mContext=context;
        init();
    }

    /**
     * Views are looked up before the listeners that close over them are set, and injectJs runs
     * last because UiTopMenuApi is built from the already found m_topMenuView.
     */
    private void init() {
        Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.view_content, this, true);
        this.setOrientation(VERTICAL);
        m_topMenuView = findViewById(R.id.topMenuView);

        m_crossWebView = findViewById(R.id.crossWebView);
        m_errorView = findViewById(R.id.errorView);
        m_progressView = findViewById(R.id.progressView);

        m_pullRefreshView = findViewById(R.id.pullRefreshView);
        // Pull tuning for the ptr library: drag resistance 1.7, a refresh threshold set by offset
        // 40 and by header-height ratio 1.2, and close animations of 200 and 1000 ms.
        m_pullRefreshView.setOffsetToRefresh(40);
        m_pullRefreshView.setResistance(1.7f);
        m_pullRefreshView.setRatioOfHeaderHeightToRefresh(1.2f);
        m_pullRefreshView.setDurationToClose(200);
        m_pullRefreshView.setDurationToCloseHeader(1000);
        // With false the refresh starts on release rather than as soon as the threshold is passed;
        // the header stays shown until refreshComplete.
        m_pullRefreshView.setPullToRefresh(false);
        m_pullRefreshView.setKeepHeaderWhenRefresh(true);
        m_pullRefreshView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is refused while the error view is up; retrying from there goes through
                // the error view's tap handler instead.
                if (m_errorView.getVisibility() == VISIBLE) {
                    return false;
                }
                // Both the native switch and the web view's own answer must allow it before a pull
                // starts.
                if (m_canPullRefresh && m_crossWebView.shouldPullRefresh()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // refresh() itself calls autoRefresh and then reloads, so an auto refresh must not
                // reload a second time here; only a real user pull reaches refresh from this path.
                if (!m_pullRefreshView.isAutoRefresh()) {
                    refresh(Constant.REFRESH_STYLE_PULL_AND_CIRCLE);
                }
            }
        });

        m_crossWebView.setOnFinishListener(new CrossWebView.onFinishListener() {
            @Override
            public void onFinish() {
                // A finished load ends any running pull animation and leaves only the web view
                // visible.
                m_pullRefreshView.refreshComplete();
                m_progressView.setVisibility(INVISIBLE);
                m_errorView.setVisibility(INVISIBLE);
                m_crossWebView.setVisibility(VISIBLE);
            }
        });

        m_crossWebView.setOnErrorListener(new CrossWebView.onErrorListener() {
            @Override
            public void onError(int errorCode) {
                // Unlisted codes keep the generic busy message; the connect, host lookup, timeout,
                // IO, unknown and file-not-found codes get the network message.
                String desc = "系统繁忙，请稍后再试";
                switch (errorCode) {
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_IO:
                    case WebViewClient.ERROR_UNKNOWN:
                    case WebViewClient.ERROR_FILE_NOT_FOUND:
                        desc = "您的网络好像不太给力，请稍后再试";
                        break;
                }

                // Same teardown as onFinish, except the web view is hidden behind the error view,
                // whose text is set to desc.
                m_pullRefreshView.refreshComplete();
                m_progressView.setVisibility(INVISIBLE);
                m_errorView.setVisibility(VISIBLE);
                ((TextView) (m_errorView.findViewById(R.id.errorDesc))).setText(desc);
                m_crossWebView.setVisibility(INVISIBLE);
            }
        });

        m_crossWebView.setOnFileChooserListener(new CrossWebView.OnFileChooserListener() {
            @Override
            public void onChoose(FinishListener<Uri[]> callback, String[] accept, final int multi, boolean disableAlbum) {
                // The choice goes by accept[0] only: ["image/png", "application/pdf"] goes to the
                // media picker, while ["application/pdf", "image/png"] goes to the system chooser.
                boolean isImg = accept!=null && accept.length>0 && accept[0].contains("image/");
                boolean isVideo = accept!=null && accept.length>0 && accept[0].contains("video/");
                boolean isAudio = accept!=null && accept.length>0 && accept[0].contains("audio/");
                if(isImg || isVideo || isAudio) {
                    _chooseMedia(callback, accept, multi, disableAlbum);
                } else {
                    _chooseFile(callback, accept, multi);
                }
            }

            // Builds options for the image bridge's preview call and turns the returned paths into
            // content Uris; reached only when accept has at least one entry, as onChoose checked.
            private void _chooseMedia(final FinishListener<Uri[]> callback, String[] accept, final int multi, boolean disableAlbum)  {
                try {
                    // Camera is always offered; the album only when disableAlbum is false.
                    JSONArray sourceType = new JSONArray();
                    sourceType.put("camera");
                    if (!disableAlbum) {
                        sourceType.put("album");
                    }

                    JSONObject options = new JSONObject();
                    options.put("accept", accept[0]);
                    options.put("format", "url");
                    options.put("multi", multi);
                    options.put("sourceType", sourceType);
                    final FinishListener pickListener = new FinishListener() {
                        @Override
                        public void onFinish(int code, String msg, Object data) {
                            // Non-zero codes from the picker are passed through unchanged, with no
                            // Uris.
                            if (code!=0) {
                                callback.onFinish(code, msg, null);
                                return;
                            }

                            // multi == 1 converts every returned path; any other value uses only
                            // the first, so three paths with multi 0 yield a one-element array.
                            if (multi == 1) {
                                List<String> paths = (List) data;
                                final Uri[] uriArray = new Uri[paths.size()];
                                for (int i = 0, n = paths.size(); i < n; i++) {
                                    uriArray[i] = SystemInfo.parUri(context, new File(paths.get(i)));
                                }

                                // The result reaches callback only from inside the listener given
                                // to Timer.sleep with 1000 as its argument, not straight from the
                                // picker.
                                Timer.sleep(getContext(), 1000, new FinishListener() {
                                    @Override
                                    public void onFinish(int code, String msg, Object data) {
                                        callback.onFinish(0, "", uriArray);
                                    }
                                });
                            } else {
                                List<String> paths = (List<String>) data;
                                String path = paths.get(0);
                                final Uri uri = SystemInfo.parUri(context, new File(path));

                                Timer.sleep(getContext(), 1000, new FinishListener() {
                                    @Override
                                    public void onFinish(int code, String msg, Object data) {
                                        callback.onFinish(0, "", new Uri[]{uri});
                                    }
                                });
                            }
                        }
                    };

                    CrossWebViewJsContextStub stub = new CrossWebViewJsContextStub(options, pickListener);
                    m_imageApi.preview(stub);
                } catch (final Exception e) {
                    callback.onFinish(1, e.getMessage(), null);
                }
            }

            // Falls back to the system ACTION_GET_CONTENT chooser; the answer arrives later
            // through onActivityResult, not as a return value.
            private void _chooseFile(final FinishListener<Uri[]> callback, String[] accept, final int multi) {
                // A null accept is treated as no filter.
                if (accept == null) {
                    accept = new String[0];
                }
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.setType(accept.length == 1 ? accept[0] : "*/*");
                    if (accept.length > 0) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, accept);
                    }
                } else {
                    // Older versions get one string of types joined by "|" with the trailing
                    // separator cut off: ["a/b", "c/d"] becomes "a/b|c/d".
                    String mime = "";
                    for (String mimeType : accept) {
                        mime += mimeType + "|";
                    }
                    intent.setType(mime.substring(0, mime.length() - 1));
                }

                // Only one pending chooser callback is held; a new pick replaces it, and
                // onActivityResult clears it after use.
                mFileChooserCallback = callback;

                ((Activity) mContext).startActivityForResult(Intent.createChooser(intent, "选择文件"), Constant.INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE);
            }
        });

        m_crossWebView.setOnHistoryChangeListener(new CrossWebView.OnHistoryChangeListener() {
            @Override
            public void onLoad() {
                // Load, forward and back all show the progress overlay and clear the error;
                // refreshConfig then drops the previous page's top-menu buttons and re-enables
                // pull refresh.
                m_crossWebView.setVisibility(VISIBLE);
                m_progressView.setVisibility(VISIBLE);
                m_errorView.setVisibility(INVISIBLE);
                refreshConfig();
            }
            @Override
            public void onForward() {
                m_crossWebView.setVisibility(VISIBLE);
                m_progressView.setVisibility(VISIBLE);
                m_errorView.setVisibility(INVISIBLE);
                refreshConfig();
            }
            @Override
            public void onBack() {
                m_crossWebView.setVisibility(VISIBLE);
                m_progressView.setVisibility(VISIBLE);
                m_errorView.setVisibility(INVISIBLE);
                refreshConfig();
            }
            @Override
            public void onReload() {
                // No progress change on reload, because refresh() already chose which indicator to
                // show for its style.
                m_crossWebView.setVisibility(VISIBLE);
                m_errorView.setVisibility(INVISIBLE);
                refreshConfig();
            }
            @Override
            public void onChange() {
                // History changes are passed on only when a listener has been set.
                if(m_listener!=null) {
                    m_listener.onChange();
                }
            }
        });

        m_crossWebView.setOnTitleChangeListener(new CrossWebView.OnTitleChangeListener() {
            @Override
            public void onChange(String title) {
                m_topMenuView.setTitle(title);
            }
        });

        m_errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(Constant.REFRESH_STYLE_PULL_AND_CIRCLE);
            }
        });

        m_canPullRefresh = true;

        injectJs();
    }

    /**
     * Registers each native bridge object with the web view under a path the page script uses to
     * reach it; the fields are kept so activity events can later be forwarded, while the
     * fast-login bridge lives only in a local, so this class never calls it again.
     */
    private void injectJs() {
        m_navigationApi = new NavigationApi(this);
        m_uiPullRefreshApi = new UiPullrefreshApi(this);
        m_uiTopMenuApi = new UiTopMenuApi(m_topMenuView);
        m_uiDialogApi = new UiDialogApi(getContext());
        m_wxSdkApi = new WeixinApi(getContext());
        m_alipayApi = new AlipayApi(getContext());
        m_weiboApi = new WeiboApi(getContext());
        m_jpushApi = new JpushApi(getContext());
        m_visitApi = new VisitApi(getContext());
        m_imageApi = new ImageApi(getContext());
        m_systemApi = new SystemApi(getContext());
        m_faceVerifyApi = new FaceVerifyApi(getContext());
        FastLoginApi fastLoginApi = new FastLoginApi(getContext());
        m_crossWebView.importJavascriptInterface("/navigation", m_navigationApi);
        m_crossWebView.importJavascriptInterface("/ui/topMenu", m_uiTopMenuApi);
        m_crossWebView.importJavascriptInterface("/ui/dialog", m_uiDialogApi);
        m_crossWebView.importJavascriptInterface("/ui/pullRefresh", m_uiPullRefreshApi);
        m_crossWebView.importJavascriptInterface("/weixin", m_wxSdkApi);
        m_crossWebView.importJavascriptInterface("/alipay", m_alipayApi);
        m_crossWebView.importJavascriptInterface("/weibo", m_weiboApi);
        m_crossWebView.importJavascriptInterface("/jpush", m_jpushApi);
        m_crossWebView.importJavascriptInterface("/visit", m_visitApi);
        m_crossWebView.importJavascriptInterface("/image", m_imageApi);
        m_crossWebView.importJavascriptInterface("/system", m_systemApi);
        m_crossWebView.importJavascriptInterface("/faceVerify", m_faceVerifyApi);
        m_crossWebView.importJavascriptInterface("/fastLogin", fastLoginApi);
    }

    public void setNavigationBackgroudColor(int color) {
        m_topMenuView.setBackgroundColor(color);
    }

    public void setNavigationFontColor(int color) {
        m_topMenuView.setFontColor(color);
    }

    public void setOnHistoryChangeListener(OnHistoryChangeListener listener) {
        m_listener = listener;
    }

    public void loadUrl(String url) {
        m_crossWebView.loadUrl(url);
    }

    /**
     * Walks back through the web view's history first and calls NavigationApi.back only once there
     * is none.
     */
    public void back() {
        if(m_crossWebView.canGoBack()) {
            m_crossWebView.goBack();
        } else {
            NavigationApi.back();
        }
    }

    /**
     * PULL animates the pull header, CIRCLE shows the progress overlay, and any other style does
     * both; the page is reloaded in every case, and the finish or error listener later hides what
     * was shown.
     */
    public void refresh(String style) {
        if (style.equals(Constant.REFRESH_STYLE_PULL)) {
            m_pullRefreshView.autoRefresh();
        } else if (style.equals(Constant.REFRESH_STYLE_CIRCLE)) {
            m_progressView.setVisibility(VISIBLE);
        } else {
            m_pullRefreshView.autoRefresh();
            m_progressView.setVisibility(VISIBLE);
        }

        m_crossWebView.reload();
    }

    /**
     * Runs on each history step so per-page settings do not carry over: custom top-menu buttons
     * are cleared and pull refresh is enabled again.
     */
    private void refreshConfig() {
        m_uiTopMenuApi.clearButton();
        m_canPullRefresh = true;
    }

    public void setTitle(String title) {
        m_topMenuView.setTitle(title);
    }

    public void enablePullRefresh() {
        m_canPullRefresh = true;
    }

    public void disablePullRefresh() {
        m_canPullRefresh = false;
    }

    public TopMenuView getTopMenuView() {
        return m_topMenuView;
    }

    public CrossWebView getCrossWebView() {
        return m_crossWebView;
    }

    /**
     * Set by _chooseFile and consumed once by onActivityResult.
     */
    private FinishListener<Uri[]> mFileChooserCallback;
    /**
     * The host activity must call this; results are offered to the navigation and image bridges
     * first, then a file-chooser result goes to the pending callback.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        m_navigationApi.onActivityResult(requestCode, resultCode, data);
        m_imageApi.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constant.INTENT_REQUEST_FILE_CHOOSER_RESULT_CODE) {
            // No pending pick, for example when the result was already delivered: nothing to
            // deliver.
            if (mFileChooserCallback == null) {
                return;
            }
            // OK with a Uri gives a one-element array, OK without one reports success with null,
            // and cancel reports 10001 with the cancel message; any other result code delivers
            // nothing, but the callback is still cleared below.
            if (resultCode == Activity.RESULT_OK) {
                Uri result = data.getData();
                if (result != null) {
                    mFileChooserCallback.onFinish(0, "", new Uri[]{result});
                } else {
                    mFileChooserCallback.onFinish(0, "", null);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mFileChooserCallback.onFinish(10001, Constant.ERROR_USER_CANCEL_MSG, null);
            }

            mFileChooserCallback = null;
        }
    }

    public void onNewIntent(Intent intent) {

    }

    public void onActiveTab() {
        m_navigationApi.onActiveTab();
    }

    /**
     * Permission results go to both bridges that take them; each receives every request code.
     */
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        m_imageApi.onPermissionsGranted(requestCode, perms);
        m_faceVerifyApi.onPermissionsGranted(requestCode, perms);
    }

    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("m_faceVerifyApi", "onPermissionsDenied: "+requestCode+perms);
        m_imageApi.onPermissionsDenied(requestCode, perms);
        m_faceVerifyApi.onPermissionsDenied(requestCode, perms);
    }
}
