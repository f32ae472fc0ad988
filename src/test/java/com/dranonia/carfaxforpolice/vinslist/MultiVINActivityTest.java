/*
 * Robolectric tests of MultiVINActivity, the screen that lets the user pick one vehicle when a
 * plate matches several. Before each test, setup signs in, asks the backend's quick-VIN search for
 * a plate with two matches, and passes them in an intent extra to a freshly built activity. One
 * test checks the rows and that tapping a row returns that vehicle with RESULT_OK. The other
 * checks that Up returns RESULT_CANCELED.
 */
package com.dranonia.carfaxforpolice.vinslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dranonia.carfaxforpolice.TestSession;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.Vin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The chooser for a plate with several vehicles, fed the stand-in's quick-VIN reply. */
@RunWith(RobolectricTestRunner.class)
public class MultiVINActivityTest {

    /**
     * Built anew before each test from the two matches.
     */
    private MultiVINActivity chooser;
    /**
     * The activity's list of matches; row views are read from its adapter.
     */
    private ListView list;

    @Before
    public void openWithTwoMatches() throws Exception {
        TestSession.signIn("la.officer@agency.test", "Patrol-LA-1");
        // The copy into an ArrayList is needed because putParcelableArrayListExtra takes an
        // ArrayList, whatever list type the service returns.
        ArrayList<Vin> matches = new ArrayList<>(API.getCsiService().quickVinVHR("LA", "TWO222").execute().body());
        // The extra key has to match the one MultiVINActivity reads its matches from.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MultiVINActivity.class)
                .putParcelableArrayListExtra("MULTIPLE_VINS_FETCHED", matches);
        chooser = Robolectric.buildActivity(MultiVINActivity.class, intent).setup().get();
        list = chooser.findViewById(R.id.multiVinList);
    }

    @Test
    public void listsTheMatchesAndReturnsTheChosenOne() {
        // One row per match, so two rows for this plate.
        assertEquals(2, list.getAdapter().getCount());
        // Builds the view for position 1, the second match, straight from the adapter. text1 holds
        // year, make and model; text2 holds the text later compared with the returned VIN.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2019 TOYOTA CAMRY", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        String second = ((TextView) row.findViewById(android.R.id.text2)).getText().toString();

        // performItemClick goes through the list's item-click listener, as a tap on that row
        // would.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        VehicleDocument chosen = shadowOf(chooser).getResultIntent().getParcelableExtra("VEHICLE_DOCUMENT_KEY");
        // The returned VehicleDocument must carry the VIN shown in the tapped row.
        assertEquals(second, chosen.getVin());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void upReturnsWithoutAChoice() {
        // Up counts as a cancel: the activity finishes with RESULT_CANCELED and no choice.
        chooser.onSupportNavigateUp();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
    }
}
