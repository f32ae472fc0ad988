/*
 * Shows the agency's draft crash reports in a pull-to-refresh list and lets the user open a draft
 * for editing or start a new report. Each resume with a network connection clears the list, shows
 * the progress view and re-enables the new-report button. It then starts two independent
 * asynchronous calls: app validation and the draft-list fetch. Validation sets the activated state
 * of the new-report button and a flag on the adapter; while that flag is set, rows are dimmed and
 * taps re-run validation instead of opening the report. Fetch callbacks touch views only when the
 * fragment is not paused.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranonia.carfaxforpolice.ErrorHandlingCallback;
import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.RetrofitError;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.DividerItemDecoration;
import com.dranonia.carfaxforpolice.ecrash.pojo.CrashData;
import com.dranonia.carfaxforpolice.ecrash.pojo.NewReport;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.TypeCaseNumberActivity;
import com.dranonia.carfaxforpolice.ecrash.widget.NoInternetDialog;
import com.dranonia.carfaxforpolice.ecrash_base.base.SwipeRefreshBaseFragment;
import com.dranonia.carfaxforpolice.network.API;
import com.dranonia.carfaxforpolice.network.ECrashService;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import retrofit2.Response;

public class EcrashReportsFragment extends SwipeRefreshBaseFragment implements View.OnClickListener {
    private AccidentReportAdapter accidentReportAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View historyProgress;
    private TextView historyErrorMessage;
    private Button newReportBtn;
    /**
     * Host activity, used by the failure callbacks to check which bottom-navigation tab is
     * selected.
     */
    private DashBoardActivity dashBoardActivity;
    /**
     * Assigned in onCreateView; every network call below depends on it being non-null.
     */
    public ECrashService eCrashService;


    public static EcrashReportsFragment newInstance() {
        return new EcrashReportsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The API token is set after the view is built and before any request is made, because
        // onResume and refreshData send requests through this service.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        eCrashService = API.getECrashService();
        API.setEcrashToken(Settings.getInstance().getAuthToken());
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // DashBoardActivity.
        dashBoardActivity = (DashBoardActivity) getActivity();
        return view;
    }

    @Override
    protected void initView() {
        // getView() returns null until onCreateView has returned, so this has to run after that
        // point.
        init(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a network connection, only the dialog is shown: the list, the progress view and
        // the button keep their previous state, and no request is made.
        if (!Utils.isNetworkAvailable(getContext())) {
            NoInternetDialog.getDialog().showDialog(getActivity(), false);
            return;
        }
        accidentReportAdapter.clear();
        historyProgress.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        historyErrorMessage.setVisibility(View.GONE);

        // Enable "create new report" until mobile app validation reports that an update is required
        newReportBtn.setActivated(true);
        // The flag is reset without a redraw because the list was just cleared and rows are bound
        // again when setData arrives.
        accidentReportAdapter.setAppUpdateRequired(false);
        // Validation and the fetch run concurrently and may finish in either order;
        // toggleAppUpdate redraws existing rows itself, so a late validation result still dims or
        // undims them.
        validateMobileApp();

        refreshData();
    }

    public void validateMobileApp() {
        final String state = Settings.getInstance().getAgencyState();
        // Any success result unblocks report creation, and any failure blocks it.
        eCrashService.validateMobileApp(state).enqueue(new ErrorHandlingCallback<JsonElement>(getActivity(), R.string.http_ecrash_error_message) {
            @Override
            public void success(final Response<JsonElement> response) {
                toggleAppUpdate(false);
            }

            @Override
            public void failure(RetrofitError<JsonElement> retrofitError) {
                // The base callback's error handling runs only while the accident-reports tab is
                // selected, so failures from this tab stay silent when the user has switched to
                // another tab.
                if (R.id.action_accident_reports == dashBoardActivity.getBottomNavigationView().getSelectedItemId()) {
                    super.failure(retrofitError);
                }
                toggleAppUpdate(true);
            }
        });

    }

    private void toggleAppUpdate(boolean requireUpdate) {
        // The button state is always updated, but the adapter is redrawn only when the flag
        // actually changes. For example, a success while the flag is already false causes no
        // redraw.
        newReportBtn.setActivated(!requireUpdate);
        if (accidentReportAdapter.isAppUpdateRequired() != requireUpdate) {
            accidentReportAdapter.setAppUpdateRequired(requireUpdate);
            accidentReportAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void refreshData() {
        final String state = Settings.getInstance().getAgencyState();
        // Only reports with status DRAFT for the agency's state are requested.
        String status = "DRAFT";
        eCrashService.accidentReports(state, status).enqueue(new ErrorHandlingCallback<List<CrashData>>(getActivity(), R.string.http_ecrash_error_message) {
            @Override
            public void success(Response<List<CrashData>> response) {
                // The body may be null; handleRefreshDataSuccess treats null the same as an empty
                // list.
                handleRefreshDataSuccess(response.body());
            }

            @Override
            public void failure(RetrofitError<List<CrashData>> retrofitError) {
                // The list UI is reset before the base error handling, which runs only when this
                // tab is selected.
                handleRefreshDataError();
                if (R.id.action_accident_reports == dashBoardActivity.getBottomNavigationView().getSelectedItemId()) {
                    super.failure(retrofitError);
                }
            }
        });
    }

    private void handleRefreshDataSuccess(List<CrashData> crashData) {
        // While the fragment is paused, results are dropped and the views are left as they are.
        // Objects.requireNonNull throws if the fragment is already detached from its activity.
        if (!isPaused()) {
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                historyErrorMessage.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                //If there is no crash data reset the recycler view
                if (crashData == null || crashData.isEmpty()) {

                    // The empty case shows the "no drafts" text in the error view. After a swipe
                    // refresh, the adapter keeps its old rows, but they stay hidden.
                    recyclerView.setVisibility(View.GONE);
                    historyProgress.setVisibility(View.GONE);
                    historyErrorMessage.setVisibility(View.VISIBLE);
                    historyErrorMessage.setText(getResources().getString(R.string.no_draft));
                    return;
                }
                recyclerView.setVisibility(View.VISIBLE);
                // The adapter keeps this list instance itself, so a later clear() empties this
                // same list.
                accidentReportAdapter.setData(crashData);
                historyProgress.setVisibility(View.GONE);
            });
        }
    }

    private void handleRefreshDataError() {
        if (!isPaused()) {
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                //Set the swipe layout to false so that the swipe does not continue
                swipeRefreshLayout.setRefreshing(false);
                historyProgress.setVisibility(View.GONE);
                historyErrorMessage.setText(getResources().getString(R.string.unable_to_load_draft_history_at_this_time));
                historyErrorMessage.setVisibility(View.VISIBLE);
                // On failure the list is hidden, not cleared, so old rows reappear after the next
                // successful load.
                recyclerView.setVisibility(View.GONE);
            });
        }
    }


    private void init(View rootView) {
        newReportBtn = rootView.findViewById(R.id.newreportbtn);
        newReportBtn.setOnClickListener(this);
        // The button starts inactive; onResume activates it only when the network is available.
        newReportBtn.setActivated(false);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        initSwipeRefreshLayout(swipeRefreshLayout);
        recyclerView = rootView.findViewById(R.id.draftaccidentreports);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast relies on the LinearLayoutManager set below. Pull-to-refresh is allowed
                // only when the first row is visible, so a downward drag in the middle of the list
                // scrolls it instead.
                int firstVisibileItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                swipeRefreshLayout.setEnabled(firstVisibileItem == 0);
            }
        });
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(getContext(), R.drawable.line_divider)));
        accidentReportAdapter = new AccidentReportAdapter(getActivity());
        accidentReportAdapter.setOnItemClickListener((position, crashData) -> {
            // While an update is required, a tap re-runs validation instead of opening the report.
            if (accidentReportAdapter.isAppUpdateRequired()) {
                validateMobileApp();
                return;
            }
            // Reports that Utils.isLatestVersion rejects cannot be edited and only get an
            // explanatory dialog.
            if (Utils.isLatestVersion(crashData)) {
                editReport(crashData);
            } else {
                showReportUnavailableDialog(crashData);
            }
        });
        recyclerView.setAdapter(accidentReportAdapter);
        historyProgress = rootView.findViewById(R.id.pbFooterLoading);
        historyErrorMessage = rootView.findViewById(R.id.vhrHistoryLoadingError);
        // Default error text; the handlers replace it with the empty or failure message.
        historyErrorMessage.setText(getResources().getString(R.string.unable_to_load_draft_history_at_this_time));
    }


    /**
     * Only the report id is passed, together with the edit flag; CrashReportActivity receives a
     * NewReport that carries just that id.
     */
    private void editReport(CrashData crashData) {
        NewReport newReport = new NewReport();
        newReport.setReportId(crashData.getId());
        Intent intent = new Intent(getActivity(), CrashReportActivity.class);
        intent.putExtra("crash_report", newReport);
        intent.putExtra("is_edit_report", true);
        startActivity(intent);
    }

    private void showReportUnavailableDialog(CrashData crashData) {
        androidx.appcompat.app.AlertDialog dialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()))
                .setView(R.layout.dialog_old_frontend_version)
                .setPositiveButton(R.string.ok, (dialog1, which) -> dialog1.cancel())
                .show();
        // The dialog's custom view exists only after show(), which is why the lookup comes
        // afterwards and is null-checked.
        TextView messageOldFrontendVersion = dialog.findViewById(R.id.messageOldFrontendVersion);
        if (messageOldFrontendVersion != null) {
            messageOldFrontendVersion.setText(getResources().getString(R.string.deprecated_frontend_version_message));
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newreportbtn:
                // An inactive button re-runs validation instead of starting a report; a successful
                // result activates it again for the next tap.
                if (newReportBtn.isActivated()) {
                    Intent startTypeCaseNumberActivity = new Intent(getActivity(), TypeCaseNumberActivity.class);
                    // This extra tells TypeCaseNumberActivity to create a new report rather than
                    // edit one.
                    startTypeCaseNumberActivity.putExtra("should_create_new_report", true);
                    startActivity(startTypeCaseNumberActivity);
                } else {
                    validateMobileApp();
                }
                break;
        }
    }

    /**
     * Binds each CrashData to a row showing its case number and last update time. It dims a row
     * when that report cannot be opened.
     */
    private static class AccidentReportAdapter extends RecyclerView.Adapter<AccidentReportAdapter.AccidentReportViewHolder> {
        private final Context mContext;
        private List<CrashData> items;
        /**
         * Both formatters use the device's default locale and time zone; bindData combines them as
         * date "at" time.
         */
        private final SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy");
        private final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
        /**
         * Alpha for rows that cannot be opened, either because the report version is rejected or
         * because an app update is required.
         */
        private float REPORT_UNAVAILABLE_ALPHA = 0.4f;
        private float REPORT_AVAILABLE_ALPHA = 1.0f;
        private OnItemClickListener onItemClickListener;
        /**
         * Set through setAppUpdateRequired. The setter does not redraw, so callers must call
         * notifyDataSetChanged when the flag changes.
         */
        private boolean appUpdateRequired = false;


        public AccidentReportAdapter(Context mContext) {
            this.mContext = mContext;
            this.items = new ArrayList<>();
        }

        interface OnItemClickListener {
            void onItemClicked(int position, CrashData crashData);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        public void setData(List<CrashData> crashData) {
            this.items = crashData;
            notifyDataSetChanged();
        }

        public void clear() {
            // Clears the current list in place, which may be the list instance last passed to
            // setData.
            this.items.clear();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public AccidentReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.accident_item, parent, false);
            return new AccidentReportViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull AccidentReportViewHolder accidentReportViewHolder, int i) {
            if (onItemClickListener != null) {
                // The position is read when the click happens, not at bind time, so a recycled
                // holder reports the row it currently shows.
                accidentReportViewHolder.itemView.setOnClickListener(v -> onItemClickListener.onItemClicked(accidentReportViewHolder.getAdapterPosition(), items.get(accidentReportViewHolder.getAdapterPosition())));
            }
            CrashData crashData = items.get(i);

            float alpha;
            // A row is dimmed if either condition holds; a current-version report is still dimmed
            // while an app update is required.
            if (!Utils.isLatestVersion(crashData) || appUpdateRequired) {
                alpha = REPORT_UNAVAILABLE_ALPHA;
            } else {
                alpha = REPORT_AVAILABLE_ALPHA;
            }
            accidentReportViewHolder.bindData(crashData);
            accidentReportViewHolder.itemView.setAlpha(alpha);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class AccidentReportViewHolder extends RecyclerView.ViewHolder {
            TextView caseNumber;
            TextView dateText;


            public AccidentReportViewHolder(View itemView) {
                super(itemView);
                caseNumber = itemView.findViewById(R.id.caseNo);
                dateText = itemView.findViewById(R.id.dateText);


            }

            public void bindData(CrashData crashData) {
                // A null case number shows the placeholder text; getUpdatedAt must be non-null
                // because getDay and the formatters dereference it.
                caseNumber.setText(crashData.getCaseNumber() == null ? "Case number pending" : crashData.getCaseNumber());
                String day = getDay(crashData.getUpdatedAt());
                StringBuilder dateTextBuilder = new StringBuilder();
                // For example, an update at 14:05 today shows "Today at 14:05", while one from
                // three days ago shows the numeric MM/dd/yy date followed by "at 14:05".
                if (!TextUtils.isEmpty(day)) {
                    dateTextBuilder.append(day);
                    dateTextBuilder.append(" at ");
                    dateTextBuilder.append(timeFormatter.format(crashData.getUpdatedAt()));
                } else {
                    dateTextBuilder.append(dateFormatter.format(crashData.getUpdatedAt()));
                    dateTextBuilder.append(" at ");
                    dateTextBuilder.append(timeFormatter.format(crashData.getUpdatedAt()));
                }
                dateText.setText(dateTextBuilder.toString());
            }

            /**
             * Returns null for anything older than yesterday; TextUtils.isEmpty treats that null
             * as empty, so the numeric date is used instead.
             */
            private String getDay(Date updatedAt) {

                if (DateUtils.isToday(updatedAt.getTime())) {
                    return "Today";
                } else if (isYesterday(updatedAt)) {
                    return "Yesterday";
                }
                return null;
            }

            public boolean isYesterday(Date date) {
                // Adding one day moves a timestamp from yesterday into today. For example,
                // yesterday at 23:30 plus 24 hours is today at 23:30, so isToday returns true.
                return DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS);
            }
        }

        public boolean isAppUpdateRequired() {
            return appUpdateRequired;
        }

        public void setAppUpdateRequired(boolean appUpdateRequired) {
            this.appUpdateRequired = appUpdateRequired;
        }
    }

    @Override
    public void setTitle() {
        // Not required
    }

    @Override
    protected int getResourceID() {
        // Layout inflated for this fragment; init looks up the button, list, progress and error
        // views in it.
        return R.layout.accident_report;
    }

    @Override
    protected String getFragmentTag() {
        return null;
    }
}
