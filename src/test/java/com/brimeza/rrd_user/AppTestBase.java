package com.brimeza.rrd_user;

import com.brimeza.rrd_user.bean.User;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.Tools;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Every test runs the app against a fresh backend replacement on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick any free port, so each test gets its own server and two runs
        // never clash.
        server = new BackendServer(0);
        server.start();
        // Read only after start, so the URL carries the port the server actually bound.
        System.setProperty("rrd.server", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that no later test can see the address of this stopped server.
        System.clearProperty("rrd.server");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds: the server answers on OkHttp's threads. */
    protected static void await(BooleanSupplier condition) {
        // Ten-second deadline for the condition before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idle first so that callbacks posted from network threads run before the check.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // A short pause gives the network threads time to answer without spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending answers arrive when there is nothing in particular to wait for. */
    protected static void settle() {
        // About half a second in all: 25 rounds of 20 ms each.
        for (int i = 0; i < 25; i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever arrived during the final sleep.
        shadowOf(getMainLooper()).idle();
    }

    /** Logs in with phone and password through the app's own call, as the auto-login does. */
    protected static void login(Activity ac, String phone, String password) {
        // Reset first so the wait below needs this login to finish and not an earlier one.
        Constants.MEMBER = "";
        Tools.loginMethod(new User(phone, password, "", Constants.SEND_LOGIN, "2"), ac, true,
                Constants.LOGINBYPASSWORD_TYPE, 2);
        await(() -> Constants.MEMBER.length() > 0);
    }
}
