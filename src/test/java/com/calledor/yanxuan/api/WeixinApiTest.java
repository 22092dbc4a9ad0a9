/*
 * Drives every /weixin bridge call against MainActivity with WeChat's package absent or installed.
 * The test reads the intent the app starts toward com.tencent.mm, then plays WeChat's answer by
 * launching WXEntryActivity with a response bundle. Calls that reach WeChat return null at once
 * and are answered later under their call id. Parameter errors and openWeb are answered at once.
 * Most tests also check that a second WeChat answer for the same call leaves the first reply in
 * place.
 */
package com.calledor.yanxuan.api;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.calledor.yanxuan.Backend;
import com.calledor.yanxuan.Bridge;
import com.calledor.yanxuan.MainActivity;
import com.calledor.yanxuan.ui.CrossWebView;
import com.calledor.yanxuan.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeixinApiTest {
    private static final String IMG = "https://static.app-host.example/img/ad.png";
    private ActivityController<MainActivity> m_page;
    private CrossWebView m_view;

    @Before
    public void reset() throws Exception {
        // WeixinApi keeps the SDK and each pending call's bridge in these static fields, which
        // outlive a test. Clearing them first means no earlier SDK or pending call is left over.
        for (String name : new String[]{"m_iwxapi", "m_lastAuthBridge", "m_lastShareBridge", "m_lastPayBridge", "m_miniProgramPay"}) {
            Backend.setStatic(WeixinApi.class, name, null);
        }
    }

    @After
    public void close() {
        if (m_page != null) {
            m_page.pause().stop().destroy();
        }
    }

    /**
     * Installs WeChat's package before the page opens when asked to. With open(false) it stays
     * absent, so every call except isInstall is refused.
     */
    private void open(boolean weChat) throws Exception {
        if (weChat) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.tencent.mm";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        m_page = Bridge.openPage("https://www.app-host.example/item");
        m_view = Bridge.page(m_page.get()).getCrossWebView();
    }

    /**
     * Builds a JSON object from alternating names and values, so json("scene", "friend") gives
     * {"scene":"friend"}. An odd count throws on the last name, and no pairs give {}.
     */
    private static String json(String... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json.toString();
    }

    private JSONObject call(String method, String... pairs) throws Exception {
        return Bridge.call(m_view, "/weixin/" + method, json(pairs));
    }

    /** The request the app sent to WeChat, once any image it needs has been fetched. */
    private static Bundle sent() {
        Intent[] next = new Intent[1];
        // Polls the application's started activities until one appears, since image fetches can
        // delay the send. The next[0] != null check stops polling after the first hit, so that
        // intent is not consumed and lost.
        Backend.idleUntil("a request to WeChat",
                () -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Every request must name WeChat's package explicitly.
        assertEquals("com.tencent.mm", next[0].getPackage());
        return next[0].getExtras();
    }

    /** Plays WeChat answering through WXEntryActivity; returns the reply last given to call id. */
    private JSONObject answer(BaseResp resp, int errCode, String errStr, String id) throws Exception {
        // errCode and errStr are set before toBundle so that they travel in the extras
        // WXEntryActivity is started with.
        resp.errCode = errCode;
        resp.errStr = errStr;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup();
        Backend.idle();
        // Reads the latest reply for id. After a second answer this still shows the first one when
        // the app answers only once.
        return Bridge.reply(m_view, id);
    }

    private static WXLaunchMiniProgram.Resp miniProgram(String extMsg) {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = extMsg;
        return resp;
    }

    /**
     * Compares code and msg as one string, so a failure shows both.
     */
    private static void assertReply(int code, String msg, JSONObject reply) throws Exception {
        assertEquals(code + " " + msg, reply.getInt("code") + " " + reply.getString("msg"));
    }

    @Test
    public void withoutWeChatOnlyIsInstallAnswers() throws Exception {
        open(false);
        assertFalse(call("isInstall").getBoolean("data"));
        // With WeChat absent, each of these calls is refused at once with code 1.
        for (String method : new String[]{"openApp", "auth", "share", "pay", "openWeb", "openMiniProgram", "miniProgramPay"}) {
            assertReply(1, "微信未安装", call(method));
        }
    }

    @Test
    public void authAnswersWeChatsCodeOnceOrItsError() throws Exception {
        open(true);
        assertTrue(call("isInstall").getBoolean("data"));
        // With no scope given, auth asks WeChat for snsapi_userinfo.
        assertNull(call("auth"));
        String id = Bridge.lastId();
        assertEquals("snsapi_userinfo", sent().getString("scope"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "C0DE";
        resp.country = "CN";
        resp.state = "wechat";
        resp.url = "u";
        JSONObject data = answer(resp, 0, null, id).getJSONObject("data");
        assertEquals("C0DE CN wechat u", data.get("code") + " " + data.get("country") + " " + data.get("state") + " " + data.get("url"));
        // A second answer, even a denial, leaves the first reply: code 0 with an empty msg.
        assertReply(0, "", answer(resp, -4, "denied", id));

        call("auth", "scope", "snsapi_base");
        id = Bridge.lastId();
        assertEquals("snsapi_base", sent().getString("scope"));
        // The new auth with snsapi_base is pending again, so its errCode -4 answer passes through
        // with errStr as msg.
        assertReply(-4, "denied", answer(resp, -4, "denied", id));
    }

    @Test
    public void shareSendsEachTypeAndAnswersWhenWeChatDid() throws Exception {
        open(true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG encoded as a data URL checks that an inline base64 image is accepted as well
        // as a URL to fetch.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // Each row starts with the extra expected in WeChat's request, followed by the share's
        // name/value pairs. For example, a webpage without a thumb must carry webpageUrl, and one
        // with a thumb must carry thumbData.
        String[][] shares = {
                {"text", "type", "text", "text", "hi"},
                {"imageData", "type", "image", "url", IMG},
                {"imageData", "type", "image", "url", base64},
                {"thumbData", "type", "webpage", "title", "t", "url", "u", "thumb", IMG},
                {"webpageUrl", "type", "webpage", "title", "t", "url", "u"},
                {"thumbData", "type", "miniprogram", "title", "t", "url", "u", "userName", "gh", "pagePath", "p", "thumb", IMG},
        };
        for (String[] share : shares) {
            // Drops the expected key and leaves two null slots at the end. The text row
            // {text,type,text,text,hi} becomes type,text,text,hi,null,null, and the nulls are then
            // set to scene and friend.
            String[] pairs = Arrays.copyOfRange(share, 1, share.length + 2);
            pairs[pairs.length - 2] = "scene";
            pairs[pairs.length - 1] = "friend";
            assertNull(call("share", pairs));
            String id = Bridge.lastId();
            Bundle request = sent();
            // Scene friend is sent as 0.
            assertEquals(0, request.getInt("scene"));
            assertNotNull(share[0] + " of " + share[2], request.get(share[0]));
            assertReply(0, "", answer(new SendMessageToWX.Resp(), 0, null, id));
        }
    }

    @Test
    public void shareChecksItsParametersAndMapsSceneAndMiniProgramType() throws Exception {
        open(true);
        // Scene is checked before type, and type before the type's own fields, so each call fails
        // on the first bad or missing value in that order.
        assertReply(1, "缺少scene参数", call("share", "type", "text", "text", "hi"));
        assertReply(1, "不合法的scene参数qq", call("share", "scene", "qq"));
        assertReply(1, "不合法的type参数: video", call("share", "scene", "friend", "type", "video"));
        assertReply(1, "缺少text参数", call("share", "scene", "friend", "type", "text"));
        assertReply(1, "缺少url参数", call("share", "scene", "friend", "type", "image"));
        // An ftp image URL is refused with code 2 rather than 1.
        assertReply(2, "不是有效的图片URL", call("share", "scene", "friend", "type", "image", "url", "ftp://x/a.png"));
        assertReply(1, "缺少title参数", call("share", "scene", "friend", "type", "webpage"));
        assertReply(1, "缺少url参数", call("share", "scene", "friend", "type", "webpage", "title", "t"));
        assertReply(1, "缺少title参数", call("share", "scene", "friend", "miniprogram", "1"));
        String[] mini = {"scene", "timeline", "type", "miniprogram", "title", "t", "url", "u", "userName", "gh", "pagePath", "p"};
        // Truncating mini drops fields from the end. With 6 entries it keeps scene, type and
        // title, so url is missing; 8 add url, 10 add userName, and the full 12 lack only thumb.
        assertReply(1, "缺少url参数", call("share", Arrays.copyOf(mini, 6)));
        assertReply(1, "缺少userName参数", call("share", Arrays.copyOf(mini, 8)));
        assertReply(1, "缺少pagePath参数", call("share", Arrays.copyOf(mini, 10)));
        assertReply(1, "缺少thumb参数", call("share", mini));
        // An image URL that fails to load is accepted at first. It is then answered with code 1
        // once the fetch fails, and nothing is sent to WeChat.
        assertNull(call("share", "scene", "friend", "type", "image", "url", IMG.replace("ad", "missing")));
        String id = Bridge.lastId();
        // Waits until the web view's last loaded URL contains the call id followed by a quote and
        // a comma, which the test takes as this id's reply being delivered.
        Backend.idleUntil("the image's failure", () -> shadowOf(Bridge.webView(m_view)).getLastLoadedUrl().contains(id + "\","));
        assertEquals(1, Bridge.reply(m_view, id).getInt("code"));
        assertNull("a failed build sends nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Pairs of the miniProgramType given and the miniprogramType expected in the request: 1
        // gives 1, 2 gives 2, and 3 gives 0.
        String[] types = {"1", "1", "2", "2", "3", "0"};
        for (int i = 0; i < types.length; i += 2) {
            // copyOf pads mini from 12 to 16 entries, which are filled with an inline thumb and
            // the type.
            String[] pairs = Arrays.copyOf(mini, mini.length + 4);
            pairs[12] = "thumb";
            pairs[13] = "data:image/png;base64,AAAA";
            pairs[14] = "miniProgramType";
            pairs[15] = types[i];
            assertNull(call("share", pairs));
            Bundle request = sent();
            // Scene timeline is sent as 1.
            assertEquals(1, request.getInt("scene"));
            assertEquals("miniProgramType " + types[i], Integer.parseInt(types[i + 1]), request.getInt("miniprogramType"));
        }
    }

    @Test
    public void shareIsAnsweredOnceWithCancelMapped() throws Exception {
        open(true);
        call("share", "scene", "friend", "type", "text", "text", "hi");
        String id = Bridge.lastId();
        sent();
        // errCode -2 maps to code 2 with the cancel message, and the later success answer does not
        // replace it.
        assertReply(2, "用户取消", answer(new SendMessageToWX.Resp(), -2, null, id));
        assertReply(2, "用户取消", answer(new SendMessageToWX.Resp(), 0, null, id));

        call("share", "scene", "friend", "type", "text", "text", "hi");
        id = Bridge.lastId();
        sent();
        // Other error codes pass through together with errStr as msg.
        assertReply(-3, "failed", answer(new SendMessageToWX.Resp(), -3, "failed", id));
    }

    @Test
    public void payPassesWeChatsErrCodeThroughOnce() throws Exception {
        open(true);
        assertNull(call("pay", "appId", "wx", "partnerId", "pa", "prepayId", "pr", "packageValue", "Sign=WXPay",
                "nonceStr", "n", "timeStamp", "1", "sign", "s"));
        String id = Bridge.lastId();
        Bundle request = sent();
        assertEquals("pr n s", request.getString("prepayId") + " " + request.getString("nonceStr") + " " + request.getString("sign"));
        // For pay, errCode -2 passes through unmapped, unlike share, and the later answer is
        // ignored.
        assertReply(-2, "cancelled", answer(new PayResp(), -2, "cancelled", id));
        assertReply(-2, "cancelled", answer(new PayResp(), 0, null, id));
    }

    @Test
    public void openWebAnswersAtOnce() throws Exception {
        open(true);
        // openWeb answers at once: 10001 rather than 1 for a missing url, and code 0 once WeChat
        // has been asked to open the url, which sent() then checks.
        assertReply(10001, "缺少url参数", call("openWeb"));
        assertReply(0, "跳转成功", call("openWeb", "url", "https://www.app-host.example/x"));
        assertEquals("https://www.app-host.example/x", sent().getString("url"));
    }

    @Test
    public void openMiniProgramAnswersTheExtMsg() throws Exception {
        open(true);
        assertReply(1, "缺少userName参数", call("openMiniProgram"));
        assertReply(1, "缺少pagePath参数", call("openMiniProgram", "userName", "gh"));
        // Pairs of the type given and the miniprogramType expected: "1" gives 1, "2" gives 2, and
        // "02" gives 0.
        String[] types = {"1", "1", "2", "2", "02", "0"};
        for (int i = 0; i < types.length; i += 2) {
            assertNull(call("openMiniProgram", "userName", "gh", "pagePath", "p", "type", types[i]));
            assertEquals("type " + types[i], Integer.parseInt(types[i + 1]), sent().getInt("miniprogramType"));
        }
        String id = Bridge.lastId();
        // An extMsg whose type is payment is not taken as this call's answer, so no reply exists
        // yet. The next answer's extMsg is returned as data.extraData.
        assertNull("a payment answer is not this call's", answer(miniProgram("{\"type\":\"payment\"}"), 0, null, id));
        assertEquals("{\"k\":1}", answer(miniProgram("{\"k\":1}"), 0, null, id).getJSONObject("data").getString("extraData"));

        call("openMiniProgram", "userName", "gh", "pagePath", "p");
        id = Bridge.lastId();
        sent();
        // A null extMsg still answers code 0 with an empty msg.
        assertReply(0, "", answer(miniProgram(null), 0, null, id));

        call("openMiniProgram", "userName", "gh", "pagePath", "p");
        id = Bridge.lastId();
        sent();
        // errCode -2 maps to code 2 with the cancel message.
        assertReply(2, "用户取消", answer(miniProgram(""), -2, null, id));
    }

    @Test
    public void miniProgramPayAnswersFromThePaymentExtMsg() throws Exception {
        open(true);
        assertReply(1, "缺少userName参数", call("miniProgramPay"));
        assertReply(1, "缺少pagePath参数", call("miniProgramPay", "userName", "gh"));
        // Here "02" gives 2 and "x" gives 0, and data is sent as extData.
        String[] types = {"02", "2", "x", "0"};
        for (int i = 0; i < types.length; i += 2) {
            assertNull(call("miniProgramPay", "userName", "gh", "path", "p", "type", types[i], "data", "order"));
            Bundle request = sent();
            assertEquals("order", request.getString("extData"));
            assertEquals("type " + types[i], Integer.parseInt(types[i + 1]), request.getInt("miniprogramType"));
        }
        String id = Bridge.lastId();
        // A payment extMsg supplies the reply's code, msg and data, here 0, "ok" and "paid". A
        // second one saying "again" leaves that reply in place.
        String paid = "{\"type\":\"payment\",\"code\":0,\"errmsg\":\"ok\",\"data\":\"paid\"}";
        JSONObject reply = answer(miniProgram(paid), 0, null, id);
        assertEquals("0 ok paid", reply.getInt("code") + " " + reply.getString("msg") + " " + reply.getString("data"));
        assertReply(0, "ok", answer(miniProgram(paid.replace("ok", "again")), 0, null, id));

        call("miniProgramPay", "userName", "gh", "path", "p");
        id = Bridge.lastId();
        sent();
        // A failure's code and errmsg are taken from the payment extMsg.
        assertReply(-1, "failed", answer(miniProgram("{\"type\":\"payment\",\"code\":-1,\"errmsg\":\"failed\",\"data\":\"\"}"), -1, null, id));
        call("miniProgramPay", "userName", "gh", "path", "p");
        id = Bridge.lastId();
        sent();
        // With errCode -2 and a payment extMsg that carries no code, the reply is the cancel
        // mapping, code 2.
        assertReply(2, "用户取消", answer(miniProgram("{\"type\":\"payment\"}"), -2, null, id));
    }
}
