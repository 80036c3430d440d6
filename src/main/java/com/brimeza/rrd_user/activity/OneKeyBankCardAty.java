/*
 * Lets the user pick one withdrawal account from a server list and passes its id to
 * WithDrawDetailAty. onCreate creates a loading dialog and starts the fetch, then sets up the
 * toolbar, adapter and list. The fetch callback fills the shared list with one map per account,
 * holding the keys image, name, number, last, id, visible and istail, and the adapter binds those
 * keys to each row. Row taps move the check mark and set bank_id, and the next button sends
 * whatever bank_id holds at that moment.
 */
package com.brimeza.rrd_user.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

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
 * 一键提现
 */

public class OneKeyBankCardAty extends BaseActivity {
    private Toolbar toolbar;
    /**
     * Filled by the fetch callback and edited by row taps, and each change is followed by
     * notifyDataSetChanged so the rows redraw.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    private CommonAdapter<Map<String, Object>> adapter;
    private ListView listView;
    private Button nextBtn;
    private Dialog dialog;
    /**
     * Stays 0 until a wechat entry loads or a row is tapped.
     */
    private int bank_id = 0;
    private Activity ac;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ac = this;
        setContentView(R.layout.activity_one_key_bank_card_aty);
        // Created before getWithDrawAccount runs, because that method shows the dialog and both
        // callbacks dismiss it.
        dialog = loadingDialog(this);
        getWithDrawAccount();
        setStatusBarColor(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("选择账号");
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new CommonAdapter<Map<String, Object>>(this, list, R.layout.one_key_account) {

            @Override
            public void convert(ViewHolder holder, Map<String, Object> stringObjectMap) {
                // The values are cast directly, so every map needs all seven keys: image as an int
                // resource, visible and istail as booleans, and name, number and last as anything
                // toString() can render. A missing key throws here.
                holder.setImageResource(R.id.one_key_account_image, (int) stringObjectMap.get("image")).
                        setText(R.id.one_key_account_name, stringObjectMap.get("name").toString()).
                        setText(R.id.one_key_number, stringObjectMap.get("number").toString()).
                        setText(R.id.one_key_bank_last, "尾号" + stringObjectMap.get("last").toString());
                holder.setVisible(R.id.one_key_account_choose, (boolean) stringObjectMap.get("visible"));
                holder.setVisible(R.id.one_key_bank_last, (boolean) stringObjectMap.get("istail"));
            }
        };

        listView = findViewById(R.id.one_key_bank_List);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears every row before checking the tapped one, so exactly one row is checked
                // after a tap, even if several wechat rows started checked. For example, rows
                // [checked, unchecked, unchecked] become [unchecked, unchecked, checked] after a
                // tap on position 2.
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> map = list.get(i);
                    map.put("visible", false);
                }
                list.get(position).put("visible", true);
                adapter.notifyDataSetChanged();
                // A tap replaces the id of the row that the list checked when it loaded.
                bank_id = (int) list.get(position).get("id");
            }
        });

        nextBtn = findViewById(R.id.one_key_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OneKeyBankCardAty.this, WithDrawDetailAty.class);
                // Sends the id of the checked row: the tapped one, else the one checked on load
                // (0 while nothing has loaded).
                intent.putExtra("bank_id", bank_id);
                startActivity(intent);
            }
        });


    }

    private void getWithDrawAccount() {
        // Skips showing on a finishing activity. The isShowing test avoids a second show when the
        // method is called again while the dialog is already up.
        if (!isFinishing() && dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        OkHttpManager.getAsync("https://api.shop.example/member/withdraw_account.json", new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                dialog.dismiss();
                // Only a timeout gets a toast; any other network error just closes the dialog.
                if (e.toString().contains("java.net.SocketTimeoutException")) {
                    ToastUtil.show("请求超时！");
                }
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, result);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    // Code 104 triggers Tools.automatic_logon and a new fetch, and parsing of this
                    // same response still continues below.
                    if (jsonObject.getInt("code") == 104) {
                        Tools.automatic_logon(ac);
                        getWithDrawAccount();
                    }
                    // data is read as text and parsed again, so it can arrive either as a nested
                    // object or as a JSON-encoded string, and its list array holds the accounts.
                    String data = jsonObject.getString("data");
                    JSONObject dataObject = new JSONObject(data);
                    JSONArray jsonArray = dataObject.getJSONArray("list");
                    Log.i(Constants.TAG, "" + jsonArray);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject account = jsonArray.getJSONObject(i);
                        Map<String, Object> map = new HashMap<>();
                        map.put("name", account.getString("name"));
                        // A wechat entry starts out selected, so its id is the one sent, and shows no
                        // tail number; every other entry is a bank card, starts unselected and shows
                        // its tail. With several wechat entries, several rows start out checked and
                        // the last one's id is sent.
                        if (account.getString("type").equals("wechat")) {
                            map.put("image", R.mipmap.weixin_package);
                            map.put("istail", false);
                            map.put("visible", true);
                            bank_id = account.getInt("id");
                        } else {
                            map.put("image", R.mipmap.bank_card);
                            map.put("istail", true);
                            map.put("visible", false);
                        }
                        map.put("last", account.getString("tail_number"));
                        // getInt also accepts numeric strings, so a shop_number such as "12"
                        // becomes 12.
                        map.put("number", account.getInt("shop_number"));
                        map.put("id", account.getInt("id"));
                        // Rows are appended to the existing list, so each further fetch adds its
                        // accounts after the rows already shown.
                        list.add(map);
                    }
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(result);
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * Delegates to Tools.createLoadingDialog with the given activity.
     */
    private Dialog loadingDialog(Activity ac) {
        return Tools.createLoadingDialog(ac);
    }
}
