// Stand-in for the liveness detection SDK: preparation result, written from this app's calls.
package com.megvii.meglive_sdk.listener;

public interface PreCallback {
    void onPreStart();

    void onPreFinish(String token, int errCode, String errMessage);
}
