/*
 * Resets a forgotten password by phone number: the screen opens with the number from the
 * "newiphone" extra and loads a picture captcha. It then requests an SMS code using that captcha,
 * and finally posts the number, new password and SMS code as AES-encrypted JSON. Requesting a code
 * starts a 60-second TimeCount that locks the code button and, when it ends, reloads the captcha.
 * The captcha image and code button are static so the static handler can re-enable them on
 * messages 1 and 2, so they refer to the views of the most recently created screen.
 */
package com.brimeza.rrd_user.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.util.AESCipher;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码界面
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {


    private static   Button mFinishBtn;
    private EditText mPhotoCode;
    /**
     * Static, like mTestCodeBtn, so the static handler can reach it; initView overwrites it for
     * each new instance.
     */
    private static   ImageView photoImg;
    private TimeCount mTimeCount;
    private static  Button mTestCodeBtn;
    private Toolbar mToolbar;
    private Activity ac;
    private String newiphone;
    private EditText Iphone;
    private EditText Captcha;
    private EditText Newpassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ac=this;
        setContentView(R.layout.activity_forget_pwd);
        setStatusBarColor(this);
         // initView calls length() on this value, so the starting intent must carry a non-null
         // "newiphone" extra.
         newiphone = getIntent().getStringExtra("newiphone");
        initView();
        //加载图片验证照片
        displayPhoto(0);
    }

    private void initView() {
        mToolbar = getViewById(R.id.toolbar);
        mToolbar.setTitle("找回密码");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 60 000 ms with a tick every 1000 ms gives one minute, and the button text counts down in
        // whole seconds.
        mTimeCount = new TimeCount(60 * 1000, 1000);
        mTestCodeBtn = getViewById(R.id.id_reset_testCodeBtn);
        mFinishBtn = getViewById(R.id.id_finish_btn);
        Iphone = getViewById(R.id.iphone);
        Captcha = getViewById(R.id.captcha);
        Newpassword = getViewById(R.id.newpassword);
         photoImg = getViewById(R.id.id_photoCode_iv);
        mPhotoCode = getViewById(R.id.id_input_photoCode);
        mTestCodeBtn.setOnClickListener(this);
        photoImg.setOnClickListener(this);
        mFinishBtn.setOnClickListener(this);
        Iphone.setText(newiphone);
        // Puts the cursor after the prefilled number, e.g. at index 11 for an 11-digit number.
        Iphone.setSelection(newiphone.length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_photoCode_iv:
                // The image stays unclickable until the handler gets a message with what 1, so
                // further taps do nothing until then.
                photoImg.setClickable(false);
                displayPhoto(3);
                break;
            case R.id.id_reset_testCodeBtn:
                String photoCode = mPhotoCode.getText().toString();
                // Without a picture captcha no SMS request is made and the countdown does not
                // start.
                if (TextUtils.isEmpty(photoCode)) {
                    ToastUtil.show("图片验证码不能为空！");
                } else {
                    // The countdown starts before the request, so the button is locked even if
                    // sending fails.
                    mTimeCount.start();
                    sendTestCode(photoCode);
                }
                break;
            case R.id.id_finish_btn:
                // The entered number and password go into the shared Constants fields before the
                // length check, so they are stored even when the password is then rejected.
                Constants.ACCOUNT = Iphone.getText().toString();
                Constants.PASSWORD = Newpassword.getText().toString();
                String captcha = Captcha.getText().toString();
                // Length is counted after trimming. "abc12" (5) is rejected and the field is
                // cleared by setPassword, while " abc123 " trims to 6 and passes, though the
                // untrimmed text is what gets sent.
                if (Newpassword.getText().toString().trim().length() < 6) {
                    ToastUtil.show("密码格式不正确!（密码长度需要大于6位数)!");
                    setPassword();
                } else {

                    HashMap<String, String> params = null;
                    try {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("mobile", Constants.ACCOUNT);
                        map.put("new_password", Constants.PASSWORD);
                        map.put("captcha", captcha);
                        // The three fields are serialized to one JSON object, encrypted with
                        // AESCipher, turned back into a UTF-8 string and sent as the single form
                        // field "data". If any step throws, the trace is printed and params stays
                        // null.
                        JSONObject jsonObject = new JSONObject(map);
                        String key = "YOUR_AES_KEY_16B";
                        byte[] cipherBytes = AESCipher.Encrypt(jsonObject.toString(), key);// 加密
                        String data = new String(cipherBytes, "UTF-8");//转换成字符串
                        params = new HashMap<String, String>();
                        params.put("data", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Replies are handled in requestFailure and requestSuccess below, and both
                    // dismiss the inherited mLoading dialog.
                    OkHttpManager.postAsync("https://api.example/auth/retrieve_passwd.json", params,
                            new OkHttpManager.DataCallback() {
                                @Override
                                public void requestFailure(Call call, IOException e) {
                                    mLoading.dismiss();
                                    //判断访问超时的异常
                                    if(e.toString().contains("java.net.SocketTimeoutException")){
                                        ToastUtil.show("请求超时！");
                                    }
                                }

                                @Override
                                public void requestSuccess(String result) {
                                    ForgetPwdActivity.this.mLoading.dismiss();
                                    JSONObject obj;
                                    try {
                                        obj = new JSONObject(result);
                                        String msg = obj.getString("message");
                                        // The server sends code as a string, so it is parsed. 0
                                        // shows the message and closes this screen, 1 only shows
                                        // it, and any other code is just logged.
                                        int code = Integer.parseInt(obj.getString("code"));
                                        System.out.println(code);
                                        switch (code) {
                                            case 0: //修改成功跳转
                                                ToastUtil.show(msg);
                                                finish();
                                                break;
                                            case 1:
                                                ToastUtil.show(msg);

                                                break;
                                        }
                                        Log.i(Constants.TAG, msg);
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
     * Posts the trimmed number, type "1" and the picture captcha. On success the server's message
     * is shown whatever its code, and a failed post is resent once.
     */
    private   void sendTestCode( String photoCode) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", Iphone.getText().toString().trim() );
        map.put("type", "1");
        map.put("captcha", photoCode);
        OkHttpManager.postAsync("https://api.example/sendMessage.json", map, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // A call can run only once, so a fresh copy of it is sent again, off the main
                // thread; its reply is read and dropped.
                call.clone().enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e1) {
                        e1.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.body().string();
                    }
                });
            }

            @Override
            public void requestSuccess(String result) {

                try {
                    JSONObject object = new JSONObject(result);
                    String msg = object.getString("message");
                    Log.i(Constants.TAG,msg);
                    ToastUtil.show(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The countdown would otherwise keep ticking on the views of this closed screen.
        mTimeCount.cancel();
        super.onDestroy();
    }

    /**
     * Makes the password field focusable, moves focus to it and empties it so the user can retype
     * after a rejected password.
     */
    public void setPassword() {
        Newpassword.setFocusable(true);
        Newpassword.setFocusableInTouchMode(true);
        Newpassword.requestFocus();
        Newpassword.setText("");
    }

    private void loginByResetPwd(String mobile, String new_password, String captcha) {
    }

    private void requestResetPwd(String url, Map<String, String> params) {
    }


    /**
     * The type value (0 at start, 3 on a tap, 4 when the countdown ends) is only passed on to
     * displayImage together with the default_photo_code drawable; an IOException is printed.
     */
    private void displayPhoto(int type) {
        try {
            OkHttpManager.displayImage(photoImg, "https://api.example/captcha_img", R.mipmap.default_photo_code, type);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Countdown tied to the code button. It only ever disables the button, and clickability comes
     * back only through the handler's message 2.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }


        @Override
        public void onTick(long millisUntilFinished) {
            // Set on every tick; e.g. 45 000 ms left shows "45秒", since the integer division drops
            // the milliseconds.
            mTestCodeBtn.setClickable(false);
            mTestCodeBtn.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            // Loads a fresh picture captcha and relabels the button, but leaves it unclickable
            // until a message 2 arrives.
            displayPhoto(4);
            mTestCodeBtn.setText("重新验证");
        }

    }

    /**
     * Messages with what 1 re-enable the captcha image and messages with what 2 re-enable the code
     * button; other values are ignored.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    photoImg.setClickable(true);
                    break;
                case 2:
                    mTestCodeBtn.setClickable(true);
                    break;
            }

        }
    };
}
