// Stand-in for the face verification SDK: an error, written from this app's calls.
package com.webank.facelight.contants;

/**
 * Holds four error strings set at construction; getters return them unchanged.
 */
public class WbFaceError {
    private final String m_domain;
    private final String m_code;
    private final String m_desc;
    private final String m_reason;

    public WbFaceError(String domain, String code, String desc, String reason) {
        m_domain = domain;
        m_code = code;
        m_desc = desc;
        m_reason = reason;
    }

    public String getDomain() {
        return m_domain;
    }

    public String getCode() {
        return m_code;
    }

    public String getDesc() {
        return m_desc;
    }

    public String getReason() {
        return m_reason;
    }
}
