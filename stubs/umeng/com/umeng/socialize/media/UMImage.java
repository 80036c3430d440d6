/*
 * Stand-in for the share SDK, which no package registry serves: it only has the members the app
 * calls, and it sends nothing.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    /**
     * Both arguments are ignored here; the SDK's UMImage keeps the image.
     */
    public UMImage(Context context, String url) {
    }
}
