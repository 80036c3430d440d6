/*
 * Withdrawal detail for one bank account. onCreate reads the account id, wires a list adapter and
 * a confirm button, and fetches the amount held in each shop. The GET result refills the list and
 * the total label; confirming posts a withdrawal and closes the screen on code 0. Both requests
 * share the loading dialog, the failure handler and one retry counter for code 104, which runs an
 * automatic logon and repeats the same request.
 */
package com.brimeza.rrd_user.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.adapter.baseAdapter.CommonAdapter;
import com.brimeza.rrd_user.adapter.baseAdapter.ViewHolder;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现明细：extra "bank_id" 对应账户下各店铺的可提现金额与合计，确认后提现。
 * GET 应答 {"code":0,"message":"","data":{"total":"123.45","shops":[{"shop_name":"...","amount":"12.30"}]}}
 * POST 应答 {"code":0,"message":"提现申请已提交"}
 */
public class WithDrawDetailAty extends BaseActivity {

    private final List<Map<String, Object>> list = new ArrayList<>();
    /**
     * Reads list by reference, so getDetail clears and refills list in place.
     */
    private CommonAdapter<Map<String, Object>> adapter;
    private TextView totalText;
    private int bankId;
    /**
     * Shared by getDetail and withdraw; the initial fetch uses it from 0, and each confirm press
     * resets it.
     */
    private int retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_detail);
        setStatusBarColor(this);
        Toolbar toolbar = getViewById(R.id.toolbar);
        toolbar.setTitle("提现明细");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing extra defaults to 0, which is still appended to the request path.
        bankId = getIntent().getIntExtra("bank_id", 0);
        totalText = getViewById(R.id.withdraw_detail_total);
        adapter = new CommonAdapter<Map<String, Object>>(this, list, R.layout.withdraw_detail_item) {
            @Override
            public void convert(ViewHolder holder, Map<String, Object> item) {
                // getDetail always stores shop_name as a String, so toString has a value for rows
                // built there; an amount of "12.30" displays after the yen sign as ¥12.30.
                holder.setText(R.id.withdraw_detail_shop, item.get("shop_name").toString())
                        .setText(R.id.withdraw_detail_amount, "¥" + item.get("amount"));
            }
        };
        ListView listView = getViewById(R.id.withdraw_detail_list);
        listView.setAdapter(adapter);
        getViewById(R.id.withdraw_detail_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting here gives each confirm press its own allowance of three automatic
                // logons.
                retry = 0;
                withdraw();
            }
        });
        getDetail();
    }

    private void getDetail() {
        mLoading.show();
        // The id is appended straight to the path constant; id 7 requests WITHDRAW_SHOP followed
        // by "7".
        OkHttpManager.getAsync(Constants.WITHDRAW_SHOP + bankId, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                failed(e);
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "提现明细: " + result);
                // Dismissed before parsing, so the dialog closes on every outcome, parse errors
                // included; a retry shows it again.
                mLoading.dismiss();
                try {
                    JSONObject response = new JSONObject(result);
                    // getInt throws when "code" is missing, which ends in the parse-failure toast
                    // rather than being treated as success.
                    int code = response.getInt("code");
                    // Attempts made with retry at 0, 1 and 2 log in again and refetch; a fourth
                    // code 104 falls through to the message toast.
                    if (code == 104 && retry++ < 3) {
                        Tools.automatic_logon(WithDrawDetailAty.this);
                        getDetail();
                        return;
                    }
                    if (code != 0) {
                        ToastUtil.show(response.optString("message"));
                        return;
                    }
                    JSONObject data = response.getJSONObject("data");
                    JSONArray shops = data.getJSONArray("shops");
                    // Cleared only after data and shops have been parsed, so a response missing
                    // them keeps the earlier rows.
                    list.clear();
                    for (int i = 0; i < shops.length(); i++) {
                        JSONObject shop = shops.getJSONObject(i);
                        Map<String, Object> map = new HashMap<>();
                        map.put("shop_name", shop.getString("shop_name"));
                        map.put("amount", shop.getString("amount"));
                        list.add(map);
                    }
                    adapter.notifyDataSetChanged();
                    // The server's total string is shown as it is, not summed from the rows.
                    totalText.setText("合计：¥" + data.getString("total"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show("数据解析失败");
                }
            }
        });
    }

    private void withdraw() {
        mLoading.show();
        Map<String, String> params = new HashMap<>();
        // The id is sent as a string form field in the POST body.
        params.put("bank_id", String.valueOf(bankId));
        OkHttpManager.postAsync(Constants.WITHDRAW, params, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                failed(e);
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "提现: " + result);
                mLoading.dismiss();
                try {
                    JSONObject response = new JSONObject(result);
                    int code = response.getInt("code");
                    if (code == 104 && retry++ < 3) {
                        Tools.automatic_logon(WithDrawDetailAty.this);
                        withdraw();
                        return;
                    }
                    // The message is shown for every result that is not retried, success or not,
                    // and only code 0 closes the screen.
                    ToastUtil.show(response.optString("message"));
                    if (code == 0) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show("数据解析失败");
                }
            }
        });
    }

    private void failed(IOException e) {
        mLoading.dismiss();
        // Same text match as in the other screens: only an exception whose text names
        // SocketTimeoutException gets the timeout message.
        ToastUtil.show(e.toString().contains("java.net.SocketTimeoutException") ? "请求超时！" : "网络请求失败");
    }
}
