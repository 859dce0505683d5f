package com.brivirio;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app at MainActivity under Robolectric, against the
 * stand-in server when one runs, and prints each screen the app opens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.prepare(false);
        Activity activity = AppHost.start(MainActivity.class, new Intent());
        while (activity != null) {
            AppHost.run(3000);
            if (!activity.isFinishing()) {
                System.out.println("== " + AppHost.screen(activity));
            }
            activity = AppHost.follow(activity);
        }
    }
}
