/*
 * Opens each party form against the test backend and checks which values it shows and under which
 * JSON keys its edits are stored, across the agency states LA, CO, NY, PA and OH. The looper runs
 * in PAUSED mode, so nothing on the main thread runs until a helper idles it; waitFor and settle
 * do this and give the backend's answers time to arrive. Every test calls open first, which sets
 * the shared token, reportId, activity and controller fields. openRow then moves from the party
 * details to a form, and saved reads the stored first party back after the form's delayed save.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.TestBackend;
import com.dranonia.carfaxforpolice.TestSession;
import com.dranonia.carfaxforpolice.ecrash.pojo.NewReport;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Refreshable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger.DefaultPassengerFormFragment;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger.SelectedPassenger;
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView;
import com.dranonia.carfaxforpolice.ecrash.widget.search_list.SearchList;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.DictionaryLoader;
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.StateSpecificOptionsStorage;
import com.dranonia.carfaxforpolice.ecrash_base.enums.FragmentTag;
import com.dranonia.carfaxforpolice.vinslist.MultiVINActivity;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.DriverLicense;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

/**
 * The party forms against the stand-in: each opens from the party details with the stored values,
 * an edit reaches the stored report under the key the form writes, and the state branches hold.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PartyFormsTest {
    /**
     * Set by open from the sign-in; http sends it in the Authorization header.
     */
    private String token;
    /**
     * The id the backend returned for the report that open created; saved reads this report back.
     */
    private String reportId;
    /**
     * Replaced by each call to open, and again after a recreate, so helpers always work on the
     * current screen.
     */
    private CrashReportActivity activity;
    /**
     * Kept so tests can pause, resume or recreate the report screen.
     */
    private org.robolectric.android.controller.ActivityController<CrashReportActivity> controller;

    @Test
    public void laDriverLoadsOptionsAndSavesThem() throws Exception {
        open("la.officer@agency.test", "Patrol-LA-1", "LA", "{\"id\":1,\"type\":\"DRIVER\",\"driver\":{\"nameAndAddress\":{\"firstName\":\"Ann\","
                + "\"state\":{\"key\":\"LA\",\"value\":\"LA - Louisiana\"}},\"license\":{\"number\":\"D123\"}}}");
        // The form opens with the values stored under driver.nameAndAddress, including the state's
        // display value.
        openRow(getString(R.string.driver_header));
        assertEquals("Ann", text(R.id.firstName_editText));
        assertEquals("LA - Louisiana", text(R.id.state_editText));
        // the options came with the report, so the picker opens without the "unavailable" dialog
        field(R.id.sex_editText).getEditText().performClick();
        assertNull(shownDialog());
        // The picked option's text is stored as its key under license.gender, and the last name
        // under nameAndAddress.
        field(R.id.sex_editText).setText("M - Male");
        field(R.id.lastName_editText).setText("Baker");
        JsonObject driver = saved().getAsJsonObject("driver");
        assertEquals("M", driver.getAsJsonObject("license").getAsJsonObject("gender").get("key").getAsString());
        assertEquals("Baker", driver.getAsJsonObject("nameAndAddress").get("lastName").getAsString());
        // the form left for another screen and come back to fills and saves its new view
        leaveAndReturn();
        assertEquals("Ann", text(R.id.firstName_editText));
        // An edit made in the re-created view is still saved.
        field(R.id.lastName_editText).setText("Cole");
        assertEquals("Cole", saved().getAsJsonObject("driver").getAsJsonObject("nameAndAddress").get("lastName").getAsString());
    }

    @Test
    public void laVehicleQuickLookup() throws Exception {
        open("la.officer@agency.test", "Patrol-LA-1", "LA", "{\"id\":1,\"type\":\"DRIVER\"}");
        openRow(getString(R.string.vehicle_header));
        // A plate lookup fills the VIN and the make, and saves the model's key under
        // vehicleInformation.vehicleDetails.
        quickLookup("LA-ABC 123");
        waitFor(() -> form() != null && form().getView() != null && !text(R.id.vin_editText).isEmpty());
        assertEquals("1FTEW1EP5JFA00001", text(R.id.vin_editText));
        assertEquals("FORD - Ford", text(R.id.make_editText));
        assertEquals("F150", saved().getAsJsonObject("vehicleInformation").getAsJsonObject("vehicleDetails")
                .getAsJsonObject("model").get("key").getAsString());

        // A lookup that finds two vehicles opens MultiVINActivity for a result, with both VINs
        // passed in its extra.
        quickLookup("LATWO222");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MultiVINActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(2, chooser.getParcelableArrayListExtra("MULTIPLE_VINS_FETCHED").size());

        // An input that the lookup does not accept leaves an "errorDialog" in the framework
        // fragment manager.
        quickLookup("12345678901");
        assertNotNull(activity.getFragmentManager().findFragmentByTag("errorDialog"));
    }

    @Test
    public void laVehicleEditsAfterASearchListPickAreSaved() throws Exception {
        open("la.officer@agency.test", "Patrol-LA-1", "LA", "{\"id\":1,\"type\":\"DRIVER\"}");
        openRow(getString(R.string.vehicle_header));
        // Tapping the make field starts the search list activity, which the test builds itself.
        field(R.id.make_editText).getEditText().performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        controller.pause(); // the list's screen covers the report
        SearchList.SearchListActivity list = Robolectric.buildActivity(SearchList.SearchListActivity.class, search).setup().get();
        ((EditText) list.findViewById(R.id.textInput)).setText("Honda");
        RecyclerView rows = list.findViewById(R.id.search_list_recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(list.isFinishing());
        controller.resume();
        // The year edit made after returning from the list saves the picked make's key together
        // with the new year.
        field(R.id.year_editText).setText("2021");
        JsonObject details = saved().getAsJsonObject("vehicleInformation").getAsJsonObject("vehicleDetails");
        assertEquals("HOND", details.getAsJsonObject("make").get("key").getAsString());
        assertEquals("2021", details.get("year").getAsString());
    }

    @Test
    public void coPickedDateOfBirthIsSaved() throws Exception {
        // For CO, the driver's data is stored under "person" instead of "driver".
        open("co.officer@agency.test", "Patrol-CO-1", "CO", "{\"id\":1,\"type\":\"DRIVER\",\"person\":{\"nameAndAddress\":{},\"license\":{}}}");
        openRow(getString(R.string.driver_header));
        // Focusing the date field opens a DatePickerDialog.
        field(R.id.dob_edittext).getEditText().requestFocus();
        DatePickerDialog picker = (DatePickerDialog) shownDialog();
        // DatePicker months start at zero, so month 10 is November, and the form shows and stores
        // 11/02/1979.
        picker.updateDate(1979, 10, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("11/02/1979", text(R.id.dob_edittext));
        assertEquals("11/02/1979", saved().getAsJsonObject("person").getAsJsonObject("license").get("dateOfBirth").getAsString());
    }

    @Test
    public void laInsuranceAndPassengers() throws Exception {
        open("la.officer@agency.test", "Patrol-LA-1", "LA", "{\"id\":1,\"type\":\"DRIVER\",\"passengers\":["
                + "{\"id\":1,\"type\":\"Passenger\",\"nameAndAddress\":{\"firstName\":\"P1\"},\"license\":{}},"
                + "{\"id\":2,\"type\":\"Passenger\",\"nameAndAddress\":{\"firstName\":\"P2\"},\"license\":{}}]}");
        openRow(getString(R.string.insurance_header));
        // An insurance agency typed as free text is stored as a plain string, and the NAIC number
        // under naicNo.
        field(R.id.insurance_editText).setText("Other");
        field(R.id.naic_editText).setText("12345");
        JsonObject insurance = saved().getAsJsonObject("insurance");
        assertEquals("Other", insurance.get("insuranceAgency").getAsString());
        assertEquals("12345", insurance.get("naicNo").getAsString());
        leaveAndReturn();
        assertEquals("12345", text(R.id.naic_editText));
        back();

        // Passenger headers take a 1-based number, so header 2 opens passengers[1] and its stored
        // name.
        openRow(getString(R.string.passenger_header, 2));
        assertEquals(getString(R.string.passenger_header, 2), ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("P2", text(R.id.firstName_editText));
        field(R.id.lastName_editText).setText("Second");
        assertEquals("Second", saved().getAsJsonArray("passengers").get(1).getAsJsonObject()
                .getAsJsonObject("nameAndAddress").get("lastName").getAsString());
        // the passenger form the system re-creates after a configuration change edits the same passenger
        activity = controller.recreate().get();
        settle(500);
        assertEquals("P2", text(R.id.firstName_editText));
        back();

        // a passenger is added from the party details' toolbar button
        activity.getToolbarRightButton().performClick();
        waitFor(() -> form() != null && form().getView() != null);
        assertEquals(getString(R.string.passenger_header, 3), ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void coCountriesNoProofAndHeight() throws Exception {
        open("co.officer@agency.test", "Patrol-CO-1", "CO", "{\"id\":1,\"type\":\"DRIVER\",\"person\":{\"nameAndAddress\":{},"
                + "\"license\":{\"licenseNumber\":\"C-1\",\"heightFeet\":\"5\",\"heightInches\":\"10\"}},"
                + "\"insurance\":{\"insuranceAgency\":{\"key\":\"SELF\",\"value\":\"Self-Insured\"}},"
                + "\"passengers\":[{\"id\":1,\"type\":\"Passenger\",\"nameAndAddress\":{},\"license\":{}}]}");
        openRow(getString(R.string.driver_header));
        // The stored heightFeet and heightInches are joined for display; 5 and 10 show as "5 ft 10
        // in".
        assertEquals("C-1", text(R.id.license_number_edittext));
        assertEquals("5 ft 10 in", text(R.id.height_editText));
        // the countries dictionary loaded with the report: a tap offers no Retry
        field(R.id.country_editText).getEditText().performClick();
        assertNull(shownDialog());
        field(R.id.country_editText).setText("CA - Canada");
        assertEquals("CA", saved().getAsJsonObject("person").getAsJsonObject("nameAndAddress")
                .getAsJsonObject("country").get("key").getAsString());
        back();
        // a form left hears no later dictionary answers
        assertNull(DictionaryLoader.onDictionaryLoadedListener);

        openRow(getString(R.string.insurance_header));
        // The stored agency object shows its value, and with it stored, the no-proof control is
        // disabled.
        assertEquals("Self-Insured", text(R.id.insurance_editText));
        assertFalse(form().getView().findViewById(R.id.no_proof).isEnabled());
        back();

        openRow(getString(R.string.passenger_header, 1));
        // The passenger form stores its country key under passengers[0].nameAndAddress.country.
        field(R.id.country_editText).setText("MX - Mexico");
        assertEquals("MX", saved().getAsJsonArray("passengers").get(0).getAsJsonObject()
                .getAsJsonObject("nameAndAddress").getAsJsonObject("country").get("key").getAsString());
        back();
        assertNull(DictionaryLoader.onDictionaryLoadedListener);
    }

    @Test
    public void passengerAddedFromALicenceStaysAfterARefresh() throws Exception {
        open("co.officer@agency.test", "Patrol-CO-1", "CO", "{\"id\":1,\"type\":\"DRIVER\",\"passengers\":["
                + "{\"id\":1,\"type\":\"Passenger\",\"nameAndAddress\":{\"firstName\":\"P1\"},\"license\":{}}]}");
        openRow(getString(R.string.passenger_header, 1));
        // a scanned licence added as a new passenger, then the report reloaded after a conflict
        ((DefaultPassengerFormFragment) form()).refreshPassengerData(new DriverLicense("Dana", "Reed", null, null, null, null,
                null, null, null, null, null, null, null, null, new GregorianCalendar(1985, 3, 12), null, null, null, null), true);
        ((Refreshable) form()).refresh();
        assertEquals(getString(R.string.passenger_header, 2), ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Dana", text(R.id.firstName_editText));
    }

    @Test
    public void passengerSlotHoldingNullClosesTheForm() throws Exception {
        // NY reuses the CO officer's sign-in; open then overrides the agency state with NY.
        for (String state : new String[]{"LA", "NY"}) {
            open(state.equals("LA") ? "la.officer@agency.test" : "co.officer@agency.test", state.equals("LA") ? "Patrol-LA-1" : "Patrol-CO-1",
                    state, "{\"id\":1,\"type\":\"DRIVER\",\"passengers\":[null]}");
            // Opens the form for the null passenger slot directly. After it settles, the container
            // holds the party details again, so the form has closed.
            activity.showFragment(FragmentTag.PassengerFormFragment, new SelectedPassenger(0), true, false);
            settle(300);
            assertNotNull(form().getView().findViewById(R.id.party_details_container));
            // Closes this screen before the next state opens its own.
            activity.finish();
        }
    }

    @Test
    public void ohQuickLookupColourShowsAsNcicColour() throws Exception {
        open("oh.officer@agency.test", "Patrol-OH-1", "OH", "{\"id\":1,\"type\":\"DRIVER\"}");
        openRow(getString(R.string.vehicle_header));
        assertNull(shownDialog());
        // A VIN lookup fills the VIN and shows the colour with its code and name.
        quickLookup("1FTEW1EP5JFA00001");
        waitFor(() -> form() != null && form().getView() != null && !text(R.id.vin_editText).isEmpty());
        assertEquals("BLK - Black", text(R.id.color_editText));
    }

    @Test
    public void nyAndPaDriverBranches() throws Exception {
        for (String state : new String[]{"NY", "PA"}) {
            // NY and PA store height as a single string, shown as it is stored, and show the
            // apartment field only for NY.
            open("co.officer@agency.test", "Patrol-CO-1", state, "{\"id\":1,\"type\":\"DRIVER\",\"driver\":{\"nameAndAddress\":{\"aptNo\":\"4B\"},"
                    + "\"license\":{\"height\":\"6 ft 1 in\",\"dateOfBirth\":\"01/02/1990\"}}}");
            openRow(getString(R.string.driver_header));
            assertEquals("6 ft 1 in", text(R.id.height_editText));
            assertEquals("01/02/1990", text(R.id.dob_edittext));
            assertEquals(state.equals("NY"), form().getView().findViewById(R.id.aptno_editText) != null);
            // a refresh (the report reloaded after a conflict) sets the form up again on the same view
            int weightPadding = field(R.id.weight_editText).getEditText().getPaddingRight();
            ((Refreshable) form()).refresh();
            assertEquals(weightPadding, field(R.id.weight_editText).getEditText().getPaddingRight());
            // Editing another field triggers a save, and the stored height comes back unchanged.
            field(R.id.hair_editText).setText("BRO");
            assertEquals("6 ft 1 in", saved().getAsJsonObject("driver").getAsJsonObject("license").get("height").getAsString());
            activity.finish();
        }
    }

    @Test
    public void storedEmptyClassAndNullCountryOpenAsEmptyFields() throws Exception {
        // an OH licence class stored empty is no class, not the moped class that has no letter
        open("oh.officer@agency.test", "Patrol-OH-1", "OH", "{\"id\":1,\"type\":\"DRIVER\",\"driver\":{\"nameAndAddress\":{},"
                + "\"license\":{\"class\":\"\"}}}");
        openRow(getString(R.string.driver_header));
        // The empty stored class opens as an empty field.
        assertEquals("", text(R.id.class_editText));
        activity.finish();

        // a CO country whose value is JSON null
        open("co.officer@agency.test", "Patrol-CO-1", "CO", "{\"id\":1,\"type\":\"DRIVER\",\"person\":{\"nameAndAddress\":"
                + "{\"firstName\":\"Ann\",\"country\":{\"key\":null,\"value\":null}},\"license\":{}}}");
        openRow(getString(R.string.driver_header));
        assertEquals("Ann", text(R.id.firstName_editText));
        // A country whose key and value are JSON null opens as an empty field, while the other
        // stored values still fill in.
        assertEquals("", text(R.id.country_editText));
    }

    @Test
    public void laOptionsLoadAfterAReportOfAStateWithoutOptions() throws Exception {
        // Clears the stored state options first, so the CO report opens with none loaded before
        // the LA report needs its own.
        StateSpecificOptionsStorage.INSTANCE.setOptions(null); // none loaded yet, as in a fresh process
        open("co.officer@agency.test", "Patrol-CO-1", "CO", "{\"id\":1,\"type\":\"DRIVER\"}");
        activity.finish();
        open("la.officer@agency.test", "Patrol-LA-1", "LA", "{\"id\":1,\"type\":\"DRIVER\"}");
        openRow(getString(R.string.driver_header));
        // the picker is neither left loading nor unavailable
        assertTrue(field(R.id.sex_editText).getEditText().isEnabled());
        field(R.id.sex_editText).getEditText().performClick();
        assertNull(shownDialog());
    }

    /** Signs in (the agency state may be overridden), stores a report with one party and opens it. */
    private void open(String email, String password, String state, String party) throws Exception {
        // Signs in for this test's officer and keeps the auth token for http.
        token = TestSession.signIn(email, password).getAuthToken();
        Settings.getInstance().setAgencyState(state);
        // Stores the report over raw HTTP, with the state passed as a query parameter, and takes
        // its id from the reply.
        String reply = http("POST", "/api/ecrash/reports?state=" + state, "{\"formData\":{\"partiesInvolved\":[" + party + "]}}");
        reportId = JsonParser.parseString(reply).getAsJsonObject().get("id").getAsString();
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), CrashReportActivity.class);
        // A NewReport holding only the id is enough for the screen to load the stored report in
        // edit mode.
        intent.putExtra("crash_report", new Gson().fromJson("{\"id\":\"" + reportId + "\"}", NewReport.class));
        intent.putExtra("is_edit_report", true);
        controller = Robolectric.buildActivity(CrashReportActivity.class, intent).setup();
        activity = controller.get();
        // Waits for the screen's first fragment, then switches to the details of party 0 so every
        // test starts on the same screen.
        waitFor(() -> form() != null);
        activity.setPartyPosition(0);
        activity.showFragment(FragmentTag.PartyDetailsFragment, null, true, false);
        waitFor(() -> form() != null && form().getView() != null && form().getView().findViewById(R.id.party_details_container) != null);
    }

    /**
     * Matches row labels exactly. Once a row is tapped, the wait for a focusView element in the
     * container's fragment is taken as the form being shown. A label that matches no row fails the
     * test.
     */
    private void openRow(String label) throws Exception {
        ViewGroup rows = form().getView().findViewById(R.id.party_details_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(label)) {
                rows.getChildAt(i).performClick();
                waitFor(() -> form().getView() != null && form().getView().findViewById(R.id.focusView) != null);
                settle(300);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Opens another screen over the form and comes back: the form's view is made anew. */
    private void leaveAndReturn() throws Exception {
        // The old fragment is kept so the test can check that Back returns the same instance with
        // a new view.
        Fragment left = form();
        activity.showFragment(FragmentTag.PartyDetailsFragment, null, true, false);
        waitFor(() -> form() != left && form().getView() != null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> form() == left && left.getView() != null);
        settle(300);
    }

    private void back() throws Exception {
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> form().getView() != null && form().getView().findViewById(R.id.party_details_container) != null);
    }

    private void quickLookup(String text) throws Exception {
        ((EditText) form().getView().findViewById(R.id.vin_textfield)).setText(text);
        form().getView().findViewById(R.id.runScanner).performClick();
        settle(200);
    }

    /** The party as the stand-in stores it, after the form's 1 s auto-save. */
    private JsonObject saved() throws Exception {
        // Advances past the one-second save and waits for its answer, then GETs the report. Only
        // party 0 is read, because each test stores a single party.
        settle(1000);
        return JsonParser.parseString(http("GET", "/api/ecrash/reports/" + reportId, null)).getAsJsonObject()
                .getAsJsonObject("formData").getAsJsonArray("partiesInvolved").get(0).getAsJsonObject();
    }

    private Fragment form() {
        // Returns null before any fragment has been added to the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private CustomInputEditTextView field(int id) {
        return form().getView().findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    private String getString(int id, Object... args) {
        return activity.getString(id, args);
    }

    /**
     * The latest dialog may be an older dialog that has already been dismissed, so it counts only
     * while it is showing; otherwise the result is null.
     */
    private static Dialog shownDialog() throws Exception {
        settle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String http(String method, String path, String body) throws Exception {
        // Sends the token as "JWT <token>". The body is written only when one is given, and
        // getInputStream throws an IOException for an error status.
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.server().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "JWT " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 200 rounds of 25 ms, about five seconds. Each round idles the main looper before
        // checking, so the condition sees the work just run, and a timeout throws AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Lets the main looper's delayed work (the 1 s save) and the stand-in's answers run. */
    private static void settle(long millis) throws Exception {
        // Always advances 1500 ms of virtual time, whatever millis is, so delayed tasks such as
        // the one-second save become due. It then idles every 20 ms for millis of real time, so
        // backend answers posted from other threads are handled; settle(300), for example, adds
        // about 300 ms of wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
