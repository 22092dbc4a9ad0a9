/*
 * Exposes one-tap login to the web view through the IFastLogin interface, backed here by
 * JpushFastLogin. Each of the four bridge methods stores its JS context in its own field, starts
 * the matching fastLogin call, and in the listener returns code, message and data to that context
 * and then clears the field. If a second call of the same kind comes before the first finishes, it
 * replaces the stored context: the earlier caller is never answered, and the later one gets
 * whichever result arrives first.
 */
package com.calledor.yanxuan.api;

import android.app.Activity;
import android.content.Context;

import com.calledor.yanxuan.fastlogin.IFastLogin;
import com.calledor.yanxuan.fastlogin.JpushFastLogin;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;
import com.calledor.yanxuan.util.FinishListener;

public class FastLoginApi {
    private static String TAG = "FastLoginApi";

    private Activity m_context = null;
    private CrossWebViewJsContext m_stateContext;
    private CrossWebViewJsContext m_lastCloseContext;
    private CrossWebViewJsContext m_lastLoginContext;
    private CrossWebViewJsContext m_lastPreLoginContext;
    /**
     * All calls go through this one instance, created in the constructor.
     */
    private IFastLogin fastLogin = null;

    public FastLoginApi(Context context) {
        this.m_context = (Activity) context;
        fastLogin = new JpushFastLogin();
    }

    @CrossWebViewJsInterface
    public void state(final CrossWebViewJsContext inputContext) {

        // Stored in a field rather than captured, so a newer state call takes over this slot.
        m_stateContext = inputContext;

        fastLogin.state(m_context, new FinishListener<Integer>() {
            @Override
            public void onFinish(int code, String message, Integer data) {
                // The null check lets only the first listener to fire answer, and clearing the
                // field keeps later results from answering twice.
                if (m_stateContext != null) {
                    m_stateContext.setReturn(code, message, data);
                    m_stateContext = null;
                }
            }
        });
    }

    @CrossWebViewJsInterface
    public void preLogin(final CrossWebViewJsContext inputContext) {

        m_lastPreLoginContext = inputContext;

        fastLogin.preLogin(this.m_context, new FinishListener<String>() {
            @Override
            public void onFinish(int code, String message, String data) {
                if (m_lastPreLoginContext != null) {
                    m_lastPreLoginContext.setReturn(code, message, data);
                    m_lastPreLoginContext = null;
                }
            }
        });
    }

    @CrossWebViewJsInterface
    public void login(final CrossWebViewJsContext inputContext) {

        m_lastLoginContext = inputContext;
        String autoFinish = inputContext.getParameter("autoFinish");
        // autoFinish defaults to 1, which means true. Only a value that parses to 0 gives false:
        // "0" gives false, while "2", "abc" or a missing value give true.
        int autoFinishInt = 1;
        if (autoFinish != null && !autoFinish.isEmpty()) {
            try {
                autoFinishInt = Integer.parseInt(autoFinish);
            } catch (java.lang.NumberFormatException e) {
                // keep the default value
            }
        }

        fastLogin.login(this.m_context, (autoFinishInt == 0 ? false : true), new FinishListener<String>() {
            @Override
            public void onFinish(int code, String message, String data) {
                if (m_lastLoginContext != null) {
                    m_lastLoginContext.setReturn(code, message, data);
                    m_lastLoginContext = null;
                }
            }
        });
    }

    @CrossWebViewJsInterface
    public void close(final CrossWebViewJsContext inputContext) {

        m_lastCloseContext = inputContext;

        // close follows the same store, call and answer pattern, with its own field so it does not
        // disturb a pending login.
        fastLogin.close(this.m_context, new FinishListener<String>() {
            @Override
            public void onFinish(int code, String message, String data) {
                if (m_lastCloseContext != null) {
                    m_lastCloseContext.setReturn(code, message, data);
                    m_lastCloseContext = null;
                }
            }
        });
    }

}
