/*
 * Robolectric tests of the dashboard's DeX tab, a WebView page that talks to the app through a
 * JavaScript interface. setup signs in, selects the DeX tab, finds the DeXFragment and its
 * WebView, and replays the page start the fragment reacts to. Each test then plays the page: post
 * hands a JSON message to the interface named jsMessageHandler. The test reads the app's answer
 * from the shadow's last evaluated script or last loaded URL, or from the activity the dashboard
 * starts. DebuggingWebView records remote-debugging calls for the tests that enable it, and
 * request builds the minimal WebResourceRequest that the error callbacks need.
 */
package com.dranonia.carfaxforpolice.web_views.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dranonia.carfaxforpolice.Config;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.TestBackend;
import com.dranonia.carfaxforpolice.TestSession;
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity;
import com.dranonia.carfaxforpolice.web_views.scanner.WebScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The dashboard's DeX tab against the stand-in. Robolectric's WebView runs no JavaScript, so the
 * run plays the page: it posts the page's messages to the fragment's JavaScript interface and
 * reads what the app sends back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class DeXFragmentTest {

    /**
     * Built in setup; the tests send permission results and activity results to it.
     */
    private DashBoardActivity dashboard;
    /**
     * The fragment under test; printingWebView is read from it directly.
     */
    private DeXFragment dex;
    /**
     * The DeX page's WebView; the test passes it to the fragment's clients as the view argument.
     */
    private WebView webView;
    /**
     * Robolectric's shadow of webView, which records loads, evaluated scripts, history and reload
     * calls.
     */
    private ShadowWebView page;

    @Before
    public void openDexTab() throws Exception {
        // Makes sure the test server runs before sign-in.
        TestBackend.server();
        TestSession.signIn("la.officer@agency.test", "Patrol-LA-1");
        dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        // Selecting the bottom-navigation item is what adds the fragment; draining the looper lets
        // that transaction commit before the lookup.
        dashboard.getBottomNavigationView().setSelectedItemId(R.id.action_dex);
        ShadowLooper.idleMainLooper();
        // The fragment sits in the activity's container under the support fragment manager.
        dex = (DeXFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
        webView = dex.getView().findViewById(R.id.driver_exchange);
        page = shadowOf(webView);
        // The WebView starts the page it loads.
        page.getWebViewClient().onPageStarted(webView, page.getLastLoadedUrl(), null);
    }

    /** Records what the app asks of WebView remote debugging (Robolectric's WebView ignores it). */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Static because Robolectric routes the static WebView method to this static shadow
         * method. It stays null until the app calls it, so the FALSE check also proves the call
         * happened.
         */
        public static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // Only records the requested value; nothing else is done with it.
            debugging = enabled;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DebuggingWebView.class)
    public void releaseBuildKeepsRemoteDebuggingOff() {
        // Comparing with Boolean.FALSE means a null flag, one the app never set, fails too.
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
    }

    @Test
    public void tabLoadsTheDexPageWithTheSession() {
        // The fragment's first load is the DeX base URL.
        assertEquals(Config.APP_DEX_BASE_URL, page.getLastLoadedUrl());
        // Starting the DeX page makes the fragment read the page's stored user. Feeding the
        // callback "null", the value of a missing item, makes the fragment write the token and the
        // user.
        page.getWebViewClient().onPageStarted(webView, Config.APP_DEX_BASE_URL, null);
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastEvaluatedJavascript().contains("sessionStorage.getItem('appUser')"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        String script = page.getLastEvaluatedJavascript();
        // The stored token must be written under authToken, in the exact single-quoted form the
        // script uses.
        assertTrue(script.contains("'authToken','" + Settings.getInstance().getAuthToken() + "'"));
        assertTrue(script.contains("'appUser','{") && script.contains("la.officer@agency.test"));
        // Completing the write's callback makes the fragment reload the page exactly once so the
        // page picks up the session.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void foreignPageGetsNeitherTheSessionNorTheBridge() throws Exception {
        String token = Settings.getInstance().getAuthToken();
        // A page from another origin must get no session-storage script.
        page.getWebViewClient().onPageStarted(webView, "https://elsewhere.example/", null);
        ShadowLooper.idleMainLooper();
        assertFalse(page.getLastEvaluatedJavascript().contains("sessionStorage"));
        // While a page of another origin is loaded, a token message through the bridge must be
        // ignored and leave the stored token unchanged.
        post("{'type':'updateCfxToken','data':'foreign-token'}");
        assertEquals(token, Settings.getInstance().getAuthToken());
    }

    @Test
    public void tokenUpdateIsStoredAndGivenToThePage() throws Exception {
        // A token update is saved in Settings and written back into the page's session storage
        // under authToken.
        post("{'type':'updateCfxToken','data':'fresh-token'}");
        assertEquals("fresh-token", Settings.getInstance().getAuthToken());
        assertTrue(page.getLastEvaluatedJavascript().contains("sessionStorage.setItem('authToken','fresh-token')"));

        // An unreadable message (data not a string) is dropped, not a crash of the bridge.
        post("{'type':'updateCfxToken','data':{'token':1}}");
        assertEquals("fresh-token", Settings.getInstance().getAuthToken());
    }

    @Test
    public void expiredTokenShowsTheReloginDialog() throws Exception {
        // The page reporting an expired token opens the relogin dialog in the framework fragment
        // manager; pending transactions are run first so the lookup can see it.
        post("{'type':'cfxTokenExpired'}");
        dashboard.getFragmentManager().executePendingTransactions();
        assertNotNull(dashboard.getFragmentManager().findFragmentByTag("errorDialog"));
    }

    @Test
    public void printLoadsTheReportPrintsItAndTellsThePage() throws Exception {
        // The report lies under the DeX base URL.
        String reportUrl = Config.APP_DEX_BASE_URL + "report/7";
        post("{'type':'dexPrintInit','url':'" + reportUrl + "'}");
        // Printing uses a second WebView held in printingWebView, loaded with the requested report
        // URL.
        ShadowWebView printPage = shadowOf(dex.printingWebView);
        assertEquals(reportUrl, printPage.getLastLoadedUrl());

        // The print WebView registers its own jsMessageHandler; calling printOnReportReady
        // reflectively plays the report page saying it is ready.
        Object bridge = printPage.getJavascriptInterface("jsMessageHandler");
        Method printOnReportReady = bridge.getClass().getMethod("printOnReportReady", String.class);
        // setAccessible lets the reflective call through even if the bridge's class is not public.
        printOnReportReady.setAccessible(true);
        printOnReportReady.invoke(bridge, "{\"type\":\"dexPrintReport\"}");
        ShadowLooper.idleMainLooper();
        // Robolectric has no print service: PrintManager.print logs that it is unavailable.
        assertFalse(ShadowLog.getLogsForTag("PrintManager").isEmpty());
        // After printing, the DeX page gets a dexPrintFinished message naming CFX_PRINT; the
        // script ends with the DeX base URL as its last argument.
        String reply = page.getLastEvaluatedJavascript();
        assertTrue(reply, reply.contains("dexPrintFinished") && reply.contains("CFX_PRINT"));
        assertTrue(reply, reply.endsWith("\"" + Config.APP_DEX_BASE_URL + "\")"));
    }

    @Test
    public void locationRequestIsAnsweredWithAFixOrAnError() throws Exception {
        // A location request first asks for fine location; both results are then answered as
        // denied.
        post("{'type':'redirectLocation'}");
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // A denial is reported through the page's error callback, loaded as a javascript: URL.
        assertEquals("javascript: navigator.geolocation.onErrorCallback();", page.getLastLoadedUrl());

        // With the permission granted up front and the network provider enabled, the second
        // request goes straight to listening for a fix.
        shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = dashboard.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        post("{'type':'redirectLocation'}");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.45);
        fix.setLongitude(-91.19);
        // The fix's latitude 30.45 and longitude -91.19 reach the page unchanged, as the success
        // callback's two arguments.
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals("javascript: navigator.geolocation.onSuccessCallback(30.45, -91.19)", page.getLastLoadedUrl());
    }

    @Test
    public void cameraPermissionIsAnsweredToThePage() throws Exception {
        // A camera request prompts for CAMERA; a denial resolves the page's promise with false.
        post("{'type':'cameraPermission'}");
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastLoadedUrl().endsWith("window.androidResolve(false)"));

        shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, a new request resolves with true at once, without a
        // prompt.
        post("{'type':'cameraPermission'}");
        assertTrue(page.getLastLoadedUrl().endsWith("window.androidResolve(true)"));

        // The page's camera (getUserMedia) is granted for the DeX origin only.
        List<String> answers = new ArrayList<>();
        // Two video-capture requests, from the DeX origin and from another origin, each record the
        // fragment's answer. The expected order grant, deny shows only the DeX origin is allowed.
        for (String origin : new String[]{Config.APP_DEX_BASE_URL, "https://elsewhere.example/"}) {
            page.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant"); }
                public void deny() { answers.add("deny"); }
            });
        }
        // Lets any answer the chrome client posts run before the list is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("grant", "deny"), answers);
    }

    @Test
    public void nativeScannerResultOrCloseIsPostedToThePage() throws Exception {
        // The scanner is started for a result. The test builds it from that same intent and plays
        // a VIN result through its bridge.
        post("{'type':'runNativeScanner'}");
        Intent scannerIntent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(WebScannerActivity.class.getName(), scannerIntent.getComponent().getClassName());

        WebScannerActivity scanner = Robolectric.buildActivity(WebScannerActivity.class, scannerIntent).setup().get();
        Object bridge = shadowOf((WebView) scanner.findViewById(R.id.scanner_webview)).getJavascriptInterface("jsMessageHandler");
        Method getMessage = bridge.getClass().getMethod("getMessage", String.class);
        getMessage.setAccessible(true);
        getMessage.invoke(bridge, "{\"type\":\"RESULT\",\"value\":{\"documentType\":\"VIN\",\"vin\":\"1FTFW1E50JFA00001\"}}");
        // Hands the scanner's result code and intent to the dashboard as the framework would; the
        // VIN must reach the page in a nativeScannerResult script.
        shadowOf(dashboard).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();
        String reply = page.getLastEvaluatedJavascript();
        assertTrue(reply, reply.contains("nativeScannerResult") && reply.contains("1FTFW1E50JFA00001"));

        post("{'type':'runNativeScanner'}");
        // A cancelled scan with no data must tell the page the scanner closed.
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastEvaluatedJavascript().contains("onCloseNativeScanner"));
    }

    @Test
    public void backWalksTheWebHistoryBeforeLeaving() {
        // Two history entries let the WebView go back. The first back goes back in the page
        // instead of leaving; the second back, with no earlier entry, finishes the dashboard.
        page.pushEntryToHistory(Config.APP_DEX_BASE_URL);
        page.pushEntryToHistory(Config.APP_DEX_BASE_URL + "reports");
        dashboard.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(dashboard.isFinishing());
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void loadErrorOffersReloadOrTheReportsTab() {
        // The failing request is for a page that is not the DeX page; request marks it as not in
        // the main frame.
        page.pushEntryToHistory(Config.CFP_FRONTEND_URL + "app/other");
        page.getWebViewClient().onReceivedError(webView, request(Config.CFP_FRONTEND_URL + "app/other"), null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The error dialog shows the DeX load-error message.
        assertEquals(dashboard.getString(R.string.http_driver_exchange_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Reload loads the DeX base URL, not the page that failed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Config.APP_DEX_BASE_URL, page.getLastLoadedUrl());

        // The same failure again; this time the negative button moves the bottom navigation to the
        // reports tab.
        page.pushEntryToHistory(Config.CFP_FRONTEND_URL + "app/other");
        page.getWebViewClient().onReceivedError(webView, request(Config.CFP_FRONTEND_URL + "app/other"), null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.action_dranonia_reports, dashboard.getBottomNavigationView().getSelectedItemId());
    }

    @Test
    public void fileFieldGetsThePickedPhoto() {
        // With the camera permission granted, the file chooser is expected to start without a
        // permission prompt.
        shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A one-element array, so the lambda can store the URIs it receives.
        Uri[][] picked = new Uri[1][];
        // The chooser parameters are null; the fragment answers by starting an ACTION_CHOOSER
        // intent for a result.
        page.getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, null);
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri photo = Uri.parse("content://media/external/images/media/12");
        // A result that carries a data URI reaches the page's callback as its first and only
        // element.
        shadowOf(dashboard).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0][0]);

        // A camera app, but no storage to put its photo in: the gallery is still offered.
        ResolveInfo camera = new ResolveInfo();
        // Registers a camera app for image capture, so the fragment finds an activity that can
        // take a photo.
        camera.isDefault = true;
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "Camera";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "org.example.camera";
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // With storage in an unknown state no file can be made for the photo, so the chooser gets
        // no extra initial intents. A picked gallery image still reaches the callback.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        page.getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, null);
        chooser = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        shadowOf(dashboard).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0][0]);
    }

    /**
     * Plays one page message. Single quotes let messages be written inline here; every one becomes
     * a double quote, so a value cannot contain an apostrophe. The method is called reflectively
     * on the bridge registered as jsMessageHandler, and the main looper is drained so the work it
     * posts has run.
     */
    private void post(String message) throws Exception {
        Object bridge = page.getJavascriptInterface("jsMessageHandler");
        Method getMessage = bridge.getClass().getMethod("getMessage", String.class);
        getMessage.setAccessible(true);
        getMessage.invoke(bridge, message.replace('\'', '"'));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A minimal request for the error callbacks: a GET of url, not in the main frame, with no
     * redirect, gesture or headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
