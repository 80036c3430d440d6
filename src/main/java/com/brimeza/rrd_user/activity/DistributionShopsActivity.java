/*
 * Shows a paged list of distribution shops with a header of shop count and total earnings, and
 * lets the user sort by newest, commission or team size. Each request goes through getData, whose
 * callback parses the JSON into a shared bean field and posts a message whose what is the request
 * type. The handler then builds the list on the first reply, replaces it on refresh or appends on
 * load-more, and closes the matching progress indicator. The column and sort-flag fields remember
 * the active ordering, so pull-to-refresh and load-more repeat the same query that the sort taps
 * last chose. Tapping a row opens a detail screen, and the share button in each row opens a share
 * board.
 */
package com.brimeza.rrd_user.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import cn.bingoogolapple.refreshlayout.BGARefreshViewHolder;

import com.google.gson.Gson;
import com.umeng.socialize.UMShareAPI;
import com.brimeza.bgarefreshlayout.BGARrdRefreshViewHolder;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.adapter.baseAdapter.CommonAdapter;
import com.brimeza.rrd_user.adapter.baseAdapter.ViewHolder;
import com.brimeza.rrd_user.bean.DistributionShopsBean;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.util.Tools;
import com.brimeza.rrd_user.widget.CustomShareBoard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class DistributionShopsActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate, AdapterView.OnItemClickListener {
    /**
     * Holds this activity so anonymous listeners and callbacks can pass it as a Context without
     * qualifying this.
     */
    private DistributionShopsActivity ac;
    private TextView mIdTextViewShopsNumber, mIdTextViewAccumulatedIncome, mIdTextViewNewest, mIdTextViewCommission, mIdTextViewNumberOfTeam;
    private AppBarLayout mIdAppBarLayout;
    private Toolbar mToolbar;
    private Button mIdButtonRichList;
    private LinearLayout mIdLLayoutCommission, mIdLLayoutNumberOfTeam;
    private ImageView mIdImageViewCommission, mIdImageViewNumberOfTeam;
    private BGARefreshLayout mIdNormallisviewBgarefreshlayout;
    private ListView mIdNormallistviewListview;
    private DistributionShopsBean mDistributionShopsBean;
    /**
     * Each flag is the direction of the last request for its column. A tap flips it before the
     * request is sent, so the first tap on a column asks for "desc".
     */
    private String mCommissionSortFlag = "asc", mNumberOfTeamSortFlag = "asc";
    /**
     * Active ordering: 0 is newest (id desc), 1 is commission, 2 is team size. Both the refresh
     * and load-more callbacks switch on it to rebuild the same query.
     */
    private int column = 0;
    /**
     * offset is the start index of the next page and equals the number of rows already held. count
     * is the server's total shop count, taken only from the first reply, and load-more compares
     * against it.
     */
    private int offset = 0, count = 0;
    private CommonAdapter<DistributionShopsBean.DataEntity.ListEntity> mCommonAdapter;
    /**
     * Backing list shared with the adapter, which is given this same list. Refresh and load-more
     * change it in place and then call notifyDataSetChanged.
     */
    private List<DistributionShopsBean.DataEntity.ListEntity> list = new ArrayList<>();
    /**
     * Runs on the main looper because it is created while the activity is constructed, so the
     * network callback's result reaches the views here. what: INIT is the first load, REFRESHTYPE
     * replaces the list, and LOADMORETYPE appends a page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The adapter and the refresh delegate are only set up when the first reply arrives.
            // Until then, pull-to-refresh and load-more callbacks are not wired.
            if (mCommonAdapter == null)
                initListView();
            // Every case reads getData().getList(), so a reply missing data or list goes to the
            // else branch instead of any case.
            if (mDistributionShopsBean != null && mDistributionShopsBean.getData() != null && mDistributionShopsBean.getData().getList() != null) {
                switch (msg.what) {
                    // 首次加载
                    case Constants.INIT:
                        if (mDistributionShopsBean != null && mDistributionShopsBean.getData() != null && mDistributionShopsBean.getData().getList() != null) {
                            list.addAll(mDistributionShopsBean.getData().getList());
                            // The header and the end-of-data total are taken from the first load
                            // only. Later refreshes change the rows but not count or the header
                            // text.
                            count = mDistributionShopsBean.getData().getShop_size();
                            initTopdata();
                        }
                        mLoading.dismiss();
                        break;
                    // 下拉刷新
                    case Constants.REFRESHTYPE:
                        // Refresh always asks for offset 0, so the old rows are dropped before the
                        // first page of the new ordering is added.
                        list.clear();
                        if (mDistributionShopsBean != null) {
                            list.addAll(mDistributionShopsBean.getData().getList());
                        }
                        mCommonAdapter.notifyDataSetChanged();
                        mIdNormallisviewBgarefreshlayout.endRefreshing();
                        break;
                    // 上拉加载更多
                    case Constants.LOADMORETYPE:
                        if (mDistributionShopsBean != null) {
                            // Load-more asked for offset = list.size(), so the new page follows
                            // the rows already shown.
                            list.addAll(mDistributionShopsBean.getData().getList());
                        }
                        mCommonAdapter.notifyDataSetChanged();
                        mIdNormallisviewBgarefreshlayout.endLoadingMore();
                        break;
                }

            } else {
                // A reply without data or list still closes whichever indicator its request opened.
                mLoading.dismiss();
                mIdNormallisviewBgarefreshlayout.endRefreshing();
                mIdNormallisviewBgarefreshlayout.endLoadingMore();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribution_shops);
        // initFindView must run before getData, because the reply handler touches the views. The
        // loading dialog must exist before the INIT request, because its handler and failure path
        // both dismiss it.
        ac = this;

        initFindView();

        mLoading = Tools.createLoadingDialog(ac);
        mLoading.show();
        // First load is the newest ordering (id desc from offset 0), which matches column's
        // initial value of 0.
        getData(Constants.INIT, 0, "id", "desc");
        setStatusBarColor(ac);
        initToolbar();

        initSetListener();
    }

    /**
     * 添加头部数据
     */
    private void initTopdata() {
        // Colours only the number inside "共N个店铺". Its digits start after the one-character prefix,
        // so with 25 shops the span covers indices 1 to 3, the text "25".
        int shop_size = mDistributionShopsBean.getData().getShop_size();
        int shop_size_length = (shop_size + "").trim().length();
        SpannableString shopsNumberText = new SpannableString("共" + shop_size + "个店铺");
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff6600"));
        shopsNumberText.setSpan(span, 1, shop_size_length + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mIdTextViewShopsNumber.setText(shopsNumberText);

        // The end index uses the digit count of the integer part plus 7, where 4 is the prefix
        // length. With earnings 123.5 the text is "累计收益123.5元" and the span runs from 4 to 10,
        // covering "123.5元".
        int earnings = (int) mDistributionShopsBean.getData().getEarnings();
        int earnings_length = (earnings + "").trim().length();
        SpannableString incomeText = new SpannableString("累计收益" + mDistributionShopsBean.getData().getEarnings() + "元");
        // The span object from the shop-count text is set again here, so both amounts get the same
        // colour.
        incomeText.setSpan(span, 4, earnings_length + 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mIdTextViewAccumulatedIncome.setText(incomeText);
    }

    /**
     * 添加监听
     */
    private void initSetListener() {
        // One shared listener serves all four controls and tells them apart by view id in its
        // switch.
        mIdButtonRichList.setOnClickListener(myClickListener);
        mIdLLayoutCommission.setOnClickListener(myClickListener);
        mIdLLayoutNumberOfTeam.setOnClickListener(myClickListener);
        mIdTextViewNewest.setOnClickListener(myClickListener);
    }

    /**
     * 重置颜色
     */
    private void setSelectDefault() {
        // Puts every sort control back to grey with the neutral arrow icon. A click handler then
        // highlights only the one that was chosen.
        mIdTextViewNewest.setTextColor(Color.parseColor("#999999"));
        mIdTextViewCommission.setTextColor(Color.parseColor("#999999"));
        mIdTextViewNumberOfTeam.setTextColor(Color.parseColor("#999999"));
        mIdImageViewCommission.setImageResource(R.mipmap.ic_default_order);
        mIdImageViewNumberOfTeam.setImageResource(R.mipmap.ic_default_order);
    }

    /**
     * 初始化ListView
     */
    private void initListView() {
        mIdNormallisviewBgarefreshlayout.setDelegate(this);
        // 设置下拉刷新和上拉加载更多的风格
        BGARefreshViewHolder bgaRrdRefreshViewHolder = new BGARrdRefreshViewHolder(this, true);
        mIdNormallisviewBgarefreshlayout.setRefreshViewHolder(bgaRrdRefreshViewHolder);

        mCommonAdapter = new CommonAdapter<DistributionShopsBean.DataEntity.ListEntity>(this, list, R.layout.item_distribution_shops) {
            @Override
            public void convert(ViewHolder holder, final DistributionShopsBean.DataEntity.ListEntity listEntity) {
                // In both rows of text, the number starts after a two-character prefix ("团队" or
                // "佣金"), so the span runs from 2 to 2 + its length. For a team of 8 this is
                // indices 2 to 3, and for a commission of "12.50" it is 2 to 7.
                int teamSize = listEntity.getTeam_size();
                int teamSizeLength = (teamSize + "").trim().length();
                String commission = listEntity.getCommission();
                int commissionLength = commission.length();
                holder.setImageURI(R.id.id_draweeView_icon, listEntity.getImg());
                holder.setText(R.id.id_textView_company_name, listEntity.getName());
                holder.setSpannableColorString(R.id.id_textView_team_number, "团队" + teamSize + "人，", "#ff6600", 2, teamSizeLength + 2);
                holder.setSpannableColorString(R.id.id_textView_commission, "佣金" + listEntity.getCommission() + "元", "#ff6600", 2, commissionLength + 2);

                // The listener is rebound on every convert call, so a recycled row always shares
                // the entity it is currently showing.
                holder.setOnClickListener(R.id.id_lLayout_Share_store, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String image = listEntity.getShare_img();
                        String url = listEntity.getShare_url();
                        String title = listEntity.getName();
                        String intro = listEntity.getShare_description();

                        CustomShareBoard shareBoard = new CustomShareBoard(ac);
                        shareBoard.setSharecontent(url, image, title, intro);
                        // The share popup is anchored to the window's decor view at the bottom
                        // with zero offset, so it does not depend on where the row sits.
                        shareBoard.showAtLocation(ac.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                    }
                });
            }
        };
        mIdNormallistviewListview.setAdapter(mCommonAdapter);

        mIdNormallistviewListview.setOnItemClickListener(this);
    }

    /**
     * 获取数据
     */
    private void getData(final int type, int offset, String column, String sort) {
        // The page size is fixed at 10 in the query. Callers pass the offset, the sort column name
        // and the direction.
        String url = "https://shop-api.example/shop/shop.json?offset=" + offset + "&limit=10&column=" + column + "&sort=" + sort;
        OkHttpManager.getAsync(url, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // Only the first load shows the loading dialog, so only that request dismisses it
                // on failure. A refresh or load-more ends its own indicator.
                if (type == Constants.INIT) {
                    mLoading.dismiss();
                } else if (type == Constants.REFRESHTYPE) {
                    mIdNormallisviewBgarefreshlayout.endRefreshing();
                } else {
                    mIdNormallisviewBgarefreshlayout.endLoadingMore();
                }
                // Only socket timeouts, found by text match on the exception, show a toast. Other
                // failures just end the indicator without a message.
                if (e.toString().contains("java.net.SocketTimeoutException")) {
                    ToastUtil.show("请求超时！");
                }
            }

            @Override
            public void requestSuccess(String result) {
                Log.i(Constants.TAG, "requestSuccess: " + result);
                Gson gson = new Gson();
                // The reply is handed over through the shared field rather than inside the
                // message. The handler therefore reads whichever reply was parsed most recently.
                mDistributionShopsBean = gson.fromJson(result, DistributionShopsBean.class);
                // The request type becomes the message's what, which picks the case in
                // handleMessage.
                handler.sendEmptyMessage(type);
            }
        });
    }

    /**
     * 设置Toolbar
     */
    private void initToolbar() {
        setSupportActionBar(mToolbar);
        // 设置标题
        setTitle("分销店铺");
        // 设置导航图标
        mToolbar.setNavigationIcon(R.mipmap.back);
        // 添加导航点击事件
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to the previous one.
                finish();
            }
        });
    }

    /**
     * 初始化View
     */
    private void initFindView() {
        mIdAppBarLayout = findViewById(R.id.id_appBarLayout);
        mToolbar = findViewById(R.id.toolbar);
        mIdTextViewShopsNumber = findViewById(R.id.id_textView_shops_number);
        mIdTextViewAccumulatedIncome = findViewById(R.id.id_textView_accumulated_income);
        mIdButtonRichList = findViewById(R.id.id_button_richList);
        mIdTextViewNewest = findViewById(R.id.id_textView_newest);
        mIdLLayoutCommission = findViewById(R.id.id_lLayout_commission);
        mIdTextViewCommission = findViewById(R.id.id_textView_commission);
        mIdImageViewCommission = findViewById(R.id.id_imageView_commission);
        mIdLLayoutNumberOfTeam = findViewById(R.id.id_lLayout_NumberOfTeam);
        mIdTextViewNumberOfTeam = findViewById(R.id.id_textView_NumberOfTeam);
        mIdImageViewNumberOfTeam = findViewById(R.id.id_imageView_NumberOfTeam);
        mIdNormallisviewBgarefreshlayout = findViewById(R.id.id_normallisview_bgarefreshlayout);
        mIdNormallistviewListview = findViewById(R.id.id_normallistview_listview);

    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Refresh reloads from offset 0 with the direction already stored, and does not flip it
        // the way a header tap does.
        switch (column) {
            case 0:
                getData(Constants.REFRESHTYPE, 0, "id", "desc");
                break;
            case 1:
                getData(Constants.REFRESHTYPE, 0, "commission", mCommissionSortFlag);
                break;
            case 2:
                getData(Constants.REFRESHTYPE, 0, "team_size", mNumberOfTeamSortFlag);
                break;
        }
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Stops when the rows held equal the total reported by the first load. For example, with
        // 23 shops, pages at offsets 0, 10 and 20 bring the list to 23, and the next pull returns
        // false without a request.
        if (list.size() == count) {
            mIdNormallisviewBgarefreshlayout.endLoadingMore();
            Toast.makeText(ac, "没有更多数据啦！亲", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // With 10 rows loaded, the next request is offset=10&limit=10.
            offset = list.size();
            switch (column) {
                case 0:
                    getData(Constants.LOADMORETYPE, offset, "id", "desc");
                    break;
                case 1:
                    getData(Constants.LOADMORETYPE, offset, "commission", mCommissionSortFlag);
                    break;
                case 2:
                    getData(Constants.LOADMORETYPE, offset, "team_size", mNumberOfTeamSortFlag);
                    break;
            }
            return true;
        }
    }

    /**
     * 分享结果回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the Umeng share API so that share flows started from the share
        // board can finish.
        UMShareAPI.get(ac).onActivityResult(requestCode, resultCode, data);
    }

    View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 排行榜页面
                case R.id.id_button_richList:
                    startActivity(new Intent(ac, WealthAty.class));
                    break;
                // Newest resets both sort flags, so the next tap on either column starts again at
                // descending. It then reloads from the start.
                case R.id.id_textView_newest:
                    setSelectDefault();
                    mNumberOfTeamSortFlag = "asc";
                    mCommissionSortFlag = "asc";
                    column = 0;
                    mIdTextViewNewest.setTextColor(Color.parseColor("#ff6600"));
                    getData(Constants.REFRESHTYPE, 0, "id", "desc");
                    break;
                // 佣金
                case R.id.id_lLayout_commission:
                    setSelectDefault();
                    // Switching to commission resets the team-size flag, so returning to team size
                    // starts again at descending.
                    mNumberOfTeamSortFlag = "asc";
                    column = 1;
                    mIdTextViewCommission.setTextColor(Color.parseColor("#ff6600"));
                    // Flips the direction and shows the matching arrow. The branch below then
                    // requests the direction that was just stored.
                    if ("asc".equals(mCommissionSortFlag)) {
                        mIdImageViewCommission.setImageResource(R.mipmap.ic_descending_order);
                        mCommissionSortFlag = "desc";
                    } else {
                        mIdImageViewCommission.setImageResource(R.mipmap.ic_ascending_order);
                        mCommissionSortFlag = "asc";
                    }
                    if ("desc".equals(mCommissionSortFlag)) {
                        getData(Constants.REFRESHTYPE, 0, "commission", "desc");
                    } else {
                        getData(Constants.REFRESHTYPE, 0, "commission", "asc");
                    }
                    break;
                // 团队数量
                case R.id.id_lLayout_NumberOfTeam:
                    setSelectDefault();
                    // Mirror of the commission case, for team size: it resets the other column's
                    // flag, flips its own flag and reloads from offset 0.
                    mCommissionSortFlag = "asc";
                    column = 2;
                    mIdTextViewNumberOfTeam.setTextColor(Color.parseColor("#ff6600"));
                    if ("asc".equals(mNumberOfTeamSortFlag)) {
                        mIdImageViewNumberOfTeam.setImageResource(R.mipmap.ic_descending_order);
                        mNumberOfTeamSortFlag = "desc";
                    } else {
                        mIdImageViewNumberOfTeam.setImageResource(R.mipmap.ic_ascending_order);
                        mNumberOfTeamSortFlag = "asc";
                    }
                    if ("desc".equals(mNumberOfTeamSortFlag)) {
                        getData(Constants.REFRESHTYPE, 0, "team_size", "desc");
                    } else {
                        getData(Constants.REFRESHTYPE, 0, "team_size", "asc");
                    }
                    break;
            }
        }
    };


    /**
     * 设置跳转
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = list.get(position).getName();
        // The shop URL reaches the next screen through the shared static Constants.URL, not the
        // intent. Only the name is sent as the "title" extra.
        Constants.URL = list.get(position).getShop_url();
       Log.i(Constants.TAG, Constants.URL);
        Intent intent = new Intent();
        intent.putExtra("title", name);
        intent.setClass(ac,ReleaseNotesActivity.class);
        startActivity(intent);
    }
}
