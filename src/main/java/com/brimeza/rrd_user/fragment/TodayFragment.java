/*
 * Shows one of three "today" lists, chosen by the position argument: 0 loads orders, 1 loads
 * income and 2 loads guiders. Each loader fetches JSON asynchronously through OkHttpManager and
 * reads data.shop as an array of per-shop arrays. It then rebuilds todayItemLayout with one titled
 * section per shop. A load starts from initView for the first page, from setUserVisibleHint once
 * the view exists, or from a pull on the refresh layout. Each callback dismisses the shared
 * TodayAddActivity.dialog and ends refreshing, either directly or through the handler after one
 * second.
 */
package com.brimeza.rrd_user.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import cn.bingoogolapple.refreshlayout.BGARefreshViewHolder;

import com.brimeza.bgarefreshlayout.BGARrdRefreshViewHolder;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.activity.TodayAddActivity;
import com.brimeza.rrd_user.adapter.TodayExpandableListviewAdapter;
import com.brimeza.rrd_user.adapter.baseAdapter.CommonAdapter;
import com.brimeza.rrd_user.adapter.baseAdapter.ViewHolder;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.view.NoScrollExpandableListView;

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
 * 介　绍 ：
 * 1.今天
 **/
public class TodayFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * Inflated in onCreateView; initView and every later view lookup depend on it, so it must be
     * set first.
     */
    private View rootView;
    /**
     * Picks the loader in three switches; any value other than 0, 1 or 2 matches no case and loads
     * nothing.
     */
    private int position;
    private LinearLayout todayItemLayout;
    /**
     * Both lists are replaced for every shop section, so after a load each field refers only to
     * the data of the last shop processed.
     */
    private List<Map<String, Object>> group, tkList;
    private List<List<Map<String, Object>>> child;
    /**
     * Overwritten by each createGuiderView call, so it ends up holding only the adapter of the
     * last guider section built.
     */
    private CommonAdapter<Map<String, Object>> adapter;
    /**
     * Becomes true only after the view is inflated and initView has run. setUserVisibleHint checks
     * it so a visibility change arriving earlier does not touch refresh or todayItemLayout while
     * they are still null.
     */
    protected boolean isCreate = false;
    /**
     * Copied from the "isFirst" argument; when true, initView loads at once instead of waiting for
     * a later visibility change.
     */
    private boolean isFrist;
    private BGARefreshLayout refresh;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Message 0 shows the no-data toast and ends refreshing; message 1 only ends refreshing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.show("对不起，暂无数据！");
                    refresh.endRefreshing();
                    break;
                case 1:
                    refresh.endRefreshing();
                    break;

            }
        }
    };

    /**
     * Values travel in the arguments Bundle, which onCreate reads back under the same "position"
     * and "isFirst" keys.
     */
    public static TodayFragment newInstance(int position, boolean isFirst) {
        TodayFragment todayFragment = new TodayFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putBoolean("isFirst", isFirst);
        todayFragment.setArguments(args);
        return todayFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, position stays 0 and isFrist stays false, so the fragment loads
        // orders but only on a visibility change or a pull.
        if (getArguments() != null) {
            position = getArguments().getInt("position");
            isFrist = getArguments().getBoolean("isFirst");
            Log.i(Constants.TAG, "onCreate: " + position);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_today, container, false);
        initView();
        // Set only after initView returns, so a visibility change during setup cannot start a
        // second load.
        isCreate = true;
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both conditions are needed: visibility alone can arrive before onCreateView, when the
        // views are still null.
        if (isVisibleToUser && isCreate) {
            // The dialog is shown only on this path, yet every success and failure callback
            // dismisses it, including those of loads started from initView or a pull.
            TodayAddActivity.dialog.show();
            switch (position) {
                case 0:
                    getTodayOrder();

                    break;
                case 1:
                    getTodayIncome();

                    break;
                case 2:
                    getTodayGuider();

                    break;
            }
        }
    }

    /**
     * Wires the refresh layout to this fragment, then optionally starts the first load. It needs
     * rootView, so it runs only from onCreateView.
     */
    private void initView() {
        todayItemLayout = rootView.findViewById(R.id.today_item_layout);
        refresh = rootView.findViewById(R.id.today_refresh);
        // With this delegate, a pull gesture calls onBGARefreshLayoutBeginRefreshing, which
        // reloads according to position.
        refresh.setDelegate(this);
        BGARefreshViewHolder refreshViewHolder = new BGARrdRefreshViewHolder(getActivity(), false);
        refresh.setRefreshViewHolder(refreshViewHolder);


        // This load does not show the dialog; only the refresh header is ended later by the
        // callbacks.
        if (isFrist) {
            switch (position) {
                case 0:
                    getTodayOrder();

                    break;
                case 1:
                    getTodayIncome();

                    break;
                case 2:
                    getTodayGuider();

                    break;
            }
        }
    }

    /**
     * Builds one shop section with a title and an expandable list. group and child must be
     * index-aligned, so child.get(i) holds the goods of order group.get(i).
     */
    private View createView(String name, List<Map<String, Object>> group, List<List<Map<String, Object>>> child) {
        // With a null parent, the layout_ attributes on the root of the item layout are dropped,
        // and addView applies the default params of todayItemLayout.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.today_message_item, null);
        TextView textView = view.findViewById(R.id.today_name_text);
        textView.setText(name);
        NoScrollExpandableListView expandableListView = view.findViewById(R.id.expand_listView);
        expandableListView.setAdapter(new TodayExpandableListviewAdapter(group, child, getActivity()));
        return view;
    }

    /**
     * Builds one guider section whose list rows read the nickname, total_comission, team_size and
     * logo keys from each map in list.
     */
    private View createGuiderView(String name, List<Map<String, Object>> list) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tk_item, null);
        TextView textView = view.findViewById(R.id.tk_name_text);
        textView.setText(name);
        ListView listView = view.findViewById(R.id.tk_listView);
        // Each call replaces the adapter field; the new adapter keeps the passed list, so the
        // caller must not reuse it for another section.
        adapter = new CommonAdapter<Map<String, Object>>(getActivity(), list, R.layout.tk_list_item) {
            @Override
            public void convert(ViewHolder holder, Map<String, Object> stringObjectMap) {
                holder.setText(R.id.tk_item_name, stringObjectMap.get("nickname").toString())
                        .setText(R.id.tk_item_money, stringObjectMap.get("total_comission").toString())
                        .setText(R.id.tk_item_number, stringObjectMap.get("team_size").toString())
                        .setImageURI(R.id.tk_item_image, stringObjectMap.get("logo").toString());

            }
        };
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * 获取今日订单
     */
    private void getTodayOrder() {
        // The response is expected as data.shop, an array whose elements are arrays of orders, one
        // inner array per shop.
        String url = "https://shop-api.example/merchant/todayOrder.json";
        OkHttpManager.getAsync(url, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call request, IOException e) {
                // A timeout is recognised only from the exception text. Other I/O failures show no
                // message but still end refreshing and dismiss the dialog.
                if (e.toString().contains("java.net.SocketTimeoutException")) {
                    ToastUtil.show("请求超时！");
                }

                refresh.endRefreshing();
                TodayAddActivity.dialog.dismiss();
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "今日订单接口requestSuccess: order" + result);
                TodayAddActivity.dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing data object makes getJSONObject throw, which lands in the catch
                    // block below.
                    JSONObject object = jsonObject.getJSONObject("data");
                    String shop = object.getString("shop");
                    // getString on a JSON array returns its JSON text, so an empty list arrives
                    // here as the literal "[]". In that case the old sections are removed, and the
                    // "no data" message is queued.
                    if (!shop.equals("[]")) {
                        JSONArray shops = object.getJSONArray("shop");
                        // A pull-to-refresh that returns data replaces the sections instead of
                        // appending to them.
                        todayItemLayout.removeAllViews();
                        for (int i = 0; i < shops.length(); i++) {
                            // Each inner array holds the orders of one shop and becomes one
                            // section.
                            JSONArray shopOrders = shops.getJSONArray(i);
                            // New lists for each shop, because the adapter built in createView
                            // keeps the lists it is given.
                            group = new ArrayList<>();
                            child = new ArrayList<>();
                            // Stays null when a shop array is empty, so that section is titled
                            // with null text and has no groups.
                            String shopName = null;
                            for (int j = 0; j < shopOrders.length(); j++) {
                                JSONObject order = shopOrders.getJSONObject(j);
                                int level = order.getInt("level");
                                int order_id = order.getInt("order_id");
                                String comission = order.getString("comission");
                                String created_at = order.getString("created_at");
                                int shop_id = order.getInt("shop_id");
                                int status = order.getInt("status");
                                String order_sn = order.getString("order_sn");
                                String nickname = order.getString("nickname");
                                String title = order.getString("title");
                                JSONArray detail = order.getJSONArray("detail");
                                // Each order overwrites shopName, so the section title comes from
                                // the last order in the shop array.
                                shopName = title;
                                Map<String, Object> groupMap = new HashMap<>();
                                groupMap.put("level", level);
                                groupMap.put("order_id", order_id);
                                groupMap.put("comission", comission);
                                groupMap.put("created_at", created_at);
                                groupMap.put("shop_id", shop_id);
                                groupMap.put("status", status);
                                groupMap.put("order_sn", order_sn);
                                groupMap.put("nickname", nickname);
                                groupMap.put("title", title);
                                // The raw detail array is kept in the group map as well as being
                                // expanded into child maps below.
                                groupMap.put("detail", detail);

                                group.add(groupMap);
                                // This child list is added once per order, right after its group
                                // map, keeping child index j paired with group index j.
                                List<Map<String, Object>> childList = new ArrayList<>();
                                for (int k = 0; k < detail.length(); k++) {
                                    JSONObject goods = detail.getJSONObject(k);
                                    String goods_title = goods.getString("goods_title");
                                    int goods_quantity = goods.getInt("goods_quantity");
                                    String goods_amount = goods.getString("goods_amount");
                                    String total_comission = goods.getString("total_comission");
                                    String img = goods.getString("img");
                                    Map<String, Object> childMap = new HashMap<>();
                                    childMap.put("goods_title", goods_title);
                                    childMap.put("goods_quantity", goods_quantity);
                                    childMap.put("goods_amount", goods_amount);
                                    childMap.put("total_comission", total_comission);
                                    childMap.put("img", img);

                                    childList.add(childMap);
                                }
                                // An order with an empty detail array still adds an empty list
                                // here, so the two lists stay aligned.
                                child.add(childList);

                            }
                            todayItemLayout.addView(createView(shopName, group, child));

                            // Queued once per shop, so a reply with three shops posts three
                            // message 1s about a second later, each of which ends refreshing.
                            handler.sendEmptyMessageDelayed(1, 1000);

                        }

                    } else {

                        todayItemLayout.removeAllViews();
                        // The empty branch clears old sections before queuing message 0, so stale
                        // data from an earlier load is not left on screen.
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }


                } catch (JSONException e) {
                    // On a parse error the dialog is already dismissed; the header is ended here.
                    e.printStackTrace();
                    refresh.endRefreshing();
                }
            }
        });
    }

    /**
     * 获取今日收益
     */
    private void getTodayIncome() {
        // Reads the same data.shop shape and the same order and goods keys as the orders loader;
        // any missing key throws JSONException.
        String url = "https://shop-api.example/merchant/todayIncome.json";
        OkHttpManager.getAsync(url, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call request, IOException e) {
                // As with orders, only a timeout produces a toast; the header and dialog are
                // cleared on every failure.
                if (e.toString().contains("java.net.SocketTimeoutException")) {
                    ToastUtil.show("请求超时！");
                }
                refresh.endRefreshing();
                TodayAddActivity.dialog.dismiss();
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "今日收益接口requestSuccess: order" + result);
                TodayAddActivity.dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject object = jsonObject.getJSONObject("data");
                    String shop = object.getString("shop");
                    // The empty-list check again relies on getString returning the array text
                    // "[]".
                    if (!shop.equals("[]")) {
                        JSONArray shops = object.getJSONArray("shop");
                        todayItemLayout.removeAllViews();
                        for (int i = 0; i < shops.length(); i++) {
                            JSONArray shopOrders = shops.getJSONArray(i);
                            // Fresh lists per shop, because each section's adapter keeps the lists
                            // it was built with.
                            group = new ArrayList<>();
                            child = new ArrayList<>();
                            String shopName = null;
                            for (int j = 0; j < shopOrders.length(); j++) {
                                JSONObject order = shopOrders.getJSONObject(j);
                                int level = order.getInt("level");
                                int order_id = order.getInt("order_id");
                                String comission = order.getString("comission");
                                String created_at = order.getString("created_at");
                                int shop_id = order.getInt("shop_id");
                                int status = order.getInt("status");
                                String order_sn = order.getString("order_sn");
                                String nickname = order.getString("nickname");
                                String title = order.getString("title");
                                JSONArray detail = order.getJSONArray("detail");
                                // As in the orders loader, the last order's title becomes the
                                // section title.
                                shopName = title;
                                Map<String, Object> groupMap = new HashMap<>();
                                groupMap.put("level", level);
                                groupMap.put("order_id", order_id);
                                groupMap.put("comission", comission);
                                groupMap.put("created_at", created_at);
                                groupMap.put("shop_id", shop_id);
                                groupMap.put("status", status);
                                groupMap.put("order_sn", order_sn);
                                groupMap.put("nickname", nickname);
                                groupMap.put("title", title);
                                groupMap.put("detail", detail);

                                group.add(groupMap);
                                List<Map<String, Object>> childList = new ArrayList<>();
                                for (int k = 0; k < detail.length(); k++) {
                                    JSONObject goods = detail.getJSONObject(k);
                                    String goods_title = goods.getString("goods_title");
                                    int goods_quantity = goods.getInt("goods_quantity");
                                    String goods_amount = goods.getString("goods_amount");
                                    String total_comission = goods.getString("total_comission");
                                    String img = goods.getString("img");
                                    Map<String, Object> childMap = new HashMap<>();
                                    childMap.put("goods_title", goods_title);
                                    childMap.put("goods_quantity", goods_quantity);
                                    childMap.put("goods_amount", goods_amount);
                                    childMap.put("total_comission", total_comission);
                                    childMap.put("img", img);

                                    childList.add(childMap);
                                }
                                child.add(childList);

                            }
                            // Income sections use the same createView layout as orders, so they
                            // render with the same item views.
                            todayItemLayout.addView(createView(shopName, group, child));
                            handler.sendEmptyMessageDelayed(1, 1000);
                        }

                    } else {

                        todayItemLayout.removeAllViews();
                        // Message 0 shows the no-data toast and ends refreshing after one second.
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }


                } catch (JSONException e) {
                    // The refresh header is ended on a JSON error too.
                    e.printStackTrace();
                    refresh.endRefreshing();
                }
            }
        });
    }

    /**
     * 获取今日推客
     */
    private void getTodayGuider() {
        // Guider entries are flat objects with no detail array, so each shop becomes a single list
        // instead of an expandable one.
        String url = "https://shop-api.example/merchant/todayGuider.json";
        OkHttpManager.getAsync(url, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call request, IOException e) {
                // Only a timeout is reported to the user; any failure still ends refreshing and
                // dismisses the dialog.
                if (e.toString().contains("java.net.SocketTimeoutException")) {
                    ToastUtil.show("请求超时！");
                }
                refresh.endRefreshing();
                TodayAddActivity.dialog.dismiss();
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "新增推客接口requestSuccess: order" + result);
                TodayAddActivity.dialog.dismiss();
                try {

                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject object = jsonObject.getJSONObject("data");
                    // As in the other loaders, an empty shop array arrives as the text "[]" and
                    // takes the else branch.
                    String shop = object.getString("shop");
                    if (!shop.equals("[]")) {
                        JSONArray shops = object.getJSONArray("shop");
                        todayItemLayout.removeAllViews();
                        for (int i = 0; i < shops.length(); i++) {
                            JSONArray shopGuiders = shops.getJSONArray(i);
                            // A new list per shop, because the adapter made in createGuiderView keeps a
                            // reference to it.
                            tkList = new ArrayList<>();
                            // Stays null for an empty shop array; otherwise it ends as the title
                            // of the last guider in that shop.
                            String title = null;
                            for (int j = 0; j < shopGuiders.length(); j++) {
                                JSONObject guider = shopGuiders.getJSONObject(j);
                                // shop_id is read as an int, while team_size and total_comission
                                // are read as strings because the rows only display them.
                                int shop_Id = guider.getInt("shop_id");
                                String nickname = guider.getString("nickname");
                                String shop_title = guider.getString("title");
                                String team_size = guider.getString("team_size");
                                String total_comission = guider.getString("total_comission");
                                String logo = guider.getString("logo");
                                title = shop_title;
                                Map<String, Object> map = new HashMap<>();
                                map.put("shop_id", shop_Id);
                                map.put("nickname", nickname);
                                map.put("title", shop_title);
                                // team_size and total_comission are stored as strings. The adapter
                                // in createGuiderView calls toString on each of these keys, so a map
                                // missing one would throw there.
                                map.put("team_size", team_size);
                                map.put("total_comission", total_comission);
                                map.put("logo", logo);

                                tkList.add(map);
                            }
                            // Each shop's list becomes its own section, appended in the order the
                            // shops appear in the reply.
                            todayItemLayout.addView(createGuiderView(title, tkList));
                            // As in the other loaders, one delayed end-refresh message is queued
                            // per shop.
                            handler.sendEmptyMessageDelayed(1, 1000);
                        }

                    } else {

                        todayItemLayout.removeAllViews();
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }

                } catch (JSONException e) {
                    // On a parse error no no-data toast is shown; only the refresh header is
                    // ended, and any sections already added stay in place.
                    e.printStackTrace();
                    refresh.endRefreshing();
                }
            }
        });
    }

    /**
     * A pull runs the same loader as a visibility change but does not show the dialog; the
     * callbacks still end the header.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        switch (position) {
            case 0:
                getTodayOrder();

                break;
            case 1:
                getTodayIncome();

                break;
            case 2:
                getTodayGuider();

                break;
        }
    }

    /**
     * Returning false tells the refresh layout that nothing more can be loaded, so no load-more
     * footer runs and no paging request is made.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        return false;
    }
}
