// Stand-in for the JVerification SDK (one-tap sign-in by the carrier): init succeeds, usable on
// mobile data only, pre-login succeeds, but no carrier sign-in exists here, so loginAuth always
// answers a cancel. Written from this app's calls.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class JVerificationInterface {
    private static boolean s_initSuccess = false;

    public static void init(Context context, RequestCallback<String> callback) {
        s_initSuccess = true;
        callback.onResult(8000, "初始化成功");
    }

    public static boolean isInitSuccess() {
        return s_initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        listener.onResult(7000, "预取号成功", "", "");
    }

    /**
     * This body is empty, so the settings are never applied, whereas JVerification uses them to
     * lay out its sign-in page.
     */
    public static void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
    }

    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener, AuthPageEventListener eventListener) {
        listener.onResult(6002, "用户取消登录", "");
    }

    public static void dismissLoginAuthActivity() {
    }
}
