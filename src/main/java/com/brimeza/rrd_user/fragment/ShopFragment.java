/*
 * Shows a shop owner's earnings dashboard: three animated totals, five counters, a three-entry
 * shortcut grid and an empty-state screen for owners with no shops. onActivityCreated builds the
 * views and shows a loading dialog, which stays until a getIncome callback dismisses it; getIncome
 * itself is started by pull-to-refresh or by the handler's AUTOLOGIN_TYPE message. A successful
 * fetch stores the figures in the static map and posts REFRESHTYPE one second later, and the
 * handler then copies map into the views. The views, map, dialog and flags are static so the
 * static getIncome and handler can reach them without a fragment instance.
 */
package com.brimeza.rrd_user.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brimeza.bgarefreshlayout.BGARrdRefreshViewHolder;
import com.brimeza.rrd_user.App;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.activity.AllIncomeActivity;
import com.brimeza.rrd_user.activity.DistributionShopsActivity;
import com.brimeza.rrd_user.activity.LoginActivity;
import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.activity.OneKeyBankCardAty;
import com.brimeza.rrd_user.activity.TodayAddActivity;
import com.brimeza.rrd_user.activity.WealthAty;
import com.brimeza.rrd_user.activity.WithdrawalRecordActiviy;
import com.brimeza.rrd_user.adapter.baseAdapter.CommonAdapter;
import com.brimeza.rrd_user.adapter.baseAdapter.ViewHolder;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.PreferencesUtils;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.util.Tools;
import com.brimeza.rrd_user.view.LineGridView;
import com.brimeza.rrd_user.view.RiseNumberTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own pull-to-refresh delegate and as the single click listener for the seven stat
 * tiles registered in initView.
 */
public class ShopFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate, View
        .OnClickListener {
    /**
     * Reassigned on every onCreateView; getIncome uses it to look up empty_layout again on each
     * successful response.
     */
    private static View rootView;
    private LinearLayout layout;
    private static LinearLayout empty_layout;
    private TextView firstTv, secondTv;
    private LineGridView gridView;
    private static TextView income_day, order_num_day, member_num_day, order_num, member_num;
    private LinearLayout all_income_layout, unbalanced_layout, income_today_layout, order_today_layout,
            added_person_layout, all_order_layout, all_person_layout;
    private SpannableString first, second;
    private Button emptySaveBtn;
    private Button getMoneyBtn;
    private static TextView goTOwithDraw;
    private static BGARefreshLayout bgaRefreshLayout;
    /**
     * Set true when a pull-to-refresh starts and set back to false once the handler has applied
     * the fetched figures.
     */
    private static boolean isRefresh = false;
    private static boolean loginStatusChecked = false;
    private static RiseNumberTextView income, canget, unbalanced;
    /**
     * Created in onActivityCreated and dismissed by either getIncome callback; the null checks
     * there cover a fetch that runs before the dialog exists.
     */
    private static Dialog dialog;
    private static MainActivity mainActivity;
    private List<Map<String, Object>> list = new ArrayList<>();
    private static Context appContext;
    /**
     * Parallel to names: index i of both arrays makes one grid cell, so both must keep the same
     * length as the loop bound in initView.
     */
    private int[] imageId = new int[]{R.mipmap.distribution_shop, R.mipmap.wealth, R.mipmap.one_key};
    private String[] names = new String[]{"分销店铺", "富豪榜", "一键提现"};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before onActivityCreated, because initView and initEmptyView resolve every view
        // through rootView.
        rootView = inflater.inflate(R.layout.fragment_shop, container, false);
        appContext=getActivity();
        // The cast throws ClassCastException unless the host activity is a MainActivity.
        mainActivity = (MainActivity) getActivity();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only sets up views and listeners; nothing here starts a fetch, so the loading dialog
        // shown below stays until getIncome is called from elsewhere.
        initView();
        initEmptyView();
        dialog = Tools.createLoadingDialog(getActivity());
        dialog.show();
    }

    private void initEmptyView() {
        // An empty_layout found earlier is kept here, but getIncome looks it up again on every
        // successful response anyway.
        if (empty_layout==null){
            empty_layout= rootView.findViewById(R.id.empty_layout);
        }
        first = new SpannableString(getString(R.string.empty_first_text));
        second = new SpannableString(getString(R.string.empty_second_text));
        layout = rootView.findViewById(R.id.add_layout);
        // Each tap inflates a new dialog view, recolours the two prompts and offers a button that
        // saves the bundled image to the gallery.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.empty_dialog_view, null);
                firstTv = view.findViewById(R.id.empty_first_text);
                secondTv = view.findViewById(R.id.empty_second);
                // Spans cover [start, end): black on characters 0 to 2, the empty_text colour on
                // characters 4 to 31, and character 3 keeps the default colour; setSpan throws if
                // the string resource is shorter than 32 characters.
                first.setSpan(new ForegroundColorSpan(getResources()
                        .getColor(R.color.black)), 0, 3, Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                first.setSpan(new ForegroundColorSpan(getResources()
                        .getColor(R.color.empty_text)), 4, 32, Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                firstTv.setText(first);
                second.setSpan(new ForegroundColorSpan(getResources()
                        .getColor(R.color.black)), 0, 3, Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                // Same scheme for the second prompt, so its string resource must be at least 52
                // characters long.
                second.setSpan(new ForegroundColorSpan(getResources()
                        .getColor(R.color.empty_text)), 4, 52, Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                secondTv.setText(second);
                new AlertDialog.Builder(getContext())
                        .setView(view)
                        .show();
                // The button can be wired after show() because it lives in the same inflated view
                // that the dialog displays.
                emptySaveBtn = view.findViewById(R.id.empty_save_btn);
                emptySaveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Decodes a bundled drawable and hands the bitmap to
                        // Tools.saveImageToGallery; the toast follows straight after that call.
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.two_dimention);
                        Tools.saveImageToGallery(getContext(), bitmap);
                        Toast.makeText(getContext(), "保存成功！", Toast.LENGTH_SHORT).show();

                    }
                });
            }
        });

    }

    private void initView() {
        //初始化 GridView
        list.clear();
        for (int i = 0; i < 3; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("image", imageId[i]);
            map.put("name", names[i]);
            list.add(map);
        }

        gridView = rootView.findViewById(R.id.shop_grid);
        // The map stores its values as Object, so convert casts "image" back to Integer and turns
        // "name" into text.
        gridView.setAdapter(new CommonAdapter<Map<String, Object>>(getContext(), list, R.layout.shop_item) {
            @Override
            public void convert(ViewHolder holder, Map<String, Object> stringObjectMap) {
                holder.setImageResource(R.id.shop_image, (Integer) stringObjectMap.get("image"))
                        .setText(R.id.shop_text, stringObjectMap.get("name").toString());
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the arrays' order: 0 opens the shops list, 1 the ranking screen
                // and 2 the same bank card screen as the get-money button.
                switch (position) {
                    case 0:
                        Intent shopsIntent = new Intent(getActivity(), DistributionShopsActivity.class);
                        startActivity(shopsIntent);
                        break;
                    case 1:
                        Intent wealthIntent = new Intent(getActivity(), WealthAty.class);
                        startActivity(wealthIntent);
                        break;
                    case 2:
                        Intent withdrawIntent = new Intent(getActivity(), OneKeyBankCardAty.class);
                        startActivity(withdrawIntent);
                        break;
                    default:
                        break;
                }
            }
        });
        getMoneyBtn = rootView.findViewById(R.id.get_money);
        getMoneyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OneKeyBankCardAty.class);
                startActivity(intent);
            }
        });

        //下拉刷新组件
        bgaRefreshLayout = rootView.findViewById(R.id.shop_bgarefresh);
        // Registering this fragment means a pull-down calls onBGARefreshLayoutBeginRefreshing,
        // which triggers getIncome.
        bgaRefreshLayout.setDelegate(this);
        BGARrdRefreshViewHolder bgaRefreshViewHolder = new BGARrdRefreshViewHolder(getContext(), false);
        bgaRefreshLayout.setRefreshViewHolder(bgaRefreshViewHolder);
        //跳转到提现列表
        goTOwithDraw = rootView.findViewById(R.id.id_shop_image);
        goTOwithDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WithdrawalRecordActiviy.class);
                startActivity(intent);
            }
        });
        //上面的三块
        canget = rootView.findViewById(R.id.canget_text);
        income = rootView.findViewById(R.id.income_text);
        unbalanced = rootView.findViewById(R.id.unbalanced_text);

        //下面的六块
        income_day = rootView.findViewById(R.id.income_day);
        order_num_day = rootView.findViewById(R.id.order_num_day);
        member_num_day = rootView.findViewById(R.id.member_num_day);
        order_num = rootView.findViewById(R.id.order_num);
        member_num = rootView.findViewById(R.id.member_num);

        all_income_layout = rootView.findViewById(R.id.all_income_layout);
        unbalanced_layout = rootView.findViewById(R.id.unbalanced_layout);
        income_today_layout = rootView.findViewById(R.id.income_today_layout);
        order_today_layout = rootView.findViewById(R.id.order_today_layout);
        added_person_layout = rootView.findViewById(R.id.added_person_layout);
        all_order_layout = rootView.findViewById(R.id.all_order_layout);
        all_person_layout = rootView.findViewById(R.id.all_person_layout);

        // All seven tiles go through onClick(View), which picks the target screen by view id.
        all_income_layout.setOnClickListener(this);
        unbalanced_layout.setOnClickListener(this);
        income_today_layout.setOnClickListener(this);
        order_today_layout.setOnClickListener(this);
        added_person_layout.setOnClickListener(this);
        all_order_layout.setOnClickListener(this);
        all_person_layout.setOnClickListener(this);
    }

    /**
     * Written only by a successful getIncome response and read by the REFRESHTYPE handler branch;
     * counters are stored as Integer and money fields as String.
     */
    public static Map<String, Object> map = new HashMap<>();

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // getIncome only queues an asynchronous request, so isRefresh is already true before any
        // response arrives.
        getIncome();
        isRefresh = true;
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false turns down every load-more request; this screen only supports
        // pull-to-refresh.
        return false;
    }

    /**
     * Static so the handler can call it without a fragment instance; every result is written to
     * the static views and map.
     */
    public static void getIncome() {
        OkHttpManager.getAsync("https://api.shop.example/shop/income.json", new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // A failed request always stops the spinner and removes the loading dialog, but
                // only a timeout shows a toast, found by matching the exception's toString text,
                // which begins with its class name.
                bgaRefreshLayout.endRefreshing();
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (e.toString().contains("java.net.SocketTimeoutException")) {
                    ToastUtil.show("请求超时！");
                }
            }

            @Override
            public void requestSuccess(String result) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                try {
                    Log.i(Constants.TAG, result);
                    JSONObject object = new JSONObject(result);
                    // getInt throws JSONException when "code" is missing, and the catch below then
                    // ends the refresh; "message" is optional and msg stays "" without it.
                    int code = object.getInt("code");
                    String msg = "";
                    if (object.has("message")) {
                        msg = object.getString("message");
                    }
                    // Only codes 0, 1 and 104 are handled; any other code is silently ignored.
                    // Every code but 0 ends the refresh spinner here; code 0 ends it through the
                    // handler or the empty state.
                    if (code != 0) {
                        bgaRefreshLayout.endRefreshing();
                    }
                    switch (code) {
                        case 0:
                            // The "data" field is itself a JSON string, so it is read as text and
                            // parsed a second time.
                            String data = object.getString("data");
                            Log.i(Constants.TAG, data);
                            JSONObject jsonObject = new JSONObject(data);
                            String shopNum = jsonObject.getString("shopNum");
                            empty_layout = rootView.findViewById(R.id.empty_layout);
                            // The check is a string comparison, so only the exact text "0" shows
                            // the empty state; map is not updated and no handler message is sent
                            // in that case.
                            if (shopNum.equals("0")) {
                                empty_layout.setVisibility(View.VISIBLE);
                                bgaRefreshLayout.setVisibility(View.INVISIBLE);
                                bgaRefreshLayout.endRefreshing();
                            } else {
                                //上面三块
                                map.put("balance", jsonObject.getString("balance"));   //可提现
                                map.put("income_day", jsonObject.getString("income_day"));  //今日收入
                                map.put("expect_comission", jsonObject.getString("expect_comission"));  //预收未结佣金
                                //下面六块
                                map.put("order_num_day", jsonObject.getInt("order_num_day"));   //今日新增订单
                                map.put("income", jsonObject.getString("income"));  //累计收益
                                map.put("order_num", jsonObject.getInt("order_num"));   //累计订单
                                map.put("member_num_day", jsonObject.getInt("member_num_day")); //今日新增推客
                                map.put("member_num", jsonObject.getInt("member_num")); //累计推客
                                // Hides the empty state and shows the dashboard again, in case an
                                // earlier response with zero shops had swapped them.
                                empty_layout.setVisibility(View.INVISIBLE);
                                goTOwithDraw.setVisibility(View.VISIBLE);
                                bgaRefreshLayout.setVisibility(View.VISIBLE);
                                //一秒后通过 handler 刷新界面
                                handler.sendEmptyMessageDelayed(Constants.REFRESHTYPE, 1000);
                            }
                            break;
                        case 1:
                            // Code 1 shows whatever the server sent in "message", which is "" when
                            // that field was absent.
                            ToastUtil.show(msg);
                            break;
                        case 104:
                            // appContext is the host activity saved in onCreateView, so the dialog
                            // is built against that activity.
                            new MaterialDialog.Builder(appContext)
                                    .title("提示")
                                    .content("您的登录状态已失效")
                                    .positiveText("重新登录")
                                    .negativeText("退出应用")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull
                                                DialogAction which) {
                                            // Starting LoginActivity is the only action here; the
                                            // dialog itself is not closed by this code.
                                            appContext.startActivity(new Intent(appContext, LoginActivity
                                                    .class));
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull
                                                DialogAction which) {
                                            // The isExit flag is cleared only after a
                                            // AUTOLOGIN_TYPE-triggered fetch has run.
                                            if (loginStatusChecked) {
                                                PreferencesUtils.putSharePre(mainActivity,"isExit",false);
                                            }
                                            // Exits the whole application through App after the
                                            // optional preference write above.
                                            App.getInstance().exit();
                                        }
                                    })
                                    .show();
                            break;
                    }
                } catch (JSONException e) {
                    // Any parse failure is only logged and the spinner stopped; the loading dialog
                    // was already dismissed at the top of requestSuccess.
                    e.printStackTrace();
                    bgaRefreshLayout.endRefreshing();
                }
            }
        });
    }

    /**
     * Runs on the main thread. Message REFRESHTYPE fills the views from map. Message AUTOLOGIN_TYPE fetches again
     * and sets loginStatusChecked, which later decides whether the "exit" button in the
     * expired-login dialog clears the isExit preference.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages other than REFRESHTYPE and AUTOLOGIN_TYPE fall through the switch and are
            // ignored.
            switch (msg.what) {
                case Constants.REFRESHTYPE:
                    bgaRefreshLayout.endRefreshing();
                    isRefresh = false;
                    //可提现
                    canget.withNumber(Float.parseFloat(map.get("balance").toString()));
                    canget.setDuration(1000);
                    canget.start();
                    //累计收益
                    income.withNumber(Float.parseFloat(map.get("income").toString()));
                    income.setDuration(1000);
                    income.start();
                    //未结算
                    unbalanced.withNumber(Float.parseFloat(map.get("expect_comission").toString()));
                    unbalanced.setDuration(1000);
                    unbalanced.start();
                    // Counters were stored as Integer, so toString gives plain text such as "3";
                    // income_day stays the server's raw string.
                    income_day.setText(map.get("income_day").toString());
                    order_num_day.setText(map.get("order_num_day").toString());
                    member_num_day.setText(map.get("member_num_day").toString());
                    order_num.setText(map.get("order_num").toString());
                    member_num.setText(map.get("member_num").toString());
                    break;
                case Constants.AUTOLOGIN_TYPE:
                    // The flag is set right after the request is queued and before its response,
                    // so an expired-login reply from this fetch already sees it as true.
                    getIncome();
                    loginStatusChecked = true;
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // AllIncomeActivity gets an "id" of 1 to 3 and TodayAddActivity a "type" of 0 to 3, each
        // with a "name" title; view ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.all_income_layout:
                Intent allIncomeIntent = new Intent(getActivity(), AllIncomeActivity.class);
                allIncomeIntent.putExtra("name", "累计收益");
                allIncomeIntent.putExtra("id", 1);
                startActivity(allIncomeIntent);
                break;
            case R.id.unbalanced_layout:
                // Type 0 is the unsettled commission list; types 1 to 3 below open the same screen
                // for today's income, orders and new members.
                Intent unsettledIntent = new Intent(getActivity(), TodayAddActivity.class);
                unsettledIntent.putExtra("name", "未结算");
                unsettledIntent.putExtra("type", 0);
                startActivity(unsettledIntent);
                break;
            case R.id.income_today_layout:
                Intent todayIncomeIntent = new Intent(getActivity(), TodayAddActivity.class);
                todayIncomeIntent.putExtra("name", "今日收益");
                todayIncomeIntent.putExtra("type", 1);
                startActivity(todayIncomeIntent);
                break;
            case R.id.order_today_layout:
                Intent todayOrdersIntent = new Intent(getActivity(), TodayAddActivity.class);
                todayOrdersIntent.putExtra("name", "今日订单");
                todayOrdersIntent.putExtra("type", 2);
                startActivity(todayOrdersIntent);
                break;
            case R.id.added_person_layout:
                Intent newMembersIntent = new Intent(getActivity(), TodayAddActivity.class);
                newMembersIntent.putExtra("name", "新增推客");
                newMembersIntent.putExtra("type", 3);
                startActivity(newMembersIntent);
                break;
            case R.id.all_order_layout:
                // Id 2 reuses the screen opened by the total income tile, here for all orders; id
                // 3 below is used for all members.
                Intent allOrdersIntent = new Intent(getActivity(), AllIncomeActivity.class);
                allOrdersIntent.putExtra("name", "累计订单");
                allOrdersIntent.putExtra("id", 2);
                startActivity(allOrdersIntent);
                break;
            case R.id.all_person_layout:
                Intent allMembersIntent = new Intent(getActivity(), AllIncomeActivity.class);
                allMembersIntent.putExtra("name", "累计推客");
                allMembersIntent.putExtra("id", 3);
                startActivity(allMembersIntent);
                break;
        }
    }
}
