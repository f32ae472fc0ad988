/*
 * Opens a fixed reset-password web page in a WebView with JavaScript enabled.
 */
package com.dranonia.carfaxforpolice.login;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dranonia.carfaxforpolice.R;

public class ResetPasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        WebView webView = findViewById(R.id.resetPasswordWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://agency-portal.example/reset-password");
    }
}
