/*
 * Shows and edits one party's insurance record, a JsonObject that the hosting CrashReportActivity
 * returns for the current party position. initView binds the widgets, loads the record, fills the
 * fields through FormDataHelper, and wires a dropdown for the agency and a date picker for the
 * expiry. Colorado (CO) differs from every other state: it shows the no-proof checkbox and keeps
 * the "Other" agency text as an explanation inside the insuranceAgency object, while other states
 * use a separate otherInsuranceAgency property. save() queues saveInsurance, which writes the
 * fields back into the same JsonObject and passes it to the activity's form data. The fragment
 * calls disableAutoSave(false) on resume and disableAutoSave(true) on pause.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.insurance;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Refreshable;
import com.dranonia.carfaxforpolice.ecrash.ui.report.Saveable;
import com.dranonia.carfaxforpolice.ecrash.widget.CustomCheckBox;
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView;
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.DropdownList;
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.OnPopUpListItemClick;
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment;
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.InsuranceAgencyDropdownFactory;
import com.dranonia.carfaxforpolice.ecrash_base.enums.State;
import com.dranonia.carfaxforpolice.ecrash_base.util.FormDataHelper;
import com.dranonia.carfaxforpolice.ecrash_base.util.formDataKeys.KeysFactory;
import com.dranonia.carfaxforpolice.utils.FieldsUtils;
import com.dranonia.carfaxforpolice.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultInsuranceFormFragment extends BaseFragment implements OnPopUpListItemClick, Refreshable, Saveable {
    static final String OTHER = "Other";
    static final String SELF_INSURED = "Self-Insured";

    /**
     * These run at construction, so the state comes from Settings once per instance; State.valueOf
     * throws if the stored name matches no State constant.
     */
    private String stateName = Settings.getInstance().getAgencyState();
    private State currentState = State.valueOf(stateName);
    private InsuranceAgencyDropdownFactory insuranceAgencyDropdownFactory = new InsuranceAgencyDropdownFactory(currentState);

    private CustomCheckBox noProof;
    private CustomInputEditTextView phone, expirationDate, policyNumber, insuranceAgency, insuranceAgencyOther;
    /**
     * Set in initView and used again by saveInsurance, so reading and saving address the same
     * party.
     */
    private int partyPosition;
    private JsonObject insurance;
    FormDataHelper formDataHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formDataHelper = new FormDataHelper();
    }

    @Override
    protected int getResourceID() {
        return R.layout.insurance_info;
    }

    @Override
    protected String getFragmentTag() {
        return null;
    }

    @Override
    protected void initView() {
        // The views must be bound before anything reads or fills them. If the activity has no
        // record for this party, the fragment leaves the back stack and never attaches the picker
        // listeners.
        initComponents();
        setTitle();
        partyPosition = ((CrashReportActivity) getActivity()).getPartyPosition();
        insurance = ((CrashReportActivity) getActivity()).getFormData().getInsurance(partyPosition);
        if (insurance == null) {
            getFragmentManager().popBackStack();
            return;
        }
        populateComponents();
        addOnFocusChangeListeners();
    }

    private void initComponents() {
        insuranceAgency = getView().findViewById(R.id.insurance_editText);
        noProof = getView().findViewById(R.id.no_proof);
        insuranceAgencyOther = getView().findViewById(R.id.insurance_other_editText);
        policyNumber = getView().findViewById(R.id.policyNo_editText);
        expirationDate = getView().findViewById(R.id.expirationdate_editText);
        phone = getView().findViewById(R.id.phone_editText);
        FieldsUtils.preparePhoneField(currentState, phone, getString(R.string.phone_format));
    }

    private void populateComponents() {
        // With focus disabled, a tap opens the dropdown and no keyboard appears.
        insuranceAgency.getEditText().setFocusable(false);
        insuranceAgency.getEditText().setClickable(true);
        insuranceAgency.getEditText().setOnClickListener(view -> {
            hideKeyboard();
            new Handler().postDelayed(() -> {
                // The list is built on each tap and filtered by whether the no-proof box is
                // checked at that moment, so the choices follow the checkbox.
                ArrayList<String> items = new ArrayList<>(Arrays.asList(insuranceAgencyDropdownFactory.getFilteredStringValues(noProof.isChecked())));
                // Passing this as the listener sends the tapped edit text back to onItemClick.
                DropdownList<String> insuranceAgencyDropdown = new DropdownList<>(getActivity(), items, view, this);
                insuranceAgencyDropdown.show();
            }, 100);
        });
        populateInsurance();
    }

    private void populateInsurance() {
        formDataHelper.populateUIField(expirationDate, KeysFactory.Companion.getInsuranceExpirationKey(currentState), insurance);
        switch (currentState) {
            case CO:
                noProof.setVisibility(View.VISIBLE);
                // For CO, the "Other" text comes from the explanation inside the insuranceAgency
                // value and not from a separate property.
                formDataHelper.populateCheckbox(noProof, "noProofOfInsurance", insurance);
                formDataHelper.populateUIFieldByExplanation(insuranceAgencyOther, "insuranceAgency", insurance);
                break;
            default:
                formDataHelper.populateUIField(insuranceAgencyOther, "otherInsuranceAgency", insurance);
                break;
        }
        formDataHelper.populateUIField(insuranceAgency, "insuranceAgency", insurance, insuranceAgencyDropdownFactory);
        // The comparison ignores case, so "self-insured" also disables the no-proof box.
        noProof.setEnabled(!insuranceAgency.getText().toString().equalsIgnoreCase(SELF_INSURED));
        formDataHelper.populateUIField(phone, "phone", insurance);
        formDataHelper.populateUIField(policyNumber, "policyNumber", insurance);

        // The extra agency field shows only while the agency text equals "Other", ignoring case.
        insuranceAgencyOther.setVisibility(insuranceAgency.getText().toString().equalsIgnoreCase(OTHER) ? View.VISIBLE : View.GONE);
    }

    private void addOnFocusChangeListeners() {
        expirationDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Moving focus to focusView and clearing it lets the picker open without
                    // typing, and the next tap fires a new focus change.
                    getView().findViewById(R.id.focusView).requestFocus();
                    v.clearFocus();
                    Utils.openFullDatePicker(getActivity(), expirationDate, true);
                }
            }
        });
    }


    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(getString(R.string.insurance_heading));
    }

    protected void saveInsurance() {
        // This is the full, unfiltered list. The default branch uses it to write the agency only
        // when the text matches an entry exactly, with case counted.
        List<String> insuranceAgencyAsList = Arrays.asList(insuranceAgencyDropdownFactory.getStringValues());
        switch (currentState) {
            case CO:
                Utils.populateFieldIfExists(insurance, "insuranceAgency",
                        insuranceAgency.getText().toString(), insuranceAgencyDropdownFactory);
                String selectedAgency = insuranceAgency.getText().toString();
                if (selectedAgency.equalsIgnoreCase(OTHER)) {
                    try {
                        // Any exception here, for example when insuranceAgency is missing or is
                        // not an object, is swallowed, and the record is saved without the
                        // explanation.
                        JsonObject agency = insurance.getAsJsonObject("insuranceAgency");
                        agency.addProperty("explanation", insuranceAgencyOther.getText().toString());
                        insurance.add("insuranceAgency", agency);
                    } catch (Exception e) {
                    }
                }
                // This recomputes the checkbox state from the saved agency before its checked
                // value is stored.
                noProof.setEnabled(!selectedAgency.equalsIgnoreCase(SELF_INSURED));
                insurance.addProperty("noProofOfInsurance", noProof.isChecked());
                break;
            default:
                if (insuranceAgencyAsList.contains(insuranceAgency.getText().toString())) {
                    Utils.populateFieldIfExists(insurance, "insuranceAgency",
                            insuranceAgency.getText().toString(), insuranceAgencyDropdownFactory);
                    if (insuranceAgency.getText().toString().equalsIgnoreCase(OTHER)) {
                        // otherInsuranceAgency is written only when "Other" is chosen; for any
                        // other choice its earlier value stays in the record.
                        insurance.addProperty("otherInsuranceAgency", insuranceAgencyOther.getText().toString());
                    }
                }
                break;
        }

        // These three properties are written for every state, even when the agency was not stored.
        // Empty fields are stored as empty strings.
        insurance.addProperty("policyNumber", policyNumber.getText().toString());
        insurance.addProperty("phone", phone.getText().toString());
        insurance.addProperty(KeysFactory.Companion.getInsuranceExpirationKey(currentState), expirationDate.getText().toString());
        ((CrashReportActivity) getActivity()).getFormData().saveInsurance(partyPosition, insurance);
    }

    @Override
    public void onItemClick(View view, String selectedAgency) {
        ((TextInputEditText) view).setText(selectedAgency);
        insuranceAgencyOther.setVisibility(insuranceAgency.getText().toString().equalsIgnoreCase(OTHER) ? View.VISIBLE : View.GONE);
        noProof.setEnabled(!insuranceAgency.getText().toString().equalsIgnoreCase(SELF_INSURED));

        // Picking "Other" again always clears the old text and moves focus there for new input.
        if (insuranceAgencyOther.getVisibility() == View.VISIBLE) {
            insuranceAgencyOther.setText("");
            insuranceAgencyOther.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((CrashReportActivity) getActivity()).disableAutoSave(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CrashReportActivity) getActivity()).disableAutoSave(true);
    }

    @Override
    public void refresh() {
        // A refresh reruns all of initView, so the record is fetched from the activity again and
        // every field is refilled.
        initView();
    }

    @Override
    public void save() {
        // The Handler is tied to the looper of the calling thread, so saveInsurance runs on a
        // later pass of that thread rather than inside the call to save().
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                saveInsurance();
            }
        });
    }
}
