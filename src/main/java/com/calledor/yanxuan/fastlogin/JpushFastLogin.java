/*
 * Implements IFastLogin on top of JVerificationInterface. state reports availability as 1 or 0,
 * preLogin calls the SDK with a 5000 ms timeout argument, login shows a customised authorization
 * dialog and returns the SDK content string, and close dismisses that page. preLogin and login
 * first reject API level 26, and also an environment where the SDK failed to initialise or
 * verification is unavailable. In those cases they answer with code 10001 without calling the SDK.
 * SDK result codes are translated into the listener convention used here, where 0 is success and
 * the last argument carries the data.
 */
package com.calledor.yanxuan.fastlogin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.PrivacyBean;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.calledor.yanxuan.R;
import com.calledor.yanxuan.util.DensityUtil;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.SystemInfo;

import java.util.ArrayList;

public class JpushFastLogin implements IFastLogin{

    private static String TAG = "JpushFastLogin";

    @Override
    public void state(final Context context, final FinishListener<Integer> finishListener) {
        // Only API level 26 exactly is treated as unsupported, so 27 and above go through the SDK
        // check. The code is always 0, and the payload is 1 when available and 0 otherwise.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            finishListener.onFinish(0,"",0);
        } else {
            finishListener.onFinish(0,"", _state(context)?1:0);
        }
    }

    @Override
    public void preLogin(final Context context, final FinishListener<String> finishListener) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            finishListener.onFinish(10001,"当前环境不支持","");
            return;
        }
        if (!_state(context)) {
            finishListener.onFinish(10001,"当前网络环境不支持","");
            return;
        }
        JVerificationInterface.preLogin(context, 5 * 1000, new PreLoginListener() {
            @Override
            public void onResult(int code, String message, String operator, String phone) {
                Log.e(TAG, "[" + code + "]message=" + message);
                // Code 7000 is mapped to 0 so callers see the listener's success value. Any other
                // code and its message are forwarded unchanged, with an empty payload.
                if(code == 7000) {
                    finishListener.onFinish(0, message, "");
                } else {
                    finishListener.onFinish(code, message, "");
                }
            }

        });
    }

    @Override
    public void login(final Context context, final boolean autoFinish, final FinishListener<String> finishListener) {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            finishListener.onFinish(10001,"当前环境不支持","");
            return;
        }
        if (!_state(context)) {
            finishListener.onFinish(10001,"当前网络环境不支持","");
            return;
        }
        JVerifyUIConfig uiConfig = getPortraitConfig(context, autoFinish);
        // The UI config is set before loginAuth so the page opens with this layout. The same
        // object fills both config arguments.
        JVerificationInterface.setCustomUIWithConfig(uiConfig, uiConfig);
        // autoFinish is passed to the SDK and also decides whether the custom close button
        // dismisses the page itself.
        JVerificationInterface.loginAuth(context, autoFinish, new VerifyListener() {
            @Override
            public void onResult(int code, String content, String operator) {
                // On code 6000 the SDK content becomes the payload and the code becomes 0. On any
                // other code the content is reported as the message instead.
                if (code == 6000) {
                    Log.d(TAG, "code=" + code + " ,operator=" + operator);
                    finishListener.onFinish(0, "", content);
                } else {
                    Log.d(TAG, "code=" + code + ", message=" + content);
                    finishListener.onFinish(code, content, "");
                }
            }
        }, new AuthPageEventListener() {
            @Override
            public void onEvent(int cmd, String msg) {
                Log.d(TAG, "[onEvent]. [" + cmd + "]message=" + msg);
            }
        });

    }

    @Override
    public void close(Context context, FinishListener<String> listener) {
        Log.d("dev", "ssssss");
        JVerificationInterface.dismissLoginAuthActivity();
        listener.onFinish(0, "", "");
    }

    /**
     * Both conditions must hold: the SDK has initialised and verification is enabled for this
     * context. preLogin and login use this as the gate before any SDK call.
     */
    private boolean _state(Context context) {
        return JVerificationInterface.isInitSuccess() && JVerificationInterface.checkVerifyEnable(context);
    }


    /**
     * Builds the dialog layout: a close button at the top right, a bold centred title, a back
     * button for the privacy page and a hidden loading view. It then sets offsets and sizes for
     * the number field, slogan, login button and privacy area on the builder.
     */
    private JVerifyUIConfig getPortraitConfig(final Context context, final boolean isAutoFinish) {

        JVerifyUIConfig.Builder uiConfigBuilder = new JVerifyUIConfig.Builder();
        //关闭按钮
        ImageButton imgBtn = new ImageButton(context.getApplicationContext());
        imgBtn.setImageResource(R.mipmap.fast_login_close);
        RelativeLayout.LayoutParams imgBtnParams = new RelativeLayout.LayoutParams(DensityUtil.dip2px(28), DensityUtil.dip2px(28));
        imgBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgBtnParams.setMargins(0, 0, 0, 0);
        imgBtn.setBackgroundColor(Color.WHITE);
        imgBtn.setLayoutParams(imgBtnParams);


        TextView titleTextView = new TextView(context.getApplicationContext());
        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The title is pushed down by dip2px(30 + 10), i.e. dip2px(40), and spans the full width
        // through MATCH_PARENT.
        tvParams.setMargins(0, DensityUtil.dip2px(30 + 10), 0, 0);
        titleTextView.setLayoutParams(tvParams);
        titleTextView.setText("手机号一键登录");
        titleTextView.setHeight(DensityUtil.dip2px(40));
        titleTextView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));


        ImageButton backButton = new ImageButton(context.getApplicationContext());
        backButton.setImageResource(R.mipmap.fast_login_back);
        RelativeLayout.LayoutParams backButtonLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        backButtonLayout.setMargins(DensityUtil.dip2px(16), 0, 0, 0);
        backButton.setBackgroundColor(Color.WHITE);
        backButton.setLayoutParams(backButtonLayout);



        View loadingView = new View(context.getApplicationContext());
        // A GONE view is handed to setLoadingView, so nothing visible is shown as the loading
        // view.
        loadingView.setVisibility(View.GONE);
        // The dialog width set below is this value minus 86.
        int width = SystemInfo.getScreenWidth(context, true);
        ArrayList<PrivacyBean> privacyList = new ArrayList<PrivacyBean>();
        // Two agreement entries follow the privacy text, each with the 、 separator.
        privacyList.add(new PrivacyBean("晴空保险用户协议", "https://www.insurer.example/static/html/user/useragreement.html", "、"));
        privacyList.add(new PrivacyBean("隐私协议", "https://www.insurer.example/static/html/user/priviteagreement.html", "、"));


        // The agreement checkbox starts unchecked through setPrivacyState(false). A toast built
        // here is passed to enableHintToast as the prompt text.
        uiConfigBuilder
                .setNavHidden(true)
                .setLogoHidden(true)
                .setNumberFieldWidth(200)
                .setNumberFieldHeight(20)
                .setNumberColor(0xff666666)
                .setNumberSize(18)
                .setNumFieldOffsetY(85)
                .setSloganOffsetY(111)
                .setSloganTextColor(0xffd4d4d4)
                .setLogBtnWidth(250)
                .setLogBtnHeight(49)
                .setLogBtnOffsetY(145)
                .setLogBtnTextSize(17)
                .setLogBtnText("一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnImgPath("fast_login_btn_bg")
                .setPrivacyState(false)
                .setPrivacyCheckboxInCenter(true)
                .setPrivacyCheckboxSize(22)
                .setCheckedImgPath("fast_login_privacy_checked")
                .setUncheckedImgPath("fast_login_privacy_unchecked")
                .setPrivacyOffsetX(13)
                .setPrivacyTextSize(10)
                .setPrivacyTopOffsetY(218)
                .setPrivacyTextCenterGravity(false)
                .setPrivacyWithBookTitleMark(true)
                .setPrivacyText("未注册手机号登录将自动注册，我已阅读并同意", " ")
                .setPrivacyNameAndUrlBeanList(privacyList)
                .setAppPrivacyColor(0xffd4d4d4, 0xff9ba3de) //可以单独设置运营商协议名字颜色
                .enableHintToast(true, Toast.makeText(context, "请先阅读并同意相关协议", Toast.LENGTH_SHORT))
                .setPrivacyNavColor(Color.WHITE)
                .setPrivacyNavTitleTextColor(Color.BLACK)
                .setPrivacyNavTitleTextSize(17)
                .setPrivacyNavReturnBtn(backButton)
                .setDialogTheme(width - 86, 300, 0, 0, false) //弹窗居中
                .setLoadingView(loadingView, null)
                .addCustomView(imgBtn, true, new JVerifyUIClickCallback() {
                    @Override
                    public void onClicked(Context context, View view) {

                        // With autoFinish true, the click does nothing here. Otherwise the page is
                        // dismissed explicitly.
                        if (!isAutoFinish) {
                            JVerificationInterface.dismissLoginAuthActivity();
                        }
                    }
                })
                .addCustomView(titleTextView, false,null);

        return uiConfigBuilder.build();

    }

}
