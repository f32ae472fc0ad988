/*
 * Collects an optional case number, then opens SelectPartyTypeActivity with the full party-type
 * list and the should_create_new_report flag copied from this screen's own intent. Input is
 * limited to letters, digits and hyphens by a regex watcher. When the agency state has an entry in
 * MAX_CASE_NUMBER_LENGTHS, input is also limited to that length. doNext adds the typed case number
 * and doSkip sends none. Both close this screen, so going back from the picker does not return
 * here.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

import android.content.Intent;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.input_filters.RegexTextWatcher;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseActivity;
import com.dranonia.carfaxforpolice.ecrash_base.party_type.PartyTypeOptions;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;

import java.util.ArrayList;
import java.util.Optional;

public class TypeCaseNumberActivity extends BaseActivity {
	private EditText caseNumber;
	/**
	 * Read once when the activity is constructed. It is the key for the length lookup.
	 */
	String stateName = Settings.getInstance().getAgencyState();

	@Override
	protected void initView() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		// Optional.of throws NullPointerException if the layout has no caseNumber view, so a
		// missing view fails here.
		Optional.of(caseNumber = findViewById(R.id.caseNumber)).ifPresent(caseNumber -> {
			caseNumber.addTextChangedListener(new RegexTextWatcher(caseNumber, "([a-zA-Z0-9-])*"));
			setCaseNumberLengthFilter(caseNumber);
		});

		TextView title = toolbar.findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		title.setText(getString(R.string.ecrash_draft_title));
	}

	private void setCaseNumberLengthFilter(EditText caseNumber) {
		// A state with no entry gets no length filter at all. With an entry of 10, for example, an
		// eleventh character is rejected. setFilters replaces any filters already set on the
		// field.
		Integer length = AppConstants.MAX_CASE_NUMBER_LENGTHS.get(stateName);
		if (length != null) {
			caseNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
		}
	}


	public void doNext(View view) {
		Intent intent = createSelectPartyTypeIntent();
		// An untouched field sends an empty string, unlike doSkip, which leaves the extra out so
		// the picker reads null.
		intent.putExtra("case_number", caseNumber.getText().toString());
		startActivity(intent);
		finish();
	}

	private Intent createSelectPartyTypeIntent() {
		Intent i = new Intent(this, SelectPartyTypeActivity.class);
		// Starts the picker from the top-level party-type list. The flag is copied so the picker
		// knows whether to create a report or return a party.
		i.putExtra(SelectPartyTypeActivity.PARTY_TYPE_OPTIONS, (ArrayList) PartyTypeOptions.get());
		i.putExtra("should_create_new_report",
				getIntent().getBooleanExtra("should_create_new_report", false));
		return i;
	}

	public void doSkip(View view) {
		// Opens the same picker without a case number.
		startActivity(createSelectPartyTypeIntent());
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Makes the toolbar home button behave like the back button.
			getOnBackPressedDispatcher().onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getMainFragmentContainerId() {
		//No fragments in this activity
		return 0;
	}

	@Override
	protected int getResourceId() {
		return R.layout.case_number;
	}
}
