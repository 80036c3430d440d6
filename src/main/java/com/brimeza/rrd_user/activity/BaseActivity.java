/*
 * Base activity that registers each instance in App's activity list for as long as it lives and
 * creates one loading dialog per activity for subclasses to show and dismiss. It also offers a
 * generic view lookup and a status-bar tint helper.
 */
package com.brimeza.rrd_user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.brimeza.rrd_user.App;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.util.Tools;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Activity基类：加载框、查找控件、状态栏颜色
 */
public class BaseActivity extends AppCompatActivity {

    protected Dialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the removal in onDestroy; subclasses must call super in both methods so that
        // App.exit can reach every open page.
        App.getInstance().addActivity(this);
        // Created after super.onCreate so the dialog gets a ready activity context; some
        // subclasses copy this reference into their own static dialog field.
        mLoading = Tools.createLoadingDialog(this);
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * The generic return type lets callers assign the result to any View subtype without a cast; a
     * mismatched type fails with ClassCastException at run time.
     */
    public <T extends View> T getViewById(int id) {
        return findViewById(id);
    }

    /**
     * 设置状态栏颜色
     */
    public void setStatusBarColor(Activity ac) {
        SystemBarTintManager tintManager = new SystemBarTintManager(ac);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.colorPrimaryDark);
    }
}
