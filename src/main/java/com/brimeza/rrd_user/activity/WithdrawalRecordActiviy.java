/*
 * Builds the withdrawal record screen: a toolbar whose back arrow closes the activity, a search
 * button that opens WithdrawalRecordSearchActiviy, and a ViewPager of three
 * WithdrawalRecordFragment pages linked to a TabLayout. Each page gets its own status filter
 * through newInstance, so switching tabs moves between separate fragments rather than refiltering
 * one list.
 */
package com.brimeza.rrd_user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.fragment.WithdrawalRecordFragment;

/**
 * 提现记录：全部 / 成功 / 失败，右上角搜索
 */
public class WithdrawalRecordActiviy extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal_record);
        setStatusBarColor(this);
        Toolbar toolbar = getViewById(R.id.toolbar);
        toolbar.setTitle("提现记录");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getViewById(R.id.withdrawal_record_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WithdrawalRecordActiviy.this, WithdrawalRecordSearchActiviy.class));
            }
        });
        // The titles array and the fragments are passed in the same order, so the title at index i
        // belongs to the fragment built with filter i.
        ViewPager pager = getViewById(R.id.pager);
        // 页码即状态筛选：0 全部，1 成功，2 失败
        pager.setAdapter(new WealthAty.PagesAdapter(getSupportFragmentManager(), new String[]{"全部", "成功", "失败"},
                WithdrawalRecordFragment.newInstance(0), WithdrawalRecordFragment.newInstance(1),
                WithdrawalRecordFragment.newInstance(2)));
        TabLayout tabs = getViewById(R.id.tabs);
        // The tabs are linked only after the pager has its adapter, so they can be built from its
        // pages at once.
        tabs.setupWithViewPager(pager);
    }
}
