/*
 * Splash screen: it hides the status bar, plays the tween_scale animation on the background, and
 * on its end chooses the next screen and finishes itself. A first launch, judged by the
 * "isFirstIn" preference, goes to GuideActivity; otherwise a true "isExit" preference sends the
 * user to MainActivity with isAutoLogin set, and anything else goes to LoginActivity.
 */
package com.brimeza.rrd_user.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.PreferencesUtils;
import com.brimeza.rrd_user.util.Tools;

public class StartActivity extends BaseActivity implements Animation.AnimationListener {

    private RelativeLayout tweenBg;       // 启动动画背景
    /**
     * Read once in initView, before the animation starts, and used when it ends.
     */
    private boolean isFirstIn = false;
    private SharedPreferences sp;       // 保存用户是否第一次进入

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.hideStatusBar(this);//隐藏状态栏，不占位置
        setContentView(R.layout.activity_start);
        initView();
        doStartAnimation(R.anim.tween_scale);// 启动动画
    }

    /**
     * 初始化控件
     */
    private void initView() {
        tweenBg = getViewById(R.id.id_start_bg);
        sp = getSharedPreferences(Constants.SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        // Defaults to true, so a missing "isFirstIn" value counts as a first launch; this class
        // only reads the flag.
        isFirstIn = sp.getBoolean("isFirstIn", true);
    }


    /**
     * 启动动画，结束后跳转
     */
    private void doStartAnimation(int animResId) {
        Animation anim = AnimationUtils.loadAnimation(this, animResId);
        // The listener is attached before starting, so onAnimationEnd is sure to fire and trigger
        // navigation.
        anim.setAnimationListener(this);
        // Keeps the final frame visible until the next screen replaces this one.
        anim.setFillAfter(true);
        tweenBg.startAnimation(anim);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        boolean isExit;
        Intent intent = new Intent();
        if (isFirstIn) {
            // 首次启动跳转至引导页面
            intent.setClass(StartActivity.this, GuideActivity.class);
        } else {
            // Read only when the launch is not the first one.
            isExit = PreferencesUtils.getSharePreBoolean(this, "isExit");
            if (isExit) {
                intent.setClass(StartActivity.this, MainActivity.class);
                intent.putExtra("isAutoLogin", true);
            } else {
                intent.setClass(StartActivity.this, LoginActivity.class);
            }
        }
        StartActivity.this.startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back from the next screen
        // does not return here.
        StartActivity.this.finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
