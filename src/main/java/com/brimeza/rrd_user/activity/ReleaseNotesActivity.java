/*
 * Reuses the web page with the "title" extra as its title and the shared static Constants.URL as
 * its address, so that field must hold the wanted address before this activity starts.
 */
package com.brimeza.rrd_user.activity;

import com.brimeza.rrd_user.util.Constants;

/**
 * 店铺页：标题取 extra "title"，地址由 DistributionShopsActivity 放在 Constants.URL
 */
public class ReleaseNotesActivity extends AllDetailActivity {

    @Override
    protected String pageTitle() {
        return getIntent().getStringExtra("title");
    }

    @Override
    protected String pageUrl() {
        return Constants.URL;
    }
}
