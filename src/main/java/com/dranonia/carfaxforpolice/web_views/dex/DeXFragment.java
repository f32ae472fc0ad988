/*
 * Hosts the driver exchange web dashboard in a WebView and links it to native features. At the
 * start of each page load, flags are set on window. Pages from the dashboard origin also get a
 * window.webkit.messageHandlers shim that forwards posted messages to
 * JavaScriptInterface.getMessage and on to DeXMessageHandler, which was built with this fragment
 * as its DeXListener. The listener methods handle token replacement, printing, logout, location,
 * camera and the scanner. Permission results and activity results go back to the page through the
 * geolocation, camera and photo helpers or DeXMessageHandler.postMessage. Printing loads the URL
 * in a separate WebView and starts the job only when that page posts a print-ready message.
 */
package com.dranonia.carfaxforpolice.web_views.dex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dranonia.carfaxforpolice.BuildConfig;
import com.dranonia.carfaxforpolice.Config;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.WebViewUtils;
import com.dranonia.carfaxforpolice.ecrash.ui.report.RequestCodes;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.dranonia.carfaxforpolice.login.ReloginDialogFragment;
import com.dranonia.carfaxforpolice.web_views.CameraPermissionHandler;
import com.dranonia.carfaxforpolice.web_views.dex.model.DeXNativeMessage;
import com.dranonia.carfaxforpolice.web_views.dex.model.DeXNativeMessageType;
import com.dranonia.carfaxforpolice.web_views.dex.model.DeXWebMessage;
import com.dranonia.carfaxforpolice.web_views.dex.model.DeXWebMessageType;
import com.dranonia.carfaxforpolice.web_views.interfaces.OnBackPressed;
import com.dranonia.carfaxforpolice.web_views.scanner.WebScannerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.newrelic.agent.android.NewRelic;

import java.util.HashMap;
import java.util.Map;

/**
 * Both web views here turn on JavaScript, so the lint warning for that setting is suppressed for
 * the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DeXFragment extends Fragment implements DeXListener, OnBackPressed {

    private final String PRINT_DATA_SOURCE = "CFX_PRINT";
    private final String DOCUMENT_NAME = "DeX Report Document";
    private final String JAVASCRIPT_OBJ = "jsMessageHandler";
    private final String errorDialogTag = "errorDialog";
    private final String googleApiUrlPart = "google";
    /**
     * This one URL serves as the first page, the page reloaded by the error dialog's retry, and
     * the reference origin for every same-origin check.
     */
    private final String DEX_DASHBOARD_URL = Config.APP_DEX_BASE_URL;

    /**
     * onRequestPermissionsResult tells results apart by these codes. They must stay distinct from
     * each other and from PhotoPickerHelper's camera request code.
     */
    private final Integer LOCATION_PERMISSION_REQUEST_CODE = 1;
    private final Integer CAMERA_PERMISSION_REQUEST_CODE = 2;

    /**
     * Kept as a field because the print bridge reads it after its page loads. Each print request
     * replaces it.
     */
    WebView printingWebView;
    WebView webView;

    private BottomNavigationView bottomNavigationView;
    private DeXMessageHandler deXMessageHandler;
    private GeolocationHandler geolocationHandler;
    private CameraPermissionHandler cameraPermissionHandler;
    private PhotoPickerHelper photoPickerHelper;
    // Set when a page starts; the bridge answers the dashboard's own pages only.
    private volatile boolean dashboardPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This stays null if the fragment is not attached yet. toggleBottomNavigation then does
        // nothing.
        if (getActivity() != null) {
            bottomNavigationView = getActivity().findViewById(R.id.bottom_navigation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Remote debugging of page contents is on only in debug builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        View view = inflater.inflate(R.layout.driver_exchange, container, false);
        webView = view.findViewById(R.id.driver_exchange);
        deXMessageHandler = new DeXMessageHandler(webView, this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setUserAgentString("Android PCA Mobile App/" + Settings.getInstance().getAppVersion());
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // The page sees this object as the global jsMessageHandler. The shim injected in
        // onPageStarted calls its getMessage.
        webView.addJavascriptInterface(new JavaScriptInterface(), JAVASCRIPT_OBJ);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Page requests such as camera access are granted in full only to the dashboard
                // origin, and denied for any other origin. The decision is made on the UI thread.
                getActivity().runOnUiThread(() -> {
                    if (isDashboardOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true takes ownership of filePathCallback. The picker answers it later
                // through onActivityResult, or through the denied-permission path in
                // onRequestPermissionsResult.
                photoPickerHelper.pickPhoto(filePathCallback, getContext());
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The origin check is made here, before posting, so the flag and the posted work
                // both reflect the page that is starting now.
                boolean isDashboardPage = isDashboardOrigin(Uri.parse(url));
                dashboardPage = isDashboardPage;
                // The window flags are set for every page. The shim and session data are added
                // only when the page is on the dashboard origin.
                webView.post(() -> {
                    webView.evaluateJavascript("javascript:" +
                            " window.webkit={messageHandlers:{jsMessageHandler:{}}};" +
                            "window.cfxScannerEnabled=true, " +
                            "window.cfxMobileApp=true; " +
                            "window.cfxMobileAppLocationReady=true; " +
                            "window.cfxWebScanner=true;", null
                    );
                    // Session data and the bridge go to the dashboard's own pages only
                    if (!isDashboardPage) return;

                    // Route window.webkit message posts from the page to the native handler
                    webView.loadUrl("javascript: " +
                            "window.webkit.messageHandlers.jsMessageHandler.postMessage = function(message) { " +
                            "jsMessageHandler.getMessage(message) }"
                    );
                    // evaluateJavascript returns the JSON text "null" when the stored value is
                    // absent. In that case the user is written into session storage and the page
                    // reloads once the write finishes. After the reload the value exists, so this
                    // does not repeat.
                    webView.evaluateJavascript(WebViewUtils.INSTANCE.getScriptForGettingSessionStorage(), result -> {
                        if (result.equals("null")) {
                            webView.evaluateJavascript(WebViewUtils.INSTANCE.getScriptForSettingSessionStorage(), (ignored) -> {
                                webView.reload();
                            });
                        }
                    });
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Each finished page gets navigator overrides so that geolocation and camera calls
                // reach the native handlers.
                webView.loadUrl("javascript: " + geolocationHandler.getScriptToOverrideNavigator(), null);
                webView.loadUrl("javascript: " + cameraPermissionHandler.getScriptToOverrideNavigator(), null);

                // The bottom navigation shows only while the URL contains "dexdashboard" in any
                // letter case, and hides elsewhere.
                toggleBottomNavigation(isUserInDexDashboard(url));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // No dialog appears when the fragment is hidden, when the current page is the
                // dashboard itself, or when the failing request's URL contains "google".
                boolean isWebViewVisible = isVisible();

                if (!isWebViewVisible || isUserInDexDashboard(view.getUrl()) || isGoogleApiError(request))
                    return;

                showErrorWhileWebViewLoading();
            }

            // This is a plain substring test on the whole request URL, so any URL containing
            // "google" anywhere matches.
            private boolean isGoogleApiError(WebResourceRequest request) {
                return request.getUrl()
                        .toString()
                        .contains(googleApiUrlPart);
            }

        });

        // Loading only starts here. Page callbacks run later on the main thread, after the three
        // handlers below have been assigned.
        webView.loadUrl(DEX_DASHBOARD_URL);
        geolocationHandler = new GeolocationHandler(getContext(), webView);
        cameraPermissionHandler = new CameraPermissionHandler(webView);
        photoPickerHelper = new PhotoPickerHelper(this);

        return view;
    }

    /**
     * The test is a case-insensitive substring match on the full URL.
     */
    private boolean isUserInDexDashboard(String url) {
        return url.toLowerCase().contains("dexdashboard");
    }

    private boolean isDashboardOrigin(Uri origin) {
        return WebViewUtils.INSTANCE.isSameOrigin(origin, DEX_DASHBOARD_URL);
    }

    /**
     * The work is posted because this can be reached from the bridge thread, while
     * evaluateJavascript must run on the UI thread.
     */
    private void setUserInSessionStorage() {
        webView.post(() -> {
            webView.evaluateJavascript(WebViewUtils.INSTANCE.getScriptForSettingSessionStorage(), null);
        });
    }

    private void toggleBottomNavigation(boolean show) {
        if (bottomNavigationView != null) {
            if (show) {
                bottomNavigationView.setVisibility(View.VISIBLE);
            } else {
                bottomNavigationView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back presses move through the WebView's history first. Returning false lets the host
        // handle the press once no history remains.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bottom navigation is restored because dashboard pages may have hidden it.
        toggleBottomNavigation(true);
    }

    /**
     * The token is stored, then copied into the page's session storage. Any exception is recorded
     * as a New Relic custom event instead of being thrown to the caller.
     */
    @Override
    public void replaceToken(String token) {
        try {
            Settings.getInstance().setAuthToken(token);
            setUserInSessionStorage();
        } catch (Exception e) {
            NewRelic.recordCustomEvent("tokenUpdateException", new HashMap<String, Object>() {{
                put("Data", "Error while parsing message from webView to JSON");
            }});
        }
    }

    @Override
    public void printCurrentPage(String url) {
        // Posted to the UI thread because the WebView must be created there, and the caller may be
        // on the bridge thread.
        webView.post(() -> {
            printingWebView = new WebView(getActivity());

            WebSettings printingWebViewSettings = printingWebView.getSettings();
            printingWebViewSettings.setJavaScriptEnabled(true);
            printingWebViewSettings.setDomStorageEnabled(true);
            printingWebViewSettings.setUserAgentString(
                    "Android PCA Mobile App/" + Settings.getInstance().getAppVersion());

            // The global name is the same jsMessageHandler, but this object only has
            // printOnReportReady, so the print page's posts reach the print path.
            printingWebView.addJavascriptInterface(new PrintWebViewJavaScriptInterface(), JAVASCRIPT_OBJ);
            printingWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The shim is installed on every page start in the print view. There is no
                    // origin check, and no session data is set.
                    webView.post(() -> {
                        printingWebView.evaluateJavascript("javascript:" +
                                        " window.webkit={messageHandlers:{jsMessageHandler:{}}};" +
                                        "window.cfxMobileApp=true;",
                                null
                        );

                        // Route window.webkit message posts from the page to the print handler
                        printingWebView.loadUrl("javascript: " +
                                "window.webkit.messageHandlers.jsMessageHandler.postMessage = function(message) { " +
                                "jsMessageHandler.printOnReportReady(message) }"
                        );
                    });
                }
            });
            printingWebView.loadUrl(url);
        });
    }

    @Override
    public void logout() {
        // The relogin dialog is shown through the activity's framework fragment manager.
        ReloginDialogFragment relogin = new ReloginDialogFragment();
        relogin.show(getActivity().getFragmentManager(), errorDialogTag);
    }

    private void showErrorWhileWebViewLoading() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setCancelable(false)
                .setMessage(R.string.http_driver_exchange_error_message)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // The positive button retries the dashboard. The negative button shows the
                    // bottom navigation again and simulates a tap on the reports tab.
                    webView.loadUrl(DEX_DASHBOARD_URL);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    toggleBottomNavigation(true);
                    View navigationViewButton = bottomNavigationView.findViewById(R.id.action_dranonia_reports);
                    if (navigationViewButton != null) {
                        navigationViewButton.performClick();
                    }
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    @Override
    public void getLocation() {
        // Permission is requested only when neither fine nor coarse location is granted. If either
        // one is held, the location is fetched straight away.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            geolocationHandler.getLocation();
        }
    }

    @Override
    public void getCameraPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            cameraPermissionHandler.onAllow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Each branch checks only the first grant result. For location that is FINE, so a grant of
        // [DENIED, GRANTED] for approximate location only leads to returnError.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                geolocationHandler.getLocation();
            } else {
                geolocationHandler.returnError();
            }
        }

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionHandler.onAllow();
            } else {
                cameraPermissionHandler.onRefuse();
            }
        }

        // Granting shows the photo picker. Denial reports an unsuccessful pick with no data.
        if (requestCode == PhotoPickerHelper.DEX_PHOTOS_CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photoPickerHelper.showPicker();
            } else {
                photoPickerHelper.onPhotoPicked(null, false);
            }
        }
    }

    /**
     * Opens the app's document scanner; onActivityResult posts what it read, or its closing, back
     * to the page.
     */
    @Override
    public void runNativeScanner() {
        // Posted so the activity launch runs on the main thread even when this is called from the
        // bridge thread.
        webView.post(() -> startActivityForResult(new Intent(getActivity(), WebScannerActivity.class),
                RequestCodes.SCANNER_REQUEST_CODE.getCode()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCodes.SCANNER_REQUEST_CODE.getCode()) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The scanner's raw JSON is parsed into a generic Map and sent as
                // nativeScannerResult. A cancel, or a result with no data, sends
                // onCloseNativeScanner instead.
                Map value = new Gson().fromJson(data.getStringExtra(AppConstants.IntentExtras.SCANNER_PARSED_DOCUMENT_RAW_KEY), Map.class);
                deXMessageHandler.postMessage(new DeXNativeMessage<>(DeXNativeMessageType.nativeScannerResult, value));
            } else {
                deXMessageHandler.postMessage(new DeXNativeMessage<>(DeXNativeMessageType.onCloseNativeScanner, null));
            }
        }

        if (requestCode == RequestCodes.INPUT_FILE_REQUEST_CODE.getCode()) {
            // The success flag and data go to the picker, which answers the callback it took in
            // onShowFileChooser. The data may be null on cancel.
            photoPickerHelper.onPhotoPicked(data, resultCode == Activity.RESULT_OK);
        }
    }

    /**
     * WebView calls these methods on its own bridge thread, not on the UI thread.
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public void getMessage(String message) {
            // Messages are ignored unless the current page started on the dashboard origin. A null
            // from parsing is also skipped.
            if (!dashboardPage) return;
            DeXWebMessage webMessage = deXMessageHandler.getMessage(message);
            if (webMessage != null) deXMessageHandler.handleMessage(webMessage);
        }
    }

    private class PrintWebViewJavaScriptInterface {

        @JavascriptInterface
        public void printOnReportReady(String message) {
            // Posted to the main thread because it touches printingWebView and the activity.
            webView.post(() -> {
                DeXWebMessage webMessage = deXMessageHandler.getMessage(message);

                // Only dexPrintReport starts printing, and any other message is dropped.
                // dexPrintFinished is sent once print() hands the job to the print framework, not
                // when output completes. It is tagged CFX_PRINT and goes to the main page.
                if (webMessage != null && webMessage.getType() == DeXWebMessageType.dexPrintReport) {
                    PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

                    String jobName = DOCUMENT_NAME;
                    PrintDocumentAdapter printDocumentAdapter =
                            new PrintDocumentAdapterWrapper(
                                    printingWebView.createPrintDocumentAdapter(jobName),
                                    printingWebView
                            );
                    printManager.print(jobName, printDocumentAdapter, new PrintAttributes.Builder().build());

                    DeXNativeMessage<Object> deXNativeMessage =
                            new DeXNativeMessage<>(DeXNativeMessageType.dexPrintFinished);
                    deXNativeMessage.setDataSource(PRINT_DATA_SOURCE);
                    deXMessageHandler.postMessage(deXNativeMessage);
                }
            });
        }
    }
}
