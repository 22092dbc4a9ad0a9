// Stand-in for the WeChat open SDK: sign-in request and answer, written from this app's calls.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    public static final int TYPE = 1;

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        public int getType() {
            return TYPE;
        }

        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("scope", scope);
            b.putString("state", state);
        }
    }

    /**
     * Has no lang field, unlike WeChat's SendAuth.Resp, which also carries the user's language.
     */
    public static class Resp extends BaseResp {
        public String code;
        public String state;
        public String url;
        public String country;

        public int getType() {
            return TYPE;
        }

        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("code", code);
            b.putString("state", state);
            b.putString("url", url);
            b.putString("country", country);
        }

        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            code = b.getString("code");
            state = b.getString("state");
            url = b.getString("url");
            country = b.getString("country");
        }
    }
}
