/*
 * Robolectric tests of the login flow. setUp stores no user, so launching MblActivity starts
 * LoginActivity for a result, and login() builds that activity from the intent as the system
 * would. The tests fill in the e-mail and password fields and click sign-in or cancel. Then they
 * wait for the local server's answer and hand the result back to MblActivity with receiveResult.
 */
package com.pg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pg.android.Activities.LoginActivity;
import com.pg.android.Activities.MblActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    MblActivity mbl;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.startServer();
        AppHost.phone();
        // Without storedUser, Prefs hold no user, so the main activity asks for a login.
        mbl = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** MblActivity opens the login; the login activity as the system would start it. */
    private ActivityController<LoginActivity> login() {
        // Takes the queued start-for-result intent off the queue, so login() works once per test.
        Intent i = shadowOf(mbl).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, i).setup();
    }

    private void signIn(LoginActivity l, String sMail, String sPasswd) {
        ((EditText) l.findViewById(R.id.email)).setText(sMail);
        ((EditText) l.findViewById(R.id.password)).setText(sPasswd);
        l.findViewById(R.id.email_sign_in_button).performClick();
    }

    @Test
    public void knownUserLogsInAndLogsOut() throws Exception {
        LoginActivity l = login().get();
        signIn(l, "runner@example.org", "Berg&Tal #1 +100%");
        // Sign-in goes to the server, so the test waits up to 10 s for the activity to finish.
        assertTrue(AppHost.until(l::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        assertEquals("runner@example.org", Prefs.getUser(mbl));
        assertEquals("23", Prefs.getUserID(mbl));
        // A successful login stores a validity time that lies in the future.
        assertTrue(Prefs.getValidUntil(mbl).getTime() > System.currentTimeMillis());
        // The result is handed back by hand; MblActivity then shows the user in its header.
        shadowOf(mbl).receiveResult(l.getIntent(), Activity.RESULT_OK, null);
        assertTrue(AppHost.until(() -> "runner@example.org".contentEquals(mbl.tvHdr1.getText()), 5000));

        // Logout clears the stored user and starts LoginActivity again, this time not for a
        // result.
        mbl.onOptionsItemSelected(new RoboMenuItem(MblActivity.MENU_LOGOUT));
        assertEquals("", Prefs.getUser(mbl));
        assertEquals(LoginActivity.class.getName(), shadowOf(mbl).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        LoginActivity l = login().get();
        TextView comment = l.findViewById(R.id.tvComment);
        signIn(l, "tester@example.org", "falsch");
        // The server's refusal text lands in tvComment; the activity stays open and no user is
        // stored.
        assertTrue(AppHost.until(() -> comment.getText().length() > 0, 10000));
        assertEquals("Falsches Passwort", comment.getText().toString());
        assertTrue(!l.isFinishing());
        assertEquals("", Prefs.getUser(mbl));
    }

    @Test
    public void emptyFieldIsRefusedBeforeSending() {
        LoginActivity l = login().get();
        // An empty password is refused before anything is sent, so the message is there without
        // waiting and g_sUser stays empty.
        signIn(l, "tester@example.org", "");
        assertEquals("Bitte E-Mail und Passwort eingeben!", ((TextView) l.findViewById(R.id.tvComment)).getText().toString());
        assertEquals("", globals.g_sUser);
    }

    @Test
    public void cancelEndsTheApp() {
        LoginActivity l = login().get();
        l.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(l).getResultCode());
        // Cancel returns RESULT_CANCELED, and the main activity answers with a failure dialog.
        shadowOf(mbl).receiveResult(l.getIntent(), Activity.RESULT_CANCELED, null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals("Anmeldung fehlgeschlagen", shadowOf(d).getTitle().toString());
        d.dismiss();
        // After dismissing, the main looper is idled so that MblActivity can finish.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(mbl.isFinishing());
    }
}
