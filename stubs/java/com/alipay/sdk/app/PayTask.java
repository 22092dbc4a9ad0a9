// Stand-in for the Alipay SDK: no payment can be made here, so every order comes back unpaid
// (resultStatus 6001, cancelled); only a test may set another answer. Written from this app's calls.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> s_testAnswer;

    public static void setTestAnswer(Map<String, String> answer) {
        s_testAnswer = answer;
    }

    public PayTask(Activity activity) {
    }

    /**
     * orderInfo is ignored and nothing is shown; Alipay's payV2 runs the actual payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (s_testAnswer != null) {
            result.putAll(s_testAnswer);
            return result;
        }
        result.put("resultStatus", "6001");
        result.put("memo", "用户取消支付");
        result.put("result", "");
        return result;
    }
}
