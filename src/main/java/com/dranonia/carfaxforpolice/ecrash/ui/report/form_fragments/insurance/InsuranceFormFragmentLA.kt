/*
 * LA insurance form: initView loads the insurance JsonObject for the activity's current party
 * position, fills the inputs from it through formDataHelper, and wires up the agency selector and
 * the expiration date picker. saveInsurance later copies each input back into that same object and
 * passes it to formData.saveInsurance under the stored partyPosition, so initView must have run
 * first. The other-agency field is shown only while the agency reads "Other".
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.insurance

import android.view.View
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView
import com.dranonia.carfaxforpolice.ecrash.widget.backend_options_selector.BackendOptionsSelector
import com.dranonia.carfaxforpolice.ecrash.widget.search_list.OnSearchListItemClick
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.LABackendOptionsKey
import com.dranonia.carfaxforpolice.utils.FieldsUtils
import com.dranonia.carfaxforpolice.utils.Utils
import com.google.gson.JsonObject

class InsuranceFormFragmentLA : DefaultInsuranceFormFragment() {

    /**
     * These lookups need the fragment's view to exist, and each runs again on every access.
     */
    private val insuranceAgency get() = view!!.findViewById<CustomInputEditTextView>(R.id.insurance_editText)
    private val insuranceAgencyOther get() = view!!.findViewById<CustomInputEditTextView>(R.id.insurance_other_editText)

    private val policyNumber get() = view!!.findViewById<CustomInputEditTextView>(R.id.policyNo_editText)
    private val expirationDate get() = view!!.findViewById<CustomInputEditTextView>(R.id.expirationdate_editText)
    private val phone get() = view!!.findViewById<CustomInputEditTextView>(R.id.phone_editText)
    private val naic get() = view!!.findViewById<CustomInputEditTextView>(R.id.naic_editText)

    private val focusView get() = view!!.findViewById<View>(R.id.focusView)
    /**
     * Cast once, on first use; the host activity must be a CrashReportActivity.
     */
    private val crashReportActivity by lazy { activity as CrashReportActivity }

    /**
     * Captured in initView so that saveInsurance writes back to the party that was loaded.
     */
    private var partyPosition = 0
    private var insurance: JsonObject? = null

    override fun getResourceID(): Int = R.layout.insurance_info_la

    override fun initView() {
        setTitle()
        partyPosition = crashReportActivity.partyPosition
        insurance = crashReportActivity.formData.getInsurance(partyPosition)
        // With no record for this party, the fragment leaves the back stack and skips populating
        // the fields and adding listeners.
        if (insurance == null) {
            fragmentManager!!.popBackStack()
            return
        }
        populateComponents()
        addOnFocusChangeListeners()
    }

    private fun populateComponents() {
        // If formDataHelper is null, no field is filled and no selector is attached.
        formDataHelper?.let { helper ->
            helper.populateUIField(insuranceAgency, "insuranceAgency", insurance, LABackendOptionsKey.INSURANCE_AGENCIES)
            BackendOptionsSelector(insuranceAgency, LABackendOptionsKey.INSURANCE_AGENCIES, this@InsuranceFormFragmentLA,
                onSearchListItemClick = object : OnSearchListItemClick {
                    // A new agency choice clears any typed other-agency text and rechecks whether
                    // that field should show.
                    override fun onItemClick(option: String?) {
                        insuranceAgencyOther.text.clear()
                        prepareOtherInsuranceAgency()
                    }
                })
            // Runs after the agency is filled so the visibility matches the loaded value; the
            // other-agency field is still filled even when it is hidden.
            prepareOtherInsuranceAgency()
            helper.populateUIField(insuranceAgencyOther, "otherInsuranceAgency", insurance)
            helper.populateUIField(naic, "naicNo", insurance)

            helper.populateUIField(policyNumber, "policyNumber", insurance)
            helper.populateUIField(expirationDate, "expirationDate", insurance)
            helper.populateUIField(phone, "phone", insurance)
            FieldsUtils.formatPhoneField(phone)
        }
    }

    private fun prepareOtherInsuranceAgency() {
        // The match ignores case, so "other" or "OTHER" shows the field; any other text, including
        // empty, hides it.
        insuranceAgencyOther.visibility = if (insuranceAgency.text.toString().equals("Other", true)) View.VISIBLE else View.GONE
    }

    private fun addOnFocusChangeListeners() {
        expirationDate.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Focus moves to focusView and is cleared at once, so the keyboard stays down and
                // a later tap counts as a new focus gain that opens the picker again.
                hideKeyboard()
                focusView.requestFocus()
                view.clearFocus()
                Utils.openFullDatePicker(activity, expirationDate, true)
            }
        }
    }

    override fun saveInsurance() {
        // Saved with the same options key that was used when populating it, and the other-agency
        // text is saved even while its field is hidden.
        Utils.populateFieldIfExists(insurance, "insuranceAgency", insuranceAgency.text.toString(), LABackendOptionsKey.INSURANCE_AGENCIES)
        Utils.populateFieldIfExists(insurance, "otherInsuranceAgency", insuranceAgencyOther.text.toString())
        Utils.populateFieldIfExists(insurance, "naicNo", naic.text.toString())

        Utils.populateFieldIfExists(insurance, "policyNumber", policyNumber.text.toString())
        Utils.populateFieldIfExists(insurance, "expirationDate", expirationDate.text.toString())
        Utils.populateFieldIfExists(insurance, "phone", phone.text.toString())

        crashReportActivity.formData.saveInsurance(partyPosition, insurance)
    }
}
