// Stand-in for the liveness detection SDK: preparation accepts any non-empty token (1000); there
// is no camera here, so detection always reports a cancel. Written from this app's calls.
package com.megvii.meglive_sdk.manager;

import android.content.Context;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

public class MegLiveManager {
    private static final MegLiveManager s_instance = new MegLiveManager();
    private String m_token;

    public static MegLiveManager getInstance() {
        return s_instance;
    }

    /**
     * Any non-empty token passes with no network check; the real SDK checks the bizToken with its
     * server, which can fail.
     */
    public void preDetect(Context context, String token, String language, String host, PreCallback callback) {
        callback.onPreStart();
        if (token == null || token.isEmpty()) {
            callback.onPreFinish(token, 1001, "bizToken为空");
            return;
        }
        m_token = token;
        callback.onPreFinish(token, 1000, "");
    }

    public void setVerticalDetectionType(int type) {
    }

    public void startDetect(DetectCallback callback) {
        callback.onDetectFinish(m_token, 6002, "用户取消", "");
    }
}
