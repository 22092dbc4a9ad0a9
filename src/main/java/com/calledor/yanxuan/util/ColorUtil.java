package com.calledor.yanxuan.util;

import android.graphics.Color;

public class ColorUtil {
    //"#rrggbb"（不透明）或"#aarrggbb"转为ARGB整数
    public static int hexToInt(String hex) {
        return Color.parseColor(hex);
    }
}
