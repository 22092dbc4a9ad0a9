// Stand-in for the WeChat open SDK: a request to WeChat, written from this app's calls.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt("wx_req_type", getType());
        b.putString("transaction", transaction);
    }
}
