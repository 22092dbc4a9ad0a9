/*
 * Runs a single URL as a standalone page: a ContentView with a back button in the top menu, plus a
 * close button that exists only while the web view has history to go back through. Back presses
 * and the back button step through web history before leaving, while the close button leaves
 * directly through NavigationApi.back.
 */
package com.calledor.yanxuan.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.calledor.yanxuan.api.NavigationApi;
import com.calledor.yanxuan.ui.CrossWebView;
import com.calledor.yanxuan.ui.TopMenuView;

import java.util.List;

public class OtherPage extends ContentView implements Page, TopMenuView.OnClickListener, ContentView.OnHistoryChangeListener {
    String m_backButtonId;
    /**
     * Empty string means no close button is currently shown.
     */
    String m_closeButtonId;

    public OtherPage(Context context,String url) {
        super(context);
        TopMenuView topMenuView=getTopMenuView();
        m_backButtonId=topMenuView.addButton(true, "", "file:///android_asset/shangxiang_button_back_normal.png", "返回", Color.WHITE, this);
        m_closeButtonId="";

        setOnHistoryChangeListener(this);
        loadUrl(url);
    }

    @Override
    public void activeTab(int id) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.back();
    }

    @Override
    public void onClick(String id) {
        if(id.equals(m_backButtonId)) {
            super.back();
        } else if(!m_closeButtonId.isEmpty() && id.equals(m_closeButtonId)) {
            NavigationApi.back();
        }
    }

    /**
     * Called on each history change: adds the close button when history appears and removes it
     * when history is gone, so there is at most one.
     */
    public void onChange() {
        CrossWebView crossWebView=getCrossWebView();
        TopMenuView topMenuView=getTopMenuView();

        if(crossWebView.canGoBack()) {
            if(m_closeButtonId.isEmpty()) {
                m_closeButtonId=topMenuView.addButton(true, "", "", "关闭", Color.WHITE, this);
            }
        } else {
            if(!m_closeButtonId.isEmpty()) {
                topMenuView.removeButton(m_closeButtonId);
                m_closeButtonId="";
            }
        }
    }

    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
    }

    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
    }
}
