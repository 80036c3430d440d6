/*
 * Drives the withdrawal screens end to end under Robolectric. One path runs from the dashboard's
 * get_money button to the account list, the per-shop detail screen and its confirm button. The
 * other runs from the shop image to the withdrawal records, their status tabs and the search
 * screen. Each private helper opens one screen from the intent its parent fired and waits for that
 * screen's first data, so the tests must chain them in order: accounts before detail before
 * confirm, and recordsScreen before any tab or search. The expected figures agree across tests:
 * there are 13 records before a withdrawal and 18 after, because one withdrawal adds one record
 * per shop that has a balance.
 */
package com.brimeza.rrd_user;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.activity.OneKeyBankCardAty;
import com.brimeza.rrd_user.activity.WealthAty;
import com.brimeza.rrd_user.activity.WithDrawDetailAty;
import com.brimeza.rrd_user.activity.WithdrawalRecordActiviy;
import com.brimeza.rrd_user.activity.WithdrawalRecordSearchActiviy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-key withdrawal, withdrawal records and their search. */
public class WithdrawTest extends ShopTestBase {

    /**
     * Opens the account screen from the intent the get_money click fired and returns it once its
     * list shows three rows: the WeChat wallet first, then the two bank accounts that the first
     * test checks row by row.
     */
    private static OneKeyBankCardAty accounts(MainActivity main) {
        main.findViewById(R.id.get_money).performClick();
        OneKeyBankCardAty accounts = start(OneKeyBankCardAty.class, opened(main, OneKeyBankCardAty.class));
        ListView list = accounts.findViewById(R.id.one_key_bank_List);
        until(() -> count(list) == 3);
        return accounts;
    }

    /** Next on the account screen, then the detail screen it opens, with its figures loaded. */
    private static WithDrawDetailAty detail(OneKeyBankCardAty accounts, int bankId) {
        accounts.findViewById(R.id.one_key_next).performClick();
        Intent intent = opened(accounts, WithDrawDetailAty.class);
        // The extra must carry the id of the account picked on the list, which is 0 for the
        // default WeChat row or the card's own id otherwise; the -1 default makes a missing extra
        // fail here.
        assertEquals(bankId, intent.getIntExtra("bank_id", -1));
        WithDrawDetailAty detail = start(WithDrawDetailAty.class, intent);
        // The tests take a total text starting with 合计 as the sign that the detail figures have
        // loaded.
        until(() -> text(detail, R.id.withdraw_detail_total).startsWith("合计"));
        return detail;
    }

    /**
     * Waits only for the expected toast, so callers check isFinishing themselves to tell a success
     * from a refusal.
     */
    private static void confirm(WithDrawDetailAty detail, String answer) {
        detail.findViewById(R.id.withdraw_detail_confirm).performClick();
        until(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickedAccountWithdrawsEveryShopBalance() {
        OneKeyBankCardAty accounts = accounts(dashboard());
        ListView list = accounts.findViewById(R.id.one_key_bank_List);
        View wechat = row(list, 0), icbc = row(list, 1);
        assertEquals("微信钱包", text(wechat, R.id.one_key_account_name));
        assertEquals(View.VISIBLE, wechat.findViewById(R.id.one_key_account_choose).getVisibility());
        assertEquals(View.GONE, wechat.findViewById(R.id.one_key_bank_last).getVisibility());
        // Each bank row shows its card tail and the number of shops it can withdraw from, here 5,
        // which matches the five shops the detail screen lists below.
        assertEquals("尾号5678 5", text(icbc, R.id.one_key_bank_last) + " " + text(icbc, R.id.one_key_number));
        assertEquals("尾号9876", text(row(list, 2), R.id.one_key_bank_last));

        // Picking the third row moves the choose marker off the default WeChat row, so the detail
        // screen must receive that card's id, 2.
        clickRow(list, 2);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.one_key_account_choose).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.one_key_account_choose).getVisibility());
        WithDrawDetailAty detail = detail(accounts, 2);
        ListView shops = detail.findViewById(R.id.withdraw_detail_list);
        // 151.15 is the sum of the five shop balances, 53.20 + 49.05 + 16.70 + 20.00 + 12.20; the
        // second test later finds these same amounts as new 处理中 records.
        assertEquals("合计：¥151.15", text(detail, R.id.withdraw_detail_total));
        assertEquals(5, count(shops));
        assertEquals("小明旗舰店 ¥53.20", text(row(shops, 0), R.id.withdraw_detail_shop) + " "
                + text(row(shops, 0), R.id.withdraw_detail_amount));
        confirm(detail, "提现申请已提交");
        assertTrue(detail.isFinishing());
    }

    private static ListView records(WithdrawalRecordActiviy a, int position, int rows) {
        ListView list = page(a, position).findViewById(R.id.id_detail_list);
        until(() -> count(list) == rows);
        return list;
    }

    private static WithdrawalRecordActiviy recordsScreen(MainActivity main) {
        main.findViewById(R.id.id_shop_image).performClick();
        return start(WithdrawalRecordActiviy.class, opened(main, WithdrawalRecordActiviy.class));
    }

    @Test
    public void withdrawalLowersTheBalanceShowsInTheRecordsAndCannotRepeat() {
        MainActivity main = dashboard();
        OneKeyBankCardAty accounts = accounts(main);
        // Withdraws everything to the default WeChat row, then reopens detail from the same
        // account screen, which must show nothing left.
        confirm(detail(accounts, 0), "提现申请已提交");

        // A second withdrawal finds no balance: the total reads 0.00, confirm answers 暂无可提现余额, and
        // the screen stays open.
        WithDrawDetailAty again = detail(accounts, 0);
        assertEquals("合计：¥0.00", text(again, R.id.withdraw_detail_total));
        confirm(again, "暂无可提现余额");
        assertFalse(again.isFinishing());

        ((BGARefreshLayout) main.findViewById(R.id.shop_bgarefresh)).beginRefreshing();
        // After a refresh the withdrawable figure drops to 0.00, while total income stays at
        // 236.25 because withdrawing does not lower what was earned.
        until(() -> "0.00".equals(text(main, R.id.canget_text)));
        assertEquals("236.25", text(main, R.id.income_text));

        WithdrawalRecordActiviy records = recordsScreen(main);
        ListView all = records(records, 0, 10);
        ((BGARefreshLayout) records.findViewById(R.id.id_all_refresh)).beginLoadingMore();
        // 18 is the 13 records that existed before this withdrawal plus one new record for each of
        // the five shops.
        until(() -> count(all) == 18);
        int processing = 0;
        StringBuilder amounts = new StringBuilder();
        for (int i = 0; i < 18; i++) {
            View row = row(all, i);
            if (text(row, R.id.id_textView_status).equals("处理中")) {
                processing++;
                amounts.append(text(row, R.id.id_textView_amount)).append(' ');
            }
        }
        // 9 processing rows are the 4 already in the data plus the 5 just made, and their amounts
        // must include each shop's figure from the detail screen.
        assertEquals(9, processing);
        for (String amount : new String[]{"53.20", "49.05", "16.70", "20.00", "12.20"}) {
            assertTrue(amounts.toString(), amounts.toString().contains(amount + " "));
        }
    }

    @Test
    public void recordsPageByStatusAndStopAtTheTotal() {
        MainActivity main = dashboard();
        WithdrawalRecordActiviy records = recordsScreen(main);
        ListView all = records(records, 0, 10);
        BGARefreshLayout refresh = records.findViewById(R.id.id_all_refresh);
        // The first load-more brings the last 3 of 13 records; the second, a second later, must
        // add none and show the no-more toast.
        refresh.beginLoadingMore();
        until(() -> count(all) == 13);
        aSecondLater();
        refresh.beginLoadingMore();
        settle();
        assertEquals("没有更多数据啦！亲", ShadowToast.getTextOfLatestToast());
        assertEquals(13, count(all));
        refresh.beginRefreshing();
        until(() -> count(all) == 10);

        // The 13 records split into 5 successes, 4 failures and 4 others, and every failure row
        // must show its reason, read here in list order.
        ListView success = records(records, 1, 5);
        // the 失败 tab lists status 2 and status 4 failures alike
        ListView failed = records(records, 2, 4);
        StringBuilder reasons = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            assertEquals("失败", text(row(failed, i), R.id.id_textView_status));
            assertEquals(View.VISIBLE, row(failed, i).findViewById(R.id.id_textView_ErrorMessage).getVisibility());
            reasons.append(text(row(failed, i), R.id.id_textView_ErrorMessage)).append(' ');
        }
        assertEquals("超出单日限额 账户名与开户名不符 银行卡信息有误 微信账户未实名 ", reasons.toString());
        assertEquals(5, count(success));

        records.findViewById(R.id.withdrawal_record_search).performClick();
        opened(records, WithdrawalRecordSearchActiviy.class);
    }

    /**
     * Focuses the box as a tap would, sets the keyword and fires the IME search action, as the
     * soft keyboard's search key does.
     */
    private static void search(WithdrawalRecordSearchActiviy a, String keyword) {
        EditText box = a.findViewById(R.id.id_editText_search);
        shadowOf(a).setCurrentFocus(box);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchFindsRecordsByShopKeywordAndPages() {
        MainActivity main = dashboard();
        WithdrawalRecordActiviy records = recordsScreen(main);
        records.findViewById(R.id.withdrawal_record_search).performClick();
        WithdrawalRecordSearchActiviy s = start(WithdrawalRecordSearchActiviy.class,
                opened(records, WithdrawalRecordSearchActiviy.class));
        ListView list = s.findViewById(R.id.id_listView_BGARefresh);
        // An empty keyword is refused with a toast and leaves the result bar hidden.
        search(s, "");
        assertEquals("请输入店铺关键词", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, s.findViewById(R.id.id_lLayout_ifFind).getVisibility());

        search(s, "旗舰");
        until(() -> count(list) == 6);
        // The result bar reads 包含“ followed by the keyword when rows are found, and 未找到包含“
        // followed by the keyword when none are.
        assertEquals("包含“旗舰", text(s, R.id.id_textView_find_txt_left) + text(s, R.id.id_textView_find_txt));
        search(s, "不存在");
        until(() -> count(list) == 0);
        assertEquals("未找到包含“不存在", text(s, R.id.id_textView_find_txt_left) + text(s, R.id.id_textView_find_txt));

        // 小明 matches 13 records, so it pages like the all tab: 10 rows, then 13, then the no-more
        // toast, then back to 10 on refresh.
        search(s, "小明");
        until(() -> count(list) == 10);
        BGARefreshLayout refresh = s.findViewById(R.id.id_BGARefreshLayout);
        refresh.beginLoadingMore();
        until(() -> count(list) == 13);
        aSecondLater();
        refresh.beginLoadingMore();
        settle();
        assertEquals("没有更多数据啦！亲", ShadowToast.getTextOfLatestToast());
        refresh.beginRefreshing();
        until(() -> count(list) == 10);
    }

    private static WithdrawalRecordSearchActiviy searchScreen(MainActivity main) {
        WithdrawalRecordActiviy records = recordsScreen(main);
        records.findViewById(R.id.withdrawal_record_search).performClick();
        return start(WithdrawalRecordSearchActiviy.class, opened(records, WithdrawalRecordSearchActiviy.class));
    }

    @Test
    public void searchSurvivesTouchesEnterAndFailuresAndRecyclesRows() {
        WithdrawalRecordSearchActiviy s = searchScreen(dashboard());
        ListView list = s.findViewById(R.id.id_listView_BGARefresh);
        // a touch while nothing holds the focus
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        // the hardware Enter key: one search, and its loading dialog goes away
        EditText box = s.findViewById(R.id.id_editText_search);
        // A hardware Enter, sent as key down then key up on the focused box, must run the search;
        // after the rows arrive and settle runs, no dialog shown so far may still be showing.
        shadowOf(s).setCurrentFocus(box);
        box.setText("小明");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        until(() -> count(list) == 10);
        settle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }

        // a failed row's view reused for a row that did not fail
        View failed = null;
        // Keeps the last failed row view and the last non-failed position among these 10 rows;
        // both must exist or the checks below break.
        int other = -1;
        for (int i = 0; i < count(list); i++) {
            if ("失败".equals(text(row(list, i), R.id.id_textView_status))) {
                failed = row(list, i);
            } else {
                other = i;
            }
        }
        assertEquals(View.VISIBLE, failed.findViewById(R.id.id_textView_ErrorMessage).getVisibility());
        // Passing the failed row as convertView makes the adapter rebind it for a row that did not
        // fail, so it must hide the error message it showed before.
        View reused = list.getAdapter().getView(other, failed, list);
        assertEquals(View.GONE, reused.findViewById(R.id.id_textView_ErrorMessage).getVisibility());

        BGARefreshLayout refresh = s.findViewById(R.id.id_BGARefreshLayout);
        refreshAndLoadMoreWithTheServerGone(refresh, list, 10);
    }

    @Test
    public void expiredSessionLogsInAgainAndLoadsOnce() {
        MainActivity main = dashboard();
        // Each logOut ends the session before the next screen loads; that screen must still fill,
        // and a settle followed by a recount checks that no second load added rows.
        logOut();
        OneKeyBankCardAty accounts = accounts(main);
        settle();
        assertEquals(3, count(accounts.findViewById(R.id.one_key_bank_List)));

        logOut();
        WithdrawalRecordActiviy records = recordsScreen(main);
        records(records, 0, 10);

        logOut();
        records.findViewById(R.id.withdrawal_record_search).performClick();
        WithdrawalRecordSearchActiviy s = start(WithdrawalRecordSearchActiviy.class,
                opened(records, WithdrawalRecordSearchActiviy.class));
        ListView list = s.findViewById(R.id.id_listView_BGARefresh);
        search(s, "旗舰");
        until(() -> count(list) == 6);
        settle();
        assertEquals(6, count(list));
        search(s, "小明");
        until(() -> count(list) == 10);
        logOut();
        ((BGARefreshLayout) s.findViewById(R.id.id_BGARefreshLayout)).beginLoadingMore();
        until(() -> count(list) == 13);
        settle();
        assertEquals(13, count(list));

        logOut();
        // The second shop tile on the dashboard opens the wealth screen, whose first page must
        // list one row.
        clickRow(main.findViewById(R.id.shop_grid), 1);
        WealthAty wealth = start(WealthAty.class, opened(main, WealthAty.class));
        ListView rest = page(wealth, 0).findViewById(R.id.yester_list);
        until(() -> count(rest) == 1);
    }

    @Test
    public void recordsEndRefreshAndLoadMoreWhenTheServerIsGone() {
        WithdrawalRecordActiviy records = recordsScreen(dashboard());
        ListView all = records(records, 0, 10);
        // a row that showed a failure, recycled for a successful withdrawal, as the list does
        int failure = 0, success = 0;
        while (!text(row(all, failure), R.id.id_textView_status).equals("失败")) failure++;
        while (!text(row(all, success), R.id.id_textView_status).equals("成功")) success++;
        // The two while loops above assume that a failure and a success both appear among the
        // first 10 rows.
        View failed = row(all, failure);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.id_textView_ErrorMessage).getVisibility());
        // Rebinding a failed row for a successful one must hide both the error message and the
        // hint icon.
        View reused = all.getAdapter().getView(success, failed, all);
        assertEquals(View.GONE, reused.findViewById(R.id.id_textView_ErrorMessage).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.id_imageView_hinticon).getVisibility());

        refreshAndLoadMoreWithTheServerGone(records.findViewById(R.id.id_all_refresh), all, 10);
    }
}
