/*
 * Password login screen: it checks the phone number and password, then builds a User and passes it
 * to Tools.loginMethod while a loading dialog shows. The forgot-password link opens
 * ForgetPwdActivity with the typed number. The static ac and dialog fields expose this instance
 * and its loading dialog to other classes, and both are replaced on each onCreate.
 */
package com.brimeza.rrd_user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.bean.User;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.util.Tools;

public class PwdLoginActivity extends BaseActivity implements View.OnClickListener{

    private TextView forgetPwdBtn;                       //忘记密码按钮
    private Button pwdBtn;                               //密码登录按钮
    private EditText Password;                                     //获取密码输入框内容
    private EditText IphoneNum;                                      //获取用户手机号输入内容
    /**
     * Static so other classes can reach the current login screen; the most recent onCreate
     * overwrites it.
     */
    public static Activity ac;
    private Toolbar mToolbar;
    public static Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_login);
        ac = this;
        setStatusBarColor(ac);
        initView();
        // Aliases BaseActivity's mLoading after initView; code outside this class can show or
        // dismiss the same dialog through it.
        dialog = mLoading;


    }
    /**
     * initView()初始化控件
     */
    private void initView() {
        mToolbar = getViewById(R.id.toolbar);
        mToolbar.setTitle("密码登录");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pwdBtn = getViewById(R.id.id_pwd_loginBtn);
        forgetPwdBtn = getViewById(R.id.id_forget_pwdBtn);
        pwdBtn.setOnClickListener(this);
        forgetPwdBtn.setOnClickListener(this);
        Password = findViewById(R.id.password);
        IphoneNum = findViewById(R.id.iphoneNum);
        // Hands both input fields to Tools.getAccountData with this activity as context.
        Tools.getAccountData(ac, IphoneNum, Password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_pwd_loginBtn:
                // The trimmed inputs go into the global Constants before any check, so even a
                // rejected attempt overwrites the stored account and password.
                Constants.ACCOUNT = IphoneNum.getText().toString().trim();
                Constants.PASSWORD = Password.getText().toString().trim();
                // Checks run in order: empty phone, then empty password, then phone format; only
                // the first failure is shown.
                if (TextUtils.isEmpty(Constants.ACCOUNT)) {
                    ToastUtil.show("手机号不能为空！");
                } else if (TextUtils.isEmpty(Constants.PASSWORD)) {
                    ToastUtil.show("密码不能为空！");
                } else {
                    // Format checking is delegated to MobileLoginActivity.isMobileNO.
                    boolean isPhone = MobileLoginActivity.isMobileNO(Constants.ACCOUNT);
                    if (isPhone) {
                        // The dialog is shown before the login call; this class never dismisses
                        // it.
                        dialog.show();
                        User user = new User(Constants.ACCOUNT,
                                Constants.PASSWORD, "",
                                "https://api.app.example/auth/user_login.json", "2");
                        loginByPwd(user,ac);
                    } else {
                        ToastUtil.show("手机号码输入格式不正确，请重新输入");
                    }
                }
                break;
            case R.id.id_forget_pwdBtn:
                Intent intent = new Intent();
                intent.setClass(ac, ForgetPwdActivity.class);
                // Passes the trimmed number, possibly empty, to the reset screen under
                // "newiphone".
                intent.putExtra("newiphone", IphoneNum.getText().toString().trim());
                startActivity(intent);
                break;
        }
    }
    /**
     * 密码登录
     */
    private void loginByPwd(User user,Activity ac) {
        // Login is fully delegated to Tools.loginMethod with the password-login type constant.
        Tools.loginMethod(user, ac, false, Constants.LOGINBYPASSWORD_TYPE, 1);
    }

    /**
     * Shows the same mLoading dialog that the static dialog field points to.
     */
    public void startLoading(){
        mLoading.show();
    }


}
