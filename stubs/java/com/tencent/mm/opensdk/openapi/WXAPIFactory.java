// Stand-in for the WeChat open SDK: requests start the WeChat app (com.tencent.mm) with the
// request in the extras; answers come back as extras written by BaseResp.toBundle. Written from
// this app's calls.
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    public static final String WX_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored here; with true, WeChat's SDK checks the installed WeChat app's
     * signature before talking to it.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String m_appId = appId;

            public boolean registerApp(String id) {
                m_appId = id;
                return true;
            }

            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            public boolean openWXApp() {
                return start(new Bundle());
            }

            // No argument check here: WeChat's sendReq returns false for a request that fails
            // checkArgs, while this stub sends whatever it gets.
            public boolean sendReq(BaseReq req) {
                Bundle b = new Bundle();
                req.toBundle(b);
                return start(b);
            }

            private boolean start(Bundle b) {
                if (!isWXAppInstalled()) return false;
                b.putString("appId", m_appId);
                try {
                    context.startActivity(new Intent().setPackage(WX_PACKAGE).putExtras(b).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle b = intent == null ? null : intent.getExtras();
                if (b == null || !b.containsKey(BaseResp.KEY_TYPE)) return false;
                BaseResp resp;
                switch (b.getInt(BaseResp.KEY_TYPE)) {
                    case SendAuth.TYPE: resp = new SendAuth.Resp(); break;
                    case SendMessageToWX.TYPE: resp = new SendMessageToWX.Resp(); break;
                    case PayResp.TYPE: resp = new PayResp(); break;
                    case OpenWebview.TYPE: resp = new OpenWebview.Resp(); break;
                    case WXLaunchMiniProgram.TYPE: resp = new WXLaunchMiniProgram.Resp(); break;
                    default: return false;
                }
                resp.fromBundle(b);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
