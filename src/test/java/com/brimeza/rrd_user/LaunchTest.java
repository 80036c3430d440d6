/*
 * Covers the entry path of the app: the splash screen, the one-time guide, the login chooser, the
 * main screen's tabs and double back press, the WeChat entry activity and the PermissionUtils
 * helpers. launch plays the splash and returns the intent it started. The tests compare that
 * intent by class name and may then open it. State between launches lives in shared preferences,
 * so the second launch in the guide test sees the flag the guide wrote.
 */
package com.brimeza.rrd_user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.brimeza.rrd_user.activity.GuideActivity;
import com.brimeza.rrd_user.activity.LoginActivity;
import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.activity.MobileLoginActivity;
import com.brimeza.rrd_user.activity.PwdLoginActivity;
import com.brimeza.rrd_user.activity.StartActivity;
import com.brimeza.rrd_user.fragment.ShopFragment;
import com.brimeza.rrd_user.util.PermissionUtils;
import com.brimeza.rrd_user.util.PreferencesUtils;
import com.brimeza.rrd_user.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, guide, login chooser, main screen, WeChat callback and permissions. */
public class LaunchTest extends ScreenTestBase {

    /** Plays the splash animation and returns the screen it opened. */
    private static Intent launch() {
        StartActivity start = start(StartActivity.class);
        // Advances the main looper clock by five seconds, so the splash screen's delayed step runs
        // without waiting in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The splash must finish itself once it has started the next screen.
        assertTrue(start.isFinishing());
        return started();
    }

    @Test
    public void firstLaunchShowsGuideWhichIsShownOnlyOnce() throws Exception {
        Intent guide = launch();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        Activity g = open(guide);
        // The guide pager has exactly three pages.
        assertEquals(3, ((ViewPager) g.findViewById(R.id.guide_pager)).getAdapter().getCount());
        click(g, R.id.guide_enter_btn);
        assertStarted(LoginActivity.class);
        assertTrue(g.isFinishing());
        // Entering must write isFirstIn as false into tk_rrd_first_pref. The default of true makes
        // this assert fail if the key was never written.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("tk_rrd_first_pref", 0)
                .getBoolean("isFirstIn", true));
        // second launch: no guide, and without a saved login the login chooser
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void launchWithSavedLoginOpensMainWithAutoLogin() {
        // With isFirstIn false and isExit true preset, launch skips the guide and goes straight to
        // MainActivity, flagged for auto-login.
        PreferencesUtils.putSharePre(RuntimeEnvironment.getApplication(), "isFirstIn", false);
        PreferencesUtils.putSharePre(RuntimeEnvironment.getApplication(), "isExit", true);
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isAutoLogin", false));
    }

    @Test
    public void loginChooserOpensBothLoginsAndBackClosesTheApp() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.mobile_loginBtn);
        assertStarted(MobileLoginActivity.class);
        click(login, R.id.molibe_regBtn);
        assertStarted(PwdLoginActivity.class);
        PwdLoginActivity other = start(PwdLoginActivity.class);
        // Back on the chooser finishes the login screen started after it as well as the chooser
        // itself.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void mainScreenTabsReloadIncomeAndBackTwiceGoesHome() {
        MainActivity main = start(MainActivity.class);
        FragmentTabHost host = main.findViewById(android.R.id.tabhost);
        assertNotNull(shadowOf(host).getSpecByTag("店铺"));
        assertNotNull(shadowOf(host).getSpecByTag("我的"));
        // The shop tab is selected on start.
        assertEquals("店铺", host.getCurrentTabTag());
        login(main, "13800000001", "123456");
        // ShopFragment.map is static and filled from the dashboard answer; once it is non-empty,
        // the data has arrived.
        await(() -> !ShopFragment.map.isEmpty());

        // The map is cleared and the second tab shown. The map must stay empty there, so only the
        // shop tab loads the figures.
        ShopFragment.map.clear();
        host.setCurrentTab(1);
        settle();
        assertEquals("我的", host.getCurrentTabTag());
        assertNotNull(main.findViewById(R.id.Bcard));
        assertTrue(ShopFragment.map.isEmpty());
        host.setCurrentTab(0);
        // Returning to the shop tab reloads it, and balance is among the keys the reload fills.
        await(() -> ShopFragment.map.containsKey("balance"));
        assertEquals("店铺", host.getCurrentTabTag());

        main.onBackPressed();
        // The first back press only shows the exit hint.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        // The second press starts the home screen through ACTION_MAIN and CATEGORY_HOME, and the
        // main activity stays unfinished.
        Intent home = started();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    @Test
    public void weChatCallbackIsReachableAndPermissionHelpersFollowGrants() {
        Intent wx = new Intent().setClassName(RuntimeEnvironment.getApplication(), WXEntryActivity.class.getName());
        // The WeChat callback must resolve by its class name inside the app package, and starting
        // it must not finish it at once.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(wx, 0));
        assertFalse(start(WXEntryActivity.class, wx).isFinishing());

        Activity ac = start(LoginActivity.class);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE, camera = Manifest.permission.CAMERA;
        assertFalse(PermissionUtils.checkPermission(ac, storage));
        // With nothing granted, taking a picture needs storage and then camera, in that order.
        assertArrayEquals(new String[]{storage, camera},
                PermissionUtils.getPermissionNeeded(ac, PermissionUtils.ACTION_REQUEST_TOKE_PIC));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage, Manifest.permission.READ_PHONE_STATE);
        assertTrue(PermissionUtils.checkPermission(ac, storage));
        // Once storage is granted, only camera is still needed.
        assertArrayEquals(new String[]{camera}, PermissionUtils.getPermissionNeeded(ac, PermissionUtils.ACTION_REQUEST_TOKE_PIC));
        // With storage and phone state granted, the base check is still false; it turns true only
        // after coarse location is also granted.
        assertFalse(PermissionUtils.checkHasBasePermission(ac));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(PermissionUtils.checkHasBasePermission(ac));

        // checkPermissionResult is true for an array holding a denial and false when all entries
        // are granted, so true means some permission was refused.
        assertTrue(PermissionUtils.checkPermissionResult(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertFalse(PermissionUtils.checkPermissionResult(new int[]{PackageManager.PERMISSION_GRANTED}));
        // An empty permission name yields no rationale.
        assertFalse(PermissionUtils.shouldShowRequestPermissionRationale(ac, ""));
        PermissionUtils.requestPermissions(ac, new String[]{camera}, PermissionUtils.ACTION_REQUEST_CAMERA);
        // The shadow records the last request, so both the request code and the permission array
        // can be checked.
        assertEquals(PermissionUtils.ACTION_REQUEST_CAMERA, shadowOf(ac).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{camera}, shadowOf(ac).getLastRequestedPermission().requestedPermissions);
    }
}
