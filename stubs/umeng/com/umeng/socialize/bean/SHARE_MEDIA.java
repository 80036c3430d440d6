/*
 * Stand-in for the share SDK, which no package registry serves: it only has the members the app
 * calls, and it sends nothing.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SMS
}
