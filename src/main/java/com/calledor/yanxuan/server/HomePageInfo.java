/*
 * Loads the home page setting, which holds the bottom menu tabs, an optional ad, a domain list, a
 * login URL and a rate, and keeps it in one static field that getSetting reads. requestSetting
 * fetches the JSON from the URL configured as "home_page_url". When the request fails it reuses
 * the last cached response from Store, and it parses the result with getSettingFromString. An
 * empty response or any parse error installs getDefaultSetting instead. So getSetting returns null
 * only until the first callback has run. When the parsed ad has an image, that image is first
 * loaded into the image cache through requestImage before the caller's listener is notified.
 */
package com.calledor.yanxuan.server;

import android.content.Context;
import android.util.Log;

import com.calledor.yanxuan.util.ColorUtil;
import com.calledor.yanxuan.util.Config;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.Image;
import com.calledor.yanxuan.util.Network;
import com.calledor.yanxuan.util.Store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomePageInfo {
    private static Setting ms_setting;

    /**
     * Reports only success or failure to the listener and always passes a null result. The cached
     * file path from Image is discarded, so callers see just the code and message. An empty URL
     * succeeds at once without a request.
     */
    private static void requestImage(Context context, String url, FinishListener<Object> listener) {
        if (url.equals("")) {
            listener.onFinish(0, "", null);
        } else {
            Image.getCacheFromUrlAsync(context, url, new FinishListener<String>() {
                @Override
                public void onFinish(int code, String msg, String path) {
                    if (code != 0) {
                        listener.onFinish(code, msg, null);
                    } else {
                        listener.onFinish(0, "", null);
                    }
                }
            });
        }
    }

    //解析设置中类型为String的内容
    private static Setting getSettingFromString(String content) throws Exception {
        // Throws on a nonzero code (with the server's msg), on a missing or mistyped required
        // field, or on an empty menu. adv, domainWhiteList, loginUrl and phoneStateRate are
        // optional. They fall back to an empty AdvSetting with duration 0, an empty list, "" and
        // 0.
        // The cast throws ClassCastException when the top-level value is not an object, e.g. an
        // array.
        JSONObject json = (JSONObject) new JSONTokener(content).nextValue();

        // The code is checked before "data" is read, so a server error surfaces with the server's
        // own message.
        if (json.getInt("code") != 0) {
            throw new Exception(json.getString("msg"));
        }

        JSONObject data = json.getJSONObject("data");

        JSONArray menu_info = data.getJSONArray("menu");
        List<SingleMenuSetting> menuSetting = new ArrayList<>();
        for (int i = 0; i != menu_info.length(); ++i) {
            JSONObject single_info = menu_info.getJSONObject(i);
            // The two tab font colors are converted to ints here. bgColor and fontColor stay
            // strings, and SingleMenuSetting replaces them when they are empty.
            SingleMenuSetting single_setting = new SingleMenuSetting(
                    single_info.getString("url"),
                    single_info.getString("icon"),
                    single_info.getString("activeIcon"),
                    ColorUtil.hexToInt(single_info.getString("tabFontColor")),
                    ColorUtil.hexToInt(single_info.getString("tabActiveFontColor")),
                    single_info.getString("title"),
                    single_info.getString("bgColor"),
                    single_info.getString("fontColor")
            );
            menuSetting.add(single_setting);
        }

        // This exception reaches the catch in requestSetting, which then falls back to the default
        // three-tab setting.
        if (menuSetting.size() == 0) {
            throw new Exception("菜单信息为空!");
        }

        AdvSetting advSetting;
        // optJSONObject gives null both when "adv" is absent and when it is not an object. Once it
        // is present, however, image, url and duration are all required.
        JSONObject adv_info = data.optJSONObject("adv");
        if (adv_info == null) {
            advSetting = new AdvSetting("", "", 0);
        } else {
            advSetting = new AdvSetting(adv_info.getString("image"),
                    adv_info.getString("url"),
                    adv_info.getInt("duration")
            );
        }

        List<String> domainWhiteListSetting = new ArrayList<>();
        // The key is optional, but when it is present getJSONArray still throws if its value is
        // not an array.
        if (data.has("domainWhiteList")) {
            JSONArray domain_info = data.getJSONArray("domainWhiteList");
            for (int i = 0; i != domain_info.length(); ++i) {
                domainWhiteListSetting.add(domain_info.getString(i));
            }
        }

        String loginUrl = "";
        if (data.has("loginUrl")) {
            loginUrl = data.getString("loginUrl");
        }

        int phoneStateRate = 0;
        if (data.has("phoneStateRate")) {
            // optInt returns 0 rather than throwing when the value cannot be read as a number.
            phoneStateRate = data.optInt("phoneStateRate", 0);
        }

        return new Setting(menuSetting, advSetting, domainWhiteListSetting,
                loginUrl, phoneStateRate);
    }

    /**
     * Builds the fallback with three fixed tabs. All three share the same tab colors, and the
     * third tab alone uses a different background and font color. The ad is empty, the domain list
     * is empty, the login URL is "" and the rate is 0.
     */
    private static Setting getDefaultSetting() {
        List<SingleMenuSetting> menuSetting = new ArrayList<>();
        menuSetting.add(
                new SingleMenuSetting("https://www.app-host.example/discovery/yanxuan",
                        "https://static.app-host.example/img/yanxuan/app/home_normal.png",
                        "https://static.app-host.example/img/yanxuan/app/home_press.png",
                        ColorUtil.hexToInt("#3c3c3c"),
                        ColorUtil.hexToInt("#cfb97d"), "严选",
                        "#ffffff", "#000000")
        );
        menuSetting.add(
                new SingleMenuSetting("https://www.app-host.example/act/lesson",
                        "https://static.app-host.example/img/yanxuan/app/discovery_normal.png",
                        "https://static.app-host.example/img/yanxuan/app/discovery_press.png",
                        ColorUtil.hexToInt("#3c3c3c"),
                        ColorUtil.hexToInt("#cfb97d"), "发现",
                        "#ffffff", "#000000")
        );
        menuSetting.add(
                new SingleMenuSetting("https://www.app-host.example/my",
                        "https://static.app-host.example/img/yanxuan/app/my_normal.png",
                        "https://static.app-host.example/img/yanxuan/app/my_press.png",
                        ColorUtil.hexToInt("#3c3c3c"),
                        ColorUtil.hexToInt("#cfb97d"), "我的",
                        "#a69dff", "#ffffff")
        );
        AdvSetting advSetting = new AdvSetting("", "", 0);
        List<String> domainWhiteListSetting = new ArrayList<>();
        return new Setting(menuSetting, advSetting, domainWhiteListSetting,
                "", 0);
    }

    /**
     * The listener is always called with code 0 unless the ad image fails to load, in which case
     * requestImage forwards that failure code.
     */
    public static void requestSetting(final Context context, final FinishListener<Object> listener) {
        String apiUrl = Config.get("home_page_url");
        Log.d("applog", "apiUrl:" + apiUrl);
        Network.getAsync(context, apiUrl, null, new FinishListener<String>() {
            @Override
            public void onFinish(int code, String msg, String response) {
                Log.d("applog", "apiUrl:" + response);
                try {
                    // After a network failure the cached response is parsed as if the server had
                    // just returned it.
                    if (code != 0) {
                        response = Store.get(context, Constant.STORE_HOME_PAGE_SETTING_CACHE);
                    }
                    if (!response.isEmpty()) {
                        ms_setting = getSettingFromString(response);

                        // The ad image is checked for null and empty because the no-ad fallback
                        // sets it to "".
                        if (ms_setting.m_advSetting != null && ms_setting.m_advSetting.m_image != null
                                && !ms_setting.m_advSetting.m_image.isEmpty()) {
                            requestImage(context, ms_setting.m_advSetting.m_image, listener);
                        } else {
                            listener.onFinish(0, "", null);
                        }
                        // This runs only after parsing succeeded, so a response that throws is
                        // never cached. A cached response that parsed is written back unchanged.
                        // On the ad path the listener may be called later, after this write has
                        // happened.
                        Store.set(context, Constant.STORE_HOME_PAGE_SETTING_CACHE, response);
                    } else {
                        ms_setting = HomePageInfo.getDefaultSetting();
                        listener.onFinish(0, "", null);
                    }
                } catch (Exception e) {
                    Log.e("applog", e.getMessage());
                    // Any failure, whether from parsing or from Store, is reported as success
                    // after the default setting is installed.
                    ms_setting = HomePageInfo.getDefaultSetting();
                    listener.onFinish(0, "", null);
                }
            }
        });
    }

    public static Setting getSetting() {
        return ms_setting;
    }

    public static class Setting {
        public List<SingleMenuSetting> m_menuSetting;
        public AdvSetting m_advSetting;
        public List<String> m_domainWhiteListSetting;
        public String m_loginUrl;
        public int m_phoneStateRate;

        public Setting(List<SingleMenuSetting> menuSetting,
                       AdvSetting advSetting,
                       List<String> domainWhiteListSetting,
                       String loginUrl, int phoneStateRate) {
            m_menuSetting = menuSetting;
            m_advSetting = advSetting;
            m_domainWhiteListSetting = domainWhiteListSetting;
            m_loginUrl = loginUrl;
            m_phoneStateRate = phoneStateRate;
        }
    }

    public static class AdvSetting {
        public String m_image;
        public String m_url;
        public int m_duration;

        public AdvSetting(String image, String url, int duration) {
            m_image = image;
            m_url = url;
            m_duration = duration;
        }
    }

    /**
     * Tab colors are kept as ints for text, while background and font colors are kept as hex
     * strings.
     */
    public static class SingleMenuSetting {
        public String m_url;
        public String m_icon;
        public String m_activeIcon;
        public int m_textColor;
        public int m_activeTextColor;
        public String m_title;
        public String m_bgColor;
        public String m_fontColor;

        public SingleMenuSetting(String url, String icon, String activeIcon, int textColor,
                                 int activeTextColor, String title, String bgColor, String fontColor) {
            m_url = url;
            m_icon = icon;
            m_activeIcon = activeIcon;
            m_textColor = textColor;
            m_activeTextColor = activeTextColor;
            m_title = title;
            // Empty strings are replaced here, for example bgColor "" becomes "#8c7fee" and
            // fontColor "" becomes "#ffffff".
            m_bgColor = bgColor.isEmpty() ? "#8c7fee" : bgColor;
            m_fontColor = fontColor.isEmpty() ? "#ffffff" : fontColor;
        }
    }
}
