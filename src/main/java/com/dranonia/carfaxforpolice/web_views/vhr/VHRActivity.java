package com.dranonia.carfaxforpolice.web_views.vhr;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.dranonia.carfaxforpolice.Config;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.WebViewUtils;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;

/**
 * Shows the vehicle history report page for the VIN passed in the "VHR_VIN" extra, signed in with
 * the stored token and app user.
 */
@SuppressLint("SetJavaScriptEnabled")
public class VHRActivity extends AppCompatActivity implements VHRListener {

    private WebView webView;
    // Set when a page starts; the session and the bridge are for the app's own pages only.
    private volatile boolean vhrPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String vin = getIntent().getStringExtra(AppConstants.IntentExtras.REPORT_INTENT_KEY);

        webView = new WebView(this);
        webView.setId(AppConstants.VHR_WEBVIEW_ID);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(AppConstants.USER_AGENT + Settings.getInstance().getAppVersion());
        webView.addJavascriptInterface(this, WebViewUtils.JAVASCRIPT_OBJ);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                vhrPage = WebViewUtils.INSTANCE.isSameOrigin(Uri.parse(url), Config.APP_VHR_BASE_URL);
                if (!vhrPage) return;
                // The page reads the token and the user from its session storage; they are put
                // there once, then the page is loaded again to pick them up.
                webView.evaluateJavascript(WebViewUtils.INSTANCE.getScriptForGettingSessionStorage(), result -> {
                    if ("null".equals(result)) {
                        webView.evaluateJavascript(WebViewUtils.INSTANCE.getScriptForSettingSessionStorage(), ignored -> webView.reload());
                    }
                });
            }
        });
        setContentView(webView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        webView.loadUrl(Config.APP_VHR_BASE_URL + vin);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vhr, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the page when it has a newer token.
     */
    @JavascriptInterface
    @Override
    public void replaceToken(String token) {
        if (!vhrPage) return;
        Settings.getInstance().setAuthToken(token);
        webView.post(() -> webView.evaluateJavascript(WebViewUtils.INSTANCE.getScriptForSettingSessionStorage(), null));
    }
}
