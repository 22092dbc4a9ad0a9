/*
 * Handles push broadcasts. A received notification is only parsed and logged, while an opened one
 * whose extra JSON has type "openUrl" sends its url through goUrl. goUrl chooses by the Initer
 * state: if not initialised it launches SplashActivity and stores the url as pending; during
 * initialisation it only stores the url; once initialised it either starts MainActivity or
 * navigates directly. Failures from parsing or missing JSON keys end in the catch in onReceive,
 * which logs them.
 */
package com.calledor.yanxuan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calledor.yanxuan.api.NavigationApi;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.Initer;

import org.json.JSONObject;

/**
 * 极光推送消息处理
 */
public class MainReceiver extends BroadcastReceiver {

    private static class Message{
        public String AlertTitle;
        public String AlertContent;
        public String MessageId;
        public int NotifyId;
        public JSONObject Extra;
    }

    /**
     * Missing keys give null strings and 0 for NotifyId. An extra that fails to parse leaves Extra
     * as an empty JSONObject, so Extra is never null.
     */
    private Message getBundleMessage(Bundle bundle) {
        Message msg = new Message();
        msg.AlertTitle = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        msg.AlertContent = bundle.getString("cn.jpush.android.ALERT");
        msg.MessageId = bundle.getString("cn.jpush.android.MSG_ID");
        msg.NotifyId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
        String extra = bundle.getString("cn.jpush.android.EXTRA");
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
        msg.Extra = json;
        Log.d("MainReceiver",msg.AlertTitle + "," + msg.AlertContent + "," + msg.MessageId + "," + extra);
        return msg;
    }

    private void goUrl(Context context,String url){
        if(Initer.getInitState() == Constant.INIT_STATE_NO){
            //未初始化
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Initer.setInitingInfo(url);
        }else if(Initer.getInitState() == Constant.INIT_STATE_ING){
            //初始化中
            Initer.setInitingInfo(url);
        }else{
            int activityCount = NavigationApi.getActivityCount();
            if(activityCount ==0){
                //已初始化，没有页面
                Intent intent = new Intent(context, MainActivity.class);
                // MainActivity opens at the root "/" and receives the pushed url as nextUrl.
                intent.putExtra("url","/");
                intent.putExtra("nextUrl",url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                //已初始化，直接跳页面
                NavigationApi.autoGo(url);
            }
        }
    }

    private void onReceiveMessage(Context context, Bundle bundle){
        Message msg = getBundleMessage(bundle);
        Log.d("MainReceiver","onReceiveMessage");
        //do nothing
    }

    private void onOpenMessage(Context context, Bundle bundle) throws  Exception{
        Message msg = getBundleMessage(bundle);
        Log.d("MainReceiver","onOpenMessage");
        JSONObject extra = msg.Extra;
        // getString throws when "type" or "url" is absent, for example on the empty Extra left by
        // a failed parse. onReceive catches that, so nothing navigates.
        String type = extra.getString("type");
        if(type.equals("openUrl")){
            String url = extra.getString("url");
            this.goUrl(context,url);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no extras the bundle is null, and either handler then throws inside the try below.
        Bundle bundle = intent.getExtras();
        try{
            if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                onReceiveMessage(context, bundle);
            }  else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                onOpenMessage(context, bundle);
            } else {
                Log.d("MainReceiver", "Unhandled intent - " + intent.getAction());
            }
        }catch (Exception e){
            Log.d("MainReceiver", "Exception"+e.getMessage());
            e.printStackTrace();
        }
    }
}
