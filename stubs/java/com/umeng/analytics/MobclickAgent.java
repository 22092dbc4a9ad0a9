// Stand-in for the Umeng analytics SDK: no analytics here, calls have no effect. Written from this app's calls.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
