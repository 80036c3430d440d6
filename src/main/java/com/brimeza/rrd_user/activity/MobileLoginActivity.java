/*
 * Collects a mobile number and opens TestCodeActivity once the number passes an 11-digit format
 * check. initView wires the toolbar back arrow to finish() and the next button to onClick. onClick
 * reads the field, stores the text in Constants.MOBILEPHONE, and then either starts the next
 * screen or shows a format error toast.
 */
package com.brimeza.rrd_user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 输入手机页面
 */

public class MobileLoginActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar mToolbar;
    private EditText mPhone;
    private Button nextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_login);
        setStatusBarColor(this);
        initView();
    }

    /**
     * Runs after setContentView in onCreate, because getViewById looks views up in the inflated
     * layout.
     */
    private void initView() {
        mToolbar = getViewById(R.id.toolbar);
        mToolbar.setTitle("手机登录");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.back);
        mToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );


        mPhone = getViewById(R.id.id_input_phone);


        nextBtn = getViewById(R.id.input_phone_nextBtn);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.input_phone_nextBtn:
                String phone = mPhone.getText().toString();
                // An empty field stops here with a toast, so nothing is stored and the regex check
                // never runs.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.show("手机号不能为空！");
                    break;
                }
                boolean isPhone = isMobileNO(phone);
                // The text is stored before the format check, so the shared constant holds the
                // last non-empty entry whether or not it passed.
                Constants.MOBILEPHONE = phone;
                if (isPhone) {
                    startActivity(new Intent(
                            MobileLoginActivity.this,TestCodeActivity.class
                    ));
                } else {
                    ToastUtil.show("手机号码输入格式不正确，请重新输入");
                }
                break;
            default:
                break;
        }
    }

    //1.验证手机格式是否正确(正则)
    public static boolean isMobileNO(String mobiles) {
        String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3/5/7/8中的一个,//"\\d{9}"代表后面是9位数字
        // 判断手机号码是否合法
        Pattern pattern = Pattern.compile(telRegex);
        Matcher matcher = pattern.matcher(mobiles);
        // matches() must fit the whole input, not a substring: "13812345678" passes, "12812345678"
        // fails on the second digit, "1381234567" fails on length, and a leading "+86" or any
        // space also fails.
        return matcher.matches();
    }
}
