package com.dranonia.carfaxforpolice;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.auth0.android.provider.WebAuthProvider;
import com.dranonia.carfaxforpolice.login.LoginService;
import com.dranonia.carfaxforpolice.login.loginUser.LoginUser;
import com.dranonia.carfaxforpolice.network.API;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in start for tests of the screens after sign-in: a password login against the
 * stand-in backend, stored by the app's LoginService as a user who accepted the terms before.
 */
public final class TestSession {
    private TestSession() {
    }

    public static LoginUser signIn(String email, String password) throws Exception {
        TestBackend.server();
        String json = API.getCsiService().login(email, password).execute().body().string();
        LoginUser user = LoginService.INSTANCE.parseLoginUser(json);
        Settings.getInstance().setAcceptedTerms();
        LoginService.INSTANCE.updateSettings(user, LoginService.INSTANCE.getAppUserWithoutToken(json), user.getAuthToken());
        return user;
    }

    /** A browser on the device, which the Auth0 SDK needs before it opens the tenant's pages. */
    public static void installBrowser(PackageManager packageManager) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "org.example.browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        shadowOf(packageManager).addResolveInfoForIntent(web, browser);
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(web).addCategory(Intent.CATEGORY_BROWSABLE), browser);
    }

    /** Plays the browser on a page the SDK opened: the tenant's redirect is handed back to the app. */
    public static boolean browse(String url) throws Exception {
        HttpURLConnection tenant = (HttpURLConnection) new URL(url).openConnection();
        tenant.setInstanceFollowRedirects(false);
        return WebAuthProvider.resume(new Intent(Intent.ACTION_VIEW, Uri.parse(tenant.getHeaderField("Location"))));
    }
}
