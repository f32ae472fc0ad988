/*
 * Tests the vehicle-history tab of DashBoardActivity against the test backend. The setup signs in,
 * selects the tab, and waits until the history list has loaded. lookUp types into the field and
 * taps send. openedVhrFor then consumes the next started intent and returns its VIN. The plate
 * look-ups and history reloads go over the network, so waitFor polls them by draining the looper.
 * The chooser test plays the second activity itself and hands its result back to the dashboard.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.TestSession;
import com.dranonia.carfaxforpolice.VhrUsage;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.vinslist.MultiVINActivity;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.Vin;
import com.dranonia.carfaxforpolice.web_views.vhr.VHRActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The dashboard's vehicle-history tab against the stand-in: look-ups by VIN and by state + plate,
 * the mistakes it checks, and the history of the last 30 days. Robolectric's WebView runs no
 * JavaScript, so the VHR page's request for the vehicle (which the backend logs) is made by the run.
 */
@RunWith(RobolectricTestRunner.class)
public class DranoniaReportFragmentTest {

    private ActivityController<DashBoardActivity> controller;
    private ShadowActivity dashboard;
    private EditText vinField;
    private ListView history;

    @Before
    public void openVehicleHistoryTab() throws Exception {
        TestSession.signIn("la.officer@agency.test", "Patrol-LA-1");
        controller = Robolectric.buildActivity(DashBoardActivity.class).setup();
        controller.get().getBottomNavigationView().setSelectedItemId(R.id.action_dranonia_reports);
        ShadowLooper.idleMainLooper();
        dashboard = shadowOf(controller.get());
        vinField = controller.get().findViewById(R.id.vin_textfield);
        history = controller.get().findViewById(R.id.vinHistoryList);
        // The backend already holds look-ups for this user, so an empty list here means the load
        // failed.
        waitFor(() -> history.getCount() > 0);
    }

    /**
     * Polls every 25 ms up to 200 times (about 5 s), draining the main looper each time. It then
     * asserts, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void lookUp(String input) {
        vinField.setText(input);
        controller.get().findViewById(R.id.sendVHR).performClick();
        // A VIN look-up opens the VHR at once. A plate look-up goes to the network and also needs
        // waitFor.
        ShadowLooper.idleMainLooper();
    }

    private String openedVhrFor() {
        // getNextStartedActivity removes the intent it returns, so each call checks a new start.
        Intent vhr = dashboard.getNextStartedActivity();
        assertEquals(VHRActivity.class.getName(), vhr.getComponent().getClassName());
        return vhr.getStringExtra("VHR_VIN");
    }

    @Test
    public void vinLookupOpensTheVhrAndThenShowsInTheHistory() throws Exception {
        lookUp("1HGCV1F30KA000005");
        assertEquals("1HGCV1F30KA000005", openedVhrFor());
        // The field is cleared once the look-up is sent.
        assertEquals("", vinField.getText().toString());

        // The page asks the backend for the vehicle; back on the dashboard the history is reloaded.
        assertTrue(API.getCsiService().vhr("1HGCV1F30KA000005").execute().isSuccessful());
        // Pausing and resuming the dashboard reloads the history, which now includes the VIN the
        // page requested.
        controller.pause().resume();
        waitFor(() -> history.getCount() > 0);
        // The VIN just looked up is the first row.
        assertEquals("1HGCV1F30KA000005", ((VhrUsage) history.getItemAtPosition(0)).getVin());
        // getView with a null convertView inflates a fresh row. Its text is year, make and model,
        // here "2020 HONDA ACCORD".
        TextView row = history.getAdapter().getView(0, null, history).findViewById(R.id.makeModelYearText);
        assertEquals("2020 HONDA ACCORD", row.getText().toString());

        // Tapping a history row opens the VHR for that row's VIN.
        shadowOf(history).performItemClick(0);
        assertEquals("1HGCV1F30KA000005", openedVhrFor());
    }

    @Test
    public void historyCoversTheLast30Days() {
        ArrayList<String> vins = new ArrayList<>();
        for (int i = 0; i < history.getCount(); i++) {
            vins.add(((VhrUsage) history.getItemAtPosition(i)).getVin());
        }
        assertTrue(vins.contains("1FTEW1EP5JFA00001"));   // seeded 2 days ago
        assertFalse(vins.contains("1FADP3F20JL000004"));  // seeded 45 days ago
    }

    @Test
    public void mistypedShortOrEmptyInputDoesNotLookUp() {
        vinField.setText("");
        // The send button stays disabled for empty input and for a two-character input.
        assertFalse(controller.get().findViewById(R.id.sendVHR).isEnabled());
        vinField.setText("1F");
        assertFalse(controller.get().findViewById(R.id.sendVHR).isEnabled());

        lookUp("1FTEW1EP5");                        // not 17 characters, no state in front
        // The error shows in a platform DialogFragment tagged errorDialog, with its text in the
        // "message" argument.
        DialogFragment error = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("errorDialog");
        assertEquals(controller.get().getString(R.string.invalid_vin_plate_usa), error.getArguments().getString("message"));
        // Dismissing it lets the next look-up's own dialog be found.
        error.dismiss();
        lookUp("ZZ1234");                            // not a state
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("errorDialog"));
        // Neither rejected input started any activity.
        assertNull(dashboard.getNextStartedActivity());
    }

    @Test
    public void plateWithOneMatchOpensItsVhrAndWithNoneSaysSo() throws Exception {
        // A plate look-up: state code LA in front of plate ABC123, which the backend maps to
        // exactly one vehicle.
        lookUp("LAABC123");
        // peekNextStartedActivity waits without consuming the intent, which openedVhrFor then
        // reads.
        waitFor(() -> dashboard.peekNextStartedActivity() != null);
        assertEquals("1FTEW1EP5JFA00001", openedVhrFor());

        lookUp("LANONE99");
        // A plate with no match shows the noVINMessage dialog instead of opening anything.
        waitFor(() -> controller.get().getFragmentManager().findFragmentByTag("noVINMessage") != null);
        assertNull(dashboard.getNextStartedActivity());
    }

    @Test
    public void plateWithSeveralMatchesOpensTheChooserAndTheChoiceGoesToTheVhr() throws Exception {
        lookUp("LATWO222");
        waitFor(() -> dashboard.peekNextStartedActivity() != null);
        Intent chooser = dashboard.getNextStartedActivity();
        assertEquals(MultiVINActivity.class.getName(), chooser.getComponent().getClassName());
        // The matches cross the intent as parcelled Vin objects and are rebuilt through
        // Vin.CREATOR.
        ArrayList<Vin> matches = chooser.getParcelableArrayListExtra("MULTIPLE_VINS_FETCHED");
        assertEquals(2, matches.size());

        MultiVINActivity chooserScreen = Robolectric.buildActivity(MultiVINActivity.class, chooser).setup().get();
        // Picking the second row (index 1) sets the chooser's result.
        shadowOf((ListView) chooserScreen.findViewById(R.id.multiVinList)).performItemClick(1);
        // receiveResult delivers the chooser's result to the dashboard as if the chooser had
        // finished.
        dashboard.receiveResult(chooser, Activity.RESULT_OK, shadowOf(chooserScreen).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The VHR opens for the vehicle that was picked, not the first match.
        assertEquals(matches.get(1).getVin(), openedVhrFor());
    }
}
