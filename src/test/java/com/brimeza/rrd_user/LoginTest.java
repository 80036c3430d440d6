/*
 * Drives the login screens against the server object of the base class through the ScreenTestBase
 * helpers. Each test starts a screen, types into its fields and taps its buttons, then waits for
 * the toast or the intent the app sends, and opens that next screen itself. Results are read back
 * from shared state: the static Constants.MEMBER and ShopFragment.map, and the preferences holding
 * the encrypted account and password and the isExit flag. Picture and SMS codes are taken from the
 * server's record of what it last issued, so a code has to be requested before it can be typed.
 */
package com.brimeza.rrd_user;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.brimeza.rrd_user.activity.BankCardManageActivity;
import com.brimeza.rrd_user.activity.ForgetPwdActivity;
import com.brimeza.rrd_user.activity.LoginActivity;
import com.brimeza.rrd_user.activity.MainActivity;
import com.brimeza.rrd_user.activity.MobileLoginActivity;
import com.brimeza.rrd_user.activity.PwdLoginActivity;
import com.brimeza.rrd_user.activity.SettingsPwdActivity;
import com.brimeza.rrd_user.activity.TestCodeActivity;
import com.brimeza.rrd_user.fragment.ShopFragment;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password login, SMS-code login, setting a password, forgotten password, automatic login. */
public class LoginTest extends ScreenTestBase {

    /**
     * A login asks for the dashboard figures at once, and ShopFragment reads its static view when
     * they arrive; the main screen that the login opens has no view yet at that moment, so the
     * main screen is shown first here as after an earlier session in this process.
     */
    @Before
    public void showMainScreenOnce() {
        // JUnit runs the base class's @Before methods first, so the statics are already cleared
        // when this screen starts.
        start(MainActivity.class);
        settle();
    }

    /**
     * The password login and setting a password turn this flag on; the SMS login and a rejected
     * password leave it off.
     */
    private static boolean isExit() {
        return PreferencesUtils.getSharePreBoolean(RuntimeEnvironment.getApplication(), "isExit");
    }

    /** Logs in on the password screen and follows it to the main screen it opens. */
    private static void passwordLogin(Activity pwd, String phone, String password) throws Exception {
        type(pwd, R.id.iphoneNum, phone);
        type(pwd, R.id.password, password);
        click(pwd, R.id.id_pwd_loginBtn);
        // started() waits for the intent, because the login answer arrives asynchronously.
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        open(main);
    }

    @Test
    public void passwordLoginStoresEncryptedCredentialsLoadsShopAndPrefillsNextTime() throws Exception {
        passwordLogin(start(PwdLoginActivity.class), "13800000001", "123456");
        await(() -> ShopFragment.map.containsKey("balance"));
        assertEquals("13800000001", saved("account"));
        assertEquals("123456", saved("password"));
        // The stored preference differs from the plain password, while saved() decrypts it back to
        // the password with Constants.AES_KEY, so only the encrypted form is on disk.
        assertNotEquals("123456", PreferencesUtils.getSharePreStr(RuntimeEnvironment.getApplication(), "password"));
        assertTrue(isExit());
        // Each seeded phone gives its own member value: "1" here, "2" and "4" for the phones of
        // the later tests.
        assertEquals("1", Constants.MEMBER);

        // A fresh password screen fills both fields from the stored credentials, and its
        // forgotten-password button passes the phone on as the "newiphone" extra.
        PwdLoginActivity again = start(PwdLoginActivity.class);
        assertEquals("13800000001", text(again, R.id.iphoneNum));
        assertEquals("123456", text(again, R.id.password));
        click(again, R.id.id_forget_pwdBtn);
        assertEquals("13800000001", started().getStringExtra("newiphone"));
    }

    @Test
    public void passwordLoginRejectsEmptyFieldsBadPhonesAndWrongPassword() {
        PwdLoginActivity pwd = start(PwdLoginActivity.class);
        click(pwd, R.id.id_pwd_loginBtn);
        toast("手机号不能为空！");
        // A phone with spaces around it gets past the empty check, so the next complaint is about
        // the missing password.
        type(pwd, R.id.iphoneNum, " 13800000001 ");
        click(pwd, R.id.id_pwd_loginBtn);
        toast("密码不能为空！");
        type(pwd, R.id.password, "123456");
        // A number starting 169, one with ten digits and one starting with 2 each get the format
        // toast; toast() clears the toasts it has seen, so every pass has to show its own.
        for (String bad : new String[]{"16912345678", "1380000000", "23800000001"}) {
            type(pwd, R.id.iphoneNum, bad);
            click(pwd, R.id.id_pwd_loginBtn);
            toast("手机号码输入格式不正确，请重新输入");
        }
        type(pwd, R.id.iphoneNum, "13800000001");
        type(pwd, R.id.password, "1234567");
        click(pwd, R.id.id_pwd_loginBtn);
        toast("账号或密码错误");
        // After the wrong password the static progress dialog is closed, no screen is opened, and
        // neither the flag nor the account is stored.
        assertFalse(PwdLoginActivity.dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(isExit());
        assertEquals("", PreferencesUtils.getSharePreStr(RuntimeEnvironment.getApplication(), "account"));
    }

    /** Opens the code screen for a phone through the phone screen, and waits for its captcha. */
    private TestCodeActivity codeScreen(String phone) throws Exception {
        // The phone screen passes the number on to the code screen, which echoes it in its label
        // and loads a picture code from the server.
        Activity mobile = start(MobileLoginActivity.class);
        type(mobile, R.id.id_input_phone, phone);
        click(mobile, R.id.input_phone_nextBtn);
        TestCodeActivity code = (TestCodeActivity) open(started());
        assertEquals("验证码将发送至：" + phone, text(code, R.id.test_code_phone));
        awaitPicture(code, R.id.test_code_photo_iv);
        return code;
    }

    /** Waits until the app shows the server's picture in place of the default, as a user reads it. */
    private static void awaitPicture(Activity a, int id) {
        ImageView picture = a.findViewById(id);
        // Robolectric records which resource a drawable came from; once this is no longer the
        // default picture, the server's picture has been set.
        await(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.mipmap.default_photo_code);
    }

    /**
     * The picture code has to be the one the server issued last, and the SMS code only exists
     * after the send succeeds, so these steps have to run in this order.
     */
    private void requestSms(Activity code, String phone) {
        type(code, R.id.test_code_photo_input, server.lastCaptcha());
        click(code, R.id.test_code_send_btn);
        toast("验证码已发送");
        type(code, R.id.test_code_input, server.lastSms(phone));
    }

    @Test
    public void smsLoginWithoutPasswordLeadsToSettingOneThenPasswordLoginWorks() throws Exception {
        TestCodeActivity code = codeScreen("13800000002");
        requestSms(code, "13800000002");
        // A successful send starts a 60-second countdown on the button and makes it unclickable
        // until the countdown ends.
        assertEquals("60秒", text(code, R.id.test_code_send_btn));
        assertFalse(code.findViewById(R.id.test_code_send_btn).isClickable());
        // This phone has no password yet, so the SMS login leads to the screen for setting one
        // rather than to the main screen.
        click(code, R.id.test_code_login_btn);
        SettingsPwdActivity set = (SettingsPwdActivity) open(started());
        assertEquals(SettingsPwdActivity.class, set.getClass());

        // Checked one by one: empty fields, then two different entries (which also clears both
        // fields), then five characters as too short; six matching characters pass.
        click(set, R.id.id_settings_pwdBtn);
        toast("密码不允许为空");
        type(set, R.id.password, "abc123");
        type(set, R.id.passwordtwo, "abc124");
        click(set, R.id.id_settings_pwdBtn);
        toast("两次输入的密码不正确！请重新输入。");
        assertEquals("", text(set, R.id.password));
        assertEquals("", text(set, R.id.passwordtwo));
        type(set, R.id.password, "abc12");
        type(set, R.id.passwordtwo, "abc12");
        click(set, R.id.id_settings_pwdBtn);
        toast("密码长度不能少于6位");
        type(set, R.id.password, "abc123");
        type(set, R.id.passwordtwo, "abc123");
        click(set, R.id.id_settings_pwdBtn);
        // Setting the password opens the next screen, signs the member in as "2", and stores the
        // password encrypted with the flag turned on.
        open(started());
        assertEquals("2", Constants.MEMBER);
        assertEquals("abc123", saved("password"));
        assertTrue(isExit());

        // the password set here now works on the password screen
        Constants.MEMBER = "";
        // MEMBER was cleared just before, so "2" below can only come from this password login.
        passwordLogin(start(PwdLoginActivity.class), "13800000002", "abc123");
        assertEquals("2", Constants.MEMBER);
    }

    @Test
    public void smsLoginChecksPhoneAndCodesAndDoesNotSaveCredentials() throws Exception {
        // The SMS button of the login screen leads to the phone screen.
        start(LoginActivity.class).findViewById(R.id.mobile_loginBtn).performClick();
        Activity mobile = open(started());
        click(mobile, R.id.input_phone_nextBtn);
        toast("手机号不能为空！");
        type(mobile, R.id.id_input_phone, "12800000001");
        click(mobile, R.id.input_phone_nextBtn);
        toast("手机号码输入格式不正确，请重新输入");
        // An invalid phone opens no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Checked without any valid code: an empty picture code, a wrong one ("0000") after which
        // the server has sent no SMS, then an empty SMS code.
        TestCodeActivity code = codeScreen("13800000001");
        click(code, R.id.test_code_send_btn);
        toast("图片验证码不能为空！");
        type(code, R.id.test_code_photo_input, "0000");
        click(code, R.id.test_code_send_btn);
        toast("图片验证码错误");
        assertNull(server.lastSms("13800000001"));
        click(code, R.id.test_code_login_btn);
        toast("验证码不能为空！");

        // a tap on the picture loads a new one; the countdown's end loads another and frees the button
        String first = server.lastCaptcha();
        // Tapping the picture makes it unclickable until a new one has loaded.
        click(code, R.id.test_code_photo_iv);
        await(() -> !first.equals(server.lastCaptcha()) && code.findViewById(R.id.test_code_photo_iv).isClickable());
        String second = server.lastCaptcha();
        // Moving the clock 61 seconds ahead lets the 60-second countdown finish, which loads
        // another picture code and makes the send button clickable again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> !second.equals(server.lastCaptcha()) && code.findViewById(R.id.test_code_send_btn).isClickable());
        assertEquals("重新验证", text(code, R.id.test_code_send_btn));

        requestSms(code, "13800000001");
        // Chooses a code that surely differs from the one sent: "111111" if the server sent
        // "000000", otherwise "000000".
        type(code, R.id.test_code_input, "000000".equals(server.lastSms("13800000001")) ? "111111" : "000000");
        click(code, R.id.test_code_login_btn);
        toast("验证码错误");
        // the wrong try used nothing up: the code sent still logs in
        type(code, R.id.test_code_input, server.lastSms("13800000001"));
        // The SMS login reaches the main screen as member "1" but stores no account and leaves
        // isExit off.
        click(code, R.id.test_code_login_btn);
        open(started());
        assertEquals("1", Constants.MEMBER);
        assertFalse(isExit());
        assertEquals("", PreferencesUtils.getSharePreStr(RuntimeEnvironment.getApplication(), "account"));
    }

    @Test
    public void forgottenPasswordIsResetWithPictureAndSmsCodes() throws Exception {
        PwdLoginActivity pwd = start(PwdLoginActivity.class);
        // The phone typed on the password screen goes along to the reset screen and shows up in
        // its phone field.
        type(pwd, R.id.iphoneNum, "13800000004");
        click(pwd, R.id.id_forget_pwdBtn);
        Intent forget = started();
        assertEquals(ForgetPwdActivity.class.getName(), forget.getComponent().getClassName());
        Activity reset = open(forget);
        assertEquals("13800000004", text(reset, R.id.iphone));
        awaitPicture(reset, R.id.id_photoCode_iv);

        String first = server.lastCaptcha();
        // As on the code screen, the picture stays unclickable until the new code has replaced it.
        click(reset, R.id.id_photoCode_iv);
        assertFalse(reset.findViewById(R.id.id_photoCode_iv).isClickable());
        await(() -> !first.equals(server.lastCaptcha()) && reset.findViewById(R.id.id_photoCode_iv).isClickable());

        click(reset, R.id.id_reset_testCodeBtn);
        toast("图片验证码不能为空！");
        type(reset, R.id.id_input_photoCode, server.lastCaptcha());
        click(reset, R.id.id_reset_testCodeBtn);
        toast("验证码已发送");
        assertEquals("60秒", text(reset, R.id.id_reset_testCodeBtn));
        assertFalse(reset.findViewById(R.id.id_reset_testCodeBtn).isClickable());
        String second = server.lastCaptcha();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The end of the countdown loads a fresh picture code here too and makes the send button
        // clickable again.
        await(() -> !second.equals(server.lastCaptcha()) && reset.findViewById(R.id.id_reset_testCodeBtn).isClickable());
        assertEquals("重新验证", text(reset, R.id.id_reset_testCodeBtn));

        // The SMS code is still accepted after the countdown has ended.
        type(reset, R.id.captcha, server.lastSms("13800000004"));
        // " 12345 " is seven characters counting its spaces and is still rejected, with the field
        // cleared, while the six-character "new654" below is accepted.
        type(reset, R.id.newpassword, " 12345 ");
        click(reset, R.id.id_finish_btn);
        toast("密码格式不正确!（密码长度需要大于6位数)!");
        assertEquals("", text(reset, R.id.newpassword));
        type(reset, R.id.newpassword, "new654");
        click(reset, R.id.id_finish_btn);
        toast("密码重置成功，请重新登录");
        // A successful reset closes the reset screen, and the new password then logs in as member
        // "4".
        assertTrue(reset.isFinishing());

        passwordLogin(start(PwdLoginActivity.class), "13800000004", "new654");
        assertEquals("4", Constants.MEMBER);
    }

    @Test
    public void smsCodeRequestThatFailsIsSentAgain() {
        ForgetPwdActivity reset = start(ForgetPwdActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ForgetPwdActivity.class).putExtra("newiphone", "13800000004"));
        awaitPicture(reset, R.id.id_photoCode_iv);
        type(reset, R.id.id_input_photoCode, server.lastCaptcha());
        // The server fails the first send request only; an SMS is still recorded because the app
        // sends the request again, and the reset screen stays open.
        server.failOnce("/sendMessage.json");
        click(reset, R.id.id_reset_testCodeBtn);
        await(() -> server.lastSms("13800000004") != null);
        assertFalse(reset.isFinishing());
    }

    @Test
    public void automaticLoginFromMainScreenRestoresTheSession() throws Exception {
        // The stored encrypted credentials and the isExit flag are all the automatic login needs;
        // the main screen uses them when it gets the isAutoLogin extra.
        saveLogin("13800000001", "123456");
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("isAutoLogin", true));
        await(() -> "1".equals(Constants.MEMBER));
        assertEquals("1", PreferencesUtils.getSharePreStr(main, "member"));
        await(() -> ShopFragment.map.containsKey("balance"));
        BankCardManageActivity cards = start(BankCardManageActivity.class);
        ListView list = cards.findViewById(R.id.id_normallistview_listview);
        // The bank-card list loads two cards for this member, which shows that later requests run
        // inside the restored session.
        await(() -> list.getAdapter().getCount() == 2);
    }
}
