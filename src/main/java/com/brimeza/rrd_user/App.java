/*
 * Application object that publishes itself through a static accessor once onCreate runs and
 * initialises Fresco. It also keeps a list of live activities: BaseActivity adds to it on create
 * and removes from it on destroy, so exit can finish all of them together.
 */
package com.brimeza.rrd_user;

import android.app.Activity;
import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局Application：保存单例，并记录打开的Activity以便一次性退出
 */
public class App extends Application {

    /**
     * Set in onCreate, so getInstance returns null if it is called before the Application has been
     * created.
     */
    private static App instance;

    private final List<Activity> activities = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有打开的Activity（不结束进程）
     */
    public void exit() {
        // Loops over a copy so that removeActivity calls made while activities finish cannot
        // change the list being iterated.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        // Clearing after the loop drops every reference at once; a later removeActivity from an
        // activity's onDestroy then finds nothing and does nothing.
        activities.clear();
    }
}
