/*
 * Shares a webpage link to Weibo for page script and reports whether the Weibo app is installed.
 * One static SDK handle is created by initWeiboSdk, which must run before isInstall or share use
 * it. share checks type, title and url, loads the thumbnail asynchronously, builds a text plus
 * webpage message and hands it to the SDK. The calling context is then kept in a static field that
 * ShareCallback answers and clears when the SDK reports completion, error or cancel.
 */
package com.calledor.yanxuan.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.MediaObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class WeiboApi {

    private Context m_context;

    /**
     * Each callback does nothing when no share is waiting; otherwise it answers that context once
     * and clears it, so a repeated SDK callback cannot answer it twice.
     */
    public static class ShareCallback implements WbShareCallback {

        @Override
        public void onComplete() {
            if (m_lastShareContext == null) {
                return;
            }

            m_lastShareContext.setReturn(0, "");
            m_lastShareContext = null;
        }

        @Override
        public void onError(UiError error) {
            if (m_lastShareContext == null) {
                return;
            }

            // Passes the SDK's own error code and message through to the page.
            m_lastShareContext.setReturn(error.errorCode, error.errorMessage);
            m_lastShareContext = null;
        }

        @Override
        public void onCancel() {
            if (m_lastShareContext == null) {
                return;
            }

            m_lastShareContext.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG);
            m_lastShareContext = null;
        }
    }

    private static IWBAPI ms_weiboapi;
    /**
     * Holds only one waiting share; a second share made before a callback arrives overwrites it.
     */
    private static CrossWebViewJsContext m_lastShareContext;

    public static IWBAPI getWeiboSdk() {
        return ms_weiboapi;
    }

    public static void initWeiboSdk(Context context) {
        // Calls after the handle exists are ignored, so the app is registered only once per
        // process.
        if (ms_weiboapi != null) {
            return;
        }

        AuthInfo authInfo = new AuthInfo(context, Constant.SDK_WEIBO_APPID, "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        ms_weiboapi = WBAPIFactory.createWBAPI(context);
        ms_weiboapi.registerApp(context, authInfo);
    }

    public WeiboApi(Context context) {
        m_context = context;
    }

    @CrossWebViewJsInterface
    public void isInstall(CrossWebViewJsContext jscontext) {
        // Requires initWeiboSdk to have run first, because the static handle is read without a
        // null check.
        if (ms_weiboapi.isWBAppInstalled()) {
            jscontext.setReturn(0, "", true);
        } else {
            jscontext.setReturn(0, "", false);
        }
    }

    @CrossWebViewJsInterface
    public void share(final CrossWebViewJsContext jscontext) throws Exception {
        getMediaMessage(jscontext, new FinishListener<MediaObject>() {
            @Override
            public void onFinish(int error, String msg, MediaObject mediaobj) {
                // A validation or type error goes straight back to the page and nothing is shared.
                if (error != 0) {
                    jscontext.setReturn(error, msg);
                    return;
                }

                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                TextObject textObject = new TextObject();
                String url = jscontext.getParameter("url");
                textObject.text = jscontext.getParameter("text");
                // The url, if present, is appended after a space; for example, text "Hi" and url
                // "u" give "Hi u".
                if (url != null && !url.isEmpty()) {
                    textObject.text = textObject.text + " " + url;
                }
                weiboMessage.textObject = textObject;
                weiboMessage.mediaObject = mediaobj;

                ms_weiboapi.shareMessage(weiboMessage, false);

                // The context is stored only after shareMessage is called; the result arrives
                // later through ShareCallback.
                m_lastShareContext = jscontext;
            }
        });
    }

    private void getBitmap(String url, FinishListener<Bitmap> listener) {
        // Loads the thumbnail asynchronously, scaled to 200 by 200 with a center crop.
        Image.getBitmapFromUrlAsync(m_context, url, "", 200, 200, Image.SCALE_CENTERCROP, listener);
    }

    private void getMediaWebpageMessage(final CrossWebViewJsContext jscontext, final FinishListener<MediaObject> listener) {
        final String title = jscontext.getParameter("title");
        // A missing title or url ends the request with error code 1 and a message before any image
        // is loaded.
        if (title.equals("")) {
            listener.onFinish(1, "缺少title参数", null);
            return;
        }

        final String description = jscontext.getParameter("description");

        final String url = jscontext.getParameter("url");
        if (url.equals("")) {
            listener.onFinish(1, "缺少url参数", null);
            return;
        }

        String thumbUrl = jscontext.getParameter("thumb");
        getBitmap(thumbUrl, new FinishListener<Bitmap>() {
            @Override
            public void onFinish(int error, String msg, Bitmap thumb) {
                // Runs whether or not the thumbnail loaded, because the error argument is ignored;
                // a failed load only leaves thumbData unset.
                WebpageObject mediaObject = new WebpageObject();
                // A random UUID gives each shared object its own identifier.
                mediaObject.identify = UUID.randomUUID().toString();
                mediaObject.title = title;
                mediaObject.description = description;

                if (thumb != null) {
                    ByteArrayOutputStream baos = null;
                    try {
                        baos = new ByteArrayOutputStream();
                        // JPEG at quality 85; if compression throws, the error is logged and the
                        // share still goes ahead without a thumbnail.
                        thumb.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                        mediaObject.thumbData = baos.toByteArray();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            if (baos != null) {
                                baos.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                mediaObject.actionUrl = url;

                listener.onFinish(0, "", mediaObject);
            }
        });
    }

    private void getMediaMessage(CrossWebViewJsContext jscontext, FinishListener<MediaObject> listener) {
        String type = jscontext.getParameter("type");
        // Only "webpage" is handled; any other type reports error code 1 with the type repeated in
        // the message.
        if (type.equals("webpage")) {
            getMediaWebpageMessage(jscontext, listener);
        } else {
            listener.onFinish(1, "不合法的type参数: " + type, null);
        }
    }

}
