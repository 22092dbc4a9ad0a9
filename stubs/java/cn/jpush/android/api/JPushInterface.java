// Stand-in for the JPush SDK: registration id, stop state, alias and tags kept in preferences;
// no messages are received. Written from this app's calls.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
    }

    /**
     * The registration id here is a random dash-free UUID made on first init, with no server
     * involved; the JPush SDK gets it from its servers after registering.
     */
    public static void init(Context context) {
        if (!prefs(context).contains("rid")) {
            prefs(context).edit().putString("rid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("rid", "");
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        prefs(context).edit().putString("alias", alias).apply();
        answer(callback, alias, null);
    }

    public static void setTags(Context context, Set<String> tags, final TagAliasCallback callback) {
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
        answer(callback, null, new HashSet<>(tags));
    }

    /**
     * The callback always gets code 0 on the main thread; the JPush SDK passes on its server's
     * result, which can be an error code.
     */
    private static void answer(final TagAliasCallback callback, final String alias, final Set<String> tags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
