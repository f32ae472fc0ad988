/*
 * Edits one party's insurance entry in the crash report held by CrashReportActivity, chosen by the
 * activity's party position. initView reads the insurance JsonObject, fills the agency dropdown,
 * the Other text, the no-proof checkbox, and the policy, phone and expiration fields, then
 * attaches the date picker. save writes the fields back into that object and hands it to the form
 * data. The agency state from Settings decides the dropdown values and how fields are stored: CO
 * keeps the Other text as an explanation inside the agency entry plus a no-proof flag, while other
 * states use a separate otherInsuranceAgency key.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.dranonia.carfaxforpolice.R;
import com.dranonia.carfaxforpolice.Settings;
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

public class InsuranceFormFragment extends BaseFragment implements OnPopUpListItemClick, Refreshable, Saveable {

    /**
     * Compared with the agency field text, ignoring case: Self-Insured disables the no-proof
     * checkbox, and Other shows the free-text agency field.
     */
    private static final String SELF_INSURED = "Self-Insured";
    private static final String OTHER = "Other";
    private FormDataHelper formDataHelper;
    private JsonObject insurance;
    private CustomInputEditTextView insuranceAgency;
    private CustomCheckBox noProof;
    private CustomInputEditTextView insuranceAgencyOther;
    private CustomInputEditTextView policyNumber;
    private CustomInputEditTextView expirationDate;
    private CustomInputEditTextView phone;
    private int partyPosition;
    private InsuranceAgencyDropdownFactory insuranceAgencyDropdownFactory;
    /**
     * These initializers run before the constructor body, so currentState is ready for the
     * dropdown factory. The agency state name must exactly match a State constant, or enum valueOf
     * throws.
     */
    private String stateName = Settings.getInstance().getAgencyState();
    private State currentState = State.valueOf(stateName);


    public static InsuranceFormFragment newInstance() {
        return new InsuranceFormFragment();
    }

    /**
     * Builds the dropdown factory for the agency state; its values feed both the dropdown and the
     * saving rules.
     */
    public InsuranceFormFragment() {
        this.insuranceAgencyDropdownFactory = new InsuranceAgencyDropdownFactory(currentState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.formDataHelper = new FormDataHelper();
    }

    @Override
    protected int getResourceID() {
        return R.layout.insurance_form;
    }

    @Override
    protected void initView() {
        initComponents();
        setTitle();
        // Position and insurance come from the hosting activity, so this fragment must live in
        // CrashReportActivity; refresh re-reads both.
        partyPosition = ((CrashReportActivity) getActivity()).getPartyPosition();

        insurance = ((CrashReportActivity) getActivity()).getFormData().getInsurance(partyPosition);

        // If this party has no insurance entry, the fragment leaves the back stack and skips
        // populating and listeners.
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
        // The agency field can't be typed into: focus is disabled, and a click opens the dropdown
        // instead.
        insuranceAgency.getEditText().setFocusable(false);
        insuranceAgency.getEditText().setClickable(true);
        insuranceAgency.getEditText().setOnClickListener(
            (View view) -> {
                hideKeyboard();
                // Items are read 100 ms later, after hideKeyboard, so the filter uses the no-proof
                // checkbox state at that moment. The clicked view is passed as the anchor and
                // comes back in onItemClick.
                new Handler().postDelayed(() -> {
                    ArrayList<String> items = new ArrayList<String>(Arrays.asList(insuranceAgencyDropdownFactory.getFilteredStringValues(noProof.isChecked())));
                    new DropdownList<String>(getActivity(), items, view, this).show();
                }, 100);
            });

        populateInsurance();
    }


    private void populateInsurance() {

        // The expiration key differs per state, so reading here and saving both ask KeysFactory
        // for it.
        formDataHelper.populateUIField(expirationDate, KeysFactory.Companion.getInsuranceExpirationKey(currentState), insurance);

        switch (currentState) {
            // For CO, the checkbox is made visible and the Other text is read from the agency
            // entry's explanation.
            case CO:
                noProof.setVisibility(View.VISIBLE);
                formDataHelper.populateCheckbox(noProof, "noProofOfInsurance", insurance);
                formDataHelper.populateUIFieldByExplanation(insuranceAgencyOther, "insuranceAgency", insurance);
                break;
            // Other states read the Other text from its own key and leave the checkbox visibility
            // untouched.
            default:
                formDataHelper.populateUIField(insuranceAgencyOther, "otherInsuranceAgency", insurance);
        }

        formDataHelper.populateUIField(insuranceAgency, "insuranceAgency", insurance, insuranceAgencyDropdownFactory);
        // Read once the agency field is filled, so a stored Self-Insured agency disables no-proof.
        noProof.setEnabled(!insuranceAgency.getText().toString().equalsIgnoreCase(SELF_INSURED));
        formDataHelper.populateUIField(phone, "phone", insurance);
        formDataHelper.populateUIField(policyNumber, "policyNumber", insurance);

        // Shown only when the filled agency equals Other, ignoring case; for example, Other or
        // other shows it, and Self-Insured hides it.
        insuranceAgencyOther.setVisibility(insuranceAgency.getText().toString().equalsIgnoreCase(OTHER)
                ? View.VISIBLE : View.GONE);
    }


    private void addOnFocusChangeListeners() {
        // The field never keeps focus: on gaining it, focus moves to focusView and is cleared, and
        // the date picker fills expirationDate. Because focus was cleared, a later tap can gain
        // focus and open the picker again.
        expirationDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getView().findViewById(R.id.focusView).requestFocus();
                    v.clearFocus();
                    Utils.openDateOfBirthPicker(getActivity(), expirationDate, true);
                }
            }
        });
    }

    @Override
    public void setTitle() {
        ((CrashReportActivity) getActivity()).setToolBarTitle(getString(R.string.insurance_heading));
    }

    private void saveInsurance() {
        // The full, unfiltered dropdown values, used in the default branch to check the agency
        // text.
        List<String> values = Arrays.asList(insuranceAgencyDropdownFactory.getStringValues());

        switch (currentState) {
            case CO:
                // save value for "Insurance Agency" dropdown
                Utils.populateFieldIfExists(insurance, "insuranceAgency", insuranceAgency.getText().toString(),
                        insuranceAgencyDropdownFactory);

                // The agency text decides whether an explanation is stored and whether the
                // checkbox stays enabled.
                String agency = insuranceAgency.getText().toString();

                if (agency.equalsIgnoreCase(OTHER)) {
                    // If the agency entry is absent, getAsJsonObject returns null and the
                    // resulting exception is caught, so no explanation is stored.
                    try {
                        // save explanation
                        JsonObject insuranceAgencyObject = insurance.getAsJsonObject("insuranceAgency");
                        insuranceAgencyObject.addProperty("explanation", insuranceAgencyOther.getText().toString());
                        insurance.add("insuranceAgency", insuranceAgencyObject);
                    } catch (Exception e) {
                    }
                }

                // "no proof" checkbox is disabled for self-insured parties
                noProof.setEnabled(!agency.equalsIgnoreCase(SELF_INSURED));
                // Written for CO only; other states store no no-proof flag.
                insurance.addProperty("noProofOfInsurance", noProof.isChecked());
                break;
            default:
                // save value for "Insurance Agency" dropdown
                if (values.contains(insuranceAgency.getText().toString())) {
                    // Reached only when the text exactly equals a dropdown value, since
                    // List.contains is case-sensitive; any other text leaves the stored agency as
                    // it was.
                    Utils.populateFieldIfExists(insurance, "insuranceAgency", insuranceAgency.getText().toString(),
                            insuranceAgencyDropdownFactory);
                    // save otherInsuranceAgency
                    if (insuranceAgency.getText().toString().equalsIgnoreCase(OTHER)) {
                        // Written only when Other is chosen, so choosing a different agency later
                        // leaves the earlier Other text stored.
                        insurance.addProperty("otherInsuranceAgency", insuranceAgencyOther.getText().toString());
                    }
                }
                break;
        }
        // save policyNumber
        insurance.addProperty("policyNumber", policyNumber.getText().toString());

        // save phone number
        insurance.addProperty("phone", phone.getText().toString());

        // save insuranceExpDate
        insurance.addProperty(KeysFactory.Companion.getInsuranceExpirationKey(currentState), expirationDate.getText().toString());

        ((CrashReportActivity) getActivity()).getFormData().saveInsurance(partyPosition, insurance);
    }

    /**
     * Called by the dropdown with its anchor, the agency edit text, and re-evaluates the Other
     * field and the checkbox from the new text. For example, choosing Self-Insured hides Other and
     * disables no-proof, while choosing Other clears and focuses the free-text field.
     */
    @Override
    public void onItemClick(View view, String value) {
        ((TextInputEditText) view).setText(value);
        insuranceAgencyOther.setVisibility(insuranceAgency.getText().toString().equalsIgnoreCase(OTHER) ?
            View.VISIBLE : View.GONE);
        noProof.setEnabled(!insuranceAgency.getText().toString().equalsIgnoreCase(SELF_INSURED));
        if (insuranceAgencyOther.getVisibility() == View.VISIBLE) {
            insuranceAgencyOther.setText("");
            insuranceAgencyOther.requestFocus();
        }
    }

    /**
     * Autosave runs only while this form is resumed; onPause turns it off again.
     */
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

    /**
     * Re-runs initView, which re-reads the party position and insurance and repopulates every
     * field from the stored data.
     */
    @Override
    public void refresh() {
        initView();
    }

    @Override
    public void save() {
        // saveInsurance is posted to the current thread's looper, so it runs after save returns
        // and reads the field values at that later moment.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                saveInsurance();
            }
        });

    }

    @Override
    protected String getFragmentTag() {
        return null;
    }

}
