package com.calledor.yanxuan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.calledor.yanxuan.api.NavigationApi;
import com.calledor.yanxuan.api.WeiboApi;
import com.calledor.yanxuan.page.HomePage;
import com.calledor.yanxuan.page.OtherPage;
import com.calledor.yanxuan.page.Page;
import com.calledor.yanxuan.permission.PmManager;
import com.calledor.yanxuan.server.HomePageInfo;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.Initer;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Hosts one page: the tabbed HomePage for url "/", else an OtherPage for the url. When no setting
 * is loaded yet (an app link or a push on a cold start), init runs first.
 */
public class MainActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    private Page m_page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationApi.onActivityCreate(this);
        WeiboApi.initWeiboSdk(this);
        if (HomePageInfo.getSetting() == null) {
            Initer.init(this, new FinishListener<Initer.InitResult>() {
                @Override
                public void onFinish(int code, String msg, Initer.InitResult data) {
                    showPage();
                }
            });
        } else {
            showPage();
        }
    }

    private void showPage() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        if ("/".equals(url)) {
            m_page = new HomePage(this, "1".equals(intent.getStringExtra("withLogin")));
        } else {
            m_page = new OtherPage(this, url);
        }
        setContentView((View) m_page);

        String nextUrl = intent.getStringExtra("nextUrl");
        if (nextUrl != null && !nextUrl.isEmpty()) {
            NavigationApi.autoGo(nextUrl);
        }
    }

    public void activeTab(int index) {
        if (m_page != null) {
            m_page.activeTab(index);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && WeiboApi.getWeiboSdk() != null) {
            WeiboApi.getWeiboSdk().doResultIntent(data, new WeiboApi.ShareCallback());
        }
        if (m_page != null) {
            m_page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (m_page != null) {
            m_page.onNewIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (m_page != null) {
            m_page.onBackPressed();
        } else {
            NavigationApi.back();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PmManager.Companion.single().permissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (m_page != null) {
            m_page.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (m_page != null) {
            m_page.onPermissionsDenied(requestCode, perms);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NavigationApi.onActivityDestroy(this);
    }
}
