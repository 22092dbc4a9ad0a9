package com.calledor.yanxuan.util;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private static final Map<String, String> ms_config = new HashMap<>();
    static {
        ms_config.put("home_page_url", "https://www.app-host.example/appYx/homePage");
        //占位的应用id；licence为空
        ms_config.put("sdk_faceverify_appid", "00000000");
        ms_config.put("sdk_faceverify_keylicence", "");
    }

    //不存在的key返回null
    public static String get(String key) {
        return ms_config.get(key);
    }
}
