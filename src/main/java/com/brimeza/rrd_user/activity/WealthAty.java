/*
 * Wealth ranking screen: three fixed fragments for yesterday, this week and this month sit in a
 * ViewPager, with tab titles matched to them by position.
 */
package com.brimeza.rrd_user.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.fragment.MonthFragment;
import com.brimeza.rrd_user.fragment.WeekFragment;
import com.brimeza.rrd_user.fragment.YesterDayFragment;

/**
 * 财富排行：昨日 / 本周 / 本月
 */
public class WealthAty extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wealth);
        setStatusBarColor(this);
        Toolbar toolbar = getViewById(R.id.toolbar);
        toolbar.setTitle("财富排行");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewPager pager = getViewById(R.id.pager);
        // Each fragment instance is created once here and handed to the adapter; titles and
        // fragments are paired by array position.
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager(), new String[]{"昨日", "本周", "本月"},
                new YesterDayFragment(), new WeekFragment(), new MonthFragment()));
        TabLayout tabs = getViewById(R.id.tabs);
        // Called after setAdapter so the tabs are built from the adapter's page titles.
        tabs.setupWithViewPager(pager);
    }

    /**
     * 固定页面与标题的分页适配器，WithdrawalRecordActiviy 与 TodayAddActivity 也用它
     */
    static class PagesAdapter extends FragmentPagerAdapter {
        /**
         * Indexed by the same position as pages; it must be at least as long as pages, because
         * getCount uses pages.length while getPageTitle reads titles directly.
         */
        private final String[] titles;
        private final Fragment[] pages;

        PagesAdapter(FragmentManager fm, String[] titles, Fragment... pages) {
            super(fm);
            this.titles = titles;
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
            // that position, so after a restore the manager's own instance is used instead of this
            // one.
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
