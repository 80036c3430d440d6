/*
 * Shows the user's bank cards in a pull-to-refresh list, lets them delete one after a
 * confirmation, and opens another screen to add one. Each onResume shows a loading dialog and
 * fetches the card list with type INIT, and a pull-down fetches it again with type REFRESHTYPE.
 * The network callback parses the JSON into the shared mBankCardBean field and always posts the
 * type to the handler. The handler copies the cards into mList, the adapter's backing list, and
 * switches between the list and the empty layout. A delete removes a row from mList only after the
 * server answers with code 0.
 */
package com.brimeza.rrd_user.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.brimeza.bgarefreshlayout.BGARrdRefreshViewHolder;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.adapter.baseAdapter.CommonAdapter;
import com.brimeza.rrd_user.adapter.baseAdapter.ViewHolder;
import com.brimeza.rrd_user.bean.BankCardBean;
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

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardManageActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

	/**
	 * Reference to this activity, used as the Context inside the anonymous listeners and
	 * callbacks.
	 */
	private BankCardManageActivity ac;
	private AppBarLayout mIdAppBarLayout;
	/**
	 * 银行卡管理
	 */
	private Toolbar mToolbar;
	private LinearLayout mIdLLayoutNoBankCard;
	private BGARefreshLayout mIdNormallisviewBgarefreshlayout;
	private ListView mIdNormallistviewListview;
	private LinearLayout mIdLLayoutAddBankCard;
	/**
	 * Last parsed list response, written by getData's callback and read by the handler; a failed
	 * parse leaves the previous value, which may still be null.
	 */
	private BankCardBean mBankCardBean;
	/**
	 * Backing list handed to mCommonAdapter, so it must be changed in place and followed by
	 * notifyDataSetChanged, not replaced.
	 */
	List<BankCardBean.DataEntity.BankcardsEntity> mList = new ArrayList<>();
	private CommonAdapter<BankCardBean.DataEntity.BankcardsEntity> mCommonAdapter;
	/**
	 * Messages are handled on the main thread. msg.what is the request type passed to getData, so
	 * INIT and REFRESHTYPE must match the values used in onResume and onBGARefreshLayoutBeginRefreshing.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case Constants.INIT://进入页面获取数据用
					mList.clear();
					// The card count decides which view shows: any count above zero shows the
					// list, while a null bean or a count of zero shows the empty layout.
					if (mBankCardBean != null && mBankCardBean.getData().get_count() > 0) {
						mList.addAll(mBankCardBean.getData().getBankcards());
						mCommonAdapter.notifyDataSetChanged();
						mIdLLayoutNoBankCard.setVisibility(View.GONE);
						mIdNormallisviewBgarefreshlayout.setVisibility(View.VISIBLE);
					} else {
						mIdLLayoutNoBankCard.setVisibility(View.VISIBLE);
						mIdNormallisviewBgarefreshlayout.setVisibility(View.GONE);
					}
					mLoading.dismiss();
					break;
				case Constants.REFRESHTYPE://下拉刷新获取数据用
					// Unlike INIT, this keeps the current rows when parsing failed, and the empty
					// layout is not reconsidered.
					if (mBankCardBean != null) {
						mList.clear();
						mList.addAll(mBankCardBean.getData().getBankcards());
						mCommonAdapter.notifyDataSetChanged();
					}
					mIdNormallisviewBgarefreshlayout.endRefreshing();
					break;
			}
			return false;
		}
	});
	private Dialog mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_card_manage);
		ac = this;
		setStatusBarColor(ac);
		initFindView();
		initToolbar();
		initListView();
		mIdLLayoutAddBankCard.setOnClickListener(myClickListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new dialog is built on each resume, so coming back from the add screen reloads the
		// list under a fresh spinner.
		mLoading = Tools.createLoadingDialog(ac);//loading动画初始化
		mLoading.show();
		getData(Constants.INIT);
	}

	private void initListView() {
		initDropdownRefresh();
		mCommonAdapter = new CommonAdapter<BankCardBean.DataEntity.BankcardsEntity>(this, mList,
				R.layout.item_account_manage) {
			@Override
			public void convert(final ViewHolder holder, final BankCardBean.DataEntity.BankcardsEntity bankcardsEntity) {
				holder.setText(R.id.id_bank_name, bankcardsEntity.getBank_name());
				// Shows the account number from index 20 on, so a 24-character number shows its
				// last 4 characters; numbers shorter than 20 characters make substring throw.
				holder.setText(R.id.id_end_number, bankcardsEntity.getAccount_no().substring(20));//尾号
				holder.setOnClickListener(R.id.id_imageView_deleteCard, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new MaterialDialog.Builder(ac)
								.title("提示")
								.content("确认删除尾号为" + bankcardsEntity.getAccount_no().substring(20) + "的"
										+ bankcardsEntity.getBank_name() + "银行卡")
								.positiveText("确认")
								.negativeText("取消")
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										// The holder, not the entity, is passed so the row's
										// current position is read when the user confirms.
										deleteBankCard(holder);
									}
								})
								.show();

					}
				});
			}
		};
		//将adapter和数据源对象联系起来
		mIdNormallistviewListview.setAdapter(mCommonAdapter);
	}

	private void initDropdownRefresh() {
		// This activity is the delegate, so a pull-down calls onBGARefreshLayoutBeginRefreshing,
		// which fetches with type REFRESHTYPE.
		mIdNormallisviewBgarefreshlayout.setDelegate(this);
		BGARrdRefreshViewHolder bgaRrdRefreshViewHolder = new BGARrdRefreshViewHolder(this, false);
		mIdNormallisviewBgarefreshlayout.setRefreshViewHolder(bgaRrdRefreshViewHolder);
	}

	private void deleteBankCard(ViewHolder holder) {
		// The position indexes mList directly and is later used to remove that same entry once the
		// server confirms.
		int position = holder.getPosition();
		deleteData(mList.get(position).getId(), position);
	}

	private void getData(final int type) {
		OkHttpManager.getAsync("https://api.shop.example/member/banks.json", new OkHttpManager.DataCallback() {
			@Override
			public void requestFailure(Call call, IOException e) {
				// Only INIT opened the loading dialog, so only that path closes it here.
				if (type == Constants.INIT) {
					mLoading.dismiss();
				}
				// Timeouts are detected by matching the exception's text, and no other failure
				// shows a message.
				if (e.toString().contains("java.net.SocketTimeoutException")) {
					ToastUtil.show("请求超时！");
				}
			}

			@Override
			public void requestSuccess(String result) {
				Log.d("BankCardManageActivity", result);
				try {
					Gson gson = new Gson();
					// Any parse exception is swallowed, and the finally block still sends the
					// message so the INIT dialog is closed either way.
					mBankCardBean = gson.fromJson(result, BankCardBean.class);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					handler.sendEmptyMessage(type);
				}
			}
		});
	}

	private void deleteData(int id, final int position) {
		Map<String, String> map = new HashMap<>();
		// The card id is part of the URL, and the parameter map stays empty.
		OkHttpManager.deleteAsync("https://api.shop.example/member/bank/" + id + ".json", map, new OkHttpManager
				.DataCallback() {

			@Override
			public void requestFailure(Call call, IOException e) {
				if (e.toString().contains("java.net.SocketTimeoutException")) {
					ToastUtil.show("请求超时！");
				}
			}

			@Override
			public void requestSuccess(String result) {
				try {
					Log.d("BankCardManageActivity", "删除银行卡：" + result);
					JSONObject jsonobj = new JSONObject(result);
					String message = jsonobj.getString("message");
					// The server's message is shown whether or not the delete succeeded.
					Toast.makeText(ac, message, Toast.LENGTH_SHORT).show();

					int code = jsonobj.getInt("code");
					// Only code 0 counts as success; the row is dropped locally rather than by
					// fetching the list again.
					if (code == 0) {
						mList.remove(position);
						mCommonAdapter.notifyDataSetChanged();
						// The last card being deleted switches back to the empty layout, as INIT
						// does for a count of zero.
						if (mList.size() == 0) {
							mIdLLayoutNoBankCard.setVisibility(View.VISIBLE);
							mIdNormallisviewBgarefreshlayout.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initToolbar() {
		setSupportActionBar(mToolbar);
		setTitle("银行卡管理");
		mToolbar.setNavigationIcon(R.mipmap.back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void initFindView() {
		mIdAppBarLayout = findViewById(R.id.id_appBarLayout);
		mToolbar = findViewById(R.id.toolbar);
		mIdLLayoutNoBankCard = findViewById(R.id.id_lLayout_noBankCard);
		mIdNormallisviewBgarefreshlayout = findViewById(R.id.id_normallisview_bgarefreshlayout);
		mIdNormallistviewListview = findViewById(R.id.id_normallistview_listview);
		mIdLLayoutAddBankCard = findViewById(R.id.id_lLayout_add_bankCard);
	}

	/**
	 * pulldown刷新事件响应
	 */
	@Override
	public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
		getData(Constants.REFRESHTYPE);
	}

	@Override
	public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
		// Returns true without starting any request; only pull-down refresh loads data.
		return true;
	}

	/**
	 * 点击事件集合
	 */
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are dispatched by view id, and only the add-card layout is registered with
			// this listener.
			switch (v.getId()) {
				case R.id.id_lLayout_add_bankCard://添加银行卡
					startActivity(new Intent(ac, AccountAddActivity.class));
					break;

			}
		}
	};
}
