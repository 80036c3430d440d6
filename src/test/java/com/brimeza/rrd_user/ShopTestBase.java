package com.brimeza.rrd_user;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.util.OkHttpManager;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import okhttp3.Call;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the shop-side tests: screens reached from the dashboard of a logged-in merchant. */
public abstract class ShopTestBase extends AppTestBase {

    /**
     * Seeded phones: a merchant with a shop, and one with none.
     */
    static final String MERCHANT = "13800000001", NO_SHOP = "13800000003";

    /** Like await, but lets the clock run too, so delayed messages and animations come due. */
    static void until(BooleanSupplier condition) {
        // This is a ten-second limit in real time, not in looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // Each round moves the looper clock by 250 ms and sleeps 10 ms of real time, so that
            // replies from other threads can arrive.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets a second pass on the clock: the refresh layout ends loading-more 300 ms late. */
    static void aSecondLater() {
        // One second is well past the 300 ms delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Stops the server, then pulls to refresh and up to load more: each failure ends its indicator. */
    void refreshAndLoadMoreWithTheServerGone(BGARefreshLayout refresh, AdapterView<?> list, int rows) {
        // With the server down, both requests fail; the rows already shown must stay as they were.
        server.stop();
        refresh.beginRefreshing();
        until(() -> refresh.getCurrentRefreshStatus() == BGARefreshLayout.RefreshStatus.IDLE);
        refresh.beginLoadingMore();
        until(() -> !refresh.isLoadingMore());
        assertEquals(rows, count(list));
    }

    /** Ends the session on the server through the app's own client, as the settings screen does. */
    static void logOut() {
        AtomicBoolean out = new AtomicBoolean();
        // The failure callback is empty, so a failed logout ends only in the timeout of await.
        OkHttpManager.getAsync("https://api.example/auth/logout.json", new OkHttpManager.DataCallback() {
            public void requestFailure(Call call, IOException e) {
            }

            public void requestSuccess(String result) {
                out.set(true);
            }
        });
        await(out::get);
    }

    /** The main screen, logged in as the login screens do it; the dashboard request is on its way. */
    static MainActivity main(String phone, String password) {
        // Built and settled before the login, so the dashboard has its view when the figures
        // arrive.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        login(main, phone, password);
        return main;
    }

    /** The main screen of the seeded merchant once the dashboard shows its figures. */
    static MainActivity dashboard() {
        MainActivity main = main(MERCHANT, "123456");
        // 13 is the seeded merchant's order figure; once it shows, the dashboard response has been
        // applied.
        until(() -> "13".equals(text(main, R.id.order_num)));
        return main;
    }

    /** The activity the caller opened last, checked against the expected class. */
    static Intent opened(Activity caller, Class<?> expected) {
        // Reads the caller's own queue, not the application's, and removes the intent from it.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The view of a pager page (ViewPager R.id.pager with a FragmentPagerAdapter) once shown. */
    static View page(FragmentActivity a, int position) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(position);
        // The tag FragmentPagerAdapter gives each page fragment; the fragment is found only after
        // the pager has made it.
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        until(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
                && a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static View row(AdapterView<?> list, int position) {
        // Builds a new row view from the adapter, so the list need not have laid the row out.
        return list.getAdapter().getView(position, null, list);
    }

    static void clickRow(AdapterView<?> list, int position) {
        // The position is passed as the id too.
        list.performItemClick(row(list, position), position, position);
    }

    static int count(AdapterView<?> list) {
        return list.getAdapter().getCount();
    }
}
