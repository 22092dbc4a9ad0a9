// Stand-in for the JVerification SDK: sign-in page events, written from this app's calls.
package cn.jiguang.verifysdk.api;

public interface AuthPageEventListener {
    void onEvent(int cmd, String msg);
}
