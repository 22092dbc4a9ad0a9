package com.calledor.yanxuan.util;

public interface FinishListener<T> {
    void onFinish(int code, String msg, T data);
}
