/*
 * Shows the vehicles passed in by the starting activity and returns the one the user taps. The
 * activity must be started with a parcelable list under "MULTIPLE_VINS_FETCHED". Each row shows
 * year, make and model above the VIN. A tap finishes with RESULT_OK and the chosen document under
 * "VEHICLE_DOCUMENT_KEY". The Up button finishes with RESULT_CANCELED. onPause and onResume keep a
 * pause flag that other code can read through PausableActivity.
 */
package com.dranonia.carfaxforpolice.vinslist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranonia.carfaxforpolice.PausableActivity;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.network.CrashdocsService;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.Vin;

public class MultiVINActivity extends AppCompatActivity implements PausableActivity {

    public CrashdocsService service;

    private boolean isPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_vin);

        ListView listView = findViewById(R.id.multiVinList);

        setTitle("Select a Vehicle");
        // The list is copied into an array for the adapter. Vin elements are accepted where
        // VehicleDocument[] is expected, so Vin must be a VehicleDocument type.
        Vin[] docs = getIntent().getParcelableArrayListExtra("MULTIPLE_VINS_FETCHED").toArray(new Vin[0]);

        VinInfoListAdapter adapter = new VinInfoListAdapter(this, android.R.layout.simple_list_item_2, docs);
        listView.setAdapter(adapter);
        // The clicked position indexes the adapter's array directly, so the item returned is the
        // one drawn in that row.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("VEHICLE_DOCUMENT_KEY", (VehicleDocument) listView.getItemAtPosition(position));
            setResult(RESULT_OK, returnIntent);
            finish();
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        service = API.getCrashdocsService();
    }

    @Override
    public boolean onSupportNavigateUp() {
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Between this call and the next onResume, isPaused() reports true.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Binds each document into the framework's two-line list row: text1 holds the description and
     * text2 holds the VIN.
     */
    private static class VinInfoListAdapter extends ArrayAdapter<VehicleDocument> {

        private final LayoutInflater layoutInflater;
        private final int layoutResourceId;

        public VinInfoListAdapter(Context context, int layoutResourceId, VehicleDocument[] items) {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and a new row is inflated only when none is
            // supplied. Both text views are rebound on every call, so a reused row never shows
            // stale values.
            if (convertView == null) {
                convertView = layoutInflater.inflate(layoutResourceId, parent, false);
            }

            TextView text1 = convertView.findViewById(android.R.id.text1);
            TextView text2 = convertView.findViewById(android.R.id.text2);

            VehicleDocument item = getItem(position);
            // %s prints "null" for a missing year, make or model instead of throwing, for example
            // "null Ford F-150".
            text1.setText(String.format("%s %s %s", item.getYear(), item.getMake(), item.getModel()));
            text2.setText(item.getVin());

            return convertView;
        }
    }
}
