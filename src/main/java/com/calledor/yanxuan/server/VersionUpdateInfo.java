/*
 * Asks the version endpoint whether the installed app needs an update. It sends the platform
 * "android" and the installed versionName, then passes back an UpdateInfo holding the type, tip
 * and Android download URL. A transport failure keeps its own code and message. A server error or
 * unreadable data is reported as code 1 with a fixed message. A failure before the request, such
 * as the package lookup, is reported as code 1 with the exception's message.
 */
package com.calledor.yanxuan.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.Network;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdateInfo {
    /**
     * An immutable holder. The meaning of the type values is left to the caller.
     */
    public static class UpdateInfo {
        private int m_type;
        private String m_tip, m_downloadUrl;

        public UpdateInfo(int type, String tip, String downloadUrl) {
            m_type = type;
            m_tip = tip;
            m_downloadUrl = downloadUrl;
        }

        public int getType() {
            return m_type;
        }

        public String getTip() {
            return m_tip;
        }

        public String getDownloadUrl() {
            return m_downloadUrl;
        }
    }

    public static void checkShouldUpdate(Context context, final FinishListener<UpdateInfo> listener) {
        try {
            PackageManager manager = context.getPackageManager();
            // getPackageInfo throws when the package is not found, and the outer catch reports
            // that to the listener.
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            String version = info.versionName;

            HashMap<String, String> argv = new HashMap<>();
            argv.put("platform", "android");
            argv.put("version", version);
            Network.getJsonAsync(context, "https://www.app-host.example/appYx/getversion", argv,
                    new FinishListener<JSONObject>() {
                        @Override
                        public void onFinish(int code, String msg, JSONObject response) {
                            try {
                                if (code != 0) {
                                    listener.onFinish(code, msg, null);
                                    return;
                                }

                                // Turning the server code into an exception sends it to the
                                // generic catch, so the listener receives the fixed message rather
                                // than the server's msg.
                                if (response.getInt("code") != 0) {
                                    throw new Exception(response.getString("msg"));
                                }

                                JSONObject data = response.getJSONObject("data");
                                int type = data.getInt("type");
                                String tip = data.getString("tip");
                                String downloadUrl = data.getString("androidDownloadUrl");
                                listener.onFinish(0, "", new UpdateInfo(type, tip, downloadUrl));
                            } catch (JSONException e) {
                                listener.onFinish(1, "解析版本更新接口数据失败", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.onFinish(1, "解析版本更新接口数据失败", null);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFinish(1, e.getMessage(), null);
        }
    }
}
