/*
 * Drives /weibo/isInstall and /weibo/share through the bridge. isInstall follows whether
 * com.sina.weibo is installed. share checks its arguments at once; otherwise it gives no immediate
 * answer and starts Weibo's share screen for a result. The reply is built from the status, error
 * code and message that screen returns.
 */
package com.calledor.yanxuan.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.calledor.yanxuan.Backend;
import com.calledor.yanxuan.Bridge;
import com.calledor.yanxuan.MainActivity;
import com.calledor.yanxuan.ui.CrossWebView;
import com.sina.weibo.sdk.openapi.IWBAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeiboApiTest {
    private static final String SHARE = "{\"type\":\"webpage\",\"title\":\"t\",\"text\":\"hi\",\"url\":\"https://www.app-host.example/x\","
            + "\"thumb\":\"https://static.app-host.example/img/ad.png\"}";
    private ActivityController<MainActivity> m_page;
    private CrossWebView m_view;

    @Before
    public void open() throws Exception {
        // The static SDK and pending share outlive a test; the SDK holds the first MainActivity.
        for (String name : new String[]{"ms_weiboapi", "m_lastShareContext"}) {
            Backend.setStatic(WeiboApi.class, name, null);
        }
        m_page = Bridge.openPage("https://www.app-host.example/item");
        m_view = Bridge.page(m_page.get()).getCrossWebView();
    }

    @After
    public void close() {
        m_page.pause().stop().destroy();
    }

    /**
     * The latest share intent, kept so a test can deliver a second result to a share that has
     * already been answered.
     */
    private Intent m_request;

    /** Shares, plays Weibo's share screen answering with status (and error), returns the reply. */
    private JSONObject share(int status, int errCode, String errMsg) throws Exception {
        // A valid share returns null at once, and its reply arrives later under the call id read
        // next.
        assertNull(Bridge.call(m_view, "/weibo/share", SHARE));
        String id = Bridge.lastId();
        ShadowActivity activity = shadowOf(m_page.get());
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Starting the screen may wait for the thumb download, so this idles until an activity is
        // started for result. Because of the started[0] != null check, the first intent found is
        // not lost to a further poll of the queue.
        Backend.idleUntil("Weibo's share screen",
                () -> started[0] != null || (started[0] = activity.getNextStartedActivityForResult()) != null);
        Intent request = m_request = started[0].intent;
        assertEquals(IWBAPI.REQUEST_CODE_SHARE, started[0].requestCode);
        assertEquals("hi https://www.app-host.example/x", request.getStringExtra("text"));
        assertNotNull("the thumb", request.getByteArrayExtra("thumbData"));

        // Plays Weibo's answer: RESULT_OK carrying the status, plus errCode and errMsg for a
        // failure.
        activity.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(IWBAPI.EXTRA_STATUS, status)
                .putExtra(IWBAPI.EXTRA_ERR_CODE, errCode).putExtra(IWBAPI.EXTRA_ERR_MSG, errMsg));
        Backend.idle();
        return Bridge.reply(m_view, id);
    }

    private static String codeAndMsg(JSONObject reply) throws Exception {
        return reply.getInt("code") + " " + reply.getString("msg");
    }

    @Test
    public void isInstallFollowsTheWeiboPackage() throws Exception {
        assertFalse(Bridge.call(m_view, "/weibo/isInstall", "{}").getBoolean("data"));
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
        assertTrue(Bridge.call(m_view, "/weibo/isInstall", "{}").getBoolean("data"));
    }

    @Test
    public void shareAnswersWhatWeibosScreenReturnsOnce() throws Exception {
        // STATUS_OK gives code 0 with an empty msg.
        assertEquals("0 ", codeAndMsg(share(IWBAPI.STATUS_OK, 0, null)));
        // A second result for the same request must leave the reply as it was. Bridge.reply still
        // gives the first "0 ".
        shadowOf(m_page.get()).receiveResult(m_request, Activity.RESULT_OK,
                new Intent().putExtra(IWBAPI.EXTRA_STATUS, IWBAPI.STATUS_CANCEL));
        Backend.idle();
        assertEquals("answered once", "0 ", codeAndMsg(Bridge.reply(m_view, Bridge.lastId())));

        // Cancel maps to code 2 with the cancel message. A failure passes Weibo's errCode and
        // errMsg through, so 5 and "bad share" become "5 bad share".
        assertEquals("2 用户取消", codeAndMsg(share(IWBAPI.STATUS_CANCEL, 0, null)));
        assertEquals("5 bad share", codeAndMsg(share(IWBAPI.STATUS_FAIL, 5, "bad share")));
    }

    @Test
    public void shareChecksTypeTitleAndUrl() throws Exception {
        // Each refusal is an immediate code 1 reply. The checks run type, then title, then url,
        // and "text" is refused as a type.
        assertEquals("1 不合法的type参数: text", codeAndMsg(Bridge.call(m_view, "/weibo/share", "{\"type\":\"text\"}")));
        assertEquals("1 缺少title参数", codeAndMsg(Bridge.call(m_view, "/weibo/share", "{\"type\":\"webpage\"}")));
        assertEquals("1 缺少url参数", codeAndMsg(Bridge.call(m_view, "/weibo/share", "{\"type\":\"webpage\",\"title\":\"t\"}")));
    }
}
