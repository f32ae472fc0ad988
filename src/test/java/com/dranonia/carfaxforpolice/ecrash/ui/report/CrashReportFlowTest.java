/*
 * Drives the accident-report screens end to end under Robolectric, against the test backend
 * reached through the app's own API service. Each test builds one screen at a time with
 * Robolectric.buildActivity, clicks its views, and hands the intent that screen started to the
 * next screen by hand, because Robolectric does not launch started activities itself. newReport
 * walks the case number screen and the party type pickers and returns the report screen's start
 * intent for the caller to build. What the app saved is read back with stored and firstName, and
 * waitFor and shown poll the main looper until asynchronous answers and fragment transactions have
 * landed. signIn runs before every test, so each one starts signed in.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.TestBackend;
import com.dranonia.carfaxforpolice.TestSession;
import com.dranonia.carfaxforpolice.UpdateAppDialogFragment;
import com.dranonia.carfaxforpolice.ecrash.pojo.NewReport;
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.DashBoardActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.dashboard.EcrashReportsFragment;
import com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.driver.DefaultDriverFormFragment;
import com.dranonia.carfaxforpolice.ecrash.ui.report.parties_added_list.PartiesAddedListFragment;
import com.dranonia.carfaxforpolice.ecrash.ui.report.selected_party_details.SelectedPartyDetailsFragment;
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView;
import com.dranonia.carfaxforpolice.network.API;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The accident reports: drafts tab, new report, report screen with parties, autosave, conflict, Back, offline. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportFlowTest {

    /**
     * Gets the test backend before signing in, so the sign-in has a server to answer it; every API
     * call the tests make later runs in this session.
     */
    @Before
    public void signIn() throws Exception {
        TestBackend.server();
        TestSession.signIn("la.officer@agency.test", "Patrol-LA-1");
    }

    /**
     * Polls against wall-clock time for at most 10 s, sleeping 25 ms and then idling the main
     * looper on each round, so callbacks posted to the main thread (network answers, delayed
     * saves) run between checks. A condition that is already true returns at once, without idling.
     * On timeout the final assertTrue fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Counts only a fragment that is both of the wanted type and resumed, so a fragment still in
     * the middle of its transaction does not count. The fragment is then looked up again and
     * returned to the caller.
     */
    private static Fragment shown(FragmentActivity activity, Class<?> type) throws Exception {
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            return type.isInstance(f) && f.isResumed();
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The report as the stand-in holds it now. */
    private static JsonObject stored(String id) {
        // Runs the request synchronously on the test thread. The IOException is wrapped unchecked
        // so that this method can be called inside BooleanSupplier lambdas, which cannot throw
        // checked exceptions.
        try {
            return API.getECrashService().getReportDetails(id).execute().body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stored first name of a party's driver, or null while there is none. */
    private static String firstName(String id, int party) {
        // Walks formData.partiesInvolved[party].driver.nameAndAddress.firstName. It returns null
        // when the index is past the end, when the party has no driver, or when firstName is
        // absent, so waitFor can poll it before the autosave has landed.
        JsonArray parties = stored(id).getAsJsonObject("formData").getAsJsonArray("partiesInvolved");
        JsonObject driver = parties.size() > party ? parties.get(party).getAsJsonObject().getAsJsonObject("driver") : null;
        return driver == null || !driver.getAsJsonObject("nameAndAddress").has("firstName") ? null
                : driver.getAsJsonObject("nameAndAddress").get("firstName").getAsString();
    }

    private static RecyclerView drafts(DashBoardActivity dashboard) throws Exception {
        // Waits until the list is visible and has at least one row, because the drafts arrive
        // asynchronously.
        RecyclerView list = shown(dashboard, EcrashReportsFragment.class).getView().findViewById(R.id.draftaccidentreports);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
        // A RecyclerView binds only the rows that fit its laid-out height. Without this measure
        // and the tall layout, findViewHolderForAdapterPosition would return null for older rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 50_000); // every row bound; the seeded drafts are the oldest
        return list;
    }

    private static String caseNumberAt(RecyclerView list, int row) {
        // Works only for rows that drafts has laid out; for any other row the view holder is null.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.caseNo)).getText().toString();
    }

    /** The party type picker started by this intent, after a tap on its given row. */
    private static SelectPartyTypeActivity choose(Intent pick, int option) {
        // Builds the picker from the given intent and lays its list out 4000 px tall so the wanted
        // row exists, then taps it. The picker is returned so the caller can read the activity it
        // started or the result it set.
        SelectPartyTypeActivity picker = Robolectric.buildActivity(SelectPartyTypeActivity.class, pick).setup().get();
        RecyclerView options = picker.findViewById(R.id.recylerview);
        options.measure(0, 0);
        options.layout(0, 0, 1000, 4000);
        options.findViewHolderForAdapterPosition(option).itemView.performClick();
        return picker;
    }

    /** Case number screen (Next, or Skip for null) → party type option → POST reports; gives the report screen's start. */
    private static Intent newReport(String caseNumber, int option) throws Exception {
        // The should_create_new_report extra tells the case number screen to continue into
        // creating a report.
        Intent start = new Intent(ApplicationProvider.getApplicationContext(), TypeCaseNumberActivity.class)
                .putExtra("should_create_new_report", true);
        TypeCaseNumberActivity caseScreen = Robolectric.buildActivity(TypeCaseNumberActivity.class, start).setup().get();
        if (caseNumber == null) {
            caseScreen.findViewById(R.id.caseNoSkipButton).performClick();
        } else {
            ((TextView) caseScreen.findViewById(R.id.caseNumber)).setText(caseNumber);
            caseScreen.findViewById(R.id.caseNoNextButton).performClick();
        }
        // Both Next and Skip must close the case number screen.
        assertTrue(caseScreen.isFinishing());
        Intent pick = shadowOf(caseScreen).getNextStartedActivity();
        // The case number is passed on as an extra. For Skip the extra reads back as null.
        assertEquals(caseNumber, pick.getStringExtra("case_number"));
        SelectPartyTypeActivity parent = null, picker = null;
        // Repeats while the started intent targets the picker again; after the first pass the
        // update step resets option to 0. For example, newReport(null, 3) taps row 3, and that row
        // starts a second picker; the loop taps that picker's row 0, which starts
        // CrashReportActivity and ends the loop. At that point parent is the first picker and
        // picker is the second.
        for (; pick.getComponent().getClassName().equals(SelectPartyTypeActivity.class.getName()); option = 0) { // a sub-type list: its first row
            parent = picker;
            picker = choose(pick, option);
            SelectPartyTypeActivity shownPicker = picker;
            // The picker starts its next screen only after an asynchronous step, so the test waits
            // for the started intent before taking it.
            waitFor(() -> shadowOf(shownPicker).peekNextStartedActivity() != null);
            pick = shadowOf(picker).getNextStartedActivity();
        }
        // The last picker must close once it has started the report screen.
        assertTrue(picker.isFinishing());
        if (parent != null) { // a sub-type's picker closes its parent too once the report exists
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            // Robolectric does not route results between activities, so the result is delivered by
            // hand. The request is identified by the intent the parent used to start the picker.
            shadowOf(parent).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
            assertTrue(parent.isFinishing());
        }
        return pick;
    }

    @Test
    public void reportsTabListsDraftsOpensThemAndChecksTheAppVersion() throws Exception {
        // The controller is kept so the dashboard can be paused and resumed later, which re-runs
        // the version check.
        ActivityController<DashBoardActivity> controller = Robolectric.buildActivity(DashBoardActivity.class).setup();
        DashBoardActivity dashboard = controller.get();
        RecyclerView list = drafts(dashboard);
        // Both indexes stay -1 if a draft is missing, and the click on that row then fails.
        int current = -1, old = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            assertFalse(caseNumberAt(list, i).equals("LA-24-0002")); // submitted, not a draft
            if (caseNumberAt(list, i).equals("LA-24-0001")) current = i;
            if (caseNumberAt(list, i).equals("LA-23-0415")) old = i;
        }
        View newReportButton = dashboard.findViewById(R.id.newreportbtn);
        // The button becomes activated only once the version check has answered, so the clicks
        // below run after it.
        waitFor(newReportButton::isActivated);

        // A draft saved by an older front end only explains itself.
        list.findViewHolderForAdapterPosition(old).itemView.performClick();
        // An old draft's click shows a dialog carrying the deprecated-front-end message, and
        // nothing is started.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(R.string.deprecated_frontend_version_message),
                ((TextView) dialog.findViewById(R.id.messageOldFrontendVersion)).getText().toString());
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // The current draft opens the report screen with the parcelled report and the edit flag
        // set.
        list.findViewHolderForAdapterPosition(current).itemView.performClick();
        Intent edit = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("LA-1", ((NewReport) edit.getParcelableExtra("crash_report")).getReportId());
        assertTrue(edit.getBooleanExtra("is_edit_report", false));

        newReportButton.performClick();
        Intent create = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TypeCaseNumberActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getBooleanExtra("should_create_new_report", false));

        // An app older than the backend accepts: the update dialog, and no new report.
        TestBackend.server().setMinAppVersion(89);
        try {
            // Pausing and resuming re-runs the version check against the raised minimum.
            controller.pause().resume();
            // The update dialog is looked up with the tag "errorDialog" in the framework fragment
            // manager, not in the support one.
            waitFor(() -> dashboard.getFragmentManager().findFragmentByTag("errorDialog") instanceof UpdateAppDialogFragment);
            assertFalse(newReportButton.isActivated());
            newReportButton.performClick();
            assertNull(shadowOf(dashboard).getNextStartedActivity());
        } finally {
            // Restores the minimum even when an assertion above fails, so the raised value does
            // not outlive this test.
            TestBackend.server().setMinAppVersion(80);
        }
    }

    @Test
    public void newReportWithACaseNumberOpensItsFirstPartyAndIsListedAmongTheDrafts() throws Exception {
        Intent report = newReport("CASE-NEW-1", 0);
        assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, report).setup().get();
        ViewGroup rows = shown(screen, SelectedPartyDetailsFragment.class).getView().findViewById(R.id.party_details_container);
        // Idles one second of virtual time, so the report screen's delayed save becomes due; the
        // waitFor below then polls until the party is stored.
        assertEquals(3, rows.getChildCount()); // vehicle, driver, insurance of the "vehicle/driver/passenger" party
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String id = ((NewReport) report.getParcelableExtra("crash_report")).getReportId();
        waitFor(() -> stored(id).getAsJsonObject("formData").has("partiesInvolved"));
        assertEquals("DRIVER", stored(id).getAsJsonObject("formData").getAsJsonArray("partiesInvolved")
                .get(0).getAsJsonObject().get("type").getAsString());

        // A fresh dashboard lists the new draft in row 0.
        RecyclerView list = drafts(Robolectric.buildActivity(DashBoardActivity.class).setup().get());
        assertEquals("CASE-NEW-1", caseNumberAt(list, 0)); // newest first
    }

    @Test
    public void skippedCaseNumberAndASubTypeCreateAReportListedAsPending() throws Exception {
        // A null case number takes the Skip path; option 3 leads to a list of sub-types.
        Intent report = newReport(null, 3); // pedestrian → its sub-types
        assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());
        // The party type passed to the report screen is the top-level key, even though a sub-type
        // row was tapped.
        assertEquals("PEDESTRIAN", ((PartyTypeOption) report.getParcelableExtra("selected_party_type")).getKey());
        String id = ((NewReport) report.getParcelableExtra("crash_report")).getReportId();
        // Skip stores no caseNumber key at all, and the drafts list shows the "Case number
        // pending" text instead.
        assertFalse(stored(id).getAsJsonObject("formData").getAsJsonObject("caseInformation")
                .getAsJsonObject("caseNumberAndSpecialConditions").has("caseNumber"));
        RecyclerView list = drafts(Robolectric.buildActivity(DashBoardActivity.class).setup().get());
        assertEquals("Case number pending", caseNumberAt(list, 0));
    }

    @Test
    public void caseNumberReachesAReportCreatedFromASubType() throws Exception {
        // Checks that the case number typed on the first screen survives the extra sub-type picker
        // and is stored on the new report.
        Intent report = newReport("CASE-SUB-1", 3); // pedestrian → its first sub-type
        String id = ((NewReport) report.getParcelableExtra("crash_report")).getReportId();
        assertEquals("CASE-SUB-1", stored(id).getAsJsonObject("formData").getAsJsonObject("caseInformation")
                .getAsJsonObject("caseNumberAndSpecialConditions").get("caseNumber").getAsString());
    }

    /** Idles the main looper for a while, so that answers the stand-in gives meanwhile are delivered. */
    private static void away() throws Exception {
        // Forty rounds of 25 ms, about one second of wall time, idling the main looper on each
        // round. Unlike waitFor, it has no condition to end early.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void answersThatArriveWhileTheUserIsAwayAreShownOnReturn() throws Exception {
        Intent start = new Intent(ApplicationProvider.getApplicationContext(), TypeCaseNumberActivity.class)
                .putExtra("should_create_new_report", true);
        TypeCaseNumberActivity caseScreen = Robolectric.buildActivity(TypeCaseNumberActivity.class, start).setup().get();
        ((TextView) caseScreen.findViewById(R.id.caseNumber)).setText("CASE-AWAY-1");
        caseScreen.findViewById(R.id.caseNoNextButton).performClick();
        ActivityController<SelectPartyTypeActivity> picking = Robolectric.buildActivity(SelectPartyTypeActivity.class,
                shadowOf(caseScreen).getNextStartedActivity()).setup();
        RecyclerView options = picking.get().findViewById(R.id.recylerview);
        options.measure(0, 0);
        options.layout(0, 0, 1000, 4000);
        // Holding the server object's monitor across the click and the pause makes any backend
        // code that synchronizes on that same object wait until the block ends. The answer
        // therefore reaches the picker only after it has been paused.
        synchronized (TestBackend.server()) { // the stand-in answers once the user has left
            options.findViewHolderForAdapterPosition(0).itemView.performClick();
            picking.pause();
        }
        away();
        // While the picker is paused, the delivered answer starts nothing. Resuming it then starts
        // the report screen.
        assertNull(shadowOf(picking.get()).peekNextStartedActivity());
        picking.resume();
        Intent report = shadowOf(picking.get()).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());

        ActivityController<CrashReportActivity> opening = Robolectric.buildActivity(CrashReportActivity.class, report);
        synchronized (TestBackend.server()) {
            // The report screen is set up and paused while the backend is held in the same way, so
            // its loading answer arrives while it is paused.
            opening.setup().pause();
        }
        away();
        // No fragment has been shown while the screen was paused. After resume, the party details
        // appear and the footer progress view is hidden.
        assertNull(opening.get().getSupportFragmentManager().findFragmentById(R.id.container));
        opening.resume();
        shown(opening.get(), SelectedPartyDetailsFragment.class);
        assertEquals(View.GONE, opening.get().findViewById(R.id.pbFooterLoading).getVisibility());
    }

    @Test
    public void reopenedReportShowsItsPartiesAddsOneAndSavesAnEditOneSecondAfterIt() throws Exception {
        Intent created = newReport("CASE-SCREEN-1", 0);
        shown(Robolectric.buildActivity(CrashReportActivity.class, created).setup().get(), SelectedPartyDetailsFragment.class);
        // Advances the virtual clock one second, so the new party's delayed save runs, then waits
        // for it to be stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String id = ((NewReport) created.getParcelableExtra("crash_report")).getReportId();
        waitFor(() -> stored(id).getAsJsonObject("formData").has("partiesInvolved"));

        // A NewReport carrying only the id is enough for the screen to load the stored report in
        // edit mode, which opens on the parties list.
        NewReport draft = new NewReport();
        draft.setReportId(id);
        Intent edit = new Intent(ApplicationProvider.getApplicationContext(), CrashReportActivity.class)
                .putExtra("crash_report", draft).putExtra("is_edit_report", true);
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, edit).setup().get();
        ViewGroup parties = shown(screen, PartiesAddedListFragment.class).getView().findViewById(R.id.container);
        assertEquals(1, parties.getChildCount());

        screen.getToolbarRightButton().performClick(); // add party
        Intent pick = shadowOf(screen).peekNextStartedActivityForResult().intent;
        SelectPartyTypeActivity picker = choose(pick, 0);
        // Hands the picker's result intent back to the report screen, matched by the intent that
        // started the picker.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ViewGroup rows = shown(screen, SelectedPartyDetailsFragment.class).getView().findViewById(R.id.party_details_container);
        // The added party becomes index 1, after the existing one.
        assertEquals(1, screen.getPartyPosition());
        assertEquals(3, rows.getChildCount());
        assertEquals(screen.getString(R.string.driver_header), ((TextView) rows.getChildAt(1)).getText().toString());

        rows.getChildAt(1).performClick();
        Fragment form = shown(screen, DefaultDriverFormFragment.class);
        ((CustomInputEditTextView) form.getView().findViewById(R.id.firstName_editText)).getEditText().setText("Avery");
        // After 900 ms of virtual time plus a real 300 ms for any answer, the stored report still
        // has only one party, so neither the added party nor the edit has been saved before the
        // one-second delay. Another 200 ms (900 + 200 = 1100 ms) passes the delay, and party 1 is
        // stored with the new first name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Thread.sleep(300);
        assertEquals(1, stored(id).getAsJsonObject("formData").getAsJsonArray("partiesInvolved").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> "Avery".equals(firstName(id, 1)));
    }

    @Test
    public void backSavesAndWalksFromTheFormToTheDetailsToTheListAndOut() throws Exception {
        Intent report = newReport("CASE-BACK-1", 0);
        String id = ((NewReport) report.getParcelableExtra("crash_report")).getReportId();
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, report).setup().get();
        ViewGroup rows = shown(screen, SelectedPartyDetailsFragment.class).getView().findViewById(R.id.party_details_container);
        rows.getChildAt(1).performClick();
        Fragment form = shown(screen, DefaultDriverFormFragment.class);
        ((CustomInputEditTextView) form.getView().findViewById(R.id.firstName_editText)).getEditText().setText("Blake");
        // Idles without advancing the virtual clock, so the text change is handled but the delayed
        // autosave is not yet due.
        shadowOf(Looper.getMainLooper()).idle();

        screen.getOnBackPressedDispatcher().onBackPressed();
        rows = shown(screen, SelectedPartyDetailsFragment.class).getView().findViewById(R.id.party_details_container);
        waitFor(() -> "Blake".equals(firstName(id, 0))); // saved on Back, before the autosave delay
        rows.getChildAt(1).performClick(); // and so is the next form's edit: every Back pops and saves
        form = shown(screen, DefaultDriverFormFragment.class);
        ((CustomInputEditTextView) form.getView().findViewById(R.id.firstName_editText)).getEditText().setText("Casey");
        shadowOf(Looper.getMainLooper()).idle();
        screen.getOnBackPressedDispatcher().onBackPressed();
        shown(screen, SelectedPartyDetailsFragment.class);
        waitFor(() -> "Casey".equals(firstName(id, 0)));
        // The third Back leaves the details for the parties list, which still holds the one party.
        // A fourth Back closes the screen.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, ((ViewGroup) shown(screen, PartiesAddedListFragment.class).getView().findViewById(R.id.container)).getChildCount());
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void partyAddedFromTheListIsKeptWhenBackLeavesTheReport() throws Exception {
        // Creates the draft directly through the API, with one DRIVER party, so the screen opens
        // on an existing report.
        NewReport draft = API.getECrashService().createNewReport("LA", JsonParser.parseString(
                "{\"formData\":{\"partiesInvolved\":[{\"id\":1,\"type\":\"DRIVER\"}]}}").getAsJsonObject()).execute().body();
        Intent edit = new Intent(ApplicationProvider.getApplicationContext(), CrashReportActivity.class)
                .putExtra("crash_report", draft).putExtra("is_edit_report", true);
        ActivityController<CrashReportActivity> controller = Robolectric.buildActivity(CrashReportActivity.class, edit).setup();
        CrashReportActivity screen = controller.get();
        shown(screen, PartiesAddedListFragment.class);
        screen.getToolbarRightButton().performClick(); // add party: Train, then its first sub-type
        // the nested picker starts an intent equal to its own, so the first one's request code is kept for its result
        ShadowActivity.IntentForResult pick = shadowOf(screen).peekNextStartedActivityForResult();
        // Option 5 starts a nested picker for its sub-types instead of returning at once.
        SelectPartyTypeActivity picker = choose(pick.intent, 5);
        Intent sub = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Calling onActivityResult with the first request code passes the sub-picker's result up
        // as the outer picker's answer, without routing it through the nested activity.
        screen.onActivityResult(pick.requestCode, Activity.RESULT_OK, shadowOf(choose(sub, 0)).getResultIntent()); // passed up as is
        shown(screen, SelectedPartyDetailsFragment.class);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(2, ((ViewGroup) shown(screen, PartiesAddedListFragment.class).getView().findViewById(R.id.container)).getChildCount());

        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        // The activity is destroyed completely before the check, so the second party must reach
        // the backend even after the screen has gone.
        controller.pause().stop().destroy();
        waitFor(() -> stored(draft.getReportId()).getAsJsonObject("formData").getAsJsonArray("partiesInvolved").size() == 2);
    }

    @Test
    public void editFromAStaleSessionShowsTheConflictAndRefreshLoadsTheNewerReport() throws Exception {
        Intent report = newReport("CASE-CONFLICT-1", 0);
        String id = ((NewReport) report.getParcelableExtra("crash_report")).getReportId();
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, report).setup().get();
        ViewGroup rows = shown(screen, SelectedPartyDetailsFragment.class).getView().findViewById(R.id.party_details_container);
        rows.getChildAt(1).performClick();
        Fragment form = shown(screen, DefaultDriverFormFragment.class);
        EditText firstName = ((CustomInputEditTextView) form.getView().findViewById(R.id.firstName_editText)).getEditText();

        // The report is opened and saved elsewhere meanwhile.
        JsonObject newer = stored(id);
        newer.getAsJsonObject("formData").add("partiesInvolved", JsonParser.parseString(
                "[{\"id\":1,\"type\":\"DRIVER\",\"driver\":{\"nameAndAddress\":{\"firstName\":\"Newer\"},\"license\":{}}}]"));
        newer.add("sessionId", API.getECrashService().startEditSession(id, new JsonObject()).execute().body().get("sessionId"));
        assertEquals(200, API.getECrashService().putReportDetails(newer, id).execute().code());

        firstName.setText("Stale");
        // Moves 1100 ms past the edit, beyond the one-second autosave, so the stale save is sent
        // and answered with the conflict dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
        // The stale save did not overwrite the stored report.
        assertEquals("Newer", firstName(id, 0));
        // Refresh reloads the report into the open form, so the field shows the newer name.
        conflict.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Refresh
        waitFor(() -> "Newer".equals(firstName.getText().toString()));

        // The refreshed session saves again.
        firstName.setText("Fresh");
        // The same delay again; this time the save goes through, because the refreshed session is
        // current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> "Fresh".equals(firstName(id, 0)));
    }

    @Test
    public void offlineTheTabAndTheReportShowTheNoInternetDialog() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // With no active network info, the app sees the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        shown(dashboard, EcrashReportsFragment.class);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Couldn't connect", shadowOf(dialog).getTitle().toString());
        // With no network the version check never answers, so the new report button stays
        // inactive.
        assertFalse(dashboard.findViewById(R.id.newreportbtn).isActivated()); // no version check ran
        // On the dashboard the dialog's positive button only dismisses the dialog and keeps the
        // screen open. On the report screen the same button closes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing() || dashboard.isFinishing());

        NewReport draft = new NewReport();
        draft.setReportId("LA-1");
        Intent edit = new Intent(context, CrashReportActivity.class).putExtra("crash_report", draft).putExtra("is_edit_report", true);
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, edit).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Couldn't connect", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void typeChosenForAnUntypedPartyIsWrittenToThatParty() throws Exception {
        // The second party is stored without a type, so tapping it in the list opens the party
        // type picker instead of its details.
        JsonObject body = JsonParser.parseString("{\"formData\":{\"partiesInvolved\":[{\"id\":1,\"type\":\"PARKED_VEHICLE\"},{\"id\":2}]}}").getAsJsonObject();
        NewReport draft = API.getECrashService().createNewReport("LA", body).execute().body();
        Intent edit = new Intent(ApplicationProvider.getApplicationContext(), CrashReportActivity.class)
                .putExtra("crash_report", draft).putExtra("is_edit_report", true);
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, edit).setup().get();
        ViewGroup parties = shown(screen, PartiesAddedListFragment.class).getView().findViewById(R.id.container);
        parties.getChildAt(1).performClick();

        Intent pick = shadowOf(screen).peekNextStartedActivityForResult().intent;
        SelectPartyTypeActivity picker = choose(pick, 0);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shown(screen, SelectedPartyDetailsFragment.class);
        // The chosen type is written only to the tapped party; the first party keeps its own type.
        assertEquals("PARKED_VEHICLE", screen.getFormData().getParty(0).get("type").getAsString());
        assertEquals("DRIVER", screen.getFormData().getParty(1).get("type").getAsString());
    }
}
