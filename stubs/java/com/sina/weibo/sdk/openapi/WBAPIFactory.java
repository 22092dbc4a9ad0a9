// Stand-in for the Weibo SDK: shares open Weibo's share screen for a result on the given
// activity. Written from this app's calls.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {
    public static IWBAPI createWBAPI(final Context context) {
        return new IWBAPI() {
            private AuthInfo m_authInfo;

            public void registerApp(Context c, AuthInfo authInfo) {
                m_authInfo = authInfo;
            }

            public boolean isWBAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WB_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            // clientOnly is ignored and only the Weibo app is targeted; the Weibo SDK can fall
            // back to a web share page when clientOnly is false.
            public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
                Bundle b = message.toBundle(new Bundle());
                b.putString("appKey", m_authInfo.appKey);
                ((Activity) context).startActivityForResult(new Intent().setPackage(WB_PACKAGE).putExtras(b), REQUEST_CODE_SHARE);
            }

            public void doResultIntent(Intent data, WbShareCallback callback) {
                if (data == null || !data.hasExtra(EXTRA_STATUS)) return;
                int status = data.getIntExtra(EXTRA_STATUS, STATUS_FAIL);
                if (status == STATUS_OK) {
                    callback.onComplete();
                } else if (status == STATUS_CANCEL) {
                    callback.onCancel();
                } else {
                    callback.onError(new UiError(data.getIntExtra(EXTRA_ERR_CODE, -1),
                            data.getStringExtra(EXTRA_ERR_MSG), data.getStringExtra(EXTRA_ERR_DETAIL)));
                }
            }
        };
    }
}
