/*
 * Exercises the two outside entry points under Robolectric: an app link handled by ApplinkActivity
 * and an opened push delivered to MainReceiver. Each test first resets the app's static state
 * (open activities, the pending url, the home page setting and the init state), so one test cannot
 * steer the next. getNextStartedActivity removes the intent it returns, so each check sees only
 * the intents started since the previous one. Pages are built from those intents with show.
 */
package com.calledor.yanxuan;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.calledor.yanxuan.api.NavigationApi;
import com.calledor.yanxuan.server.HomePageInfo;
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


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ways in from outside a page: app links (ApplinkActivity) and opened pushes (MainReceiver). */
@RunWith(RobolectricTestRunner.class)
public class AppEntryTest {
    private static final String ITEM = "https://m.shop.example/item?id=1";
    private Application m_app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        m_app = RuntimeEnvironment.getApplication();
        NavigationApi.activities().clear();
        Initer.clearInitingInfo();
        // Null and INIT_STATE_NO put the app back in an uninitialised state, as on a cold start.
        Backend.setStatic(HomePageInfo.class, "ms_setting", null);
        Backend.setStatic(Initer.class, "ms_initState", Constant.INIT_STATE_NO);
    }

    @After
    public void tearDown() {
        // One test sets m_isFirst to false before building the splash; restoring it here keeps
        // that from reaching later tests.
        SplashActivity.m_isFirst = true;
        Initer.clearInitingInfo();
        NavigationApi.activities().clear();
    }

    /** Shows MainActivity from intent as Android would, after init when it runs it. */
    private static MainActivity show(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // MainActivity fills its content view only after init finishes, so the looper is stepped
        // until a child view appears.
        Backend.idleUntil("the page", () -> ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount() > 0);
        return main;
    }

    private static void link(String uri) {
        Robolectric.buildActivity(ApplinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }

    private void push(String extra) {
        new MainReceiver().onReceive(m_app, new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.EXTRA", extra));
    }

    private static String openUrl(String url) {
        // The url is pasted into the JSON unescaped, so it must not contain quotes or backslashes.
        return "{\"type\":\"openUrl\",\"url\":\"" + url + "\"}";
    }

    @Test
    public void appLinkOnAColdStartOpensHomeThenTheTrustedUrl() {
        link("https://open.shop.example/open?url=" + Uri.encode(ITEM));
        // On a cold start the link does not open the url directly. It starts MainActivity on the
        // home path "/", and the linked url is opened only once that page has loaded.
        Intent home = shadowOf(m_app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("/", home.getStringExtra("url"));

        MainActivity main = show(home);
        assertEquals(ITEM, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
    }

    @Test
    public void pushOpenedBeforeInitGoesThroughTheSplashAndOpensTheUrlAfterInit() {
        Store.set(m_app, Constant.APP_PRIVICY_STATE, "1");
        push(openUrl(ITEM));
        Intent splash = shadowOf(m_app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Before init, the url is parked in Initer and the splash is started instead of a page;
        // once the splash hands over, the url is opened and cleared.
        assertEquals(ITEM, Initer.getInitingInfo());

        SplashActivity.m_isFirst = false;
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // The splash starts the next screen only after init completes, so the test waits for a
        // started activity rather than a fixed time.
        Backend.idleUntil("the home screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        MainActivity main = show(shadowOf(activity).getNextStartedActivity());
        assertEquals(ITEM, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
        assertNull(Initer.getInitingInfo());
    }

    @Test
    public void appLinksNeedTheSchemeHostPathAndATrustedUrlHost() {
        for (String url : new String[]{"https://partner.example/a", "https://shop.example/b"}) {
            // Accepted: the custom scheme on host open.shop.example with path /open, with a url
            // parameter whose host is shop.example or partner.example. The parameter comes back as
            // the nextUrl extra.
            link("shopapp://open.shop.example/open?url=" + Uri.encode(url));
            assertEquals(url, shadowOf(m_app).getNextStartedActivity().getStringExtra("nextUrl"));
        }
        // Each of these starts nothing: hosts that only share a prefix or suffix with an allowed
        // one, another host, another path, another scheme, a relative url and an opaque uri.
        for (String uri : new String[]{"https://open.shop.example/open?url=" + Uri.encode("https://evilshop.example/a"),
                "https://open.shop.example/open?url=" + Uri.encode("https://shop.example.evil.example/a"),
                "https://other.example/open?url=" + Uri.encode(ITEM), "https://open.shop.example/close?url=" + Uri.encode(ITEM),
                "ftp://open.shop.example/open?url=" + Uri.encode(ITEM),
                "https://open.shop.example/open?url=" + Uri.encode("/item?id=1"), "shopapp:open"}) {
            link(uri);
            assertNull(uri, shadowOf(m_app).getNextStartedActivity());
        }
    }

    @Test
    public void pushOpenedFollowsTheInitStateAndIgnoresAMalformedExtra() throws Exception {
        Backend.setStatic(Initer.class, "ms_initState", Constant.INIT_STATE_ING);
        push(openUrl(ITEM));
        // While init is running, nothing is started and the url is only stored in Initer.
        assertNull(shadowOf(m_app).getNextStartedActivity());
        assertEquals(ITEM, Initer.getInitingInfo());

        Backend.setStatic(Initer.class, "ms_initState", Constant.INIT_STATE_YES);
        Initer.clearInitingInfo();
        // "{" cannot be parsed and the second extra has no url; both are dropped without starting
        // anything.
        for (String extra : new String[]{"{", "{\"type\":\"openUrl\"}"}) {
            push(extra);
            assertNull(extra, shadowOf(m_app).getNextStartedActivity());
        }
        push(openUrl(ITEM));
        // Initialised but with no page open: the push starts the home page and passes the url on
        // as nextUrl.
        Intent home = shadowOf(m_app).getNextStartedActivity();
        assertEquals("/", home.getStringExtra("url"));
        assertEquals(ITEM, home.getStringExtra("nextUrl"));

        MainActivity page = show(new Intent().putExtra("url", "https://www.app-host.example/a"));
        // With a page open, the push opens the url from that page directly, and no pending url is
        // left in Initer.
        push(openUrl(ITEM));
        assertEquals(ITEM, shadowOf(page).getNextStartedActivityForResult().intent.getStringExtra("url"));
        assertNull(Initer.getInitingInfo());
    }
}
