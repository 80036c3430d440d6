package com.brimeza.rrd_user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeza.rrd_user.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test: the plain test command does not pick it up). Starts the backend
 * replacement, points the app at it, launches StartActivity as the launcher would, lets its
 * animation end, opens the screen it starts and prints that screen's class and visible texts.
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer(0);
        server.start();
        // The property is set before any activity is built, so the app's first request already
        // goes to this server.
        System.setProperty("rrd.server", server.baseUrl());
        try {
            Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            // Five seconds of clock let the start animation end and launch the next screen.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(start).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // About three seconds of real time, idling the looper every 100 ms, so that replies
            // delivered from other threads get handled.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idle();
            }
            StringBuilder texts = new StringBuilder();
            collect(screen.getWindow().getDecorView(), texts);
            System.out.println("Screen: " + screen.getClass().getName());
            System.out.print(texts);
        } finally {
            // The server is stopped even when a screen fails to open.
            server.stop();
        }
    }

    private static void collect(View v, StringBuilder out) {
        // Hidden subtrees are skipped, so only what a user could see is printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
