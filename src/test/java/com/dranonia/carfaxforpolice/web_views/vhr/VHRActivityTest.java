package com.dranonia.carfaxforpolice.web_views.vhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.dranonia.carfaxforpolice.Config;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.TestSession;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The VHR screen for the VIN the dashboard passes. Robolectric's WebView runs no JavaScript, so the
 * run answers the page's scripts and calls the page's bridge itself.
 */
@RunWith(RobolectricTestRunner.class)
public class VHRActivityTest {

    @Test
    public void showsTheVhrPageForTheVinWithTheSession() throws Exception {
        TestSession.signIn("la.officer@agency.test", "Patrol-LA-1");
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), VHRActivity.class)
                .putExtra("VHR_VIN", "1FTEW1EP5JFA00001");
        VHRActivity vhr = Robolectric.buildActivity(VHRActivity.class, intent).setup().get();
        WebView webView = vhr.findViewById(AppConstants.VHR_WEBVIEW_ID);
        ShadowWebView page = shadowOf(webView);
        assertEquals(Config.APP_VHR_BASE_URL + "1FTEW1EP5JFA00001", page.getLastLoadedUrl());

        // An empty session storage gets the token and the user, then the page is loaded again.
        page.getWebViewClient().onPageStarted(webView, page.getLastLoadedUrl(), null);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(page.getLastEvaluatedJavascript().contains("'authToken','" + Settings.getInstance().getAuthToken() + "'"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(1, page.getReloadInvocations());

        // The page hands over a newer token: it is stored and given back to the page.
        ((VHRListener) page.getJavascriptInterface("jsMessageHandler")).replaceToken("fresh-token");
        ShadowLooper.idleMainLooper();
        assertEquals("fresh-token", Settings.getInstance().getAuthToken());
        assertTrue(page.getLastEvaluatedJavascript().contains("'authToken','fresh-token'"));

        // A page of another site reached from the report gets neither the session nor the bridge.
        page.getWebViewClient().onPageStarted(webView, "https://elsewhere.example/", null);
        assertFalse(page.getLastEvaluatedJavascript().contains("getItem"));
        ((VHRListener) page.getJavascriptInterface("jsMessageHandler")).replaceToken("foreign-token");
        assertEquals("fresh-token", Settings.getInstance().getAuthToken());
    }
}
