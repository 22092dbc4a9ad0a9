/*
 * Calls /alipay/pay through the bridge of a MainActivity page running under Robolectric. A call
 * without orderInfo is refused at once with code 1. A call with an order string gets no immediate
 * answer, so the test idles until a reply for its call id appears and then expects code 0 with
 * resultStatus 6001 in data.
 */
package com.calledor.yanxuan.api;

import com.calledor.yanxuan.Backend;
import com.calledor.yanxuan.Bridge;
import com.calledor.yanxuan.MainActivity;
import com.calledor.yanxuan.ui.CrossWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AlipayApiTest {
    @Test
    public void payAnswersTheUnpaidResultMap() throws Exception {
        ActivityController<MainActivity> page = Bridge.openPage("https://www.app-host.example/item");
        CrossWebView view = Bridge.page(page.get()).getCrossWebView();
        JSONObject missing = Bridge.call(view, "/alipay/pay", "{}");
        assertEquals("1 缺少orderInfo参数", missing.getInt("code") + " " + missing.getString("msg"));

        Bridge.call(view, "/alipay/pay", "{\"orderInfo\":\"app_id=1&biz_content=x&sign=s\"}");
        String id = Bridge.lastId();
        // A one-element array lets the lambda store the reply, since it may capture only
        // effectively final locals.
        JSONObject[] reply = new JSONObject[1];
        Backend.idleUntil("Alipay's answer", () -> {
            try {
                return (reply[0] = Bridge.reply(view, id)) != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(0, reply[0].getInt("code"));
        assertEquals("6001", reply[0].getJSONObject("data").getString("resultStatus"));
        page.pause().stop().destroy();
    }
}
