package com.calledor.yanxuan.util;

import android.content.Context;

public class DensityUtil {
    private static float ms_density = 1f;

    public static void init(Context context) {
        ms_density = context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px(float dp) {
        return (int) (dp * ms_density + 0.5f);
    }
}
