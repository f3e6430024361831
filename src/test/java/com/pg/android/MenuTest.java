/*
 * Drives MblActivity's options menu and back key under Robolectric. setUp prepares a new process
 * with a stored user through AppHost and launches the activity. Each test then fires one menu item
 * or the back key, and checks either the intent that was started or that the activity is
 * finishing.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.pg.android.Activities.MblActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    MblActivity a;

    @Before
    public void setUp() throws Exception {
        // The AppHost calls come before launch(), so the activity is created with the stored user
        // already in place.
        AppHost.newProcess();
        AppHost.storedUser("tester@example.org", "geheim", "17", false, false);
        AppHost.phone();
        a = AppHost.launch().get();
    }

    @Test
    public void privacyOpensInTheBrowser() {
        a.onOptionsItemSelected(new RoboMenuItem(MblActivity.MENU_DATENSCHUTZ));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The intent must carry the privacy URL taken from the string resources, so the test
        // follows that resource when it changes.
        assertEquals(a.getString(R.string.url_datenschutz), i.getDataString());
    }

    @Test
    public void exitItemFinishes() {
        a.onOptionsItemSelected(new RoboMenuItem(MblActivity.MENU_EXIT));
        assertTrue(a.isFinishing());
    }

    /** Back on the idle screen acts like the exit button, whose Snackbar action finishes. */
    @Test
    public void backOnIdleOffersExit() throws Exception {
        a.onBackPressed();
        // The looper gets 300 ms so the Snackbar posted by onBackPressed is on screen before its
        // action view is looked up.
        AppHost.run(300);
        View action = a.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Beenden", ((android.widget.TextView) action).getText().toString());
        action.performClick();
        assertTrue(a.isFinishing());
    }
}
