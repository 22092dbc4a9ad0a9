// Stand-in for the WeChat open SDK: open a page in WeChat, written from this app's calls.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class OpenWebview {
    public static final int TYPE = 4;

    public static class Req extends BaseReq {
        public String url;

        public int getType() {
            return TYPE;
        }

        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("url", url);
        }
    }

    public static class Resp extends BaseResp {
        public int getType() {
            return TYPE;
        }
    }
}
