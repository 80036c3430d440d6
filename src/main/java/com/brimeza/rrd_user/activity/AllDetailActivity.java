/*
 * Full-screen WebView page whose toolbar title and address come from two overridable hooks,
 * pageTitle and pageUrl. Subclasses replace only those hooks, while onCreate keeps the toolbar
 * setup, back navigation and loading steps. The hook's address is passed through
 * OkHttpManager.resolve before it is logged and loaded, and JavaScript is enabled.
 */
package com.brimeza.rrd_user.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;

/**
 * 网页详情：标题取 extra "name"，加载 extra "url"。
 * EditionActivity 与 ReleaseNotesActivity 沿用此页，只换标题和地址。
 */
public class AllDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setStatusBarColor(this);
        Toolbar toolbar = getViewById(R.id.toolbar);
        // The hook runs inside onCreate, so an override can only use state that is already
        // available at that point, such as the intent.
        toolbar.setTitle(pageTitle());
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = getViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页内打开，不跳到外部浏览器
        webView.setWebViewClient(new WebViewClient());
        // The hook's value goes through resolve and then toString, so the address that is logged
        // and loaded is the resolved form rather than the raw string.
        String url = OkHttpManager.resolve(pageUrl()).toString();
        Log.i(Constants.TAG, "网页: " + url);
        webView.loadUrl(url);
    }

    /**
     * Returns null when the intent has no "name" extra, which leaves the toolbar without title
     * text.
     */
    protected String pageTitle() {
        return getIntent().getStringExtra("name");
    }

    protected String pageUrl() {
        return getIntent().getStringExtra("url");
    }
}
