// Stand-in for the JVerification SDK: pre-login result, written from this app's calls.
package cn.jiguang.verifysdk.api;

public interface PreLoginListener {
    void onResult(int code, String message, String operator, String phone);
}
