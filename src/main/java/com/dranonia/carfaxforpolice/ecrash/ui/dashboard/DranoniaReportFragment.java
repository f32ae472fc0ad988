/*
 * Drives the vehicle-history screen: one input accepts either a VIN or a two-letter state followed
 * by a plate, and a list shows recent history lookups. The run button enables once the trimmed
 * text has three characters. runVhr then either resolves a plate through callQuickVin or sends a
 * full-length VIN to fetchAndShowVhr, which hands off to VHRRunner. A plate matching several VINs
 * opens MultiVINActivity, and the choice returns through onActivityResult. History reloads on
 * resume when online and on pull-to-refresh, and init must have run before any of these paths
 * touch the views.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranonia.carfaxforpolice.AlertDialogFragment;
import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.ProgressMessageDialog;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.RetrofitError;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.VHRRunner;
import com.dranonia.carfaxforpolice.VhrUsage;
import com.dranonia.carfaxforpolice.ecrash.ui.report.RequestCodes;
import com.dranonia.carfaxforpolice.ecrash.ui.report.input_filters.RegexTextWatcher;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants;
import com.dranonia.carfaxforpolice.ecrash_base.base.SwipeRefreshBaseFragment;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.network.CsiService;
import com.dranonia.carfaxforpolice.utils.NullVinOccurrences;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.dranonia.carfaxforpolice.vinslist.MultiVINActivity;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.VehicleDocument;
import com.dranonia.carfaxforpolice.web_views.scanner.model.documents.Vin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import retrofit2.Response;

/**
 * DRANONIA Report Fragment to populate the VHR screen in the DranoniaForPolice application.
 */
@SuppressWarnings("deprecation")
public class DranoniaReportFragment extends SwipeRefreshBaseFragment {

	/**
	 * Assigned in onCreateView and shared by refreshData and callQuickVin.
	 */
	public CsiService csiService;

	private VhrHistoryListAdapter vhrHistoryListAdapter;
	private ProgressMessageDialog progressMessageDialog;
	private ListView vhrHistoryListView;
	private EditText vinField;
	private SwipeRefreshLayout swipeRefreshLayout;
	private TextView historyErrorMessage;
	private View historyProgress;
	private Button runVhrButton;
	/**
	 * Minimum trimmed length to enable the run button; it also guarantees that the two-character
	 * state prefix read in runVhr exists.
	 */
	private final int MIN_VIN_STATE_PLATE_CHARS = 3;
	/**
	 * Re-evaluates the run button after every edit to the VIN field.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			checkFieldsForEmptyValues();
		}
	};


	void checkFieldsForEmptyValues() {
		runVhrButton.setEnabled(shouldRunVhr());
	}

	/**
	 * True when the trimmed text has at least MIN_VIN_STATE_PLATE_CHARS characters. For example, "
	 * ab " trims to 2 characters and disables the button, while "ABC" enables it; null text gives
	 * false.
	 */
	private Boolean shouldRunVhr() {
		Editable editable = this.vinField.getText();
		return editable != null && editable.toString().trim().length() >= MIN_VIN_STATE_PLATE_CHARS;
	}

	public static DranoniaReportFragment newInstance() {
		return new DranoniaReportFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Fetches the service and sets the stored auth token so that later requests from onResume
		// and the run button carry it.
		csiService = API.getCsiService();
		API.setToken(Settings.getInstance().getAuthToken());

		return v;
	}

	/**
	 * Swaps in the Canadian hint text for Canadian users. Any exception, such as getView() being
	 * null, is swallowed and the default text stays.
	 */
	public void setVHRInfo() {
		try {
			if (Utils.isCanadianUser(Settings.getInstance().getCountryCode())) {
				TextView vhrInfo = getView().findViewById(R.id.vhr_info);
				vhrInfo.setText(R.string.vhr_search_can);
			}
		} catch (Exception e) {
			return;
		}
	}

	private void init(View v) {

		vinField = v.findViewById(R.id.vin_textfield);
		// Caps input at VIN_LENGTH characters and forces upper case, so both plates and VINs are
		// read uppercased.
		vinField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConstants.VIN_LENGTH), new InputFilter.AllCaps()});

		runVhrButton = v.findViewById(R.id.sendVHR);
		runVhrButton.setOnClickListener(v1 -> runVhr());

		// The empty-check watcher is added before the alphanumeric regex watcher. The direct call
		// below sets the button state for any text already in the field.
		vinField.addTextChangedListener(mTextWatcher);
		RegexTextWatcher mRegexTxtWatcher = new RegexTextWatcher(vinField, "([a-zA-Z0-9])*");
		vinField.addTextChangedListener(mRegexTxtWatcher);
		checkFieldsForEmptyValues();

		progressMessageDialog = new ProgressMessageDialog(getActivity(), "Running DRANONIA Report...");

		vhrHistoryListView = v.findViewById(R.id.vinHistoryList);
		vhrHistoryListAdapter = new VhrHistoryListAdapter(getActivity());

		vhrHistoryListView.setAdapter(vhrHistoryListAdapter);
		historyProgress = v.findViewById(R.id.pbFooterLoading);
		historyErrorMessage = v.findViewById(R.id.vhrHistoryLoadingError);
		historyErrorMessage.setText(getResources().getString(R.string.unable_to_load_vin_history_at_this_time));
		// Rechecks connectivity, then reruns the tapped row's VIN with doLogVhrUsage false, unlike
		// the new searches in runVhr and onActivityResult. A null VIN is logged and still passed
		// on.
		vhrHistoryListView.setOnItemClickListener((parent, view, i, l) -> {
			if (!Utils.isNetworkAvailable(getContext())) {
				NoInternetDialog.getDialog().showDialog(getActivity(), false);
				return;
			}

			progressMessageDialog.show();

			VhrUsage selected = (VhrUsage) vhrHistoryListView.getItemAtPosition(i);
			if (selected.getVin() == null) {
				selected.logVinNotAvailable(NullVinOccurrences.VHR_HISTORY_SELECT.name());
			}
			fetchAndShowVhr(selected.getVin(), false);
		});

		swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
		initSwipeRefreshLayout(swipeRefreshLayout);
		enableDisableRefreshLayout();
	}

	/**
	 * Pull-to-refresh is enabled only while item 0 is the first visible row, so scrolling up
	 * inside the list is not taken as a refresh.
	 */
	private void enableDisableRefreshLayout(){
		vhrHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				swipeRefreshLayout.setEnabled(firstVisibleItem == 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!Utils.isNetworkAvailable(getContext())) {
			NoInternetDialog.getDialog().showDialog(getActivity(), false);
			return;
		}

		vhrHistoryListView.setVisibility(View.GONE);

		// Puts the cursor at the end of any text left in the field.
		vinField.setSelection(vinField.getText().length());

		vhrHistoryListAdapter.clear();
		historyProgress.setVisibility(View.VISIBLE);
		historyErrorMessage.setVisibility(View.GONE);
		refreshData();
	}

	@Override
	protected void refreshData() {
		csiService.vhrHistory(getDate30DaysAgo()).enqueue(new ErrorHandlingCallback<List<VhrUsage>>(getActivity(), R.string.http_vhr_error_message) {
			@Override
			public void success(Response<List<VhrUsage>> response) {
				handleRefreshSuccess(response.body());
			}

			@Override
			public void failure(RetrofitError<List<VhrUsage>> error) {
				handleRefreshError();
				super.failure(error);
			}
		});
	}

	/**
	 * Skips view updates while paused; Objects.requireNonNull throws if the fragment has no
	 * activity. Shows the error text in place of the list.
	 */
	private void handleRefreshError(){
		if(!isPaused()){
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				swipeRefreshLayout.setRefreshing(false);
				historyProgress.setVisibility(View.GONE);
				historyErrorMessage.setVisibility(View.VISIBLE);
				vhrHistoryListView.setVisibility(View.GONE);
			});
		}
	}

	/**
	 * Replaces the adapter's contents with the returned list and swaps the loading footer for the
	 * list.
	 */
	private void handleRefreshSuccess(final List<VhrUsage> vhrUsages){
		if(!isPaused()){
			Objects.requireNonNull(getActivity()).runOnUiThread(()->{
				swipeRefreshLayout.setRefreshing(false);
				vhrHistoryListView.setVisibility(View.VISIBLE);
				vhrHistoryListAdapter.clear();
				vhrHistoryListAdapter.addAll(vhrUsages);
				historyProgress.setVisibility(View.GONE);
			});
		}
	}

	public void runVhr() {
		if (!Utils.isNetworkAvailable(getContext())) {
			NoInternetDialog.getDialog().showDialog(getActivity(), false);
			return;
		}
		String vinNumOrPlate = vinField.getText().toString().trim();

		// If empty Vin is entered, the button will be disabled automatically
		if(!shouldRunVhr())
			return;

		// Text shorter than 11 characters whose first two characters form a valid state is treated
		// as a plate, so "CA7ABC12" becomes state "CA" and plate "7ABC12". All other text must be
		// exactly VIN_LENGTH long to run as a VIN, or an error dialog is shown.
		if (vinNumOrPlate.length() < 11 &&
			Utils.isValidState(vinNumOrPlate.substring(0, 2))) { // Check if its plate
			progressMessageDialog.show();

			String state = vinNumOrPlate.substring(0, 2);
			String plate = vinNumOrPlate.substring(2);

			callQuickVin(state, plate);

		} else
		if (vinNumOrPlate.length() != AppConstants.VIN_LENGTH) {
			// Picks the Canadian or US wording for the invalid-input message.
			int invalidVinPlateMessageResId = Utils.isCanadianUser(Settings.getInstance().getCountryCode()) ? R.string.invalid_vin_plate_can : R.string.invalid_vin_plate_usa;
			AlertDialogFragment.newInstance(getResources().getString(R.string.invalidInput), getResources().getString(invalidVinPlateMessageResId))
					.show(getActivity().getFragmentManager(), "errorDialog");
		}
		else {
			progressMessageDialog.show();
			fetchAndShowVhr(vinNumOrPlate, true);
		}
		// Moves the cursor to the end; fetchAndShowVhr may already have cleared the field.
		vinField.setSelection(vinField.getText().length());
	}

	/**
	 * To get Vin(s) associated to given Plate|State in {@code vinField}
	 */

	private void callQuickVin(String state, String plate) {
		// On failure, dismisses the progress dialog that runVhr showed before handing the error to
		// the base callback.
		csiService.quickVinVHR(state, plate).enqueue(new ErrorHandlingCallback<List<Vin>>(getActivity(), R.string.http_vhr_error_message) {
			@Override
			public void success(Response<List<Vin>> response) {
				handleQuickVinSuccess(response.body());
			}

			@Override
			public void failure(RetrofitError<List<Vin>> error) {
				progressMessageDialog.dismiss();
				super.failure(error);
			}
		});
	}

	/**
	 * Branches on the result count. None shows a no-VIN alert; one goes straight to
	 * fetchAndShowVhr with the progress dialog still showing. More than one clears the field and
	 * opens MultiVINActivity with the list for the user to pick from. If the fragment is paused,
	 * only the dialog is dismissed.
	 */
	private void handleQuickVinSuccess(List<Vin> result) {

		if (isPaused()) {
			progressMessageDialog.dismiss();
			return;
		}

		if (result == null || result.isEmpty()) {
			progressMessageDialog.dismiss();
			AlertDialogFragment.newInstance("No VIN Found", "Unable to find VIN associated with given Plate|State.").show(getActivity().getFragmentManager(), "noVINMessage");
			return;
		}

		if (result.size() == 1) {
			Vin vinObj = result.get(0);
			String vin = vinObj.getVin();
			if (vin == null) {
				vinObj.logVinNotAvailable(NullVinOccurrences.PLATE_STATE_SEARCH.name());
			}
			fetchAndShowVhr(vin, true);
		} else {
			progressMessageDialog.dismiss();
			vinField.setText("");

			Intent multiVinIntent = new Intent(getActivity(), MultiVINActivity.class);
			// Copied into an ArrayList because putParcelableArrayListExtra takes that type.
			ArrayList<Vin> vinList = new ArrayList<>(result);
			multiVinIntent.putParcelableArrayListExtra("MULTIPLE_VINS_FETCHED", vinList);
			startActivityForResult(multiVinIntent, RequestCodes.MULTI_VIN_REQUEST.getCode());
		}
	}

	/**
	 * Fetch VHR using the given vin String and show the same
	 */

	private void fetchAndShowVhr(String vinNumber, boolean doLogVhrUsage) {
		// Clears the input, then passes the progress dialog to VHRRunner, which takes over from
		// here.
		vinField.setText("");
		VHRRunner.fetchAndShowVHR(vinNumber, (DashBoardActivity)getActivity(), progressMessageDialog, doLogVhrUsage);
	}

	/**
	 * Fills the field with the trimmed VIN and runs it as if the button were pressed; null does
	 * nothing. vinField must already exist, so init must have run.
	 */
	public void setup(String vin) {
		if (vin != null) {
			vinField.setText(vin.trim());
			runVhr();
		}
	}

	/**
	 * Formats the date 30 days before now, in the device's default time zone, as yyyy-MM-dd;
	 * Calendar.add rolls across month and year boundaries.
	 */
	private static String getDate30DaysAgo() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -30);
		return simpleDateFormat.format(calendar.getTime());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only the multi-VIN result, and only when it is RESULT_OK with data; otherwise
		// the screen is left as it is. The chosen VehicleDocument's VIN runs with usage logging
		// on.
		if (requestCode == RequestCodes.MULTI_VIN_REQUEST.getCode()) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				VehicleDocument vehicleDocument = data.getParcelableExtra("VEHICLE_DOCUMENT_KEY");

				if (!Utils.isNetworkAvailable(getContext())) {
					NoInternetDialog.getDialog().showDialog(getActivity(), false);
					return;
				}

				progressMessageDialog.show();

				String vin = vehicleDocument.getVin();
				if (vin == null) {
					vehicleDocument.logVinNotAvailable(NullVinOccurrences.MULTIPLE_VINS_CHOICE.name());
				}
				fetchAndShowVhr(vin, true);
			}
		}

	}

	@Override
	protected void initView() {
		init(getView());
		setVHRInfo();
	}

	@Override
	protected String getFragmentTag() {
		// No tag is supplied for this fragment.
		return null;
	}

	@Override
	protected int getResourceID() {
		return R.layout.dranonia_report;
	}

	@Override
	public void setTitle() {

	}

	/**
	 * Renders each VhrUsage as a row showing its VIN, its timestamp in "M/d/yy h:mm a" form and a
	 * year/make/model line.
	 */
	private static class VhrHistoryListAdapter extends ArrayAdapter<VhrUsage> {
		private final SimpleDateFormat dateFormatter = new SimpleDateFormat("M/d/yy h:mm a");
		private final LayoutInflater layoutInflater;

		public VhrHistoryListAdapter(Context context) {
			super(context, 0, new ArrayList<VhrUsage>());
			layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Inflates a row and caches its views in a ViewHolder tag only when there is no
			// recycled view; recycled rows reuse the cached holder.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.vhr_usage, parent, false);
				holder = new ViewHolder();
				holder.vinText = convertView.findViewById(R.id.vinText);
				holder.dateText = convertView.findViewById(R.id.dateText);
				holder.makeModelYearText = convertView.findViewById(R.id.makeModelYearText);

				convertView.setTag(holder);
			} else {
				// get holder back
				holder = (ViewHolder)convertView.getTag();
			}

			final VhrUsage vhrUsage = getItem(position);
			holder.vinText.setText(vhrUsage.getVin());
			holder.dateText.setText(dateFormatter.format(vhrUsage.getTimestamp()));
			holder.makeModelYearText.setText(getDecodeString(vhrUsage));
			return convertView;
		}

		/**
		 * Joins year, make and model, skipping nulls, with a space only between parts that are
		 * present. For example, a null year with "Honda" and "Civic" gives "Honda Civic", and all
		 * nulls give empty text.
		 */
		private CharSequence getDecodeString(VhrUsage vhrUsage) {
			StringBuilder str = new StringBuilder();
			if (vhrUsage.getYear() != null) {
				str.append(vhrUsage.getYear());
			}

			if (vhrUsage.getMake() != null) {
				if (str.length() > 0) {
					str.append(' ');
				}

				str.append(vhrUsage.getMake());
			}

			if (vhrUsage.getModel() != null) {
				if (str.length() > 0) {
					str.append(' ');
				}

				str.append(vhrUsage.getModel());
			}
			return str;
		}

		/**
		 * Caches a row's three text views so recycled rows skip findViewById.
		 */
		private static class ViewHolder {
			TextView vinText;
			TextView dateText;
			TextView makeModelYearText;
		}
	}
}
