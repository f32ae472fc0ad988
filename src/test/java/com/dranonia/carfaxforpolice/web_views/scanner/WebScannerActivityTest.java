/*
 * Robolectric tests of the document scanner opened from a crash report's scan button. openReport
 * signs in, creates a report through the eCrash service and opens CrashReportActivity for it.
 * openScanner presses the scan button, builds WebScannerActivity from the started intent and waits
 * for its page to load. post plays the page's messages through the scanner's JavaScript interface,
 * and scanIntoReport hands the scanner's result back to the report and waits for the filled form.
 * All the helpers share the report field, so calls with null credentials keep working on the
 * report already open.
 */
package com.dranonia.carfaxforpolice.web_views.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.dranonia.carfaxforpolice.Config;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.TestBackend;
import com.dranonia.carfaxforpolice.TestSession;
import com.dranonia.carfaxforpolice.ecrash.pojo.CreateReport;
import com.dranonia.carfaxforpolice.ecrash.pojo.NewReport;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.SelectPartyTypeActivity;
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.StatePartyTypeFactory;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.network.scanner.ScannerAPI;
import com.dranonia.carfaxforpolice.web_views.dex.DeXFragmentTest;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.Vin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The document scanner from a report against the stand-in: the page is played by posting its
 * messages to the scanner's JavaScript interface (Robolectric's WebView runs no JavaScript).
 */
@RunWith(RobolectricTestRunner.class)
public class WebScannerActivityTest {

    /**
     * A driver licence result; %s is the document's state, filled in by String.format, and post
     * turns the single quotes into JSON double quotes.
     */
    private static final String LICENCE = "{'type':'RESULT','value':{'documentType':'DRIVER_LICENSE','firstName':'Ann',"
            + "'lastName':'Baker','state':'%s','street':'1 Main St','city':'Springfield','zipCode':'80202','sex':'F',"
            + "'dateOfBirth':631152000000,'idNumber':'D1234567'}}";
    /**
     * A vehicle registration result with the state as %s, used the same way as the licence.
     */
    private static final String REGISTRATION = "{'type':'RESULT','value':{'documentType':'VEHICLE_REGISTRATION',"
            + "'vin':'1FTFW1E50JFA00001','year':'2018','make':'FORD','model':'F150','plateNumber':'ABC123','state':'%s',"
            + "'firstName':'Ann','lastName':'Baker','street':'1 Main St','city':'Springfield','zipCode':'70801',"
            + "'expiryDate':'2026-05-01T00:00:00'}}";

    /**
     * Set by openReport and read by every other helper; calls with null credentials reuse it.
     */
    private CrashReportActivity report;

    @Before
    public void startBackend() {
        TestBackend.server();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DeXFragmentTest.DebuggingWebView.class)
    public void scanButtonOpensTheScannerPageAndAnswersItsMessages() throws Exception {
        WebScannerActivity scanner = openScanner("co.officer@agency.test", "Patrol-CO-1", "CO");
        // The flag is recorded by the DeX test's shadow, enabled for this test by the Config
        // annotation.
        assertEquals(Boolean.FALSE, DeXFragmentTest.DebuggingWebView.debugging); // a release build
        ShadowWebView page = shadowOf((WebView) scanner.findViewById(R.id.scanner_webview));
        // The page is loaded as data with the frontend URL as its base; that data must contain
        // SCANNER_READY.
        assertEquals(Config.CFP_FRONTEND_URL, page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("SCANNER_READY"));

        post(scanner, "{'type':'cameraPermission'}");
        // The scanner asks for the camera with request code 2, and the test answers with that code
        // directly.
        assertEquals(2, shadowOf(scanner).getLastRequestedPermission().requestCode);
        scanner.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastLoadedUrl().contains("androidResolve(true)"));

        // The switch and torch messages make their buttons visible; SCANNER_READY then makes the
        // activity tell the page to start the preview.
        post(scanner, "{'type':'SWITCH_SUPPORTED'}");
        post(scanner, "{'type':'TORCH_SUPPORTED','value':true}");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.switch_camera).getVisibility());
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.flash).getVisibility());
        post(scanner, "{'type':'SCANNER_READY'}");
        assertTrue(page.getLastEvaluatedJavascript().contains("START_PREVIEW"));
        scanner.findViewById(R.id.flash).performClick();
        ShadowLooper.idleMainLooper();
        // matches requires SET_TORCH followed somewhere later by true in the last script.
        assertTrue(page.getLastEvaluatedJavascript().matches(".*SET_TORCH.*true.*"));

        scanner.findViewById(R.id.switch_camera).performClick();
        ShadowLooper.idleMainLooper();
        // Switching camera sends CHANGE_DEVICE and shows the footer progress bar until the page
        // reports that the change completed.
        assertTrue(page.getLastEvaluatedJavascript().contains("CHANGE_DEVICE"));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.pbFooterLoading).getVisibility());
        post(scanner, "{'type':'CHANGE_DEVICE_COMPLETED'}");
        assertEquals(View.GONE, scanner.findViewById(R.id.pbFooterLoading).getVisibility());
    }

    @Test
    public void resultMessageReturnsTheParsedDocument() throws Exception {
        WebScannerActivity scanner = openScanner("co.officer@agency.test", "Patrol-CO-1", "CO");
        // A licence result finishes the scanner with RESULT_OK and puts the parsed DriverLicense
        // under SCANNER_PARSED_DOCUMENT_KEY.
        post(scanner, String.format(LICENCE, "CO"));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        DriverLicense licence = shadowOf(scanner).getResultIntent().getParcelableExtra("SCANNER_PARSED_DOCUMENT_KEY");
        assertEquals("Baker", licence.getLastName());

        // Null arguments reopen the scanner from the same report; a VIN result is returned as a
        // Vin.
        scanner = openScanner(null, null, null);
        post(scanner, "{'type':'RESULT','value':{'documentType':'VIN','vin':'1FTFW1E50JFA00001','make':'FORD'}}");
        Vin vin = shadowOf(scanner).getResultIntent().getParcelableExtra("SCANNER_PARSED_DOCUMENT_KEY");
        assertEquals("1FTFW1E50JFA00001", vin.getVin());
    }

    @Test
    public void scannedDocumentsFillTheFormsInADefaultState() throws Exception {
        scanIntoReport("co.officer@agency.test", "Patrol-CO-1", "CO", String.format(LICENCE, "CO"));
        // For CO, a licence fills the default driver form.
        assertEquals("DefaultDriverFormFragment", currentForm().getClass().getSimpleName());
        assertEquals("Ann", field(R.id.firstName_editText));
        assertEquals("D1234567", field(R.id.license_number_edittext));

        // The second scan reuses the report; a registration switches it to the default vehicle
        // form.
        scanIntoReport(null, null, null, String.format(REGISTRATION, "CO"));
        assertEquals("DefaultVehicleFormFragment", currentForm().getClass().getSimpleName());
        assertEquals("1FTFW1E50JFA00001", field(R.id.vin_editText));
        assertEquals("Baker", field(R.id.lastName_editText));
    }

    @Test
    public void scannedDocumentsFillTheFormsInLouisianaAndListTheFilledFields() throws Exception {
        scanIntoReport("la.officer@agency.test", "Patrol-LA-1", "LA", String.format(LICENCE, "LA"));
        assertEquals("Ann", field(R.id.firstName_editText));
        // For LA, filling the form is followed by a dialog that starts with the check-fields
        // message and lists the filled fields, among them the state.
        assertTrue(dialogMessage().startsWith(report.getString(R.string.check_fields_message)));
        assertTrue(dialogMessage().contains(report.getString(R.string.hint_driver_state)));

        scanIntoReport(null, null, null, String.format(REGISTRATION, "LA"));
        assertEquals("VehicleFormFragmentLA", currentForm().getClass().getSimpleName());
        assertEquals("1FTFW1E50JFA00001", field(R.id.vin_editText));
        assertTrue(dialogMessage().contains(report.getString(R.string.hint_license_plate_state)));
    }

    @Test
    public void scannedLicenceWithAnEmptyClassLeavesTheClassEmpty() throws Exception {
        // Inserts an empty vehicleClass before idNumber in the template. The class field must stay
        // empty in both the CO and the OH form.
        String noClass = LICENCE.replace("'idNumber'", "'vehicleClass':'','idNumber'");
        scanIntoReport("co.officer@agency.test", "Patrol-CO-1", "CO", String.format(noClass, "CO"));
        assertEquals("Ann", field(R.id.firstName_editText));
        assertEquals("", field(R.id.class_editText));

        scanIntoReport("oh.officer@agency.test", "Patrol-OH-1", "OH", String.format(noClass, "OH"));
        assertEquals("Ann", field(R.id.firstName_editText));
        assertEquals("", field(R.id.class_editText));
    }

    @Test
    public void scannerErrorsShowTheirMessages() throws Exception {
        WebScannerActivity scanner = openScanner("co.officer@agency.test", "Patrol-CO-1", "CO");
        ShadowWebView page = shadowOf((WebView) scanner.findViewById(R.id.scanner_webview));
        // A parsing error shows the unsupported-barcode message, and its OK button restarts the
        // preview.
        post(scanner, "{'type':'PARSING'}");
        post(scanner, "{'type':'PARSING_ERROR'}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanner.getString(R.string.barcode_not_supported), dialogMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastEvaluatedJavascript().contains("RESTART_PREVIEW"));
        // A result of a document type the scanner cannot return shows the same message and leaves
        // the scanner open.
        post(scanner, "{'type':'RESULT','value':{'documentType':'OTHER'}}");
        assertEquals(scanner.getString(R.string.barcode_not_supported), dialogMessage());
        assertFalse(scanner.isFinishing());

        post(scanner, "{'type':'cameraPermission'}");
        // A camera denial resolves the page with false. A later CAMERA_NOT_PERMITTED message shows
        // its dialog, and OK closes the scanner.
        scanner.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(page.getLastLoadedUrl().contains("androidResolve(false)"));
        post(scanner, "{'type':'CAMERA_NOT_PERMITTED'}");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanner.getString(R.string.camera_not_permitted), dialogMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void pageLoadFailuresOfferRetryAndAnExpiredSessionAsksForRelogin() throws Exception {
        openReport("co.officer@agency.test", "Patrol-CO-1", "CO");
        ScannerAPI.INSTANCE.setHtml(null); // the page is kept once loaded in this process
        String token = Settings.getInstance().getAuthToken();
        // With the cached page cleared, the page is downloaded with a token the backend rejects;
        // the failure must show the scanner error dialog.
        Settings.getInstance().setAuthToken("expired");
        report.findViewById(R.id.scanImage).performClick();
        WebScannerActivity scanner = Robolectric.buildActivity(WebScannerActivity.class,
                shadowOf(report).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scanner.getString(R.string.scanner_error_message), dialogMessage());
        // The real token goes back before retry, so the second download loads the page.
        Settings.getInstance().setAuthToken(token);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WebView webView = scanner.findViewById(R.id.scanner_webview);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        // HTTP statuses of the page's requests: 401 asks for a new login.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(Config.APP_SCANNER_BASE_URL + "cfp/scanner.js"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceResponse("text/plain", "UTF-8", 401, "Unauthorized", null, null));
        // The relogin dialog lives in the framework fragment manager; pending transactions are run
        // before the lookup.
        scanner.getFragmentManager().executePendingTransactions();
        assertNotNull(scanner.getFragmentManager().findFragmentByTag("errorDialog"));
    }

    @Test
    public void helpButtonShowsTheScanHelp() throws Exception {
        openReport("co.officer@agency.test", "Patrol-CO-1", "CO");
        report.findViewById(R.id.helpBtn).performClick();
        ShadowLooper.idleMainLooper();
        // The help dialog puts its text as the first child of the custom frame.
        TextView help = (TextView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        assertEquals(report.getString(R.string.driver_scan_help_text), help.getText().toString());
    }

    // ---- helpers: a new report of the signed-in officer, its scan button and the page's messages

    private void openReport(String email, String password, String state) throws Exception {
        // Signs in and creates an empty report for state, then opens CrashReportActivity with it
        // and the first party type of that state. It waits until a form fragment sits in the
        // container.
        TestSession.signIn(email, password);
        NewReport created = API.getECrashService().createNewReport(state, new CreateReport().toJsonObj()).execute().body();
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CrashReportActivity.class)
                .putExtra("crash_report", created)
                .putExtra(SelectPartyTypeActivity.SELECTED_PARTY_TYPE, StatePartyTypeFactory.createStatePartyType(state).getParties().get(0));
        report = Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
        waitFor(() -> currentForm() != null);
    }

    /** Opens the scanner from the report's scan button; null arguments reuse the open report. */
    private WebScannerActivity openScanner(String email, String password, String state) throws Exception {
        // A null email skips sign-in and report creation and reuses the report already open.
        if (email != null) openReport(email, password, state);
        report.findViewById(R.id.scanImage).performClick();
        // The report starts the scanner for a result; the test builds that activity itself from
        // the same intent.
        ShadowActivity.IntentForResult started = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(WebScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        WebScannerActivity scanner = Robolectric.buildActivity(WebScannerActivity.class, started.intent).setup().get();
        ShadowWebView page = shadowOf((WebView) scanner.findViewById(R.id.scanner_webview));
        // The scanner is ready once its HTML has been loaded as data.
        waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
        return scanner;
    }

    /**
     * Opens the scanner, posts result, and passes the scanner's result code and intent back to the
     * report. It then waits until the container holds a fragment whose class name contains Form
     * and whose view exists.
     */
    private void scanIntoReport(String email, String password, String state, String result) throws Exception {
        WebScannerActivity scanner = openScanner(email, password, state);
        post(scanner, result);
        shadowOf(report).receiveResult(new Intent(report, WebScannerActivity.class), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor(() -> currentForm().getClass().getSimpleName().contains("Form") && currentForm().getView() != null);
    }

    /**
     * Plays one page message as in the DeX test: single quotes become double quotes, getMessage is
     * called reflectively on jsMessageHandler, and the main looper is drained.
     */
    private void post(Activity scanner, String message) throws Exception {
        Object bridge = shadowOf((WebView) scanner.findViewById(R.id.scanner_webview)).getJavascriptInterface("jsMessageHandler");
        Method getMessage = bridge.getClass().getMethod("getMessage", String.class);
        getMessage.setAccessible(true);
        getMessage.invoke(bridge, message.replace('\'', '"'));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The fragment in the report's container under the support fragment manager; null before the
     * first form is added.
     */
    private Fragment currentForm() {
        return report.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * String.valueOf turns a null text into the string "null" instead of throwing.
     */
    private String field(int id) {
        return String.valueOf(((CustomInputEditTextView) currentForm().getView().findViewById(id)).getText());
    }

    /**
     * Reads the standard message view of the most recent dialog, as AlertDialog lays it out.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Drains the main looper once, then polls up to 300 rounds of 25 ms, about 7.5 seconds,
     * stopping as soon as the condition holds. If it never does, the test fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
