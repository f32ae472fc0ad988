/*
 * Keeps a static handle to the application so that getContext works from anywhere. At startup it
 * loads the Settings preferences before preparing the key store, because that step needs them.
 */
package com.dranonia.carfaxforpolice;

import android.app.Application;
import android.content.Context;

public class PcaApplication extends Application {
    private static Application pcaApplication;

    @Override
    public void onCreate() {
        super.onCreate();

        pcaApplication = this;

        Settings settings = Settings.getInstance();
        settings.setSharedPreferences(getApplicationContext());
        settings.initializeKeyStoreWithKeys();
        setupWebViewDebugging();
    }

    public static Context getContext() {
        return pcaApplication.getApplicationContext();
    }

    private void setupWebViewDebugging() {
    }
}
