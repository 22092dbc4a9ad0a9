/*
 * Handles an incoming link. It accepts only an http, https or shopapp URI whose host and path
 * match exactly, and checks the host of its optional url parameter against two allowed domains. It
 * then initialises the SDK, navigates to that url and finishes. After navigating, a delayed call
 * brings the app to the front. Orientation is locked to portrait except on API 26, where the
 * request is skipped.
 */
package com.calledor.yanxuan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.calledor.yanxuan.api.NavigationApi;
import com.calledor.yanxuan.util.SystemInfo;

public class ApplinkActivity extends Activity {
    private static final String TAG = ApplinkActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Uri uri = getIntent().getData();
        if (uri == null) {
            Log.d("applink log", "onCreate data null");
            return;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if ((!"https".equals(scheme) && !"http".equals(scheme) && !"shopapp".equals(scheme)) ||
                !"open.shop.example".equals(host) ||
                !"/open".equals(path)) {
            Log.d("applink log", "onCreate scheme host path" + scheme + " " + host + " " + path);
            return;
        }
        String url = uri.getQueryParameter("url");
        // A missing or empty url parameter skips the host check and still reaches navigation.
        if (url != null && !url.isEmpty()) {
            Uri parseUri = Uri.parse(url);
            String urlHost = parseUri.getHost();
            // Only accept the trusted domains themselves or their subdomains; a url without a host
            // is refused.
            if (urlHost == null || !(urlHost.equals("partner.example") || urlHost.endsWith(".partner.example"))
                    && !(urlHost.equals("shop.example") || urlHost.endsWith(".shop.example"))) {
                Log.d("applink log", "urlHost " + urlHost + " url param " + url);
                return;
            }
        }
        Log.e("applink","applink go:"+url);
        SplashActivity.initSDK(this);
        NavigationApi.autoGo(url);
        // Bring the app to the front shortly after navigating
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            final Context context = this;
            // The runnable keeps the activity as its context and runs 500 ms later on this
            // thread's looper, after finish() below has already been called.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run(){
                    SystemInfo.setTopApp(context);
                }
            }, 500);

        }
        finish();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Only API level 26 exactly is skipped; level 27 and above call through to the platform.
        if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.O ) {
            // Orientation is not set on Android 8.0
            Log.i(TAG,"avoid calling setRequestedOrientation when Oreo.");
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }

    }
}
