/*
 * Drives the shop dashboard in MainActivity against the test backend. The tests check the figures
 * shown, that each tile and link starts the expected screen with the expected extras, the empty
 * state for an account without a shop, and the expired-session dialog, reached by switching tabs
 * or by pulling to refresh. Answers arrive asynchronously, so each test waits with until for a
 * visible result before it asserts anything.
 */
package com.brimeza.rrd_user;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brimeza.rrd_user.activity.AllIncomeActivity;
import com.brimeza.rrd_user.activity.DistributionShopsActivity;
import com.brimeza.rrd_user.activity.LoginActivity;
import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.activity.OneKeyBankCardAty;
import com.brimeza.rrd_user.activity.TodayAddActivity;
import com.brimeza.rrd_user.activity.WealthAty;
import com.brimeza.rrd_user.activity.WithdrawalRecordActiviy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The shop dashboard. */
public class DashboardTest extends ShopTestBase {

    @Test
    public void showsTheFiguresAndOpensEveryScreen() {
        MainActivity main = dashboard();
        // Waits for one figure first, so the dashboard answer has been rendered before the other
        // figures are read.
        until(() -> "151.15".equals(text(main, R.id.canget_text)));
        assertEquals("236.25", text(main, R.id.income_text));
        assertEquals("99.60", text(main, R.id.unbalanced_text));
        assertEquals("70.80", text(main, R.id.income_day));
        assertEquals("4", text(main, R.id.order_num_day));
        assertEquals("2", text(main, R.id.member_num_day));
        assertEquals("8", text(main, R.id.member_num));

        GridView tiles = main.findViewById(R.id.shop_grid);
        // The first three grid tiles map in order to these screens: tile i must start screens[i].
        Class<?>[] screens = {DistributionShopsActivity.class, WealthAty.class, OneKeyBankCardAty.class};
        for (int i = 0; i < 3; i++) {
            clickRow(tiles, i);
            opened(main, screens[i]);
        }
        main.findViewById(R.id.get_money).performClick();
        opened(main, OneKeyBankCardAty.class);
        main.findViewById(R.id.id_shop_image).performClick();
        opened(main, WithdrawalRecordActiviy.class);

        // The cumulative links pass the ids 1, 2 and 3 in this order, so index i expects id i + 1,
        // plus a matching title.
        int[] totals = {R.id.all_income_layout, R.id.all_order_layout, R.id.all_person_layout};
        String[] totalNames = {"累计收益", "累计订单", "累计推客"};
        for (int i = 0; i < 3; i++) {
            main.findViewById(totals[i]).performClick();
            Intent intent = opened(main, AllIncomeActivity.class);
            assertEquals(i + 1, intent.getIntExtra("id", -1));
            assertEquals(totalNames[i], intent.getStringExtra("name"));
        }
        // The today links pass type 0 to 3, counting from zero unlike the cumulative ids, each
        // with its own title.
        int[] today = {R.id.unbalanced_layout, R.id.income_today_layout, R.id.order_today_layout, R.id.added_person_layout};
        String[] todayNames = {"未结算", "今日收益", "今日订单", "新增推客"};
        for (int i = 0; i < 4; i++) {
            main.findViewById(today[i]).performClick();
            Intent intent = opened(main, TodayAddActivity.class);
            assertEquals(i, intent.getIntExtra("type", -1));
            assertEquals(todayNames[i], intent.getStringExtra("name"));
        }
    }

    @Test
    public void merchantWithoutShopGetsTheEmptyStateAndCanSaveTheCode() {
        // The NO_SHOP account must get the empty layout instead of the refreshable list.
        MainActivity main = main(NO_SHOP, "123456");
        until(() -> main.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        // The list is hidden with INVISIBLE rather than GONE, so the exact constant is checked.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.shop_bgarefresh).getVisibility());

        main.findViewById(R.id.add_layout).performClick();
        // The add layout opens an alert dialog; its step text and save button are found in the
        // dialog's own view, and saving ends with a toast.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(dialog.findViewById(R.id.empty_first_text)).startsWith("第一步"));
        dialog.findViewById(R.id.empty_save_btn).performClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSessionShowsTheDialogThatLeadsToLogin() {
        // No login is made, so the dashboard request is answered as for an expired session.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        // Switching away and back to the shop tab reloads the shop fragment, and that reload is
        // what raises the dialog.
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(0);
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("您的登录状态已失效", text(dialog.getContentView()));
        // The positive button leads to the login screen.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        opened(main, LoginActivity.class);

        tabs.setCurrentTab(1);
        tabs.setCurrentTab(0);
        // A second reload must raise a new dialog. Waiting for one other than the first keeps the
        // test from clicking the stale dialog.
        until(() -> ShadowDialog.getLatestDialog() != dialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button finishes the main screen itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void refreshEndsWhenTheSessionHasExpired() {
        MainActivity main = dashboard();
        // Logging out after the dashboard has loaded makes the next refresh fail. The refresh
        // layout must return to IDLE once the dialog appears, and not stay spinning.
        logOut();
        BGARefreshLayout refresh = main.findViewById(R.id.shop_bgarefresh);
        refresh.beginRefreshing();
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(BGARefreshLayout.RefreshStatus.IDLE, refresh.getCurrentRefreshStatus());
    }
}
