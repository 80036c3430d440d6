/*
 * Today's-data screen with two layouts, chosen by the "type" extra. Type 0 hides the tabs and
 * pager and fills an expandable list with unsettled orders fetched from the server: one group per
 * order and one child row per goods line. Any other type shows three TodayFragment tabs and opens
 * on the tab that matches the type. The static dialog field shares this activity's loading dialog
 * with the fragments. On code 104 the fetch runs an automatic logon and retries, at most three
 * times for the activity.
 */
package com.brimeza.rrd_user.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.adapter.ExpandableListviewAdapter;
import com.brimeza.rrd_user.fragment.TodayFragment;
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
 * 今日数据：extra "name" 为标题，"type" 0 未结算，1 今日收益，2 今日订单，3 新增推客
 */
public class TodayAddActivity extends BaseActivity {

    /** TodayFragment 显示并关闭的加载框，须在任何页面加载前赋值 */
    public static Dialog dialog;
    /**
     * group and child are parallel lists: group.get(i) holds one order's fields and child.get(i)
     * holds its goods rows. The adapter reads both lists by reference, so they are cleared and
     * refilled in place rather than replaced.
     */
    private final List<Map<String, Object>> group = new ArrayList<>();
    private final List<List<Map<String, Object>>> child = new ArrayList<>();
    private ExpandableListviewAdapter adapter;
    private ExpandableListView listView;
    /**
     * Kept across calls, so at most three automatic logons happen for the whole life of this
     * activity.
     */
    private int retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before setContentView and before any fragment exists, which meets the rule
        // stated on the static field.
        dialog = mLoading;
        setContentView(R.layout.activity_today_add);
        setStatusBarColor(this);
        Toolbar toolbar = getViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("name"));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing extra defaults to 0, which opens the unsettled-orders list.
        int type = getIntent().getIntExtra("type", 0);
        ViewPager pager = getViewById(R.id.pager);
        TabLayout tabs = getViewById(R.id.tabs);
        if (type == 0) {
            tabs.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            listView = getViewById(R.id.today_add_expand);
            adapter = new ExpandableListviewAdapter(group, child, this);
            listView.setAdapter(adapter);
            getNotSettled();
            // Returning here skips the pager setup, so type 0 never creates any TodayFragment.
            return;
        }
        // 页面 0 订单，1 收益，2 推客；只有打开的那页 isFirst 为 true，其余页面可见时再加载
        int index = type == 2 ? 0 : type == 1 ? 1 : 2;
        // Each fragment's first argument matches its title position, and the boolean is true only
        // for the page at index.
        pager.setAdapter(new WealthAty.PagesAdapter(getSupportFragmentManager(), new String[]{"今日订单", "今日收益", "新增推客"},
                TodayFragment.newInstance(0, index == 0), TodayFragment.newInstance(1, index == 1),
                TodayFragment.newInstance(2, index == 2)));
        // The page is chosen before setupWithViewPager, so the tab that gets selected follows the
        // page already set.
        pager.setCurrentItem(index);
        tabs.setupWithViewPager(pager);
    }

    /**
     * 未结算订单：data.shop 为按店铺分组的订单数组，每家店的第一单显示店名
     */
    private void getNotSettled() {
        // Both callbacks dismiss the dialog before they handle the result, and a retry shows it
        // again.
        dialog.show();
        OkHttpManager.getAsync(Constants.Not_settled, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                dialog.dismiss();
                ToastUtil.show(e.toString().contains("java.net.SocketTimeoutException") ? "请求超时！" : "加载失败，请稍后重试");
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "未结算订单: " + result);
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt returns 0 when "code" is missing or not numeric, so such a response
                    // is handled as a success.
                    int code = jsonObject.optInt("code");
                    // Attempts made with retry at 0, 1 and 2 run automatic_logon and fetch again;
                    // a fourth code 104 falls through to the error toast.
                    if (code == 104 && retry++ < 3) {
                        Tools.automatic_logon(TodayAddActivity.this);
                        getNotSettled();
                        return;
                    }
                    if (code != 0) {
                        ToastUtil.show(jsonObject.optString("message", "加载失败"));
                        return;
                    }
                    // Throws if data or shop is absent, which ends in the parse-failure toast; the
                    // lists are cleared only after both are found, so a response without them
                    // keeps the earlier rows.
                    JSONArray shops = jsonObject.getJSONObject("data").getJSONArray("shop");
                    group.clear();
                    child.clear();
                    // shop is an array of arrays: each outer element is one shop and its inner
                    // array holds that shop's orders, and all orders are flattened into one group
                    // list.
                    for (int i = 0; i < shops.length(); i++) {
                        JSONArray orders = shops.getJSONArray(i);
                        for (int j = 0; j < orders.length(); j++) {
                            JSONObject order = orders.getJSONObject(j);
                            Map<String, Object> groupMap = new HashMap<>();
                            groupMap.put("level", order.getInt("level"));
                            groupMap.put("comission", order.getString("comission"));
                            groupMap.put("created_at", order.getString("created_at"));
                            groupMap.put("status", order.getInt("status"));
                            groupMap.put("order_sn", order.getString("order_sn"));
                            groupMap.put("nickname", order.getString("nickname"));
                            groupMap.put("title", order.getString("title"));
                            // Marks the first order of each shop; for example, shops [[A, B], [C]]
                            // give show values true, false, true.
                            groupMap.put("show", j == 0);
                            group.add(groupMap);
                            JSONArray detail = order.getJSONArray("detail");
                            List<Map<String, Object>> childList = new ArrayList<>();
                            for (int k = 0; k < detail.length(); k++) {
                                JSONObject goods = detail.getJSONObject(k);
                                Map<String, Object> childMap = new HashMap<>();
                                childMap.put("goods_title", goods.getString("goods_title"));
                                childMap.put("goods_quantity", goods.getInt("goods_quantity"));
                                childMap.put("goods_amount", goods.getString("goods_amount"));
                                childMap.put("total_comission", goods.getString("total_comission"));
                                childMap.put("img", goods.getString("img"));
                                childList.add(childMap);
                            }
                            // Every group gets a child list, even an empty one, which keeps child
                            // aligned with group by index.
                            child.add(childList);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // An empty result hides the list and shows today_add_empty instead of a blank
                    // list.
                    listView.setVisibility(group.isEmpty() ? View.GONE : View.VISIBLE);
                    getViewById(R.id.today_add_empty).setVisibility(group.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show("数据解析失败");
                }
            }
        });
    }
}
