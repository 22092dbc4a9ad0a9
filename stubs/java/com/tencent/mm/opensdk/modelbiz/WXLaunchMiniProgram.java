// Stand-in for the WeChat open SDK: open a mini program, written from this app's calls.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Unlike the WeChat SDK, Req here lacks checkArgs, and Req and Resp use plain bundle keys, not the
 * SDK's.
 */
public final class WXLaunchMiniProgram {
    public static final int TYPE = 5;

    public static class Req extends BaseReq {
        public String userName;
        public String path;
        public String extData;
        public int miniprogramType;

        public int getType() {
            return TYPE;
        }

        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("userName", userName);
            b.putString("path", path);
            b.putString("extData", extData);
            b.putInt("miniprogramType", miniprogramType);
        }
    }

    public static class Resp extends BaseResp {
        public String extMsg;

        public int getType() {
            return TYPE;
        }

        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("extMsg", extMsg);
        }

        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            extMsg = b.getString("extMsg");
        }
    }
}
