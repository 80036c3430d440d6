/*
 * Stand-in for the share SDK, which no package registry serves: it only has the members the app
 * calls, and it sends nothing.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /**
     * Ignored here; the SDK routes share results to listeners through it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
