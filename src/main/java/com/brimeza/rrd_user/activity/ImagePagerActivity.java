/*
 * Full-screen image browser. The intent supplies a list of image addresses and a starting index,
 * and a ViewPager builds one Fresco view per address on demand. A text indicator shows the current
 * position as "n/total"; it is updated on every page change and once directly after the start page
 * is set.
 */
package com.brimeza.rrd_user.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeza.rrd_user.R;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图浏览：extra "image_urls"（ArrayList<String>），从 "image_index" 开始
 */
public class ImagePagerActivity extends BaseActivity {

    private List<String> urls;
    private TextView indicator;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        setStatusBarColor(this);
        Toolbar toolbar = getViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Unchecked cast, so the extra must be a serializable List of String; a missing extra
        // falls back to an empty list, making getCount return zero instead of failing.
        urls = (List<String>) getIntent().getSerializableExtra("image_urls");
        if (urls == null) {
            urls = new ArrayList<>();
        }
        // The index is not range-checked here; ViewPager.setCurrentItem clamps it to the pages
        // that exist.
        int index = getIntent().getIntExtra("image_index", 0);
        indicator = getViewById(R.id.image_pager_indicator);
        ViewPager pager = getViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                SimpleDraweeView image = new SimpleDraweeView(ImagePagerActivity.this);
                // FIT_CENTER keeps the whole image visible inside the page and preserves its
                // aspect ratio.
                image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                image.setImageURI(urls.get(position));
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        pager.setCurrentItem(index);
        // Called directly because selecting the page that is already current, such as index 0,
        // raises no onPageSelected event, and the indicator would otherwise stay blank.
        showIndicator(pager.getCurrentItem());
    }

    private void showIndicator(int position) {
        // Position is zero-based, so page 0 of 5 images shows "1/5"; an empty list shows "1/0".
        indicator.setText((position + 1) + "/" + urls.size());
    }
}
