/*
 * Builds a tabbed home screen: one bottom menu entry per configured menu setting, and above it the
 * ContentView of the active tab. Content views are created on first activation and cached in
 * m_contentViews, so switching tabs keeps each tab's page state. Activity results, new intents and
 * permission results go only to the active tab's view, and leaving through back takes a second
 * press within a time window.
 */
package com.calledor.yanxuan.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.calledor.yanxuan.api.NavigationApi;
import com.calledor.yanxuan.server.HomePageInfo;
import com.calledor.yanxuan.ui.BottomMenuView;
import com.calledor.yanxuan.util.ColorUtil;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.SystemInfo;
import com.calledor.yanxuan.util.Timer;

import java.util.ArrayList;
import java.util.List;

public class HomePage extends LinearLayout implements BottomMenuView.OnClickListener,  Page {
    BottomMenuView m_bottomMenuView;
    /**
     * One slot per menu item, null until that tab is first shown; indexes match the bottom menu
     * ids.
     */
    List<ContentView> m_contentViews;
    /**
     * Index of the tab whose view is attached, and the target of every forwarded activity event.
     */
    int m_contentViewActiveId;
    private Context mContext;

    private boolean m_isBackPress;
    private boolean m_withLogin;

    /**
     * withLogin only affects the first tab's initial URL.
     */
    public HomePage(Context context,boolean withLogin) {
        super(context);
        mContext=context;
        m_isBackPress=false;
        m_withLogin=withLogin;
        setOrientation(VERTICAL);

        m_bottomMenuView = new BottomMenuView(context);
        m_contentViews = new ArrayList();
        for (HomePageInfo.SingleMenuSetting item : HomePageInfo.getSetting().m_menuSetting) {
            m_bottomMenuView.addMenu(item.m_icon, item.m_activeIcon, item.m_title, item.m_textColor, item.m_activeTextColor,this);
            m_contentViews.add(null);
        }

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        m_bottomMenuView.setLayoutParams(params);
        // The bottom menu is added first, so content views inserted at index 0 sit above it.
        addView(m_bottomMenuView);

        // Tab 0 is shown at startup, which also creates it and loads its URL.
        activeContentView(0);
    }

    @Override
    public void onClick(int id) {
        activeContentView(id);
    }

    @Override
    public void activeTab(int id) {
        // Ids outside the configured tabs are ignored.
        if (id >= 0 && id < m_contentViews.size()) {
            m_bottomMenuView.activeMenu(id);
            activeContentView(id);
        }
    }

    private void activeContentView(int id) {
        ContentView view = m_contentViews.get(id);
        HomePageInfo.Setting setting = HomePageInfo.getSetting();

        if (view == null) {
            String url = setting.m_menuSetting.get(id).m_url;
            // Only tab 0, and only when it is first created, gets login=1 appended; later
            // activations reuse the cached view.
            if(id==0 && m_withLogin) {
                url = SystemInfo.urlAddParam(url, "login", "1");
            }

            view = new ContentView(mContext);
            // Weight 1 lets the content take the height left over by the bottom menu.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            view.setLayoutParams(params);

            view.loadUrl(url);
            m_contentViews.set(id, view);
        }

        // Two children means old content plus the menu; the old content is detached but stays
        // cached in the list.
        if (getChildCount() == 2) {
            removeViewAt(0);
        }

        view.setNavigationBackgroudColor(ColorUtil.hexToInt(setting.m_menuSetting.get(id).m_bgColor));
        view.setNavigationFontColor(ColorUtil.hexToInt(setting.m_menuSetting.get(id).m_fontColor));

        // Only an exact lowercase "#ffffff" gets white at alpha 55; any other color is used as is
        // with alpha 0.
        if (setting.m_menuSetting.get(id).m_bgColor.equals("#ffffff")) {
            StatusBarUtil.setColor((Activity)mContext, 0xffffff, 55);
        } else {
            StatusBarUtil.setColor((Activity)mContext, ColorUtil.hexToInt(setting.m_menuSetting.get(id).m_bgColor),0);
        }

        addView(view, 0);
        m_contentViewActiveId = id;
        view.onActiveTab();
    }

    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        m_contentViews.get(m_contentViewActiveId).onActivityResult(requestCode, resultCode, data);

        // A top-level response with a tabIndex switches tabs; a missing extra gives -1 and leaves
        // the tab unchanged.
        if (resultCode == Constant.INTENT_RESPONSE_TOP) {
            int tabIndex = data.getIntExtra("tabIndex", -1);
            if (tabIndex >= 0) {
                m_bottomMenuView.activeMenu(tabIndex);
                activeContentView(tabIndex);
            }
        }
    }

    public void onNewIntent(Intent intent) {
        m_contentViews.get(m_contentViewActiveId).onNewIntent(intent);
    }

    private Toast m_toast;
    /**
     * The first press shows a toast and schedules a reset after Timer.sleep with 3000; a second
     * press before that reset cancels the toast and calls NavigationApi.back.
     */
    public void onBackPressed() {
        if (!m_isBackPress) {
            m_isBackPress = true;
            m_toast=Toast.makeText(getContext(), "再按一次返回键退出程序", Toast.LENGTH_LONG);
            m_toast.show();
            Timer.sleep(getContext(), 3000, new FinishListener() {
                @Override
                public void onFinish(int code, String msg, Object data) {
                    m_toast.cancel();
                    m_isBackPress = false;
                }
            });
        } else {
            m_isBackPress = false;
            m_toast.cancel();
            NavigationApi.back();
        }
    }

    public void onPermissionsGranted(int requestCode, List<String> perms) {
        m_contentViews.get(m_contentViewActiveId).onPermissionsGranted(requestCode, perms);
    }

    public void onPermissionsDenied(int requestCode, List<String> perms) {
        m_contentViews.get(m_contentViewActiveId).onPermissionsDenied(requestCode, perms);
    }
}
