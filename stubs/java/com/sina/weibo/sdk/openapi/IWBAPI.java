// Stand-in for the Weibo SDK: the API the app talks to. Weibo's share screen answers with an
// intent holding EXTRA_STATUS (and, on failure, the EXTRA_ERR_* values). Written from this app's calls.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;

public interface IWBAPI {
    String WB_PACKAGE = "com.sina.weibo";
    int REQUEST_CODE_SHARE = 0x7b01;
    String EXTRA_STATUS = "wb_share_status";
    String EXTRA_ERR_CODE = "wb_share_err_code";
    String EXTRA_ERR_MSG = "wb_share_err_msg";
    String EXTRA_ERR_DETAIL = "wb_share_err_detail";
    int STATUS_OK = 0;
    int STATUS_CANCEL = 1;
    int STATUS_FAIL = 2;

    void registerApp(Context context, AuthInfo authInfo);

    boolean isWBAppInstalled();

    void shareMessage(WeiboMultiMessage message, boolean clientOnly);

    void doResultIntent(Intent data, WbShareCallback callback);
}
