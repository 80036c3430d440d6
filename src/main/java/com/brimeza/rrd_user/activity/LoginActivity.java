/*
 * Entry screen for signing in: one button opens MobileLoginActivity and the "molibe_regBtn" text
 * opens PwdLoginActivity. Back calls exit on the App instance instead of the default handling.
 */
package com.brimeza.rrd_user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeza.rrd_user.App;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.util.Tools;

/**
 * 登录注册界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mobileLoginBtn;
    private TextView pwdText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar before the layout is set.
        Tools.hideStatusBar(this);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        mobileLoginBtn = getViewById(R.id.mobile_loginBtn);
        // This text view leads to PwdLoginActivity in onClick.
        pwdText = getViewById(R.id.molibe_regBtn);
        mobileLoginBtn.setOnClickListener(this);
        pwdText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mobile_loginBtn:
                startActivity(new Intent(this, MobileLoginActivity.class));
                break;
            case R.id.molibe_regBtn:
                startActivity(new Intent(this, PwdLoginActivity.class));
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // super is not called, so the default finish does not run and App.exit handles leaving.
        App.getInstance().exit();
    }

}
