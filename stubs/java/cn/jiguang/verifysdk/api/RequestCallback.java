// Stand-in for the JVerification SDK: init result, written from this app's calls.
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T result);
}
