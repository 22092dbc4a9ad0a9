/*
 * Delays a FinishListener callback by time milliseconds on the context's main looper without
 * blocking the caller, and sleep always reports code 0. sleepNoDestroy wraps sleep and drops the
 * callback when SystemInfo.isContextDestroy(context) returns true at the moment it fires.
 */
package com.calledor.yanxuan.util;

import android.content.Context;
import android.os.Handler;

public class Timer {
    public static void sleep(Context context, int time, FinishListener<Object> finishListener){
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                finishListener.onFinish(0, "", null);
            }
        }, time);
    }
    public static void sleepNoDestroy(final Context context, int time, final FinishListener<Object> finishListener){
        sleep(context, time, new FinishListener<Object>() {
            @Override
            public void onFinish(int error, String errorString, Object result) {
                if(SystemInfo.isContextDestroy(context)){
                    return;
                }
                finishListener.onFinish(error, errorString, result);
            }
        });
    }
}
