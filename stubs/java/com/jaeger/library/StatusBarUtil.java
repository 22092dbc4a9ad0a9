// Stand-in for StatusBarUtil: colours the status bar, written from this app's calls.
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {
    // Each channel is darkened by alpha/255 (rounded); the result is opaque.
    public static void setColor(Activity activity, int color, int alpha) {
        int keep = 255 - alpha;
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.rgb((Color.red(color) * keep + 127) / 255,
                (Color.green(color) * keep + 127) / 255, (Color.blue(color) * keep + 127) / 255));
    }
}
