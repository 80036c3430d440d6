/*
 * Shows a weekly ranking: a pull-to-refresh page with a podium header for the top three entries, a
 * list for the rest, and the viewer's own commission and rank. onCreateView inflates the page and
 * a separate header and attaches the header to the refresh layout. onActivityCreated binds the
 * views and then starts a refresh, which calls back onBGARefreshLayoutBeginRefreshing and so
 * getRich. getRich fetches the ranking, writes the header views and the shared datas list, and
 * posts a delayed message whose handler ends the refresh. initView has to run before any response
 * arrives, because the callback writes to the views it binds.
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
 * @description：本周好友榜界面
 */
public class WeekFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    private BGARefreshLayout refreshLayout;
    /**
     * Rows below the podium, ranks four onward. The adapter reads this same list object, so it is
     * cleared and refilled in place and never replaced.
     */
    private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
    private ListView listView;
    /**
     * isRefresh is set when a refresh starts and cleared by the handler when the spinner is
     * stopped.
     */
    private boolean isRefresh, isLoadMore;
    private View rootView;
    /**
     * The podium header, inflated apart from rootView. The podium widgets are looked up in it,
     * while the personal commission and rank views come from rootView.
     */
    private View view;
    /**
     * Avatars of the top three, each loaded from the logo URI of its entry.
     */
    private SimpleDraweeView first;
    private SimpleDraweeView second;
    private SimpleDraweeView third;
    private CommonAdapter<Map<String, Object>> adapter;
    /**
     * Name and commission text for each podium slot, written on every successful response.
     */
    private TextView first_name, first_money, second_name, second_money, third_name, third_money;
    private ImageView first_image, second_image, third_image;
    /**
     * Labels beside each podium amount; they are only shown or hidden, never given text here.
     */
    private TextView first_yuan, second_yuan, third_yuan;
    private TextView my_comission, my_rank;
    /**
     * have is shown when the viewer has a rank, and no when the server reports rank "0".
     */
    private LinearLayout have, no;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page is inflated without attaching it to container, because the fragment returns it
        // and the fragment manager adds it.
        rootView = inflater.inflate(R.layout.fragment_week, container, false);
        // The header gets no parent, so it can be handed to the refresh layout as its custom
        // header.
        view = LayoutInflater.from(getContext()).inflate(R.layout.wealth_header, null);
        refreshLayout = rootView.findViewById(R.id.week_refresh);
        refreshLayout.setDelegate(this);
        // false turns off the load-more footer; onBGARefreshLayoutBeginLoadingMore also returns
        // false, so the ranking is never paged.
        BGARrdRefreshViewHolder bgaRefreshViewHolder = new BGARrdRefreshViewHolder(getContext(), false);
        refreshLayout.setRefreshViewHolder(bgaRefreshViewHolder);
        // true lets the header scroll together with the list content.
        refreshLayout.setCustomHeaderView(view, true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound before the refresh starts, since the refresh leads to the response
        // callback that writes to them.
        initView();
        beginRefresh();
    }

    /**
     * 开始刷新
     */
    private void beginRefresh() {
        // Starting the refresh calls back onBGARefreshLayoutBeginRefreshing, which issues the
        // request.
        refreshLayout.beginRefreshing();
        isRefresh = true;
    }

    /**
     * 获取排行数据
     */
    private void getRich() {
        // The request carries only type=2 and no paging, so the whole ranking arrives in one
        // response.
        OkHttpManager.getAsync("https://api.shop.example/user/rich.json?type=2", new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // Every failure ends the spinner, but only a socket timeout is reported to the
                // user.
                refreshLayout.endRefreshing();
                if (e.toString().contains("java.net.SocketTimeoutException")){
                    ToastUtil.show("请求超时！");
                }
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // data is read as a string here and parsed again below as its own JSON object.
                    String data = jsonObject.getString("data");
                    int code = jsonObject.getInt("code");
                    // Code 104 triggers an automatic login and then issues the same request again.
                    if (code == 104) {
                        Tools.automatic_logon(getActivity());
                        getRich();
                    }

                    JSONObject object = new JSONObject(data);
                    JSONArray jsonArray = object.getJSONArray("list");
                    JSONObject me = object.getJSONObject("me");
                    // The viewer's commission is shown as the server formats it.
                    my_comission.setText(me.getString("my_commission"));
//                    判断是否有名次
                    if (me.getString("my_rank").equals("0")) {
                        // A rank of "0" means unranked: the no panel replaces the have panel, and
                        // my_rank keeps its old text.
                        have.setVisibility(View.GONE);
                        no.setVisibility(View.VISIBLE);
                    } else {
                        no.setVisibility(View.GONE);
                        have.setVisibility(View.VISIBLE);
                        my_rank.setText(me.getString("my_rank"));
                    }

//                    前三个属性，第一，二，第三属性的赋值模块
                    int size = jsonArray.length();
                    // The logged size decides which case of the switch below runs.
                    Log.i(Constants.TAG, size + "");
                    // The first three entries fill the podium in the header. With fewer than
                    // three, the unused slots are set INVISIBLE rather than GONE, so the podium
                    // layout keeps its spacing. For example, size 2 fills first and second and
                    // hides third.
                    // All slots are shown first, so one hidden by a shorter list comes back.
                    for (View slot : new View[]{first, first_money, first_yuan, first_name, first_image, second,
                            second_money, second_yuan, second_name, second_image, third, third_money, third_yuan,
                            third_name, third_image}) {
                        slot.setVisibility(View.VISIBLE);
                    }
                    // Each case writes only the slots that have data. Case 0 hides all fifteen
                    // views, cases 1 and 2 hide the slots past the list end, and default covers
                    // three or more but reads only indexes 0 to 2.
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
                        case 1:
                            // Each slot needs nickname, commission and logo; a missing key throws
                            // JSONException, which the catch below handles.
                            JSONObject jsonfirst = jsonArray.getJSONObject(0);
                            first_name.setText(jsonfirst.getString("nickname"));
                            first_money.setText(jsonfirst.getString("commission"));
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
                            JSONObject jsonfirst2 = jsonArray.getJSONObject(0);
                            first_name.setText(jsonfirst2.getString("nickname"));
                            first_money.setText(jsonfirst2.getString("commission"));
                            first.setImageURI(Uri.parse(jsonfirst2.getString("logo")));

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
                            JSONObject jsonfirst3 = jsonArray.getJSONObject(0);
                            first_name.setText(jsonfirst3.getString("nickname"));
                            first_money.setText(jsonfirst3.getString("commission"));
                            first.setImageURI(Uri.parse(jsonfirst3.getString("logo")));

                            JSONObject jsonsecond3 = jsonArray.getJSONObject(1);
                            second_name.setText(jsonsecond3.getString("nickname"));
                            second_money.setText(jsonsecond3.getString("commission"));
                            second.setImageURI(Uri.parse(jsonsecond3.getString("logo")));

                            JSONObject jsonthird = jsonArray.getJSONObject(2);
                            third_name.setText(jsonthird.getString("nickname"));
                            third_money.setText(jsonthird.getString("commission"));
                            third.setImageURI(Uri.parse(jsonthird.getString("logo")));
                            break;
                    }

                    // The list is replaced, not appended, on every refresh. The adapter is
                    // notified right after the refill.
                    datas.clear();
                    // Entries from index 3 on go into the list, so a ranking of 10 yields 7 rows,
                    // and one of three or fewer leaves the list empty.
                    for (int i = 3; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Map<String, Object> map = new HashMap<>();
                        map.put("image", item.getString("logo"));
                        // rank comes from the server, not from the loop index, so each row shows
                        // the server's numbering.
                        map.put("number", item.getString("rank"));
                        map.put("money", item.getString("commission"));
                        map.put("name", item.getString("nickname"));
                        datas.add(map);
                    }
                    // Notifying here redraws the list at once; the handler notifies again after
                    // the delay.
                    adapter.notifyDataSetChanged();
                    // The one-second delay keeps the refresh animation visible before it ends.
                    handler.sendEmptyMessageDelayed(Constants.REFRESHTYPE, 1000L);
                } catch (JSONException e) {
                    // A malformed body ends the spinner at once, without the one-second delay.
                    // Views written before the failing read keep their new values, and datas may
                    // already be cleared.
                    e.printStackTrace();
                    refreshLayout.endRefreshing();
                }
            }
        });
    }

    /**
     * 初始化组件
     */
    private void initView() {
        listView = rootView.findViewById(R.id.week_list);
        // The adapter holds datas itself, so refilling the list and calling notifyDataSetChanged
        // is all an update needs.
        adapter = new CommonAdapter<Map<String, Object>>(getActivity(), datas, R.layout.wealth_list_item) {
            @Override
            public void convert(ViewHolder holder, Map<String, Object> stringObjectMap) {
                // Each row reads all four keys that getRich puts into every map.
                holder.setText(R.id.wealth_item_name, stringObjectMap.get("name").toString())
                        .setText(R.id.wealth_item_number, stringObjectMap.get("number").toString())
                        .setText(R.id.wealth_item_money, stringObjectMap.get("money").toString())
                        .setImageURI(R.id.wealth_item_image, stringObjectMap.get("image").toString());
            }
        };
        listView.setAdapter(adapter);
        // The podium views are looked up in the header view, not in rootView.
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
        // These four views belong to the page layout, not the header.
        my_comission = rootView.findViewById(R.id.my_commission);
        my_rank = rootView.findViewById(R.id.my_rank);
        have = rootView.findViewById(R.id.wealth_me_have);
        no = rootView.findViewById(R.id.wealth_me_no);
    }

    /**
     * Message REFRESHTYPE finishes a refresh on the main thread: it stops the spinner, clears isRefresh
     * and redraws the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.REFRESHTYPE:
                    // Ending the refresh here, after the delay posted by getRich, keeps the
                    // spinner visible for at least a second after a successful response.
                    refreshLayout.endRefreshing();
                    isRefresh = false;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Each pull-to-refresh reloads the whole ranking and rebuilds podium and list.
        getRich();
        isRefresh = true;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false tells the layout no load-more is running, so the footer never stays
        // open.
        return false;
    }
}
