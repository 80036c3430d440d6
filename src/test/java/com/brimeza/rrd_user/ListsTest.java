/*
 * Tests the list screens reached from the dashboard: AllIncomeActivity for cumulative income,
 * orders and promoters, TodayAddActivity for today's figures, and the WealthAty rankings.
 * fromDashboard opens each screen with the exact intent the dashboard sent, so the extras under
 * test are the ones the app builds. Lists fill from backend answers, so every check first waits
 * with until for a row count, a new adapter or a visibility change. Re-sorting and refreshing a
 * list replace its adapter object, and the tests use that to tell the new list from the old one.
 */
package com.brimeza.rrd_user;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brimeza.rrd_user.activity.AllDetailActivity;
import com.brimeza.rrd_user.activity.AllIncomeActivity;
import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.activity.TodayAddActivity;
import com.brimeza.rrd_user.activity.WealthAty;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cumulative lists, today's lists and the rankings. */
public class ListsTest extends ShopTestBase {

    /** Opens the dashboard link with this view id and the intent the dashboard sends. */
    private static <T extends android.app.Activity> T fromDashboard(MainActivity main, int link, Class<T> type) {
        main.findViewById(link).performClick();
        // The click must start type, and type is then started with that same intent.
        return start(type, opened(main, type));
    }

    private static ListView totals(AllIncomeActivity a) {
        ListView list = a.findViewById(R.id.all_income_listView);
        // The backend answers with twelve shops. Waiting for that count guarantees the whole list
        // is present before rows are read.
        until(() -> list.getAdapter() != null && count(list) == 12);
        return list;
    }

    @Test
    public void cumulativeListsShowTotalsPerShopAndOpenTheDetailPage() {
        MainActivity main = dashboard();
        AllIncomeActivity income = fromDashboard(main, R.id.all_income_layout, AllIncomeActivity.class);
        ListView list = totals(income);
        // The header total keeps the leading spaces and the yuan sign the screen adds.
        assertEquals("  ¥236.25", text(income, R.id.all_income_money));
        View first = row(list, 0);
        assertEquals("小明旗舰店", text(first, R.id.all_income_name));
        assertEquals(" ¥92.70", text(first, R.id.all_income_first));
        // Clicking the first row builds the detail url from that shop's base, baseUrl/shop/1. It
        // is a redirect carrying member_id=1 whose target is the balance page with type=1.
        first.findViewById(R.id.layout_item).performClick();
        Intent detail = opened(income, AllDetailActivity.class);
        String shop = server.baseUrl() + "/shop/1";
        assertEquals("小明旗舰店", detail.getStringExtra("name"));
        assertEquals(shop + "/redirect?member_id=1&url=" + shop + "/balance?type=1", detail.getStringExtra("url"));
        WebView web = start(AllDetailActivity.class, detail).findViewById(R.id.web_view);
        // The detail screen loads exactly that url into its WebView.
        assertEquals(detail.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());

        AllIncomeActivity orders = fromDashboard(main, R.id.all_order_layout, AllIncomeActivity.class);
        first = row(totals(orders), 0);
        assertEquals(" 13 ", text(orders, R.id.all_income_money));
        // Order rows fill three columns; promoter rows below fill only two.
        assertEquals("5 2 2", text(first, R.id.all_income_first) + " " + text(first, R.id.all_income_second) + " "
                + text(first, R.id.all_income_third));

        AllIncomeActivity team = fromDashboard(main, R.id.all_person_layout, AllIncomeActivity.class);
        first = row(totals(team), 0);
        assertEquals("8", text(team, R.id.all_income_money));
        assertEquals("3 1", text(first, R.id.all_income_first) + " " + text(first, R.id.all_income_second));
    }

    /** The values of one column over all rows. */
    private static List<String> column(ListView list, int id) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            // Reads the same view id from each row, from row 0 up to the current count.
            values.add(text(row(list, i), id));
        }
        return values;
    }

    private static void assertSorted(ListView list, int id, boolean ascending) {
        List<Integer> values = new ArrayList<>();
        // Parses the column as integers, so a non-numeric cell fails the test.
        for (String v : column(list, id)) {
            values.add(Integer.valueOf(v));
        }
        List<Integer> sorted = new ArrayList<>(values);
        // A null comparator means natural, ascending order; reverseOrder gives descending.
        sorted.sort(ascending ? null : Collections.reverseOrder());
        assertEquals(sorted, values);
        // First and last must differ, so a column of equal values cannot pass as sorted in either
        // direction.
        assertTrue(!sorted.get(0).equals(sorted.get(sorted.size() - 1)));
    }

    private static void tap(AllIncomeActivity a, ListView list, int header, String firstShop) {
        ListAdapter before = list.getAdapter();
        a.findViewById(header).performClick();
        // Waits for both a new adapter and the expected first shop. Either one alone could pass on
        // the old list or on a half-applied order.
        until(() -> list.getAdapter() != before && firstShop.equals(text(row(list, 0), R.id.all_income_name)));
    }

    @Test
    public void sortColumnsToggleDirectionAndRefreshKeepsTheOrder() {
        MainActivity main = dashboard();
        AllIncomeActivity orders = fromDashboard(main, R.id.all_order_layout, AllIncomeActivity.class);
        ListView list = totals(orders);
        // The first tap on a column sorts it descending, and a second tap on the same column flips
        // it to ascending.
        tap(orders, list, R.id.all_layout_second, "小明旗舰店");
        assertSorted(list, R.id.all_income_second, false);
        tap(orders, list, R.id.all_layout_second, "小明家居馆");
        assertSorted(list, R.id.all_income_second, true);
        // Row 11 is the last of the twelve.
        assertEquals("小明美妆店", text(row(list, 11), R.id.all_income_name));

        ListAdapter before = list.getAdapter();
        ((BGARefreshLayout) orders.findViewById(R.id.all_income_refresh)).beginRefreshing();
        // A refresh builds a new adapter but keeps the ascending order on the second column.
        until(() -> list.getAdapter() != before);
        assertEquals("小明家居馆", text(row(list, 0), R.id.all_income_name));
        assertSorted(list, R.id.all_income_second, true);

        // Moving to another column starts descending again. Going back to the second column also
        // starts descending, so the direction is not remembered per column.
        tap(orders, list, R.id.all_layout_third, "小明旗舰店");
        assertSorted(list, R.id.all_income_third, false);
        tap(orders, list, R.id.all_layout_third, "小明零食铺");
        assertSorted(list, R.id.all_income_third, true);
        tap(orders, list, R.id.all_layout_second, "小明旗舰店");
        assertSorted(list, R.id.all_income_second, false);
    }

    @Test
    public void refreshAnsweredWithAnErrorKeepsTheRowsAndEndsTheSpinner() {
        MainActivity main = dashboard();
        // Runs once for orders and once for promoters, logging back in at the end of each pass.
        for (int link : new int[]{R.id.all_order_layout, R.id.all_person_layout}) {
            AllIncomeActivity a = fromDashboard(main, link, AllIncomeActivity.class);
            ListView list = totals(a);
            logOut();
            BGARefreshLayout refresh = a.findViewById(R.id.all_income_refresh);
            aSecondLater();
            refresh.beginRefreshing();
            // The failed refresh shows the expired-login toast and still ends the spinner.
            until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
            until(() -> refresh.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.IDLE);
            // the rows stay, and the list view still agrees with its adapter
            assertEquals(12, count(list));
            // The ListView's own count is checked as well as count(list), so the view and its
            // adapter must both still show twelve rows.
            assertEquals(12, list.getCount());
            // Clears toasts so the next pass cannot match the toast left by this one.
            ShadowToast.reset();
            login(main, MERCHANT, "123456");
        }
    }

    @Test
    public void todayListsShowOrdersIncomeAndPromotersPerShop() {
        MainActivity main = dashboard();
        TodayAddActivity today = fromDashboard(main, R.id.order_today_layout, TodayAddActivity.class);
        View ordersPage = page(today, 0);
        ViewGroup orders = ordersPage.findViewById(R.id.today_item_layout);
        // Today's orders come in three shop sections.
        until(() -> orders.getChildCount() == 3);
        assertEquals("小明旗舰店", text(orders.getChildAt(0), R.id.today_name_text));
        ExpandableListView shop1 = orders.getChildAt(0).findViewById(R.id.expand_listView);
        ExpandableListAdapter adapter = shop1.getExpandableListAdapter();
        // The first shop has two order groups, and the first of them is a refunded order.
        assertEquals(2, adapter.getGroupCount());
        View refunded = adapter.getGroupView(0, false, null, shop1);
        assertEquals("SN20005 已退单", text(refunded, R.id.group_time_text) + " " + text(refunded, R.id.group_info_text));
        View before = orders.getChildAt(0);
        ((BGARefreshLayout) ordersPage.findViewById(R.id.today_refresh)).beginRefreshing();
        // A refresh must replace the section views and still give three sections, so a refresh
        // rebuilds the page rather than appending to it.
        until(() -> orders.getChildAt(0) != before);
        assertEquals(3, orders.getChildCount());

        ViewGroup income = page(today, 1).findViewById(R.id.today_item_layout);
        until(() -> income.getChildCount() == 3);
        // Counts order groups over all three income sections: three in total, every one unsettled.
        int rows = 0;
        for (int i = 0; i < 3; i++) {
            ExpandableListAdapter a = ((ExpandableListView) income.getChildAt(i).findViewById(R.id.expand_listView)).getExpandableListAdapter();
            for (int g = 0; g < a.getGroupCount(); g++, rows++) {
                assertEquals("未结算", text(a.getGroupView(g, false, null, shop1), R.id.group_info_text));
            }
        }
        assertEquals(3, rows);

        ViewGroup promoters = page(today, 2).findViewById(R.id.today_item_layout);
        // The promoter page has two shop sections. The first lists one promoter, and the second
        // carries its shop title in tk_name_text.
        until(() -> promoters.getChildCount() == 2);
        ListView team = promoters.getChildAt(0).findViewById(R.id.tk_listView);
        assertEquals(1, count(team));
        assertEquals("推客大壮", text(row(team, 0), R.id.tk_item_name));
        assertEquals("小明美妆店", text(promoters.getChildAt(1), R.id.tk_name_text));

        TodayAddActivity added = fromDashboard(main, R.id.added_person_layout, TodayAddActivity.class);
        // The added-promoters link opens the same screen directly on page 2.
        assertEquals(2, ((ViewPager) added.findViewById(R.id.pager)).getCurrentItem());
        ViewGroup sections = page(added, 2).findViewById(R.id.today_item_layout);
        until(() -> sections.getChildCount() == 2);
    }

    @Test
    public void shopWithoutNewsTodaySaysThereIsNoData() {
        MainActivity main = main("13800000006", "654321");
        // This account's order count reads 1 once its dashboard has loaded.
        until(() -> "1".equals(text(main, R.id.order_num)));
        TodayAddActivity orders = fromDashboard(main, R.id.order_today_layout, TodayAddActivity.class);
        page(orders, 0);
        // An empty orders page reports the absence of data with a toast.
        until(() -> "对不起，暂无数据！".equals(ShadowToast.getTextOfLatestToast()));
        TodayAddActivity unsettled = fromDashboard(main, R.id.unbalanced_layout, TodayAddActivity.class);
        // The unsettled view shows its empty layout and removes the expandable list with GONE.
        until(() -> unsettled.findViewById(R.id.today_add_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unsettled.findViewById(R.id.today_add_expand).getVisibility());
    }

    @Test
    public void unsettledOrdersShowTheShopTitleOnTheFirstOrderOfEachShop() {
        MainActivity main = dashboard();
        TodayAddActivity unsettled = fromDashboard(main, R.id.unbalanced_layout, TodayAddActivity.class);
        ExpandableListView list = unsettled.findViewById(R.id.today_add_expand);
        // Five unsettled orders spread over four shops.
        until(() -> list.getExpandableListAdapter().getGroupCount() == 5);
        StringBuilder titles = new StringBuilder();
        for (int g = 0; g < 5; g++) {
            View v = list.getExpandableListAdapter().getGroupView(g, false, null, list);
            assertEquals("未结算", text(v, R.id.group_info_text));
            // Only the first order of each shop shows the shop title, so five groups yield four
            // titles.
            if (v.findViewById(R.id.shop_name_layout).getVisibility() == View.VISIBLE) {
                titles.append(text(v, R.id.shop_name_text)).append(',');
            }
        }
        assertEquals("小明旗舰店,小明美妆店,小明数码专营店,小明母婴旗舰店,", titles.toString());
        // The unsettled view hides the pager that the other today views use.
        assertEquals(View.GONE, unsettled.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void rankingsShowYesterdaysPodiumAndMyPlaceEveryPeriod() {
        MainActivity main = dashboard();
        // The second grid tile opens the rankings.
        clickRow(main.findViewById(R.id.shop_grid), 1);
        WealthAty wealth = start(WealthAty.class, opened(main, WealthAty.class));
        View yesterday = page(wealth, 0);
        ListView rest = yesterday.findViewById(R.id.yester_list);
        // The top three fill the podium views, which leaves a single row in the list below.
        until(() -> count(rest) == 1);
        assertEquals("陈大伟 刘芳 王小明", text(yesterday, R.id.first_name) + " " + text(yesterday, R.id.second_name) + " "
                + text(yesterday, R.id.third_name));
        assertEquals("22.70", text(yesterday, R.id.my_commission));
        // My own commission and rank appear outside the list.
        assertEquals("3", text(yesterday, R.id.my_rank));
        assertEquals("4 周杰", text(row(rest, 0), R.id.wealth_item_number) + " " + text(row(rest, 0), R.id.wealth_item_name));
        // The week and month pages must both show my entry and hide the no-entry view.
        for (int p = 1; p < 3; p++) {
            View period = page(wealth, p);
            until(() -> period.findViewById(R.id.wealth_me_have).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, period.findViewById(R.id.wealth_me_no).getVisibility());
        }
    }

    @Test
    public void rankingsShowTheWholePodiumAgainAfterAShortList() {
        MainActivity main = dashboard();
        clickRow(main.findViewById(R.id.shop_grid), 1);
        WealthAty wealth = start(WealthAty.class, opened(main, WealthAty.class));
        // Index 0 is unused so that refreshes[p] lines up with page p.
        int[] refreshes = {0, R.id.week_refresh, R.id.month_refresh};
        for (int p = 1; p < 3; p++) {
            View period = page(wealth, p);
            BGARefreshLayout refresh = period.findViewById(refreshes[p]);
            View third = period.findViewById(R.id.third_name);
            until(() -> refresh.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.IDLE);
            // two months on, nobody has earned anything in the period yet
            server.setToday(LocalDate.now().plusMonths(2));
            refresh.beginRefreshing();
            until(() -> third.getVisibility() == View.INVISIBLE
                    && refresh.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.IDLE);
            // Restoring today's date must bring the whole podium back, including the first and
            // third places.
            server.setToday(LocalDate.now());
            refresh.beginRefreshing();
            until(() -> third.getVisibility() == View.VISIBLE
                    && refresh.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.IDLE);
            assertEquals(View.VISIBLE, period.findViewById(R.id.first_name).getVisibility());
        }
    }
}
