/*
 * Lets one list adapter choose a layout and view type per item.
 */
package com.brimeza.rrd_user.adapter.baseAdapter;

/**
 * Description :多类型列表使用此接口
 */
public interface MultiItemTypeSupport<T>
{
    int getLayoutId(int position, T t);

    int getViewTypeCount();

    int getItemViewType(int postion, T t);
}
