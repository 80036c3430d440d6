/*
 * Provides static helpers for a fullscreen flag, a loading dialog, app version lookups, saving
 * bitmaps to the media store, and the login flow. Login runs loginMethod then requestLogin: the
 * user's fields become a JSON object, which is encrypted with Constants.AES_KEY and posted as one
 * "data" field through OkHttpManager. The callback first dismisses the calling screen's static
 * dialog. On code 0 it decrypts the response, stores the member id in Constants and in
 * preferences, and for password logins also stores the encrypted account and password.
 * getAccountData and automatic_logon read those stored values back and decrypt them with the same
 * key, so both sides must stay in step.
 */
package com.brimeza.rrd_user.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brimeza.rrd_user.App;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.activity.PwdLoginActivity;
import com.brimeza.rrd_user.activity.SettingsPwdActivity;
import com.brimeza.rrd_user.activity.TestCodeActivity;
import com.brimeza.rrd_user.bean.User;
import com.brimeza.rrd_user.fragment.ShopFragment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * *
 * @Description: 工具类
 */

public class Tools {
    /**
     * Cached across calls and replaced by loadingDialog when a different activity asks, so it
     * belongs to only one activity at a time.
     */
    private static Dialog mLoading;
    /**
     * Opened lazily by saveImageToGallery on API 19 and below, then reused.
     */
    private static SharedPreferences pref = null;

    private static boolean statelogin = false;

    public static void hideStatusBar(Activity ac) {
        Window window = ac.getWindow();
        // Affects only this activity's window.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static Dialog createLoadingDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent drops the root's layout params, which is why explicit
        // WRAP_CONTENT params are passed to setContentView below.
        View v = inflater.inflate(R.layout.dialog_custom_progress, null);// 得到加载view
        LinearLayout layout = v.findViewById(R.id.dialog_view);// 加载布局

        // R.style.dialog gives the window its look. This method builds a new dialog on every call,
        // whereas loadingDialog caches one.
        Dialog loadingDialog = new Dialog(context, R.style.dialog);// 创建自定义样式dialog
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
        return loadingDialog;
    }


    /**
     * 取出登录保存的信息
     *
     * @param accountViews  用户名object对象
     * @param passwordViews 密码object对象
     */
    public static void getAccountData(Activity ac, EditText accountViews, EditText passwordViews) {
        // Any exception from reading or decrypting is caught and only printed, so a field set
        // before the failure keeps its new text.
        try {
            String account = PreferencesUtils.getSharePreStr(ac, "account");
            String password = PreferencesUtils.getSharePreStr(ac, "password");
            String decryptedAccount = AESCipher.Decrypt(account, Constants.AES_KEY);
            String decryptedPassword = AESCipher.Decrypt(password, Constants.AES_KEY);
            accountViews.setText(decryptedAccount);
            passwordViews.setText(decryptedPassword);
            // Puts the cursor at the end of each filled-in value.
            accountViews.setSelection(decryptedAccount.length());
            passwordViews.setSelection(decryptedPassword.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both version lookups ask the package manager about the app's own package through
     * App.getInstance(). getPackageInfo can throw NameNotFoundException, which the broad throws
     * clause passes on to the caller.
     */
    public static int VersionCode() throws Exception {
        PackageManager pm = App.getInstance().getPackageManager();
        PackageInfo packageinfo = pm.getPackageInfo(App.getInstance().getPackageName(), 0);
        return packageinfo.versionCode;
    }

    public static String VersionName() throws Exception {
        PackageManager pm = App.getInstance().getPackageManager();
        PackageInfo packageinfo = pm.getPackageInfo(App.getInstance().getPackageName(), 0);
        return packageinfo.versionName;
    }

    /**
     * @param user      用户的数据模型
     * @param ac        当前的activity
     * @param isAutoLogin 是否是自动登录
     * @param loginType 登录方式类型
     * @param type      0则为验证码登录,1为密码登录
     */
    public static void loginMethod(final User user, final Activity ac, final boolean isAutoLogin, final int loginType, final int type) {
        // The payload always carries mobile, type and password, and adds captcha only when the
        // user's type is "1". For example, automatic_logon uses type "2" and so sends three keys.
        try {
            Map<String, String> map = new HashMap<>();
            map.put("mobile", user.getAccount());
            map.put("type", user.getType());
            map.put("password", user.getPassword());
            if (user.getType().equals("1")) {
                map.put("captcha", user.getCaptcha());
            }
            JSONObject jsonObject = new JSONObject(map);
            // The server receives only the single "data" field holding this encrypted JSON.
            byte[] cipherBytes = AESCipher.Encrypt(jsonObject.toString(), Constants.AES_KEY);
            String data = new String(cipherBytes, "UTF-8");
            Map<String, String> params = new HashMap<>();
            params.put("data", data);
            // An exception before this point, such as a null type failing at the equals check, is
            // printed and no request is sent. The caller's dialog is then never dismissed by this
            // flow, because dismissal happens only in the callback.
            requestLogin(user, params, ac, isAutoLogin,loginType,type);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void requestLogin(final User user, Map<String, String> params, final Activity ac, final boolean isAutoLogin, final int loginType, final int type) {
        // Posts to whatever URL the User object carries, so the same flow serves any endpoint the
        // caller puts there.
        OkHttpManager.postAsync(user.getUrl(), params, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // type picks which screen's static dialog to dismiss: 0 is code login, 1 is
                // password login, 3 is settings password. Any other value, such as 2 from
                // automatic_logon, dismisses nothing.
                switch (type) {
                    case 0:
                        TestCodeActivity.dialog.dismiss();
                        break;
                    case 1:
                        PwdLoginActivity.dialog.dismiss();
                        break;
                    case 3:
                        SettingsPwdActivity.dialog.dismiss();
                        break;
                }
                // Timeouts are recognised by the exception's text. Other I/O failures end silently
                // after the dismissal.
                if (e.toString().contains("java.net.SocketTimeoutException")) {
                    ToastUtil.show("请求超时！");
                }
            }

            @Override
            public void requestSuccess(String result) {
                // Dismisses before parsing, so the dialog closes even when the body is malformed.
                switch (type) {
                    case 0:
                        TestCodeActivity.dialog.dismiss();
                        break;
                    case 1:
                        PwdLoginActivity.dialog.dismiss();
                        break;
                    case 3:
                        SettingsPwdActivity.dialog.dismiss();
                        break;
                }
                try {
                    JSONObject obj = new JSONObject(result);
                    String msg = obj.getString("message");
                    // code arrives as a string and is parsed to an int. A non-numeric value throws
                    // NumberFormatException, which the generic catch below only prints.
                    int code = Integer.parseInt(obj.getString("code"));
                    switch (code) {
                        case 0:
                        /*登录成功*/
                            String data = obj.getString("data");
                            // The still-encrypted data is stored as guider_data. member_id comes
                            // from the decrypted form and is kept both in Constants.MEMBER and in
                            // preferences.
                            String decryptedData = AESCipher.Decrypt(data, Constants.AES_KEY);
                            JSONObject loginData = new JSONObject(decryptedData);
                            String member = loginData.getString("member_id");
                            Constants.MEMBER = member;
                            PreferencesUtils.putSharePre(ac, "guider_data", data);
                            PreferencesUtils.putSharePre(ac, "member", member);
                            // Only password logins, including automatic_logon, store the encrypted
                            // credentials and the isExit flag. Code logins save neither.
                            switch (loginType) {
                                case Constants.LOGINBYPASSWORD_TYPE:
                                /*账号密码登录*/
                                    try {
                                        // Saved in the encrypted form that getAccountData and
                                        // automatic_logon later decrypt. A failure here is
                                        // swallowed, and the login still proceeds below.
                                        byte[] encryptAccount = AESCipher.Encrypt(user.getAccount(), Constants.AES_KEY);
                                        byte[] encryptPassword = AESCipher.Encrypt(user.getPassword(), Constants.AES_KEY);
                                        String encryptedAccountText = new String(encryptAccount, "utf-8");
                                        String encryptedPasswordText = new String(encryptPassword, "utf-8");
                                        PreferencesUtils.putSharePre(ac, "account", encryptedAccountText);
                                        PreferencesUtils.putSharePre(ac, "password", encryptedPasswordText);
                                        PreferencesUtils.putSharePre(ac, "isExit", true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                            // An automatic login keeps the user on the current screen, while an
                            // interactive login opens MainActivity.
                            if (!isAutoLogin) {
                                ac.startActivity(new Intent(ac, MainActivity.class));
                            }
                            // Sent for both kinds of login through ShopFragment's static handler,
                            // so that handler must exist when the response arrives.
                            ShopFragment.handler.sendEmptyMessage(Constants.AUTOLOGIN_TYPE);
                            break;
                        // Code 1 shows the server's message, and code 103 opens the
                        // password-change screen. Any other code only reaches the log line.
                        case 1:
                            ToastUtil.show(msg);
                            break;
                        case 103:
                        /*需要修改密码*/
                            ac.startActivity(new Intent(ac, SettingsPwdActivity.class));
                            break;
                    }
                    Log.i(Constants.TAG, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static Dialog loadingDialog(Activity ac) {
        // Reuses the cached dialog only if it already belongs to this activity. For example,
        // calling from activity A and then from B builds a second dialog and drops the reference
        // to A's.
        if (mLoading == null || mLoading.getOwnerActivity() != ac) {
            mLoading = createLoadingDialog(ac);
            mLoading.setOwnerActivity(ac);
        }
        return mLoading;
    }

    /**
     * 自动登录
     */
    public static void automatic_logon(final Activity ac) {
        try {
            String account = PreferencesUtils.getSharePreStr(ac, "account");
            String password = PreferencesUtils.getSharePreStr(ac, "password");
            String decryptedAccount = AESCipher.Decrypt(account, Constants.AES_KEY);
            String decryptedPassword = AESCipher.Decrypt(password, Constants.AES_KEY);
            // Rebuilds a User from the decrypted stored credentials with SEND_LOGIN. The final
            // argument 2 matches none of requestLogin's dismissal cases, and isAutoLogin true
            // keeps the current screen.
            User user = new User(decryptedAccount, decryptedPassword, "", Constants.SEND_LOGIN, "2");
            loginMethod(user, ac, true, Constants.LOGINBYPASSWORD_TYPE, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存图片到本地
     *
     * @param bmp             图片bitmap
     */
    public static void saveImageToGallery(Context context, Bitmap bmp) {

        // Delegates with a null title and description.
        saveImageToGallery(context, bmp, null,null);
    }
    /** 保存图片到本地
     *
     * @param context  上下文
     * @param bmp      图片bitmap
     * @param title    保存的图片名称
     * @param desc     描述
     */
    public static void saveImageToGallery(Context context, Bitmap bmp, String title, String desc)
    {
        if(bmp != null)
        {
            // On API 19 and below, DCIM/Camera is created once on external storage, and a
            // preference flag skips this check on later calls. insertImage runs on every API
            // level.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                if(pref==null) {
                    pref = context.getSharedPreferences("fixMediaDir", Context.MODE_PRIVATE);
                }
                boolean created = pref.getBoolean("created", false);
                if (!created) {
                    // 官方解析DCIM为系统相机目录
                    File sdcard = Environment.getExternalStorageDirectory();
                    if(sdcard != null) {
                        File mediaDir = new File(sdcard, "DCIM/Camera");
                        if(!mediaDir.exists()) {
                            // A failed mkdirs is ignored and the flag is still set, so it is not
                            // retried.
                            mediaDir.mkdirs();
                        }
                    }
                    // 设置参数记录已处理
                    Editor editor = pref.edit();
                    editor.putBoolean("created", true);
                    // commit writes synchronously on the calling thread.
                    editor.commit();
                }
            }

            // insertImage returns the new entry's URI or null, and the result is discarded here. A
            // null bitmap skips the whole method.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, title, desc);
        }
    }

    /**
     * 将字节转换为bitmap
     */
    public static Bitmap Bytes2Bitmap(byte[] bytes) {
        // An empty array returns null, and a null array throws at bytes.length. Bytes that cannot
        // be decoded make decodeByteArray return null.
        if (bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            return null;
        }
    }
}
