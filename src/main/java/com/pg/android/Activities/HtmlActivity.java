/*
 * Displays the page at globals.m_sTdwUrl2 in an in-app WebView with JavaScript turned on, and
 * closes with RESULT_OK when the done button is pressed.
 */
package com.pg.android.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pg.android.databinding.ActivityHtmlBinding;
import com.pg.android.globals;

/**
 * Shows the web page of a check station (globals.m_sTdwUrl2); "done" returns to MblActivity.
 */
public class HtmlActivity extends AppCompatActivity {
    private ActivityHtmlBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityHtmlBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // A plain WebViewClient keeps links that the page follows inside this WebView instead of
        // handing them to an external browser.
        binding.webview.setWebViewClient(new WebViewClient());
        binding.webview.getSettings().setJavaScriptEnabled(true);
        // With no URL set, the WebView stays empty, but the done button still closes the screen.
        if (globals.m_sTdwUrl2 != null) binding.webview.loadUrl(globals.m_sTdwUrl2);
        binding.webdone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
