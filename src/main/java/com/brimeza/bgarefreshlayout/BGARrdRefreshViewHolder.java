/*
 * Refresh header and footer style that adds nothing to the library's normal view holder; its
 * constructor only forwards both arguments to the superclass.
 */
package com.brimeza.bgarefreshlayout;

import android.content.Context;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;

/**
 * 下拉刷新/上拉加载的样式；第二个参数为是否需要上拉加载更多
 */
public class BGARrdRefreshViewHolder extends BGANormalRefreshViewHolder {

    public BGARrdRefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        super(context, isLoadingMoreEnabled);
    }
}
