// Stand-in for the liveness detection SDK: detection result, written from this app's calls.
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {
    void onDetectFinish(String bizToken, int errCode, String errMessage, String delta);
}
