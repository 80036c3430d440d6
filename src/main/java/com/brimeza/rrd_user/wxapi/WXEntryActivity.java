/*
 * Receives WeChat callbacks through Umeng's WXCallbackActivity, adding nothing of its own.
 */
package com.brimeza.rrd_user.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
