package com.brimeza.rrd_user;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brimeza.rrd_user.activity.MeSetupActivity;
import com.brimeza.rrd_user.fragment.ShopFragment;
import com.brimeza.rrd_user.util.AESCipher;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.PreferencesUtils;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Screen-level helpers for the launch, login and account tests: start, type, tap, read. */
public abstract class ScreenTestBase extends AppTestBase {

    /**
     * Statics outlive each test within one process; clearing them keeps one test's login from
     * reaching the next.
     */
    @Before
    public void resetStatics() {
        Constants.MEMBER = "";
        Constants.MOBILEPHONE = "";
        MeSetupActivity.list.clear();
        ShopFragment.map.clear();
    }

    static <T extends Activity> T start(Class<T> c) {
        return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
    }

    /** Starts the screen an intent the app sent names, with that intent. */
    static Activity open(Intent intent) throws ClassNotFoundException {
        // The app's own intent is reused so its extras reach the new screen.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Waits for the app to start a screen and returns the intent it sent. */
    static Intent started() {
        // The one-element array lets the lambda hand the intent out; getNextStartedActivity
        // removes it from the queue, so each intent is read once.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    static void assertStarted(Class<?> c) {
        assertEquals(c.getName(), started().getComponent().getClassName());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Waits for a toast with this text, then forgets the toasts shown so far. */
    static void toast(String expected) {
        try {
            await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            // On timeout this reports the expected text against the latest actual toast, not a
            // bare timeout.
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
        // Resetting the toasts keeps a later toast() from matching one shown in an earlier step.
        ShadowToast.reset();
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item in the latest single-choice dialog and confirms it. */
    static void choose(int index) {
        MaterialDialog d = dialog();
        d.setSelectedIndex(index);
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    static String saved(String key) throws Exception {
        // Values are stored AES-encrypted with the app key; this returns the plain text.
        return AESCipher.Decrypt(PreferencesUtils.getSharePreStr(RuntimeEnvironment.getApplication(), key), Constants.AES_KEY);
    }

    /** Stores credentials the way a password login leaves them. */
    static void saveLogin(String phone, String password) throws Exception {
        // Encrypted the same way saved() decrypts, so a test can read these values back.
        PreferencesUtils.putSharePre(RuntimeEnvironment.getApplication(), "account",
                new String(AESCipher.Encrypt(phone, Constants.AES_KEY), "UTF-8"));
        PreferencesUtils.putSharePre(RuntimeEnvironment.getApplication(), "password",
                new String(AESCipher.Encrypt(password, Constants.AES_KEY), "UTF-8"));
        PreferencesUtils.putSharePre(RuntimeEnvironment.getApplication(), "isExit", true);
    }
}
