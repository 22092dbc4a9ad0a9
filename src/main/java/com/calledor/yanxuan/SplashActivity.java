/*
 * Launch screen that holds startup until privacy consent is given, then runs app initialization
 * and an update check and sends the user to a guide carousel, an advertisement countdown or
 * straight to MainActivity. onCreate calls goSplash, which stores the post-consent steps in
 * listener and then calls startPrivacyDialog; that runs them at once if consent is already stored,
 * or shows a dialog whose agree button runs them. The static m_isFirst is shared by every instance
 * in the process, so only the first pass does the update check and later passes go straight to
 * goNext. The guide is shown once per app version, tracked in Store under a key that ends in the
 * version name.
 */
package com.calledor.yanxuan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.calledor.yanxuan.api.SystemApi;
import com.calledor.yanxuan.api.WeixinApi;
import com.calledor.yanxuan.permission.PmManager;
import com.calledor.yanxuan.server.HomePageInfo;
import com.calledor.yanxuan.ui.Banner;
import com.calledor.yanxuan.ui.Notify;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.DensityUtil;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.Image;
import com.calledor.yanxuan.util.Initer;
import com.calledor.yanxuan.util.Store;
import com.calledor.yanxuan.util.SystemInfo;
import com.calledor.yanxuan.util.Timer;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends Activity implements EasyPermissions.PermissionCallbacks {

    /**
     * Static, so it survives recreation of this activity within the process; it is set false after
     * the first update check that does not block startup and stays true when an update makes the
     * splash exit, so the next launch checks again.
     */
    static boolean m_isFirst = true;
    /**
     * Countdown in seconds for the ad screen; the default 3 is replaced by the server's m_duration
     * only when that is positive, and goAdv decrements it once per second.
     */
    private int duration = 3;
    /**
     * Post-consent steps; goSplash assigns this before startPrivacyDialog, which calls it and
     * needs it to be non-null.
     */
    private PrivacyFinishListener listener;
    /**
     * Only created when consent is not yet stored; agreePrivacy and disAgreePrivacy both cancel
     * it, so they must only run from its buttons.
     */
    private AlertDialog dialog = null;
    /**
     * Request code for BrowseActivity, opened when the user declines; a RESULT_OK reply brings the
     * consent dialog back.
     */
    private static final int BROWSE_ACTIVITY_RESULT = 10001;

    final void exit() {
        finish();
    }

    /**
     * Every route out of the splash to the main screen ends here: the start path is "/" and
     * withLogin is passed as the string "1" or "0". Pending Initer info, such as an ad target set
     * by an ad click, is forwarded as nextUrl; the cast expects it to be a String.
     */
    final void goNext(boolean withLogin) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", "/");
        intent.putExtra("withLogin", withLogin ? "1" : "0");

        Object info = Initer.getInitingInfo();
        if (info != null) {
            intent.putExtra("nextUrl", (String) info);
            // Clearing it keeps the same target from being forwarded again on a later launch.
            Initer.clearInitingInfo();
        }

        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back on the main screen does not
        // return here.
        finish();
    }

    /**
     * Replaces the whole content view with a Banner over three bundled guide images; skip opens
     * the main screen with withLogin "0" and the login button with "1".
     */
    final void goGuide() {
        Banner banner = new Banner(this);
        List<String> imageUrls = new ArrayList();
        imageUrls.add("file:///android_asset/guide1.png");
        imageUrls.add("file:///android_asset/guide2.png");
        imageUrls.add("file:///android_asset/guide3.png");
        banner.setOnClickListener(new Banner.OnClickListener() {
            @Override
            public void onSkipClick() {
                goNext(false);
            }

            @Override
            public void onLoginClick() {
                goNext(true);
            }
        });
        banner.setData(imageUrls);
        setContentView(banner);
    }

    /**
     * Falls through to goNext when there is no setting or the ad image is empty. The views come
     * from activity_splash, set by goSplash, so this must run while that layout is still the
     * content view. The image is cached asynchronously, and any non-zero code from the cache call
     * also goes straight on.
     */
    final void goAdv() {
        // check enable of advertising
        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        if (setting == null || setting.m_advSetting.m_image.isEmpty()) {
            goNext(false);
            return;
        }

        final ImageView imageView = findViewById(R.id.splash_image);
        final TextView skipBtn = findViewById(R.id.skip);
        Image.getCacheFromUrlAsync(this, setting.m_advSetting.m_image, new FinishListener<String>() {
            @Override
            public void onFinish(int code, String msg, final String data) {
                if (code != 0) {
                    goNext(false);
                    return;
                }
                // Click-through is wired only for a non-empty target; the URL is parked in Initer
                // so goNext forwards it as nextUrl.
                if(!setting.m_advSetting.m_url.isEmpty()) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Initer.setInitingInfo(setting.m_advSetting.m_url);
                            goNext(false);
                        }
                    });
                }
                skipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goNext(false);
                    }
                });

                // Example: a server duration of 5 counts 5 down to 1; 0 or a negative value keeps
                // the default of 3.
                if(setting.m_advSetting.m_duration > 0) {
                    duration = setting.m_advSetting.m_duration;
                }

                // The current splash fades from full to 0.8 opacity over 500 ms; the ad image and
                // skip label appear only once the fade has ended.
                AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0.8f);
                // 动画时间
                fadeAnimation.setDuration(500);
                // 设置动画结束之后的状态是否是动画的最终状态，true，表示是保持动画结束时的最终状态
                fadeAnimation.setFillAfter(true);
                imageView.startAnimation(fadeAnimation);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // data is the cached image reference returned by getCacheFromUrlAsync.
                        Glide.with(SplashActivity.this)
                                .load(data)
                                .into(imageView);
                        skipBtn.setText("跳过" + duration);
                        skipBtn.setVisibility(View.VISIBLE);

                        // Each tick schedules itself again through this. Trace with duration 3:
                        // label shows 3, after one second 2, after two seconds 1, after three
                        // seconds duration reaches 0 and goNext runs.
                        FinishListener listener = new FinishListener() {
                            @Override
                            public void onFinish(int code, String msg, Object data) {
                                duration--;
                                if (duration > 0) {
                                    skipBtn.setText("跳过" + duration);
                                    Timer.sleepNoDestroy(SplashActivity.this, 1000, this);
                                } else {
                                    goNext(false);
                                }
                            }
                        };
                        Timer.sleepNoDestroy(SplashActivity.this, 1000, listener);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }

    private void goSplash(){
        this.setContentView(R.layout.activity_splash);
        final ImageView splashView = findViewById(R.id.splash_image);
        splashView.setBackgroundColor(Color.WHITE);
        Glide.with(this)
                .load(R.mipmap.splash)
                .into(splashView);

        // Not run here: startPrivacyDialog runs it right away when consent is stored, otherwise
        // the agree button runs it.
        listener = () -> {
            Initer.init(SplashActivity.this, new FinishListener<Initer.InitResult>() {
                @Override
                public void onFinish(int code, String msg, Initer.InitResult info) {
                    // Only the first pass in this process checks for updates; any later pass goes
                    // directly to the main screen.
                    if (m_isFirst) {
                        SystemApi api = new SystemApi(SplashActivity.this);
                        api.checkUpdate(new FinishListener<SystemApi.CheckUpdateInfo>() {
                            @Override
                            public void onFinish(int code, String msg, SystemApi.CheckUpdateInfo info) {
                                Store.set(SplashActivity.this, Constant.STORE_ORIGIN_LAUNCH_ACTIVITY, getComponentName().getClassName());
                                // Exits the splash when the check succeeded and the update is
                                // forced, or is normal and confirmed; any other result, including
                                // a failed check, continues startup.
                                if (code == 0 && info.getType() == Constant.SERVER_UPDATE_FORCE
                                        || code == 0 && info.getType() == Constant.SERVER_UPDATE_NORMAL && info.getIsConfirm()) {
                                    m_isFirst = true;
                                    exit();
                                } else {
                                    m_isFirst = false;

                                    // If the lookup fails the version stays empty and the guide
                                    // key becomes STORE_HASGUIDE followed by "_".
                                    String versionName = "";
                                    try {
                                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    final String finalVersionName = versionName;
                                    // An empty value means the guide has not been shown for this
                                    // version, so a new versionName shows it again.
                                    String hasGuide = Store.get(SplashActivity.this, Constant.STORE_HASGUIDE + "_" + finalVersionName);
                                    // For sampled devices the flag is written before the
                                    // permission result. Code 0 (already granted) shows the guide
                                    // at once; code 1 means a request is pending and
                                    // onPermissionsGranted or onPermissionsDenied shows the guide
                                    // later.
                                    if (isWhiteUser() && hasGuide.isEmpty()) {
                                        Store.set(SplashActivity.this, Constant.STORE_HASGUIDE + "_" + finalVersionName, "true");
                                        requestReadPhoneState(SplashActivity.this, new FinishListener<Object>() {
                                            @Override
                                            public void onFinish(int code, String msg, Object data) {
                                                if (code == 0) {
                                                    goGuide();
                                                }
                                            }
                                        });
                                    } else {
                                        // Other devices stay on the splash one second, then see
                                        // the guide if it is new for this version, otherwise the
                                        // ad.
                                        Timer.sleepNoDestroy(SplashActivity.this, 1000, new FinishListener() {
                                            @Override
                                            public void onFinish(int code, String msg, Object data) {
                                                if (hasGuide.isEmpty()) {
                                                    Store.set(SplashActivity.this, Constant.STORE_HASGUIDE + "_" + finalVersionName, "true");
                                                    goGuide();
                                                } else {
                                                    goAdv();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } else {
                        goNext(false);
                    }
                }
            });
        };

        startPrivacyDialog();
    }

    /**
     * Consent counts only when the stored value is exactly "1"; empty or any other value means not
     * agreed.
     */
    public static boolean isAgreePrivacy(){
        String state = Store.get(MainApplication.getApplication(), Constant.APP_PRIVICY_STATE);
        return !state.isEmpty() && state.equals("1");
    }

    interface PrivacyFinishListener{
        void onFinish();
    }
    /**
     * With consent already stored, the SDKs are initialized before the post-consent steps run.
     * Otherwise a dialog is shown that cannot be dismissed by tapping outside, so the user must
     * pick agree or decline.
     */
    private void startPrivacyDialog(){

        if(isAgreePrivacy()){
            initSDK(this);
            listener.onFinish();
            return;
        }
        dialog =  new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setCancelable(false);//这里是设置点击屏幕不会取消dialog
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.view_privacy);
            window.setGravity(Gravity.CENTER);
            //去掉dialog的边角
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Assigning flags replaces any existing window flags with dim-behind only; dimAmount
            // 0.5 darkens the screen behind at half strength.
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.5f;
            window.setAttributes(params);
            TextView tv_1 = window.findViewById(R.id.tv_1);
            TextView tv_cancel = window.findViewById(R.id.tv_cancel);
            TextView tv_agree = window.findViewById(R.id.tv_agree);
            tv_cancel.setOnClickListener((v -> disAgreePrivacy()));
            // The post-consent steps start before agreePrivacy stores consent and initializes the
            // SDKs.
            tv_agree.setOnClickListener((v -> {
                listener.onFinish();
                agreePrivacy();
            }));

            String content = "亲爱的用户，为了您能更好的使用"+ SystemInfo.getAppName(this)+"相关服务，我们会根据协议内容收集和使用您的个人信息。我们非常重视您的个人信息和隐私保护，" +
                    "您在使用严选保险商城的产品或服务前，请务必认真阅读并充分理解相关平台规则及用户隐私条款（亦可在“我的>设置>隐私条款”中查找并阅读）。 请您点击查看《隐私条款》和《用户协议》";
            // Plain text shown first; it is replaced at the end of this block by the version with
            // clickable spans.
            tv_1.setText(content);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(content);
            // The first pair of 《》 brackets marks the privacy terms and the last pair the user
            // agreement; adding 1 to the end index makes the span include the closing bracket.
            int privacyStart = content.indexOf("《");
            int privacyEnd = content.indexOf("》") + 1;
            builder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.colorPrivicy));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                    Uri uri = Uri.parse("https://www.app.example/static/html/user/priviteagreement.html");
                    try {
                        // Tries the system browser package first, then any app that can view the
                        // URI, and finally opens the page inside MainActivity if both launches
                        // throw.
                        startActivity(new Intent(Intent.ACTION_VIEW).setPackage("com.android.browser").setData(uri));
                    }catch (Exception e){
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
                        }catch (Exception e1) {
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            intent.putExtra("url", "https://www.app.example/static/html/user/priviteagreement.html");
                            startActivity(intent);
                        }
                    }
                }
            }, privacyStart, privacyEnd, 0);

            int agreementStart = content.lastIndexOf("《");
            int agreementEnd = content.lastIndexOf("》") + 1;
            builder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.colorPrivicy));
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    Uri uri = Uri.parse("https://www.app.example/static/html/user/useragreement.html");
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW).setPackage("com.android.browser").setData(uri));
                    }catch (Exception e){
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
                        }catch (Exception e1) {
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            intent.putExtra("url", "https://www.app.example/static/html/user/useragreement.html");
                            startActivity(intent);
                        }
                    }
                }
            }, agreementStart, agreementEnd, 0);
            // Without LinkMovementMethod the ClickableSpan taps are not delivered.
            tv_1.setMovementMethod(LinkMovementMethod.getInstance());
            tv_1.setText(builder, TextView.BufferType.SPANNABLE);
        }

    };

    /**
     * Stores consent so later launches skip the dialog, then initializes the SDKs. Sampled devices
     * are asked for the phone-state permission; the callback ignores the outcome, but a launched
     * request still ends in onPermissionsGranted or onPermissionsDenied.
     */
    private void agreePrivacy(){
        Store.set(this, Constant.APP_PRIVICY_STATE, "1");
        dialog.cancel();
        initSDK(this);

        // 测试是否在白名单中
        if (isWhiteUser()) {
            requestReadPhoneState(this, new FinishListener<Object>() {
                @Override
                public void onFinish(int code, String msg, Object data) {

                }
            });
        }

    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply reopens the consent dialog; any other result leaves the splash
        // without a dialog.
        if(requestCode == BROWSE_ACTIVITY_RESULT && resultCode == RESULT_OK){
            startPrivacyDialog();
        }
    }

    /**
     * Declining closes the dialog and opens BrowseActivity, whose result is handled in
     * onActivityResult.
     */
    private void disAgreePrivacy(){
        dialog.cancel();
        Intent i = new Intent(this, BrowseActivity.class);
        startActivityForResult(i, BROWSE_ACTIVITY_RESULT);
    };

    /**
     * Static so it can run with any Context; in this class it runs only after consent. Collection
     * authorization is granted before push init, and the one-click login init result is only
     * logged.
     */
    public static void initSDK(Context context){
        JPushInterface.setDebugMode(false);
        JCollectionAuth.setAuth(context,true);
        JPushInterface.init(context);
        // 极光一键登录初始化
        JVerificationInterface.init(context, new RequestCallback<String>() {
            @Override
            public void onResult(int code, String result) {
                Log.e("JVerification","code = " + code + " msg = " + result);
            }
        });
        // 初始化推送配置
        Notify.init(context);
        // 获取手机的一些参数
        DensityUtil.init(context);
        // 初始化微信SDK
        WeixinApi.initWxSdk(context);
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, "");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the override below, so on API 26 the portrait lock is not applied.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        goSplash();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics and push session tracking, paired with the calls in onPause.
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
    public void setRequestedOrientation(int requestedOrientation) {
        // Requests are dropped only on API 26 (Android 8.0); on every other level they are passed
        // on.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            return;
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Decides whether this device is sampled for the phone-state request using the server
     * percentage m_phoneStateRate: 0 or less never, 100 or more always. Otherwise the last IP
     * octet is scaled to 0–100. Example: an address ending in .51 gives 20.0, so a rate of 30
     * selects it. A null or empty IP is always selected.
     */
    final boolean isWhiteUser() {
        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        if (setting == null)
            return false;
        if (setting.m_phoneStateRate <= 0)
            return false;
        if (setting.m_phoneStateRate >= 100)
            return true;
        String ip = SystemInfo.getIPAddress(this);
        Log.d(SplashActivity.class.getSimpleName(), ip + "__" + setting.m_phoneStateRate);

        if (ip == null || ip.isEmpty())
            return true;
        String[] terms = ip.split("\\.");
        // If the last term does not parse, 255 is used, which maps to 100 and then to 0 below, so
        // the device is selected whenever the rate is positive.
        int num = 255;
        try {
            num = Integer.parseInt(terms[terms.length - 1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        float temp = num / 255.0f * 100.0f;
        // The modulo only changes 100 (octet 255) to 0; all lower values are unchanged.
        float per = temp % 100.0f;
        Log.d(SplashActivity.class.getSimpleName(), per + "---" + temp + "---" + num + "---" + terms[terms.length - 1]);

        if (per <= setting.m_phoneStateRate)
            return true;
        return false;
    }

    /**
     * Calls back with code 1 when a permission request has just been launched, and code 0 when the
     * permission is already granted or the permission helper throws; callers treat 1 as "wait for
     * the permission callbacks".
     */
    final void requestReadPhoneState(Activity activity, FinishListener<Object> listener) {
        String[] permissions = { Manifest.permission.READ_PHONE_STATE };
        try {
            Log.d("Dragon", "READ_PHONE_STATE");
            if (!EasyPermissions.hasPermissions(activity, permissions)) {
                EasyPermissions.requestPermissions(activity, "需要获取设备状态的权限", Constant.INTENT_REQUEST_READ_PHONE_STATE, permissions);
                listener.onFinish(1, "", null);
            } else {
                listener.onFinish(0, "", null);
            }
        } catch (Throwable tx) {
            Log.d("AdStatistics", "EasyPermissions exec err" + tx.toString());
            listener.onFinish(0, "", null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(SplashActivity.class.getSimpleName(), "onRequestPermissionsResult requestCode:" + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to PmManager and to EasyPermissions, which calls onPermissionsGranted/Denied.
        PmManager.Companion.single().permissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Every phone-state request from this activity, including the one in agreePrivacy, ends with
     * the guide shown, whether granted or denied.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(SplashActivity.class.getSimpleName(), "onPermissionsGranted requestCode:" + requestCode);
        if (requestCode == Constant.INTENT_REQUEST_READ_PHONE_STATE) {
            goGuide();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(SplashActivity.class.getSimpleName(), "onPermissionsDenied requestCode:" + requestCode);
        if (requestCode == Constant.INTENT_REQUEST_READ_PHONE_STATE) {
            goGuide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
