/*
 * Stand-in for the share SDK, which no package registry serves: it only has the members the app
 * calls, and it sends nothing.
 */
package com.umeng.weixin.callback;

import android.app.Activity;

/**
 * Empty here, unlike the SDK's class, which handles WeChat's replies.
 */
public class WXCallbackActivity extends Activity {
}
