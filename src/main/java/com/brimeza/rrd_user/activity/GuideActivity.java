/*
 * One-time introduction screen. A ViewPager shows one coloured TextView page per slogan, and an
 * inline adapter builds each page on demand. The enter button records that the guide has been seen
 * and then moves on to login.
 */
package com.brimeza.rrd_user.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.util.PreferencesUtils;

/**
 * 首次启动的引导页
 */
public class GuideActivity extends BaseActivity {

    /**
     * TEXTS and COLORS are read at the same position, so both arrays must keep the same length;
     * getCount uses only TEXTS.
     */
    private static final String[] TEXTS = {"店铺收益，随时掌握", "推客排行，一目了然", "一键提现，快速到账"};
    private static final String[] COLORS = {"#ff6600", "#3f9ae8", "#4caf50"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ViewPager pager = getViewById(R.id.guide_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return TEXTS.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is its own view object, so the TextView returned by instantiateItem is
                // exactly what this identity check matches.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(GuideActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextSize(24);
                page.setTextColor(Color.WHITE);
                page.setBackgroundColor(Color.parseColor(COLORS[position]));
                page.setText(TEXTS[position]);
                // PagerAdapter requires the view to be added to the container before it is
                // returned; destroyItem removes that same view when the pager drops the page.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        getViewById(R.id.guide_enter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // StartActivity 读取此标记，之后不再显示引导页
                PreferencesUtils.putSharePre(GuideActivity.this, "isFirstIn", false);
                // Finishing after starting login means pressing back on the login screen does not
                // return to the guide.
                startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
