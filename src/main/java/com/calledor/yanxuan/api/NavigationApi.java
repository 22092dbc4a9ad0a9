/*
 * Turns navigation requests from web pages into a stack of Android activities, each of which hosts
 * one page. A static list holds the live activities in the order they were created. The static go,
 * back, backToTop and backAndRefresh methods act on its last entry, and init must supply an
 * application context before go can run on an empty list. Each instance is bound to one
 * ContentView and registers itself as that web view's URL-loading listener. It also maps home-menu
 * URLs to tab indexes, so loading a menu URL unwinds to the root activity and switches tab instead
 * of stacking a new page.
 */
package com.calledor.yanxuan.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.calledor.yanxuan.MainActivity;
import com.calledor.yanxuan.page.ContentView;
import com.calledor.yanxuan.server.HomePageInfo;
import com.calledor.yanxuan.ui.CrossWebView;
import com.calledor.yanxuan.ui.CrossWebViewJsAsyncInterface;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;
import com.calledor.yanxuan.util.Constant;

import java.util.ArrayList;
import java.util.List;

public class NavigationApi implements CrossWebView.OnUrlLoadingListener {
    private ContentView m_contentView = null;
    /**
     * When true, onUrlLoading opens every non-tab URL that passes the whitelist in a new activity
     * instead of letting the web view load it in place. Only the enable and disable JS calls
     * change it.
     */
    private boolean m_isAutoGo = false;
    /**
     * Async JS contexts kept so that later native events (an activity result, a tab activation)
     * can answer them. Each new registration replaces the previous one.
     */
    private CrossWebViewJsContext m_onBackListener = null;
    private CrossWebViewJsContext m_onActiveTabListener = null;
    /**
     * Parsed menu URLs; an entry's position in this list is the tab index passed to backToTop.
     */
    private List<Uri> m_indexUri = null;
    /**
     * Static stack shared by all instances; the last element is the top activity, which go
     * launches from and back finishes.
     */
    private static List<Activity> ms_activitys = new ArrayList<Activity>();
    private static Context ms_applicationContext = null;

    public static void init(Context applicationContext) {
        // Keeps the application context rather than the given one, so the static field does not
        // hold any single activity.
        ms_applicationContext = applicationContext.getApplicationContext();
    }

    public static List<Activity> activities() {
        return ms_activitys;
    }

    public NavigationApi(ContentView contentView) {
        m_contentView = contentView;
        m_isAutoGo = false;
        m_indexUri = new ArrayList<Uri>();
        // Requires HomePageInfo.getSetting() to return a setting with a menu list at construction
        // time.
        for (HomePageInfo.SingleMenuSetting m : HomePageInfo.getSetting().m_menuSetting) {
            m_indexUri.add(Uri.parse(m.m_url));
        }
        // Registering here routes every URL the web view is about to load through onUrlLoading.
        m_contentView.getCrossWebView().setOnUrlLoadingListener(this);
    }

    // 跳转页面 js接口
    @CrossWebViewJsInterface
    public void go(CrossWebViewJsContext jsContext) {
        String url = jsContext.getParameter("url");
        int tabIndex = getIndexUrlTab(url);
        if (tabIndex != -1) {
            backToTop(tabIndex);
        } else {
            go(url);
        }

        jsContext.setReturn(0, "", null);
    }

    public static void go(String nextUrl) {
        // With a live activity, the page is started from the top one for a result, so its finish
        // code reaches that activity's onActivityResult. A null or empty URL then does nothing.
        if (ms_activitys.size() > 0) {
            if (nextUrl != null && !(nextUrl.isEmpty())) {
                int index = ms_activitys.size() - 1;
                Activity activity = ms_activitys.get(index);

                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("url", nextUrl); 
                activity.startActivityForResult(intent, Constant.INTENT_REQUEST_START_ACTIVITY);
            }
        } else {
            // With no activity on the stack, starts the root page "/" in a new task and passes the
            // target as "nextUrl". This path needs init to have run.
            Intent intent = new Intent(ms_applicationContext, MainActivity.class);
            intent.putExtra("url", "/");
            if (nextUrl != null && !(nextUrl.isEmpty())) {
                intent.putExtra("nextUrl", nextUrl); 
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ms_applicationContext.startActivity(intent);
        }
    }

    /**
     * Static counterpart of the tab check in onUrlLoading. It rebuilds the menu URL list from the
     * current setting on every call, and falls back to go when there is no setting or no menu.
     */
    public static void autoGo(String url) {
        List<Uri> indexUri = new ArrayList<Uri>();
        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        if (setting == null) {
            go(url);
            return;
        }

        List<HomePageInfo.SingleMenuSetting> menuSetting = setting.m_menuSetting;
        Log.d("david", "autoGo: " + menuSetting);
        if (menuSetting == null || menuSetting.size() <= 0) {
            go(url);
        } else {
            for (HomePageInfo.SingleMenuSetting s : menuSetting) {
                indexUri.add(Uri.parse(s.m_url));
            }

            int tabIndex = getIndexUrlTab(url, indexUri);
            // Tab unwinding is taken only when an activity exists; with none, go starts the app at
            // "/" and forwards the URL.
            if (ms_activitys.size() > 0 && tabIndex != -1) {
                backToTop(tabIndex);
            } else {
                go(url);
            }
        }
    }

    // 后退 js接口
    @CrossWebViewJsInterface
    public void back(CrossWebViewJsContext jsContext) {
        back();
        jsContext.setReturn(0, "", null);
    }

    /**
     * Finishes only the top activity, with the normal result code, and pops it; an empty stack is
     * a no-op.
     */
    public static void back() {
        int index = ms_activitys.size() - 1;
        if (index < 0) {
            return ;
        }
        Activity activity = ms_activitys.get(index);

        activity.setResult(Constant.INTENT_RESPONSE_NORMAL);
        activity.finish();

        // Removing here as well as in onActivityDestroy keeps the stack accurate before the
        // destroy callback arrives. The later remove of the same object finds nothing.
        ms_activitys.remove(activity);
    }

    // 回到首页 js接口
    @CrossWebViewJsInterface
    public void backToTop(CrossWebViewJsContext jsContext) {
        String tab = jsContext.getParameter("tabIndex");
        // An empty "tabIndex" becomes -1; a non-numeric value throws NumberFormatException.
        int tabIndex = tab.isEmpty() ? -1 : Integer.valueOf(tab);
        backToTop(tabIndex);
        jsContext.setReturn(0, "", null);
    }

    public static void backToTop(int tabIndex) {
        // Finishes every activity above the first, each with the top result code and the tab index
        // in its result intent. For example, with three activities, two are finished and only the
        // root is left.
        if (ms_activitys.size() > 1) {
            while (ms_activitys.size() > 1) {
                int index = ms_activitys.size() - 1;
                Activity activity = ms_activitys.get(index);

                Intent intent = new Intent();
                intent.putExtra("tabIndex", tabIndex);

                activity.setResult(Constant.INTENT_RESPONSE_TOP, intent);
                activity.finish();

                // Removing by index shrinks the list on each pass, so the loop stops when one
                // activity remains.
                ms_activitys.remove(index);
            }
        } else if (ms_activitys.size() == 1) {
            // With only the root left, it switches tab directly, and only if it is a MainActivity.
            Activity activity = ms_activitys.get(0);
            if (!(activity instanceof MainActivity)) {
                return ;
            }
            ((MainActivity)activity).activeTab(tabIndex);
        }
    }

    // 后退并刷新上一页面 js接口
    @CrossWebViewJsInterface
    public void backAndRefresh(CrossWebViewJsContext jsContext) {
        backAndRefresh();
        jsContext.setReturn(0, "", null);
    }

    /**
     * Same as back, but sends the refresh result code, which onActivityResult on the previous page
     * turns into a refresh. At least one activity must be on the stack.
     */
    public static void backAndRefresh() {
        int index = ms_activitys.size() - 1;
        Activity activity = ms_activitys.get(index);

        activity.setResult(Constant.INTENT_RESPONSE_REFRESH);
        activity.finish();

        ms_activitys.remove(activity);
    }

    // 刷新页面 js接口
    @CrossWebViewJsInterface
    public void refresh(CrossWebViewJsContext jsContext) {
        refresh(jsContext.getParameter("style"));
        jsContext.setReturn(0, "", null);
    }

    public void refresh(String style) {
        m_contentView.refresh(style);
    }

    // 设置标题 js接口
    @CrossWebViewJsInterface
    public void setTitle(CrossWebViewJsContext jsContext) {
        String title = jsContext.getParameter("title");
        m_contentView.setTitle(title);
        jsContext.setReturn(0, "", null);
    }

    // 设置自动跳转 js接口
    @CrossWebViewJsInterface
    public void enableAutoGo(CrossWebViewJsContext jsContext) {
        Log.d("david", "enableAutoGo: ");
        // The flag is per instance, so this affects only this page's web view.
        m_isAutoGo = true;
        jsContext.setReturn(0, "", null);
    }

    @CrossWebViewJsInterface
    public void disableAutoGo(CrossWebViewJsContext jsContext) {
        m_isAutoGo = false;
        jsContext.setReturn(0, "", null);
    }

    // 设置当返回页面时触发事件 异步的js接口
    @CrossWebViewJsAsyncInterface
    public void setOnBackListener(CrossWebViewJsContext jsContext) {
        // The context is stored without a reply; it is answered later, each time onActivityResult
        // runs.
        m_onBackListener = jsContext;
    }

    @CrossWebViewJsAsyncInterface
    public void setOnActiveTabListener(CrossWebViewJsContext jsContext) {
        m_onActiveTabListener = jsContext;
    }

    // 停止页面加载动画
    @CrossWebViewJsAsyncInterface
    public void stopLoading(CrossWebViewJsContext jsContext) {
        // Although declared async, it replies immediately.
        m_contentView.getCrossWebView().stopLoadAnimate();
        jsContext.setReturn(0, "", null);
    }

    // 去掉路径首尾的'/'
    private static String getRealPath(String path) {
        // Null is treated as empty. For example, "//a/b/" trims to "a/b", while "///" leaves start
        // past end and returns "".
        if (path == null) {
            path = "";
        }

        int start = 0;
        int end = path.length() - 1;
        for (; start <= end; start++) {
            if (path.charAt(start) == '/') {
                continue;
            }
            break;
        }
        for (; start <= end; end--) {
            if (path.charAt(end) == '/') {
                continue;
            }
            break;
        }

        if (start > end) {
            return "";
        } else {
            return path.substring(start, end + 1);
        }
    }

    // 验证URL是否相同
    private static boolean checkUrlEqual(Uri l, Uri r) {
        if (l.getHost() == null || r.getHost() == null) {
            return false;
        }
        if (!(l.getHost().equals(r.getHost()))) {
            return false;
        }

        if (!(getRealPath(l.getPath()).equals(getRealPath(r.getPath())))) {
            return false;
        }

        return true;
    }

    // 查找Url是否和指定的tab相同
    private int getIndexUrlTab(String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return -1;
        }

        int index = 0;
        // The first match wins, so duplicate menu URLs always map to the lower index.
        for (Uri u : m_indexUri) {
            if (checkUrlEqual(uri, u)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    private static int getIndexUrlTab(String url, List<Uri> indexUri) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return -1;
        }

        int index = 0;
        for (Uri u : indexUri) {
            if (checkUrlEqual(uri, u)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    private boolean checkIsValidUrl(String url) {
        // With no setting or an empty whitelist, every host passes. Otherwise the host must
        // exactly equal a listed domain, so subdomains do not match.
        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        if (setting == null) {
            return true;
        }

        if (setting.m_domainWhiteListSetting.isEmpty()) {
            return true;
        }

        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        for (String domain : setting.m_domainWhiteListSetting) {
            if (domain.equals(host)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onUrlLoading(String url) {
        Log.d("david", "enableAutoGo: " + m_isAutoGo + url);

        // A host not on the whitelist returns true, the same value returned after this class
        // handles a URL itself, and nothing is opened.
        if (!(checkIsValidUrl(url))) {
            return true;
        }

        int tabIndex = getIndexUrlTab(url);
        if (tabIndex != -1) {
            backToTop(tabIndex);
            return true;
        } else {
            if (m_isAutoGo) {
                go(url);
                return true;
            } else {
                // False leaves the load to the web view, in the current page.
                return false;
            }
        }
    }

    // Activity数量
    public static int getActivityCount() {
        return ms_activitys.size();
    }

    // 回调
    public static void onActivityCreate(Activity activity) {
        // The stack's order relies on this being called as each activity is created.
        ms_activitys.add(activity);
    }

    public static void onActivityDestroy(Activity activity) {
        ms_activitys.remove(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The back listener is answered on every result, whatever the request or result code.
        if (m_onBackListener != null) {
            m_onBackListener.setReturn(0, "", null);
        }

        if (requestCode == Constant.INTENT_REQUEST_START_ACTIVITY) {
            // Only the refresh result of a page started by go triggers a refresh here; the top
            // result and its tab index are not handled in this method.
            if (resultCode == Constant.INTENT_RESPONSE_REFRESH) {
                refresh(Constant.REFRESH_STYLE_PULL_AND_CIRCLE);
            }
        }
    }

    // 标签被激活时通知js
    public void onActiveTab() {
        if (m_onActiveTabListener != null) {
            m_onActiveTabListener.setReturn(0, "", null);
        }
    }
}
