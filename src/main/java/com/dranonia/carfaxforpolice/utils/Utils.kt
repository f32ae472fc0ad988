package com.dranonia.carfaxforpolice.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.Toast
import com.dranonia.carfaxforpolice.PcaApplication
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.ecrash.pojo.CrashData
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity
import com.dranonia.carfaxforpolice.ecrash.ui.report.PartyTypeOption
import com.dranonia.carfaxforpolice.ecrash.ui.report.SelectPartyTypeActivity
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.BackendOptionsDictionary
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKey
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownFactory
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.DropdownType
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.StateDropdownFactory
import com.dranonia.carfaxforpolice.ecrash_base.enums.State
import com.dranonia.carfaxforpolice.ecrash_base.enums.state.StateDropdown
import com.dranonia.carfaxforpolice.ecrash_base.util.FormDataHelper
import com.dranonia.carfaxforpolice.ecrash_base.util.app_constants.AppConstants
import com.dranonia.carfaxforpolice.ecrash_base.util.form_data.FormData
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Shared helpers of the screens: connectivity, resources by name, and reading and writing the
 * report JSON from form fields.
 */
object Utils {

    /** Gender list of the states whose gender field is a plain string list. */
    @JvmField
    val GENDERS = arrayOf("Male", "Female", "Unknown")

    /** State codes offered where the agency state has no list of its own. */
    @JvmField
    val STATES: Array<String> = State.values().map { it.name }.toTypedArray()

    /** States with their own vehicle layouts; a plate lookup there takes the first VIN found. */
    @JvmField
    val STATES_WITH_OLD_LAYOUT: List<State> = listOf(State.NY, State.OH)

    /** Version of the report format this app edits; reports saved with another one cannot be opened. */
    private const val FRONTEND_VERSION = 2

    private const val KEY = "key"
    private const val VALUE = "value"
    private const val ORIGINAL_VALUE = "originalValue"
    private const val KEY_VALUE_SEPARATOR = " - "

    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isCanadianUser(countryCode: String?): Boolean =
        "CA".equals(countryCode, ignoreCase = true) || "CAN".equals(countryCode, ignoreCase = true)

    /** Whether the text is a state or province code, e.g. the first two letters of "CA7ABC123". */
    @JvmStatic
    fun isValidState(state: String?): Boolean =
        state != null && StateDropdown.getStringValues().contains(state.uppercase(Locale.US))

    @JvmStatic
    fun isLatestVersion(crashData: CrashData): Boolean =
        crashData.frontendVersion == null || crashData.frontendVersion == FRONTEND_VERSION

    /** The string resource of this name; a name that is no resource is returned as it is. */
    @JvmStatic
    fun getString(name: String?): String {
        val context = PcaApplication.getContext()
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) name.orEmpty() else context.getString(id)
    }

    @JvmStatic
    fun convertToJsonString(data: Any?): String = Gson().toJson(data).replace("\\", "\\\\").replace("\"", "\\\"")

    @JvmStatic
    fun displayToastByText(context: Context?, text: String?, duration: Int) {
        if (context != null) Toast.makeText(context, text, duration).show()
    }

    @JvmStatic
    fun <T> getOrDefault(value: T?, defaultValue: T): T = value ?: defaultValue

    @JvmStatic
    fun makeKeyboardInvisible(activity: Activity?) {
        val view = activity?.currentFocus ?: return
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** "key - value", the display text of a keyed option. */
    @JvmStatic
    fun getFormattedValue(key: String?, value: String?): String = "$key$KEY_VALUE_SEPARATOR$value"

    @JvmStatic
    fun getFormattedJsonObject(key: String?, formattedValue: String?, originalValue: String?): JsonObject =
        JsonObject().apply {
            addProperty(KEY, key)
            addProperty(VALUE, formattedValue)
            addProperty(ORIGINAL_VALUE, originalValue)
        }

    @JvmStatic
    fun getSimpleJsonObject(key: String?, value: String?): JsonObject =
        JsonObject().apply {
            addProperty(KEY, key)
            addProperty(VALUE, value)
        }

    /** Whether the value equals one of the candidates, ignoring case and surrounding blanks. */
    @JvmStatic
    fun findByValue(value: String?, candidates: List<String?>): Boolean =
        value != null && candidates.any { it != null && it.trim().equals(value.trim(), ignoreCase = true) }

    /**
     * Writes the text under the key. An empty text is written only over a field that exists, so
     * clearing a field clears it without adding empty fields.
     */
    @JvmStatic
    fun populateFieldIfExists(jsonObject: JsonObject?, keyField: String, value: String?) {
        if (jsonObject == null) return
        if (!value.isNullOrEmpty() || jsonObject.has(keyField)) {
            jsonObject.addProperty(keyField, value.orEmpty())
        }
    }

    /**
     * Saves the entry of a state-specific object list matching the text; other lists save the
     * text itself.
     */
    @JvmStatic
    fun populateFieldIfExists(jsonObject: JsonObject?, keyField: String, value: String?, dropdownFactory: DropdownFactory) {
        if (jsonObject == null) return
        if (dropdownFactory.isStateSpecific && dropdownFactory.dropdownType == DropdownType.OBJECT_DROPDOWN) {
            val option = value?.let { dropdownFactory.findByValue(it) }
            if (option != null) {
                jsonObject.add(keyField, option.getAsJsonObject())
                return
            }
        }
        populateFieldIfExists(jsonObject, keyField, value)
    }

    /**
     * Saves the backend option matching the text (models are looked up under makeKey). A cleared
     * field removes the saved option; a text not found leaves it as it was.
     */
    @JvmStatic
    @JvmOverloads
    fun populateFieldIfExists(jsonObject: JsonObject?, keyField: String, value: String?, optionsKey: BackendOptionsKey, makeKey: String? = null) {
        if (jsonObject == null) return
        val option: JsonElement? = BackendOptionsDictionary.getOptionToSave(value, optionsKey, makeKey)
        when {
            option != null -> jsonObject.add(keyField, option)
            value.isNullOrEmpty() || value == AppConstants.NONE_OPTION -> jsonObject.remove(keyField)
        }
    }

    /** Writes the value only when it is not blank. */
    @JvmStatic
    fun setValueIfAvailable(jsonObject: JsonObject, keyField: String, value: String?) {
        if (!value.isNullOrBlank()) jsonObject.addProperty(keyField, value)
    }

    /**
     * A dropdown field opens its list only when values exist; while they load it shows so. With
     * keepClickable the field still takes taps without values, so the caller can offer a retry.
     */
    @JvmStatic
    @JvmOverloads
    fun adjustDropdownField(field: CustomInputEditTextView, enabled: Boolean, isLoading: Boolean = false, keepClickable: Boolean = false) {
        field.editText?.apply {
            isFocusable = false
            isEnabled = enabled || keepClickable
            isClickable = enabled || keepClickable
        }
        field.helperText = if (isLoading && !enabled) getString("values_are_loading") else null
    }

    /** Fills the state field from the saved group, through the state list when the state has one. */
    @JvmStatic
    fun populateStates(fieldsOwner: JsonObject?, state: CustomInputEditTextView, country: CustomInputEditTextView?, formDataHelper: FormDataHelper, stateDropdownFactory: StateDropdownFactory, currentState: State) {
        formDataHelper.populateUIField(state, "state", fieldsOwner, stateDropdownFactory)
    }

    /**
     * Fills the licence state; the licence number field then follows the licence state's rules,
     * now and whenever the state changes, with the given watcher on it.
     */
    @JvmStatic
    @JvmOverloads
    fun populateDriverLicenseState(license: JsonObject?, driversState: CustomInputEditTextView, driversCountry: CustomInputEditTextView?, driversLicenseNumber: CustomInputEditTextView, formDataHelper: FormDataHelper, stateDropdownFactory: StateDropdownFactory, currentState: State, licenseNumberWatcher: TextWatcher? = null) {
        populateStates(license, driversState, driversCountry, formDataHelper, stateDropdownFactory, currentState)
        FieldsUtils.prepareDriverLicenseNumberField(currentState, driversLicenseNumber, driversState.text.toString())
        driversState.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                FieldsUtils.prepareDriverLicenseNumberField(currentState, driversLicenseNumber, s.toString())
            }
        })
        if (licenseNumberWatcher != null) driversLicenseNumber.editText?.addTextChangedListener(licenseNumberWatcher)
    }

    /** Splits a "5 ft 11 in" text into its feet and inches fields. */
    @JvmStatic
    fun populateHeight(license: JsonObject, feetKey: String, inchesKey: String, height: String?) {
        val numbers = Regex("\\d+").findAll(height.orEmpty()).map { it.value }.toList()
        populateFieldIfExists(license, feetKey, numbers.getOrNull(0))
        populateFieldIfExists(license, inchesKey, numbers.getOrNull(1))
    }

    /**
     * Gives the party at the position the type picked in SelectPartyTypeActivity and makes it the
     * current party. Returns whether the type is blocked, so the list is refreshed instead of the
     * party being opened.
     */
    @JvmStatic
    fun setPartyType(data: Intent?, activity: CrashReportActivity, partyPosition: Int): Boolean {
        val option = data?.getParcelableExtra<PartyTypeOption>(SelectPartyTypeActivity.SELECTED_PARTY_TYPE) ?: return false
        activity.partyPosition = partyPosition
        val party = activity.formData.getParty(partyPosition) ?: return false
        FormData.setPartyType(party, option)
        return option.isBlocked
    }

    /** Whether no field of the person's name, address or licence holds a value. */
    @JvmStatic
    fun isPersonEmpty(person: JsonObject?): Boolean = isEmpty(person)

    /** Whether no field of the vehicle details or owner holds a value. */
    @JvmStatic
    fun isVehicleEmpty(vehicle: JsonObject?): Boolean = isEmpty(vehicle)

    private fun isEmpty(element: JsonElement?): Boolean = when {
        element == null || element.isJsonNull -> true
        element.isJsonObject -> element.asJsonObject.entrySet().all { it.key == "id" || it.key == "type" || isEmpty(it.value) }
        element.isJsonArray -> element.asJsonArray.all { isEmpty(it) }
        else -> element.asString.isBlank()
    }

    @JvmStatic
    fun openDateOfBirthPicker(activity: Activity?, field: CustomInputEditTextView, allowFutureDates: Boolean) =
        openFullDatePicker(activity, field, allowFutureDates)

    /** Picks a full date into the field as MM/dd/yyyy; dates of birth cannot lie in the future. */
    @JvmStatic
    fun openFullDatePicker(activity: Activity?, field: CustomInputEditTextView, allowFutureDates: Boolean) {
        if (activity == null) return
        val format = SimpleDateFormat(AppConstants.DOB_OUTPUT_FORMAT, Locale.US)
        val calendar = Calendar.getInstance()
        runCatching { format.parse(field.text.toString())?.let { calendar.time = it } }
        val dialog = DatePickerDialog(activity, { _, year, month, day ->
            calendar.set(year, month, day)
            field.setText(format.format(calendar.time))
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        if (!allowFutureDates) dialog.datePicker.maxDate = System.currentTimeMillis()
        dialog.show()
    }

    /** Picks a year, or a month and year, with spinners into the field in the given pattern. */
    @JvmStatic
    fun openSpinnerDatePicker(activity: Activity?, field: CustomInputEditTextView, pattern: String) {
        if (activity == null) return
        val format = SimpleDateFormat(pattern, Locale.US)
        val calendar = Calendar.getInstance()
        val thisYear = calendar.get(Calendar.YEAR)
        runCatching { format.parse(field.text.toString())?.let { calendar.time = it } }
        val month = NumberPicker(activity).apply {
            minValue = 1
            maxValue = 12
            value = calendar.get(Calendar.MONTH) + 1
        }
        val year = NumberPicker(activity).apply {
            minValue = thisYear - 50
            maxValue = thisYear + 20
            value = calendar.get(Calendar.YEAR).coerceIn(minValue, maxValue)
        }
        val pickers = LinearLayout(activity).apply {
            gravity = android.view.Gravity.CENTER
            if (pattern.contains("MM")) addView(month)
            addView(year)
        }
        AlertDialog.Builder(activity)
            .setView(pickers)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                calendar.set(year.value, month.value - 1, 1)
                field.setText(format.format(calendar.time))
            }
            .show()
    }
}
