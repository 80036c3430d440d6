/*
 * Wraps one inflated list row. ViewHolder.get either inflates the layout or recovers the holder
 * stored in a recycled row's tag, and getView caches child lookups by id, so repeated binds of a
 * reused row skip findViewById. Every setter returns the holder itself, so a subclass's convert
 * can chain calls.
 */
package com.brimeza.rrd_user.adapter.baseAdapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 通用 ViewHolder：缓存行内控件，提供链式设置方法
 */
public class ViewHolder {
    /**
     * Child views keyed by id, filled lazily by getView; the cache lives as long as the row view
     * it belongs to.
     */
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;
    private int mPosition;

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        mPosition = position;
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // Storing the holder in the row's tag is what lets get recover it when the list hands the
        // row back for reuse.
        mConvertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        // convertView must be a row created by this class; any other tag would fail this cast.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // A reused row keeps its holder but now shows a different item, so the position is updated
        // for getPosition.
        holder.mPosition = position;
        return holder;
    }

    public View getConvertView() {
        return mConvertView;
    }

    /** 当前行在列表中的位置 */
    public int getPosition() {
        return mPosition;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        // An id missing from the layout is cached as null, so it is looked up again on every later
        // call.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked cast: the caller's expected type must match the real view, e.g. setText on an
        // ImageView id throws ClassCastException in the setter.
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int color) {
        TextView tv = getView(viewId);
        tv.setTextColor(color);
        return this;
    }

    /** 只给 start 到 end 之间的文字着色 */
    public ViewHolder setSpannableColorString(int viewId, String text, String color, int start, int end) {
        SpannableString span = new SpannableString(text);
        // Color.parseColor accepts strings such as "#ff0000" and throws IllegalArgumentException
        // for others; start and end are character offsets with end exclusive, so start 0 and end 3
        // color the first three characters.
        span.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = getView(viewId);
        tv.setText(span);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView iv = getView(viewId);
        iv.setImageResource(resId);
        return this;
    }

    /** SimpleDraweeView 加载网络图片 */
    public ViewHolder setImageURI(int viewId, String uri) {
        SimpleDraweeView view = getView(viewId);
        view.setImageURI(uri);
        return this;
    }

    public ViewHolder setVisible(int viewId, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its space in the row.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }
}
