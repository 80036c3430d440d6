/*
 * Shows one tab of a paged withdrawal history in a list with pull-to-refresh and load-more. The
 * tab position, passed through newInstance, is sent as the status filter and also decides how rows
 * show their status. getData asks for ten records from an offset, parses the body with Gson into
 * the shared mWithDrawNoteAtyBean field, and on each successful response posts a message whose
 * what is the request type. MyHandler then replaces or extends mList, updates count, and closes
 * the loading dialog and both spinners. The dialog is created in onActivityCreated, before the
 * first request is sent.
 */
package com.brimeza.rrd_user.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.gson.Gson;
import com.brimeza.bgarefreshlayout.BGARrdRefreshViewHolder;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.adapter.baseAdapter.CommonAdapter;
import com.brimeza.rrd_user.adapter.baseAdapter.ViewHolder;
import com.brimeza.rrd_user.bean.WithDrawNoteAtyBean;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.OkHttpManager;
import com.brimeza.rrd_user.util.ToastUtil;
import com.brimeza.rrd_user.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 提现记录界面
 */
public class WithdrawalRecordFragment extends Fragment implements BGARefreshLayout.BGARefreshLayoutDelegate{

    /**
     * Argument key under which newInstance stores the tab position.
     */
    private static final String ARG_POSITION = "position";

    /**
     * Cached in onCreate and used by the adapter, the refresh holder, the dialog and toasts.
     */
    private FragmentActivity activity;

    /**
     * Tab index from the arguments. It is sent as the status filter and stays 0 if no arguments
     * were set.
     */
    private int position;

    private BGARefreshLayout mIdAllRefresh;
    private ListView mIdDetailList;

    private CommonAdapter<WithDrawNoteAtyBean.DataEntity.WithdrawsEntity> mCommonAdapter;
    /**
     * Created in onActivityCreated; the handler dismisses it after every response that reaches it,
     * whatever the type.
     */
    private Dialog mLoading;
    /**
     * Response handling runs through this handler; message.what equals the request type, INIT,
     * REFRESHTYPE or LOADMORETYPE.
     */
    private MyHandler handler = new MyHandler();

    /**
     * 分页 浏览的到的条目
     */
    private int offset = 0;
    /**
     * 返回的总条数
     */
    private int count = 0;

    private List<WithDrawNoteAtyBean.DataEntity.WithdrawsEntity> mList = new ArrayList<>();
    private WithDrawNoteAtyBean mWithDrawNoteAtyBean;

    /**
     * Stores the tab position in the arguments, so it is read again in onCreate when the fragment
     * is recreated.
     */
    public static WithdrawalRecordFragment newInstance(int position) {
        WithdrawalRecordFragment fragment = new WithdrawalRecordFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public WithdrawalRecordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_POSITION);
        }
        // onCreate runs before onCreateView, so activity is already set when initBGA and
        // initListView use it.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_withdrawal_record, container, false);
        mIdAllRefresh = rootView.findViewById(R.id.id_all_refresh);
        mIdDetailList = rootView.findViewById(R.id.id_detail_list);

        // The refresh layout is set up before the list, and both need activity.
        initBGA();
        initListView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLoading = Tools.createLoadingDialog(activity);
        mLoading.show();
        // Initial load: type INIT, offset 0, filtered by this tab's position. The loading dialog
        // is dismissed by the handler or on failure.
        getData(Constants.INIT, 0, position);
    }

    private void initListView() {
        // The adapter wraps mList itself, so the handler only changes the list and notifies.
        mCommonAdapter = new CommonAdapter<WithDrawNoteAtyBean.DataEntity.WithdrawsEntity>(activity, mList, R.layout.item_fragment_list_withdrawal_record) {
            @Override
            public void convert(ViewHolder holder, WithDrawNoteAtyBean.DataEntity.WithdrawsEntity listEntity) {
                holder.setText(R.id.id_textView_shop_names, listEntity.getShop_name());
                holder.setText(R.id.id_textView_amount, listEntity.getAmount());
                holder.setText(R.id.id_textView_time, listEntity.getCreated_at());

                // status is read on every tab but used only in the branch for tabs 0 and 2.
                int status = listEntity.getStatus();
                // Status text is shown only on tabs 0 and 2. Statuses 0 and 3 show as processing,
                // 1 as success, and 2 and 4 as failure; any other value leaves the row's previous
                // status text. The error line is hidden first and shown again only for a failure.
                if (position==0 || position==2){
                    holder.setVisible(R.id.id_textView_ErrorMessage, false);
                    holder.setVisible(R.id.id_imageView_hinticon, false);
                    if (status == 0 || status == 3) {//处理中
                        holder.setText(R.id.id_textView_status, "处理中");
                        holder.setTextColor(R.id.id_textView_status, Color.parseColor("#cccccc"));
                    } else if (status == 1) {//成功
                        holder.setText(R.id.id_textView_status, "成功");
                        holder.setTextColor(R.id.id_textView_status, Color.parseColor("#00cc00"));
                    } else if (status == 2 || status == 4) {//失败
                        holder.setText(R.id.id_textView_status, "失败");
                        holder.setTextColor(R.id.id_textView_status, Color.parseColor("#ff3333"));
                        // A null error counts as empty, so no "null" text is displayed.
                        String cashpay_err = listEntity.getCashpay_err() == null ? "" : listEntity.getCashpay_err();

                        if (!"".equals(cashpay_err.trim())) {
                            // The original value is shown untrimmed; trimming served only the
                            // emptiness test.
                            holder.setText(R.id.id_textView_ErrorMessage, listEntity.getCashpay_err());
                            holder.setVisible(R.id.id_textView_ErrorMessage, true);
                            holder.setVisible(R.id.id_imageView_hinticon, true);
                        } else {
                            holder.setVisible(R.id.id_textView_ErrorMessage, false);
                            holder.setVisible(R.id.id_imageView_hinticon, false);
                        }
                    }

                    // Tab 0 makes the status view visible explicitly; on tab 2 it keeps whatever
                    // visibility it already has.
                    if (position==0){
                        holder.setVisible(R.id.id_textView_status, true);
                    }
                }
            }
        };

        mIdDetailList.setAdapter(mCommonAdapter);
    }

    /**
     * 接口获取数据
     *  @param type   区分不同的请求
     *            type == Constants.INIT;//第一次初始化请求,  这里需要添加加载提示框
     *            type == Constants.REFRESHTYPE;//刷新
     *            type == Constants.LOADMORETYPE;//加载更多
     * @param offset
     * @param status
     */
    private void getData(final int type, int offset, int status) {
        // The request asks for ten rows from offset. For example, tab 2 at offset 20 ends in
        // offset=20&limit=10&keyword= &status=2.
        String urlTemp = "https://api.shop.example/member/withdraws.json?offset=" + offset
                + "&limit=10&keyword= &status=";
        String url;
        // Tab 0 sends a space as the status value, while every other tab sends its own number.
        if (status == 0) {
            url = urlTemp + " ";
        }else {
            url = urlTemp + status;
        }

        OkHttpManager.getAsync(url, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // Only the initial request owns the loading dialog. The refresh and load-more
                // spinners are ended here too.
                if (type == Constants.INIT){
                    mLoading.dismiss();
                }
                // Both spinners are ended on failure whatever the request type.
                mIdAllRefresh.endRefreshing();
                mIdAllRefresh.endLoadingMore();
                if (e.toString().contains("java.net.SocketTimeoutException")){
                    ToastUtil.show("请求超时！");
                }
            }

            @Override
            public void requestSuccess(String result) {
                Log.d("WithdrawaRecordFragment", result);
              try{
                  Gson gson = new Gson();
                  // The parsed bean is kept in a field because the handler reads it after the
                  // message is posted, not through the message.
                  mWithDrawNoteAtyBean = gson.fromJson(result, WithDrawNoteAtyBean.class);
                  // Code 104 logs in again and restarts with a fresh INIT request from offset 0.
                  // The finally block still posts this request's type.
                  if(mWithDrawNoteAtyBean != null && mWithDrawNoteAtyBean.getCode() == 104){
                      Tools.automatic_logon(getActivity());
                      getData(Constants.INIT, 0, position);
                      return ;
                  }
              }catch (Exception e){
                  e.printStackTrace();
                  // An unreadable body counts as no data, so the last page is not shown again.
                  mWithDrawNoteAtyBean = null;
              }finally {
                  // Posting from finally means every response that reaches this callback, whether
                  // parsed, unreadable or 104, ends with the handler closing the dialog and
                  // spinners.
                  handler.sendEmptyMessage(type);
              }

            }
        });
    }

    private void initBGA() {
        //设置刷新样式  第二个参数是是否需要上拉加载更多
        BGARrdRefreshViewHolder viewHolder = new BGARrdRefreshViewHolder(activity, true);
        // The holder is created with true, so the load-more footer is active and
        // onBGARefreshLayoutBeginLoadingMore is called at the list end.
        mIdAllRefresh.setRefreshViewHolder(viewHolder);
        //设置下拉和加载监听
        mIdAllRefresh.setDelegate(this);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // A refresh always restarts from offset 0, and the handler then replaces mList.
        getData(Constants.REFRESHTYPE, 0, position);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Load-more stops once mList holds count rows. Otherwise the next offset is the current
        // size: with 10 rows loaded and count 25, offset 10 is requested.
        boolean loadingMore = false;
        if (mList.size() == count) {
            mIdAllRefresh.endLoadingMore();
            // The toast appears only when at least one full page was loaded; a short list ends
            // silently.
            if (mList.size() >= 10){
                Toast.makeText(activity, "没有更多数据啦！亲", Toast.LENGTH_SHORT).show();
            }
        } else {
            offset = mList.size();
            getData(Constants.LOADMORETYPE, offset, position);
            // Returning true keeps the footer spinning until the handler or the failure callback
            // ends it.
            loadingMore = true;
        }
        return loadingMore;
    }

    /**
     * Reads the shared bean that the success callback set just before posting the message.
     */
    private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // With no bean or no data, the list is left unchanged, but the dialog and spinners
            // still close.
            if (mWithDrawNoteAtyBean != null && mWithDrawNoteAtyBean.getData() != null) {
                switch (msg.what) {
                    case Constants.INIT:
                        // INIT and REFRESHTYPE both replace the list and reset count from the
                        // server's total.
                        mList.clear();
                        mList.addAll(mWithDrawNoteAtyBean.getData().getWithdraws());
                        count = mWithDrawNoteAtyBean.getData().get_count();
                        mCommonAdapter.notifyDataSetChanged();
                        break;
                    case Constants.REFRESHTYPE:
                        mList.clear();
                        mList.addAll(mWithDrawNoteAtyBean.getData().getWithdraws());
                        count = mWithDrawNoteAtyBean.getData().get_count();
                        mCommonAdapter.notifyDataSetChanged();
                        break;
                    case Constants.LOADMORETYPE:
                        // count is not updated on load-more, so the end check compares against the
                        // total from the last INIT or refresh.
                        mList.addAll(mWithDrawNoteAtyBean.getData().getWithdraws());
                        mCommonAdapter.notifyDataSetChanged();
                        break;
                }

                // The dialog is dismissed for every type, not only INIT.
                mLoading.dismiss();
                mIdAllRefresh.endRefreshing();
                mIdAllRefresh.endLoadingMore();
            }else {
                mLoading.dismiss();
                mIdAllRefresh.endRefreshing();
                mIdAllRefresh.endLoadingMore();
            }
        }

    }
}
