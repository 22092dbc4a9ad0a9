/*
 * Posts and updates system notifications, optionally with a 0 to 100 progress bar, and calls a
 * listener when one is tapped. Each notification carries a broadcast PendingIntent with its id.
 * init registers ActionReceiver for that action, and the receiver looks the id up in a static map
 * that add and mod fill and remove clears. init must run once before any notification is created
 * or tapped, because it creates the map. Ids come from a static counter shared by all instances.
 */
package com.calledor.yanxuan.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.NotificationCompat;

import com.calledor.yanxuan.MainReceiver;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.FinishListener;

import java.util.HashMap;
import java.util.Map;

public class Notify {
    /**
     * Next id handed out by add; it is static, so ids stay distinct across Notify instances in the
     * process.
     */
    private static int ms_id = 20010001;
    private Context m_context;

    public static void init(Context context) {
        // The map is created only here, so add, mod, remove and ActionReceiver throw a
        // NullPointerException if init hasn't run.
        ms_notifyInfo = new HashMap<>();

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(Constant.ACTION_NOTIFY);
        ActionReceiver dynamicReceiver = new ActionReceiver();
        // Registered on the application context, so it stays registered independently of the
        // component that called init.
        context.getApplicationContext().registerReceiver(dynamicReceiver, actionFilter);


        IntentFilter notificationListenerFilter = new IntentFilter();
        // Also registers MainReceiver for broadcasts with this action string.
        notificationListenerFilter.addAction("android.service.notification.NotificationListenerService");
        MainReceiver r = new MainReceiver();
        context.getApplicationContext().registerReceiver(r, notificationListenerFilter);
    }

    private static class NotifyInfo {
        public FinishListener<Object> handler;
        public Context context;
    }

    /**
     * Maps a notification id to the listener to call when that notification is tapped.
     */
    private static Map<Integer, NotifyInfo> ms_notifyInfo = null;

    public Notify(Context context) {
        m_context = context;
    }

    private static class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id extra defaults to 0 when absent; ids with no entry, such as removed ones, are
            // ignored.
            int id = intent.getIntExtra("id", 0);
            NotifyInfo info = ms_notifyInfo.get(id);

            if (info == null)
                return;

            // The listener gets code 0, an empty message and no value.
            info.handler.onFinish(0, "", null);
        }
    }

    private Notification createNotify(int id, String title, String text, int progress, FinishListener<Object> handler) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context);
        builder.setContentTitle(title)
                .setSmallIcon(m_context.getApplicationInfo().icon).setContentText(text);

        // A negative progress omits the bar; 0 to 100 shows a determinate bar, e.g. 40 shows it
        // 40% full.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        Intent intent = new Intent(Constant.ACTION_NOTIFY);
        intent.putExtra("id", id);
        // Using the id as the request code keeps each notification's PendingIntent distinct, and
        // FLAG_UPDATE_CURRENT refreshes its extras when mod rebuilds the same id.
        PendingIntent contentIntent = PendingIntent.getBroadcast(m_context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    public int add(String title, String text, int progress, FinishListener<Object> handler) {
        NotificationManager notifyManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = ms_id++;
        Notification notify = createNotify(id, title, text, progress, handler);
        NotifyInfo info = new NotifyInfo();
        info.handler = handler;
        info.context = m_context;
        // The handler is stored before posting so that a tap always finds it.
        ms_notifyInfo.put(id, info);
        notifyManager.notify(id, notify);
        return id;
    }

    public void mod(int id, String title, String text, int progress, FinishListener<Object> handler) {
        NotificationManager notifyManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reposting under an existing id replaces both the visible notification and its tap
        // handler; an id never returned by add is simply posted as a new notification.
        Notification notify = createNotify(id, title, text, progress, handler);
        NotifyInfo info = new NotifyInfo();
        info.handler = handler;
        info.context = m_context;
        ms_notifyInfo.put(id, info);
        notifyManager.notify(id, notify);
    }

    public void remove(int id) {
        NotificationManager notifyManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification and drops its handler, so later broadcasts for this id do
        // nothing.
        notifyManager.cancel(id);
        ms_notifyInfo.remove(id);
    }
}
