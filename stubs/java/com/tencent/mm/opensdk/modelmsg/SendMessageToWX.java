// Stand-in for the WeChat open SDK: share request and answer, written from this app's calls.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendMessageToWX {
    public static final int TYPE = 2;

    public static class Req extends BaseReq {
        /**
         * WeChat's Req also defines WXSceneFavorite (2); only the chat and timeline scenes exist
         * here.
         */
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public int scene;
        public WXMediaMessage message;

        public int getType() {
            return TYPE;
        }

        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putInt("scene", scene);
            message.toBundle(b);
        }
    }

    public static class Resp extends BaseResp {
        public int getType() {
            return TYPE;
        }
    }
}
