/*
 * Shows a searchable list of withdrawal records for a typed keyword, with pull-to-refresh and
 * load-more paging. A search, refresh or load-more calls getData, which fetches a page of ten
 * records, parses it with Gson into mWithDrawNoteAtyBean and sends the request type to the
 * handler. The handler reads that shared bean to replace or extend mList, updates the result
 * banner and ends the matching progress indicator. The keyword in mKeyWord and the total in count
 * persist across calls, so refresh and load-more repeat the last search. Taps anywhere and the
 * back button also close the soft keyboard.
 */
package com.brimeza.rrd_user.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class WithdrawalRecordSearchActiviy extends BaseActivity implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {


    /**
     * Alias of this activity, used as the Context for the adapter, dialogs, toasts and automatic
     * logon.
     */
    private WithdrawalRecordSearchActiviy ac;
    private ImageButton mIdImageButtonBack;//返回键
    private Button mIdButtonCancle;//取消键
    private EditText mIdEditTextSearch;//搜索框
    private LinearLayout mIdLLayoutIfFind;//显示搜索结果动态布局
    private TextView mIdTextViewFindTxt;//显示搜索结果动态文字布局

    private BGARefreshLayout mIdBGARefreshLayout;
    private ListView mIdListViewBGARefresh;
    private TextView idTextViewFindTxtLeft;


    /**
     * 接口返回对象
     */
    private WithDrawNoteAtyBean mWithDrawNoteAtyBean;

    /**
     * 通用适配
     */
    private CommonAdapter<WithDrawNoteAtyBean.DataEntity.WithdrawsEntity> mCommonAdapter;

    /**
     * 加载条
     */
    private Dialog mLoading;
    /**
     * Only written by load-more; getData receives the offset as a parameter, so this field just
     * records the last load-more start.
     */
    private int offset = 0;//开始加载的偏移量
    /**
     * Total matches reported by the last refresh or search; load-more stops once mList.size()
     * equals it.
     */
    private int count = 0;//总共有多少条数据
    private List<WithDrawNoteAtyBean.DataEntity.WithdrawsEntity> mList = new ArrayList<>();
    /**
     * 搜索关键字
     */
    private String mKeyWord = "";
    /**
     * Request type and handler message code for a keyword search; it selects the search branch in
     * the handler and in the failure callback.
     */
    private static final int SEARCHTYPE = 1004;

    /**
     * Created during activity construction on the main thread, so messages from the network
     * callback are handled on the UI thread. Each case reads mWithDrawNoteAtyBean, which
     * requestSuccess sets just before sending the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //下拉刷新成功
                case Constants.REFRESHTYPE:
                    // A refresh restarts from offset 0, so the old rows are dropped before the
                    // first page is added.
                    mList.clear();
                    count = mWithDrawNoteAtyBean.getData().get_count();
                    if (count == 0) {
                        mIdLLayoutIfFind.setVisibility(View.VISIBLE);
                        idTextViewFindTxtLeft.setText("未找到包含“");
                        mIdTextViewFindTxt.setText(mKeyWord);
                    } else {
                        mIdLLayoutIfFind.setVisibility(View.VISIBLE);
                        idTextViewFindTxtLeft.setText("包含“");
                        mIdTextViewFindTxt.setText(mKeyWord);
                    }
                    mList.addAll(mWithDrawNoteAtyBean.getData().getWithdraws());
                    mCommonAdapter.notifyDataSetChanged();
                    mIdBGARefreshLayout.endRefreshing();
                    break;
                //上拉加载成功
                case Constants.LOADMORETYPE:
                    // Appends without clearing, because this page was requested at offset
                    // mList.size().
                    mList.addAll(mWithDrawNoteAtyBean.getData().getWithdraws());
                    mCommonAdapter.notifyDataSetChanged();
                    mIdBGARefreshLayout.endLoadingMore();
                    break;
                //第一次搜索成功
                case SEARCHTYPE:
                    mList.clear();
                    count = mWithDrawNoteAtyBean.getData().get_count();
                    if (count == 0) {
                        mIdLLayoutIfFind.setVisibility(View.VISIBLE);
                        idTextViewFindTxtLeft.setText("未找到包含“");
                        mIdTextViewFindTxt.setText(mKeyWord);
                    } else {
                        mIdLLayoutIfFind.setVisibility(View.VISIBLE);
                        idTextViewFindTxtLeft.setText("包含“");
                        mIdTextViewFindTxt.setText(mKeyWord);
                    }
                    mList.addAll(mWithDrawNoteAtyBean.getData().getWithdraws());
                    mCommonAdapter.notifyDataSetChanged();
                    // Only the search path opened mLoading, so only this case dismisses it.
                    mLoading.dismiss();
                    break;
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal_record_search);
        ac = WithdrawalRecordSearchActiviy.this;
        setStatusBarColor(this);

        // Must run first, since the listener and list setup use the views it assigns.
        initFindView();
        initSetListerner();
        initListView();
    }


    /**
     * 设置View的点击事件
     * 返回
     * 清除
     */
    private void initSetListerner() {
        //  取消键
        mIdButtonCancle.setOnClickListener(this);
        //  返回键
        mIdImageButtonBack.setOnClickListener(this);
        //  编辑框搜索按钮
        mIdEditTextSearch.setOnEditorActionListener(editorActionListener);

    }

    /**
     * 初始化界面View
     */
    private void initFindView() {
        //  展示搜索结果
        idTextViewFindTxtLeft = findViewById(R.id.id_textView_find_txt_left);
        //  返回键
        mIdImageButtonBack = findViewById(R.id.id_imageButton_back);
        // 搜索框
        mIdEditTextSearch = findViewById(R.id.id_editText_search);
        //  取消键
        mIdButtonCancle = findViewById(R.id.id_button_cancle);
        //  搜索结果动态布局
        mIdLLayoutIfFind = findViewById(R.id.id_lLayout_ifFind);
        //  搜索结果文字动态布局
        mIdTextViewFindTxt = findViewById(R.id.id_textView_find_txt);
        //  下拉刷新框架
        mIdBGARefreshLayout = findViewById(R.id.id_BGARefreshLayout);
        //  下拉listView
        mIdListViewBGARefresh = findViewById(R.id.id_listView_BGARefresh);

    }

    /**
     * 设置下拉刷新，上拉加载的listView
     */
    private void initListView() {

        // With this delegate set, pull-down calls onBGARefreshLayoutBeginRefreshing and pull-up
        // calls onBGARefreshLayoutBeginLoadingMore.
        BGARrdRefreshViewHolder viewHolder = new BGARrdRefreshViewHolder(ac, true);
        mIdBGARefreshLayout.setRefreshViewHolder(viewHolder);
        mIdBGARefreshLayout.setDelegate(this);

        // The adapter holds mList itself, so every change to mList is followed by
        // notifyDataSetChanged.
        mCommonAdapter = new CommonAdapter<WithDrawNoteAtyBean.DataEntity.WithdrawsEntity>(ac, mList, R.layout.item_fragment_list_withdrawal_record) {

            @Override
            public void convert(ViewHolder holder, WithDrawNoteAtyBean.DataEntity.WithdrawsEntity record) {
                //  店铺名
                holder.setText(R.id.id_textView_shop_names, record.getShop_name());
                //  提现金额
                holder.setText(R.id.id_textView_amount, record.getAmount());
                //  提现时间
                holder.setText(R.id.id_textView_time, record.getCreated_at());
                //  验证状态
                int status = record.getStatus();
                //  回收的行可能还显示着失败原因
                holder.setVisible(R.id.id_textView_ErrorMessage, false);
                // Both views are reset first, so only a failed record with a message shows them
                // again.
                holder.setVisible(R.id.id_imageView_hinticon, false);
                //  处理中
                if (status == 0 || status == 3) {
                    holder.setText(R.id.id_textView_status, "处理中");
                    holder.setTextColor(R.id.id_textView_status, Color.parseColor("#cccccc"));
                }
                //  成功
                else if (status == 1) {
                    holder.setText(R.id.id_textView_status, "成功");
                    holder.setTextColor(R.id.id_textView_status, Color.parseColor("#00cc00"));
                }
                //  失败 显示原因
                else {
                    holder.setText(R.id.id_textView_status, "失败");
                    holder.setTextColor(R.id.id_textView_status, Color.parseColor("#ff3333"));
                    // A null or blank error shows neither the message nor the icon.
                    if (record.getCashpay_err() != null && !"".equals(record.getCashpay_err().trim())) {
                        holder.setText(R.id.id_textView_ErrorMessage, record.getCashpay_err());
                        holder.setVisible(R.id.id_textView_ErrorMessage, true);
                        holder.setVisible(R.id.id_imageView_hinticon, true);
                    } else {
                        holder.setVisible(R.id.id_textView_ErrorMessage, false);
                        holder.setVisible(R.id.id_imageView_hinticon, false);
                    }
                }
            }
        };
        mIdListViewBGARefresh.setAdapter(mCommonAdapter);

    }

    private void getData(final int type, final int offset, String keyword) {
        //  关键字需编码后再拼接到请求参数中
        String encodedKeyword;
        try {
            // UTF-8 is always supported in Java, so the catch only falls back to the unencoded
            // text in theory.
            encodedKeyword = URLEncoder.encode(String.valueOf(keyword), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedKeyword = String.valueOf(keyword);
        }
        // The page size of ten here is the same threshold load-more uses to decide whether to show
        // its no-more-data toast.
        String url = "https://api.shop.example/member/withdraws.json?offset=" + offset + "&limit=10&keyword=" + encodedKeyword + "&status= ";
        OkHttpManager.getAsync(url, new OkHttpManager.DataCallback() {
            @Override
            public void requestFailure(Call call, IOException e) {
                // Only a keyword search opened the loading dialog, so only that type dismisses it
                // on failure; a refresh or load-more ends its own indicator.
                if (type == SEARCHTYPE) {
                    mLoading.dismiss();
                } else if (type == Constants.REFRESHTYPE) {
                    mIdBGARefreshLayout.endRefreshing();
                } else {
                    mIdBGARefreshLayout.endLoadingMore();
                }
                // Timeouts are recognised by the exception's text; other I/O failures end the
                // indicator without a toast.
                if (e.toString().contains("java.net.SocketTimeoutException")) {
                    ToastUtil.show("请求超时！");
                }
            }

            @Override
            public void requestSuccess(String result) {
                Log.d("WithdrawalRecordSearchA", result);
                Gson gson = new Gson();
                // The shared bean is replaced before the message is sent, so the handler always
                // reads this response.
                mWithDrawNoteAtyBean = gson.fromJson(result, WithDrawNoteAtyBean.class);
                // Code 104 triggers an automatic logon and then the same request again; this
                // response's bean is not posted, so only the repeated request fills the list.
                if (mWithDrawNoteAtyBean.getCode() == 104) {
                    Tools.automatic_logon(ac);
                    getData(type, offset, mKeyWord);
                    return;
                }
                // The request type becomes msg.what, so the handler's branch matches the kind of
                // request that was made.
                handler.sendEmptyMessage(type);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //    返回键
            case R.id.id_imageButton_back:
                // If the keyboard is up, the first back press only hides it; a second press
                // finishes the activity.
                if (isKeyboardShown(v.getRootView())) {
                    closeSoftInput();
                    Log.d("WithdrawalRecordSearchA", "关闭软键盘");
                } else {
                    finish();
                    Log.d("WithdrawalRecordSearchA", "关闭Activity");
                }
                break;
            //    取消键
            case R.id.id_button_cancle:
                // Clears the keyword, so a later refresh or load-more sends an empty keyword; the
                // shown rows and banner stay until then.
                mIdEditTextSearch.setText("");
                mKeyWord = "";
                break;
        }
    }

    /*
     * 判断键盘是否显示
     */
    private boolean isKeyboardShown(View rootView) {
        // Threshold in dp, scaled by density below; at density 3 it is 300 px.
        final int softKeyboardHeight = 100;
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // Height of the root view hidden below the visible frame. Example: bottom 2000 and visible
        // bottom 1200 give 800, above 300, so the keyboard counts as shown.
        int heightDiff = rootView.getBottom() - visibleFrame.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    /**
     * 点击屏幕外让键盘退出
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch-down closes the keyboard, then the event is still passed on so views receive
        // it normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            closeSoftInput();
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * 关闭软键盘
     */
    private void closeSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window's token is used, since getCurrentFocus returns null when no view has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Always starts again from offset 0 with the last searched keyword; the handler clears
        // mList when the page arrives.
        getData(Constants.REFRESHTYPE, 0, mKeyWord);
    }

    /**
     * 上拉加载
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        boolean load = false;
        // Equality with count means every record is loaded. Example: count 23 loads pages at
        // offsets 10 and 20, then 23 equals 23 and loading stops.
        if (mList.size() == count) {
            mIdBGARefreshLayout.endLoadingMore();
            // A result that fit in one short page, say 5 of 5, ends silently; the toast appears
            // only when at least ten rows are shown.
            if (mList.size() >= 10) {
                Toast.makeText(ac, "没有更多数据啦！亲", Toast.LENGTH_SHORT).show();
            }
        } else {
            load = true;
            // The next page starts after the rows already shown, so offsets follow the list length
            // rather than a page counter.
            offset = mList.size();
            getData(Constants.LOADMORETYPE, offset, mKeyWord);
        }
        // Returning false tells the refresh layout that no load started; true keeps its loading
        // footer until the handler calls endLoadingMore for message LOADMORETYPE.
        return load;
    }

    /**
     * 关键字搜索功能
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL covers the hardware Enter key, and IME_ACTION_SEARCH covers the keyboard's
            // search button. Enter reports both its key down and its key up; only the down searches.
            if ((actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH)
                    && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                // The keyword is stored before the request, so the banner, refresh and load-more
                // all use this text.
                mKeyWord = mIdEditTextSearch.getText().toString();
                if ("".equals(mKeyWord)) {

                    Toast.makeText(ac, "请输入店铺关键词", Toast.LENGTH_SHORT).show();

                } else {

                    // A new dialog is created for each search and kept in mLoading so the success
                    // or failure callback can dismiss it.
                    mLoading = Tools.createLoadingDialog(ac);
                    mLoading.show();
                    getData(SEARCHTYPE, 0, mKeyWord);
                    // The keyboard closes while the request runs, leaving the list and loading
                    // dialog visible.
                    closeSoftInput();
                }
            }
            // Every editor action is reported as handled, including the ignored key-up and
            // empty-keyword cases.
            return true;
        }
    };
}
