/*
 * Runs each start job from a launcher intent under Robolectric against the local Backend: the
 * privacy dialog and its links, the home-page setting request with its cache fallback, the version
 * check with its download notification and installer intent, and the guide followed by the
 * countdown ad. reset runs before and after every test, putting back the static fields a new
 * process would have and pointing Config's home_page_url at the backend, so a test may change
 * statics freely. The helpers launch a splash, idle until the app starts an activity, and pump the
 * main looper while a download runs.
 */
package com.calledor.yanxuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calledor.yanxuan.api.NavigationApi;
import com.calledor.yanxuan.api.WeixinApi;
import com.calledor.yanxuan.page.ContentView;
import com.calledor.yanxuan.server.HomePageInfo;
import com.calledor.yanxuan.ui.Banner;
import com.calledor.yanxuan.ui.Notify;
import com.calledor.yanxuan.util.Config;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.Initer;
import com.calledor.yanxuan.util.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Consent, init, version check and guide or ad, each run from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Tests swap this for a /missing path to make the backend answer 404 and force the cached or
     * built-in setting.
     */
    private static final String HOME_URL = "https://www.app-host.example/appYx/homePage";

    /** Before and after each test: the static state of a fresh process, the backend's url. */
    @Before
    @After
    public void reset() throws Exception {
        Backend.start();
        Backend.settle();
        Backend.forgetFileProviderRoots();
        // Tests set m_isFirst back to true before each further launch within one test.
        SplashActivity.m_isFirst = true;
        // Clearing the cached setting, the init state and WeixinApi's SDK object makes each test
        // fetch the setting and set the SDKs up again.
        Backend.setStatic(HomePageInfo.class, "ms_setting", null);
        Backend.setStatic(Initer.class, "ms_initState", Constant.INIT_STATE_NO);
        Backend.setStatic(WeixinApi.class, "m_iwxapi", null);
        Initer.clearInitingInfo();
        // Otherwise activities tracked by NavigationApi in an earlier test would stay in its list.
        NavigationApi.activities().clear();
        homeUrl(HOME_URL);
    }

    /**
     * Writes into Config's private static ms_config map by reflection; the cast is unchecked
     * because Field.get returns Object.
     */
    @SuppressWarnings("unchecked")
    static void homeUrl(String url) throws Exception {
        ((Map<String, String>) Backend.field(Config.class, "ms_config").get(null)).put("home_page_url", url);
    }

    /**
     * setup() takes the activity through create, start and resume, so whatever the splash shows on
     * start is already up.
     */
    private static SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void consent() {
        // With checkActivities on, starting an intent that no activity resolves throws, so each
        // link must pick a target that exists.
        shadowOf(app()).checkActivities(true);
        SplashActivity splash = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = dialog.getWindow().findViewById(R.id.tv_1);
        // The consent text carries exactly two links: index 0 opens the privacy page, index 1 the
        // user agreement.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // no browser, no VIEW handler: the page in MainActivity
        links[0].onClick(text);
        // Nothing handles VIEW for https yet, so the first link falls back to MainActivity with
        // the page in its "url" extra.
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("priviteagreement.html"));
        // some VIEW handler
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        shadowOf(splash.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(splash.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        links[1].onClick(text);
        Intent view = shadowOf(splash).getNextStartedActivity();
        // Once some activity handles the filter, the link sends a plain VIEW intent with no
        // package, leaving the choice to the system.
        assertNull(view.getPackage());
        assertEquals(Uri.parse("https://www.app.example/static/html/user/useragreement.html"), view.getData());
        // the browser
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        shadowOf(splash.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(splash.getPackageManager()).addIntentFilterForActivity(browser, filter);
        links[1].onClick(text);
        // A handler in the com.android.browser package is preferred, and the intent then names
        // that package.
        assertEquals("com.android.browser", shadowOf(splash).getNextStartedActivity().getPackage());

        // decline: BrowseActivity, its back icon and its bottom bar return RESULT_OK, the dialog comes back
        dialog.getWindow().findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        Intent browse = shadowOf(splash).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        for (int id : new int[]{R.id.iv_back, R.id.rl_bottom}) {
            // A new BrowseActivity is built for each control because the first click finishes it.
            BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class, browse).setup().get();
            for (int image : new int[]{R.id.iv_image_1, R.id.iv_image_2, R.id.iv_image_3}) {
                assertNotNull(((ImageView) activity.findViewById(image)).getDrawable());
            }
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
        // The splash shows the dialog again only when the result comes back, and as a new instance
        // because the declined one was dismissed.
        shadowOf(splash).receiveResult(browse, Activity.RESULT_OK, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        // agree: consent stored, SDKs initialised, init goes on; the next launch shows no dialog
        again.getWindow().findViewById(R.id.tv_agree).performClick();
        assertEquals("1", Store.get(splash, Constant.APP_PRIVICY_STATE));
        // A non-empty push registration id and a WeChat SDK object show that agreeing set both
        // SDKs up.
        assertFalse(JPushInterface.getRegistrationID(splash).isEmpty());
        assertNotNull(WeixinApi.getWxSdk());
        Backend.idleUntil("init", () -> Initer.getInitState() == Constant.INIT_STATE_YES);
        launch();
        // The second launch opens no dialog, so the latest dialog is still the one agreed to.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void init() throws Exception {
        // Stored consent "1" skips the dialog, so launchUntilHome goes straight to init.
        Store.set(app(), Constant.APP_PRIVICY_STATE, "1");
        SplashActivity.m_isFirst = false;
        SplashActivity splash = launchUntilHome();
        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        // Every field of the setting must match the backend's home-page reply, including the
        // domain white list in its order.
        assertEquals("个人中心", setting.m_menuSetting.get(2).m_title);
        assertEquals("https://static.app-host.example/img/ad.png", setting.m_advSetting.m_image);
        assertEquals("https://www.app-host.example/act/ad", setting.m_advSetting.m_url);
        assertEquals("[www.app-host.example, static.app-host.example]", setting.m_domainWhiteListSetting.toString());
        assertEquals("https://www.app-host.example/login", setting.m_loginUrl);
        String cached = Store.get(splash, Constant.STORE_HOME_PAGE_SETTING_CACHE);
        assertTrue(cached.contains("\"phoneStateRate\":0"));
        // Exactly one image_*.png of that exact byte size in the cache dir shows the ad image was
        // downloaded once.
        File[] images = splash.getCacheDir().listFiles((dir, name) -> name.startsWith("image_") && name.endsWith(".png"));
        assertEquals(1, images.length);
        assertEquals(1565, images[0].length());

        // the backend answers badly (404): the cached reply
        homeUrl("https://www.app-host.example/appYx/missing");
        // Renaming the third tab in the cache proves that after the 404 the setting came from the
        // cache and not from the backend.
        Store.set(splash, Constant.STORE_HOME_PAGE_SETTING_CACHE, cached.replace("个人中心", "我的账户"));
        launchUntilHome();
        assertEquals("我的账户", HomePageInfo.getSetting().m_menuSetting.get(2).m_title);
        // and no cache: the built-in three tabs
        Store.set(splash, Constant.STORE_HOME_PAGE_SETTING_CACHE, "");
        launchUntilHome();
        // With a 404 and an empty cache, the setting falls back to the three built-in tabs.
        assertEquals("[严选, 发现, 我的]", titles());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns once the splash has started any activity; which one it was is not checked.
     */
    private static SplashActivity launchUntilHome() {
        SplashActivity splash = launch();
        next("home");
        return splash;
    }

    /** Idles until the app starts an activity, and returns its intent. */
    private static Intent next(String what) {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent, and the short-circuit stops polling once one
        // is found, so the next started intent is not taken and lost.
        Backend.idleUntil(what, () -> started[0] != null || (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String titles() {
        List<String> titles = new ArrayList<>();
        for (HomePageInfo.SingleMenuSetting tab : HomePageInfo.getSetting().m_menuSetting) {
            titles.add(tab.m_title);
        }
        return titles.toString();
    }

    @Test
    public void versionUpdate() throws Exception {
        Store.set(app(), Constant.APP_PRIVICY_STATE, "1");
        // At 1.2.0 the backend announces 1.5.8, which brings up the update prompt with its later
        // button.
        version("1.2.0");
        SplashActivity splash = launch();
        Backend.idleUntil("the update", () -> Backend.findText(content(splash), "立即更新") != null);
        assertNotNull(Backend.findText(content(splash), "发现新版本 1.5.8，修复了若干问题"));
        Backend.findText(content(splash), "稍后再说").performClick();
        // Choosing later lets the start continue to the guide.
        Backend.idleUntil("the guide", () -> content(splash).getChildAt(0) instanceof Banner);

        SplashActivity.m_isFirst = true;
        SplashActivity confirmed = launch();
        Backend.idleUntil("the update", () -> Backend.findText(content(confirmed), "立即更新") != null);
        Backend.findText(content(confirmed), "立即更新").performClick();
        // Tapping update finishes the splash while the download continues as a notification
        // showing its progress.
        assertTrue(confirmed.isFinishing());
        Set<String> texts = download();
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("已下载\\d+%")));
        // Tapping the finished notification starts the installer, which opens the apk through the
        // app's FileProvider cache root.
        shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
        Intent install = next("the installer");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.calledor.yanxuan.fileprovider/cache/xys.apk", install.getData().toString());
        assertEquals(6275, new File(app().getCacheDir(), "xys.apk").length());

        // At 0.9.0 the prompt hides the later button, so the update cannot be put off.
        version("0.9.0");
        SplashActivity.m_isFirst = true;
        SplashActivity forced = launch();
        Backend.idleUntil("the update", () -> Backend.findText(content(forced), "立即更新") != null);
        assertEquals(View.GONE, Backend.findText(content(forced), "稍后再说").getVisibility());
        // Clearing the earlier notifications stops download() from seeing the old success text and
        // returning at once.
        notifications().cancelAll();
        Backend.findText(content(forced), "立即更新").performClick();
        assertTrue(forced.isFinishing());
        download();

        // from a page: the tip for the version the app has
        version("1.5.8");
        MainActivity page = Bridge.openPage("https://www.app-host.example/my").get();
        // At the announced version the page's checkUpdate call answers code 0 and only shows a
        // toast.
        assertEquals(0, Bridge.call(Bridge.page(page).getCrossWebView(), "/system/checkUpdate", "{}").getInt("code"));
        Backend.idleUntil("the tip", () -> "当前是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        page.finish();
    }

    @Test
    public void eachNotificationTapReachesItsOwnHandler() throws Exception {
        Notify.init(app());
        Notify notify = new Notify(app());
        List<String> tapped = new ArrayList<>();
        // add returns the notification id, which is used to fetch and tap only the first
        // notification.
        int first = notify.add("a", "", -1, (code, msg, data) -> tapped.add("a"));
        notify.add("b", "", -1, (code, msg, data) -> tapped.add("b"));
        shadowOf(notifications()).getNotification(first).contentIntent.send();
        Backend.idle();
        // Only the first handler may run; if the taps were mixed up, "b" would appear.
        assertEquals(Arrays.asList("a"), tapped);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void version(String name) {
        // Rewrites the installed package's versionName, which the version check reads.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = name;
    }

    /** Runs the main looper a task at a time until the download is done; the notification texts seen. */
    private static Set<String> download() throws Exception {
        // The set keeps the texts in the order first seen and drops repeated progress texts.
        Set<String> texts = new LinkedHashSet<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 1000 rounds; when the looper is idle it sleeps, because the download posts its
        // progress from another thread.
        for (int i = 0; i < 1000 && !texts.contains("下载成功，点击安装"); i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        }
        assertTrue(texts.toString(), texts.contains("下载成功，点击安装"));
        return texts;
    }

    @Test
    public void guideThenAd() throws Exception {
        Store.set(app(), Constant.APP_PRIVICY_STATE, "1");
        SplashActivity splash = launch();
        Backend.idleUntil("the guide", () -> content(splash).getChildAt(0) instanceof Banner);
        Banner guide = (Banner) content(splash).getChildAt(0);
        // The guide has three pages; item 2 is the last.
        assertEquals(3, guide.getAdapter().getCount());
        guide.setCurrentItem(2, false);
        guide.beginFakeDrag();
        // Dragging left past the last page starts home with withLogin "0".
        guide.fakeDragBy(-200);
        guide.endFakeDrag();
        assertEquals("0", next("home after the drag").getStringExtra("withLogin"));
        ((ViewGroup) guide.getChildAt(guide.getChildCount() - 1)).getChildAt(0).performClick();
        Intent login = next("home after the tap");
        assertEquals("1", login.getStringExtra("withLogin"));
        // setData replaces the pages, and the adapter's count follows the new list.
        guide.setData(Arrays.asList("file:///android_asset/guide1.png"));
        assertEquals(1, guide.getAdapter().getCount());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        ContentView tab0 = (ContentView) ((ViewGroup) content(home).getChildAt(0)).getChildAt(0);
        // withLogin "1" makes the first tab load the home url with login=1.
        assertEquals("https://www.app-host.example/home?login=1", shadowOf(Bridge.webView(tab0.getCrossWebView())).getLastLoadedUrl());
        home.finish();

        // later launches: the ad counts down to home
        SplashActivity.m_isFirst = true;
        SplashActivity ad = launch();
        TextView skip = ad.findViewById(R.id.skip);
        Set<String> counts = new LinkedHashSet<>();
        Intent[] started = new Intent[1];
        Backend.idleUntil("home after the ad", () -> {
            // Records the skip text at every idle step, or "" while it is hidden, so the countdown
            // has to run 3, 2, 1 before home.
            counts.add(skip.getVisibility() == View.VISIBLE ? skip.getText().toString() : "");
            return started[0] != null || (started[0] = shadowOf(app()).getNextStartedActivity()) != null;
        });
        assertEquals("[, 跳过3, 跳过2, 跳过1]", counts.toString());
        // When the countdown ends, home is started with no nextUrl.
        assertNull(started[0].getStringExtra("nextUrl"));
        // skip: home
        adShown().findViewById(R.id.skip).performClick();
        assertNull(next("home after skip").getStringExtra("nextUrl"));
        // tap: home, then the ad's url
        adShown().findViewById(R.id.splash_image).performClick();
        Intent withAd = next("home after the tap");
        assertEquals("https://www.app-host.example/act/ad", withAd.getStringExtra("nextUrl"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, withAd).setup().get();
        // MainActivity given a nextUrl goes on to open that url as a page.
        assertEquals("https://www.app-host.example/act/ad", next("the ad's page").getStringExtra("url"));
        main.finish();
        // no ad in the setting: home
        homeUrl("https://www.app-host.example/appYx/missing");
        Store.set(app(), Constant.STORE_HOME_PAGE_SETTING_CACHE, "");
        SplashActivity.m_isFirst = true;
        // With a 404 and an empty cache there is no ad, so the launch must still reach home.
        launchUntilHome();
    }

    /**
     * Relaunches and waits until the countdown shows its first count, 3.
     */
    private static SplashActivity adShown() {
        SplashActivity.m_isFirst = true;
        SplashActivity splash = launch();
        Backend.idleUntil("the ad", () -> "跳过3".contentEquals(((TextView) splash.findViewById(R.id.skip)).getText()));
        return splash;
    }

    @Test
    public void whiteListedUserIsAskedForPhoneStateFirst() throws Exception {
        Store.set(app(), Constant.APP_PRIVICY_STATE, "1");
        String reply = new String(Files.readAllBytes(Paths.get("stubs/server/data/homePage.json")), "UTF-8");
        // The cached reply with rate 100 puts every user on the white list, and the 404 below
        // makes that cache the setting in use.
        Store.set(app(), Constant.STORE_HOME_PAGE_SETTING_CACHE, reply.replace("\"phoneStateRate\":0", "\"phoneStateRate\":100"));
        homeUrl("https://www.app-host.example/appYx/missing");
        SplashActivity splash = launch();
        // For a white-listed user the phone-state permission is requested before the guide is
        // shown.
        Backend.idleUntil("the request", () -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals("[android.permission.READ_PHONE_STATE]", Arrays.toString(request.requestedPermissions));
        assertFalse(content(splash).getChildAt(0) instanceof Banner);
        // A denial still leads to the guide; a grant afterwards builds a new Banner in place of
        // the first.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        View denied = content(splash).getChildAt(0);
        assertTrue(denied instanceof Banner);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(content(splash).getChildAt(0) instanceof Banner);
        assertNotSame(denied, content(splash).getChildAt(0));

        // The guide shows once per version: the next launch shows the ad and asks nothing.
        assertNull(shadowOf(adShown()).getLastRequestedPermission());
    }
}
