/*
 * Lets page script start an Alipay payment. pay checks the order string, then runs PayTask on a
 * new thread and answers the JS context from that thread: code 0 with the result map as JSON, or
 * code 1 with the exception message.
 */
package com.calledor.yanxuan.api;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;

import java.util.Map;

import org.json.JSONObject;

public class AlipayApi {

    private Activity m_activity;

    public AlipayApi(Context context) {
        // The cast requires an Activity, which PayTask is built from.
        this.m_activity = (Activity) context;
    }

    @CrossWebViewJsInterface
    public void pay(final CrossWebViewJsContext context) {
        final String orderInfo = context.getParameter("orderInfo");
        // An empty orderInfo is answered with code 1 before any thread starts.
        if (orderInfo.equals("")) {
            context.setReturn(1, "缺少orderInfo参数", null);
            return;
        }

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    PayTask payTask = new PayTask(m_activity);
                    // payV2 returns only when the payment flow ends, so it runs on this worker
                    // thread to keep the bridge caller free.
                    Map<String, String> map = payTask.payV2(orderInfo, true);
                    JSONObject jsonObject = new JSONObject();
                    // Each entry of the result map is copied into the JSON object under the same
                    // key.
                    for (String key : map.keySet()) {
                        jsonObject.put(key, map.get(key));
                    }
                    context.setReturn(0, "", jsonObject);
                } catch (Exception e) {
                    context.setReturn(1, "", e.getMessage());
                }
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
