// Stand-in for the face verification SDK: a verification result; only failures are made here,
// so the success values are absent. Written from this app's calls.
package com.webank.facelight.contants;

/**
 * Success when no error; the four value getters always return null.
 */
public class WbFaceVerifyResult {
    private final WbFaceError m_error;

    public WbFaceVerifyResult(WbFaceError error) {
        m_error = error;
    }

    public boolean isSuccess() {
        return m_error == null;
    }

    public WbFaceError getError() {
        return m_error;
    }

    public String getSign() {
        return null;
    }

    public String getLiveRate() {
        return null;
    }

    public String getSimilarity() {
        return null;
    }

    public String getOrderNo() {
        return null;
    }
}
