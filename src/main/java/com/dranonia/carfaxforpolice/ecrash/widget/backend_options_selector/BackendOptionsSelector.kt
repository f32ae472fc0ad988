/*
 * Turns a text input into a tap-to-pick field whose options come from BackendOptionsDictionary for
 * one key. Construction runs configureInputField, which puts the field into one of three states.
 * While StateSpecificOptionsStorage is loading, the field is disabled with a helper text and the
 * selector registers itself as a listener. With no options or with a custom message, taps open an
 * alert. Otherwise taps open a DropdownList or a SearchList. onOptionsLoaded and the alert's retry
 * both lead back to configureInputField, so the field's state follows each load.
 */
package com.dranonia.carfaxforpolice.ecrash.widget.backend_options_selector

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.ecrash.ui.report.CrashReportActivity
import com.dranonia.carfaxforpolice.ecrash.widget.CustomInputEditTextView
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.DropdownList
import com.dranonia.carfaxforpolice.ecrash.widget.dropdown.OnPopUpListItemClick
import com.dranonia.carfaxforpolice.ecrash.widget.search_list.OnSearchListItemClick
import com.dranonia.carfaxforpolice.ecrash.widget.search_list.SearchList
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.BackendOptionsDictionary
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.OnOptionsLoadedListener
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.StateSpecificOptionsStorage
import com.dranonia.carfaxforpolice.ecrash_base.dictionaries.backend_options_keys.model.BackendOptionsKey
import com.dranonia.carfaxforpolice.utils.Utils
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray

class BackendOptionsSelector (
    inputField: CustomInputEditTextView,
    private val optionsKey: BackendOptionsKey,
    private val fragment: BaseFragment,
    populateDynamicFields: Boolean = false,
    onSearchListItemClick: OnSearchListItemClick? = null,
    makeKey: String? = null,
    customErrorMessage: String? = null,
    private val optionsProcessor: ((list: JsonArray) -> Unit)? = null
    ): OnOptionsLoadedListener {
    private val field = inputField
    private val withSearch = populateDynamicFields
    private val additionalCallback = onSearchListItemClick
    private val matchingOption = makeKey
    private val customDisabledMessage = customErrorMessage

    init {
        configureInputField()
    }

    private fun configureInputField() {
        // The EditText must exist; it stays non-focusable so that a tap opens a picker instead of
        // the keyboard.
        val fieldEditText = field.editText!!
        fieldEditText.isFocusable = false
        fieldEditText.isClickable = true
        // The options are copied into a mutable list, so the "-" entry can be inserted into the
        // copy.
        val options: MutableList<Any?> = BackendOptionsDictionary.getDropdownOptions(optionsKey, matchingOption, optionsProcessor).toMutableList()
        val optionsMissing = options.isEmpty()
        val optionsLoading = StateSpecificOptionsStorage.isLoading

        // String option lists get a "-" entry for clearing the selection
        if (options.isNotEmpty() && options.first() is String) {
            options.add(0, "-")
        }

        // Picking "-" empties the field and reports null to additionalCallback; any other item is
        // written into the field and then reported.
        val selectionCallback = OnPopUpListItemClick { view, item ->
            if(item != "-") {
                (view as TextInputEditText).setText(item)
                if(field.text?.toString() === item) {
                    return@OnPopUpListItemClick
                }
                additionalCallback?.onItemClick(item)
            }
            else {
                (view as TextInputEditText).setText("")
                additionalCallback?.onItemClick(null)
            }
        }

        when {
            // An ongoing load takes priority, and a custom message disables the field even when
            // options exist.
            optionsLoading -> startLoading()
            optionsMissing || customDisabledMessage != null -> setAlertOnDisabledField(customDisabledMessage)
            else -> configureFieldWhenOptionsAvailable(fieldEditText, options, selectionCallback)
        }
    }

    /**
     * Turns the field back on for taps, since startLoading may have disabled it, and removes the
     * loading helper text.
     */
    private fun configureFieldWhenOptionsAvailable(textView: EditText, options: MutableList<Any?>, callback: OnPopUpListItemClick) {
        field.editText?.apply {
            isEnabled = true
            isClickable = true
            isCursorVisible = false
            isFocusable = false
            isFocusableInTouchMode = false
        }
        field.setHelperText(null)
        textView.setOnClickListener { view ->
            fragment.hideKeyboard()
            // With withSearch, SearchList opens over all the options, starting from the current
            // text; otherwise a DropdownList opens, anchored to the tapped view, but only if the
            // fragment still has a context.
            if (withSearch) {
                SearchList.openSearchList(options, fragment, textView.text.toString(), object : OnSearchListItemClick {
                    // The selection runs between disableAutoSave(false) and disableAutoSave(true)
                    // when the host is a CrashReportActivity; under any other activity only the
                    // callback runs.
                    override fun onItemClick(option: String?) {
                        (fragment.activity as? CrashReportActivity)?.disableAutoSave(false)
                        callback.onItemClick(view, option)
                        (fragment.activity as? CrashReportActivity)?.disableAutoSave(true)
                    }
                })
            } else {
                fragment.context?.let { context ->
                    DropdownList(context, options, view, callback).show()
                }
            }
        }
    }

    /**
     * Registers this selector so that onOptionsLoaded can reconfigure the field once loading ends,
     * and keeps the field disabled in the meantime.
     */
    private fun startLoading() {
        StateSpecificOptionsStorage.addListener(this)
        field.editText?.apply {
            isEnabled = false
            isClickable = false
            isFocusable = false
        }
        field.setHelperText(Utils.getString("values_are_loading"))
    }

    /**
     * Leaves the field tappable but sends taps to an alert instead of a picker.
     */
    private fun setAlertOnDisabledField(customDisabledMessage: String?) {
        field.editText?.apply {
            isEnabled = true
            isClickable = true
            isCursorVisible = false
            isFocusable = false
            isFocusableInTouchMode = false
        }
        field.editText!!.setOnClickListener { showDisabledFieldsAlertDialog(customDisabledMessage) }
        field.setHelperText(null)
    }

    private fun showDisabledFieldsAlertDialog(message: String?) {
        AlertDialog.Builder(fragment.context)
            .setCancelable(false)
            .setMessage(message ?: fragment.getString(R.string.field_unavailable))
            .setNegativeButton(R.string.close) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }.also {
                // Retry is offered only with the generic unavailable message; a custom message
                // gets only the close button.
                if(message == null) {
                    it.setPositiveButton(R.string.retry) { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        // startLoading runs before the fetch, so this selector is already
                        // registered when the fetch begins.
                        startLoading()
                        StateSpecificOptionsStorage.fetchOptionsFromBackend()
                    }
                }
            }.create().show()
    }

    /**
     * Runs the whole configuration again whether or not the load succeeded, re-reading both the
     * options and the loading state.
     */
    override fun onOptionsLoaded(success: Boolean) {
        configureInputField()
    }
}
