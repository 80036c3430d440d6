/*
 * Robolectric tests for the account screens, driven through ScreenTestBase helpers and its server,
 * checking toasts, dialogs, started intents and activity results. Tests that need a session log in
 * first through loggedIn; others start without one to check how a screen behaves then. Where a
 * screen loads data asynchronously, the tests await the change rather than asserting at once.
 */
package com.brimeza.rrd_user;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brimeza.rrd_user.activity.AccountAddActivity;
import com.brimeza.rrd_user.activity.AddressAddActivity;
import com.brimeza.rrd_user.activity.BankCardManageActivity;
import com.brimeza.rrd_user.activity.EditionActivity;
import com.brimeza.rrd_user.activity.LoginActivity;
import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.activity.MeSetupActivity;
import com.brimeza.rrd_user.activity.PasswordSettingsActivity;
import com.brimeza.rrd_user.activity.StartActivity;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab, change password, bank cards, add bank account, region picker, settings. */
public class AccountTest extends ScreenTestBase {

    /**
     * Starts MainActivity, lets pending work run through settle, then logs in; the activity is
     * returned so a test can check it later, as the log-out test does.
     */
    private static MainActivity loggedIn(String phone, String password) {
        MainActivity main = start(MainActivity.class);
        settle();
        login(main, phone, password);
        return main;
    }

    /** Taps a row until its list dialog shows the loaded items, and returns the dialog. */
    private static MaterialDialog listDialog(Activity a, int id, String... items) {
        // The list loads asynchronously, so a tap before it arrives may show a dialog with no
        // items or other items; that dialog is dismissed and the tap repeated until await sees the
        // expected ones.
        await(() -> {
            click(a, id);
            MaterialDialog d = dialog();
            // The items list prints in the same "[a, b]" form as Arrays.toString, so the whole
            // list must match in order, e.g. "[北京市, 广东省, 浙江省]".
            if (d.getItems() != null && d.getItems().toString().equals(Arrays.toString(items))) {
                return true;
            }
            d.dismiss();
            return false;
        });
        // Returns the dialog left open by the attempt that matched.
        return dialog();
    }

    /**
     * Checks a message dialog's text, then dismisses it so it does not stay on screen for the next
     * step.
     */
    private static void assertNotice(String content) {
        assertEquals(content, dialog().getContentView().getText().toString());
        dialog().dismiss();
    }

    @Test
    public void meTabRowsOpenTheirScreens() {
        MainActivity main = start(MainActivity.class);
        ((android.support.v4.app.FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        settle();
        click(main, R.id.newpassword);
        assertStarted(PasswordSettingsActivity.class);
        click(main, R.id.Bcard);
        assertStarted(BankCardManageActivity.class);
        click(main, R.id.UP);
        assertStarted(MeSetupActivity.class);
        // The apply row opens EditionActivity with its title passed in an extra.
        click(main, R.id.rrd_applyBtn);
        Intent apply = started();
        assertEquals(EditionActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("人人店申请", apply.getStringExtra("title"));
    }

    @Test
    public void changePasswordChecksBothNewFieldsThenTheServerChecksTheOldOne() {
        MainActivity main = loggedIn("13800000005", "654321");
        PasswordSettingsActivity pwd = start(PasswordSettingsActivity.class);
        type(pwd, R.id.id_old_password, "654321");
        type(pwd, R.id.id_new_password1, "abcdef");
        type(pwd, R.id.id_new_password2, "abcdeg");
        click(pwd, R.id.id_Confirm_button);
        toast("两次输入的密码不正确！请重新输入。");
        // After a mismatch both new fields are cleared while the old password is kept.
        assertEquals("", text(pwd, R.id.id_new_password1) + text(pwd, R.id.id_new_password2));
        assertEquals("654321", text(pwd, R.id.id_old_password));
        // "abcde " has a trailing space and "abcde" has five characters; this pair gets the format
        // message, not the mismatch one.
        type(pwd, R.id.id_new_password1, "abcde ");
        type(pwd, R.id.id_new_password2, "abcde");
        click(pwd, R.id.id_Confirm_button);
        toast("密码格式不正确！（密码长度需要大于6位数)!");
        type(pwd, R.id.id_old_password, "111111");
        type(pwd, R.id.id_new_password1, "abcdef");
        type(pwd, R.id.id_new_password2, "abcdef");
        click(pwd, R.id.id_Confirm_button);
        toast("原密码错误");
        // A server-side rejection leaves the screen open.
        assertFalse(pwd.isFinishing());
        type(pwd, R.id.id_old_password, "654321");
        click(pwd, R.id.id_Confirm_button);
        toast("密码修改成功");
        assertTrue(pwd.isFinishing());
        // Logging in with the new password shows the change was stored; Constants.MEMBER then
        // reads "5" for this account.
        login(main, "13800000005", "abcdef");
        assertEquals("5", Constants.MEMBER);
    }

    @Test
    public void bankCardsAreListedRefreshedAndDeletedAfterConfirmation() {
        loggedIn("13800000001", "123456");
        BankCardManageActivity cards = start(BankCardManageActivity.class);
        ListView list = cards.findViewById(R.id.id_normallistview_listview);
        await(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("中国工商银行", ((android.widget.TextView) row.findViewById(R.id.id_bank_name)).getText().toString());
        assertEquals("5678", ((android.widget.TextView) row.findViewById(R.id.id_end_number)).getText().toString());

        row.findViewById(R.id.id_imageView_deleteCard).performClick();
        assertEquals("确认删除尾号为5678的中国工商银行银行卡", dialog().getContentView().getText().toString());
        // Cancelling leaves both cards in the list.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        settle();
        assertEquals(2, list.getAdapter().getCount());
        row.findViewById(R.id.id_imageView_deleteCard).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        toast("删除成功");
        // A confirmed delete removes the row from the adapter by the time the success toast shows.
        assertEquals(1, list.getAdapter().getCount());

        // a pull to refresh shows what the server now holds
        ((BGARefreshLayout) cards.findViewById(R.id.id_normallisview_bgarefreshlayout)).beginRefreshing();
        await(() -> list.getAdapter().getCount() == 1);
        View last = list.getAdapter().getView(0, null, list);
        assertEquals("招商银行", ((android.widget.TextView) last.findViewById(R.id.id_bank_name)).getText().toString());
        last.findViewById(R.id.id_imageView_deleteCard).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        toast("删除成功");
        // With the last card gone, the list area is hidden and the empty-state layout is shown
        // instead.
        assertEquals(View.VISIBLE, cards.findViewById(R.id.id_lLayout_noBankCard).getVisibility());
        assertEquals(View.GONE, cards.findViewById(R.id.id_normallisview_bgarefreshlayout).getVisibility());
    }

    @Test
    public void merchantWithoutCardsSeesEmptyStateAndTheWayToAddOne() {
        // with no session the server answers 104, and the screen shows its empty state
        BankCardManageActivity expired = start(BankCardManageActivity.class);
        await(() -> expired.findViewById(R.id.id_lLayout_noBankCard).getVisibility() == View.VISIBLE);

        // Account 13800000003 has no cards, so it reaches the same empty state while logged in.
        loggedIn("13800000003", "123456");
        BankCardManageActivity cards = start(BankCardManageActivity.class);
        await(() -> cards.findViewById(R.id.id_lLayout_noBankCard).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cards.findViewById(R.id.id_normallisview_bgarefreshlayout).getVisibility());
        click(cards, R.id.id_lLayout_add_bankCard);
        assertStarted(AccountAddActivity.class);
    }

    @Test
    public void regionPickerAsksProvinceThenCityAndLeavesCountyOptional() {
        AddressAddActivity pick = start(AddressAddActivity.class);
        click(pick, R.id.add_city);
        assertNotice("请选择省份");
        click(pick, R.id.add_county);
        assertNotice("请选择省份");
        click(pick, R.id.determine_but);
        assertNotice("请选择省份");

        listDialog(pick, R.id.add_province, "北京市", "广东省", "浙江省");
        choose(1);
        assertEquals("广东省", text(pick, R.id.province));
        click(pick, R.id.add_county);
        assertNotice("请选择市");
        click(pick, R.id.determine_but);
        assertNotice("请选择市");
        listDialog(pick, R.id.add_city, "广州市", "深圳市", "东莞市");
        choose(0);
        listDialog(pick, R.id.add_county, "天河区", "越秀区");
        choose(0);
        assertEquals("广州市/天河区", text(pick, R.id.city) + "/" + text(pick, R.id.county));

        // another city clears the county; this one has none, which is allowed
        listDialog(pick, R.id.add_city, "广州市", "深圳市", "东莞市");
        choose(2);
        // Choosing another city clears the county text.
        assertEquals("", text(pick, R.id.county));
        settle();
        // 东莞市 has no counties, so the county row shows "暂无选择" instead of a list.
        click(pick, R.id.add_county);
        assertNotice("暂无选择");
        click(pick, R.id.determine_but);
        ShadowActivity result = shadowOf(pick);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Intent data = result.getResultIntent();
        // The result carries a name and an id for each level; with no county the name is "" and
        // county_id is 0, which is why the expected string has two spaces before the 0.
        assertEquals("广东省 3 东莞市 8  0", data.getStringExtra("province") + " " + data.getIntExtra("province_id", -1)
                + " " + data.getStringExtra("city") + " " + data.getIntExtra("city_id", -1) + " "
                + data.getStringExtra("county") + " " + data.getIntExtra("county_id", -1));
    }

    @Test
    public void cityDialogConfirmedWhileNoCitiesLoadedPicksNothing() {
        AddressAddActivity pick = start(AddressAddActivity.class);
        listDialog(pick, R.id.add_province, "北京市", "广东省", "浙江省");
        // The next /region.json request fails once, so choosing the province leaves no cities
        // loaded; awaiting any toast waits until that failure has been handled.
        server.failOnce("/region.json");
        choose(1);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        click(pick, R.id.add_city);
        // With no cities loaded, choosing index 0 in the city dialog sets nothing and the city
        // text stays empty.
        choose(0);
        assertEquals("", text(pick, R.id.city));
        click(pick, R.id.determine_but);
        assertNotice("请选择市");
    }

    @Test
    public void addBankAccountGroupsTheNumberAndResendsAfterReLoginOn104() throws Exception {
        saveLogin("13800000001", "123456");   // saved login, but no session on the server
        start(MainActivity.class);
        settle();
        AccountAddActivity add = start(AccountAddActivity.class);
        // With no field filled, the add button only shows a toast.
        click(add, R.id.id_addcard);
        toast("请填写完整信息！");

        EditText number = add.findViewById(R.id.account_number);
        // Digits are appended one at a time so the grouping runs on each change: 19 digits become
        // groups of 4, 4, 4, 4 and 3 joined by dashes.
        for (char c : "6222020200112345678".toCharArray()) {
            number.append(String.valueOf(c));
        }
        assertEquals("6222-0202-0011-2345-678", number.getText().toString());
        listDialog(add, R.id.accounttype, "对公账户", "对私账户");
        choose(1);
        assertEquals("对私账户", text(add, R.id.accountnumber));
        type(add, R.id.account_name, "王小明");
        type(add, R.id.account_bank, "科技园支行");
        click(add, R.id.region);
        // The region row starts AddressAddActivity for a result; the test opens that intent
        // itself, picks a region and feeds the result back with receiveResult, as the system
        // would.
        Intent ask = shadowOf(add).getNextStartedActivityForResult().intent;
        AddressAddActivity pick = (AddressAddActivity) open(ask);
        listDialog(pick, R.id.add_province, "北京市", "广东省", "浙江省");
        choose(1);
        listDialog(pick, R.id.add_city, "广州市", "深圳市", "东莞市");
        choose(1);
        listDialog(pick, R.id.add_county, "南山区", "福田区");
        choose(0);
        click(pick, R.id.determine_but);
        shadowOf(add).receiveResult(ask, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // The returned province, city and county are joined with dashes.
        assertEquals("广东省-深圳市-南山区", text(add, R.id.region_t));

        // no bank picked: the app asks for it and sends nothing
        click(add, R.id.id_addcard);
        toast("请填写完整信息！");
        assertFalse(add.isFinishing());
        listDialog(add, R.id.account, "中国工商银行", "中国建设银行", "中国农业银行", "中国银行", "招商银行");
        choose(1);
        assertEquals("中国建设银行", text(add, R.id.selecta));

        click(add, R.id.id_addcard);
        toast("添加成功");
        assertTrue(add.isFinishing());
        // Waits until Constants.MEMBER reads "1", the member of the saved login, before listing
        // cards.
        await(() -> "1".equals(Constants.MEMBER));
        BankCardManageActivity cards = start(BankCardManageActivity.class);
        ListView list = cards.findViewById(R.id.id_normallistview_listview);
        // The new card is listed third, after the two this account starts with.
        await(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("中国建设银行5678", ((android.widget.TextView) row.findViewById(R.id.id_bank_name)).getText().toString()
                + ((android.widget.TextView) row.findViewById(R.id.id_end_number)).getText());
    }

    @Test
    public void settingsFlagNewerVersionShowNotesAndLogOut() throws Exception {
        MainActivity main = loggedIn("13800000001", "123456");
        MeSetupActivity setup = start(MeSetupActivity.class);
        // The version text is awaited because the check completes asynchronously; this text means
        // the server reports a newer version.
        await(() -> "有新版本需要更新".equals(text(setup, R.id.settings_versionText)));
        click(setup, R.id.settings_versionBtn);
        Intent download = started();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download opens as an ACTION_VIEW intent on the server's /download address.
        assertEquals(server.baseUrl() + "/download", download.getDataString());
        click(setup, R.id.release_notes);
        Intent notes = started();
        assertEquals(EditionActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals("版本说明", notes.getStringExtra("title"));
        // Opening the notes intent shows its WebView loading /versionInfo from the same server.
        Activity page = open(notes);
        assertEquals(server.baseUrl() + "/versionInfo",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        click(setup, R.id.settings_exitBtn);
        assertEquals("确定退出吗？", dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        toast("退出成功");
        assertTrue(main.isFinishing());
        assertStarted(LoginActivity.class);
        // After log-out the isExit flag reads false.
        assertFalse(PreferencesUtils.getSharePreBoolean(setup, "isExit"));

        // the next launch goes to the login chooser instead of logging in again
        PreferencesUtils.putSharePre(setup, "isFirstIn", false);
        start(StartActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertStarted(LoginActivity.class);
    }

    @Test
    public void sameVersionAsInstalledIsNotAnUpdate() {
        // Makes the installed versionCode 2; with that value the screen reports the latest version
        // and the version button starts nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        MeSetupActivity setup = start(MeSetupActivity.class);
        await(() -> "当前为最新版本".equals(text(setup, R.id.settings_versionText)));
        click(setup, R.id.settings_versionBtn);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
