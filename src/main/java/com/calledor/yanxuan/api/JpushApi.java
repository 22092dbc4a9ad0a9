/*
 * Wraps JPush calls for the web view: resuming and stopping the push service, reporting whether it
 * runs, returning the registration ID, and setting the alias or tags. The status calls answer
 * right away with code 0. The alias and tag calls first resume a stopped service, then answer
 * later from the JPush callback, passing its code through with an empty message.
 */
package com.calledor.yanxuan.api;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JpushApi {

    private Context m_context;

    public JpushApi(Context context) {
        m_context = context;
    }

    @CrossWebViewJsInterface
    public void enablePush(final CrossWebViewJsContext jsContext) {
        Log.d("devtag", "enablePush: ");
        JPushInterface.resumePush(m_context);
        jsContext.setReturn(0, "", null);
    }

    @CrossWebViewJsInterface
    public void disablePush(final CrossWebViewJsContext jsContext) {
        Log.d("devtag", "disablePush: ");
        JPushInterface.stopPush(m_context);
        jsContext.setReturn(0, "", null);
    }

    @CrossWebViewJsInterface
    public void isPushEnabled(final CrossWebViewJsContext jsContext) {
        Log.d("devtag", "isPushEnabled: ");
        if (JPushInterface.isPushStopped(m_context)) { // 返回 true 意味着推送服务是停止状态 需要调用 resumePush 启动推送服务
            // The answer is the inverse of isPushStopped, so a stopped service reports false.
            jsContext.setReturn(0, "", false);
        } else { // 返回 false 意味着推送服务是正常运行的 不需要任何操作
            jsContext.setReturn(0, "", true);
        }
    }

    @CrossWebViewJsInterface
    public void getRegistrationId(final CrossWebViewJsContext jsContext) {
        Log.d("devtag", "getRegistrationId: ");
        String registrationId = JPushInterface.getRegistrationID(m_context); //可能返回 null
        // Both a null and an empty ID are answered with code 1, and no data is sent in that case.
        if (registrationId != null && !registrationId.isEmpty()) {
            jsContext.setReturn(0, "", registrationId);
        } else {
            jsContext.setReturn(1, "仍未注册到JPush的服务器", null);
        }
    }

    @CrossWebViewJsInterface
    public void setAlias(final CrossWebViewJsContext jsContext) throws Exception {
        Log.d("devtag", "setAlias: ");
        if ( JPushInterface.isPushStopped(m_context)){ //判断 Push 通道状态 防止出现 push 通道未开启导致设置非正常的问题
            JPushInterface.resumePush(m_context);
        }
        // The alias is passed to JPush as given, with no empty check here.
        String alias = jsContext.getParameter("alias");
        JPushInterface.setAlias(m_context, alias, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String s, Set<String> set) {
                // The callback's code is returned unchanged, and its message and set are dropped.
                jsContext.setReturn(code, "", null);
            }
        });
    }

    @CrossWebViewJsInterface
    public void setTags(final CrossWebViewJsContext jsContext) throws Exception {
        Log.d("devtag", "setTags: ");
        if ( JPushInterface.isPushStopped(m_context)){ //判断 Push 通道状态 防止出现 push 通道未开启导致设置非正常的问题
            JPushInterface.resumePush(m_context);
        }
        List<String> tags = jsContext.getParameters("tags");
        // Copying the list into a set drops duplicates; for example, ["a","b","a"] becomes {a, b}
        // before it is sent.
        Set<String> tagSet = new HashSet<String>();
        for(String item : tags){
            tagSet.add(item);
        }
        JPushInterface.setTags(m_context, tagSet, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String s, Set<String> set) {
                jsContext.setReturn(code, "", null);
            }
        });
    }
}
