/*
 * Robolectric tests that drive MainActivity screens the way a user and the web engine would, then
 * read back what the shadows recorded: loaded URLs, reloads, started intents, dialogs and toasts.
 * Each test opens activities through the helpers, finds the page in view, reaches its WebView
 * through Bridge and fires WebViewClient or WebChromeClient callbacks on it directly. Bridge APIs
 * are called by path with a JSON argv, and each reply's code is read back. NavigationApi's
 * activity list is static and shared by every activity, so setUp and tearDown clear it. run(ms)
 * moves the looper and the clock together, so delayed or self-reposting work completes.
 */
package com.calledor.yanxuan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.calledor.yanxuan.api.NavigationApi;
import com.calledor.yanxuan.page.ContentView;
import com.calledor.yanxuan.page.HomePage;
import com.calledor.yanxuan.server.HomePageInfo;
import com.calledor.yanxuan.ui.CrossWebView;
import com.calledor.yanxuan.ui.CrossWebViewEventHandler;
import com.calledor.yanxuan.ui.TopMenuView;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.Initer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.*;

import static android.webkit.WebViewClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens (home, single pages, a page's states) as the user and the web engine drive them, and the
 * page's /navigation, /ui/topMenu, /ui/pullRefresh and /meta called as jsBridge.js calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Tab URLs in the tests are built on HOST. PAGE is a path on it that opens as a single page
     * rather than a home tab.
     */
    private static final String HOST = "https://www.app-host.example";
    private static final String PAGE = HOST + "/a";

    @Before
    public void setUp() throws Exception {
        // The backend starts before Initer.init, whose completion callback the wait below depends
        // on.
        Backend.start();
        Backend.forgetFileProviderRoots();
        // The list is static, so activities left over from an earlier test would otherwise show up
        // in the list assertions.
        NavigationApi.activities().clear();
        // A one-element array lets the lambda set the flag while the captured local stays
        // effectively final.
        boolean[] done = {false};
        Initer.init(RuntimeEnvironment.getApplication(), (code, msg, data) -> done[0] = true);
        Backend.idleUntil("the setting", () -> done[0]);
    }

    @After
    public void tearDown() {
        NavigationApi.activities().clear();
    }

    private static MainActivity open(Intent intent) {
        // setup() runs create, start and resume, so the page's views and WebView exist by the time
        // this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity open(String url) {
        // The url extra picks the screen: "/" opens home with its tabs, and any other URL opens a
        // single page.
        return open(new Intent().putExtra("url", url));
    }

    /** The page in view: a single page, or home's active tab. */
    private static ContentView page(MainActivity main) {
        // The content's first child is either a HomePage or a single ContentView. HomePage keeps
        // its active tab's page at index 0, as the tab test confirms with assertSame after
        // switching back.
        Object view = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        return view instanceof HomePage ? (ContentView) ((HomePage) view).getChildAt(0) : (ContentView) view;
    }

    private static CrossWebView view(MainActivity main) {
        return page(main).getCrossWebView();
    }

    private static WebView web(MainActivity main) {
        return Bridge.webView(view(main));
    }

    private static String url(MainActivity main) {
        // This is the last URL passed to loadUrl on the shadow. A reload does not change it, so a
        // tab switch shows up here but a refresh does not.
        return shadowOf(web(main)).getLastLoadedUrl();
    }

    private static int code(MainActivity main, String api, String argv) throws Exception {
        // Bridge.call returns the parsed reply. Code 0 means success, and code 1 with a msg means
        // failure, as the bridge test shows.
        return Bridge.call(view(main), api, argv).getInt("code");
    }

    private static int go(MainActivity main, String url) throws Exception {
        // The URL is spliced into the JSON as is, so callers pass URLs that contain no quote or
        // backslash.
        return code(main, "/navigation/go", "{\"url\":\"" + url + "\"}");
    }

    /** The web engine asks before following a link on the page in view. */
    private static boolean link(MainActivity main, String url) {
        // True means the app took over the link itself, whether by switching a tab, opening a page
        // or blocking it. False means the WebView loads it in place.
        return shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main), url);
    }

    private static IntentForResult started(MainActivity main) {
        // Each call removes the next started activity from the shadow's queue and returns null
        // once the queue is empty. That is why assertNull(started(main)) proves nothing was
        // started.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Android's part when a page closes: its result reaches the page that started it. */
    private static void returnTo(MainActivity to, IntentForResult started, MainActivity page) {
        assertTrue(page.isFinishing());
        // Hands the closing page's result code and intent to the starter's onActivityResult, using
        // the intent it was started with.
        shadowOf(to).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /** Runs the main looper task by task over ms of clock, so a scroll that posts itself again sees time pass. */
    private static void run(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // For example, with the clock at 1000 and ms 2000, end is 3000. A task due at 1016
        // advances the clock 16 ms and runs, and its repost at 1032 runs next. A task due at 3500
        // stops the loop with the clock at 3000.
        long end = SystemClock.uptimeMillis() + ms;
        // A next time of 0 means the queue is empty. runOneTask runs as the loop's update step,
        // after the clock has reached the task's time.
        for (long next; (next = looper.getNextScheduledTaskTime().toMillis()) != 0 && next <= end; looper.runOneTask()) {
            // Advancing at least 1 ms keeps time moving even when a task is already due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(1, next - SystemClock.uptimeMillis())));
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
    }

    private static void finish(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // The 2000 ms of clock let delayed hides, such as the progress view's, finish before the
        // caller asserts.
        run(2000);
    }

    /** Drags the page down by 500 px and lets go; true when that reloaded it. */
    private static boolean pull(ContentView page) {
        View ptr = page.findViewById(R.id.pullRefreshView);
        WebView web = Bridge.webView(page.getCrossWebView());
        int reloads = shadowOf(web).getReloadInvocations();
        long t = SystemClock.uptimeMillis();
        // Sends 51 events: DOWN at y 100, MOVEs every 10 px, and UP at y 600. Their event times
        // span 500 ms.
        for (int y = 100; y <= 600; y += 10) {
            int action = y == 100 ? MotionEvent.ACTION_DOWN : y == 600 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, action, 100, y, 0));
        }
        // The reload may be posted rather than direct, so the count is compared only after the
        // looper runs.
        run(2000);
        return shadowOf(web).getReloadInvocations() > reloads;
    }

    @Test
    public void homeTabsKeepTheirPagesColourTheBarAndBackTwiceLeaves() {
        MainActivity main = open("/");
        HomePage home = (HomePage) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        View first = home.getChildAt(0);
        assertEquals(HOST + "/home", url(main));
        // Each tab sets its own status bar colour, so the colour is checked again after the
        // switch.
        assertEquals(0xffc8c8c8, main.getWindow().getStatusBarColor());
        ((View) Backend.findText(home, "个人中心").getParent()).performClick();
        assertEquals(HOST + "/my", url(main));
        assertEquals(0xffcfb97d, main.getWindow().getStatusBarColor());
        ((View) Backend.findText(home, "首页").getParent()).performClick();
        assertSame(first, home.getChildAt(0));
        // Switching back reuses the first tab's page. Only the two tabs visited so far have pages.
        assertEquals(2, home.getChildCount());

        main.onBackPressed();
        // The first back press only shows the exit hint.
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
        // Letting 3000 ms pass ends the window, so the next press again only hints. A third press
        // inside the new window finishes the activity.
        run(3000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static void visit(WebView web, String url) {
        // Adds a history entry and then tells the client, as the engine would, so the page can
        // recompute its close button.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url, false);
        Backend.idle();
    }

    @Test
    public void singlePageBackWalksHistoryAndCloseShowsOnlyWithHistory() throws Exception {
        MainActivity main = open(PAGE);
        ContentView page = page(main);
        visit(web(main), PAGE);
        // With a single history entry there is nothing to go back to, so the close button stays
        // hidden.
        assertNull(Backend.findText(page, "关闭"));
        visit(web(main), PAGE + "/b");
        assertNotNull(Backend.findText(page, "关闭"));
        ((ViewGroup) page.getTopMenuView().getChildAt(0)).getChildAt(0).performClick();
        Backend.idle();
        assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
        assertNull(Backend.findText(page, "关闭"));
        assertFalse(main.isFinishing());
        ((ViewGroup) page.getTopMenuView().getChildAt(0)).getChildAt(0).performClick();
        assertTrue(main.isFinishing());

        MainActivity other = open(PAGE);
        visit(web(other), PAGE);
        visit(web(other), PAGE + "/b");
        // Close finishes the page even when back could still walk its history.
        Backend.findText(page(other), "关闭").performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void pageShowsProgressAndErrorRetriesOnTapAndPullsToRefreshOnlyWhenAllowed() throws Exception {
        MainActivity main = open(PAGE);
        ContentView page = page(main);
        WebView web = web(main);
        View progress = page.findViewById(R.id.progressView);
        View error = page.findViewById(R.id.errorView);
        // The progress view shows while the first load runs and hides once onPageFinished has run.
        assertEquals(View.VISIBLE, progress.getVisibility());
        finish(web);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        CrossWebViewEventHandler core = new CrossWebViewEventHandler(page.getCrossWebView());
        // Pulling does nothing until the page reports an over-scroll clamped at the top (clampedY
        // true).
        assertFalse(pull(page));
        core.onOverScrolled(0, 0, false, true, web);
        assertTrue(pull(page));
        finish(web);
        // Disabling blocks pulls even after a fresh over-scroll. Enabling restores them without
        // another over-scroll call.
        assertEquals(0, code(main, "/ui/pullRefresh/disable", "{}"));
        core.onOverScrolled(0, 0, false, true, web);
        assertFalse(pull(page));
        assertEquals(0, code(main, "/ui/pullRefresh/enable", "{}"));
        assertTrue(pull(page));
        finish(web);

        shadowOf(web).getWebViewClient().onReceivedError(web, ERROR_TIMEOUT, "", PAGE);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        run(2000);
        // The reload count is 3: the two allowed pulls plus the tap on the error view.
        assertEquals(3, shadowOf(web).getReloadInvocations());
        assertEquals(View.INVISIBLE, error.getVisibility());
        // a failed load, then another page: that page finishes as usual
        shadowOf(web).getWebViewClient().onReceivedError(web, ERROR_TIMEOUT, "", PAGE);
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE + "/b", null);
        finish(web);
        assertEquals(View.INVISIBLE, error.getVisibility());

        // local pages' scripts reach no other file or origin, and secure pages load nothing insecure
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }

    private static WebChromeClient.FileChooserParams params(String accept, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            // A null accept yields a null array, which the test uses to reach the chooser's
            // fallback type.
            public String[] getAcceptTypes() { return accept == null ? null : new String[]{accept}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileInputPicksMediaThroughImagePreviewAndOtherFilesThroughTheChooser() throws Exception {
        MainActivity main = open(PAGE);
        // Granting both permissions up front keeps permission prompts out of the picker flow.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        WebChromeClient chrome = shadowOf(web(main)).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();

        assertTrue(chrome.onShowFileChooser(web(main), got::add, params("image/*", false)));
        IntentForResult pick = started(main);
        Uri photo = Uri.parse("content://media/external/images/media/31");
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The picked content is copied before the callback fires, so the looper must run. The
        // callback then receives a file-provider cache URI holding the same three bytes.
        run(1000);
        Uri copy = got.get(0)[0];
        assertTrue(copy.toString(), copy.toString().startsWith("content://com.calledor.yanxuan.fileprovider/cache/"));
        assertArrayEquals(new byte[]{1, 2, 3}, main.getContentResolver().openInputStream(copy).readAllBytes());

        chrome.onShowFileChooser(web(main), got::add, params("video/*", true));
        pick = started(main);
        // A video accept with capture enabled starts the camera capture action rather than a
        // picker.
        assertEquals("android.media.action.VIDEO_CAPTURE", pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        run(1000);
        // A cancelled pick still answers the page, with null, so the input is released.
        assertNull(got.get(1));

        chrome.onShowFileChooser(web(main), got::add, params("application/pdf", false));
        pick = started(main);
        // Other types go through a chooser whose EXTRA_INTENT carries the accept type.
        assertEquals("application/pdf", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri doc = Uri.parse("content://docs/1");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
        // A document's URI is passed back unchanged and synchronously, with no copy and no looper
        // run.
        assertEquals(doc, got.get(2)[0]);

        chrome.onShowFileChooser(web(main), got::add, params(null, false));
        assertEquals("*/*", ((Intent) started(main).intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void geolocationShowsTheHintAndAsksThenAllowsOrDenies() throws Exception {
        MainActivity main = open(PAGE);
        List<Boolean> answers = new ArrayList<>();
        for (String choice : new String[]{"授权", "不授权"}) {
            int before = answers.size();
            // Each prompt shows two dialogs: a hint and then the choice dialog, which are the last
            // two shown.
            shadowOf(web(main)).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, (origin, allow, retain) -> answers.add(allow));
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            Dialog hint = shown.get(shown.size() - 2);
            Dialog location = shown.get(shown.size() - 1);
            assertNotNull(Backend.findText(hint.getWindow().getDecorView(), "小雨伞严选申请获取您的位置信息权限"));
            // The callback waits for the choice, so no answer is recorded before the click.
            assertEquals(before, answers.size());
            Backend.findText(location.getWindow().getDecorView(), choice).performClick();
            Backend.idle();
            assertFalse(location.isShowing() || hint.isShowing());
        }
        // The first pass presses the allowing button and the second the denying one, which gives
        // true then false.
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void errorTextFollowsTheCodeAndRefreshStylesPickTheirIndicators() throws Exception {
        MainActivity main = open(PAGE);
        ContentView page = page(main);
        WebView web = web(main);
        TextView desc = page.findViewById(R.id.errorDesc);
        for (int code : new int[]{ERROR_CONNECT, ERROR_HOST_LOOKUP, ERROR_TIMEOUT, ERROR_IO, ERROR_UNKNOWN, ERROR_FILE_NOT_FOUND, ERROR_BAD_URL}) {
            shadowOf(web).getWebViewClient().onReceivedError(web, code, "", PAGE);
            // ERROR_BAD_URL gets its own text, and every other listed code shares the network
            // text.
            assertEquals(code == ERROR_BAD_URL ? "系统繁忙，请稍后再试" : "您的网络好像不太给力，请稍后再试", desc.getText().toString());
        }

        PtrFrameLayout ptr = page.findViewById(R.id.pullRefreshView);
        View progress = page.findViewById(R.id.progressView);
        String[] styles = {"pull", "circle", "pullAndCircle"};
        for (int i = 0; i < styles.length; i++) {
            finish(web);
            // The styles map as follows: "pull" shows only the pull indicator, "circle" only the
            // progress view, and "pullAndCircle" both. Each refresh reloads exactly once.
            page.refresh(styles[i]);
            assertEquals(styles[i], i != 1, ptr.isRefreshing());
            assertEquals(styles[i], i != 0, progress.getVisibility() == View.VISIBLE);
            assertEquals(i + 1, shadowOf(web).getReloadInvocations());
            run(2000);
        }
    }

    @Test
    public void onHomeTabUrlsSwitchTabsAndBackToTopAnswersTheActivatedTab() throws Exception {
        MainActivity main = open("/");
        ContentView first = page(main);
        // A null reply means the bridge holds the call open. Bridge.lastId keeps its callback id
        // so the later reply can be read.
        assertNull(Bridge.call(first.getCrossWebView(), "/navigation/setOnActiveTabListener", "{}"));
        String activated = Bridge.lastId();
        assertEquals(0, code(main, "/navigation/setTitle", "{\"title\":\"标题\"}"));
        assertNotNull(Backend.findText(first.getTopMenuView(), "标题"));

        // A URL that matches a tab switches tabs in place and starts no activity. A non-tab URL
        // starts a new page for result.
        assertEquals(0, go(main, HOST + "/category"));
        assertEquals(HOST + "/category", url(main));
        assertNull(started(main));
        go(main, HOST + "/detail");
        IntentForResult started = started(main);
        MainActivity detail = open(started.intent);
        assertEquals(HOST + "/detail", url(detail));
        // backToTop with tabIndex 0 finishes the detail page. On return, home shows tab 0 and
        // answers the held listener with code 0.
        assertEquals(0, code(detail, "/navigation/backToTop", "{\"tabIndex\":0}"));
        returnTo(main, started, detail);
        assertSame(first, page(main));
        assertEquals(0, Bridge.reply(first.getCrossWebView(), activated).getInt("code"));
    }

    @Test
    public void pagesOpenGoBackAndRefreshTheOneBelow() throws Exception {
        MainActivity list = open(HOST + "/list");
        assertNull(Bridge.call(view(list), "/navigation/setOnBackListener", "{}"));
        String back = Bridge.lastId();
        // Before enableAutoGo, links load inside the WebView. After it, the app opens them as new
        // pages.
        assertFalse(link(list, HOST + "/detail"));
        assertEquals(0, code(list, "/navigation/enableAutoGo", "{}"));
        assertTrue(link(list, HOST + "/detail"));
        IntentForResult started = started(list);
        MainActivity detail = open(started.intent);
        assertEquals(0, code(detail, "/navigation/back", "{}"));
        returnTo(list, started, detail);
        // The back listener held on the list page answers once detail has gone back.
        assertEquals(0, Bridge.reply(view(list), back).getInt("code"));

        go(list, HOST + "/detail");
        started = started(list);
        detail = open(started.intent);
        int reloads = shadowOf(web(list)).getReloadInvocations();
        assertEquals(0, code(detail, "/navigation/backAndRefresh", "{}"));
        returnTo(list, started, detail);
        // backAndRefresh makes the page below reload exactly once when it receives the result.
        assertEquals(reloads + 1, shadowOf(web(list)).getReloadInvocations());
    }

    @Test
    public void metaTopMenuRefreshAndStopLoadingAnswerThePage() throws Exception {
        MainActivity main = open(HOST + "/list");
        CrossWebView view = view(main);
        assertTrue(Bridge.call(view, "/meta/has", "{\"api\":\"/navigation/go\"}").getBoolean("data"));
        assertFalse(Bridge.call(view, "/meta/has", "{\"api\":\"/navigation/fly\"}").getBoolean("data"));
        // Listed API paths are lower-case, and JSONArray.toString escapes their slashes.
        assertTrue(Bridge.call(view, "/meta/list", "{}").getJSONArray("data").toString().contains("\"\\/ui\\/topmenu\\/addbutton\""));

        TopMenuView menu = page(main).getTopMenuView();
        // An empty button colour keeps the button's own colour, not the menu's font colour.
        menu.setFontColor(0xFF000000); // as a home tab's setting may: buttons keep their own colour
        assertNull(Bridge.call(view, "/ui/topMenu/addButton", "{\"id\":\"share\",\"title\":\"分享\",\"color\":\"\"}"));
        assertEquals(0xFFFFFFFF, Backend.findText(menu, "分享").getCurrentTextColor());
        String clicked = Bridge.lastId();
        // The held click callback answers every click. A call made in between does not take its
        // place.
        for (int i = 0; i < 2; i++) {
            Bridge.call(view, "/meta/list", "{}");
            Backend.findText(menu, "分享").performClick();
            Backend.idle();
            assertEquals(0, Bridge.reply(view, clicked).getInt("code"));
        }
        assertEquals(0, code(main, "/ui/topMenu/removeButton", "{\"id\":\"share\"}"));
        assertNull(Backend.findText(menu, "分享"));
        Bridge.call(view, "/ui/topMenu/addButton", "{\"id\":\"a\",\"title\":\"甲\",\"color\":\"#ffffff\"}");
        Bridge.call(view, "/ui/topMenu/addButton", "{\"id\":\"b\",\"title\":\"乙\",\"color\":\"#ff3300\"}");
        assertEquals(0xFFFFFFFF, Backend.findText(menu, "甲").getCurrentTextColor());
        assertEquals(0xFFFF3300, Backend.findText(menu, "乙").getCurrentTextColor());
        assertEquals(0, code(main, "/ui/topMenu/clearButton", "{}"));
        assertNull(Backend.findText(menu, "甲"));
        assertNull(Backend.findText(menu, "乙"));
        Bridge.call(view, "/ui/topMenu/addButton", "{\"id\":\"a\",\"title\":\"甲\"}");
        // Navigating the page away clears buttons added by the previous page.
        link(main, HOST + "/next");
        Backend.idle();
        assertNull(Backend.findText(menu, "甲"));

        WebView web = Bridge.webView(view);
        View progress = page(main).findViewById(R.id.progressView);
        shadowOf(web).getWebViewClient().onPageFinished(web, HOST + "/next");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // A "circle" refresh reloads and shows the progress view. stopLoading hides it again
        // within 300 ms.
        assertEquals(0, code(main, "/navigation/refresh", "{\"style\":\"circle\"}"));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(0, code(main, "/navigation/stopLoading", "{}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void bridgeAnswersUnknownApisBadArgvAndThrowingMethodsWithCode1() throws Exception {
        MainActivity main = open(PAGE);
        JSONObject reply = Bridge.call(view(main), "/navigation/fly", "{}");
        assertEquals("1 没有找到指定的api", reply.getInt("code") + " " + reply.getString("msg"));
        // An argv that is not a JSON object fails with code 1 before the API runs, so the page
        // does not go back.
        reply = Bridge.call(view(main), "/navigation/back", "[]");
        assertEquals("1 参数不是合法的json对象", reply.getInt("code") + " " + reply.getString("msg"));
        assertFalse(main.isFinishing());
        reply = Bridge.call(view(main), "/navigation/backToTop", "{\"tabIndex\":\"x\"}");
        // An exception thrown inside the API becomes code 1, with the exception's message as msg.
        assertEquals("1 For input string: \"x\"", reply.getInt("code") + " " + reply.getString("msg"));
    }

    @Test
    public void tabUrlsMatchOnHostAndTrimmedPathAndTheWhiteListBlocksOtherHosts() throws Exception {
        MainActivity main = open("/");
        ContentView first = page(main);
        // Tab matching ignores doubled and trailing slashes, the query and the fragment. The next
        // call shows it ignores the scheme too.
        go(main, HOST + "//category/?from=push#top");
        assertEquals(HOST + "/category", url(main));
        go(main, "http://www.app-host.example/my");
        assertEquals(HOST + "/my", url(main));
        assertNull(started(main));
        // A deeper path or a different host is not a tab. It opens a new page carrying the URL
        // unchanged.
        for (String other : new String[]{HOST + "/my/orders", "https://static.app-host.example/my"}) {
            go(main, other);
            assertEquals(other, started(main).intent.getStringExtra("url"));
        }

        code(main, "/navigation/enableAutoGo", "{}");
        // With autoGo on, a host outside the white list is taken over but nothing opens.
        assertTrue(link(main, "https://other.example/x"));
        assertNull(started(main));
        List<String> whiteList = HomePageInfo.getSetting().m_domainWhiteListSetting;
        // An empty white list lets any host open. The setting is static, so finally puts the old
        // list back for later tests.
        HomePageInfo.getSetting().m_domainWhiteListSetting = new ArrayList<>();
        try {
            assertTrue(link(main, "https://other.example/x"));
            assertEquals("https://other.example/x", started(main).intent.getStringExtra("url"));
        } finally {
            HomePageInfo.getSetting().m_domainWhiteListSetting = whiteList;
        }
        // A link to home's own tab, with a trailing slash, keeps the current page and opens
        // nothing.
        assertTrue(link(main, HOST + "/home/"));
        assertSame(first, page(main));
        assertNull(started(main));
    }

    @Test
    public void theActivityListFollowsCreateDestroyBackAndBackToTop() {
        MainActivity home = open("/");
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url", PAGE)).setup();
        MainActivity b = open(HOST + "/b");
        // Activities join the list in creation order.
        assertEquals(Arrays.asList(home, a.get(), b), NavigationApi.activities());
        // back finishes the top activity with the normal result and drops it from the list
        // straight away. a, by contrast, leaves the list when it is destroyed.
        NavigationApi.back();
        assertTrue(b.isFinishing());
        assertEquals(Constant.INTENT_RESPONSE_NORMAL, shadowOf(b).getResultCode());
        a.destroy();
        assertEquals(Arrays.asList(home), NavigationApi.activities());

        MainActivity c = open(HOST + "/c");
        MainActivity d = open(HOST + "/d");
        // backToTop finishes every activity above home, each with the top result and the requested
        // tab index.
        NavigationApi.backToTop(2);
        for (MainActivity above : new MainActivity[]{c, d}) {
            assertTrue(above.isFinishing());
            assertEquals(Constant.INTENT_RESPONSE_TOP, shadowOf(above).getResultCode());
            assertEquals(2, shadowOf(above).getResultIntent().getIntExtra("tabIndex", -1));
        }
        assertEquals(Arrays.asList(home), NavigationApi.activities());
        NavigationApi.activities().clear();
        // Calling back on an empty list must not throw.
        NavigationApi.back();
    }
}
