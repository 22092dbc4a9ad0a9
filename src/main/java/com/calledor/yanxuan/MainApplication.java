package com.calledor.yanxuan;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.calledor.yanxuan.api.NavigationApi;

/**
 * Keeps the application instance and counts started activities, so the privacy gate can tell
 * whether the app is in the background.
 */
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static MainApplication ms_application;
    private int m_startedCount = 0;

    public static MainApplication getApplication() {
        return ms_application;
    }

    public boolean isAppInBackground() {
        return m_startedCount == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ms_application = this;
        registerActivityLifecycleCallbacks(this);
        NavigationApi.init(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        m_startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        m_startedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
