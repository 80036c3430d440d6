/*
 * Shows a monthly wealth ranking in a pull-to-refresh list: the top three entries go into a podium
 * header and the rest into a ListView below it. onCreateView builds the refresh layout with a
 * separately inflated header. onActivityCreated binds every widget through initView and then
 * starts a refresh. Each refresh calls getRich, which fetches the ranking through OkHttpManager
 * and fills the header, the user's own commission and rank, and the shared datas list. The adapter
 * owns datas, so getRich refills that list in place and notifies the adapter, and a delayed
 * handler message ends the spinner.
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

public class MonthFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    private View rootView;

    private BGARefreshLayout refreshLayout;
    private boolean isLoadMore;
    private boolean isRefresh;
    /**
     * Header that holds the podium widgets; it is inflated without a parent and handed to the
     * refresh layout, so its widgets are found through it and not through rootView.
     */
    private View view;
    //财富排行表头
    private SimpleDraweeView first, second, third;
    private ImageView first_image, second_image, third_image;
    private TextView first_name, second_name, third_name;
    private TextView first_money, second_money, third_money;
    private TextView first_yuan, second_yuan, third_yuan;
    private ListView listView;
    /**
     * Backing list handed to the adapter when the adapter is created; it must be cleared and
     * refilled, never reassigned, or the adapter would keep showing the old list.
     */
    private List<Map<String, Object>> datas = new ArrayList<>();
    private CommonAdapter<Map<String, Object>> adapter;
    private TextView my_comission, my_rank;
    /**
     * have is shown when the user has a rank, and no when my_rank is 0; after a response only one
     * of the two is visible.
     */
    private LinearLayout have, no;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated on every call, so each new view gets fresh widgets, which initView binds again.
        rootView = inflater.inflate(R.layout.fragment_month, container, false);
        view = LayoutInflater.from(getContext()).inflate(R.layout.wealth_header, null);
        refreshLayout = rootView.findViewById(R.id.month_refresh);
        refreshLayout.setDelegate(this);
        BGARrdRefreshViewHolder bgaRefreshViewHolder = new BGARrdRefreshViewHolder(getContext(), false);
        refreshLayout.setRefreshViewHolder(bgaRefreshViewHolder);
        // The podium header is placed inside the refresh layout as its custom header rather than
        // as a ListView header.
        refreshLayout.setCustomHeaderView(view, true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must come first, because the refresh's response handling writes to the adapter
        // and to the widgets that initView assigns.
        initView();
        beginRefresh();
    }

    /**
     * 获取财富排行月榜数据
     */
    private void getRich() {
        OkHttpManager.getAsync("https://api.example/user/rich.json?type=3", new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // Any failure stops the spinner, but only a socket timeout shows a toast; other
                // errors end silently.
                refreshLayout.endRefreshing();
                if (e.toString().contains("java.net.SocketTimeoutException"))
                    ToastUtil.show("请求超时！");
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // data is read as a string and then parsed again as an object below, so a
                    // missing data key throws JSONException and lands in the catch.
                    String data = jsonObject.getString("data");
                    int code = jsonObject.getInt("code");
                    // Code 104 calls Tools.automatic_logon with the activity and then calls
                    // getRich again; the current response is still parsed after that.
                    if (code == 104) {
                        Tools.automatic_logon(getActivity());
                        getRich();
                    }

                    // list holds the ranking in order, and me holds the current user's commission
                    // and rank, which are shown outside the podium.
                    JSONObject object = new JSONObject(data);
                    JSONArray jsonArray = object.getJSONArray("list");
                    JSONObject me = object.getJSONObject("me");

                    my_comission.setText(me.getString("my_commission"));
                    // The rank is compared as text, so only the exact string 0 selects the no-rank
                    // layout.
                    if (me.getString("my_rank").equals("0")) {
                        have.setVisibility(View.GONE);
                        no.setVisibility(View.VISIBLE);
                    } else {
                        no.setVisibility(View.GONE);
                        have.setVisibility(View.VISIBLE);
                        my_rank.setText(me.getString("my_rank"));
                    }

                    int size = jsonArray.length();
                    Log.i(Constants.TAG, size + "");
                    // The size decides how many podium slots get filled. Empty slots are set
                    // INVISIBLE rather than GONE, so the filled ones keep their places. For
                    // example, with 2 entries first and second are filled and all five third
                    // widgets are hidden. From 3 entries up, only indexes 0 to 2 go to the header.
                    // All slots are shown first, so one hidden by a shorter list comes back.
                    for (View slot : new View[]{first, first_money, first_yuan, first_name, first_image, second,
                            second_money, second_yuan, second_name, second_image, third, third_money, third_yuan,
                            third_name, third_image}) {
                        slot.setVisibility(View.VISIBLE);
                    }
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
                            // Each podium entry reads nickname, commission and logo, and the logo
                            // string is parsed as a Uri for the drawee; a missing key throws
                            // JSONException and ends the refresh in the catch.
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
                            // With 5 entries, indexes 0, 1 and 2 fill first, second and third
                            // here, and the loop below adds indexes 3 and 4 as list rows.
                            JSONObject jsonfirst1 = jsonArray.getJSONObject(0);
                            first_name.setText(jsonfirst1.getString("nickname"));
                            first_money.setText(jsonfirst1.getString("commission"));
                            first.setImageURI(Uri.parse(jsonfirst1.getString("logo")));

                            JSONObject jsonsecond1 = jsonArray.getJSONObject(1);
                            second_name.setText(jsonsecond1.getString("nickname"));
                            second_money.setText(jsonsecond1.getString("commission"));
                            second.setImageURI(Uri.parse(jsonsecond1.getString("logo")));

                            JSONObject jsonthird = jsonArray.getJSONObject(2);
                            third_name.setText(jsonthird.getString("nickname"));
                            third_money.setText(jsonthird.getString("commission"));
                            third.setImageURI(Uri.parse(jsonthird.getString("logo")));

                            break;
                    }

                    // Cleared on every parse that reaches this point, so a refresh replaces the
                    // rows rather than appending to them; with 3 or fewer entries the list ends up
                    // empty.
                    datas.clear();

                    // Starts at 3 because indexes 0 to 2 are on the podium; unlike the podium,
                    // each list row also carries the server's rank field.
                    for (int i = 3; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Map<String, Object> map = new HashMap<>();
                        map.put("image", item.getString("logo"));
                        map.put("number", item.getString("rank"));
                        map.put("money", item.getString("commission"));
                        map.put("name", item.getString("nickname"));
                        datas.add(map);
                    }
                    // The adapter is told at once, so the list never lays out rows it was not told
                    // of. The spinner stops one second later, through the handler, with message REFRESHTYPE.
                    adapter.notifyDataSetChanged();
                    handler.sendEmptyMessageDelayed(Constants.REFRESHTYPE, 1000);
                } catch (JSONException e) {
                    // On a parse error the spinner stops at once instead of after the one-second
                    // delay, and any widgets this response already wrote keep their new values.
                    e.printStackTrace();
                    refreshLayout.endRefreshing();
                }
            }
        });
    }

    private void initView() {
        listView = rootView.findViewById(R.id.month_list);
        // The adapter inflates wealth_list_item for each row and fills it through convert from one
        // map of datas.
        adapter = new CommonAdapter<Map<String, Object>>(getActivity(), datas, R.layout.wealth_list_item) {
            @Override
            public void convert(final ViewHolder holder, Map<String, Object> stringObjectMap) {
                // Every map built in getRich holds all four keys, because getString throws on a
                // missing key, so each get here returns a value before toString is called.
                holder.setText(R.id.wealth_item_name, stringObjectMap.get("name").toString()).setText(R.id.wealth_item_number, stringObjectMap.get("number").toString()).setText(R.id.wealth_item_money, stringObjectMap.get("money").toString()).setImageURI(R.id.wealth_item_image, stringObjectMap.get("image").toString());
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


        // These two layouts sit in rootView, not in the header, alongside my_commission and
        // my_rank.
        have = rootView.findViewById(R.id.wealth_me_have);
        no = rootView.findViewById(R.id.wealth_me_no);


    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Called by the layout when a refresh starts; each call sends one new ranking request.
        getRich();
        isRefresh = true;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false tells the layout that no more data is loading, so pulling up at the end
        // of the list never starts a load.
        return false;
    }

    private void beginRefresh() {
        // Starts the refresh from code, as on the first display in onActivityCreated, rather than
        // waiting for the user to pull.
        refreshLayout.beginRefreshing();
        isRefresh = true;
    }

    /**
     * Only message REFRESHTYPE is acted on. It ends the refresh and redraws the list. Every other code is
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.REFRESHTYPE:
                    refreshLayout.endRefreshing();
                    // Clears the flag that onBGARefreshLayoutBeginRefreshing and beginRefresh set;
                    // failed and unparsable responses end the spinner directly and leave the flag
                    // set.
                    isRefresh = false;
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
}
