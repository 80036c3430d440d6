/*
 * Settings screen that checks the server for the latest app version, offers release notes, and
 * logs out. setedition fetches version data, compares version_num with the installed code, keeps
 * one Version in the static list and posts message 0 so the static handler writes the update
 * status. Tapping the version row opens the stored download link only when that Version is flagged
 * as newer. The exit row asks for confirmation, calls logout and on success returns to the login
 * screen and finishes MainActivity. setedition runs before initView, so its callback relies on
 * initView having set currentCode and settings_versionText first.
 */
package com.brimeza.rrd_user.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.bean.Version;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.PreferencesUtils;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */

public class MeSetupActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout Release_Notes;
    private LinearLayout Settings_ExitBtn;
    /**
     * Same view as settings_versionText; the handler writes through this field, setedition through
     * the other.
     */
    private static TextView versionText;
    private RelativeLayout Settings_versionBtn;
    private Toolbar mToolbar;
    /**
     * Static; every version check replaces its one entry, list.get(0), which is the only one read.
     */
    public static  List<Version> list=new ArrayList<>();
    private Activity ac;
    /**
     * Installed version code from Tools.VersionCode. It stays 0 if that call throws, and then any
     * server version above 0 counts as an update.
     */
    private int currentCode;
    private String currentname;
    private static TextView settings_versionText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ac=this;
        setContentView(R.layout.activity_setup);
        setedition();
        initView();
    }

    private void initView() {
        try {
            currentCode = Tools.VersionCode();
            currentname=  Tools.VersionName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setcooler(this);
        mToolbar = getViewById(R.id.toolbar);
        mToolbar.setTitle("设置");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Release_Notes = getViewById(R.id.release_notes);
        Release_Notes.setOnClickListener(this);
        versionText = findViewById(R.id.settings_versionText);
        Settings_versionBtn = getViewById(R.id.settings_versionBtn);
        Settings_versionBtn.setOnClickListener(this);
        Settings_ExitBtn = getViewById(R.id.settings_exitBtn);
        Settings_ExitBtn.setOnClickListener(this);
        settings_versionText = findViewById(R.id.settings_versionText);
    }
    /**
     * Turns on status bar tinting through SystemBarTintManager and colors it colorPrimaryDark.
     */
    public void setcooler(Activity ac){
        SystemBarTintManager tintManager = new SystemBarTintManager(ac);
        tintManager.setStatusBarTintEnabled(true);//设置状态栏颜色
        tintManager.setStatusBarTintResource(R.color.colorPrimaryDark);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_versionBtn:
                // Does nothing until a version check has filled the list, or when the stored
                // Version is not newer. Otherwise it hands the download URL to whatever app
                // handles ACTION_VIEW.
                if(list.size()>0&&list.get(0).isUpdate()) {
                    String url = list.get(0).getUrl();
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(url));
                    startActivity(urlIntent);
                }
                break;
            case R.id.release_notes:
                // EditionActivity gets its title through the "title" extra.
                Intent intent = new Intent(this, EditionActivity.class);
                intent.putExtra("title", "版本说明");
                startActivity(intent);
                break;
            case R.id.settings_exitBtn:
                // Only the positive button triggers logout; the negative one just closes the
                // dialog.
                new MaterialDialog.Builder(ac)
                        .title("提示")
                        .theme(Theme.LIGHT)
                        .content("确定退出吗？")
                        .negativeText("取消")
                        .positiveText("确定")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Shown before the request and dismissed in both callbacks.
                                mLoading.show();
                                OkHttpManager.getAsync("https://api.example/auth/logout.json", new OkHttpManager.DataCallback() {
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
                                        mLoading.dismiss();
                                        try {
                                            Log.i(Constants.TAG, "退出登录:" + result);
                                            JSONObject obj = new JSONObject(result);
                                            String msg = obj.getString("message");
                                            int code = Integer.parseInt(obj.getString("code"));
                                            switch (code) {
                                                case 0://注销成功
                                                    // Stores isExit=false, opens the login screen and
                                                    // closes the main one; 1 means the logout failed,
                                                    // and any other code is only logged.
                                                    PreferencesUtils.putSharePre(ac, "isExit", false);
                                                    ToastUtil.show(msg);
                                                    ac.startActivity(new Intent(ac, LoginActivity.class));
                                                    MainActivity.ac.finish();
                                                    break;
                                                case 1:
                                                    ToastUtil.show("退出失败");
                                                    break;
                                            }
                                            Log.i(Constants.TAG, msg);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        })
                        .show();
                break;
        }
    }

    public void setedition(){
        // A failed request is ignored, leaving the version text and list as they were.
        OkHttpManager.getAsync("https://api.example/getVersion.json?type=1", new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
            }
            @Override
            public void requestSuccess(String result) {
                try {
                    Log.i(Constants.TAG,"版本管理:"+result);
                    JSONObject object = new JSONObject(result);
                    // Read with getInt here. 0 carries the version data, 1 falls back to the
                    // installed version, and any other code leaves the text unchanged.
                    int code= object.getInt("code");
                    switch (code){
                        case 0:
                            String data = object.getString("data");
                            JSONObject jsonObject = new JSONObject(data);
                            String version_num = jsonObject.getString("version_num");
                            String version_name = jsonObject.getString("version_name");
                            String app_name = jsonObject.getString("app_name");
                            String download = jsonObject.getString("download");
                            String release_date = jsonObject.getString("release_date");
                            // E.g. name "2.1" and num "15" show "2.1.15". The handler message sent
                            // below then replaces this text with the update status, since both
                            // fields point to the same view.
                            settings_versionText.setText(version_name+"."+version_num);
                            Version version;
                            // With currentCode 14, version_num "15" gives update true and "14" or
                            // lower gives false. A non-numeric version_num throws, is caught by
                            // the generic catch, and no Version is stored.
                            if(Integer.parseInt(version_num) > currentCode) {
                                version=new Version(Integer.parseInt(version_num),version_name,download,true);
                            }else{//无需更新
                                version= new Version(Integer.parseInt(version_num),version_name,download,false);
                            }
                            list.clear();
                            list.add(version);
                            // Queued only after the list holds the new entry, because the handler
                            // reads list.get(0).
                            handler.sendEmptyMessage(0);
                            break;
                        case 1:
                            // Shows the installed name and code, e.g. "2.1" and 14 as "2.1.14".
                            settings_versionText.setText(currentname+"."+currentCode);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * On message 0 it writes either the update notice or the up-to-date notice, and skips the
     * write if no settings screen has set versionText yet.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if(versionText != null){
                        Version version = list.get(0);
                        if(version.isUpdate())
                            versionText.setText("有新版本需要更新");
                        else
                            versionText.setText("当前为最新版本");
                    }
                    break;
            }

        }
    };
}
