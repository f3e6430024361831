package com.pg.android;

import com.pg.android.Activities.MblActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app in its host (README): MblActivity with the real classes, 5 s of its timer, then
 * the visible texts of the screen. -Duser and -Dpassword stand for a user who logged in before.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.newProcess();
        if (System.getProperty("user") != null)
            AppHost.storedUser(System.getProperty("user"), System.getProperty("password", ""), "", false, false);
        AppHost.phone();
        MblActivity a = AppHost.launch().get();
        AppHost.run(Long.getLong("seconds", 5) * 1000);
        android.content.Intent next = Shadows.shadowOf(a).peekNextStartedActivity();
        System.out.println("--- screen ---\n" + AppHost.texts(a.getWindow().getDecorView())
                + (next != null && next.getComponent() != null ? "--- opened: " + next.getComponent().getShortClassName() + "\n" : ""));
    }
}
