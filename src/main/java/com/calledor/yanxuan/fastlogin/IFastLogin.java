/*
 * Contract for one-tap phone-number login, where each step reports back through a FinishListener:
 * state gives an Integer and the other steps give a String.
 */
package com.calledor.yanxuan.fastlogin;

import android.content.Context;

import com.calledor.yanxuan.util.FinishListener;

public interface IFastLogin {
    void state(Context context, FinishListener<Integer> finishListener);
    void preLogin(Context context, FinishListener<String> finishListener);
    void login(Context context, boolean autoFinish, FinishListener<String> finishListener);
    void close(Context context, FinishListener<String> finishListener);
}
