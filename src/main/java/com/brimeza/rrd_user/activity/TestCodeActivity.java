/*
 * Code-based login for the phone number held in Constants.MOBILEPHONE. An image captcha is loaded
 * through OkHttpManager.displayImage. The send button requires the typed captcha, starts a
 * 60-second countdown and requests a verification code for the phone. The login button passes that
 * code to Tools.loginMethod. Static fields let outside code reach this screen: the login callback
 * closes the loading dialog, and the static handler re-enables the captcha image and the send
 * button when image loads post their messages.
 */
package com.brimeza.rrd_user.activity;

import android.app.Dialog;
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
import android.widget.TextView;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.bean.User;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.util.Tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证码登录：手机号来自 Constants.MOBILEPHONE
 */
public class TestCodeActivity extends BaseActivity implements View.OnClickListener {

    /** Tools.loginMethod 的回调（type 0）关闭此加载框 */
    public static Dialog dialog;
    /** 静态，供 handler 消息 1 / 2 恢复可点击 */
    private static ImageView photoImg;
    /**
     * Static for the same reason as photoImg; handler message 2 restores its clickability.
     */
    private static Button mTestCodeBtn;
    private EditText mPhotoCode;
    private EditText mCode;
    private TimeCount mTimeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_code);
        setStatusBarColor(this);
        // Publishes this activity's dialog in the static field before any click can show it, so
        // the login callback closes the dialog of the most recently created instance.
        dialog = mLoading;
        Toolbar toolbar = getViewById(R.id.toolbar);
        toolbar.setTitle("验证码登录");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView phone = getViewById(R.id.test_code_phone);
        phone.setText("验证码将发送至：" + Constants.MOBILEPHONE);
        photoImg = getViewById(R.id.test_code_photo_iv);
        mPhotoCode = getViewById(R.id.test_code_photo_input);
        mCode = getViewById(R.id.test_code_input);
        mTestCodeBtn = getViewById(R.id.test_code_send_btn);
        photoImg.setOnClickListener(this);
        mTestCodeBtn.setOnClickListener(this);
        getViewById(R.id.test_code_login_btn).setOnClickListener(this);
        // Sets 60,000 ms in total with 1,000 ms ticks; onTick shows whole seconds left, so 59,400
        // ms remaining displays as 59.
        mTimeCount = new TimeCount(60 * 1000, 1000);
        // Type 0 loads the first captcha without relying on a handler message; setOnClickListener
        // has already made the image clickable.
        displayPhoto(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.test_code_photo_iv:
                // 图片加载完成后由 handler 消息 1 恢复可点击
                photoImg.setClickable(false);
                displayPhoto(1);
                break;
            case R.id.test_code_send_btn:
                // The input is trimmed, so text made only of whitespace counts as empty.
                String photoCode = mPhotoCode.getText().toString().trim();
                if (TextUtils.isEmpty(photoCode)) {
                    ToastUtil.show("图片验证码不能为空！");
                } else {
                    // The countdown starts before the request is sent, so the button stays
                    // disabled for the full minute whether the request succeeds or fails.
                    mTimeCount.start();
                    sendTestCode(photoCode);
                }
                break;
            case R.id.test_code_login_btn:
                String code = mCode.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.show("验证码不能为空！");
                } else {
                    // Shown here and left open; Tools.loginMethod's callback reaches it through
                    // the static field and dismisses it.
                    dialog.show();
                    // The phone number comes from the shared constant, not from any input on this
                    // screen; only the typed code comes from the user.
                    Tools.loginMethod(new User(Constants.MOBILEPHONE, "", code, Constants.SEND_LOGIN, "1"),
                            this, false, Constants.LOGINBYIPHONE_TYPE, 0);
                }
                break;
        }
    }

    private void sendTestCode(String photoCode) {
        Map<String, String> map = new HashMap<>();
        map.put("mobile", Constants.MOBILEPHONE);
        map.put("type", "1");
        map.put("captcha", photoCode);
        OkHttpManager.postAsync(Constants.SEND_TESTCODE, map, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // A timeout is detected by matching the exception's text, so only an exception
                // whose text names SocketTimeoutException gets the timeout message; every other
                // IOException gets the generic failure text.
                ToastUtil.show(e.toString().contains("java.net.SocketTimeoutException") ? "请求超时！" : "验证码发送失败");
            }

            @Override
            public void requestSuccess(String result) {
                try {
                    // Only "message" is read, and it is shown whatever the response code is; a
                    // response without that field throws JSONException, which is only printed, so
                    // no toast appears.
                    String msg = new JSONObject(result).getString("message");
                    Log.i(Constants.TAG, msg);
                    ToastUtil.show(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * type 0 打开时，1 点击图片，2 倒计时结束；1、2 加载后 OkHttpManager 发送同号消息
     */
    private void displayPhoto(int type) {
        try {
            // The type is passed through so that OkHttpManager can post the matching handler
            // message; an IOException from this call is only printed.
            OkHttpManager.displayImage(photoImg, Constants.CAPTCHA_IMAGE, R.mipmap.default_photo_code, type);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so that neither onTick nor onFinish touches the views after the
        // activity is destroyed.
        mTimeCount.cancel();
        super.onDestroy();
    }

    class TimeCount extends CountDownTimer {
        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled again on every tick rather than once, so a message 2 that arrives
            // mid-countdown is undone by the next tick.
            mTestCodeBtn.setClickable(false);
            mTestCodeBtn.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            // 换一张图片验证码；按钮由 handler 消息 2 恢复可点击
            displayPhoto(2);
            // The button shows the retry label but stays unclickable until the new captcha image
            // has loaded.
            mTestCodeBtn.setText("重新验证");
        }
    }

    /**
     * 消息 1 恢复图片可点击，消息 2 恢复获取验证码按钮
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message number, including 0, is ignored.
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
