/*
 * A profile screen whose four rows each open another activity. onCreateView inflates the layout
 * once and then reuses it. onActivityCreated tints the status bar white and hooks every row to the
 * shared onClick, and onDestroyView sets the tint back to colorPrimaryDark. The fragment itself is
 * the only click listener, and onClick picks the target activity by the clicked view's id.
 */
package com.brimeza.rrd_user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.activity.BankCardManageActivity;
import com.brimeza.rrd_user.activity.EditionActivity;
import com.brimeza.rrd_user.activity.MeSetupActivity;
import com.brimeza.rrd_user.activity.PasswordSettingsActivity;

public class MeFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout setup, Bcard, Newpassword, applyBtn;//设置跳转和银行卡处理

    /**
     * Kept after the view is destroyed, so the next onCreateView returns the same inflated tree
     * instead of inflating a new one.
     */
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
        } else {
            // A View can have only one parent, so the cached tree is detached from its old
            // container first; adding it to the new container while it is still attached would
            // throw.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rootView is already set when initView looks up the rows.
        initView();
    }

    private void initView() {
        //设置状态栏颜色
        SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource( R.color.white);

        //查找控件
        setup = rootView.findViewById(R.id.UP);
        setup.setOnClickListener(this);

        Bcard = rootView.findViewById(R.id.Bcard);
        Bcard.setOnClickListener(this);

        Newpassword = rootView.findViewById(R.id.newpassword);
        Newpassword.setOnClickListener(this);

        applyBtn = rootView.findViewById(R.id.rrd_applyBtn);
        applyBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.newpassword:  //重新设置密码
                intent = new Intent(getActivity(), PasswordSettingsActivity.class);
                break;
            case R.id.Bcard: //跳转到银行卡管理
                intent = new Intent(getActivity(), BankCardManageActivity.class);
                break;
            case R.id.UP: //跳转系统设置
                intent = new Intent(getActivity(), MeSetupActivity.class);
                break;
            case R.id.rrd_applyBtn: //--------人人店申请
                intent = new Intent(getActivity(), EditionActivity.class);
                // Only this destination gets an extra: a fixed title string, under the key title,
                // for EditionActivity.
                intent.putExtra("title", "人人店申请");
                break;
            default:
                break;
        }
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        //设置状态栏颜色
        SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource( R.color.colorPrimaryDark);
        super.onDestroyView();
    }
}
