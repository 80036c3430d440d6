/*
 * Sets a password for the number in Constants.MOBILEPHONE: both entries must match, then a User is
 * passed to Tools.loginMethod with the password-login type while a loading dialog shows. A
 * mismatch clears both fields and refocuses the first one. The public handler's message 0 later
 * dismisses the dialog, opens MainActivity and finishes this screen; the static dialog field
 * exposes mLoading to other classes.
 */
package com.brimeza.rrd_user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.bean.User;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.util.Tools;

public class SettingsPwdActivity extends BaseActivity implements View.OnClickListener {

    private Button submitBtn;
    private EditText Password;
    private EditText Passwordtwo;
    private Activity ac;
    private Toolbar mToolbar;

    /**
     * Static alias of mLoading, set in onCreate after initView, reachable from other classes.
     */
    public static Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_pwd);
        ac = this;
        setStatusBarColor(ac);
        initView();
        dialog = mLoading;
    }

    private void initView() {
        mToolbar = getViewById(R.id.toolbar);
        mToolbar.setTitle("密码设置");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitBtn = getViewById(R.id.id_settings_pwdBtn);
        submitBtn.setOnClickListener(this);
        Password = getViewById(R.id.password);
        Passwordtwo = getViewById(R.id.passwordtwo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_settings_pwdBtn:
                PasswordLogin();
                break;
        }
    }

    private void PasswordLogin() {
        // Raw texts are compared untrimmed, so "abc " and "abc" count as a mismatch even though
        // trimming would make them equal.
        String password = Password.getText().toString();
        String confirmPassword = Passwordtwo.getText().toString();
        // The empty check fires only when both fields are empty once trimmed, as the value sent
        // is; if just one is empty the mismatch branch handles it instead.
        if (TextUtils.isEmpty(password.trim()) && TextUtils.isEmpty(confirmPassword.trim())) {
            ToastUtil.show("密码不允许为空");
        } else {
            // Equal texts such as "pass1" and "pass1" proceed to login; any difference, including
            // case, goes to the mismatch branch.
            if (password.equals(confirmPassword)) {
                dialog.show();
                // The value sent is the first field trimmed, not the compared raw string.
                User user = new User(Constants.MOBILEPHONE,
                        Password.getText().toString().trim(), "",
                        "https://api.app.example/auth/user_login.json", "3");
                Tools.loginMethod(user, ac, false, Constants.LOGINBYPASSWORD_TYPE, 3);
            } else {
                ToastUtil.show("两次输入的密码不正确！请重新输入。");
                setPassword();// 把输入框置空
            }
        }
    }

    /**
     * Clears both fields and moves focus to the first one, so the user re-enters both from the
     * start.
     */
    public void setPassword() {
        Password.setFocusable(true);
        Password.setFocusableInTouchMode(true);
        Password.requestFocus();
        Password.setText("");
        Passwordtwo.setText("");
    }

    /**
     * Public so code outside this class can post message 0; any other what value is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Dismiss before finishing so the dialog is not left attached to a finished
                    // window.
                    mLoading.dismiss();
                    startActivity(new Intent(ac, MainActivity.class));
                    SettingsPwdActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };
}
