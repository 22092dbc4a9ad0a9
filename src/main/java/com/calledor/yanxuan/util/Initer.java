package com.calledor.yanxuan.util;

import android.content.Context;

import com.calledor.yanxuan.server.HomePageInfo;

public class Initer {
    private static int ms_initState = Constant.INIT_STATE_NO;
    //初始化完成前收到的待打开信息（如推送的url）
    private static Object ms_initingInfo;

    public static class InitResult {
    }

    public static int getInitState() {
        return ms_initState;
    }

    public static Object getInitingInfo() {
        return ms_initingInfo;
    }

    public static void setInitingInfo(Object info) {
        ms_initingInfo = info;
    }

    public static void clearInitingInfo() {
        ms_initingInfo = null;
    }

    public static void init(Context context, final FinishListener<InitResult> listener) {
        ms_initState = Constant.INIT_STATE_ING;
        HomePageInfo.requestSetting(context, new FinishListener<Object>() {
            @Override
            public void onFinish(int code, String msg, Object data) {
                ms_initState = Constant.INIT_STATE_YES;
                listener.onFinish(code, msg, new InitResult());
            }
        });
    }
}
