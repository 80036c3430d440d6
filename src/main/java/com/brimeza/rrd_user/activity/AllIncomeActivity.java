/*
 * Shows a per-shop breakdown of one of three totals, chosen by the integer "id" extra: income (1),
 * distribution orders (2) or promoters (3). onCreate reads the extras, then builds the toolbar and
 * the views, and the view setup fires the first request. Each loader fetches JSON asynchronously,
 * writes the headline total into allMoneyText, refills the shared list and posts message 0 to the
 * handler. The handler then builds a new adapter whose row layout also switches on id. For modes 2
 * and 3, taps on the three-tab sort bar update the type and direction fields, so later
 * pull-to-refresh requests reuse the chosen sort.
 */
package com.brimeza.rrd_user.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.brimeza.bgarefreshlayout.BGARrdRefreshViewHolder;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.adapter.baseAdapter.CommonAdapter;
import com.brimeza.rrd_user.adapter.baseAdapter.ViewHolder;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.PreferencesUtils;
import com.brimeza.rrd_user.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllIncomeActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate, View.OnClickListener {

    private String title;
    private Toolbar toolbar;
    private TextView titleText;
    private TextView titleText2;
    private Intent intent;
    /**
     * Mode selector read once from the intent, or -1 when the extra is absent. initView, the
     * refresh callback, the row binding and getType all switch on it, and they handle only 1, 2
     * and 3.
     */
    private int id;
    /**
     * Filled by the loaders and read by the adapter. Each successful load clears and refills this
     * same instance instead of replacing it, so the adapter built in the handler always wraps the
     * current rows.
     */
    private List<Map<String,Object>> list = new ArrayList<>();
    private CommonAdapter<Map<String,Object>> adapter;
    private ListView mListView;
    private BGARefreshLayout refresh;
    private TextView allMoneyText;
    private TextView firstText;
    private TextView secondText;
    private TextView thirdText;
    private LinearLayout firstLayout;
    private LinearLayout secondLayout;
    private LinearLayout thirdLayout;
    private ImageView secondImg;
    private ImageView thirdImg;
    /**
     * Sort toggles for the second and third tabs: true means the tab's last request asked for
     * direction 0 (descending icon), so the next tap on it flips to direction 1. Selecting any
     * other tab resets the flag.
     */
    private boolean isSecond = false;
    private boolean isThird = false;
    private Dialog dialog;
    /**
     * Sort column sent as the "type" query value: 1 for the first tab, 2 for the second, 3 for the
     * third. It is kept in a field so that pull-to-refresh repeats the current sort.
     */
    private int type = 1;   // 全部
    /**
     * -1 means no direction, and the loaders then leave it out of the URL. 0 is set on the first
     * tap of a sort tab and 1 on the next tap.
     */
    private int direction = -1; //升序降序
    private LinearLayout layoutBar;

    /**
     * Two messages drive the UI: 0 rebuilds and attaches the adapter over list, and 1 closes the
     * refresh header. The no-argument Handler binds to the looper of the thread that constructs
     * the activity.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    // A fresh adapter is made on every load rather than notifying the old one, so
                    // the list view is re-bound and its rows are drawn again from the current
                    // contents of list.
                    adapter = new CommonAdapter<Map<String,Object>>(AllIncomeActivity.this,list,R.layout.all_income_list_item) {
                        @Override
                        public void convert(ViewHolder holder, final Map<String, Object> stringObjectMap) {
                            // The row layout depends on the mode, and each case reads only the map
                            // keys its own loader writes: total_comission for 1,
                            // number/haveSettledNumber/unSettledNumber for 2, and team_size/news
                            // for 3.
                            switch (id){
                                case 1:
                                    holder.setText(R.id.all_income_name,(String)stringObjectMap.get("title")).
                                            setText(R.id.all_income_message,"收益 ").
                                            setImageURI(R.id.all_income_item_image,((String)stringObjectMap.get("logo"))).
                                            setText(R.id.all_income_first," ¥"+stringObjectMap.get("total_comission").toString());
                                    // The shop's base address is captured once per bound row. The
                                    // click handler reuses it both as the redirect host and as the
                                    // prefix of the target page.
                                    final String url = stringObjectMap.get("url").toString();    // 跳转地址
                                    // The stored member value is read from preferences at bind
                                    // time, not at click time, so a value changed later is picked
                                    // up only when the row is bound again.
                                    final String member = PreferencesUtils.getSharePreStr(AllIncomeActivity.this,"member");
                                    holder.setOnClickListener(R.id.layout_item, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(AllIncomeActivity.this,AllDetailActivity.class);
                                            intent.putExtra("name",stringObjectMap.get("title").toString());
                                            // With a shop url U and member M the extra becomes
                                            // "U/redirect?member_id=M&url=U/balance?type=1". The
                                            // inner url is appended as is, without encoding.
                                            intent.putExtra("url",url+"/redirect?member_id="+member+"&url="+url+"/balance?type=1");
                                            startActivity(intent);
                                        }
                                    });
                                    break;
                                case 2:
                                    // Order rows show the three counts from getTotalOrder. The
                                    // ints are turned into text with toString, because setText
                                    // here takes strings.
                                    holder.
                                            setImageURI(R.id.all_income_item_image,stringObjectMap.get("logo").toString()).
                                            setText(R.id.all_income_name,stringObjectMap.get("title").toString()).
                                            setText(R.id.all_income_message,"累计 ").
                                            setText(R.id.all_income_first,stringObjectMap.get("number").toString()).
                                            setText(R.id.all_income_message2,"     已结算 ").
                                            setText(R.id.all_income_message3,"     未结算 ").
                                            setText(R.id.all_income_second,stringObjectMap.get("haveSettledNumber").toString()).
                                            setText(R.id.all_income_third,stringObjectMap.get("unSettledNumber").toString());

                                    final String order_url = stringObjectMap.get("url").toString();    // 跳转地址
                                    final String oreder_member = PreferencesUtils.getSharePreStr(AllIncomeActivity.this,"member");
                                    holder.setOnClickListener(R.id.layout_item, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(AllIncomeActivity.this,AllDetailActivity.class);
                                            intent.putExtra("name",stringObjectMap.get("title").toString());
                                            // Same redirect shape as the income row, but the
                                            // target page is "/guider/order" on the same shop url.
                                            intent.putExtra("url",order_url+"/redirect?member_id="+oreder_member+"&url="+order_url+"/guider/order");
                                            startActivity(intent);
                                        }
                                    });

                                    break;
                                case 3:
                                    // Promoter rows show the team size and the day's new count.
                                    // The "news" value comes from the JSON field "new" in
                                    // getTotalGuider.
                                    holder.setImageURI(R.id.all_income_item_image,stringObjectMap.get("logo").toString()).
                                            setText(R.id.all_income_name,stringObjectMap.get("title").toString()).
                                            setText(R.id.all_income_message,"团队").
                                            setText(R.id.all_income_first,stringObjectMap.get("team_size").toString()).
                                            setText(R.id.all_income_second,stringObjectMap.get("news").toString()).
                                            setText(R.id.all_income_message2,"人，今日新增").
                                            setText(R.id.all_income_message3,"人");

                                    final String tk_url = stringObjectMap.get("url").toString();    // 跳转地址
                                    final String tk_member = PreferencesUtils.getSharePreStr(AllIncomeActivity.this,"member");
                                    holder.setOnClickListener(R.id.layout_item, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(AllIncomeActivity.this,AllDetailActivity.class);
                                            intent.putExtra("name",stringObjectMap.get("title").toString());
                                            // Same redirect shape again, this time pointing at
                                            // "/guider/team".
                                            intent.putExtra("url",tk_url+"/redirect?member_id="+tk_member+"&url="+tk_url+"/guider/team");
                                            startActivity(intent);
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    // Setting the adapter here replaces any earlier one on the list view.
                    mListView.setAdapter(adapter);
                    break;
                case 1:
                    // Sent with a 1000 ms delay by the loaders, so the refresh header stays
                    // visible for about a second after the rows are posted.
                    refresh.endRefreshing();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_income);
        //沉浸式状态栏
        setStatusBarColor(this);

        // The order matters: getFromIntent must run first, because initBar needs title and
        // initView needs id.
        getFromIntent();
        initBar();
        initView();
    }

    private void getFromIntent() {
        intent = getIntent();
        title = intent.getStringExtra("name");
        id = intent.getIntExtra("id",-1);
    }


    private void initView() {
        // mLoading comes from BaseActivity. Every loader callback, success or failure, dismisses
        // it, so it stays up until the first request answers.
        dialog = mLoading;  // 加载对话框
        dialog.show();

        layoutBar = findViewById(R.id.all_income_bar);

        titleText = findViewById(R.id.all_income_text);
        titleText2 = findViewById(R.id.all_income_text2);
        allMoneyText = findViewById(R.id.all_income_money);
        firstText = findViewById(R.id.all_order_first);
        secondText = findViewById(R.id.all_order_second);
        thirdText = findViewById(R.id.all_order_third);
        firstLayout = findViewById(R.id.all_layout_first);
        secondLayout = findViewById(R.id.all_layout_second);
        thirdLayout = findViewById(R.id.all_layout_third);
        secondImg = findViewById(R.id.image_second);
        thirdImg = findViewById(R.id.image_third);

        mListView = findViewById(R.id.all_income_listView);
        // Each mode sets its own labels and starts its first load. Mode 1 hides the sort bar, so
        // only modes 2 and 3 ever reach the sort handlers.
        switch (id){
            case 1:
                layoutBar.setVisibility(View.GONE);
                titleText.setText("累计收益");
                // INVISIBLE rather than GONE keeps the second label's space in the layout, while
                // the bar row itself uses GONE.
                titleText2.setVisibility(View.INVISIBLE);
                allMoneyText.setText("¥0");
                gettotal_income();
                break;
            case 2:
                layoutBar.setVisibility(View.VISIBLE);
                titleText2.setVisibility(View.VISIBLE);
                titleText.setText("累计共");
                titleText2.setText("笔分销订单");
                firstText.setText("累计");
                secondText.setText("已结算");
                thirdText.setText("未结算");
                allMoneyText.setText("0");
                // Starts with type 1 and direction -1, so the first request has no direction
                // parameter.
                getTotalOrder(type,direction);
                break;
            case 3:
                layoutBar.setVisibility(View.VISIBLE);
                titleText.setText("累计共");
                titleText2.setVisibility(View.VISIBLE);
                titleText2.setText("个推客");
                firstText.setText("默认");
                secondText.setText("团队");
                thirdText.setText("新增");
                allMoneyText.setText("0");
                getTotalGuider(type,direction);
                break;
        }
        // The refresh layout is wired after the first request has been started. Its delegate is
        // this activity, so a pull calls onBGARefreshLayoutBeginRefreshing.
        refresh = findViewById(R.id.all_income_refresh);
        refresh.setDelegate(this);
        BGARrdRefreshViewHolder bgaRrdRefreshViewHolder = new BGARrdRefreshViewHolder(this, false);
        refresh.setRefreshViewHolder(bgaRrdRefreshViewHolder);

        firstLayout.setOnClickListener(this);
        secondLayout.setOnClickListener(this);
        thirdLayout.setOnClickListener(this);
    }

    private void initBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Repeats the mode's loader with the current type and direction fields, so a pull keeps
        // whatever sort the tabs last chose.
        switch (id){
            case 1:
                gettotal_income();
                break;
            case 2:
                getTotalOrder(type,direction);
                break;
            case 3:
                getTotalGuider(type,direction);
                break;
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returns false, so this screen starts no load-more request; every load replaces the whole
        // list.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Each tab recolours the three labels so that only the tapped one uses colorPrimary,
        // resets the other tabs' icons and toggles, and then refetches.
        switch (v.getId()){
            case R.id.all_layout_first:
                firstText.setTextColor(getResources().getColor(R.color.colorPrimary));
                secondText.setTextColor(getResources().getColor(R.color.empty_text));
                thirdText.setTextColor(getResources().getColor(R.color.empty_text));
                isSecond = false;
                isThird = false;
                secondImg.setImageResource(R.mipmap.ic_default_order);
                thirdImg.setImageResource(R.mipmap.ic_default_order);
                type = 1;
                direction = -1;
                // The first tab always resets the sort to type 1 with no direction. Mode 1 has no
                // case here, since its bar is hidden.
                switch (id){
                    case 2:
                        getTotalOrder(1,-1);
                        break;
                    case 3:
                        getTotalGuider(1,-1);
                        break;
                }
                break;
            case R.id.all_layout_second:
                firstText.setTextColor(getResources().getColor(R.color.empty_text));
                secondText.setTextColor(getResources().getColor(R.color.colorPrimary));
                thirdText.setTextColor(getResources().getColor(R.color.empty_text));
                isThird = false;
                thirdImg.setImageResource(R.mipmap.ic_default_order);
                type = 2;
                // Trace: with isSecond false, the first tap sets it true, shows the descending
                // icon and requests type 2, direction 0. A second tap sets it false, shows the
                // ascending icon and requests type 2, direction 1. A third tap goes back to
                // direction 0.
                if (isSecond){
                    isSecond = false;
                    secondImg.setImageResource(R.mipmap.ic_ascending_order);
                    // The direction field is written after the request has been issued. Only later
                    // refreshes read it, while this call gets the value directly.
                    getType(id,2,1);
                    direction = 1;
                }else {
                    isSecond = true;
                    secondImg.setImageResource(R.mipmap.ic_descending_order);
                    getType(id,2,0);
                    direction = 0;
                }
                break;
            case R.id.all_layout_third:
                firstText.setTextColor(getResources().getColor(R.color.empty_text));
                secondText.setTextColor(getResources().getColor(R.color.empty_text));
                thirdText.setTextColor(getResources().getColor(R.color.colorPrimary));
                isSecond = false;
                secondImg.setImageResource(R.mipmap.ic_default_order);
                type = 3;
                // Same toggle as the second tab, using isThird and type 3.
                if (isThird){
                    isThird = false;
                    thirdImg.setImageResource(R.mipmap.ic_ascending_order);
                    getType(id,3,1);
                    direction = 1;
                }else {
                    isThird = true;
                    thirdImg.setImageResource(R.mipmap.ic_descending_order);
                    getType(id,3,0);
                    direction = 0;
                }
                break;
        }
    }

    /**
     * The parameters shadow the fields of the same names, so the URL uses the values passed in.
     * Type 1 omits direction, and types 2 and 3 append it; for example, type 2 with direction 0
     * gives "...totalOrder.json?type=2&direction=0".
     */
    private void getTotalOrder(int type,int direction) {
        String url = null;
        switch (type){
            case 1: url = "https://shop.example/merchant/totalOrder.json?type="+type; break;
            case 2: url = "https://shop.example/merchant/totalOrder.json?type="+type+"&direction="+direction; break;
            case 3: url = "https://shop.example/merchant/totalOrder.json?type="+type+"&direction="+direction; break;
        }
        OkHttpManager.getAsync(url, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // A timeout is detected by matching the exception's text, so only that case shows
                // a toast. Every failure still dismisses the dialog and ends the refresh.
                if (e.toString().contains("java.net.SocketTimeoutException")){
                    ToastUtil.show("请求超时！");
                }
                if (dialog != null){
                    dialog.dismiss();
                }
                refresh.endRefreshing();
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "累计订单requestSuccess: "+result);
                // The loading dialog is dismissed before parsing, so it closes even when the
                // payload turns out to be unusable.
                if (dialog != null){
                    dialog.dismiss();
                }
                try {
                    JSONObject jsonObject  = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 0){
                        JSONObject object = jsonObject.getJSONObject("data");

                        // The total is written to the header before the shop array is read, so it
                        // updates even if a row later fails to parse.
                        allMoneyText.setText(" "+object.getString("total_order")+" ");
                        JSONArray jsonArray = object.getJSONArray("shop");
                        // The list is emptied only once "data" and "shop" have parsed, so an error
                        // code or a bad payload keeps the rows shown.
                        list.clear();
                        // Every field is required. Any missing key throws JSONException, which
                        // stops the loop and leaves the list only partly filled; the catch then
                        // rebuilds the adapter over it.
                        for (int i = 0; i < jsonArray.length(); i++){
                            JSONObject shop = jsonArray.getJSONObject(i);
                            int shop_id = shop.getInt("shop_id");
                            int number = shop.getInt("number");
                            int unSettledNumber = shop.getInt("unSettledNumber");
                            int haveSettledNumber = shop.getInt("haveSettledNumber");
                            String title = shop.getString("title");
                            String logo = shop.getString("logo");
                            String url = shop.getString("url");
                            Map<String,Object> map = new HashMap<>();
                            map.put("shop_id",shop_id);
                            map.put("number",number);
                            map.put("unSettledNumber",unSettledNumber);
                            map.put("haveSettledNumber",haveSettledNumber);
                            map.put("title",title);
                            map.put("logo",logo);
                            map.put("url",url);
                            list.add(map);
                        }
                        // Rows are posted first, and the close of the header follows one second
                        // later.
                        handler.sendEmptyMessage(0);
                        handler.sendEmptyMessageDelayed(1,1000);
                    }else {
                        // A non-zero code shows the server's "message" and closes the header at
                        // once. The list and the header total keep their previous values.
                        ToastUtil.show(jsonObject.getString("message"));
                        refresh.endRefreshing();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show("数据解析失败");
                    handler.sendEmptyMessage(0);
                    refresh.endRefreshing();
                }

            }
        });

    }

    /**
     * Same URL scheme and callback flow as getTotalOrder, against the promoter totals endpoint.
     */
    private void getTotalGuider(int type, int direction) {
        String url = null;
        switch (type){
            case 1: url = "https://shop.example/merchant/totalGuider.json?type="+type; break;
            case 2: url = "https://shop.example/merchant/totalGuider.json?type="+type+"&direction="+direction; break;
            case 3: url = "https://shop.example/merchant/totalGuider.json?type="+type+"&direction="+direction; break;
        }

        OkHttpManager.getAsync(url, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                if (e.toString().contains("java.net.SocketTimeoutException")){
                    ToastUtil.show("请求超时！");
                }
                if (dialog != null){
                    dialog.dismiss();
                }
                refresh.endRefreshing();
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "累计推客requestSuccess: "+result);
                if (dialog != null){
                    dialog.dismiss();
                }
                try {
                    JSONObject jsonObject  = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 0){
                        JSONObject object = jsonObject.getJSONObject("data");
                        // Unlike the order total, this value is written without padding spaces.
                        allMoneyText.setText(object.getString("total_guider"));
                        JSONArray jsonArray = object.getJSONArray("shop");
                        // As in the order loader, the list is cleared only once "data" and "shop"
                        // have parsed.
                        list.clear();
                        for (int i = 0; i < jsonArray.length(); i++){
                            JSONObject shop = jsonArray.getJSONObject(i);
                            int shop_id = shop.getInt("shop_id");
                            // The JSON field "new" is stored under "news", which is the key the
                            // promoter row binding reads.
                            int news = shop.getInt("new");
                            int team_size = shop.getInt("team_size");
                            String title = shop.getString("title");
                            String logo = shop.getString("logo");
                            String url = shop.getString("url");
                            Map<String,Object> map = new HashMap<>();
                            map.put("shop_id",shop_id);
                            map.put("news",news);
                            map.put("team_size",team_size);
                            map.put("title",title);
                            map.put("logo",logo);
                            map.put("url",url);
                            list.add(map);
                        }
                        handler.sendEmptyMessage(0);
                        handler.sendEmptyMessageDelayed(1,1000);

                    }else {
                        ToastUtil.show(jsonObject.getString("message"));
                        refresh.endRefreshing();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show("数据解析失败");
                    handler.sendEmptyMessage(0);
                    refresh.endRefreshing();
                }
            }
        });

    }


    /**
     * Takes no sort parameters, so the type and direction fields never affect mode 1. A refresh
     * always requests the same URL.
     */
    private void gettotal_income() {
        String url = "https://shop.example/merchant/totalIncome.json";
        OkHttpManager.getAsync(url, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                if (e.toString().contains("java.net.SocketTimeoutException")){
                    ToastUtil.show("请求超时！");
                }
                if (dialog != null){
                    dialog.dismiss();
                }
                refresh.endRefreshing();
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "累计收益接口requestSuccess: order"+result);
                if (dialog != null){
                    dialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 0){
                        JSONObject object = jsonObject.getJSONObject("data");
                        // The income total is prefixed with a currency sign and padding. Each
                        // row's commission is kept as the string the server sent, with no numeric
                        // parsing.
                        allMoneyText.setText("  ¥"+object.getString("totalIncome"));
                        JSONArray jsonArray = object.getJSONArray("shop");
                        // As in the other loaders, the list is cleared only once "data" and
                        // "shop" have parsed. An error code or a bad payload keeps the previous
                        // rows in the list.
                        list.clear();
                        for (int i =0; i< jsonArray.length(); i++){
                            JSONObject shop = jsonArray.getJSONObject(i);
                            String total_comission = shop.getString("total_comission");
                            int shop_id = shop.getInt("shop_id");
                            String title = shop.getString("title");
                            String logo = shop.getString("logo");
                            String url = shop.getString("url");
                            Map<String,Object> map = new HashMap<>();
                            map.put("total_comission",total_comission);
                            map.put("shop_id",shop_id);
                            map.put("title",title);
                            map.put("logo",logo);
                            map.put("url",url);
                            list.add(map);
                        }
                        handler.sendEmptyMessage(0);
                        handler.sendEmptyMessageDelayed(1,1000);
                    }else {
                        ToastUtil.show(jsonObject.getString("message"));
                        refresh.endRefreshing();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show("数据解析失败");
                    handler.sendEmptyMessage(0);
                    refresh.endRefreshing();
                }
            }
        });

    }

    /**
     * Routes a sort-tab request to the loader for the current mode. For id 1 or any other value it
     * does nothing, so no request is made.
     */
    private void getType(int id, int type,int direction) {
        switch (id){
            case 2:
                getTotalOrder(type,direction);
                break;
            case 3:
                getTotalGuider(type,direction);
                break;
        }
    }
}
