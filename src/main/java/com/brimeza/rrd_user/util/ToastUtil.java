/*
 * Shows a short toast with the application instance as context, so callers need no Activity at
 * hand.
 */
package com.brimeza.rrd_user.util;

import android.widget.Toast;

import com.brimeza.rrd_user.App;

/**
 * 吐司提示
 */
public class ToastUtil {

    public static void show(String msg) {
        Toast.makeText(App.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }
}
