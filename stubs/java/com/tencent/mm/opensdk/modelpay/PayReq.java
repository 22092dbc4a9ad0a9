// Stand-in for the WeChat open SDK: payment request, written from this app's calls.
package com.tencent.mm.opensdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Unlike the WeChat SDK, this stub has no checkArgs and uses plain bundle keys.
 */
public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    public int getType() {
        return PayResp.TYPE;
    }

    public void toBundle(Bundle b) {
        super.toBundle(b);
        b.putString("appId", appId);
        b.putString("partnerId", partnerId);
        b.putString("prepayId", prepayId);
        b.putString("packageValue", packageValue);
        b.putString("nonceStr", nonceStr);
        b.putString("timeStamp", timeStamp);
        b.putString("sign", sign);
    }
}
