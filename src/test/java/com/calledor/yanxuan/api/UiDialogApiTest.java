/*
 * Drives the share dialog's /ui/dialog calls through the bridge and checks both the view added to
 * the activity's content and the bridge replies. showShareDialog gets no immediate answer. Its
 * reply comes only when a platform or cancel is tapped, and the dialog is then removed. The WeChat
 * entries are visible only when com.tencent.mm is installed. A show while a dialog is open, or a
 * hide while none is, is answered at once with a message.
 */
package com.calledor.yanxuan.api;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.calledor.yanxuan.Backend;
import com.calledor.yanxuan.Bridge;
import com.calledor.yanxuan.MainActivity;
import com.calledor.yanxuan.ui.ShareDialogView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiDialogApiTest {
    private ActivityController<MainActivity> m_page;

    @Before
    public void forgetWeChat() throws Exception {
        // The static SDK keeps the first test's application, whose package manager is gone.
        Backend.setStatic(WeixinApi.class, "m_iwxapi", null);
    }

    @After
    public void close() {
        if (m_page != null) {
            m_page.pause().stop().destroy();
        }
    }

    /**
     * Opens the page on the first call and reuses it afterwards, which is why close() must allow
     * for m_page still being null.
     */
    private JSONObject call(String method) throws Exception {
        if (m_page == null) {
            m_page = Bridge.openPage("https://www.app-host.example/item");
        }
        return Bridge.call(Bridge.page(m_page.get()).getCrossWebView(), "/ui/dialog/" + method, "{}");
    }

    /**
     * The dialog is taken to be the last child of android.R.id.content. Null means the top child
     * is something else, and the tests read that as the dialog having closed.
     */
    private ShareDialogView dialog() {
        ViewGroup content = m_page.get().findViewById(android.R.id.content);
        View view = content.getChildAt(content.getChildCount() - 1);
        return view instanceof ShareDialogView ? (ShareDialogView) view : null;
    }

    /**
     * Clicks the dialog's view with this text and idles so the click's reply is delivered. It then
     * reads the reply of the latest bridge call, which is the showShareDialog that opened the
     * dialog, because a tap makes no call of its own.
     */
    private JSONObject tap(String text) throws Exception {
        Backend.findText(dialog(), text).performClick();
        Backend.idle();
        return Bridge.reply(Bridge.page(m_page.get()).getCrossWebView(), Bridge.lastId());
    }

    @Test
    public void showShareDialogAnswersThePlatformChosen() throws Exception {
        // No WeChat package is installed in this test, so both WeChat entries are hidden while
        // Weibo is offered.
        assertNull(call("showShareDialog"));
        assertEquals(View.GONE, Backend.findText(dialog(), "微信好友").getVisibility());
        assertEquals(View.GONE, Backend.findText(dialog(), "朋友圈").getVisibility());

        JSONObject data = tap("微博").getJSONObject("data");
        assertEquals("true weibo", data.getBoolean("result") + " " + data.getString("platform"));
        assertNull(dialog());
    }

    @Test
    public void onlyOneDialogIsOpenAtATime() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);

        // Hide with nothing open is refused before any dialog exists; a second show while one is
        // open is likewise refused at once.
        assertEquals("不在分享中", call("hideShareDialog").getString("msg"));
        assertNull(call("showShareDialog"));
        assertEquals(View.VISIBLE, Backend.findText(dialog(), "微信好友").getVisibility());
        assertEquals("正在分享中", call("showShareDialog").getString("msg"));
        assertEquals(0, call("hideShareDialog").getInt("code"));
        assertNull(dialog());

        assertNull(call("showShareDialog"));
        // Cancel answers with result false and also removes the dialog.
        assertFalse(tap("取消").getJSONObject("data").getBoolean("result"));
        assertNull(dialog());
    }
}
