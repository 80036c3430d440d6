/*
 * Tests the distribution-shop list reached from the first item of the dashboard grid, against the
 * data of the server object from the base class. openShops fills the two fields, and every other
 * helper reads the screen and list through them, so each test calls it first. Rows are compared as
 * "name commission" strings built from freshly made row views; the list loads ten shops a page out
 * of twelve, and the sort headers, refresh and load-more each change which rows come back.
 */
package com.brimeza.rrd_user;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brimeza.rrd_user.activity.DistributionShopsActivity;
import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.activity.ReleaseNotesActivity;
import com.brimeza.rrd_user.activity.TwodimensionAty;
import com.brimeza.rrd_user.activity.WealthAty;
import com.brimeza.rrd_user.util.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Distribution shops and the share board. */
public class ShopsShareTest extends ShopTestBase {

    /**
     * Set by openShops; null until it has run.
     */
    private DistributionShopsActivity shops;
    private ListView list;

    /**
     * The dashboard has to show its figures first, otherwise the grid click opens nothing to
     * check.
     */
    private void openShops() {
        MainActivity main = dashboard();
        clickRow(main.findViewById(R.id.shop_grid), 0);
        shops = start(DistributionShopsActivity.class, opened(main, DistributionShopsActivity.class));
        list = shops.findViewById(R.id.id_normallistview_listview);
        until(() -> list.getAdapter() != null && count(list) == 10);
    }

    /**
     * Each call builds new row views through the adapter, so the text always reflects the current
     * data.
     */
    private String shop(int position) {
        return text(row(list, position), R.id.id_textView_company_name) + " " + text(row(list, position), R.id.id_textView_commission);
    }

    /**
     * The second page holds the last two shops, so the list reaches 12 rows; the extra second lets
     * the loading indicator finish before the next request.
     */
    private void loadMore() {
        ((BGARefreshLayout) shops.findViewById(R.id.id_normallisview_bgarefreshlayout)).beginLoadingMore();
        until(() -> count(list) == 12);
        aSecondLater();
    }

    /**
     * Returns only once the first row matches, because the re-sorted list arrives asynchronously.
     */
    private void sortBy(int header, String first) {
        shops.findViewById(header).performClick();
        until(() -> shop(0).equals(first));
    }

    @Test
    public void listsShopsPageByPageAndOpensShopAndRankings() {
        openShops();
        assertEquals("共12个店铺", text(shops, R.id.id_textView_shops_number));
        assertEquals("累计收益236.25元", text(shops, R.id.id_textView_accumulated_income));
        assertEquals("小明花店 佣金0.00元", shop(0));
        loadMore();
        assertEquals("小明旗舰店 佣金92.70元", shop(11));
        assertEquals("团队3人，", text(row(list, 11), R.id.id_textView_team_number));
        ((BGARefreshLayout) shops.findViewById(R.id.id_normallisview_bgarefreshlayout)).beginLoadingMore();
        // A third page request only shows the no-more-data toast and leaves the list at 12 rows.
        settle();
        assertEquals("没有更多数据啦！亲", ShadowToast.getTextOfLatestToast());
        assertEquals(12, count(list));

        // Opening a shop puts its name in the intent and its page address in the static
        // Constants.URL rather than in the intent.
        clickRow(list, 0);
        Intent page = opened(shops, ReleaseNotesActivity.class);
        assertEquals("小明花店", page.getStringExtra("title"));
        assertEquals(server.baseUrl() + "/shop/12", Constants.URL);
        shops.findViewById(R.id.id_button_richList).performClick();
        opened(shops, WealthAty.class);
    }

    @Test
    public void sortHeadersToggleDirectionAndLoadMoreKeepsTheOrder() {
        openShops();
        // A first tap on the commission header sorts highest first (92.70, then 69.05); a second
        // tap sorts lowest first.
        sortBy(R.id.id_lLayout_commission, "小明旗舰店 佣金92.70元");
        assertEquals("小明美妆店 佣金69.05元", shop(1));
        sortBy(R.id.id_lLayout_commission, "小明家居馆 佣金0.00元");
        loadMore();
        // The second page continues the same order, so the two highest commissions end up at the
        // bottom.
        assertEquals("小明美妆店 佣金69.05元", shop(10));
        assertEquals("小明旗舰店 佣金92.70元", shop(11));
        ((BGARefreshLayout) shops.findViewById(R.id.id_normallisview_bgarefreshlayout)).beginRefreshing();
        // A refresh goes back to the first ten rows and keeps the current sort.
        until(() -> count(list) == 10);
        assertEquals("小明家居馆 佣金0.00元", shop(0));

        // The team-size header toggles the same way, and the new-shops header goes back to the
        // original first row.
        sortBy(R.id.id_lLayout_NumberOfTeam, "小明旗舰店 佣金92.70元");
        assertEquals("团队2人，", text(row(list, 1), R.id.id_textView_team_number));
        sortBy(R.id.id_lLayout_NumberOfTeam, "小明家居馆 佣金0.00元");
        loadMore();
        assertEquals("团队3人，", text(row(list, 11), R.id.id_textView_team_number));
        sortBy(R.id.id_textView_newest, "小明花店 佣金0.00元");
    }

    @Test
    public void failedRefreshAndLoadMoreEndTheirIndicators() {
        openShops();
        BGARefreshLayout refresh = shops.findViewById(R.id.id_normallisview_bgarefreshlayout);
        // With the server stopped, both the refresh and the load-more indicator still end, and the
        // ten rows stay.
        refreshAndLoadMoreWithTheServerGone(refresh, list, 10);
    }

    /**
     * Each row has its own share area, and the board it opens is the application's latest popup.
     */
    private PopupWindow share(int position) {
        row(list, position).findViewById(R.id.id_lLayout_Share_store).performClick();
        PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(board.isShowing());
        return board;
    }

    @Test
    public void shareBoardCopiesTheLinkSharesAndShowsTheQrCode() {
        openShops();
        PopupWindow board = share(0);
        // The copy button puts the shop's share link on the clipboard, shows a toast and closes
        // the board.
        board.getContentView().findViewById(R.id.com).performClick();
        String link = server.baseUrl() + "/shop/12/share";
        ClipboardManager clipboard = (ClipboardManager) shops.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertFalse(board.isShowing());

        // The share goes out through the share library, which logs the platform, title,
        // description and link under the UMShare tag.
        share(0).getContentView().findViewById(R.id.wechat).performClick();
        ShadowLog.LogItem shared = ShadowLog.getLogsForTag("UMShare").get(0);
        assertEquals("platform=WEIXIN title=小明花店 description=鲜花速递 link=" + link, shared.msg);

        // 小明零食铺 has no share link of its own: the registration page stands in
        share(7).getContentView().findViewById(R.id.QuickResponseCode).performClick();
        // The QR-code button opens the code screen with the link in the "url" extra, and that
        // screen draws the code into its image.
        Intent qr = opened(shops, TwodimensionAty.class);
        assertEquals("https://share.example/auth/register", qr.getStringExtra("url"));
        ImageView code = start(TwodimensionAty.class, qr).findViewById(R.id.twodimension_image);
        assertNotNull(code.getDrawable());
    }
}
