/*
 * Lets page script turn pull-to-refresh on or off on the content view given at construction.
 */
package com.calledor.yanxuan.api;

import com.calledor.yanxuan.page.ContentView;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;

public class UiPullrefreshApi {

    private ContentView m_contentView;

    public UiPullrefreshApi(ContentView contentView) {
        m_contentView = contentView;
    }

    @CrossWebViewJsInterface
    public void enable(CrossWebViewJsContext jscontext) {
        m_contentView.enablePullRefresh();
        // Answers at once with code 0, an empty message and null data after the view call returns.
        jscontext.setReturn(0, "", null);
    }

    @CrossWebViewJsInterface
    public void disable(CrossWebViewJsContext jscontext) {
        m_contentView.disablePullRefresh();
        jscontext.setReturn(0, "", null);
    }

}
