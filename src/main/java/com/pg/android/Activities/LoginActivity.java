/*
 * Collects e-mail and password, stores them in globals and starts taskCheckUser on the thread
 * pool; the reply is handled by a receiver registered for "com.pg.android.MSG_LOGIN_RECEIVED"
 * between onCreate and onDestroy. The receiver counts a positive globals.g_nUserId with a
 * non-empty g_sUser as success, saves the settings and finishes with RESULT_OK; otherwise it shows
 * the server's error text and leaves the form open for another try. Two further buttons open the
 * privacy and registration pages, taken from string resources, in an external viewer.
 */
package com.pg.android.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pg.android.R;
import com.pg.android.databinding.ActivityLoginBinding;
import com.pg.android.globals;
import com.pg.android.taskCheckUser;

import org.json.JSONObject;

/**
 * Asks for e-mail and password and checks them with the server through taskCheckUser. A known
 * user is saved and the activity returns RESULT_OK; cancel returns RESULT_CANCELED.
 */
public class LoginActivity extends AppCompatActivity {
    private ActivityLoginBinding binding;

    /**
     * Runs on the main thread for each reply. It first hides the progress bar and re-enables the
     * button, so the form is unlocked after both success and failure.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            binding.loginProgress.setVisibility(View.GONE);
            binding.emailSignInButton.setEnabled(true);
            // The click handler sets g_nUserId to -1 before starting the check, so an id left over
            // from an earlier login cannot pass this test.
            if (globals.g_nUserId > 0 && !globals.g_sUser.isEmpty()) {
                // Writes the user, password and id, along with the other settings, to Prefs so
                // that the login survives a restart of the app.
                globals.Save(LoginActivity.this);
                LoginActivity.this.setResult(RESULT_OK);
                finish();
                return;
            }
            // The server's error comes as its JSON body (text in "ERR") or as plain text.
            String sErr = intent.getStringExtra("Err");
            try {
                // optString falls back to the raw text when the JSON has no "ERR" key, and text
                // that is not JSON throws and is shown as it came.
                sErr = new JSONObject(sErr).optString("ERR", sErr);
            } catch (Exception e) {
                // plain text
            }
            // A wrong password is followed by an empty report, which keeps the server's text.
            if (sErr != null && !sErr.isEmpty()) binding.tvComment.setText(sErr);
            else if (binding.tvComment.getText().length() == 0) binding.tvComment.setText(R.string.error_invalid_login);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Prefills the last saved user name; the password field starts empty.
        binding.email.setText(globals.g_sUser);
        binding.loginProgress.setVisibility(View.GONE);
        // Registered before any click can start a check, so no reply is missed.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, loginReceiver, new IntentFilter("com.pg.android.MSG_LOGIN_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        binding.emailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is trimmed, but the password is taken exactly as typed, so leading or
                // trailing spaces remain part of it.
                String sUser = binding.email.getText().toString().trim();
                String sPasswd = binding.password.getText().toString();
                if (sUser.isEmpty() || sPasswd.isEmpty()) {
                    binding.tvComment.setText("Bitte E-Mail und Passwort eingeben!");
                    return;
                }
                // The task reads the credentials from globals, so they must be set before it
                // starts. The button then stays disabled until the receiver answers, which keeps a
                // second check from running in parallel.
                globals.g_sUser = sUser;
                globals.g_sPasswd = sPasswd;
                globals.g_nUserId = -1;
                binding.tvComment.setText("");
                binding.loginProgress.setVisibility(View.VISIBLE);
                binding.emailSignInButton.setEnabled(false);
                // THREAD_POOL_EXECUTOR runs the check in parallel instead of queuing it behind
                // other AsyncTasks on the default serial executor.
                new taskCheckUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LoginActivity.this);
            }
        });
        binding.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        binding.btnDatenschutz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_datenschutz))));
            }
        });
        binding.btnRegistrierung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_registrierung))));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; a reply that arrives after this point is
        // dropped.
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }
}
