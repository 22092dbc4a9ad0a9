/*
 * Checks the rules the start jobs depend on, each calling app code directly and catching its
 * callback in m_result: the phone-state white-list buckets, how a home-page reply is parsed with
 * its defaults and fallbacks, the version check's error answers, and Network's download and post
 * handling against a local HttpServer. After each test it reuses StartJobsTest.reset to restore
 * the statics.
 */
package com.calledor.yanxuan;

import android.app.Application;
import android.os.Looper;

import com.calledor.yanxuan.server.HomePageInfo;
import com.calledor.yanxuan.server.VersionUpdateInfo;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.Network;
import com.calledor.yanxuan.util.Store;
import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the start jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    private final Application m_app = RuntimeEnvironment.getApplication();
    /**
     * Holds code, message and data from the latest callback; await waits for slot 0, so callers
     * clear it to null before each call.
     */
    private final Object[] m_result = new Object[3];

    @After
    public void restore() throws Exception {
        // A new instance is needed because reset is an instance method.
        new StartJobsTest().reset();
    }

    private void finished(int code, String msg, Object data) {
        m_result[0] = code;
        m_result[1] = msg;
        m_result[2] = data;
    }

    private void await() {
        Backend.idleUntil("the answer", () -> m_result[0] != null);
    }

    @Test
    public void whiteUserBuckets() throws Exception {
        // The activity is built but not created, and isWhiteUser is called on it before any
        // setting exists.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        assertFalse("no setting yet", splash.isWhiteUser());
        HomePageInfo.Setting setting = new HomePageInfo.Setting(new ArrayList<>(), null, new ArrayList<>(), "", 0);
        Backend.setStatic(HomePageInfo.class, "ms_setting", setting);
        assertFalse("rate 0: nobody", splash.isWhiteUser());
        setting.m_phoneStateRate = 100;
        assertTrue("rate 100: everybody", splash.isWhiteUser());
        // before consent the address is not read: no address counts as white-listed
        setting.m_phoneStateRate = 1;
        // A rate of 1 would leave out nearly everyone, so true here comes from the missing address
        // and not from the bucket.
        assertTrue("no address", splash.isWhiteUser());
    }

    /** The setting parsed from reply, played as the cached reply while the backend answers 404. */
    private HomePageInfo.Setting parse(String reply) throws Exception {
        Store.set(m_app, Constant.STORE_HOME_PAGE_SETTING_CACHE, reply);
        StartJobsTest.homeUrl("https://www.app-host.example/appYx/missing");
        m_result[0] = null;
        // Code 0 from the callback shows that parsing the cached reply succeeded after the 404.
        HomePageInfo.requestSetting(m_app, this::finished);
        await();
        assertEquals(0, m_result[0]);
        return HomePageInfo.getSetting();
    }

    @Test
    public void homePageParseRules() throws Exception {
        Backend.start();
        // The tab fills every field but leaves bgColor empty.
        String tab = "{\"url\":\"https://www.app-host.example/a\",\"icon\":\"\",\"activeIcon\":\"\",\"tabFontColor\":\"#9e9e9e\","
                + "\"tabActiveFontColor\":\"#cfb97d\",\"title\":\"A\",\"bgColor\":\"\",\"fontColor\":\"\"}";
        HomePageInfo.Setting bare = parse("{\"code\":0,\"msg\":\"\",\"data\":{\"menu\":[" + tab + "]}}");
        assertEquals("A", bare.m_menuSetting.get(0).m_title);
        // An empty bgColor is replaced by the default "#8c7fee".
        assertEquals("#8c7fee", bare.m_menuSetting.get(0).m_bgColor);
        assertEquals("", bare.m_advSetting.m_image);
        assertEquals(0, bare.m_advSetting.m_duration);
        assertTrue(bare.m_domainWhiteListSetting.isEmpty());
        assertEquals("", bare.m_loginUrl);
        assertEquals(0, bare.m_phoneStateRate);

        // A non-zero code or an empty menu both throw the reply away for the built-in tabs.
        assertEquals("我的", parse("{\"code\":1,\"msg\":\"busy\",\"data\":{\"menu\":[" + tab + "]}}").m_menuSetting.get(2).m_title);
        assertEquals("我的", parse("{\"code\":0,\"msg\":\"\",\"data\":{\"menu\":[]}}").m_menuSetting.get(2).m_title);
    }

    @Test
    public void versionCheckErrors() throws Exception {
        Backend.start();
        String pkg = m_app.getPackageName();
        // the backend refuses an empty version with code 1: a fixed message, no info
        shadowOf(m_app.getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = "";
        VersionUpdateInfo.checkShouldUpdate(m_app, this::finished);
        await();
        assertEquals(1, m_result[0]);
        assertEquals("解析版本更新接口数据失败", m_result[1]);
        assertNull(m_result[2]);
        // the app's own package info cannot be read: code 1, no request
        shadowOf(m_app.getPackageManager()).removePackage(pkg);
        m_result[0] = null;
        VersionUpdateInfo.checkShouldUpdate(m_app, this::finished);
        assertEquals(1, m_result[0]);
        assertNull(m_result[2]);
    }

    @Test
    public void getFileFailsOnAnyStatusButOkTakesChunkedBodiesAndPostsGiveBackTheirConnection() throws Exception {
        // With ms_client cleared, Network builds a new client, which is read after the first call.
        Backend.setStatic(Network.class, "ms_client", null);
        // Port 0 lets the system choose a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // a 404 with its length, or a 200 sent in chunks (no Content-Length)
            exchange.getRequestBody().readAllBytes();
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            // A length of 0 means a chunked body; 3 is the length of "apk".
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? 3 : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("apk".getBytes());
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Network.getAsyncDoNothing(m_app, base + "/post", null);
            OkHttpClient client = (OkHttpClient) Backend.field(Network.class, "ms_client").get(null);
            // One idle connection in the pool shows the post's response was closed after use.
            Backend.idleUntil("the post's connection back in the pool", () -> client.connectionPool().idleConnectionCount() == 1);

            File target = new File(m_app.getCacheDir(), "got");
            List<String> progress = new ArrayList<>();
            Network.getFile(m_app, base + "/missing", target.getAbsolutePath(), this::finished, (now, total, data) -> progress.add("404"));
            await();
            assertEquals(1, m_result[0]);
            assertEquals("获取" + base + "/missing数据失败，状态码为：404", m_result[1]);
            // A failed download leaves no file at the target.
            assertFalse(target.exists());
            // chunked: progress at the start and at the end, on the main thread
            m_result[0] = null;
            Network.getFile(m_app, base + "/chunked", target.getAbsolutePath(), this::finished, (now, total, data) ->
                    progress.add(now + "/" + total + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread")));
            await();
            assertEquals(0, m_result[0]);
            // With no Content-Length the total is -1, and progress comes once at the start and
            // once at the end.
            assertEquals("[0/-1, -1/-1]", progress.toString());
            assertEquals("apk", new String(Files.readAllBytes(target.toPath())));
            // a target the file cannot be moved to
            m_result[0] = null;
            // A path under a regular file cannot be created, so moving the download there fails
            // with code 1.
            Network.getFile(m_app, base + "/chunked", new File(target, "x").getPath(), this::finished, (now, total, data) -> {});
            await();
            assertEquals(1, m_result[0]);
        } finally {
            server.stop(0);
        }
    }
}
