// Stand-in for the JCore SDK: data collection consent; nothing is collected here. Written from this app's calls.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
    }
}
