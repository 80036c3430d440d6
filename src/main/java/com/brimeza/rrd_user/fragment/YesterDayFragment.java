/*
 * Shows a ranking of users by commission under a pull-to-refresh layout: a header podium for the
 * top three, the current user's own commission and rank, and a list for each entry after the
 * third. Views are inflated in onCreateView and looked up in initView, then beginRefresh starts
 * the layout's refresh, which calls back into onBGARefreshLayoutBeginRefreshing and from there
 * getRich. getRich fetches the JSON, fills the header views and the shared datas list that backs
 * the adapter, and then posts a delayed message to the handler, which ends the spinner. Loading
 * more is turned down, so one request fills the whole screen.
 */
package com.brimeza.rrd_user.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brimeza.bgarefreshlayout.BGARrdRefreshViewHolder;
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
 * Implements the refresh layout's delegate, so the fragment both owns the layout and answers its
 * refresh and load-more calls.
 */
public class YesterDayFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate {


    /**
     * Commission and rank of the current user; both are found in rootView, not in the header view.
     */
    private TextView my_comission,my_rank;
    /**
     * rootView is the fragment's own layout; view is the separately inflated header that the
     * refresh layout shows, and the podium views are looked up inside it.
     */
    private View rootView, view;
    private ListView listView;
    private CommonAdapter<Map<String, Object>> adapter;
    private SimpleDraweeView first, second, third;
    /**
     * Rows for ranks after the third; the adapter holds this same list, so it is cleared and
     * refilled in place and never replaced.
     */
    private List<Map<String, Object>> datas = new ArrayList<>();
    private BGARefreshLayout refreshLayout;
    private boolean isRefresh, isLoadMore;
    private TextView first_money, second_money, third_money, first_name, second_name, third_name;
    private ImageView first_image, second_image, third_image;
    private TextView first_yuan, second_yuan, third_yuan;
    /**
     * After a load reaches the user's row, one of these is visible: have when the rank is nonzero,
     * no when the rank is "0".
     */
    private LinearLayout have,no;

    /**
     * Message REFRESHTYPE is the only one handled. It ends the refresh spinner, clears isRefresh and
     * tells the adapter again that datas has been refilled; getRich tells it first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.REFRESHTYPE:
                    refreshLayout.endRefreshing();
                    isRefresh = false;
                    adapter.notifyDataSetChanged();
                    break;

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_yesterl, container, false);
        // The header is inflated with no parent because it is handed to the refresh layout below
        // rather than attached here.
        view = LayoutInflater.from(getContext()).inflate(R.layout.wealth_header, null);
        refreshLayout = rootView.findViewById(R.id.yester_refresh);
        // The delegate is this fragment, so refresh and load-more events from the layout land in
        // the two onBGARefreshLayout methods below.
        refreshLayout.setDelegate(this);
        BGARrdRefreshViewHolder bgaRefreshViewHolder = new BGARrdRefreshViewHolder(getContext(), false);
        refreshLayout.setRefreshViewHolder(bgaRefreshViewHolder);
        refreshLayout.setCustomHeaderView(view, true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first: getRich writes to the views and the adapter it assigns, and
        // those fields are null until then.
        initView();
        beginRefresh();
    }

    /**
     * Fetches the ranking and fills the header, the user's own row and datas. Any JSON key that is
     * missing throws JSONException. That exception is printed and ends the spinner, since message
     * REFRESHTYPE is then never sent.
     */
    private void getRich() {
        // The query is fixed, so every refresh asks for the same ranking and replaces everything
        // shown.
        OkHttpManager.getAsync("https://api.shop.example/user/rich.json?type=1", new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // A failed request only ends the spinner; the header and list keep what the last
                // successful load put there.
                refreshLayout.endRefreshing();
                // Only a timeout gets a toast, found by searching the exception's text for the
                // timeout class name; other failures show nothing.
                if (e.toString().contains("java.net.SocketTimeoutException")) ToastUtil.show("请求超时！");
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // data is read as a string here and parsed as an object further down, so a
                    // missing data key fails before the code check.
                    String data = jsonObject.getString("data");
                    int code = jsonObject.getInt("code");
                    // On code 104 the user is logged in again and a new request is sent, and this
                    // call still goes on to parse the current data below.
                    if (code == 104) {
                        Tools.automatic_logon(getActivity());
                        getRich();
                    }
                    JSONObject object = new JSONObject(data);
                    JSONArray jsonArray = object.getJSONArray("list");
                    JSONObject me=object.getJSONObject("me");
                    my_comission.setText(me.getString("my_commission"));
                    // The rank is compared as a string, so only the exact text "0" shows the
                    // no-rank layout.
                    if (me.getString("my_rank").equals("0")){
                        have.setVisibility(View.GONE);
                        no.setVisibility(View.VISIBLE);
                    }else {
                        no.setVisibility(View.GONE);
                        have.setVisibility(View.VISIBLE);
                        my_rank.setText(me.getString("my_rank"));
                    }


                    int size = jsonArray.length();
                    Log.i(Constants.TAG, size + "");
                    // The size decides how many podium slots get data. Slots that have no entry
                    // are made INVISIBLE, not GONE, so the layout keeps its spacing. The default
                    // branch covers three or more entries.
                    // All slots are shown first, so one hidden by a shorter list comes back.
                    for (View slot : new View[]{first, first_money, first_yuan, first_name, first_image, second,
                            second_money, second_yuan, second_name, second_image, third, third_money, third_yuan,
                            third_name, third_image}) {
                        slot.setVisibility(View.VISIBLE);
                    }
                    // For example, a list of 2 takes case 2: entries 0 and 1 fill the first and
                    // second slots, and the five third-place views become INVISIBLE.
                    switch (size) {
                        case 0:
                            first.setVisibility(View.INVISIBLE);
                            first_money.setVisibility(View.INVISIBLE);
                            first_yuan.setVisibility(View.INVISIBLE);
                            first_name.setVisibility(View.INVISIBLE);
                            first_image.setVisibility(View.INVISIBLE);
                            second.setVisibility(View.INVISIBLE);
                            second_money.setVisibility(View.INVISIBLE);
                            second_yuan.setVisibility(View.INVISIBLE);
                            second_name.setVisibility(View.INVISIBLE);
                            second_image.setVisibility(View.INVISIBLE);
                            third.setVisibility(View.INVISIBLE);
                            third_money.setVisibility(View.INVISIBLE);
                            third_yuan.setVisibility(View.INVISIBLE);
                            third_name.setVisibility(View.INVISIBLE);
                            third_image.setVisibility(View.INVISIBLE);
                            break;
                        case 1:// 设置第一等奖
                            JSONObject jsonfirst = jsonArray.getJSONObject(0);
                            first_name.setText(jsonfirst.getString("nickname"));
                            first_money.setText(jsonfirst.getString("commission"));
                            // Each slot's picture comes from the entry's logo string, parsed into
                            // a Uri for the drawee view.
                            first.setImageURI(Uri.parse(jsonfirst.getString("logo")));
                            second.setVisibility(View.INVISIBLE);
                            second_money.setVisibility(View.INVISIBLE);
                            second_yuan.setVisibility(View.INVISIBLE);
                            second_name.setVisibility(View.INVISIBLE);
                            second_image.setVisibility(View.INVISIBLE);
                            third.setVisibility(View.INVISIBLE);
                            third_money.setVisibility(View.INVISIBLE);
                            third_yuan.setVisibility(View.INVISIBLE);
                            third_name.setVisibility(View.INVISIBLE);
                            third_image.setVisibility(View.INVISIBLE);
                            break;
                        case 2:
                            //第一名
                            JSONObject jsonfirst2 = jsonArray.getJSONObject(0);
                            first_name.setText(jsonfirst2.getString("nickname"));
                            first_money.setText(jsonfirst2.getString("commission"));
                            first.setImageURI(Uri.parse(jsonfirst2.getString("logo")));
                            //第二名
                            JSONObject jsonsecond = jsonArray.getJSONObject(1);
                            second_name.setText(jsonsecond.getString("nickname"));
                            second_money.setText(jsonsecond.getString("commission"));
                            second.setImageURI(Uri.parse(jsonsecond.getString("logo")));

                            third.setVisibility(View.INVISIBLE);
                            third_money.setVisibility(View.INVISIBLE);
                            third_yuan.setVisibility(View.INVISIBLE);
                            third_name.setVisibility(View.INVISIBLE);
                            third_image.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            //第一名
                            JSONObject jsonfirst3 = jsonArray.getJSONObject(0);
                            first_name.setText(jsonfirst3.getString("nickname"));
                            first_money.setText(jsonfirst3.getString("commission"));
                            first.setImageURI(Uri.parse(jsonfirst3.getString("logo")));
                            //第二名
                            JSONObject jsonsecond3 = jsonArray.getJSONObject(1);
                            second_name.setText(jsonsecond3.getString("nickname"));
                            second_money.setText(jsonsecond3.getString("commission"));
                            second.setImageURI(Uri.parse(jsonsecond3.getString("logo")));
                            //第三名
                            JSONObject jsonthird = jsonArray.getJSONObject(2);
                            third_name.setText(jsonthird.getString("nickname"));
                            third_money.setText(jsonthird.getString("commission"));
                            third.setImageURI(Uri.parse(jsonthird.getString("logo")));
                            break;
                    }

                    // Only entries from index 3 on become rows, since the first three sit on the
                    // podium; a list of 5 gives two rows for indexes 3 and 4, and a list of 3 or
                    // fewer leaves datas empty.
                    datas.clear();
                    for (int i = 3; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Map<String, Object> map = new HashMap<>();
                        // convert reads these four keys and calls toString on each, so every map
                        // built here carries all four.
                        map.put("image", item.getString("logo"));
                        map.put("number", item.getString("rank"));
                        map.put("money", item.getString("commission"));
                        map.put("name", item.getString("nickname"));
                        datas.add(map);
                    }
                    // The adapter is told at once; the refresh ends 1 second later, through the
                    // handler, and not directly from this callback.
                    adapter.notifyDataSetChanged();
                    handler.sendEmptyMessageDelayed(Constants.REFRESHTYPE, 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                    refreshLayout.endRefreshing();
                }
            }
        });
    }

    private void initView() {
        // The list and the user's row are in rootView while the podium views come from the header
        // view, so each lookup uses the layout that holds that id.
        listView = rootView.findViewById(R.id.yester_list);
        // The adapter is backed by datas, so it only shows changes once notifyDataSetChanged runs
        // after the refill.
        adapter = new CommonAdapter<Map<String, Object>>(getActivity(), datas, R.layout.wealth_list_item) {
            @Override
            public void convert(ViewHolder holder, Map<String, Object> stringObjectMap) {
                // Each row shows the name, rank number, commission and logo that getRich stored
                // under these keys.
                holder.setText(R.id.wealth_item_name, stringObjectMap.get("name").toString())
                        .setText(R.id.wealth_item_number, stringObjectMap.get("number").toString())
                        .setText(R.id.wealth_item_money, stringObjectMap.get("money").toString())
                        .setImageURI(R.id.wealth_item_image, stringObjectMap.get("image").toString());
            }
        };
        listView.setAdapter(adapter);

        first = view.findViewById(R.id.yester_first);
        second = view.findViewById(R.id.yester_second);
        third = view.findViewById(R.id.yester_third);
        first_name = view.findViewById(R.id.first_name);
        first_money = view.findViewById(R.id.first_money);
        second_name = view.findViewById(R.id.second_name);
        second_money = view.findViewById(R.id.second_money);
        third_name = view.findViewById(R.id.third_name);
        third_money = view.findViewById(R.id.third_money);
        first_image = view.findViewById(R.id.first_image);
        second_image = view.findViewById(R.id.second_image);
        third_image = view.findViewById(R.id.third_image);
        first_yuan = view.findViewById(R.id.first_yuan);
        second_yuan = view.findViewById(R.id.second_yuan);
        third_yuan = view.findViewById(R.id.third_yuan);
        my_comission = rootView.findViewById(R.id.my_commission);
        my_rank = rootView.findViewById(R.id.my_rank);
        have= rootView.findViewById(R.id.wealth_me_have);
        no= rootView.findViewById(R.id.wealth_me_no);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Each refresh the layout starts, whether pulled by the user or begun in beginRefresh,
        // sends one request through getRich.
        getRich();
        // isRefresh is set here and cleared when message REFRESHTYPE arrives.
        isRefresh = true;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false tells the layout there is nothing more to load, so the list stays at
        // what a single getRich request returns.
        return false;
    }


    /**
     * Starts the first load from code; the layout then calls onBGARefreshLayoutBeginRefreshing,
     * which does the fetch.
     */
    private void beginRefresh() {
        refreshLayout.beginRefreshing();
        isRefresh = true;
    }
}
