// Stand-in for the JVerification SDK: sign-in page settings, kept by name. Written from this app's calls.
package cn.jiguang.verifysdk.api;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings are kept in a map under the setter's name, not in typed fields with getters as in the
 * SDK's class, so only code in this package can read them.
 */
public class JVerifyUIConfig {
    final Map<String, Object> m_values = new HashMap<>();
    final List<Object[]> m_customViews = new ArrayList<>();

    public static class Builder {
        private final JVerifyUIConfig m_config = new JVerifyUIConfig();

        /**
         * One value is stored bare and several as an Object[]. For example, setDialogTheme(300,
         * 400, 0, 0, true) stores a five-element array. Setting the same key again replaces the
         * earlier value.
         */
        private Builder put(String key, Object... values) {
            m_config.m_values.put(key, values.length == 1 ? values[0] : values);
            return this;
        }

        public Builder setNavHidden(boolean v) { return put("navHidden", v); }
        public Builder setLogoHidden(boolean v) { return put("logoHidden", v); }
        public Builder setNumberFieldWidth(int v) { return put("numberFieldWidth", v); }
        public Builder setNumberFieldHeight(int v) { return put("numberFieldHeight", v); }
        public Builder setNumberColor(int v) { return put("numberColor", v); }
        public Builder setNumberSize(int v) { return put("numberSize", v); }
        public Builder setNumFieldOffsetY(int v) { return put("numFieldOffsetY", v); }
        public Builder setSloganOffsetY(int v) { return put("sloganOffsetY", v); }
        public Builder setSloganTextColor(int v) { return put("sloganTextColor", v); }
        public Builder setLogBtnWidth(int v) { return put("logBtnWidth", v); }
        public Builder setLogBtnHeight(int v) { return put("logBtnHeight", v); }
        public Builder setLogBtnOffsetY(int v) { return put("logBtnOffsetY", v); }
        public Builder setLogBtnTextSize(int v) { return put("logBtnTextSize", v); }
        public Builder setLogBtnText(String v) { return put("logBtnText", v); }
        public Builder setLogBtnTextColor(int v) { return put("logBtnTextColor", v); }
        public Builder setLogBtnImgPath(String v) { return put("logBtnImgPath", v); }
        public Builder setPrivacyState(boolean v) { return put("privacyState", v); }
        public Builder setPrivacyCheckboxInCenter(boolean v) { return put("privacyCheckboxInCenter", v); }
        public Builder setPrivacyCheckboxSize(int v) { return put("privacyCheckboxSize", v); }
        public Builder setCheckedImgPath(String v) { return put("checkedImgPath", v); }
        public Builder setUncheckedImgPath(String v) { return put("uncheckedImgPath", v); }
        public Builder setPrivacyOffsetX(int v) { return put("privacyOffsetX", v); }
        public Builder setPrivacyTextSize(int v) { return put("privacyTextSize", v); }
        public Builder setPrivacyTopOffsetY(int v) { return put("privacyTopOffsetY", v); }
        public Builder setPrivacyTextCenterGravity(boolean v) { return put("privacyTextCenterGravity", v); }
        public Builder setPrivacyWithBookTitleMark(boolean v) { return put("privacyWithBookTitleMark", v); }
        public Builder setPrivacyText(String before, String after) { return put("privacyText", before, after); }
        public Builder setPrivacyNameAndUrlBeanList(List<PrivacyBean> v) { return put("privacyNameAndUrlBeanList", v); }
        public Builder setAppPrivacyColor(int base, int link) { return put("appPrivacyColor", base, link); }
        public Builder enableHintToast(boolean enable, Toast toast) { return put("hintToast", enable, toast); }
        public Builder setPrivacyNavColor(int v) { return put("privacyNavColor", v); }
        public Builder setPrivacyNavTitleTextColor(int v) { return put("privacyNavTitleTextColor", v); }
        public Builder setPrivacyNavTitleTextSize(int v) { return put("privacyNavTitleTextSize", v); }
        public Builder setPrivacyNavReturnBtn(View v) { return put("privacyNavReturnBtn", v); }
        public Builder setLoadingView(View view, Animation animation) { return put("loadingView", view, animation); }

        public Builder setDialogTheme(int width, int height, int offsetX, int offsetY, boolean isBottom) {
            return put("dialogTheme", width, height, offsetX, offsetY, isBottom);
        }

        public Builder addCustomView(View view, boolean finishOnClick, JVerifyUIClickCallback callback) {
            m_config.m_customViews.add(new Object[]{view, finishOnClick, callback});
            return this;
        }

        public JVerifyUIConfig build() {
            return m_config;
        }
    }
}
