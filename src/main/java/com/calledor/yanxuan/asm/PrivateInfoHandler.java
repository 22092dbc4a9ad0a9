/*
 * Wraps platform calls that read device identifiers, location, network details and app lists so
 * that each call passes through gates first: whether the user has agreed to the privacy terms
 * (SplashActivity.isAgreePrivacy) and, for most calls, whether the app is in the foreground. The
 * identifier getters keep non-null results in the shared static cacheMap and go back to the
 * platform only while the cached value is null or empty. getLastKnownLocation caches per provider
 * and also allows at most one real read per hour. When a gate fails, getters return the cached
 * value, null, an empty list or a blank WifiInfo, or they throw, and the location request methods
 * only log and skip the request. Most getters log their caller's stack trace while IS_PRINT_CALLER
 * is true.
 */
package com.calledor.yanxuan.asm;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.calledor.yanxuan.MainApplication;
import com.calledor.yanxuan.SplashActivity;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@Keep
@SuppressWarnings("MissingPermission")
public class PrivateInfoHandler {

    private static final String TAG = "PrivateInfoHandler";
    private static final boolean IS_PRINT_CALLER = true;
    /**
     * One hour in milliseconds, the minimum gap between two real getLastKnownLocation reads.
     */
    private static final long GET_LAST_KNOWN_LOCATION_INTERVAL = TimeUnit.HOURS.toMillis(1);
    /**
     * Time of the last real location read, shared by every provider. Starting at 0 lets the first
     * foreground call read at once, since any current time minus 0 is more than an hour.
     */
    private static long sGetLastKnownLocationTime = 0;
    /**
     * 目的是对于敏感隐私信息缓存的目的是在APP中多次调用
     * 这里只是减少敏感信息的调用次数
     */
    private static final Map<String, Object> cacheMap = new ConcurrentHashMap<>();

    /**
     * Returns the cached device id. It reads from the TelephonyManager only when nothing usable is
     * cached, the app is in the foreground and privacy is agreed. A null read is not cached, so it
     * is tried again on the next call.
     */
    @Keep
    public static String getDeviceId(TelephonyManager telephonyManager) {
        if (IS_PRINT_CALLER) {
            printCaller("deviceId");
        }
        String key = "deviceId";
        boolean fromCache = true;
        String result = (String) cacheMap.get(key);
        if (canRequestPrivateInfo(result)) {
            fromCache = false;
            result = telephonyManager.getDeviceId();
            saveCache(key, result);
        }
        Log.d(TAG, key + "=" + result + ", fromCache=" + fromCache);
        return result;
    }


    /**
     * Same rules as the slot-less version, but cached per slot under keys such as deviceId_0 and
     * deviceId_1, so each slot is read again only while its own entry is empty.
     */
    @Keep
    public static String getDeviceId(TelephonyManager telephonyManager, int slot) {
        if (IS_PRINT_CALLER) {
            printCaller("deviceId_slot");
        }
        String key = "deviceId" + "_" + slot;
        boolean fromCache = true;
        String result = (String) cacheMap.get(key);
        if (canRequestPrivateInfo(result)) {
            fromCache = false;
            result = telephonyManager.getDeviceId(slot);
            saveCache(key, result);
        }
        Log.d(TAG, key + "=" + result + ", fromCache=" + fromCache);
        return result;
    }


    /**
     * Subscriber id, with the same cache-and-gate rules as getDeviceId.
     */
    @Keep
    public static String getSubscriberId(TelephonyManager telephonyManager) {
        if (IS_PRINT_CALLER) {
            printCaller("subscriber_id");
        }
        String key = "subscriber_id";
        boolean fromCache = true;
        String result = (String) cacheMap.get(key);
        if (canRequestPrivateInfo(result)) {
            fromCache = false;
            result = telephonyManager.getSubscriberId();
            saveCache(key, result);
        }
        Log.d(TAG, key + "=" + result + ", fromCache=" + fromCache);
        return result;
    }

    /**
     * Only Settings.Secure.ANDROID_ID is intercepted, and every other name passes straight through
     * with no gate. The Android id needs only privacy agreement and no foreground check, so it can
     * be read while the app is in the background.
     */
    @Keep
    public static String getString(ContentResolver cr, String name) {
        // 获取Android id
        if (Settings.Secure.ANDROID_ID.equals(name)) {
            // 打印调用方
            if (IS_PRINT_CALLER) {
                printCaller("android_id");
            }
            // 获取缓存或者当前值
            boolean fromCache = true;
            String result = (String) cacheMap.get(Settings.Secure.ANDROID_ID);
            if (canRequestGeneralPrivateInfo(result)) {
                fromCache = false;
                result = Settings.Secure.getString(cr, name);
                saveCache(Settings.Secure.ANDROID_ID, result);
            }
            Log.d(TAG, Settings.Secure.ANDROID_ID + "=" + result + ", fromCache=" + fromCache);
            return result;
        }
        return Settings.Secure.getString(cr, name);
    }

    @Keep
    public static Location getLastKnownLocation(LocationManager locationManager, String provider) {

        if (IS_PRINT_CALLER) {
            printCaller("last_known_location");
        }

        String key = "last_known_location_" + provider;
        boolean fromCache = true;
        Location result = null;
        // In the background or before agreement, even the cache lookup is skipped, so the result
        // is null although a location may already be cached.
        if (canRequestPrivateInfo()) {
            result = (Location) cacheMap.get(key);
            // Example: the last real read was at time T. A call at T plus 30 minutes finds
            // overTime false, so with no cached value for this provider it returns null without
            // asking the platform.
            boolean overTime = System.currentTimeMillis() - sGetLastKnownLocationTime > GET_LAST_KNOWN_LOCATION_INTERVAL;
            // A cached location is returned as is and never refreshed, because the platform is
            // asked only when the cache entry is null.
            if (result == null && overTime) {
                sGetLastKnownLocationTime = System.currentTimeMillis();
                result = locationManager.getLastKnownLocation(provider);
                // A null platform result is not stored, but the timestamp was already updated
                // above, so the next real attempt for any provider waits another hour.
                saveCache(key, result);
                fromCache = false;
            }
        }

        Log.d(TAG, key + "=" + result + ", fromCache=" + fromCache);
        return result;
    }

    @Keep
    public static Enumeration<NetworkInterface> getNetworkInterfaces() throws SocketException {
        if (IS_PRINT_CALLER) {
            printCaller("get_network_interfaces");
        }

        // Needs both foreground and agreement. Otherwise the caller gets a SocketException, the
        // same checked exception the platform method declares, so code written for that method
        // already has to handle it.
        if (canRequestPrivateInfo()) {
            return NetworkInterface.getNetworkInterfaces();
        } else {
            Log.d(TAG, "getNetworkInterfaces, disallow getNetworkInterfaces when app in background or don't even agree privacy");
            throw new SocketException("disallow getNetworkInterfaces when app in background or don't even agree privacy");
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Keep
    public static WifiInfo getConnectionInfo(WifiManager wifiManager) {
        if (IS_PRINT_CALLER) {
            printCaller("get_connection_info");
        }
        // When gated, a blank WifiInfo created by reflection is returned instead of the real one,
        // so callers that use the result usually do not get null.
        if (canRequestPrivateInfo()) {
            return wifiManager.getConnectionInfo();
        } else {
            // protected network info such as ssid and mac address which
            // indicate user's physical location when APP in background
            try {
                Class<?> wifiInfoClass = Class.forName("android.net.wifi.WifiInfo");
                Object wifiInfo = wifiInfoClass.newInstance();
                Log.d(TAG, "getConnectionInfo, mock empty wifiInfo");
                return (WifiInfo) wifiInfo;
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                Log.e(TAG, "getConnectionInfo, mock empty wifiInfo failed", e);
                // If the blank instance cannot be created, no connection info is returned.
                return null;
            }
        }
    }


    @Keep
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager activityManager) {
        if (IS_PRINT_CALLER) {
            printCaller("running_app_processes");
        }
        // Only the privacy agreement is checked here, so the real list is still returned while the
        // app is in the background.
        if (canRequestGeneralPrivateInfo()) {
            return activityManager.getRunningAppProcesses();
        } else {
            // avoid activityManager return null which may cause some exceptions
            Log.d(TAG, "getRunningAppProcesses, mock null runningAppProcesses");
            return Collections.emptyList();
        }
    }

    @Keep
    public static List<PackageInfo> getInstalledPackages(PackageManager packageManager, int flag) {
        if (IS_PRINT_CALLER) {
            printCaller("installed_packages");
        }
        // Gated on privacy agreement alone, like getRunningAppProcesses. The flag is passed
        // through unchanged.
        if (canRequestGeneralPrivateInfo()) {
            return packageManager.getInstalledPackages(flag);
        } else {
            // avoid installedPackages be null which may cause some exceptions
            Log.d(TAG, "getInstalledPackages, mock empty installedPackages");
            return Collections.emptyList();
        }
    }

    /*
        打印方法的调用方
     */
    private static void printCaller(String api) {
        // Wrapping the API name in a new Throwable lets Log.getStackTraceString print the full
        // call chain that led to this wrapper.
        Log.d(TAG, Log.getStackTraceString(new Throwable(api)));
    }

    /*
        缓存数据
     */
    private static void saveCache(String key, Object value) {
        // Null keys and values are dropped because ConcurrentHashMap rejects both. This is also
        // why a null platform result is fetched again on the next call.
        if (key != null && value != null) {
            cacheMap.put(key, value);
        }
    }

    // *************************Location Method*******************************//
    @Keep
    public static void requestSingleUpdate(LocationManager locationManager, String provider, PendingIntent intent) {
        // Location requests need both foreground and agreement. When refused, this call registers
        // nothing, so the given intent gets no update from it.
        if (canRequestPrivateInfo()) {
            locationManager.requestSingleUpdate(provider, intent);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }


    @Keep
    public static void requestSingleUpdate(LocationManager locationManager, Criteria criteria, PendingIntent intent) {
        if (canRequestPrivateInfo()) {
            locationManager.requestSingleUpdate(criteria, intent);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    @Keep
    public static void requestSingleUpdate(LocationManager locationManager, Criteria criteria, LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            locationManager.requestSingleUpdate(criteria, listener, looper);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    @Keep
    public static void requestSingleUpdate(LocationManager locationManager, String provider, LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            locationManager.requestSingleUpdate(provider, listener, looper);
        } else {
            Log.w(TAG, "requestSingleUpdate disallow due to app is in background");
        }
    }

    @Keep
    public static void requestLocationUpdates(LocationManager locationManager, String provider, long minTime, float minDistance,
                                              LocationListener listener) {
        // Same foreground and agreement gate as requestSingleUpdate. When refused, the listener is
        // not registered.
        if (canRequestPrivateInfo()) {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    @Keep
    public static void requestLocationUpdates(LocationManager locationManager, String provider, long minTime, float minDistance,
                                              LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    @Keep
    public static void requestLocationUpdates(LocationManager locationManager, long minTime, float minDistance, Criteria criteria, LocationListener listener, Looper looper) {
        if (canRequestPrivateInfo()) {
            locationManager.requestLocationUpdates(minTime, minDistance, criteria, listener, looper);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    @Keep
    public static void requestLocationUpdates(LocationManager locationManager, long minTime, float minDistance, Criteria criteria, PendingIntent intent) {
        if (canRequestPrivateInfo()) {
            locationManager.requestLocationUpdates(minTime, minDistance, criteria, intent);
        } else {
            Log.w(TAG, "requestLocationUpdates disallow due to app is in background");
        }
    }

    // *************************Common Util Method*******************************//

    private static boolean canRequestGeneralPrivateInfo() {
        // Privacy agreement only, with no foreground check.
        return SplashActivity.isAgreePrivacy();
    }

    private static boolean canRequestGeneralPrivateInfo(String result) {
        boolean isPrivacy = SplashActivity.isAgreePrivacy();
        // True only when nothing usable is cached (null or empty) and privacy is agreed. An empty
        // string stored earlier therefore still triggers a fresh read.
        return TextUtils.isEmpty(result) && isPrivacy;
    }

    private static boolean canRequestPrivateInfo() {
        boolean isBackground = MainApplication.getApplication().isAppInBackground();
        boolean isPrivacy = SplashActivity.isAgreePrivacy();

        return !isBackground && isPrivacy;
    }

    private static boolean canRequestPrivateInfo(String result) {
        boolean isBackground = MainApplication.getApplication().isAppInBackground();
        boolean isPrivacy = SplashActivity.isAgreePrivacy();
        boolean isResultEmpty = TextUtils.isEmpty(result);

        // Example: a non-empty cached value gives false whatever the app state is. An empty cache
        // in the foreground with agreement gives true. An empty cache in the background gives
        // false, and the caller returns the empty cached value.
        return isResultEmpty && !isBackground && isPrivacy;
    }

}
