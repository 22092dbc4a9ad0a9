/*
 * Exposes a userRegister call to page script that answers with code 0 and empty strings and does
 * nothing else.
 */
package com.calledor.yanxuan.api;

import android.content.Context;

import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;

public class VisitApi {

    private Context m_context;

    public VisitApi(Context context) {
        m_context = context;
    }

    @CrossWebViewJsInterface
    public void userRegister(final CrossWebViewJsContext jscontext) {
        jscontext.setReturn(0, "", "");
    }

}
