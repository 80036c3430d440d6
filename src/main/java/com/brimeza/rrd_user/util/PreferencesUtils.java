/*
 * Static helpers that store and read string and boolean values in a single private
 * SharedPreferences file named by Constants.SHAREDPREFERENCES_NAME.
 */
package com.brimeza.rrd_user.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取工具（文件 Constants.SHAREDPREFERENCES_NAME）
 */
public class PreferencesUtils {

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(Constants.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putSharePre(Context context, String key, String value) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // get straight after the put already sees the new value.
        getPref(context).edit().putString(key, value).apply();
    }

    public static void putSharePre(Context context, String key, boolean value) {
        getPref(context).edit().putBoolean(key, value).apply();
    }

    /** 没有保存时返回 "" */
    public static String getSharePreStr(Context context, String key) {
        return getPref(context).getString(key, "");
    }

    /** 没有保存时返回 false */
    public static boolean getSharePreBoolean(Context context, String key) {
        return getPref(context).getBoolean(key, false);
    }
}
