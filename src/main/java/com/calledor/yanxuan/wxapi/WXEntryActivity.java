/*
 * Receives WeChat SDK callbacks for the app and closes at once. Each incoming intent, first or
 * new, goes through the SDK's handleIntent, which calls back onReq or onResp on this activity.
 * Only responses are passed on, to WeixinApi.
 */
package com.calledor.yanxuan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.calledor.yanxuan.api.WeixinApi;

/**
 * WeChat calls back into this activity; the response goes to WeixinApi and the screen closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeixinApi.initWxSdk(this);
        WeixinApi.getWxSdk().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent rather than the one the activity was
        // first started with.
        setIntent(intent);
        WeixinApi.getWxSdk().handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests are not acted on; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WeixinApi.onResp(resp);
        finish();
    }
}
