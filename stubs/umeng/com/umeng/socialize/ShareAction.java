/*
 * Stand-in for the share SDK, which no package registry serves: it only has the members the app
 * calls, and it sends nothing.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private UMWeb web;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /** Logs what would be shared and reports success; nothing is sent. */
    public void share() {
        Log.i("UMShare", "platform=" + platform + " title=" + web.getTitle()
                + " description=" + web.getDescription() + " link=" + web.toUrl());
        if (listener != null) {
            listener.onStart(platform);
            // Called at once here; the SDK calls back after the share ends.
            listener.onResult(platform);
        }
    }
}
