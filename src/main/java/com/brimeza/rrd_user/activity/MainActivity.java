/*
 * Main screen that hosts the shop and me fragments in a FragmentTabHost, first running
 * Tools.automatic_logon when started with isAutoLogin true. It stores itself in the static ac
 * field so other screens can finish it, as the settings screen does after logout. On create it
 * also requests the bank list and only logs the reply. Back must be pressed twice within two
 * seconds to move to the home screen.
 */
package com.brimeza.rrd_user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.bean.Tab;
import com.brimeza.rrd_user.fragment.MeFragment;
import com.brimeza.rrd_user.fragment.ShopFragment;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity {

    private FragmentTabHost mTabHost;
    /**
     * Set in onCreate before initView, which passes it to automatic_logon, the inflater and the
     * tab host.
     */
    public  static Activity ac;
    private LayoutInflater mLayoutInflater;
    private List<Tab> tabs = new ArrayList<>(3);
    private long mExitTime;
    private boolean isAutoLogin=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ac=this;
        setStatusBarColor(this);
        Intent intent = getIntent();
        // Only a launch carrying this extra can turn auto login on; otherwise it stays false.
        if (intent != null && intent.hasExtra("isAutoLogin")) {
            isAutoLogin=  getIntent().getBooleanExtra("isAutoLogin",false);
        }
        initView();


        testGetBanklist();
    }

    private void testGetBanklist() {
        OkHttpManager.getAsync("https://api.example/member/banks.json", new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {

            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG,"result:"+result);
            }
        });
    }

    private void initView() {
        if(isAutoLogin) {
            Log.i(Constants.TAG, "initView: 111111");
            Tools.automatic_logon(ac);
        }

        mLayoutInflater = LayoutInflater.from(ac);
        mTabHost = getViewById(android.R.id.tabhost);
        // Must run before addTab, since the tab fragments go into the realtabcontent container.
        mTabHost.setup(ac, getSupportFragmentManager(), R.id.realtabcontent);
        Tab tab_shop = new Tab(R.string.tab_shop, R.drawable.tab_icon_store_selector, ShopFragment.class);
        Tab tab_me = new Tab(R.string.tab_me, R.drawable.tab_icon_me_selector, MeFragment.class);
        tabs.add(tab_shop);
        tabs.add(tab_me);
        for (Tab tab : tabs) {
            // Each tab's tag is its title text, which is what onTabChanged receives as tabId.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(getString(tab.getTitle())).setIndicator(buildIndicator(tab));
            mTabHost.addTab(tabSpec, tab.getFragment(), null);
        }
        // Selected before the listener is attached, so showing the shop tab first does not trigger
        // getIncome.
        mTabHost.setCurrentTab(0);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                switch (tabId) {
                    // Matches only while R.string.tab_shop resolves to this exact text.
                    case "店铺":
                        ShopFragment.getIncome();
                        break;
                }
            }
        });
    }

    private View buildIndicator(Tab tab) {
        // Inflated with no parent; the tab host takes it as the indicator view.
        View view = mLayoutInflater.inflate(R.layout.tab_indicator, null);
        ImageView img = view.findViewById(R.id.tab_img);
        TextView text = view.findViewById(R.id.tab_text);
        img.setBackgroundResource(tab.getIcon());
        text.setText(tab.getTitle());
        return view;
    }

    @Override
    public void onBackPressed() {
        // mExitTime starts at 0, so the first press always shows the hint. A second press 1500 ms
        // later opens the home screen, while one 2500 ms later just shows the hint again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(ac, "再按一次退出程序", Toast.LENGTH_LONG).show();
            mExitTime = System.currentTimeMillis();
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // Only sends the user to the launcher; this activity is not finished.
            startActivity(home);
        }

    }

}
