/*
 * Reuses the web page, taking its title from the "title" extra and choosing between two fixed
 * addresses by comparing that title.
 */
package com.brimeza.rrd_user.activity;

import com.brimeza.rrd_user.util.Constants;

/**
 * 申请页 / 版本说明：标题取 extra "title"，"版本说明" 加载版本信息，否则加载申请页
 */
public class EditionActivity extends AllDetailActivity {

    @Override
    protected String pageTitle() {
        return getIntent().getStringExtra("title");
    }

    @Override
    protected String pageUrl() {
        // The constant comes first in equals, so a missing title selects the apply page instead of
        // throwing.
        return "版本说明".equals(pageTitle()) ? Constants.VERSION_INFO : Constants.RRD_APPLY;
    }
}
