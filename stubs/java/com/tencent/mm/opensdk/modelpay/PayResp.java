// Stand-in for the WeChat open SDK: payment answer, written from this app's calls.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public static final int TYPE = 3;

    public int getType() {
        return TYPE;
    }
}
