// Stand-in for the JVerification SDK: sign-in result, written from this app's calls.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
