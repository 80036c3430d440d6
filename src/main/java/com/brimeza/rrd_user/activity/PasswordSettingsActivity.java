/*
 * Changes the user's password from the old password plus a new one typed twice. onClick first
 * checks that the two trimmed new entries are equal and then that they are at least six
 * characters, calling setPassword to clear them when either check fails. Otherwise it builds a
 * JSON object of the three fields, encrypts it with AESCipher and posts the result as the single
 * data parameter. The response code decides the outcome: 0 shows the message and closes the
 * screen, 1 shows the message and keeps the screen open.
 */
package com.brimeza.rrd_user.activity;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.util.AESCipher;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordSettingsActivity extends BaseActivity implements View.OnClickListener {

    private AppBarLayout mIdAppBarLayout;
    private Toolbar mToolbar;
    private EditText mIdOldPassword;
    private EditText mIdNewPassword1;
    private EditText mIdNewPassword2;
    private Button mIdConfirmButton;
    /**
     * Holds this activity so the network callback can call finish() on it.
     */
    private PasswordSettingsActivity ac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);
        // Set before setStatusBarColor, which receives it, and before any request whose callback
        // finishes it.
        ac=this;
        setStatusBarColor(ac);
        // Must run before setSupportActionBar and the navigation setup, because it assigns
        // mToolbar.
        initView();
        setSupportActionBar(mToolbar);
        setTitle("密码重置");
        mToolbar.setNavigationIcon(R.mipmap.back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mIdAppBarLayout = findViewById(R.id.id_appBarLayout);
        mToolbar = findViewById(R.id.toolbar);
        mIdOldPassword = findViewById(R.id.id_old_password);
        mIdNewPassword1 = findViewById(R.id.id_new_password1);
        mIdNewPassword2 = findViewById(R.id.id_new_password2);
        mIdConfirmButton = findViewById(R.id.id_Confirm_button);

        mIdConfirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_Confirm_button:
                //MODIFY  修改
                if (!(mIdNewPassword1.getText().toString().trim()).equals(mIdNewPassword2.getText().toString().trim())) {
                    //两次输入的密码不一致
                    ToastUtil.show("两次输入的密码不正确！请重新输入。");
                    // A mismatch such as "abc123" against "abc124" shows the toast and empties
                    // both new fields, leaving the old password as typed.
                    setPassword();
                } else if (mIdNewPassword1.getText().toString().trim().length()<6
                        || mIdNewPassword2.getText().toString().trim().length()<6){
                    // Reached only when the entries are equal, so both tests check one value:
                    // "12345" fails and "123456" passes. Trimming comes first, so "  12345 " also
                    // counts as 5 characters.
                    ToastUtil.show("密码格式不正确！（密码长度需要大于6位数)!");
                    setPassword();
                }else {
                    // mLoading is inherited from BaseActivity; it is shown here and dismissed in
                    // both callbacks.
                    mLoading.show();
                    HashMap<String,String> params = null;
                    try {
                        // All three values are trimmed, matching the values the checks above
                        // compared.
                        Map<String, String> map = new HashMap<>();
                        map.put("old_password", mIdOldPassword.getText().toString().trim());
                        map.put("new_password", mIdNewPassword1.getText().toString().trim());
                        map.put("second_password", mIdNewPassword2.getText().toString().trim());
                        JSONObject jsonObject = new JSONObject(map);
                        //AES加密
                        byte[] cipherBytes= AESCipher.Encrypt(jsonObject.toString(),"AES_KEY_16_CHARS");
                        String data = new String(cipherBytes, "UTF-8");
                        params= new HashMap<>();
                        params.put("data",data);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    OkHttpManager.postAsync("https://api.shop.example/user/update_passwd.json", params,
                            new OkHttpManager.DataCallback() {
                                @Override
                                public void requestFailure(Call call, IOException e) {
                                    mLoading.dismiss();
                                    if (e.toString().contains("java.net.SocketTimeoutException")) {
                                        ToastUtil.show("请求超时！");
                                    }
                                    ToastUtil.show("请求超时");
                                }
                                @Override
                                public void requestSuccess(String result) {
                                    mLoading.dismiss();
                                    //解析
                                    try {
                                        Log.i(Constants.TAG, "修改密码:"+result);
                                        JSONObject obj=new JSONObject(result);
                                        String msg = obj.getString("message");
                                        // code is read as text and then parsed, so a server value
                                        // of 0 and one of "0" both give 0.
                                        int code = Integer.parseInt(obj.getString("code"));
                                        // Codes other than 0 and 1 show no toast; their message is
                                        // only logged below.
                                        switch(code) {
                                            case 0:
                                                ToastUtil.show(msg);
                                                ac.finish();
                                                break;
                                            case 1:
                                                ToastUtil.show(msg);
                                                break;
                                        }
                                        Log.i(Constants.TAG,msg);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                break;
        }
    }

    /**
     * Empties both new-password fields and moves focus to the first so the user can retype. The
     * two setFocusable calls come first so that requestFocus can take effect.
     */
    public void setPassword(){
        mIdNewPassword1.setFocusable(true);
        mIdNewPassword1.setFocusableInTouchMode(true);
        mIdNewPassword1.requestFocus();
        mIdNewPassword1.setText("");
        mIdNewPassword2.setText("");
    }

}
