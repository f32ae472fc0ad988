/*
 * Displays the terms HTML in a web view. Accepting copies the session extras from the launching
 * intent into Settings and the API client, marks the terms accepted and replaces this screen with
 * the dashboard. Declining restarts the task at sign-in.
 */
package com.dranonia.carfaxforpolice.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity;
import com.dranonia.carfaxforpolice.network.API;

import org.json.JSONObject;

/**
 * Shown after a login while terms are not yet accepted. The session arrives as extras and is stored
 * only on accept; decline goes back to the sign-in screen with nothing stored.
 */
public class TermsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        setTitle(R.string.terms_of_use);
        WebView webView = findViewById(R.id.termsWebView);
        webView.loadData(getString(R.string.terms_and_conditions), "text/html", "UTF-8");
        findViewById(R.id.acceptTermsButton).setOnClickListener(view -> acceptTerms());
        findViewById(R.id.declineTermsButton).setOnClickListener(view -> declineTerms());
    }

    private void acceptTerms() {
        Intent extras = getIntent();
        Settings settings = Settings.getInstance();
        String token = extras.getStringExtra("token");
        String appUser = extras.getStringExtra("appUser");
        // API.setToken gives the live client the token, while Settings keeps the stored copy.
        API.setToken(token);
        settings.setAuthToken(token);
        settings.setAgencyState(extras.getStringExtra("state"));
        settings.setAppUser(appUser);
        try {
            // A user JSON without userId, or with a non-numeric one, stores 0 through optInt.
            settings.setUserId(new JSONObject(appUser).optInt("userId"));
        } catch (Exception e) {
            // No parsable user: userId stays as it was.
        }
        // Missing permission extras count as not granted.
        settings.setEcrashUserPermission(extras.getBooleanExtra("eCrashPermission", false));
        settings.setStsPermission(extras.getBooleanExtra("stsPermission", false));
        settings.setDexPermission(extras.getBooleanExtra("dexPermission", false));
        // Checked first so a missing value keeps the stored date instead of writing 0.
        if (extras.hasExtra("stsValidFrom")) {
            settings.setStsValidFrom(extras.getLongExtra("stsValidFrom", 0L));
        }
        // Marked before the dashboard starts; finish drops this screen so back cannot reopen it.
        settings.setAcceptedTerms();
        startActivity(new Intent(this, DashBoardActivity.class));
        finish();
    }

    private void declineTerms() {
        // Clearing the task also removes any screens that led here.
        startActivity(new Intent(this, LoginMethodActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
