// Stand-in for the WeChat open SDK: WeChat's answer, carried in intent extras, written from this app's calls.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public static final String KEY_TYPE = "wx_resp_type";

    /**
     * Two codes only; WeChat's ErrCode also defines ERR_AUTH_DENIED (-4) and others.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt(KEY_TYPE, getType());
        b.putInt("errCode", errCode);
        b.putString("errStr", errStr);
    }

    public void fromBundle(Bundle b) {
        errCode = b.getInt("errCode");
        errStr = b.getString("errStr");
    }
}
