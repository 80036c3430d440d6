/*
 * Shows a pull-to-refresh list of promotional posts, each with an image grid, a collapsible text
 * block and a share button, under a header with an icon. onCreate binds the views, then sets up
 * the toolbar, then the list, whose rows come once from initData as maps holding an image-URL list
 * under "urls". For each row the list adapter's convert hands that list to setGridView, which
 * hides or fills the grid; tapping a grid cell opens ImagePagerActivity at that index. Pull and
 * load-more callbacks post delayed messages to handler, which ends the matching refresh state on
 * the main thread and clears its flag.
 */
package com.brimeza.rrd_user.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.brimeza.bgarefreshlayout.BGARrdRefreshViewHolder;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.adapter.baseAdapter.CommonAdapter;
import com.brimeza.rrd_user.adapter.baseAdapter.ViewHolder;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 推广素材
 * */
public class PromotionalMaterialActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate{


    /**
     * Holds this activity so anonymous listeners and adapters can use it as the Context.
     */
    private PromotionalMaterialActivity ac;
    private AppBarLayout mIdAppBarLayout;
    private Toolbar mToolbar;
    private RelativeLayout mIdRLayoutTop;
    private SimpleDraweeView mIdDraweeViewIcon;
    private TextView mIdTextViewCompanyName;
    private TextView mIdTextViewAddTime;
    private BGARefreshLayout mIdNormallisviewBgarefreshlayout;
    private ListView mIdNormallistviewListview;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotional_material);
        // ac is set before any view setup, so the listeners and adapters that read it later never
        // see null.
        ac = this;
        setStatusBarColor(ac);
        initFindView();
        initToolbar();
        initListView();

        Uri uri = Uri.parse("http://img.my.csdn.net/uploads/201410/19/1413698883_5877.jpg");
        mIdDraweeViewIcon.setImageURI(uri);


        // The header shares myClickListener with each row's share button; that listener acts only
        // on R.id.id_button_share, so header clicks reach its default branch.
        mIdRLayoutTop.setOnClickListener(myClickListener);
    }



    /**
     *  初始化listview
     * */
    private void initListView() {

        // Registering the delegate routes pull-down and pull-up gestures to the two
        // onBGARefreshLayoutBegin callbacks below.
        mIdNormallisviewBgarefreshlayout.setDelegate(this);
        BGARrdRefreshViewHolder bgaRrdRefreshViewHolder = new BGARrdRefreshViewHolder(this, true);
        mIdNormallisviewBgarefreshlayout.setRefreshViewHolder(bgaRrdRefreshViewHolder);



        // initData runs once here; the adapter keeps those rows for the life of the list and binds
        // one map per row via convert.
        mIdNormallistviewListview.setAdapter(new CommonAdapter<Map<String, Object>>(this, initData(), R.layout.item_promotional_material) {


            @Override
            public void convert(ViewHolder holder, Map<String, Object> map) {
                // GridView 的设置
                final ArrayList<String> imageUrls = (ArrayList<String>) map.get("urls");

                // The grid is set up again on every convert because the ListView recycles row
                // views, so a row must never keep a previous row's images.
                NoScrollGridView noScrollGridView = holder.getView(R.id.id_gridview);
                setGridView(imageUrls,noScrollGridView);

                // Toggles the detail text: a collapsed value of 4 becomes 99 (expanded); any other
                // value, such as 99, goes back to 4.
                holder.setOnClickListener(R.id.id_textView_fulltext, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView textView = holder.getView(R.id.id_textView_detail);
                        int maxLines = textView.getMaxLines();
                        if (maxLines == 4) {
                            textView.setMaxLines(99);
                        } else {
                            textView.setMaxLines(4);
                        }
                    }
                });

                // Each row's share button uses the same listener object; the switch in it selects
                // the action by view id.
                holder.setOnClickListener(R.id.id_button_share, myClickListener);
            }
        });
    }


    // 分享
    View.OnClickListener myClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the share-button id opens the dialog; any other id is ignored.
            switch (v.getId()) {
                case R.id.id_button_share:
                    // The dialog shows a custom layout; its positive button only shows a toast,
                    // and the negative button closes the dialog.
                    new MaterialDialog.Builder(ac)
                            .title("微信朋友圈分享")
                            .customView(R.layout.dialog_circle_of_friends_share, true)
                            .positiveText("启动微信")
                            .negativeText("取消")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Toast.makeText(ac, "微信启动", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .show();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 设置GridView|Adapter
     * */
    private void setGridView(final ArrayList<String> imageUrls, NoScrollGridView noScrollGridView) {
        // Null or empty lists hide the grid; for example, the first row from initData has no URLs,
        // so its grid is GONE.
        if (imageUrls == null || imageUrls.size() == 0) {
            noScrollGridView.setVisibility(View.GONE);
        } else {
            // VISIBLE is set explicitly because a recycled row may have been hidden by an earlier
            // empty row.
            noScrollGridView.setVisibility(View.VISIBLE);
            // A fresh adapter per bind; each cell loads its URL into the drawee view through the
            // holder.
            noScrollGridView.setAdapter(new CommonAdapter<String>(ac, imageUrls, R.layout.item_gridview_promotional_material) {
                @Override
                public void convert(ViewHolder holder, String imageUrl) {
                    holder.setImageURI(R.id.id_simpleDraweeView, imageUrl);
                }
            });
        }

        // The click listener is attached even when the grid is hidden; position indexes the same
        // imageUrls list the adapter shows.
        noScrollGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                imageBrower(position, imageUrls);
            }
        });
    }

    /**
     * 大图显示
     * */
    protected void imageBrower(int position, ArrayList<String> imageUrls) {
        // The pager receives the whole list under "image_urls" and the starting position under
        // "image_index"; tapping the third of six images passes index 2.
        Intent intent = new Intent(ac, ImagePagerActivity.class);
        intent.putExtra("image_urls", imageUrls);
        intent.putExtra("image_index", position);
        ac.startActivity(intent);
    }

    /**
     * 初始化数据
     * */
    @NonNull
    private ArrayList<Map<String, Object>> initData() {
        // Builds five rows holding 0, 1, 3, 6 and 6 image URLs, so each grid case from hidden to
        // full is exercised.
        ArrayList<Map<String, Object>> mDatas = new ArrayList<>();

        Map<String,Object> map = new HashMap<>();
        ArrayList<String> urls = new ArrayList<>();
        map.put("urls",urls);
        mDatas.add(map);

        Map<String,Object> map2 = new HashMap<>();
        ArrayList<String> urls2 = new ArrayList<>();

        urls2.add("http://img.my.csdn.net/uploads/201410/19/1413698883_5877.jpg");
        map2.put("urls",urls2);
        mDatas.add(map2);

        Map<String,Object> map3 = new HashMap<>();
        ArrayList<String> urls3 = new ArrayList<>();
        urls3.add("http://img.my.csdn.net/uploads/201410/19/1413698867_8323.jpg");
        urls3.add("http://img.my.csdn.net/uploads/201410/19/1413698883_5877.jpg");
        urls3.add("http://img.my.csdn.net/uploads/201410/19/1413698837_5654.jpg");
        map3.put("urls",urls3);
        mDatas.add(map3);

        Map<String,Object> map4 = new HashMap<>();
        ArrayList<String> urls4 = new ArrayList<>();
        urls4.add("http://img.my.csdn.net/uploads/201410/19/1413698837_7507.jpg");
        urls4.add("http://img.my.csdn.net/uploads/201410/19/1413698865_3560.jpg");
        urls4.add("http://img.my.csdn.net/uploads/201410/19/1413698867_8323.jpg");
        urls4.add("http://img.my.csdn.net/uploads/201410/19/1413698837_5654.jpg");
        urls4.add("http://img.my.csdn.net/uploads/201410/19/1413698883_5877.jpg");
        urls4.add("http://img.my.csdn.net/uploads/201410/19/1413698839_2302.jpg");
        map4.put("urls",urls4);
        mDatas.add(map4);

        Map<String,Object> map1 = new HashMap<>();
        ArrayList<String> urls1 = new ArrayList<>();
        urls1.add("http://img.my.csdn.net/uploads/201410/19/1413698837_7507.jpg");
        urls1.add("http://img.my.csdn.net/uploads/201410/19/1413698865_3560.jpg");
        urls1.add("http://img.my.csdn.net/uploads/201410/19/1413698867_8323.jpg");
        urls1.add("http://img.my.csdn.net/uploads/201410/19/1413698837_5654.jpg");
        urls1.add("http://img.my.csdn.net/uploads/201410/19/1413698883_5877.jpg");
        urls1.add("http://img.my.csdn.net/uploads/201410/19/1413698839_2302.jpg");
        map1.put("urls",urls1);
        mDatas.add(map1);
        return mDatas;
    }

    /**
     * 初始化Toolbar
     * */
    private void initToolbar() {

        // 添加Toolbar
        setSupportActionBar(mToolbar);
        // 设置Title
        setTitle("推广素材");
        // 添加返回按钮
        mToolbar.setNavigationIcon(R.mipmap.back);
        // The navigation icon closes this screen.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    /**
     * 初始化FindView
     * */
    private void initFindView() {
        // Each id must exist in activity_promotional_material, or the field stays null and later
        // setup calls fail.
        mIdAppBarLayout = findViewById(R.id.id_appBarLayout);
        mToolbar = findViewById(R.id.toolbar);
        mIdRLayoutTop = findViewById(R.id.id_rLayout_top);
        mIdDraweeViewIcon = findViewById(R.id.id_draweeView_icon);
        mIdTextViewCompanyName = findViewById(R.id.id_textView_company_name);
        mIdTextViewAddTime = findViewById(R.id.id_textView_addTime);
        mIdNormallisviewBgarefreshlayout = findViewById(R.id.id_normallisview_bgarefreshlayout);
        mIdNormallistviewListview = findViewById(R.id.id_normallistview_listview);
    }


    /**
     * 下拉刷新
     * */
    private boolean isRefrshing;
    /**
     * The refresh is simulated: message REFRESHTYPE ends it after 3000 ms, and a second pull before then
     * queues another message that ends it again.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // A second pull before the 3000 ms elapse queues another message, so endRefreshing can run
        // twice.
        handler.sendEmptyMessageDelayed(Constants.REFRESHTYPE,3000);
        // isRefrshing is set after posting and cleared by the handler; within this class it is
        // only written.
        isRefrshing = true;
    }

    /**
     * 上拉加载
     * */
    private boolean isLoadMore;
    /**
     * isLoadMore follows the same set-then-clear pattern as isRefrshing.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning true tells the layout that loading more has begun; message LOADMORETYPE ends it after
        // 3000 ms.
        handler.sendEmptyMessageDelayed(Constants.LOADMORETYPE,3000);
        isLoadMore = true;
        return true;
    }



    /**
     * Created with the no-argument constructor on the main thread, so messages run on the UI
     * looper where the layout may be changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each message type ends only its own state, so a refresh and a load-more can
                // finish independently.
                case Constants.REFRESHTYPE:
                    mIdNormallisviewBgarefreshlayout.endRefreshing();
                    isRefrshing = false;
                    break;
                case Constants.LOADMORETYPE:
                    mIdNormallisviewBgarefreshlayout.endLoadingMore();
                    isLoadMore = false;
                    break;
            }
        }
    };
}
