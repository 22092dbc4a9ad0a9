/*
 * Saves single string values, each in its own SharedPreferences file named by prefixing the key,
 * always under the entry "data". For example, key "token" maps to the file "FishStoreKey_token".
 */
package com.calledor.yanxuan.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class Store {
    private static String keyPrefix = "FishStoreKey_";
    //存储字符串
    @SuppressLint("WrongConstant")
    public static void set(Context context, String key, String value){
        key = keyPrefix+key;
        SharedPreferences msp = context.getApplicationContext().getSharedPreferences(key, Context.MODE_APPEND);
        SharedPreferences.Editor editor = msp.edit();
        editor.putString("data", value);
        // commit writes synchronously, so a get right after set sees the new value.
        editor.commit();
    }
    //读取字符串：如果不存在，则为空字符串
    @SuppressLint("WrongConstant")
    public static String get(Context context, String key){
        key = keyPrefix+key;
        SharedPreferences msp = context.getApplicationContext().getSharedPreferences(key, Context.MODE_APPEND);
        return msp.getString("data", "");
    }
}
